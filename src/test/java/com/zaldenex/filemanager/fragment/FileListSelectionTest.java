/*
 * Robolectric tests of FileListFragment's multi-select and bottom menu: copy and cut with the
 * activity's paste bar, delete into the recycle bin and out of it, permanent delete, rename,
 * select all and properties. Each test creates files in a "select" folder of main storage, opens
 * it with open(), waits for the rows with awaitNames, checks rows by index and clicks bottom-menu
 * buttons. A copy or cut waits in the CopyPreparer singleton until paste or cancel; tearDown
 * clears it along with closing the activity. Confirmation dialogs go through confirm(), which
 * waits for the OK button to show before clicking it.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.FilePropertiesDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Multi-select in the file list and its bottom menu: copy and cut with the paste bar, delete to
 * the recycle bin, restore, permanent delete, rename, properties, select all.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListSelectionTest {

    /**
     * Launched anew in setUp; dialogs, the paste bar and the recycle bin are reached through it.
     */
    private MainActivity activity;
    /**
     * The folder named "select" under main storage from the support helper; every test works
     * inside it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("select");
    }

    @After
    public void tearDown() {
        // CopyPreparer is reached through getInstance and outlives the activity, so it is cleared
        // here to keep a pending copy or cut from reaching the next test.
        CopyPreparer.getInstance().clear();
        TestSupportFragments.closeMain();
    }

    @Test
    public void copyThenPasteInAnotherFolderCopiesTheFile() throws Exception {
        new File(dir, "a.txt").createNewFile();
        File target = new File(dir, "target");
        target.mkdir();
        FileListFragment f = open(dir);
        // The folder "target" is listed first, so row 1 below is a.txt.
        TestSupportFragments.awaitNames(f, "target", "a.txt");

        f.getActiveView().setItemChecked(1, true);
        // Clicking copy ends the action mode and leaves the copy pending for a paste.
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_copy));
        assertFalse(f.hasActionMode());
        // The activity's paste bar shows while a copy waits for its target.
        assertEquals(View.VISIBLE, activity.getBottomMenu().getVisibility());

        // loadPath moves this same fragment to the target folder.
        f.loadPath(target.getAbsolutePath());
        // Paste waits until the target is loaded, so the file lands in target and not in the
        // folder shown before.
        awaitTitle(f, target);
        TestSupportFragments.click(activity.findViewById(R.id.bottom_menu_paste));
        TestSupportFragments.awaitFile(new File(target, "a.txt"), false);
        TestSupportFragments.awaitNames(f, "a.txt");
        // The source file is still there, which tells a copy from a move.
        assertTrue(new File(dir, "a.txt").exists());
        // Once the paste is done, the paste bar is hidden again.
        assertEquals(View.GONE, activity.getBottomMenu().getVisibility());
    }

    @Test
    public void cutThenPasteMovesTheFileAndCancelDropsThePaste() throws Exception {
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        File target = new File(dir, "target");
        target.mkdir();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "target", "a.txt", "b.txt");

        // Row 1 is a.txt again, after the folder "target".
        f.getActiveView().setItemChecked(1, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_cut));
        f.loadPath(target.getAbsolutePath());
        awaitTitle(f, target);
        TestSupportFragments.click(activity.findViewById(R.id.bottom_menu_paste));
        TestSupportFragments.awaitFile(new File(target, "a.txt"), false);
        // With true, awaitFile waits until a.txt is gone from the source, as a move needs.
        TestSupportFragments.awaitFile(new File(dir, "a.txt"), true);

        // A cut that is cancelled leaves the file where it is.
        f.loadPath(dir.getAbsolutePath());
        // After the move, b.txt is row 1 of the source folder.
        TestSupportFragments.awaitNames(f, "target", "b.txt");
        f.getActiveView().setItemChecked(1, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_cut));
        // Cancelling after the cut, with no paste, drops what was pending in CopyPreparer.
        TestSupportFragments.click(activity.findViewById(R.id.bottom_menu_cancel_paste));
        assertFalse(CopyPreparer.getInstance().hasPending());
        assertEquals(View.GONE, activity.getBottomMenu().getVisibility());
        assertTrue(new File(dir, "b.txt").exists());
    }

    @Test
    public void deleteMovesToTheRecycleBinWhereRestoreAndPermanentDeleteWork() throws Exception {
        // The bin starts empty: earlier tests of the run recycle into the same storage.
        TestSupportFragments.deleteTree(new File(StorageLocation.MAINSTORAGE.getRootPath(), ".$recycle_bin$"));
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "a.txt", "b.txt");

        // Both rows are checked, so one delete sends the two files to the bin together.
        f.getActiveView().setItemChecked(0, true);
        f.getActiveView().setItemChecked(1, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_delete));
        confirm("delete");
        TestSupportFragments.awaitFile(new File(dir, "a.txt"), true);
        TestSupportFragments.awaitFile(new File(dir, "b.txt"), true);
        // Giving no names waits until the list is empty.
        TestSupportFragments.awaitNames(f);

        // The recycle bin lists both; restore brings one back, permanent delete removes the other.
        activity.openRecycleBin("test");
        final FileListFragment bin = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.RECYCLE_BIN, bin.getLocation());
        // The bin's row order is not assumed: the test waits for two rows and then finds a.txt's
        // index by name.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.names(bin.getActiveView()).size() == 2;
            }
        });
        assertTrue(TestSupportFragments.names(bin.getActiveView()).contains("a.txt"));
        int a = TestSupportFragments.names(bin.getActiveView()).indexOf("a.txt");
        bin.getActiveView().setItemChecked(a, true);
        TestSupportFragments.click(bin.getView().findViewById(R.id.bottom_menu_restore));
        TestSupportFragments.awaitFile(new File(dir, "a.txt"), false);

        // After the restore only b.txt is left in the bin, at row 0.
        TestSupportFragments.awaitNames(bin, "b.txt");
        bin.getActiveView().setItemChecked(0, true);
        TestSupportFragments.click(bin.getView().findViewById(R.id.bottom_menu_permanently_delete));
        confirm("delete");
        TestSupportFragments.awaitNames(bin);
        // A permanent delete from the bin does not put b.txt back in the folder.
        assertFalse(new File(dir, "b.txt").exists());

        // Back in the folder, it lists the restored file.
        activity.onBackPressed();
        // Back on the folder, the fragment must list the restored a.txt.
        TestSupportFragments.idle();
        TestSupportFragments.awaitNames(f, "a.txt");
    }

    @Test
    public void permanentDeleteFromTheDeletePopupRemovesTheFile() throws Exception {
        new File(dir, "a.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "a.txt");

        f.getActiveView().setItemChecked(0, true);
        // A long press on delete offers recycle bin or permanent delete in this location.
        f.getView().findViewById(R.id.bottom_menu_delete).performLongClick();
        // The menu id is handled directly, as if picked from the popup that the long press opened.
        f.handleMenuAction(R.id.bottom_menu_permanently_delete, false);
        // Idling lets the confirmation dialog show before confirm() looks it up.
        TestSupportFragments.idle();
        confirm("delete");
        TestSupportFragments.awaitFile(new File(dir, "a.txt"), true);
        TestSupportFragments.awaitNames(f);
    }

    @Test
    public void withTheRecycleBinOffDeleteRemovesForGood() throws Exception {
        // The setting is committed before the folder opens and the delete starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_recycle_bin", false).commit();
        new File(dir, "gone.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "gone.txt");
        f.getActiveView().setItemChecked(0, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_delete));
        // The confirmation offers the bin, unticked: the file is deleted, not kept.
        CheckBox permanently = (CheckBox) alert("delete").findViewById(R.id.check_permanently_delete);
        // With the bin off, the permanent-delete box is shown and already ticked.
        assertEquals(View.VISIBLE, permanently.getVisibility());
        assertTrue(permanently.isChecked());
        confirm("delete");
        TestSupportFragments.awaitFile(new File(dir, "gone.txt"), true);
        TestSupportFragments.awaitNames(f);
        // The bin is opened to check that gone.txt did not land in it.
        activity.openRecycleBin("test");
        FileListFragment bin = (FileListFragment) TestSupportFragments.current(activity);
        TestSupportFragments.idle();
        // The wait makes sure a fragment is shown before the bin's names are read.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.current(activity) != null;
            }
        });
        assertFalse(TestSupportFragments.shown(bin).contains("gone.txt"));
    }

    @Test
    public void renameGivesTheFileTheNameEntered() throws Exception {
        new File(dir, "old.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "old.txt");

        f.getActiveView().setItemChecked(0, true);
        // Rename is enabled here because only one row is checked.
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_rename));
        AlertDialog dialog = alert("rename");
        EditText name = (EditText) dialog.findViewById(R.id.file_name);
        name.setText("new.txt");
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupportFragments.awaitFile(new File(dir, "new.txt"), false);
        // The old name is gone, so rename moved the file instead of copying it.
        assertFalse(new File(dir, "old.txt").exists());
        TestSupportFragments.awaitNames(f, "new.txt");
    }

    @Test
    public void selectAllThenAgainDeselectsAndPropertiesShowsTheDialog() throws Exception {
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        FileListFragment f = open(dir);
        TestSupportFragments.awaitNames(f, "a.txt", "b.txt");

        f.getActiveView().setItemChecked(0, true);
        // Checking the first row starts the action mode and brings up the bottom menu.
        assertTrue(f.hasActionMode());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.bottom_menu_layout).getVisibility());
        assertTrue(f.getView().findViewById(R.id.bottom_menu_rename).isEnabled());
        // With one row checked, select all checks both rows.
        f.handleMenuAction(R.id.menu_select_all, false);
        assertEquals(2, f.getActiveView().getCheckedItemCount());
        // Several files can be moved or deleted, not renamed.
        assertFalse(f.getView().findViewById(R.id.bottom_menu_rename).isEnabled());
        assertTrue(f.getView().findViewById(R.id.bottom_menu_delete).isEnabled());
        // When every row is already checked, select all unchecks them all and ends the action
        // mode.
        f.handleMenuAction(R.id.menu_select_all, false);
        TestSupportFragments.idle();
        assertFalse(f.hasActionMode());
        assertEquals(0, f.getActiveView().getCheckedItemCount());

        // Row 1 is b.txt; properties works on this single checked file.
        f.getActiveView().setItemChecked(1, true);
        f.handleMenuAction(R.id.menu_properties, false);
        TestSupportFragments.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("properties") instanceof FilePropertiesDialog);
    }

    // ---- helpers

    private FileListFragment open(File folder) {
        // Unlike the helper in the more-actions tests, this one does not wait for rows, so each
        // caller follows it with awaitNames.
        activity.openBookmark(Bookmark.create(folder.getName(), StorageLocation.MAINSTORAGE, 0,
                folder.getAbsolutePath(), null, true), "test", null, false);
        return (FileListFragment) TestSupportFragments.current(activity);
    }

    private AlertDialog alert(String tag) {
        TestSupportFragments.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** OK on a delete confirmation, once it has counted the files and shows its buttons. */
    private void confirm(String tag) {
        final AlertDialog dialog = alert(tag);
        // The OK button is hidden at first, so clicking it at once would do nothing.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Waits until the title shows the folder and the fragment has a current file, then asserts the
     * title once more, so a timeout ends with a clear mismatch.
     */
    private static void awaitTitle(final FileListFragment f, final File folder) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return folder.getAbsolutePath().equals(f.getTitlePath()) && f.getCurrentFile() != null;
            }
        });
        assertEquals(folder.getAbsolutePath(), f.getTitlePath());
    }
}
