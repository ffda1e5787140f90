/*
 * Lets Unity open the Gamebase contact screen. The constructor registers one asynchronous listener
 * for the openContact scheme. openContact starts the screen on UnityPlayer.currentActivity. When
 * Gamebase calls back, it sends a NativeMessage to the game object and method named in the
 * request, carrying the original scheme and handle plus any exception.
 */
package com.pridalio.android.gamebase.unityplugin;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageSender;
import com.pridalio.android.gamebase.unityplugin.communicator.message.NativeMessage;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;
import com.unity3d.player.UnityPlayer;

public class GamebaseContactPlugin {
    private String domain;
    private String prefix;

    private class GamebaseContact {
        public static final String CONTACT_API_OPEN_CONTACT = "gamebase://openContact";
    }

    public GamebaseContactPlugin() {
        domain = GamebasePluginUtil.makeDomain(GamebaseContactPlugin.class.getSimpleName());
        prefix = GamebasePluginUtil.makePrefix(GamebaseContactPlugin.class.getSimpleName());

        DelegateManager.getInstance().addAsyncDelegate(GamebaseContact.CONTACT_API_OPEN_CONTACT, new DelegateManager.AsyncListener() {
            @Override
            public void onAsyncDelegate(final UnityMessage message) {
                openContact(message);
            }
        });
    }

    private void openContact(final UnityMessage message) {
        try {
            // The reply is sent only from inside this callback, so Unity hears back when Gamebase
            // invokes it rather than when this call returns.
            Gamebase.Contact.openContact(UnityPlayer.currentActivity, new GamebaseCallback() {
                @Override
                public void onCallback(GamebaseException exception) {
                    UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName, new NativeMessage(
                            message.scheme, message.handle, exception, null, null));
                }

            });

        } catch (Exception e) {
            // A throw from openContact itself is still answered: the request gets a reply through
            // GamebasePluginUtil with code 12001 and this plugin's domain, after the warning is
            // logged.
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));

            GamebasePluginUtil.sendMessage(message, 12001, domain, e);
        }
    }

}
