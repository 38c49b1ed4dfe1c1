package com.zaldenex.filemanager.local;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder inside a zip archive. The path is "/" followed by the entry name without its
 * trailing "/", e.g. "/docs/a.txt" for the entry "docs/a.txt"; the archive root is "/". Folders
 * that have no entry of their own in the archive exist through their contents.
 */
public class ArchiveEntry extends FileEntry {

    private final ArchiveFileSystem fileSystem;
    private final String path;
    private final String name;
    private final boolean directory;
    private final boolean exists;
    /**
     * Null for the root, for folders without an entry of their own and for missing entries.
     */
    private ZipArchiveEntry zipEntry;
    /**
     * The archive file's time, used for folders without an entry of their own.
     */
    private final long archiveTime;
    private final List<ArchiveEntry> children;

    ArchiveEntry(ArchiveFileSystem fileSystem, String path, ZipArchiveEntry zipEntry, boolean directory,
                 boolean exists, long archiveTime) {
        super(fileSystem);
        this.fileSystem = fileSystem;
        this.path = path;
        this.name = PathUtils.getFileName(path);
        this.zipEntry = zipEntry;
        this.directory = directory;
        this.exists = exists;
        this.archiveTime = archiveTime;
        this.children = directory ? new ArrayList<ArchiveEntry>() : null;
    }

    ZipArchiveEntry getZipEntry() {
        return zipEntry;
    }

    void setZipEntry(ZipArchiveEntry zipEntry) {
        this.zipEntry = zipEntry;
    }

    void addChild(ArchiveEntry child) {
        children.add(child);
    }

    /**
     * The entries directly inside this folder; null for a file.
     */
    public List<ArchiveEntry> getChildren() {
        return children;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getFileId() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public Long getLastModified() {
        if (zipEntry != null && zipEntry.getTime() != -1) {
            return zipEntry.getTime();
        }
        return archiveTime;
    }

    /**
     * The uncompressed size; 0 for folders and when the archive does not record it.
     */
    @Override
    public long getSize() {
        if (zipEntry == null || directory) {
            return 0;
        }
        long size = zipEntry.getSize();
        return size < 0 ? 0 : size;
    }

    @Override
    public int countChildren(boolean showHidden) {
        if (!directory) {
            return -2;
        }
        if (showHidden) {
            return children.size();
        }
        int count = 0;
        for (ArchiveEntry child : children) {
            if (!child.isHidden()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean canRead() {
        return exists;
    }

    @Override
    public boolean canWrite() {
        return exists && !fileSystem.isReadOnly();
    }

    @Override
    public boolean isHidden() {
        return name != null && name.startsWith(".");
    }

    @Override
    public String getMimeType() {
        return FileUtils.resolveMimeType(this, "application/octet-stream");
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public boolean isSymbolicLink() {
        return zipEntry != null && zipEntry.isUnixSymlink();
    }

    @Override
    public int compareTo(Object another) {
        return path.compareTo(((FileEntry) another).getPath());
    }
}
