/*
 * Tests favorites stored through BookmarkDatabase and shown by BookmarkAdapter, reading rows back
 * through BookmarkProvider's content URI. awaitCount polls an adapter until it reaches a count,
 * and rows counts provider rows that match a raw selection. The tests check adding and removing,
 * updating a row that is added again, and the standard folders added at first launch.
 */
package com.zaldenex.filemanager.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    /**
     * Polls the adapter's count with idleUntil until it matches, then asserts it.
     */
    private static void awaitCount(final BookmarkAdapter adapter, final int count) throws Exception {
        TestSupportFiles.idleUntil(() -> adapter.getCount() == count);
        assertEquals(count, adapter.getCount());
    }

    @Test
    public void aFavoriteAddedIsListedAndThenRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = TestSupportFiles.newFolder("fav");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        FileEntry entry = fs.getEntry(folder.getAbsolutePath());
        // As the file list's "add to favorites" builds it.
        Bookmark bookmark = Bookmark.create(entry.getName(), fs.getLocation(), fs.getLocationKey(),
                entry.getPath(), entry.getFileId(), entry.isDirectory());

        assertTrue(BookmarkDatabase.addBookmark(context, bookmark, false));
        BookmarkAdapter favorites = new BookmarkAdapter(context);
        awaitCount(favorites, 1);
        Bookmark shown = (Bookmark) favorites.getItem(0);
        assertEquals(folder.getName(), shown.getDisplayName());
        assertEquals(StorageLocation.MAINSTORAGE, shown.getLocation());
        assertEquals(folder.getAbsolutePath(), shown.getPath());
        assertTrue(shown.isDirectory());
        // Its row shows the name; main storage needs no location line.
        View row = favorites.getView(0, null, null);
        assertEquals(folder.getName(), ((TextView) row.findViewById(R.id.filename)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.location).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.subicon).getVisibility());

        // Removal uses the bookmark read back from the adapter; the adapter is then reloaded so
        // its count can drop to 0.
        assertTrue(BookmarkDatabase.removeBookmark(context, shown));
        favorites.reload();
        awaitCount(favorites, 0);
    }

    /**
     * Counts rows matching the selection and closes the cursor before returning the count.
     */
    private static int rows(Context context, String selection) {
        Cursor cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                BookmarkProvider.PROJECTION, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void addingTheSameFileAgainUpdatesItsRowAndRemovalNeedsTheShownName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = TestSupportFiles.newFolder("again");
        String path = folder.getAbsolutePath();
        assertTrue(BookmarkDatabase.addBookmark(context,
                Bookmark.create("first", StorageLocation.MAINSTORAGE, 0, path, path, true), false));
        assertTrue(BookmarkDatabase.addBookmark(context,
                Bookmark.create("second", StorageLocation.MAINSTORAGE, 0, path, path, true), false));
        // The second add for the same location, key and path updates the existing row instead of
        // adding one, so the count stays 1.
        assertEquals(1, rows(context, "type = 2"));
        // Another key of the same location is another place.
        assertTrue(BookmarkDatabase.addBookmark(context,
                Bookmark.create("other", StorageLocation.MAINSTORAGE, 1, path, path, true), false));
        assertEquals(2, rows(context, "type = 2"));

        // The row now carries the name "second", so removing with the old name "first" fails,
        // while the current name succeeds.
        assertFalse(BookmarkDatabase.removeBookmark(context,
                Bookmark.create("first", StorageLocation.MAINSTORAGE, 0, path, path, true)));
        assertTrue(BookmarkDatabase.removeBookmark(context,
                Bookmark.create("second", StorageLocation.MAINSTORAGE, 0, path, path, true)));
        assertEquals(1, rows(context, "type = 2"));
    }

    @Test
    public void theStandardFoldersAreAddedOnceAndCreatedWhenMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starts from the state where the standard folders have not been added yet.
        assertFalse(AppLaunchState.isBookmarkAdded());
        BookmarkDatabase.addDefaultBookmarks(context);
        // The four folders checked below: DCIM, Movies, Music and backups under primary storage.
        assertEquals(4, rows(context, "type = 2"));
        File primary = Environment.getExternalStorageDirectory();
        for (String name : new String[] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_MUSIC, "backups"}) {
            // Each folder exists on disk afterwards and has exactly one row.
            assertTrue(new File(primary, name).isDirectory());
            assertEquals(1, rows(context, "type = 2 and path = '" + new File(primary, name).getAbsolutePath() + "'"));
        }
        // Once removed by the user, a standard folder stays removed.
        context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "path = ?",
                new String[] {new File(primary, Environment.DIRECTORY_DCIM).getAbsolutePath()});
        BookmarkDatabase.addDefaultBookmarks(context);
        // The deleted DCIM row is not added back, so 3 rows remain.
        assertEquals(3, rows(context, "type = 2"));
    }
}
