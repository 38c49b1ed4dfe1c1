// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface UsbFile {

    /**
     * The entry at the "/"-separated path below this directory, null when there is none. The root
     * also takes an absolute path, and "/" gives the root itself.
     */
    UsbFile search(String path) throws IOException;

    String getName();

    /** Renames the entry in its directory; fails when the name is taken. */
    void setName(String newName) throws IOException;

    boolean isDirectory();

    /** Milliseconds since the epoch. */
    long lastModified();

    long getLength();

    /** Names of the entries of this directory. */
    String[] list() throws IOException;

    UsbFile[] listFiles() throws IOException;

    /** Reads from offset until destination is full or the file ends. */
    void read(long offset, ByteBuffer destination) throws IOException;

    /** Writes source at offset, growing the file as needed. */
    void write(long offset, ByteBuffer source) throws IOException;

    /** A new directory in this directory; fails when the name is taken. */
    UsbFile createDirectory(String name) throws IOException;

    /** A new empty file in this directory; fails when the name is taken. */
    UsbFile createFile(String name) throws IOException;

    /** Moves the entry, keeping its name, into the directory destination of the same drive. */
    void moveTo(UsbFile destination) throws IOException;

    /** Deletes the entry; a directory is deleted with everything in it. */
    void delete() throws IOException;
}
