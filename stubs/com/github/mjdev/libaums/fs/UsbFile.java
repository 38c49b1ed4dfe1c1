// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums.fs;

import java.io.IOException;

public interface UsbFile {

    boolean isDirectory();

    /** Milliseconds since the epoch. */
    long lastModified();

    long getLength();

    /** Names of the entries of this directory. */
    String[] list() throws IOException;
}
