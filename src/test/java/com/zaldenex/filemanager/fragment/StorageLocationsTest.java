/*
 * Exercises the storage locations that MainActivity opens through bookmarks. Each test opens a
 * location with open(), waits for the listed names through TestSupportFragments, and then acts
 * through the list, the options menu and the bottom bar. setUp writes three files into a
 * main-storage "gallery" folder with staggered modification times. It registers only the picture
 * and the song with the media store, then launches the activity and binds the command service, so
 * the libraries and the new-files list have known content. tearDown clears the CopyPreparer
 * singleton's pending copy, closes the activity and deletes the gallery and the public Pictures
 * folder, because all of these outlive a single test.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDevice;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The local volumes (StorageFragment), the media libraries (LibraryFragment) and the new files
 * (NewFilesFragment), opened from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationsTest {

    /**
     * Launched afresh in setUp, after the media scans, and closed in tearDown.
     */
    private MainActivity activity;
    /**
     * The main-storage folder that every test's lists are built from; tearDown deletes it with
     * whatever was pasted into it.
     */
    private File gallery;

    @Before
    public void setUp() throws Exception {
        gallery = TestSupportFragments.mainStorageFolder("gallery");
        // The media store knows a picture and a song; the home grid's scan at start reads it.
        long now = System.currentTimeMillis();
        // Ages of one hour, two minutes and one minute give the order the new-files test expects:
        // notes.txt, then tune.mp3, then a.png.
        write(new File(gallery, "a.png"), 10).setLastModified(now - 3600000);
        write(new File(gallery, "tune.mp3"), 30).setLastModified(now - 120000);
        write(new File(gallery, "notes.txt"), 5).setLastModified(now - 60000);
        // notes.txt is never scanned, so the image and audio libraries each find just one file of
        // their type in gallery.
        TestSupportDevice.scanMediaFile(new File(gallery, "a.png"));
        TestSupportDevice.scanMediaFile(new File(gallery, "tune.mp3"));
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
    }

    @After
    public void tearDown() {
        // CopyPreparer is a singleton, so a copy left pending by one test would otherwise still be
        // waiting to be pasted in the next.
        CopyPreparer.getInstance().clear();
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(gallery);
        // The new-folder test creates Pictures/Album, and deleting the whole public folder keeps a
        // later run from finding it already there.
        TestSupportFragments.deleteTree(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    @Test
    public void downloadIsMadeWhenMissingAndOnlyPrimaryStorageOffersAnalyze() throws Exception {
        // Download is deleted first, so the assertion after opening it can only pass if opening it
        // created the folder again.
        File download = new File(StorageLocation.DOWNLOAD.getRootPath());
        TestSupportFragments.deleteTree(download);
        open(StorageLocation.DOWNLOAD);
        assertTrue(download.isDirectory());
        assertFalse(menuItem(R.id.menu_analyze).isVisible());

        // The check runs in the same activity, so the analyze item's visibility follows whichever
        // location is open now.
        open(StorageLocation.MAINSTORAGE);
        assertTrue(menuItem(R.id.menu_analyze).isVisible());
    }

    @Test
    public void aLibraryListsItsMediaFoldersThenTheirFilesOfItsType() throws Exception {
        // The image library first lists the folders holding images, and tapping one lists that
        // folder's images; the audio library does the same with the song.
        FileListFragment images = open(StorageLocation.IMAGE);
        TestSupportFragments.awaitNames(images, "gallery");
        tap(images, "gallery");
        TestSupportFragments.awaitNames(images, "a.png");

        FileListFragment music = open(StorageLocation.AUDIO);
        TestSupportFragments.awaitNames(music, "gallery");
        tap(music, "gallery");
        TestSupportFragments.awaitNames(music, "tune.mp3");
    }

    @Test
    public void aLibraryFolderTakesPastesOfItsOwnTypeOnly() throws Exception {
        File source = TestSupportFragments.mainStorageFolder("lib-source");
        write(new File(source, "b.png"), 3);
        write(new File(source, "c.txt"), 3);
        try {
            // The bookmark points main storage at lib-source, so the list shows b.png and c.txt in
            // that order.
            activity.openBookmark(Bookmark.create("s", StorageLocation.MAINSTORAGE, 0, source.getAbsolutePath(), null, true),
                    "test", null, false);
            FileListFragment main = (FileListFragment) TestSupportFragments.current(activity);
            TestSupportFragments.awaitNames(main, "b.png", "c.txt");
            // Position 1 is c.txt, so the pending copy is a text file.
            main.getActiveView().setItemChecked(1, true);
            TestSupportFragments.click(main.getView().findViewById(R.id.bottom_menu_copy));

            FileListFragment images = open(StorageLocation.IMAGE);
            TestSupportFragments.awaitNames(images, "gallery");
            // The library's own list of folders takes nothing.
            assertFalse(activity.findViewById(R.id.bottom_menu_paste).isEnabled());
            tap(images, "gallery");
            TestSupportFragments.awaitNames(images, "a.png");
            // Inside gallery the paste is still refused, because the pending file is not an image.
            assertFalse("a text file", activity.findViewById(R.id.bottom_menu_paste).isEnabled());

            // Drops the pending text copy; the two back presses leave gallery and then the image
            // library, which returns to the lib-source list.
            images.cancelPaste(false);
            activity.onBackPressed();
            activity.onBackPressed();
            TestSupportFragments.idle();
            main = (FileListFragment) TestSupportFragments.current(activity);
            TestSupportFragments.awaitNames(main, "b.png", "c.txt");
            // Position 0 is b.png, so this time the pending copy is a picture.
            main.getActiveView().setItemChecked(0, true);
            TestSupportFragments.click(main.getView().findViewById(R.id.bottom_menu_copy));
            images = open(StorageLocation.IMAGE);
            TestSupportFragments.awaitNames(images, "gallery");
            tap(images, "gallery");
            TestSupportFragments.awaitNames(images, "a.png");
            assertTrue("a picture", activity.findViewById(R.id.bottom_menu_paste).isEnabled());
            TestSupportFragments.click(activity.findViewById(R.id.bottom_menu_paste));
            // The paste lands in gallery, the folder that the library lists, so the test waits for
            // b.png there.
            TestSupportFragments.awaitFile(new File(gallery, "b.png"), false);
        } finally {
            // Only source is removed here; the pasted copy in gallery goes with tearDown.
            TestSupportFragments.deleteTree(source);
        }
    }

    @Test
    public void aNewFolderInALibraryIsMadeInItsPublicFolder() throws Exception {
        FileListFragment images = open(StorageLocation.IMAGE);
        TestSupportFragments.awaitNames(images, "gallery");
        assertTrue(menuItem(R.id.menu_new_folder).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        TestSupportFragments.idle();
        // The menu click and idle() must come first, so that the dialog fragment has been added
        // under the tag "createFileName".
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("createFileName");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText("Album");
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Album is made in the public Pictures directory, not inside gallery, and the library's
        // folder list then shows it next to gallery.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album");
        TestSupportFragments.awaitFile(album, false);
        assertTrue(album.isDirectory());
        TestSupportFragments.awaitNames(images, "Album", "gallery");
    }

    @Test
    public void newFilesListTheRecentMediaNewestFirstAndCannotBeChanged() throws Exception {
        FileListFragment recent = open(StorageLocation.NEW_FILES);
        // notes.txt leads although it was never scanned into the media store, since it has the
        // newest modification time.
        TestSupportFragments.awaitNames(recent, "notes.txt", "tune.mp3", "a.png");
        // Checking a row starts action mode; only copy is enabled, because cut, rename and delete
        // would change the listed files.
        recent.getActiveView().setItemChecked(0, true);
        assertTrue(recent.hasActionMode());
        assertTrue(recent.getView().findViewById(R.id.bottom_menu_copy).isEnabled());
        assertFalse(recent.getView().findViewById(R.id.bottom_menu_cut).isEnabled());
        assertFalse(recent.getView().findViewById(R.id.bottom_menu_rename).isEnabled());
        assertFalse(recent.getView().findViewById(R.id.bottom_menu_delete).isEnabled());
    }

    // ---- helpers

    private FileListFragment open(StorageLocation location) {
        // Bookmark.create(activity, location) builds the location's default bookmark. After
        // idling, the current fragment must be a FileListFragment on that location, or the cast or
        // the assertion fails.
        activity.openBookmark(Bookmark.create(activity, location), "test", null, false);
        TestSupportFragments.idle();
        FileListFragment f = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(location, f.getLocation());
        return f;
    }

    private MenuItem menuItem(int id) {
        // A missing item fails here with an assertion, rather than with a NullPointerException
        // when the caller checks its visibility.
        MenuItem item = TestSupportFragments.menuItem(activity, id);
        assertNotNull(item);
        return item;
    }

    private static void tap(FileListFragment f, String name) {
        AbsListView list = f.getActiveView();
        // indexOf returns -1 for a name that is not listed, so callers tap only names they have
        // already awaited.
        int position = TestSupportFragments.names(list).indexOf(name);
        // The row view is built fresh from the adapter for the click, and the position doubles as
        // the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupportFragments.idle();
    }

    /**
     * Writes size zero bytes and returns the file, so that callers can chain setLastModified.
     */
    private static File write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
