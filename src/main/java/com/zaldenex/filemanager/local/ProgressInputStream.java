/*
 * Counts the bytes read or skipped through a wrapped stream and, after each call that moves data,
 * reports the running total and the expected length to a progress listener. Every read and skip
 * first checks the cancel signal and throws an IOException wrapping a LegacyFileException, so a
 * cancelled transfer stops at its next read. The listener and the cancel signal may both be null.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends WrappedInputStream {
    InputStream source;

    /**
     * Running count of delivered and skipped bytes; it is only ever increased.
     */
    long bytesRead = 0;

    /**
     * Passed to the listener unchanged as the total; nothing here compares it with bytesRead.
     */
    long totalLength;

    ProgressListener listener;

    Cancellable cancelSignal;

    public ProgressInputStream(InputStream in, long length,
                               Cancellable cancelSignal,
                               ProgressListener listener) {
        super(in);
        this.source = in;
        this.listener = listener;
        this.totalLength = length;
        this.cancelSignal = cancelSignal;
    }

    @Override
    public int read() throws IOException {
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new IOException(new LegacyFileException());
        }
        int r = super.read();
        // End of stream (-1) adds nothing to the count and sends no progress event.
        if (r != -1) {
            bytesRead++;
            if (listener != null) {
                listener.onProgress(bytesRead, totalLength);
            }
        }
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new IOException(new LegacyFileException());
        }
        int readed = super.read(buffer);
        if (readed != -1) {
            bytesRead += readed;
            if (listener != null) {
                listener.onProgress(bytesRead, totalLength);
            }
        }
        return readed;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new IOException(new LegacyFileException());
        }
        int readed = super.read(buffer, offset, count);
        if (readed != -1) {
            bytesRead += readed;
            if (listener != null) {
                listener.onProgress(bytesRead, totalLength);
            }
        }
        return readed;
    }

    @Override
    public long skip(long byteCount) throws IOException {

        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new IOException(new LegacyFileException());
        }
        // Skips on the raw source instead of going through the wrapper, and counts the skipped
        // bytes as progress.
        long skipped = source.skip(byteCount);
        if (skipped != -1) {
            bytesRead += skipped;
            if (listener != null) {
                listener.onProgress(bytesRead, totalLength);
            }

        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset are declined, so callers cannot rewind and re-read bytes that are already
        // counted.
        return false;
    }
}
