/*
 * Models a cloud file or folder known only by its path: the path and the directory flag are fixed
 * at construction, and the name and parent are derived from the path. The size, modification time
 * and MIME type are package-visible fields. The MIME type is resolved on first use and then kept.
 */
package com.zaldenex.filemanager.local;

/**
 * A file or folder of a cloud store whose entries are known by path (Box, Yandex Disk). The
 * subclasses tell the id and whether the entry exists.
 */
abstract class CloudPathEntry extends FileEntry {
    private final String path;
    private final boolean directory;
    /**
     * Package-visible and not final, unlike path and directory, so code in this package can set
     * them after construction; getSize and getLastModified return them as they stand.
     */
    long size;
    Long modified;
    String mimeType;

    CloudPathEntry(AbstractRemoteFileProvider provider, String path, boolean directory) {
        super(provider);
        this.path = path;
        this.directory = directory;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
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
        return modified;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int countChildren(boolean showHidden) {
        // A folder reports getChildCount(); a file always reports -2, and showHidden is not
        // consulted either way.
        return directory ? getChildCount() : -2;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean isHidden() {
        // Hidden by the dot-name rule only, e.g. ".config" is hidden and "a.txt" is not.
        return getName().startsWith(".");
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            // Resolved once and then cached in the field, so a later change to the entry does not
            // re-resolve it; the fallback is the generic binary type.
            mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
        }
        return mimeType;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        // Orders by plain String comparison of paths, so "/B" sorts before "/a"; the cast fails
        // with ClassCastException for anything that is not a FileEntry.
        return path.compareTo(((FileEntry) another).getPath());
    }
}
