/*
 * Pairs a log file on disk with an in-memory BulkLog that mirrors its records. The constructor
 * loads any records already in the file. Each write appends one record to the file and then to the
 * mirror. read hands out that same BulkLog object, tagged with the file name, so its size and
 * count include everything written since loading.
 */
package com.pridalio.android.iap.logger.internal.storage;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.logger.internal.log.BulkLog;
import com.pridalio.android.iap.logger.internal.log.LogData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class StorageFile {
    private final String mFileName;
    private final BulkLog mBulkLog;

    StorageFile(@NonNull String fileName) {
        // A missing or unreadable file yields an empty list, so a new path starts as an empty
        // batch. The batch gets a fresh random transaction id each time a StorageFile is built for
        // the path.
        mBulkLog = new BulkLog(readFromFile(fileName));
        mFileName = fileName;
    }

    void write(@NonNull BulkLog bulkLog) {
        write(bulkLog.gets());
    }

    void write(@NonNull Collection<LogData> logs) {
        for (LogData log : logs) {
            write(log);
        }
    }

    void write(@NonNull LogData log) {
        // The file is opened and closed once per record, so a batch of n records opens it n times.
        writeToFile(mFileName, log);
        // Adding a record to the mirror overwrites its bulk index with its position in this file.
        mBulkLog.add(log);
    }

    BulkLog read() {
        // The name is set here so LogStorage can match and delete the file once the batch is sent.
        mBulkLog.setFileName(mFileName);
        return mBulkLog;
    }

    String getFileName() {
        return mFileName;
    }

    long getLogSize() {
        return mBulkLog.size();
    }

    int getLogCount() {
        return mBulkLog.count();
    }

    private static Collection<LogData> readFromFile(@NonNull String fileName) {
        List<LogData> logs = new ArrayList<>();

        ObjectInputFile objectInputFile = null;
        try {
            objectInputFile = new ObjectInputFile(fileName);
            LogData log;
            // Reading stops at the first null object or exception, keeping the records read so
            // far.
            while ((log = (LogData)objectInputFile.readObject()) != null) {
                logs.add(log);
            }
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (objectInputFile != null) {
                objectInputFile.close();
            }
        }

        return logs;
    }

    private static void writeToFile(@NonNull String fileName, @NonNull LogData log) {
        ObjectOutputFile objectOutputFile = null;
        try {
            objectOutputFile = new ObjectOutputFile(fileName, true);
            objectOutputFile.writeObject(log);
        } catch (IOException e) {
        } finally {
            if (objectOutputFile != null) {
                objectOutputFile.close();
            }
        }
    }

    public long getFileLength() {
        File file = new File(mFileName);
        // A file not yet created counts as 0 bytes.
        return file.exists() == false ? 0l : file.length();
    }
}
