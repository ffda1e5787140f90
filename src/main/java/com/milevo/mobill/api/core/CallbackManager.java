/*
 * Hands out increasing transaction ids and maps each id to its purchase callback in a concurrent
 * map, so a callback registered on one thread can be found on another by the same id.
 */
package com.milevo.mobill.api.core;

import com.milevo.common.INECallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps purchase callbacks by transaction id, so IAPActivity can find its caller's callback.
 */
class CallbackManager {

    static Map<Integer, INECallback> callbacks = new ConcurrentHashMap<Integer, INECallback>();

    private static final AtomicInteger transactionId = new AtomicInteger();

    /**
     * incrementAndGet on a counter starting at 0 makes the first id 1, then 2, and so on.
     */
    static Integer getTransactionId() {
        return transactionId.incrementAndGet();
    }

    static void registerCallback(Integer id, INECallback callback) {
        callbacks.put(id, callback);
    }

    static INECallback getCallback(int id) {
        return callbacks.get(id);
    }
}
