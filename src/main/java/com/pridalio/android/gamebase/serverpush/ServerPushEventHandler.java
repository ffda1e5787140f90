package com.pridalio.android.gamebase.serverpush;

/**
 * Does what a push of one type asks for (e.g. a kickout) and reports when it is done.
 */
public abstract class ServerPushEventHandler {
    public interface ProcessCallback {
        void onProcessed(ServerPushData serverPushData);
    }

    protected ServerPushData serverPushData;

    public ServerPushEventHandler(ServerPushData serverPushData) {
        this.serverPushData = serverPushData;
    }

    public abstract void process(ProcessCallback callback);
}
