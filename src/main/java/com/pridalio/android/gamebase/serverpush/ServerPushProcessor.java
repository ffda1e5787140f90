package com.pridalio.android.gamebase.serverpush;

/**
 * Processes one push, then hands its message to the receiver.
 */
public interface ServerPushProcessor {
    interface MessageReceiver {
        void onMessage(ServerPushEventMessage message);
    }

    void process(MessageReceiver receiver);
}
