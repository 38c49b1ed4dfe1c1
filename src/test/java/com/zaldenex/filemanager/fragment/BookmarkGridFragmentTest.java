package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkDatabase;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The favorites grid (BookmarkGridFragment, the TOOL location): its items open their folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkGridFragmentTest {

    private File dir;

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(dir);
    }

    @Test
    public void aFavoriteOnTheGridOpensItsFolder() throws Exception {
        MainActivity activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("favorite");
        new File(dir, "inside.txt").createNewFile();
        BookmarkDatabase.addBookmark(activity, Bookmark.create("My favorite", StorageLocation.MAINSTORAGE, 0,
                dir.getAbsolutePath(), dir.getAbsolutePath(), true), false);

        activity.openBookmark(Bookmark.create(activity, StorageLocation.TOOL), "test", null, false);
        final GridView grid = (GridView) TestSupportFragments.current(activity).getView().findViewById(R.id.grid);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (TestSupportFragments.texts(grid.getAdapter().getView(i, null, grid)).contains("My favorite")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        TestSupportFragments.idle();

        FileListFragment opened = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, opened.getLocation());
        TestSupportFragments.awaitNames(opened, "inside.txt");
        assertEquals(dir.getAbsolutePath(), opened.getTitlePath());

        // The path bar starts with the grid it was opened from; a tap there goes back to it.
        TestSupportFragments.click(TestSupportFragments.findText(opened.getView().findViewById(R.id.pathbar),
                activity.getString(R.string.location_tool)));
        assertEquals(StorageLocation.TOOL, ((ClipboardFragment) TestSupportFragments.current(activity)).getLocation());
    }
}
