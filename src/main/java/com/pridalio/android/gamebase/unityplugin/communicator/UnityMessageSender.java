package com.pridalio.android.gamebase.unityplugin.communicator;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.message.NativeMessage;
import com.unity3d.player.UnityPlayer;

/**
 * Sends replies and events to a Unity game object as the NativeMessage JSON.
 */
public class UnityMessageSender {
    private static class UnityMessageSenderHolder {
        private static final UnityMessageSender INSTANCE = new UnityMessageSender();
    }

    public static UnityMessageSender getInstance() {
        return UnityMessageSenderHolder.INSTANCE;
    }

    private UnityMessageSender() {
    }

    /**
     * A null target (a listener called before anything registered it) is skipped.
     */
    public void sendMessage(String gameObjectName, String responseMethodName, NativeMessage message) {
        if (gameObjectName == null || responseMethodName == null) {
            Logger.w(GamebasePluginUtil.tag, "No Unity target for the message: " + message);
            return;
        }
        UnityPlayer.UnitySendMessage(gameObjectName, responseMethodName, message.toJsonString());
    }
}
