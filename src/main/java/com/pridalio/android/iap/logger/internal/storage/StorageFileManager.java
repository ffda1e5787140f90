/*
 * Tracks the log files of one storage directory as an ordered list of paths, oldest first. The
 * list is saved as a serialized object in that directory so the order survives restarts.
 * StorageFile objects for the first entry (the read side) and the last entry (the write side) are
 * cached. Every add or remove that changes the list rewrites the list file. add trims the list to
 * the maximum count by deleting the oldest files, and remove clears any cache that points at the
 * removed path before deleting its file.
 */
package com.pridalio.android.iap.logger.internal.storage;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StorageFileManager {
    private static final String STORAGE_LIST_FILE_NAME = "toast_iap_log.lst";

    private final String mPath;
    private final int mMaxFileCount;
    /**
     * Entries are full paths as built by LogStorage, so they are passed straight to File.
     */
    private final ArrayList<String> mFileList;

    private StorageFile mFirstFile;
    private StorageFile mLastFile;

    StorageFileManager(@NonNull String path, int maxFileCount) {
        mPath = path;
        // A missing or unreadable list file starts an empty list. Files on disk that are not named
        // in the list are not picked up.
        mFileList = readFileList();
        mMaxFileCount = maxFileCount;
    }

    private ArrayList<String> readFileList() {
        ArrayList<String> list = null;

        ObjectInputFile file = null;
        try {
            file = new ObjectInputFile(mPath + "/" + STORAGE_LIST_FILE_NAME);
            list = (ArrayList<String>)file.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (file != null) {
                file.close();
            }
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    private void saveFileList() {
        File file = new File(mPath);
        // The directory may not exist yet, since nothing is written into it before the first save.
        if (file.exists() == false) {
            file.mkdirs();
        }

        String listFile = mPath + "/" + STORAGE_LIST_FILE_NAME;
        ObjectOutputFile outputFile = null;
        try {
            // The whole list is written as a single object each time.
            outputFile = new ObjectOutputFile(listFile, false);
            outputFile.writeObject(mFileList);
        } catch (IOException e) {
        } finally {
            if (outputFile != null) {
                outputFile.close();
            }
        }
    }

    synchronized StorageFile getFirst() {
        // The cached first file is reused until remove clears it, so records appended to it in
        // between show up in its batch.
        if (mFirstFile != null) {
            return mFirstFile;
        }

        if (mFileList.isEmpty() == false) {
            String fileName = mFileList.get(0);
            // When the first path is also the cached last file, the write side drops its cache, so
            // the read side alone holds that object.
            if (mLastFile != null && fileName.equals(mLastFile.getFileName())) {
                mLastFile = null;
            }
            mFirstFile = new StorageFile(fileName);
            return mFirstFile;
        }
        return null;
    }

    synchronized StorageFile getLast() {
        if (mLastFile != null) {
            return mLastFile;
        }

        // With fewer than two paths this returns null, so LogStorage starts a new file. For
        // example, a list [a] gives null, while [a, b] gives a StorageFile for b.
        if (mFileList.isEmpty() == false && mFileList.size() >= 2) {
            String fileName = mFileList.get(mFileList.size() - 1);
            mLastFile = new StorageFile(fileName);
            return mLastFile;
        }
        return null;
    }

    synchronized void add(@NonNull StorageFile file) {
        String fileName = file.getFileName();
        // A path already listed is not added twice, and the caches stay unchanged.
        if (mFileList.contains(fileName)) {
            return;
        }

        mFileList.add(fileName);
        // Example with a maximum of 100: adding the 101st path deletes the path at index 0 and its
        // file, leaving 100 entries. Each removal also rewrites the list file.
        while (mFileList.size() > mMaxFileCount) {
            remove(mFileList.get(0));
        }
        // The new file becomes the write target returned by getLast.
        mLastFile = file;

        saveFileList();
    }

    synchronized void remove(@NonNull String fileName) {
        // Clearing the caches first keeps getFirst and getLast from returning a deleted file.
        if (mFirstFile != null && fileName.equals(mFirstFile.getFileName())) {
            mFirstFile = null;
        }

        if (mLastFile != null && fileName.equals(mLastFile.getFileName())) {
            mLastFile = null;
        }

        if (mFileList.contains(fileName)) {
            mFileList.remove(fileName);
            saveFileList();
        }

        // The file is deleted even when its path was not listed.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    synchronized boolean contains(@NonNull String fileName) {
        return mFileList.contains(fileName);
    }

    synchronized int getFileCount() {
        return mFileList.size();
    }

    synchronized long getFileSize() {
        // Sums the on-disk bytes of listed files, skipping files that no longer exist.
        long totalSize = 0;

        for (String fileName : mFileList) {
            File file = new File(fileName);
            if (file.exists()) {
                totalSize += file.length();
            }
        }
        return totalSize;
    }
}
