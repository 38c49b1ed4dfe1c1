/*
 * Robolectric tests of the archive viewer. setUp makes pack.zip in a scratch folder with the
 * entries "dir/", "dir/inner.txt" and "a.txt", plus an empty "archive-out" folder to extract into.
 * A test either opens the zip directly as an ARCHIVE_VIEWER bookmark or taps it in its folder and
 * feeds the view intent back into the main activity. It then browses, extracts through the folder
 * chooser, or deletes an entry and reads the zip file again to see what was written back.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The archive viewer (ArchiveFragment) over a zip made here, opened as a bookmark of the archive
 * location: browsing, extracting all or a selection, a damaged archive, a changed archive.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

    private MainActivity activity;
    private File dir;
    private File zip;
    private File out;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("archive");
        // The trailing slash makes "dir/" a folder entry, so the viewer lists "dir" beside
        // "a.txt".
        zip = TestSupportFragments.zip(new File(dir, "pack.zip"), "dir/", "dir/inner.txt", "a.txt");
        out = TestSupportFragments.mainStorageFolder("archive-out");
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(dir);
        TestSupportFragments.deleteTree(out);
    }

    @Test
    public void theArchiveIsBrowsedLikeAFolder() {
        FileListFragment f = open(zip);
        TestSupportFragments.awaitNames(f, "dir", "a.txt");
        // The path bar names the archive, showing the viewer shows the archive's root.
        assertTrue(TestSupportFragments.texts(f.getView().findViewById(R.id.pathbar)).contains("pack.zip"));
        tap(f, "dir");
        TestSupportFragments.awaitNames(f, "inner.txt");
    }

    @Test
    public void aZipTappedInItsFolderOpensInTheViewer() {
        FileListFragment folder = TestSupportDialogs.openFolder(activity, dir);
        tapAndView(folder, "pack.zip");
        TestSupportFragments.awaitNames(TestSupportFragments.current(activity), "dir", "a.txt");
        // The fragment shown after the intent is a viewer on the archive location, not the folder
        // list.
        assertEquals(StorageLocation.ARCHIVE_VIEWER, ((ClipboardFragment) TestSupportFragments.current(activity)).getLocation());
    }

    @Test
    public void aDamagedZipShowsItsErrorAndLeavesTheUserInItsFolder() throws Exception {
        // A text file named .zip, so opening it must fail as a damaged archive.
        java.nio.file.Files.write(new File(dir, "bad.zip").toPath(), "not a zip".getBytes("UTF-8"));
        FileListFragment folder = TestSupportDialogs.openFolder(activity, dir);
        tapAndView(folder, "bad.zip");
        assertEquals(activity.getString(R.string.archive_is_damaged), ShadowToast.getTextOfLatestToast());
        // The folder stays current and the back stack keeps its single entry, so no viewer was
        // pushed.
        assertSame(folder, TestSupportFragments.current(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        TestSupportFragments.awaitNames(folder, "bad.zip", "pack.zip");
    }

    @Test
    public void extractAllUnpacksEverythingIntoTheChosenFolder() {
        FileListFragment f = open(zip);
        TestSupportFragments.awaitNames(f, "dir", "a.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_extract_all);
        chooseOut();
        TestSupportFragments.awaitFile(new File(out, "dir/inner.txt"), false);
        TestSupportFragments.awaitFile(new File(out, "a.txt"), false);
    }

    @Test
    public void extractingASelectionUnpacksOnlyIt() {
        FileListFragment f = open(zip);
        TestSupportFragments.awaitNames(f, "dir", "a.txt");
        // Position 1 is a.txt, which is the only entry the test later expects in the output
        // folder.
        f.getActiveView().setItemChecked(1, true);
        f.handleMenuAction(R.id.menu_extract, false);
        chooseOut();
        TestSupportFragments.awaitFile(new File(out, "a.txt"), false);
        // Nothing from the unselected folder entry may be extracted.
        assertFalse(new File(out, "dir").exists());
    }

    @Test
    public void anEntryDeletedFromTheArchiveIsGoneAndTheChangeToldOnLeaving() throws Exception {
        FileListFragment f = open(zip);
        TestSupportFragments.awaitNames(f, "dir", "a.txt");
        f.getActiveView().setItemChecked(1, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_delete));
        final DialogFragment confirm = awaitDialog("delete");
        final AlertDialog dialog = (AlertDialog) confirm.getDialog();
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Once only "dir" is listed, the entry has been removed from the view.
        TestSupportFragments.awaitNames(f, "dir");

        // Leaving the viewer is what writes the change back and shows the zip update toast, so the
        // test backs out up to five times until the desktop is reached.
        for (int i = 0; i < 5 && !(TestSupportFragments.current(activity) instanceof DesktopFragment); i++) {
            activity.onBackPressed();
            TestSupportFragments.idle();
        }
        assertEquals(activity.getString(R.string.dialog_title_zip_update, "pack.zip"), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<String>();
        // The zip is reopened from disk to check the entries actually saved, not the viewer's
        // list.
        ZipFile file = new ZipFile(zip);
        for (ZipEntry e : Collections.list(file.entries())) {
            names.add(e.getName());
        }
        file.close();
        assertFalse(names.toString(), names.contains("a.txt"));
        assertTrue(names.toString(), names.contains("dir/inner.txt"));
    }

    // ---- helpers

    private FileListFragment open(File archive) {
        // The bookmark gives the archive's absolute path and main storage as the location to
        // return to.
        activity.openBookmark(Bookmark.create(archive.getName(), StorageLocation.ARCHIVE_VIEWER, 0,
                archive.getAbsolutePath(), null, false), "test", StorageLocation.MAINSTORAGE, false);
        TestSupportFragments.idle();
        return (FileListFragment) TestSupportFragments.current(activity);
    }

    /**
     * Taps the file, and hands the view intent to the activity that claims it, as Android does:
     * this app's main screen, on top, gets it as a new intent.
     */
    private void tapAndView(FileListFragment folder, String name) {
        tap(folder, name);
        // The view intent must resolve to MainActivity; newIntent then delivers it as if the
        // activity already on top received it.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        TestSupportFragments.mainController().newIntent(view);
        TestSupportFragments.idle();
    }

    private static void tap(FileListFragment f, String name) {
        AbsListView list = f.getActiveView();
        // The position comes from the shown names, so the name must already be loaded.
        int position = TestSupportFragments.names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupportFragments.idle();
    }

    private DialogFragment awaitDialog(final String tag) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** In the folder chooser: main storage (shown by its path), then "archive-out", then extract here. */
    private void chooseOut() {
        // Picking the storage root, shown by its path, and then "archive-out" moves the chooser
        // into that folder.
        final AlertDialog dialog = (AlertDialog) awaitDialog("directory").getDialog();
        final ListView list = (ListView) dialog.findViewById(R.id.dialog_choose_extract_path_lv_directory);
        pick(list, StorageLocation.MAINSTORAGE.getRootPath());
        pick(list, "archive-out");
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The chooser counts as inside archive-out once the confirm button is enabled and
                // the folder's own name is no longer listed.
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()
                        && !TestSupportFragments.texts(list).contains("archive-out");
            }
        });
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void pick(final ListView list, final String text) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return position(list, text) >= 0;
            }
        });
        int position = position(list, text);
        // The message lists the chooser's texts, so a failure shows what was offered.
        assertTrue(text + " in " + TestSupportFragments.texts(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupportFragments.idle();
    }

    /**
     * Builds each row's view to read its texts; -1 means no row contains the text.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (TestSupportFragments.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
