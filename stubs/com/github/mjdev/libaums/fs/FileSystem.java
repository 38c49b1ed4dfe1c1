// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;

public class FileSystem {

    private final File root;

    public FileSystem(File root) {
        this.root = root;
    }

    public UsbFile getRootDirectory() {
        return new DirectoryFile(root);
    }

    public long getFreeSpace() {
        return root.getUsableSpace();
    }

    public long getCapacity() {
        return root.getTotalSpace();
    }

    /** A file or directory of the drive, backed by a file of the local directory. */
    private static final class DirectoryFile implements UsbFile {
        private final File file;

        DirectoryFile(File file) {
            this.file = file;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public long lastModified() {
            return file.lastModified();
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public String[] list() throws IOException {
            String[] names = file.list();
            if (names == null) {
                throw new IOException("not a readable directory: " + file);
            }
            return names;
        }
    }
}
