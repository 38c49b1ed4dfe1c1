package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The favorites grid (BookmarkGridFragment, the TOOL location) of the options menu: a folder added
 * to favorites is on it and opens.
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
    public void aFolderAddedToFavoritesIsOnTheGridOfTheMenuAndOpens() throws Exception {
        MainActivity activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("favorite");
        File folder = new File(dir, "fav");
        folder.mkdir();
        new File(folder, "inside.txt").createNewFile();
        FileListFragment list = TestSupportDialogs.openFolder(activity, dir);
        list.getActiveView().setItemChecked(0, true);
        list.handleMenuAction(R.id.menu_bookmark, false);
        while (!(TestSupportFragments.current(activity) instanceof DesktopFragment)) {
            activity.onBackPressed();
            TestSupportFragments.idle();
        }

        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        TestSupportFragments.idle();
        final GridView grid = (GridView) TestSupportFragments.current(activity).getView().findViewById(R.id.grid);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        });
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (TestSupportFragments.texts(grid.getAdapter().getView(i, null, grid)).contains("fav")) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        TestSupportFragments.idle();

        FileListFragment opened = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, opened.getLocation());
        TestSupportFragments.awaitNames(opened, "inside.txt");
        assertEquals(folder.getAbsolutePath(), opened.getTitlePath());
        // The path bar starts with the grid it was opened from; a tap there goes back to it.
        TestSupportFragments.click(TestSupportFragments.findText(opened.getView().findViewById(R.id.pathbar),
                activity.getString(R.string.location_tool)));
        assertEquals(StorageLocation.TOOL, ((ClipboardFragment) TestSupportFragments.current(activity)).getLocation());
    }
}
