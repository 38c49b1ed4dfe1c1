/*
 * Forwards every read, skip, available, reset and close call to one stream fixed at construction,
 * turning any RuntimeException into an IOException that carries it as cause. mark and
 * markSupported are forwarded without conversion, so their unchecked exceptions still propagate
 * unchanged.
 */
package com.zaldenex.filemanager.local;

import java.io.IOException;
import java.io.InputStream;

// 하부 스트림을 래핑하여 RuntimeException 을 IOException 으로 바꿔 던진다.
public class WrappedInputStream extends InputStream {

    /**
     * Set once by the constructor and never null.
     */
    InputStream wrapped;

    public WrappedInputStream(InputStream wrapped) {
        // Rejected early so every forwarding method can dereference the field without a check.
        if (wrapped == null) {
            throw new IllegalArgumentException("InputStream is null");
        }
        this.wrapped = wrapped;
    }

    @Override
    public int available() throws IOException {
        try {
            return wrapped.available();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            wrapped.close();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mark(int readlimit) {
        // mark declares no IOException, so unchecked exceptions pass through as they are.
        wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return wrapped.read();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return wrapped.read(buffer);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        try {
            // Range checks happen in the wrapped stream, so a bad offset surfaces as an
            // IOException whose cause is the IndexOutOfBoundsException.
            return wrapped.read(buffer, offset, byteCount);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            wrapped.reset();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return wrapped.skip(byteCount);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
