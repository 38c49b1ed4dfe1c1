/*
 * Adapts a OneDrive SDK Item, or a bare path when no item is known, to the app's FileEntry
 * interface. The item constructor derives a display path from the item's parent reference. Every
 * other getter reads the item's facets and falls back to the path or to neutral defaults when the
 * item is null. Entries built from a path alone report that they do not exist, cannot be read and
 * are not directories.
 */
package com.zaldenex.filemanager.local;

import android.net.Uri;

import com.socialnmobile.commons.reporter.CrashReporter;

public class OneDriveFileInfo extends FileEntry {
    private com.onedrive.sdk.extensions.Item item;
    private String path;

    @Override
    public int compareTo(Object rhs) {
        return compareItemName((FileEntry) rhs);
    }

    public OneDriveFileInfo(CloudAccounts accounts, com.onedrive.sdk.extensions.Item item) {
        super(accounts);
        this.item = item;
        // The drive root has no parent and is named root, so it maps to "/"; any other item
        // without a usable parent path becomes a top-level "/name".
        if (this.item.parentReference == null && item.name.equals("root")) {
            path = "/";
        } else if (this.item.parentReference != null && this.item.parentReference.path != null) {
            if (this.item.parentReference.path.startsWith("/drive/root:")) {
                // The prefix is cut off and the rest percent-decoded: parent
                // "/drive/root:/My%20Docs" with name "a.txt" gives "/My Docs/a.txt", and a parent
                // of exactly "/drive/root:" gives "/a.txt".
                path = Uri.decode(this.item.parentReference.path.substring("/drive/root:".length())) + "/" + this.item.name;
            } else if (this.item.parentReference.path.startsWith("/drives")) {
                // For other drives the text before the first colon identifies the drive, and the
                // accounts object turns it into a path prefix; the decoded remainder and the item
                // name are appended to that prefix.
                int index = this.item.parentReference.path.indexOf(":");
                String driveid = this.item.parentReference.path.substring(0, index);
                String prefix = accounts.getDrivePath(driveid);
                path = prefix + Uri.decode(this.item.parentReference.path.substring(index + 1)) + "/" + this.item.name;
            } else {
                // Unrecognized parent formats are reported and the item is placed directly under
                // the root.
                CrashReporter.getInstance().urgent().event("OneDrive Invalid parent path").extra(this.item.parentReference.path).send();
                path = "/" + this.item.name;
            }
        } else {
            path = "/" + this.item.name;
        }
    }

    public OneDriveFileInfo(CloudAccounts accounts, String path) {
        super(accounts);
        this.item = null;
        this.path = path;
    }

    public com.onedrive.sdk.extensions.Item getItem() {
        return item;
    }

    @Override
    public boolean isDirectory() {
        boolean result = false;
        if (item != null) {
            // Remote items are judged by their target's facets, but only when the item itself
            // carries no file facet.
            if (item.folder != null || item.specialFolder != null) {
                result = true;
            } else if (item.file == null && item.remoteItem != null
                    && (item.remoteItem.folder != null || item.remoteItem.specialFolder != null)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public String getFileId() {
        // Path-only entries use the whole path as their id and its last segment as their name.
        return item != null ? item.id : path;
    }

    @Override
    public String getName() {
        return item != null ? item.name : PathUtils.getFileName(path);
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
        // Converts the item's date to epoch milliseconds; a missing item or date gives 0.
        if (item != null && item.lastModifiedDateTime != null) {
            return item.lastModifiedDateTime.getTime().getTime();
        } else {
            return Long.valueOf(0);
        }
    }

    @Override
    public long getSize() {
        long size = 0;
        if (item == null) {
            size = 0;
        } else if (item.size == null) {
            String r = "";
            if (item.getRawObject() != null) {
                r = item.getRawObject().toString();
            }
            CrashReporter.getInstance().event("OneDriveFileInfo size == null").extra("DIR:" + isDirectory() + ":EXIST:" + exists() + ":RAW:" + r).send();
            size = 0;
        } else {
            size = item.size;
        }
        return size;
    }

    @Override
    public int countChildren(boolean canTry) {
        if (item != null) {
            // The count comes from the folder facet or, for remote items, the remote folder facet;
            // -2 is returned when neither is available.
            if (item.folder != null) {
                return item.folder.childCount;
            } else if (item.remoteItem != null && item.remoteItem.folder != null) {
                return item.remoteItem.folder.childCount;
            }
        }
        return -2;
    }

    @Override
    public boolean canRead() {
        return item == null ? false : true;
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
        if (item != null && item.file != null) {
            return item.file.mimeType;
        } else {
            return "";
        }
    }

    @Override
    public boolean exists() {
        // An item that carries a deleted facet counts as not existing.
        return item != null && item.deleted == null;
    }

    /**
     * Orders entries by file id, not by display name, and returns -1 when rhs is not a
     * OneDriveFileInfo.
     */
    public int compareItemName(FileEntry rhs) {
        try {
            return getFileId().compareTo(((OneDriveFileInfo) rhs).getFileId());
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public boolean isSymbolicLink() {
        // Any item that carries a remote item is reported as a link.
        return item != null && item.remoteItem != null;
    }

    /**
     * Checks each step of the chain down to the first thumbnail set's medium URL, so
     * getThumbnailUrl can read it without its own null checks.
     */
    private boolean hasThumbnailUrl() {
        if (item != null
                && item.thumbnails != null
                && item.thumbnails.getCurrentPage() != null
                && !item.thumbnails.getCurrentPage().isEmpty()
                && ((com.onedrive.sdk.extensions.ThumbnailSet) (item.thumbnails.getCurrentPage().get(0))).medium != null
                && ((com.onedrive.sdk.extensions.ThumbnailSet) (item.thumbnails.getCurrentPage().get(0))).medium.url != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getThumbnailUrl() {
        if (hasThumbnailUrl()) {
            return ((com.onedrive.sdk.extensions.ThumbnailSet) (item.thumbnails.getCurrentPage().get(0))).medium.url;
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the item when one is present and the path otherwise, following the same fallback
        // as getFileId.
        return item != null ? item.hashCode() : path.hashCode();
    }
}
