// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileSystem {

    private final File root;

    public FileSystem(File root) {
        this.root = root;
    }

    public UsbFile getRootDirectory() {
        return new DirectoryFile(root, true);
    }

    /**
     * This gives the usable and total space of the host disk under root, not the space of a FAT
     * volume as in libaums.
     */
    public long getFreeSpace() {
        return root.getUsableSpace();
    }

    public long getCapacity() {
        return root.getTotalSpace();
    }

    /** A file or directory of the drive, backed by a file of the local directory. */
    private static final class DirectoryFile implements UsbFile {
        private File file;
        private final boolean root;

        DirectoryFile(File file, boolean root) {
            this.file = file;
            this.root = root;
        }

        @Override
        public UsbFile search(String path) throws IOException {
            if (!isDirectory()) {
                throw new UnsupportedOperationException("This is a file!");
            }
            if (root && path.equals("/")) {
                return this;
            }
            if (root && path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            int index = path.indexOf('/');
            String name = index < 0 ? path : path.substring(0, index);
            File child = new File(file, name);
            if (name.isEmpty() || !child.exists()) {
                return null;
            }
            DirectoryFile found = new DirectoryFile(child, false);
            if (index < 0) {
                return found;
            }
            return found.isDirectory() ? found.search(path.substring(index + 1)) : null;
        }

        @Override
        public String getName() {
            return root ? "/" : file.getName();
        }

        @Override
        public void setName(String newName) throws IOException {
            if (root) {
                throw new IllegalStateException("Cannot rename root dir!");
            }
            File target = new File(file.getParentFile(), newName);
            if (target.exists() && !target.getName().equalsIgnoreCase(file.getName())) {
                throw new IOException("Item already exists!");
            }
            if (!file.renameTo(target)) {
                throw new IOException("rename failed: " + file);
            }
            file = target;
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

        @Override
        public UsbFile[] listFiles() throws IOException {
            File[] files = file.listFiles();
            if (files == null) {
                throw new IOException("not a readable directory: " + file);
            }
            UsbFile[] result = new UsbFile[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = new DirectoryFile(files[i], false);
            }
            return result;
        }

        @Override
        public void read(long offset, ByteBuffer destination) throws IOException {
            // Each read and write opens and closes a local file instead of reading blocks from a
            // USB device.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                FileChannel channel = raf.getChannel();
                while (destination.hasRemaining()) {
                    int n = channel.read(destination, offset);
                    if (n < 0) {
                        break;
                    }
                    offset += n;
                }
            } finally {
                raf.close();
            }
        }

        @Override
        public void write(long offset, ByteBuffer source) throws IOException {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                FileChannel channel = raf.getChannel();
                while (source.hasRemaining()) {
                    offset += channel.write(source, offset);
                }
            } finally {
                raf.close();
            }
        }

        @Override
        public UsbFile createDirectory(String name) throws IOException {
            if (!isDirectory()) {
                throw new UnsupportedOperationException("This is a file!");
            }
            File dir = new File(file, name);
            if (dir.exists()) {
                throw new IOException("Item already exists!");
            }
            if (!dir.mkdir()) {
                throw new IOException("mkdir failed: " + dir);
            }
            return new DirectoryFile(dir, false);
        }

        @Override
        public UsbFile createFile(String name) throws IOException {
            if (!isDirectory()) {
                throw new UnsupportedOperationException("This is a file!");
            }
            File f = new File(file, name);
            if (!f.createNewFile()) {
                throw new IOException("Item already exists!");
            }
            return new DirectoryFile(f, false);
        }

        @Override
        public void moveTo(UsbFile destination) throws IOException {
            if (root) {
                throw new IllegalStateException("cannot move root dir!");
            }
            if (!destination.isDirectory()) {
                throw new IllegalStateException("destination cannot be a file!");
            }
            File target = new File(((DirectoryFile) destination).file, file.getName());
            if (target.exists()) {
                throw new IOException("Item already exists!");
            }
            if (!file.renameTo(target)) {
                throw new IOException("move failed: " + file);
            }
            file = target;
        }

        @Override
        public void delete() throws IOException {
            if (root) {
                throw new IllegalStateException("Root dir cannot be deleted!");
            }
            // Removal happens on the local directory tree; a failure midway leaves any children
            // already deleted gone.
            deleteTree(file);
        }

        private static void deleteTree(File f) throws IOException {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
            if (!f.delete()) {
                throw new IOException("delete failed: " + f);
            }
        }
    }
}
