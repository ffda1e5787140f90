/*
 * Runs a daemon thread that takes BulkLog batches from a blocking queue and posts them one at a
 * time to the collector through LoggingApi version v2. The outcome goes to one of the
 * LogTransferListener's three methods. onConnectionError covers an I/O failure. onResponseError
 * covers a null response, a failing HTTP status, an envelope that reports failure, or a body that
 * is not valid JSON. onSuccess otherwise receives the parsed result list. The thread begins only
 * when start is called and ends when it is interrupted while waiting.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.http.HttpResponse;
import com.pridalio.android.iap.logger.internal.api.LoggingApi;
import com.pridalio.android.iap.logger.internal.api.LoggingResponseBody;
import com.pridalio.android.iap.logger.internal.api.LoggingResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;

/**
 * Sends the queued batches to the collector one at a time on its own thread.
 */
class LogTransfer {
    private static final String API_VERSION = "v2";

    private final LogTransferThread mThread;

    LogTransfer(@NonNull BlockingQueue<BulkLog> queue, @NonNull LogTransferListener listener) {
        mThread = new LogTransferThread(queue, listener);
    }

    void start() {
        mThread.start();
    }

    static class LogTransferThread extends Thread {
        private final BlockingQueue<BulkLog> mQueue;
        private final LogTransferListener mListener;

        LogTransferThread(@NonNull BlockingQueue<BulkLog> queue, @NonNull LogTransferListener listener) {
            super("IapLogTransfer");
            setDaemon(true);
            mQueue = queue;
            mListener = listener;
        }

        @Override
        public void run() {
            while (true) {
                BulkLog bulkLog;
                try {
                    bulkLog = mQueue.take();
                } catch (InterruptedException e) {
                    return;
                }
                transfer(bulkLog);
            }
        }

        private void transfer(@NonNull BulkLog bulkLog) {
            // The send time is stamped on every attempt, before the call is made, so it records
            // the latest attempt rather than the first.
            bulkLog.setSendTime(System.currentTimeMillis());

            HttpResponse response;
            try {
                response = LoggingApi.newApi(API_VERSION).call(bulkLog.gets());
            } catch (IOException e) {
                // Not delivered: the batch is kept and sent again later.
                mListener.onConnectionError(bulkLog, e);
                return;
            }

            if (response == null) {
                // -1 is passed because there is no response object and so no status code.
                mListener.onResponseError(bulkLog, -1, null);
                return;
            }

            if (!response.isSuccess()) {
                // A failing HTTP status is reported with that status and the raw body, without
                // parsing the envelope.
                mListener.onResponseError(bulkLog, response.getCode(), response.getBody());
                return;
            }

            String body = response.getBody();
            try {
                LoggingResponseBody responseBody = new LoggingResponseBody(body);
                if (responseBody.isSuccessful()) {
                    mListener.onSuccess(bulkLog, toResults(responseBody));
                } else {
                    // Here the HTTP status was a success, so the envelope's own code is reported
                    // instead.
                    mListener.onResponseError(bulkLog, responseBody.getCode(), body);
                }
            } catch (JSONException e) {
                // A body that cannot be parsed as the envelope is reported with the HTTP status,
                // since there is no envelope code to read.
                mListener.onResponseError(bulkLog, response.getCode(), body);
            }
        }

        @NonNull
        private static Collection<Result> toResults(@NonNull LoggingResponseBody responseBody) {
            // Always returns a list, empty when the response has no result list, so onSuccess is
            // never given null.
            List<Result> results = new ArrayList<>();
            try {
                List<LoggingResult> list = responseBody.getResults();
                if (list != null) {
                    for (LoggingResult result : list) {
                        results.add(new Result(result));
                    }
                }
            } catch (JSONException e) {
                // A missing result list counts as no results.
            }
            return results;
        }

        static class Result {
            private final LoggingResult mResult;

            Result(@NonNull LoggingResult result) {
                mResult = result;
            }
        }
    }
}
