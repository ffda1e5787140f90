/*
 * Runs the pipeline behind the logger. Records go into a bounded receive queue, and a LogReceiver
 * groups them and reports each group. Each group is wrapped in a BulkLog, recorded as in flight
 * and queued for LogTransfer. Success or a server error response removes the batch from memory and
 * storage, while a connection error writes it to LogStorage. When the network reports a
 * connection, the oldest stored batch is queued again unless it is already in flight.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.pridalio.android.iap.logger.LoggerDebug;
import com.pridalio.android.iap.logger.internal.storage.LogStorage;
import com.pridalio.android.iap.util.NetworkManager;
import com.pridalio.android.iap.util.NetworkReceiver;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

class InternalLogger extends Thread {
    private static final String TAG = InternalLogger.class.getSimpleName();

    private static final int LOG_RECEIVER_QUEUE_CAPACITY = 2048;
    private static final int LOG_TRANSFER_QUEUE_CAPACITY = 2048;

    private final BlockingQueue<LogData> mReceiveQueue = new LinkedBlockingQueue<>(LOG_RECEIVER_QUEUE_CAPACITY);
    private final BlockingQueue<BulkLog> mTransferQueue = new LinkedBlockingQueue<>(LOG_TRANSFER_QUEUE_CAPACITY);
    /**
     * Batches currently queued or being sent, keyed by transaction id. sendSavedLog checks this
     * map so a stored batch is not queued twice while a send is pending.
     */
    private final Map<String, BulkLog> mReservedLogs = new ConcurrentHashMap<>();
    private final LogStorage mLogStorage;
    private LogReceiver mLogReceiver;
    private LogTransfer mLogTransfer;
    private NetworkReceiver mNetworkReceiver;

    InternalLogger(@NonNull final Context context, @NonNull final String projectKey) {
        mLogStorage = new LogStorage(getStoragePath(context, projectKey));
        mLogReceiver = new LogReceiver(mReceiveQueue, new LogReceiverListener() {
            @Override
            public void onCreateMessage(Collection<LogData> logs) {
                BulkLog bulkLog = new BulkLog(logs);
                sendLog(bulkLog);
            }
        });

        mLogTransfer = new LogTransfer(mTransferQueue, new LogTransferListener() {
            @Override
            public void onSuccess(BulkLog log, Collection<LogTransfer.LogTransferThread.Result> results) {
                removeLog(log);
            }

            @Override
            public void onConnectionError(BulkLog log, Exception exception) {
                // Only connection errors keep the batch, writing it to storage for a later retry.
                saveLog(log);
            }

            @Override
            public void onResponseError(BulkLog log, int responseCode, String responseBody) {
                // A server error response removes the batch the same way success does, so it is
                // not retried.
                removeLog(log);
            }
        });

        mNetworkReceiver = new NetworkReceiver() {
            @Override
            public void onReceive(NetworkInfo networkInfo) {
                // -1 marks the absence of network info in the debug output.
                int type =  networkInfo != null ? networkInfo.getType() : -1;
                boolean connected =  networkInfo != null && networkInfo.isConnected();
                LoggerDebug.d(TAG, "NetworkReceiver#onReceive(" + type + ", connected:" + connected + ")");
                if (connected) {
                    sendSavedLog();
                }
            }
        };

        NetworkManager.registerReceiver(context, mNetworkReceiver);

        mLogReceiver.start();
        mLogTransfer.start();
    }

    private static String getStoragePath(@NonNull Context context, @NonNull String projectKey) {
        File file = context.getFilesDir();
        // Each project key gets its own directory under the app's private files directory.
        return file.getAbsolutePath() + "/toast/iap/log/" + projectKey;
    }

    void log(@NonNull LogData log) {
        // offer never blocks the caller. When 2048 records are already waiting, the new record is
        // dropped and only a debug message is written.
        if (mReceiveQueue.offer(log) == false) {
            LoggerDebug.d(TAG, "The receive queue is full.");
        }
    }

    /**
     * All four state-changing methods share the object lock, so the in-flight map and storage
     * change together when transfer callbacks and network events arrive on different threads.
     */
    private synchronized void sendLog(BulkLog bulkLog) {
        mReservedLogs.put(bulkLog.getTransactionId(), bulkLog);

        try {
            // put blocks the calling thread until the transfer queue has room.
            mTransferQueue.put(bulkLog);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean saveLog(BulkLog bulkLog) {
        // The batch stops counting as in flight whether or not it is written.
        mReservedLogs.remove(bulkLog.getTransactionId());

        // A batch read from storage carries its file name. If that file is still listed, its
        // records are already on disk and writing them again would duplicate them, so false is
        // returned.
        if (mLogStorage.contains(bulkLog)) {
            return false;
        }
        mLogStorage.write(bulkLog);
        return true;
    }

    private synchronized void removeLog(BulkLog bulkLog) {
        mReservedLogs.remove(bulkLog.getTransactionId());
        // Fresh batches have no file name, so for them only the in-flight entry is cleared. Stored
        // batches lose their whole file.
        mLogStorage.remove(bulkLog);
    }

    private synchronized void sendSavedLog() {
        BulkLog bulkLog = mLogStorage.read();
        // Only the oldest stored file is tried per connectivity event. Later files wait for later
        // events once this one has been removed.
        if (bulkLog != null && mReservedLogs.containsKey(bulkLog.getTransactionId()) == false) {
            LoggerDebug.d(TAG, "InternalLogger#sendSavedLog(" + bulkLog.getTransactionId() + ")");
            sendLog(bulkLog);
        }
    }
}
