/*
 * Wraps a libaums UsbFile as a FileEntry on a USB mass-storage volume. The constructor normalizes
 * the given path and sets readable, writable and not-hidden for every entry. It takes only the
 * directory flag, modification time and length from the UsbFile, and a null UsbFile gives an entry
 * whose exists() is false. After construction, only countChildren touches the device. On an I/O
 * failure it asks UsbStorageManager to refresh the attach state before deciding whether to report.
 * The normalized path serves as both the file id and the ordering key.
 */
package com.zaldenex.filemanager.local;

import android.text.TextUtils;

import com.zaldenex.filemanager.UsbStorageManager;

import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.io.IOException;

public class UsbEntry extends FileEntry {

    private com.github.mjdev.libaums.fs.UsbFile usbFile;
    private boolean directory;
    private String displayName;
    private String path;
    private long lastModified;
    private long size;
    private boolean writable;
    private boolean readable;
    private boolean hidden;

    /**
     * initDisplayName runs before directory is set from the UsbFile, so the MIME lookup sees
     * directory still false.
     */
    public UsbEntry(UsbProvider fs, String path, com.github.mjdev.libaums.fs.UsbFile usbFile) {
        super(fs);

        this.path = parsePath(path);

        // metas
        readable = true;
        writable = true;
        hidden = false;
        initDisplayName();
        lastModified = 0L;
        size = 0L;

        if (usbFile != null ) {
            this.usbFile = usbFile;
            directory = usbFile.isDirectory();
            // The root check uses the raw path argument, not the parsed one. The root keeps
            // lastModified 0, and directories keep size 0 because only files read their length.
            if (!PathUtils.isRootPath(getLocation(), path)) {
                lastModified = usbFile.lastModified();
                if (!usbFile.isDirectory()) {
                    size = usbFile.getLength();
                }
            }
        }
    }

    /**
     * A null or empty path becomes the root separator. Otherwise everything before the first slash
     * is dropped before normalizing, e.g. "usb0/DCIM/a.jpg" becomes "/DCIM/a.jpg".
     */
    private String parsePath(String path) {

        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }
        String clean = path.substring(path.indexOf("/"));
        return PathUtils.normalizePath(clean);
    }

    private void initDisplayName() {
        displayName = FileUtils.resolveMimeType(this, "");
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Long getLastModified() {
        return lastModified;
    }

    /**
     * subdir is ignored. Returns -1 for a missing entry or a non-directory. A stored child count
     * other than -1 is returned without touching the device; otherwise the directory is listed and
     * its length counted.
     */
    @Override
    public int countChildren(boolean subdir) {
        if (usbFile == null) {
            return -1;
        }
        if (!usbFile.isDirectory()) {
            return -1;
        }
        if (getChildCount() != -1) {
            return getChildCount();
        }

        try {
            String[] files = usbFile.list();
            return files != null ? files.length : -1;
        } catch (IOException e) {
            // Reporting only when the USB still counts as ready after the state refresh means a
            // failure caused by a detached device returns -1 without a report.
            e.printStackTrace();
            // 준비 상태인데 실패하면 상태를 갱신하고, 그래도 준비 상태이면 보고한다
            if (UsbStorageManager.getInstance().isUsbReady()) {
                UsbStorageManager.getInstance().updateAttachedState(getContext());
                if (UsbStorageManager.getInstance().isUsbReady()) {
                    CrashReporter.getInstance().newReport().setTag("!!USB NUM CHILDREN!!").addException(e).send();
                }
            }
            return -1;
        }
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    /**
     * The normalized path doubles as the id, so two entries built with the same cleaned path share
     * an id.
     */
    @Override
    public String getFileId() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean canRead() {
        return readable;
    }

    @Override
    public boolean canWrite() {
        return writable;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String getMimeType() {
        return displayName;
    }

    /**
     * Reflects only whether a UsbFile was passed to the constructor; the device is not checked.
     */
    @Override
    public boolean exists() {
        return usbFile != null;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        return compareToEntry((FileEntry)another);
    }

    /**
     * Orders by path string. Any FileEntry that is not a UsbEntry makes the cast fail and yields
     * -1, placing this entry first.
     */
    public int compareToEntry(FileEntry another) {
        try {
            return path.compareTo(((UsbEntry)another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }
}
