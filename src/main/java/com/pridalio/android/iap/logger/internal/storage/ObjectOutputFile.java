package com.pridalio.android.iap.logger.internal.storage;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes objects to a file. Appending to a file that already holds objects writes no second stream
 * header, so {@link ObjectInputFile} reads every object with one stream.
 */
class ObjectOutputFile {
    private final ObjectOutputStream mOutputStream;

    ObjectOutputFile(@NonNull String path, boolean append) throws IOException {
        boolean continued = append && new File(path).length() > 0;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path, append));
        try {
            mOutputStream = continued ? new AppendingObjectOutputStream(out) : new ObjectOutputStream(out);
        } catch (IOException e) {
            out.close();
            throw e;
        }
    }

    void writeObject(Object object) throws IOException {
        mOutputStream.writeObject(object);
        mOutputStream.flush();
    }

    void close() {
        try {
            mOutputStream.close();
        } catch (IOException e) {
        }
    }

    private static class AppendingObjectOutputStream extends ObjectOutputStream {
        AppendingObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        protected void writeStreamHeader() throws IOException {
            // The header is already at the start of the file; a reset marker keeps the handle
            // table of the reader in step with this new writer.
            reset();
        }
    }
}
