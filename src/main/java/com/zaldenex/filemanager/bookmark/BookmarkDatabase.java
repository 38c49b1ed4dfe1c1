/*
 * Static helpers that read and write bookmark rows through BookmarkProvider's content URI.
 * addBookmark works as an upsert: it looks for a row with the same type, location, location key
 * and file id, updates that row if one is found, and inserts a new row otherwise. Default folder
 * bookmarks are added once, guarded by an AppLaunchState flag. Missing folders are created first
 * and then resolved through their file system to get a path and file id, and the bookmarks are
 * stored as system adds so no analytics event is sent. Some methods report SQLite and argument
 * errors to the crash reporter and return a failure value, while others let exceptions propagate.
 */
package com.zaldenex.filemanager.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.logging.Logger;

public class BookmarkDatabase {

    private static final Logger logger = LogUtils.getClassLogger(BookmarkDatabase.class);

    /**
     * display_name is put only when it is non-null, so an update keeps the stored name and an
     * insert leaves that column to its default.
     */
    private static ContentValues toContentValues(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        if (bookmark.getDisplayName() != null) {
            values.put("display_name", bookmark.getDisplayName());
        }
        values.put("type", bookmark.getType());
        values.put("location_name", bookmark.getLocation().getId());
        values.put("location_key", bookmark.getLocationKey());
        values.put("path", bookmark.getPath());
        values.put("file_id", bookmark.getFileId());
        values.put("is_directory", bookmark.isDirectory());
        values.put("timestamp", bookmark.getTimestamp());
        return values;
    }

    /**
     * Deletes every type 4 row and returns how many were removed; on an SQLite or argument error
     * it reports the problem and returns 0.
     */
    public static int deleteLevelBookmarks(Context context) {
        int r = 0;
        try {
            r = context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type = 4", null);
        } catch (SQLiteException e) {
            CrashReporter.report().message("BOOKLVDEL-SQL:").exception(e).submit();
        } catch(IllegalArgumentException e) {
            CrashReporter.report().message("BOOKLVDEL:").detail(e.getMessage()).submit();
        }
        return r;
    }

    public static boolean addBookmark(Context context, Bookmark bookmark, boolean systemAdd) {
        boolean added = false;

        Cursor cursor = null;

        // Only user-initiated adds of type 2 are tracked; system adds such as the default folders
        // skip the event.
        if (bookmark.getType() == 2 && systemAdd == false) {
            AnalyticsTracker.getInstance().eventBuilder("bookmark", "boomark_add")
                    .putParam("loc", bookmark.getLocation().getId())
                    .send();
        }

        ContentValues values = toContentValues(bookmark);
        try {

            // Display name and path are not part of the lookup key. Adding the same file again
            // with a new name therefore updates the one existing row instead of creating a second.
            cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, new String[] { "_id" },
                    "type =?  and location_name=? and location_key=? and file_id=?",
                    new String[] {
                    String.valueOf(bookmark.getType()),
                    bookmark.getLocation().getId(),
                    Integer.toString(bookmark.getLocationKey()),
                    bookmark.getFileId()},
                    null);
            // An update counts as success only when exactly one row changed; an insert counts as
            // success when the provider returns a URI.
            if (cursor != null && cursor.moveToFirst()) {
                int rows = context.getContentResolver().update(BookmarkProvider.CONTENT_URI, values, "_id=?",
                        new String[] { cursor.getString(0) });
                if (rows == 1) {
                    added = true;
                }
            } else {
                Uri result = context.getContentResolver().insert(BookmarkProvider.CONTENT_URI, values);
                if (result != null) {
                    added = true;
                }
            }
        } catch (SQLiteException e) {
            // Errors make the method return false, and the finally block closes the cursor on
            // every path.
            CrashReporter.report().urgent().message("BOOKADD 1").exception(e).submit();
            added = false;
        } catch(IllegalArgumentException e) {
            CrashReporter.report().urgent().message("BOOKADD 2").exception(e).submit();
            added = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return added;
    }

    public static boolean removeBookmark(Context context, Bookmark bookmark) {
        boolean removed = true;
        // display_name is part of the match, so a stored row whose name differs from the
        // bookmark's name is not deleted.
        int result = context.getContentResolver().delete(BookmarkProvider.CONTENT_URI,
                "location_name=? and location_key=? and file_id=? and display_name=?",
                new String[] { bookmark.getLocation().getId(),
                        Integer.toString(bookmark.getLocationKey())
                        ,
                        bookmark.getFileId(),
                        bookmark.getDisplayName()
                });

        // The event is sent whether or not any row was deleted.
        AnalyticsTracker.getInstance().eventBuilder("bookmark", "boomark_remove")
                .putParam("loc", bookmark.getLocation().getId())
                .send();
        // Deleting several rows is logged but still returns true; only a count of zero or less
        // returns false.
        if (result > 1) {
            logger.severe("More than 1 bookmark deleted : " + result);
        }
        if (result <= 0) {
            removed = false;
        }

        return removed;
    }

    public static void removeUnnamedBookmarks(Context context) {
        // Removes every row with a null display name, whatever its type.
        context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "display_name is null", null);
    }

    public static void addDefaultBookmarks(Context context) {
        if (!AppLaunchState.isBookmarkAdded()) {
            // Camera
            BookmarkDatabase.addStandardFolderBookmark(context, Environment.DIRECTORY_DCIM,
                    R.string.folder_camera);
            // Video
            BookmarkDatabase.addStandardFolderBookmark(context, Environment.DIRECTORY_MOVIES,
                    R.string.folder_movies);
            // Music
            BookmarkDatabase.addStandardFolderBookmark(context, Environment.DIRECTORY_MUSIC,
                    R.string.folder_music);
            // Backup
            BookmarkDatabase.addFolderBookmark(context, new File(LocalManager.getInstance().getPrimaryPath() + "/backups"),
                    R.string.folder_backups);
            // The flag is set after all four attempts, even if some folders could not be
            // bookmarked, so failed defaults are not retried on later launches.
            AppLaunchState.setBookmarkAdded();
        }
    }

    private static void addStandardFolderBookmark(Context context, String folderName, int displayName) {
        // Resolves the shared public directory with that standard name, for example DCIM for the
        // camera.
        File path = Environment.getExternalStoragePublicDirectory(folderName);
        addFolderBookmark(context, path, displayName);
    }

    private static void addFolderBookmark(Context context, File path, int displayName) {
        // The result of mkdirs is ignored; the exists check that follows decides whether a
        // bookmark is added.
        if (!path.exists()) {
            path.mkdirs();
        }
        if (path.exists()) {
            FileSystem fs = FileSystemRegistry.getForFile(path);
            // Acquire and release bracket only the getEntry call; the entry's values and
            // fs.getLocation are used after release.
            fs.acquire();
            try {
                FileEntry entry;
                try {
                    entry = fs.getEntry(path.getAbsolutePath());
                } finally {
                    fs.release();
                }
                Bookmark bookmark = Bookmark.create(context.getString(displayName),
                        fs.getLocation(), fs.getLocationKey(), entry.getPath(), entry.getFileId(), entry.isDirectory());
                // Passing true marks this as a system add, so no analytics event is sent and a
                // repeat call updates the existing row.
                BookmarkDatabase.addBookmark(context, bookmark, true);
            } catch (FileException e) {
                // The folder could not be read; no bookmark is added
            }
        }
    }


}
