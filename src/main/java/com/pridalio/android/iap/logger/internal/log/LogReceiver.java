/*
 * Runs a daemon thread that groups queued LogData into batches. It blocks until a first log
 * arrives, then drains up to 99 more without waiting, so each batch handed to the listener holds 1
 * to 100 logs. An interrupt while it waits ends the thread.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Waits for logs and hands everything already queued on as one batch.
 */
class LogReceiver extends Thread {
    private static final int MAX_BATCH_COUNT = 100;

    private final BlockingQueue<LogData> mQueue;
    private final LogReceiverListener mListener;

    LogReceiver(@NonNull BlockingQueue<LogData> queue, @NonNull LogReceiverListener listener) {
        super("IapLogReceiver");
        setDaemon(true);
        mQueue = queue;
        mListener = listener;
    }

    @Override
    public void run() {
        while (true) {
            List<LogData> logs = new ArrayList<>();
            try {
                logs.add(mQueue.take());
            } catch (InterruptedException e) {
                return;
            }
            // MAX_BATCH_COUNT - 1 because take has already added one log to this batch.
            mQueue.drainTo(logs, MAX_BATCH_COUNT - 1);
            mListener.onCreateMessage(logs);
        }
    }
}
