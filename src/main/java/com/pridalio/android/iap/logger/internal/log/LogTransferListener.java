package com.pridalio.android.iap.logger.internal.log;

import java.util.Collection;

/**
 * Gets the outcome of each batch the LogTransfer sends.
 */
interface LogTransferListener {
    void onSuccess(BulkLog log, Collection<LogTransfer.LogTransferThread.Result> results);

    void onConnectionError(BulkLog log, Exception exception);

    void onResponseError(BulkLog log, int responseCode, String responseBody);
}
