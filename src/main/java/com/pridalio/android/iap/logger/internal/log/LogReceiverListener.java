package com.pridalio.android.iap.logger.internal.log;

import java.util.Collection;

/**
 * Gets each batch of logs the LogReceiver collects.
 */
interface LogReceiverListener {
    void onCreateMessage(Collection<LogData> logs);
}
