/*
 * Persists failed batches as log files under one directory and hands them back oldest file first.
 * A write appends to the newest listed file unless that file is over 20 KB on disk or would push
 * its record total past 2 MB; otherwise a new file with a UUID name is started. At most 100 files
 * are kept, and StorageFileManager deletes the oldest beyond that. A batch read back carries its
 * file's name, which contains and remove use to find it.
 */
package com.pridalio.android.iap.logger.internal.storage;

import android.support.annotation.NonNull;

import com.pridalio.android.iap.logger.LoggerDebug;
import com.pridalio.android.iap.logger.internal.log.BulkLog;

import java.util.UUID;

public class LogStorage {
    private static final String TAG = LogStorage.class.getSimpleName();

    private static final int MAX_FILE_COUNT = 100;

    /**
     * File length is bytes on disk, while log size is the character total from BulkLog.size().
     */
    private static final long MAX_FILE_LENGTH = 20 * 1024;
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    private final String mPath;
    private final StorageFileManager mFileManager;

    public LogStorage(@NonNull String path) {
        LoggerDebug.d(TAG, "Storage path: " + path);

        mFileManager = new StorageFileManager(path, MAX_FILE_COUNT);
        mPath = path;
    }

    public synchronized boolean contains(@NonNull BulkLog bulkLog) {
        String fileName = bulkLog.getFileName();
        return mFileManager.contains(fileName);
    }

    public synchronized void write(@NonNull BulkLog bulkLog) {
        if (contains(bulkLog)) {
            return;
        }

        StorageFile file = mFileManager.getLast();
        // Example: a last file of 21,000 bytes exceeds 20,480, so even a small batch goes to a new
        // file. The length is checked before writing, so one large batch can leave a file well
        // above 20 KB.
        if (file == null
                || file.getFileLength() > MAX_FILE_LENGTH
                || (file.getLogSize() + bulkLog.size()) > MAX_LOG_SIZE)
        {
            file = newStorageFile();
            mFileManager.add(file);
        }

        file.write(bulkLog);
    }

    public synchronized BulkLog read() {
        StorageFile file = mFileManager.getFirst();
        // The whole oldest file is returned as one batch, including records appended since it was
        // loaded.
        return file == null ? null : file.read();
    }

    public synchronized void remove(@NonNull BulkLog bulkLog) {
        String fileName = bulkLog.getFileName();
        // Batches that were never stored have no file name and are ignored.
        if (fileName != null && fileName.isEmpty() == false) {
            mFileManager.remove(bulkLog.getFileName());
        }
    }

    private StorageFile newStorageFile() {
        String filePath = mPath + "/" + UUID.randomUUID().toString() + ".log";
        LoggerDebug.d(TAG, "Creates storage file: " + filePath);

        return new StorageFile(filePath);
    }
}
