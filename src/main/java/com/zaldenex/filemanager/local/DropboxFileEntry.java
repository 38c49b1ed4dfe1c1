/*
 * Represents a Dropbox item as a FileEntry, built either from a path alone or from Dropbox
 * metadata. A path-only entry is a directory only for the root "/" and otherwise counts as not
 * existing, so it mainly names a location. A metadata entry takes its name, directory flag, size
 * and time from FileMetadata or FolderMetadata. Hashing and ordering rest on the metadata or the
 * display path, and modification time and MIME type are worked out once and kept in fields.
 */
package com.zaldenex.filemanager.local;

import java.io.File;

public class DropboxFileEntry extends FileEntry {

    private com.dropbox.core.v2.files.Metadata metadata;

    private com.dropbox.core.v2.files.FolderMetadata folderMetadata;

    private com.dropbox.core.v2.files.FileMetadata fileMetadata;

    private boolean directory;

    private String path;

    private String fileName;

    private String mimeType;

    private Long modifiedTime;

    /**
     * Only "/" is marked as a directory; any other path gives a non-directory entry with no
     * metadata, size 0 and time 0.
     */
    public DropboxFileEntry(DropboxCache cache, String path) {
        super(cache);
        this.path = path;
        if ("/".equals(path)) {
            directory = true;
        } else {
            directory = false;
        }
    }

    public DropboxFileEntry(DropboxCache cache, com.dropbox.core.v2.files.Metadata metadata) {
        super(cache);
        this.metadata = metadata;
        this.path = metadata.getPathDisplay();
        this.fileName = metadata.getPathLower();

        // Only a FileMetadata gives file metadata and only a FolderMetadata marks a directory, so any other metadata type
        // ends up as a non-directory with zero size and zero modification time.
        if (metadata instanceof com.dropbox.core.v2.files.FileMetadata) {
            directory = false;
            fileMetadata = (com.dropbox.core.v2.files.FileMetadata) metadata;
        } else if (metadata instanceof com.dropbox.core.v2.files.FolderMetadata) {
            directory = true;
            folderMetadata = (com.dropbox.core.v2.files.FolderMetadata) metadata;
        } else {
            directory = false;
        }
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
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
        if (metadata != null) {
            return metadata.getName();
        } else {
            // Without metadata the name is the text after the last File.separator, e.g.
            // "/docs/a.txt" gives "a.txt" and "/" gives an empty string.
            return path.substring(path.lastIndexOf(File.separator) + 1);
        }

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
        // The value is computed on the first call and reused afterwards, so later metadata changes
        // are not seen by this entry.
        if (modifiedTime == null) {
            // entries without file metadata (path only or deleted) have no modification time
            if (isDirectory() || fileMetadata == null) {
                modifiedTime = 0L;
            } else {
                modifiedTime = fileMetadata.getServerModified().getTime();
            }
        }
        return modifiedTime;
    }

    @Override
    public long getSize() {
        return fileMetadata != null ? fileMetadata.getSize() : 0;
    }

    @Override
    public int countChildren(boolean isRecursive) {
        if (!directory) {
            // Non-directories report -2 instead of a count. Directories return getChildCount, and
            // the isRecursive argument is not used here.
            return -2;
        }

        return getChildCount();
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
        return false;
    }


    @Override
    public String getMimeType() {
        if (mimeType == null) {
            // Resolved once from the entry and kept, with "application/octet-stream" as the
            // fallback type.
            mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
        }
        return mimeType;
    }

    @Override
    public boolean exists() {
        // The root always exists, an entry built from a path alone never does, and metadata of
        // type DeletedMetadata counts as not existing.
        return "/".equals(path) || (metadata != null && !(metadata instanceof com.dropbox.core.v2.files.DeletedMetadata));
    }

    @Override
    public int hashCode() {
        if (metadata != null) {
            return metadata.hashCode();
        }
        return path.hashCode();
    }


    @Override
    public int compareTo(Object another) {
        return compareByPath((FileEntry) another);
    }


    public int compareByPath(FileEntry another) {
        try {
            // Orders by case-sensitive comparison of display paths. Any other FileEntry type makes
            // the cast fail and gives -1, so this entry sorts first whichever side is asked.
            return path.compareTo(((DropboxFileEntry) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

}
