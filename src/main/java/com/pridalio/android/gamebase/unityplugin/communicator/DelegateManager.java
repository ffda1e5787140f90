package com.pridalio.android.gamebase.unityplugin.communicator;

import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the plugins' handlers by scheme; UnityMessageReceiver looks them up for each call.
 */
public class DelegateManager {
    /**
     * A handler whose String result is the reply.
     */
    public interface SyncListener {
        String onSyncDelegate(UnityMessage message);
    }

    /**
     * A handler that replies later through UnityMessageSender, if at all.
     */
    public interface AsyncListener {
        void onAsyncDelegate(UnityMessage message);
    }

    private static class DelegateManagerHolder {
        private static final DelegateManager INSTANCE = new DelegateManager();
    }

    public static DelegateManager getInstance() {
        return DelegateManagerHolder.INSTANCE;
    }

    private final Map<String, SyncListener> syncDelegates = new ConcurrentHashMap<>();
    private final Map<String, AsyncListener> asyncDelegates = new ConcurrentHashMap<>();

    private DelegateManager() {
    }

    public void addSyncDelegate(String scheme, SyncListener listener) {
        syncDelegates.put(scheme, listener);
    }

    public void addAsyncDelegate(String scheme, AsyncListener listener) {
        asyncDelegates.put(scheme, listener);
    }

    public SyncListener getSyncDelegate(String scheme) {
        return scheme == null ? null : syncDelegates.get(scheme);
    }

    public AsyncListener getAsyncDelegate(String scheme) {
        return scheme == null ? null : asyncDelegates.get(scheme);
    }
}
