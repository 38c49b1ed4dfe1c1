/*
 * Robolectric tests that open a folder in main storage through MainActivity's bookmark opening and
 * check what the FileListFragment shows: row order, hidden-file and sort settings, grid versus
 * list, empty and error messages, pull to refresh, and the ways back up to the home grid. setUp
 * launches the activity and gets the test folder from mainStorageFolder("browse"). Each test fills
 * the folder through file(), opens it with open(File) and waits for the rows with awaitNames
 * before asserting, because loading does not finish within the call. Settings are written before
 * opening or followed by refresh() so that the next load reads them.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Browsing main storage in the file list MainActivity hosts: the rows, their order, the filters,
 * the view modes, the messages, refresh and the ways back.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListBrowseTest {

    /**
     * The activity launched for the current test; closed again in tearDown.
     */
    private MainActivity activity;
    /**
     * Main-storage folder the tests write into and open.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("browse");
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
    }

    @Test
    public void browseShowsTheFolderFoldersFirstThenByName() throws Exception {
        // The folder "zdir" is named after both files yet is expected first, so folders come
        // before files; among the files "A.txt" precedes "b.txt".
        file("b.txt", 1);
        file("A.txt", 1);
        new File(dir, "zdir").mkdir();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "zdir", "A.txt", "b.txt");
        assertEquals(dir.getAbsolutePath(), f.getTitlePath());
        // Besides the fragment's own name list, the text must actually appear in the drawn views.
        assertTrue(TestSupportFragments.texts(f.getView()).contains("b.txt"));
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnDisk() throws Exception {
        file("a.txt", 1);
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "a.txt");
        // b.txt is created after the first load, so it can only appear through the pull below.
        file("b.txt", 1);
        TestSupportFragments.pull((SwipeRefreshLayout) f.getView().findViewById(R.id.listview_swipe_refresh_layout));
        TestSupportFragments.awaitNames(f, "a.txt", "b.txt");
    }

    @Test
    public void backUpAndPathBarGoBackToTheFoldersAbove() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        new File(sub, "inner.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "sub");

        // A tap on a folder row opens it; back returns to the folder it was opened from.
        AbsListView list = f.getActiveView();
        // "sub" is the only row, so position 0 is that folder.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupportFragments.awaitNames(f, "inner.txt");
        assertEquals(sub.getAbsolutePath(), f.getTitlePath());
        activity.onBackPressed();
        TestSupportFragments.awaitNames(f, "sub");
        assertEquals(dir.getAbsolutePath(), f.getTitlePath());

        // The path bar's crumb of a folder opens it.
        f.loadPath(sub.getAbsolutePath());
        TestSupportFragments.awaitNames(f, "inner.txt");
        // The crumb labelled "browse" is expected to open dir, the parent of sub.
        TestSupportFragments.findText(f.getView().findViewById(R.id.pathbar), "browse").performClick();
        TestSupportFragments.awaitNames(f, "sub");
        assertEquals(dir.getAbsolutePath(), f.getTitlePath());

        // Main storage's path bar offers its storage analysis.
        TestSupportFragments.click(TestSupportFragments.find(f.getView().findViewById(R.id.pathbar), ImageView.class));
        // The storage analysis replaces the file list as the current fragment; back must bring the
        // same fragment instance back.
        assertTrue(TestSupportFragments.current(activity) instanceof StorageAnalysisHandler);
        activity.onBackPressed();
        TestSupportFragments.idle();
        assertTrue(TestSupportFragments.current(activity) == f);

        // Up goes to the parent folder, and from the root leaves the location for the home grid.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Waits on the current fragment rather than f, then asserts on f, so Up must keep the same
        // fragment; one Up step from dir is expected to reach the root, so dir lies directly under
        // it.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StorageLocation.MAINSTORAGE.getRootPath().equals(open().getTitlePath());
            }
        });
        assertEquals(StorageLocation.MAINSTORAGE.getRootPath(), f.getTitlePath());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        TestSupportFragments.idle();
        assertTrue(TestSupportFragments.current(activity) instanceof DesktopFragment);
    }

    @Test
    public void theLocationsSortSettingOrdersTheRows() throws Exception {
        // Size and date rank in opposite directions (small is newest, big oldest), so each sort
        // type below gives a distinct order.
        file("small.txt", 1).setLastModified(3000000000000L);
        file("big.txt", 300).setLastModified(1000000000000L);
        file("mid.txt", 20).setLastModified(2000000000000L);
        ViewSettings.setSortType(activity, StorageLocation.MAINSTORAGE, 0, false, "SizeDown");
        FileListFragment f = open(dir);
        // "SizeDown": 300, 20, 1 bytes gives big, mid, small.
        TestSupportFragments.awaitNames(f, "big.txt", "mid.txt", "small.txt");

        ViewSettings.setSortType(activity, StorageLocation.MAINSTORAGE, 0, false, "NameDown");
        f.refresh();
        // "NameDown": s > m > b gives small, mid, big.
        TestSupportFragments.awaitNames(f, "small.txt", "mid.txt", "big.txt");

        ViewSettings.setSortType(activity, StorageLocation.MAINSTORAGE, 0, false, "DateUp");
        f.refresh();
        // "DateUp": 1000000000000, 2000000000000, 3000000000000 gives big, mid, small.
        TestSupportFragments.awaitNames(f, "big.txt", "mid.txt", "small.txt");
    }

    @Test
    public void hiddenFilesShowOnlyWithTheLocationsSetting() throws Exception {
        file(".secret", 1);
        file("plain.txt", 1);
        FileListFragment f = open(dir);
        // The dot-named file is left out under the default settings.
        TestSupportFragments.awaitNames(f, "plain.txt");

        // commit() writes synchronously, so the refresh that follows already sees show_hidden.
        activity.getSharedPreferences(ViewSettings.getPrefsName(StorageLocation.MAINSTORAGE, 0, false), 0)
                .edit().putBoolean("show_hidden", true).commit();
        f.refresh();
        TestSupportFragments.awaitNames(f, ".secret", "plain.txt");
    }

    @Test
    public void theGridViewTypeShowsTheGridInsteadOfTheList() throws Exception {
        file("a.txt", 1);
        // View type 2 is the value the assertions below expect to select the grid.
        ViewSettings.setViewType(activity, StorageLocation.MAINSTORAGE, 0, false, 2);
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "a.txt");
        assertEquals(R.id.grid, f.getActiveView().getId());
        // Only the grid's refresh layout is shown; the list's is GONE rather than INVISIBLE.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.gridview_swipe_refresh_layout).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.listview_swipe_refresh_layout).getVisibility());
    }

    @Test
    public void anEmptyFolderAndAVanishedFolderShowTheirMessages() throws Exception {
        final FileListFragment f = open(dir);
        final TextView main = (TextView) f.getView().findViewById(R.id.main_message);
        awaitMessage(f, main, activity.getString(R.string.empty_folder));

        // With the folder gone, the refresh is expected to report a loading error rather than an
        // empty folder.
        TestSupportFragments.deleteTree(dir);
        f.refresh();
        awaitMessage(f, main, activity.getString(R.string.loading_error));
    }

    // ---- helpers

    private File file(String name, int size) throws Exception {
        // Writes size zero bytes so size sorting depends only on the size argument; returns the
        // file so callers can set its date.
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /**
     * Casts whatever fragment the activity currently shows, so it fails with ClassCastException if
     * that is not a file list.
     */
    private FileListFragment open() {
        return (FileListFragment) TestSupportFragments.current(activity);
    }

    private FileListFragment open(File folder) {
        // Opens the folder as a main-storage bookmark named after it; returns without waiting for
        // the rows.
        activity.openBookmark(Bookmark.create(folder.getName(), StorageLocation.MAINSTORAGE, 0,
                folder.getAbsolutePath(), null, true), "test", null, false);
        return open();
    }

    private static void awaitMessage(final FileListFragment f, final TextView main, final String text) {
        // Waits for the text, then asserts it again so a timeout-free mismatch still reports
        // expected and actual text, and checks the enclosing message view is visible.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(main.getText().toString());
            }
        });
        assertEquals(text, main.getText().toString());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.message).getVisibility());
    }
}
