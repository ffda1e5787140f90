package com.pridalio.android.iap.logger.internal.storage;

import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the objects of a file written by {@link ObjectOutputFile}, one stream for the whole file.
 * Past the last object readObject throws EOFException.
 */
class ObjectInputFile {
    private final ObjectInputStream mInputStream;

    ObjectInputFile(@NonNull String path) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(path);
        try {
            mInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream));
        } catch (IOException e) {
            fileInputStream.close();
            throw e;
        }
    }

    Object readObject() throws IOException, ClassNotFoundException {
        return mInputStream.readObject();
    }

    void close() {
        try {
            mInputStream.close();
        } catch (IOException e) {
        }
    }
}
