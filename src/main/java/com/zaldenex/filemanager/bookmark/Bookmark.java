package com.zaldenex.filemanager.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.PathUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * One bookmark row: a favorite (type 2), a history entry (type 3) or a location (type 4, the
 * last-visited kind). The fields are the BookmarkProvider columns. The timestamp is the creation
 * time in ms; the last-visited list uses -5 for pinned and 0 for never expiring.
 */
public class Bookmark {

    private static final int TYPE_FAVORITE = 2;
    private static final int TYPE_HISTORY = 3;
    private static final int TYPE_LOCATION = 4;

    private String displayName;
    private int type;
    private StorageLocation location;
    private int locationKey;
    private String path;
    private String fileId;
    private boolean directory;
    private long timestamp;

    private Bookmark(String displayName, int type, StorageLocation location, int locationKey,
                     String path, String fileId, boolean directory, long timestamp) {
        this.displayName = displayName;
        this.type = type;
        this.location = location;
        this.locationKey = locationKey;
        this.path = path;
        this.fileId = fileId;
        this.directory = directory;
        this.timestamp = timestamp;
    }

    /**
     * Favorite of a file or folder.
     */
    public static Bookmark create(String displayName, StorageLocation location, int locationKey,
                                  String path, String fileId, boolean directory) {
        return new Bookmark(displayName, TYPE_FAVORITE, location, locationKey, path, fileId,
                directory, System.currentTimeMillis());
    }

    /**
     * History entry. The path doubles as the file id, so visiting the same path again updates the
     * stored row.
     */
    public static Bookmark create(StorageLocation location, int locationKey, String path,
                                  String name, boolean directory) {
        return new Bookmark(name, TYPE_HISTORY, location, locationKey, path, path, directory,
                System.currentTimeMillis());
    }

    /**
     * The root of a location with key 0.
     */
    public static Bookmark create(Context context, StorageLocation location) {
        return create(context, location, 0);
    }

    /**
     * The root of a location. The path is the location's current root path, which is null for a
     * removable storage that is not mounted yet.
     */
    public static Bookmark create(Context context, StorageLocation location, int locationKey) {
        String rootPath = location.getRootPath();
        return new Bookmark(StorageLocation.getDisplayName(context, location, locationKey),
                TYPE_LOCATION, location, locationKey, rootPath, rootPath, true,
                System.currentTimeMillis());
    }

    public static Bookmark copyOf(Bookmark bookmark) {
        return new Bookmark(bookmark.displayName, bookmark.type, bookmark.location,
                bookmark.locationKey, bookmark.path, bookmark.fileId, bookmark.directory,
                bookmark.timestamp);
    }

    /**
     * Reads the current row of a cursor queried with BookmarkProvider.PROJECTION. The location
     * column holds the location id.
     */
    public static Bookmark fromCursor(Cursor cursor) {
        return new Bookmark(
                cursor.getString(cursor.getColumnIndex("display_name")),
                cursor.getInt(cursor.getColumnIndex("type")),
                StorageLocation.fromId(cursor.getString(cursor.getColumnIndex("location_name"))),
                cursor.getInt(cursor.getColumnIndex("location_key")),
                cursor.getString(cursor.getColumnIndex("path")),
                cursor.getString(cursor.getColumnIndex("file_id")),
                cursor.getInt(cursor.getColumnIndex("is_directory")) != 0,
                cursor.getLong(cursor.getColumnIndex("timestamp")));
    }

    public static List<Bookmark> fromJson(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Bookmark>>() {}.getType());
    }

    public static String toJson(List<Bookmark> bookmarks) {
        return new Gson().toJson(bookmarks, new TypeToken<List<Bookmark>>() {}.getType());
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public int getLocationKey() {
        return locationKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The path relative to the location's root, e.g. "/DCIM" for a folder of main storage. The
     * full path is returned when the root is not known.
     */
    public String getDisplayPath() {
        if (path == null) {
            return null;
        }
        String relativePath = PathUtils.toRelativePath(location, path, true);
        return relativePath != null ? relativePath : path;
    }

    /**
     * The location's icon for a location root, otherwise a folder or file-type icon.
     */
    public Drawable getIcon(Context context) {
        if (path == null || path.equals(location.getRootPath())) {
            return context.getResources().getDrawable(location.getIconResId());
        } else if (directory) {
            // true: the large folder icon, as large as the location and file icons.
            return FileTypes.getFolderIcon(context, null, true, true);
        } else {
            return FileTypes.getIcon(context, path, true);
        }
    }

    /**
     * Same location, key and path.
     */
    public boolean isSame(Bookmark other) {
        return other != null && location == other.location && locationKey == other.locationKey
                && (path == null ? other.path == null : path.equals(other.path));
    }

    public boolean isLocation(StorageLocation location, int locationKey) {
        return this.location == location && this.locationKey == locationKey;
    }
}
