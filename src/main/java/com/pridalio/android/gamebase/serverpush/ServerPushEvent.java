package com.pridalio.android.gamebase.serverpush;

/**
 * Receives the server's pushes (Gamebase.addServerPushEvent), on the main thread.
 */
public interface ServerPushEvent {
    void onReceive(ServerPushEventMessage message);
}
