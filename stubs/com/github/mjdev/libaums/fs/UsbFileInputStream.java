// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Reads a file of the drive from its start through UsbFile.read. */
public class UsbFileInputStream extends InputStream {

    private final UsbFile file;
    private long currentByteOffset = 0;

    public UsbFileInputStream(UsbFile file) {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("UsbFileInputStream cannot be created on directory!");
        }
        this.file = file;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, file.getLength() - currentByteOffset));
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long length = file.getLength();
        if (currentByteOffset >= length) {
            return -1;
        }
        int toRead = (int) Math.min(len, length - currentByteOffset);
        ByteBuffer buffer = ByteBuffer.wrap(b, off, toRead);
        file.read(currentByteOffset, buffer);
        int n = toRead - buffer.remaining();
        currentByteOffset += n;
        return n;
    }

    @Override
    public long skip(long numberOfBytes) throws IOException {
        long skipped = Math.max(0, Math.min(numberOfBytes, file.getLength() - currentByteOffset));
        currentByteOffset += skipped;
        return skipped;
    }
}
