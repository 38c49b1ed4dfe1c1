/*
 * Records visits in MainActivity by opening and tapping folders, then reads them back through the
 * History and Last visited menu dialogs. visit() builds the state the listing tests share:
 * visits/a and then visits/b are tapped inside main storage's visits folder, and then Download's
 * visits/c opens as a favorite. menuList() clicks an options item and returns the list of the
 * latest AlertDialog. FullStorage makes every bookmark query throw, and the app must answer with a
 * storage-full toast. After each test, closeMain() closes the activity.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkProvider;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The options menu's "History" and "Last visited" lists of MainActivity, after visiting two folders
 * of main storage and one of Download.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitListsTest {

    /**
     * Reassigned after a restart so that menuList acts on the new activity.
     */
    private MainActivity activity;

    @After
    public void close() {
        TestSupportFragments.closeMain();
    }

    /**
     * Opens main storage's visits folder as a favorite does and taps visits/a in it, goes back and
     * taps visits/b, then opens Download's visits/c as a favorite does.
     */
    private File[] visit() throws Exception {
        activity = TestSupportFragments.launchMain();
        File main = TestSupportFragments.mainStorageFolder("visits");
        File[] folders = {new File(main, "a"), new File(main, "b"),
                new File(StorageLocation.DOWNLOAD.getRootPath(), "visits/c")};
        for (File folder : folders) {
            folder.mkdirs();
            // Each folder gets one file named "in-" plus the folder name, so awaiting that name
            // shows the folder's own listing has loaded.
            new File(folder, "in-" + folder.getName()).createNewFile();
        }
        activity.openBookmark(Bookmark.create(StorageLocation.MAINSTORAGE, 0, main.getPath(), "visits", true), "test", null, false);
        FileListFragment list = (FileListFragment) TestSupportFragments.current(activity);
        for (String name : new String[] {"a", "b"}) {
            // The wait runs in each round because onBackPressed returns to the visits folder.
            // Without it, indexOf could return -1 before a and b are listed.
            TestSupportFragments.awaitNames(list, "a", "b");
            // Visits are dated in milliseconds.
            Thread.sleep(5);
            AbsListView view = TestSupportDialogs.list(list);
            int position = TestSupportFragments.names(view).indexOf(name);
            // performItemClick receives a row view built by the adapter for the name's position.
            view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
            TestSupportFragments.awaitNames(list, "in-" + name);
            activity.onBackPressed();
        }
        Thread.sleep(5);
        activity.openBookmark(Bookmark.create(StorageLocation.DOWNLOAD, 0, folders[2].getPath(), "c", true), "test", null, false);
        TestSupportFragments.awaitNames(TestSupportFragments.current(activity), "in-c");
        return folders;
    }

    private ListView menuList(int id) {
        shadowOf(activity).clickMenuItem(id);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void historyListsTheVisitsNewestFirstUnderTheirLocationsAndATapOpensOne() throws Exception {
        File[] folders = visit();
        final ListView list = menuList(R.id.menu_history);
        // waitFor's result is not asserted here; if the count never reaches four, the row
        // comparison below fails.
        TestSupportFragments.waitFor(() -> list.getAdapter().getCount() == 4);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(TestSupportFragments.texts(list.getAdapter().getView(i, null, list)));
        }
        // The rows are newest first: c, b, a, then the visits folder itself. A location label
        // shows only on the first row of each run of one location, so /visits/a and /visits appear
        // as a path alone.
        assertEquals(Arrays.asList(Arrays.asList("Download", "/visits/c"), Arrays.asList("Main storage", "/visits/b"),
                Arrays.asList("/visits/a"), Arrays.asList("/visits")), rows);

        // Row 2 is /visits/a, so the opened list must be in main storage, list in-a and show that
        // folder's path.
        list.performItemClick(null, 2, 2);
        FileListFragment opened = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, opened.getLocation());
        TestSupportFragments.awaitNames(opened, "in-a");
        assertEquals(folders[0].getPath(), opened.getTitlePath());
    }

    @Test
    public void lastVisitedListsTheLocationsVisitedAlsoAfterARestart() throws Exception {
        visit();
        List<String> expected = lastVisited();
        // containsAll is used because the list may hold further entries. Each item's toString
        // joins the location name and the path with two spaces.
        assertTrue(expected.toString(), expected.containsAll(
                Arrays.asList("Download  /visits/c", "Main storage  /visits/b", "Main storage  /visits/a")));
        // The list is kept in preferences.
        TestSupportFragments.closeMain();
        activity = TestSupportFragments.launchMain();
        // After closeMain and a new launch, the same entries must come back in the same order.
        assertEquals(expected, lastVisited());
    }

    /** The bookmark provider of a full storage: every query fails. */
    public static class FullStorage extends BookmarkProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query throws for any URI, so both the history load and the favorites load fail.
            throw new SQLiteFullException("database or disk is full");
        }
    }

    @Test
    public void aFullStorageWhileHistoryOrFavoritesLoadIsToldAndTheListsStayEmpty() {
        activity = TestSupportFragments.launchMain();
        // Registers FullStorage under the bookmark authority after launch, so only the loads
        // started by the menus hit it.
        Robolectric.setupContentProvider(FullStorage.class, BookmarkProvider.AUTHORITY);
        // The toast count is read first, so each failed load must add exactly one toast: shown + 1
        // after History and shown + 2 after Favorites.
        final int shown = ShadowToast.shownToastCount();
        ListView history = menuList(R.id.menu_history);
        assertTrue(TestSupportFragments.waitFor(() -> ShadowToast.shownToastCount() == shown + 1));
        assertEquals(activity.getString(R.string.noti_storage_full), ShadowToast.getTextOfLatestToast());
        // The failed query leaves the history dialog's adapter with zero rows.
        assertEquals(0, history.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        assertTrue(TestSupportFragments.waitFor(() -> ShadowToast.shownToastCount() == shown + 2));
        assertEquals(activity.getString(R.string.noti_storage_full), ShadowToast.getTextOfLatestToast());
    }

    private List<String> lastVisited() {
        ListView list = menuList(R.id.menu_last_visited);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }
}
