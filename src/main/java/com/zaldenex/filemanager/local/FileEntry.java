package com.zaldenex.filemanager.local;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.CacheDirectories;
import com.zaldenex.filemanager.core.AppUtils;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.Date;

/**
 * One file or folder of a storage. The provider given at construction answers for the location,
 * the location key and the context; the subclass answers for the attributes of the item itself.
 * Entries compare equal when they name the same path in the same location and key.
 */
public abstract class FileEntry implements Comparable {

    private final AbstractRemoteFileProvider provider;

    /**
     * Cached child count: -1 while not counted, -2 for a non-directory, -1000 when the listing
     * needs root access.
     */
    private int childCount = -1;

    protected FileEntry(AbstractRemoteFileProvider provider) {
        this.provider = provider;
    }

    public abstract boolean isDirectory();

    /**
     * Id of the item in its storage: the absolute path for local files, the URL for SMB, the file
     * id for cloud storages. Stored as the bookmark's file id.
     */
    public abstract String getFileId();

    public abstract String getName();

    /**
     * Normalized path of the item inside its storage.
     */
    public abstract String getPath();

    public abstract String getParentPath();

    /**
     * Modification time in ms; null when a remote item has no metadata.
     */
    public abstract Long getLastModified();

    public abstract long getSize();

    /**
     * Number of children, -1 when unknown, -2 for a non-directory.
     */
    public abstract int countChildren(boolean showHidden);

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract String getMimeType();

    public abstract boolean exists();

    public abstract boolean isSymbolicLink();

    public Context getContext() {
        return provider.getContext();
    }

    /**
     * Location of the provider, not the physical storage of a local file.
     */
    public StorageLocation getLocation() {
        return provider.getFileManager();
    }

    public int getLocationKey() {
        return provider.getFlags();
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * "<location id>://<location key><path>", the key of the list cache.
     */
    public String getUri() {
        return FileUtils.buildLocationUri(getLocation(), getLocationKey(), getPath());
    }

    public String getExtension() {
        return PathUtils.getExtension(getName());
    }

    /**
     * Category of the extension ("Image", "Video", "Audio", "Archive"...), null when unknown.
     */
    public String getCategory() {
        return FileTypes.getCategory(getExtension());
    }

    public boolean isLocal() {
        return FileUtils.isLocalFile(this);
    }

    public boolean isValid() {
        return PathUtils.isNormalized(getPath());
    }

    /**
     * The file on the device: the cache copy of a remote item. Local entries return their own
     * file.
     */
    public File getFileObject() {
        return new File(CacheDirectories.getFileCacheDir(getContext(), this), getName());
    }

    /**
     * Item count for a folder ("" while unknown), formatted size for a file.
     */
    public String getSizeText(boolean showHidden) {
        if (isDirectory()) {
            int count = countChildren(showHidden);
            if (count < 0) {
                return "";
            }
            return getContext().getResources().getQuantityString(R.plurals.num_items_plurals, count, count);
        }
        return FileUtils.toSizeString(getContext(), getSize());
    }

    public String getDateText() {
        Long time = getLastModified();
        if (time == null) {
            return "";
        }
        return AppUtils.formatDate(getContext(), time);
    }

    public String getDateTimeText() {
        Long time = getLastModified();
        if (time == null) {
            return "";
        }
        return AppUtils.formatDate(getContext(), time) + " "
                + android.text.format.DateFormat.getTimeFormat(getContext()).format(new Date(time));
    }

    public String getDetailText() {
        return getDefaultDetailText();
    }

    /**
     * Type and permissions, e.g. "drw" for a writable folder or "-r-" for a read-only file.
     */
    protected String getDefaultDetailText() {
        return (isDirectory() ? "d" : "-") + (canRead() ? "r" : "-") + (canWrite() ? "w" : "-");
    }

    protected Drawable loadIcon(boolean large) {
        if (isDirectory()) {
            // For a plain folder getFolderIcon gives the large icon when its last argument is
            // true, as its list and card callers rely on (they pass false for the small one).
            return FileTypes.getFolderIcon(getContext(), this, getChildCount() != 0, large);
        }
        return FileTypes.getIcon(getContext(), getName(), large);
    }

    public Drawable getGridIcon() {
        return loadIcon(true);
    }

    public Drawable getListIcon() {
        return loadIcon(false);
    }

    public int getIconResId() {
        if (isDirectory()) {
            return R.drawable.icon_folder_full;
        }
        return FileTypes.getIconResId(getName(), true);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileEntry)) {
            return false;
        }
        FileEntry other = (FileEntry) obj;
        return getLocation() == other.getLocation()
                && getLocationKey() == other.getLocationKey()
                && TextUtils.equals(getPath(), other.getPath());
    }

    @Override
    public int hashCode() {
        String path = getPath();
        return path != null ? path.hashCode() : 0;
    }
}
