/*
 * Wraps one WebDAV resource, or only a path when the server returned none, as a file entry for the
 * file manager. Timestamp, size, readability and lock state come from the PROPFIND result held in
 * davResource. When that is null the entry behaves as a missing file, except that the root path
 * "/" still reports itself as an existing directory. Ordering and file identity both use the
 * decoded path.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.exception.FileException;
import com.socialnmobile.dav.DavResource;

public class WebDavFileItem extends FileEntry {

    /**
     * Server-side properties from a PROPFIND response. This is null when the entry was built from
     * a bare path, and every getter then treats the properties as absent.
     */
    DavResource davResource;
    String path;
    String cachedMimeType;

    public WebDavFileItem(WebDavFileSystem fileSystem, DavResource r) throws FileException {
        super(fileSystem);
        this.davResource = r;
        // Turns the href into a path relative to the connection's prefix. decodePath throws
        // FileException when the href lies outside that prefix, which lets listChildren skip such
        // resources.
        path = fileSystem.decodePath(r.getHref());
    }

    /**
     * Used for paths the server did not return, for example after a 404, so the entry reports that
     * it does not exist.
     */
    public WebDavFileItem(WebDavFileSystem fileSystem, String path) {
        super(fileSystem);
        this.path = path;

    }

    /**
     * Flags arrive as strings, and only text that parses to exactly 1 counts as true. For example,
     * "1" gives true, while "true" or "0" give false.
     */
    private static boolean parseBooleanFlag(String s) {
        try {
            return Integer.parseInt(s) == 1 ? true : false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Long getLastModified() {
        if (davResource == null) {
            return 0L;
        }
        return davResource.getLastModified() == null ? 0L: davResource.getLastModified().getTime();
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
    public boolean canRead() {
        if (davResource == null) {
            return true;
        }
        // A server that sends no readable flag is treated as readable.
        if (davResource.getReadableFlag() == null) {
            return true;
        }
        return parseBooleanFlag(davResource.getReadableFlag());
    }

    public boolean isLocked() {
        if (davResource == null) {
            return false;
        }
        if (davResource.getLockedFlag() == null) {
            return false;
        }
        return parseBooleanFlag(davResource.getLockedFlag());
    }

    private boolean isReadable() {
        if (davResource == null) {
            return true;
        }
        if (davResource.getReadableFlag() == null) {
            return true;
        }
        return parseBooleanFlag(davResource.getReadableFlag());
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean exists() {
        // The root counts as existing even without a resource, because fromPath can build it from
        // a bare path.
        return "/".equals(path) || davResource != null;
    }

    /**
     * Compares paths lexically. Against an entry of another class it returns -1 whatever the
     * order.
     */
    public int compareByPath(FileEntry another) {
        try {
            return path.compareTo(((WebDavFileItem) another).path);
        } catch (ClassCastException e) {
            return -1;
        }

    }

    @Override
    public int countChildren(boolean forJp) {
        if (!this.isDirectory()) {
            // -2 tells callers of countChildren that this entry is not a directory.
            return -2;
        }
        return this.getChildCount();
    }

    @Override
    public boolean isDirectory() {
        return "/".equals(path) || (davResource != null && davResource.isCollection());
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByPath((FileEntry) another);
    }

    @Override
    public String getFileId() {
        return path;
    }

    @Override
    public long getSize() {
        return davResource == null ? 0: davResource.getContentLength();
    }

    @Override
    public String getMimeType() {
        if (cachedMimeType == null) {
            // Resolved once and cached, with application/octet-stream as the fallback.
            cachedMimeType =  FileUtils.resolveMimeType(this,"application/octet-stream");
        }
        return cachedMimeType;
    }

    @Override
    public boolean isHidden() {
        // Dot-prefixed names and entries whose readable flag parses to anything other than 1 are
        // both hidden, for example a flag of "0".
        if (getName().startsWith(".")) {
            return true;
        }
        if (!isReadable()) {
            return true;
        }
        return false;
    }

}
