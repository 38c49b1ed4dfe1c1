/*
 * Tests BookmarkManager's list of visited places: adding, pinning, removing, saving and then
 * loading into a new instance. paths renders each place as the location id, a colon and the last
 * path name, so the order can be compared as one string. folder builds a main storage bookmark at
 * key 0 for a child of the test folder.
 */
package com.zaldenex.filemanager.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    private static List<String> paths(BookmarkManager manager) {
        List<String> paths = new ArrayList<String>();
        for (Bookmark b : manager.getBookmarks()) {
            // For example, folder b in main storage becomes "main:b".
            paths.add(b.getLocation().getId() + ":" + new File(b.getPath()).getName());
        }
        return paths;
    }

    private static Bookmark folder(File dir, String name) {
        String path = new File(dir, name).getAbsolutePath();
        return Bookmark.create(StorageLocation.MAINSTORAGE, 0, path, name, true);
    }

    @Test
    public void lastVisitedPlacesAreKeptNewestFirstWithPinnedOnTopAndSurviveARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestSupportFiles.newFolder("visited");
        // A location row of the old database format is taken over once.
        Bookmark download = Bookmark.create(context, StorageLocation.DOWNLOAD);
        assertTrue(BookmarkDatabase.addBookmark(context, download, true));
        BookmarkManager manager = new BookmarkManager(context);
        // Loading picks up the location row added just above, so the list starts with Download
        // alone.
        manager.load();
        assertEquals("[download:Download]", paths(manager).toString());

        Bookmark a = folder(dir, "a");
        // a and b are dated one and two milliseconds after Download, so the newest first order is
        // b, a, Download.
        a.setTimestamp(download.getTimestamp() + 1);
        manager.add(a);
        Bookmark b = folder(dir, "b");
        b.setTimestamp(download.getTimestamp() + 2);
        manager.add(b);
        assertEquals("[main:b, main:a, download:Download]", paths(manager).toString());
        // The root of main storage is never kept.
        manager.add(Bookmark.create(context, StorageLocation.MAINSTORAGE));
        // Adding the main storage root is ignored, so the count stays 3.
        assertEquals(3, manager.getBookmarks().size());

        manager.pin(manager.getBookmarks().get(1));
        // Pinning a, the second place, moves it above the newer b.
        assertEquals("[main:a, main:b, download:Download]", paths(manager).toString());
        manager.save();

        BookmarkManager restarted = new BookmarkManager(context);
        restarted.load();
        assertEquals("[main:a, main:b, download:Download]", paths(restarted).toString());
        assertTrue(restarted.isPinned(restarted.getBookmarks().get(0)));
        assertTrue(restarted.remove(folder(dir, "b")));
        // Removing with a new bookmark for the same folder succeeds once; the second attempt finds
        // nothing and returns false.
        assertFalse(restarted.remove(folder(dir, "b")));
    }

    @Test
    public void onLoadPlacesVisitedOverAnHourAgoAndOnServersNoLongerSavedAreForgotten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestSupportFiles.newFolder("expired");
        BookmarkManager manager = new BookmarkManager(context);
        manager.load();
        Bookmark recent = folder(dir, "recent");
        Bookmark old = folder(dir, "old");
        old.setTimestamp(System.currentTimeMillis() - 2 * 3600 * 1000L);
        Bookmark kept = folder(dir, "kept");
        // old is two hours old and kept is three hours old. Both are past an hour, but kept is
        // pinned below.
        kept.setTimestamp(System.currentTimeMillis() - 3 * 3600 * 1000L);
        manager.add(recent);
        manager.add(old);
        manager.add(kept);
        // An FTP server with this key is not among the saved ones.
        manager.add(Bookmark.create(StorageLocation.FTP, 9999, "/pub", "pub", true));
        assertEquals(4, manager.getBookmarks().size());
        for (Bookmark b : manager.getBookmarks()) {
            // isSame finds the manager's stored place that matches kept, and that instance is
            // pinned.
            if (b.isSame(kept)) {
                manager.pin(b);
            }
        }
        manager.save();

        BookmarkManager restarted = new BookmarkManager(context);
        restarted.load();
        // Pinned places never expire.
        assertEquals("[main:kept, main:recent]", paths(restarted).toString());
    }
}
