/*
 * Wraps another OutputStream and forwards each close, flush and write call unchanged to it, so a
 * subclass can override single methods while the rest pass straight through.
 */
package com.zaldenex.filemanager.local;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream extends OutputStream {

    OutputStream out;

    public DelegatingOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Overriding the array writes sends whole buffers to the target in one call instead of
     * OutputStream's byte-by-byte default.
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
    }
}
