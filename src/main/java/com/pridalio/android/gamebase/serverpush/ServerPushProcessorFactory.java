package com.pridalio.android.gamebase.serverpush;

import com.pridalio.android.gamebase.serverpush.kickout.KickoutEventHandler;

/**
 * Makes the processor for a push: a kickout first runs its handler and passes the message on once
 * the handler is done; any other type passes its message on at once.
 */
public class ServerPushProcessorFactory {
    public ServerPushProcessorFactory() {
    }

    public ServerPushProcessor create(final ServerPushData serverPushData) {
        if (ServerPushData.TYPE_KICKOUT.equals(serverPushData.type)) {
            return new ServerPushProcessor() {
                @Override
                public void process(final MessageReceiver receiver) {
                    new KickoutEventHandler(serverPushData).process(new ServerPushEventHandler.ProcessCallback() {
                        @Override
                        public void onProcessed(ServerPushData data) {
                            receiver.onMessage(new ServerPushEventMessage(data));
                        }
                    });
                }
            };
        }
        return new ServerPushProcessor() {
            @Override
            public void process(MessageReceiver receiver) {
                receiver.onMessage(new ServerPushEventMessage(serverPushData));
            }
        };
    }
}
