/*
 * Builds the domains and log prefixes the Unity plugins use, and sends a failure reply for a
 * UnityMessage. The reply carries the request's own scheme and handle back.
 */
package com.pridalio.android.gamebase.unityplugin.common;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageSender;
import com.pridalio.android.gamebase.unityplugin.communicator.message.NativeMessage;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;

/**
 * Names, log texts and failure replies shared by the Unity plugins.
 */
public class GamebasePluginUtil {
    public static String tag = "GamebaseUnityPlugin";

    private static final String PACKAGE_NAME = "com.pridalio.android.gamebase.unityplugin";

    public static String makeDomain(String simpleClassName) {
        // makeDomain("GamebaseAuthPlugin") gives
        // "com.pridalio.android.gamebase.unityplugin.GamebaseAuthPlugin".
        return PACKAGE_NAME + "." + simpleClassName;
    }

    public static String makePrefix(String simpleClassName) {
        // makePrefix("GamebaseAuthPlugin") gives "[GamebaseAuthPlugin] ", which makeMessage puts
        // in front of the text.
        return "[" + simpleClassName + "] ";
    }

    public static String makeMessage(String prefix, String text) {
        return prefix + text;
    }

    /**
     * Answers the request with an error of the given code, carrying the exception as its cause.
     */
    public static void sendMessage(UnityMessage message, int code, String domain, Exception e) {
        GamebaseException error = GamebaseError.newError(domain, code, e);
        // The reply goes to the game object and method named in the request. Echoing its scheme
        // and handle lets the Unity side match the reply to the call that made it.
        UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
                new NativeMessage(message.scheme, message.handle, error, null, null));
    }
}
