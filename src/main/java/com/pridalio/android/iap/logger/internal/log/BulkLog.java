/*
 * Groups log records into one batch identified by a random transaction id. Each record gets its
 * position in the batch, and the batch keeps a running total of the records' sizes. The storage
 * layer sets a file name on batches it reads back from disk, and that name is how they are found
 * and deleted later.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class BulkLog {
    private List<LogData> mLogs = new ArrayList<>();
    private String mTransactionId;

    private long mSize;
    private String mFileName;

    public BulkLog(@NonNull Collection<? extends LogData> logs) {
        mTransactionId = UUID.randomUUID().toString();
        add(logs);
    }

    public void add(@NonNull Collection<? extends LogData> logs) {
        for (LogData log : logs) {
            add(log);
        }
    }

    public void add(@NonNull LogData log) {
        if (mLogs == null) {
            mLogs = new ArrayList<>();
        }

        // The index is the list size before adding, so records are numbered 0, 1, 2 in insertion
        // order. A record added to another batch has its index overwritten.
        log.setBulkIndex(mLogs.size());
        mLogs.add(log);

        // Sums each record's LogData.size(), the character length of its string form; the total
        // only grows here.
        mSize += log.size();
    }

    public Collection<LogData> gets() {
        return mLogs;
    }

    public int count() {
        return mLogs == null ? 0 : mLogs.size();
    }

    public long size() {
        // A null list reports 0 even if mSize was accumulated earlier.
        return mLogs == null ? 0 : mSize;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(@NonNull String fileName) {
        mFileName = fileName;
    }

    public void setSendTime(long sendTime) {
        if (mLogs != null) {
            for (LogData log : mLogs) {
                log.setSendTime(sendTime);
            }
        }
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    @Override
    public String toString() {
        return mLogs == null ? null : mLogs.toString();
    }
}
