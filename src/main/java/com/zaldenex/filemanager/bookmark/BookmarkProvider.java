/*
 * A ContentProvider that serves one SQLite table through a single URI. onCreate only builds the
 * DatabaseHelper. Each query, insert, update and delete call first passes checkUri, then goes
 * straight to the matching SQLiteDatabase call on that table. The helper creates bookmarks.db and
 * the table on first use. Bookmark.fromCursor reads the rows back by the column names listed in
 * PROJECTION.
 */
package com.zaldenex.filemanager.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores favorites (type 2), history (type 3) and the old last-visited rows (type 4) in one SQLite
 * table. Only CONTENT_URI is served; any other URI throws IllegalArgumentException. Selections are
 * passed to SQLite as given, with their values in the selection arguments.
 */
public class BookmarkProvider extends ContentProvider {

    /**
     * Used in CONTENT_URI and also in the MIME type that getType builds.
     */
    public static final String AUTHORITY = "com.vkkarthiapp.filemanager.bookmark";

    private static final String TABLE = "bookmarks";

    /**
     * checkUri compares the whole URI with equals, so a row URI such as CONTENT_URI plus "/7" is
     * rejected.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    /**
     * The names match the columns created in onCreate; Bookmark.fromCursor looks columns up by
     * name, so each listed name must exist in the cursor.
     */
    public static final String[] PROJECTION = new String[] {
            "_id",
            "display_name",
            "type",
            "location_name",
            "location_key",
            "path",
            "file_id",
            "is_directory",
            "timestamp"
    };

    private static final String DATABASE_NAME = "bookmarks.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade only when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // is_directory holds 0 or 1, and Bookmark.fromCursor reads it back with != 0.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "display_name TEXT, "
                    + "type INTEGER, "
                    + "location_name TEXT, "
                    + "location_key INTEGER, "
                    + "path TEXT, "
                    + "file_id TEXT, "
                    + "is_directory INTEGER, "
                    + "timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; the helper opens it on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static void checkUri(Uri uri) {
        if (!CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        // A null projection returns every column; there is no grouping.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        // A dir type, because no single-row URI is served.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    /**
     * Returns the new row's URI, or null when SQLite could not insert it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // With a null nullColumnHack, empty values cannot be inserted and give -1.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        // An id of 7 gives CONTENT_URI + "/7", which checkUri rejects if passed back in.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes every row; the count of deleted rows is returned.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
