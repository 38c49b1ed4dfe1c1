/*
 * Drives the favorites grid end to end through MainActivity under Robolectric. Each test makes a
 * folder under main storage and opens it in a FileListFragment, where it selects entries and runs
 * the bookmark menu action on each. It then backs out to the home DesktopFragment and opens the
 * grid from the options menu. The first test taps an entry and follows the opened listing and the
 * path bar's way back; the second checks that no cell name is cut, then long-presses to remove a
 * favorite, cancelling once and confirming once. Stored favorites are counted in BookmarkProvider
 * by the folder's path prefix.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.BookmarkProvider;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The favorites grid (BookmarkGridFragment, the TOOL location) of the options menu: a folder added
 * to favorites is on it and opens; a long press removes one once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkGridFragmentTest {

    /**
     * Test folder under main storage, set by each test and deleted in tearDown; stored() also
     * limits its query to paths below it.
     */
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
        // Only the folder itself is bookmarked, so tapping its entry lists inside.txt rather than
        // the folder's parent.
        GridView grid = openGrid(activity, "fav");
        int position = position(grid, "fav");
        assertTrue(position >= 0);
        // A freshly built item view stands in for the tapped cell, and the position is passed
        // again as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        TestSupportFragments.idle();

        FileListFragment opened = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, opened.getLocation());
        // The listing loads asynchronously, so the file name is awaited rather than asserted at
        // once.
        TestSupportFragments.awaitNames(opened, "inside.txt");
        assertEquals(folder.getAbsolutePath(), opened.getTitlePath());
        // The path bar starts with the grid it was opened from; a tap there goes back to it.
        TestSupportFragments.click(TestSupportFragments.findText(opened.getView().findViewById(R.id.pathbar),
                activity.getString(R.string.location_tool)));
        // The grid screen is a ClipboardFragment whose location is TOOL; the cast fails the test
        // if another screen came to the front.
        assertEquals(StorageLocation.TOOL, ((ClipboardFragment) TestSupportFragments.current(activity)).getLocation());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongPressRemovesAFavoriteOnceConfirmed() throws Exception {
        MainActivity activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("favorite");
        new File(dir, "fav").mkdir();
        new File(dir, "note.txt").createNewFile();
        final GridView grid = openGrid(activity, "fav", "note.txt");
        // Laid out as on a screen, each cell's name is as wide as its text needs.
        TestSupportFragments.layOut(grid);
        // One child per adapter item, so the loop below measures every cell and none is skipped by
        // recycling.
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.filename);
            // Usable width is the view width minus the total padding on both sides; it must hold
            // the measured width of the whole name.
            assertTrue(name.getText() + " is cut", name.getWidth() - name.getTotalPaddingLeft()
                    - name.getTotalPaddingRight() >= name.getPaint().measureText(name.getText().toString()));
        }

        longPress(grid, "note.txt");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupportFragments.texts(dialog.getWindow().getDecorView()).contains(
                activity.getString(R.string.confirm_remove_bookmark, "note.txt")));
        // The negative button cancels: both favorites stay on the grid and both rows stay in the
        // provider.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupportFragments.idle();
        assertTrue(position(grid, "note.txt") >= 0 && position(grid, "fav") >= 0);
        assertEquals(2, stored(activity));

        longPress(grid, "note.txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal reloads the grid asynchronously, so the test polls until the entry is gone
        // before asserting.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(grid, "note.txt") < 0;
            }
        });
        assertTrue(position(grid, "note.txt") < 0);
        assertTrue(position(grid, "fav") >= 0);
        assertEquals(1, stored(activity));
    }

    /** Adds each named entry of dir to favorites, then opens the grid from the options menu. */
    private GridView openGrid(MainActivity activity, final String... names) {
        // Each name is selected and bookmarked on its own, one menu action per entry.
        FileListFragment list = TestSupportDialogs.openFolder(activity, dir);
        for (String name : names) {
            TestSupportDialogs.select(list, name);
            list.handleMenuAction(R.id.menu_bookmark, false);
        }
        // The favorites menu item is clicked from the home screen, so back is pressed, idling
        // after each press, until DesktopFragment is in front; this loop has no upper bound.
        while (!(TestSupportFragments.current(activity) instanceof DesktopFragment)) {
            activity.onBackPressed();
            TestSupportFragments.idle();
        }

        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        TestSupportFragments.idle();
        final GridView grid = (GridView) TestSupportFragments.current(activity).getView().findViewById(R.id.grid);
        // The grid loads asynchronously; only the last name added is awaited before the grid is
        // returned.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(grid, names[names.length - 1]) >= 0;
            }
        });
        return grid;
    }

    /**
     * Builds each item's view and looks for the name among its texts; returns the first matching
     * position, or -1 once the entry is gone.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (TestSupportFragments.texts(grid.getAdapter().getView(i, null, grid)).contains(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void longPress(GridView grid, String name) {
        int position = position(grid, name);
        // Calls the listener directly with a null view and the position as id; a name not on the
        // grid passes -1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    /** The favorites of dir in the bookmark provider. */
    private int stored(MainActivity activity) {
        // Counts rows with type=2 whose path is LIKE dir's absolute path plus "/%", so only
        // bookmarks below this test's folder are counted; the cursor is closed before returning.
        Cursor c = activity.getContentResolver().query(BookmarkProvider.CONTENT_URI, null,
                "type=2 and path like ?", new String[] {dir.getAbsolutePath() + "/%"}, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
