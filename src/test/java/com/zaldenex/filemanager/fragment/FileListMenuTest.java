/*
 * Robolectric tests of the file list's action bar and of what the list does without user input:
 * search hand-off to SearchActivity, creating files and folders, view settings, size analysis,
 * reloads on archive broadcasts, redraws on playback changes, and how command results are
 * reported. setUp launches MainActivity, binds the command service and gets a main-storage folder
 * for "menu". Each test fills the folder, opens it through open(names), which waits for the load
 * and the expected rows, then drives menu items or dialogs and waits for the disk or the views to
 * change. Dialog helpers idle the main looper first so the dialog fragment is attached before they
 * look it up by tag.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.SearchActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.dialog.CommandResultDialog;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The file list's action bar (search, new file and folder, view settings, analyze) and what it
 * does on its own: results of commands, broadcasts that redraw or reload it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListMenuTest {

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
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("menu");
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
    }

    @Test
    public void searchSendsTheQueryAndTheFolderToSearchActivity() throws Exception {
        FileListFragment f = open();
        MenuItem search = menuItem(R.id.menu_search);
        // The query box is the expanded action view; the editor action stands in for pressing
        // search on the keyboard.
        search.expandActionView();
        EditText edit = (EditText) search.getActionView().findViewById(R.id.edit);
        edit.setText("report");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("report", intent.getStringExtra(SearchManager.QUERY));
        // ROOT carries the shown folder and LOCATION the storage location, so the search is scoped
        // to this folder.
        assertEquals(dir.getAbsolutePath(), intent.getStringExtra("ROOT"));
        assertEquals(StorageLocation.MAINSTORAGE, intent.getSerializableExtra("LOCATION"));
        // Sending the query also collapses the search view.
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void newFolderAndNewFileAreCreatedUnderTheNameEnteredAndATakenNameIsRefused() throws Exception {
        FileListFragment f = open();
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        enterName("createFileName", "made");
        // The folder must exist on disk before its row is awaited, as creation completes later
        // than the click.
        TestSupportFragments.awaitFile(new File(dir, "made"), false);
        assertTrue(new File(dir, "made").isDirectory());
        TestSupportFragments.awaitNames(f, "made");

        // Lets the first name dialog finish closing before the next menu click opens another under
        // the same tag.
        TestSupportFragments.idle();
        shadowOf(activity).clickMenuItem(R.id.menu_new_file);
        enterName("createFileName", "note.txt");
        TestSupportFragments.awaitFile(new File(dir, "note.txt"), false);
        assertTrue(new File(dir, "note.txt").isFile());
        TestSupportFragments.awaitNames(f, "made", "note.txt");

        // A name the folder shows already keeps the dialog open and creates nothing.
        shadowOf(activity).clickMenuItem(R.id.menu_new_file);
        // "made" is already the folder created above, so the name is taken even though the new
        // entry would be a file.
        AlertDialog dialog = enterName("createFileName", "made");
        assertTrue(dialog.isShowing());
        // The existing folder is left as it was: no file replaces it.
        assertTrue(new File(dir, "made").isDirectory());
    }

    @Test
    public void viewSettingsSwitchTheListToTheGrid() throws Exception {
        new File(dir, "a.txt").createNewFile();
        FileListFragment f = open("a.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);
        TestSupportFragments.idle();
        // The settings dialog is looked up by its fragment tag after idle lets it attach.
        LocationDialog dialog = (LocationDialog) activity.getSupportFragmentManager().findFragmentByTag("settings");
        assertNotNull(dialog);
        // The first RadioGroup in the dialog's window is the view-type choice.
        RadioGroup group = (RadioGroup) TestSupportFragments.find(dialog.getDialog().getWindow().getDecorView(), RadioGroup.class);
        assertNotNull(group);
        group.check(R.id.view_grid);
        // Checking the radio button alone applies the choice; the rows are awaited because the
        // grid is filled anew.
        TestSupportFragments.awaitNames(f, "a.txt");
        // The choice is stored per location as view type 2, the value that shows the grid.
        assertEquals(2, ViewSettings.getViewType(activity, StorageLocation.MAINSTORAGE, 0, false));
        assertEquals(R.id.grid, f.getActiveView().getId());
    }

    @Test
    public void analyzeShowsTheFolderBySizeOfEverythingInside() throws Exception {
        File big = new File(dir, "big");
        big.mkdir();
        // big holds 9000 bytes only through its child file, so ranking it first requires summing
        // folder contents.
        write(new File(big, "data.bin"), 9000);
        write(new File(dir, "mid.bin"), 3000);
        new File(dir, "empty").mkdir();
        // Before analysis the order is by name with folders first: big, empty, then mid.bin.
        FileListFragment f = open("big", "empty", "mid.bin");
        shadowOf(activity).clickMenuItem(R.id.menu_analyze);
        // After analysis the order is by total size: big (9000), mid.bin (3000), empty (0).
        TestSupportFragments.awaitNames(f, "big", "mid.bin", "empty");
        assertTrue(f.isAnalysisMode());
    }

    @Test
    public void anUpdatedArchiveInTheShownFolderReloadsIt() throws Exception {
        File zip = new File(dir, "a.zip");
        TestSupportFragments.zip(zip, "x");
        FileListFragment f = open("a.zip");
        // b.txt appears only if the broadcast below triggers a reload, since no refresh is called.
        new File(dir, "b.txt").createNewFile();
        LocalBroadcastManager.getInstance().sendBroadcast(new Intent("local.intent.action.ARCHIVE_UPDATED", Uri.fromFile(zip)));
        TestSupportFragments.awaitNames(f, "a.zip", "b.txt");
    }

    @Test
    public void playbackChangesOfTheConnectedPlayerRedrawTheList() throws Exception {
        new File(dir, "a.mp3").createNewFile();
        FileListFragment f = open("a.mp3");
        // A one-element array so the anonymous observer can increment a count the test reads.
        final int[] changes = new int[1];
        f.getActiveView().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        MediaSessionCompat session = new MediaSessionCompat(activity, "test");
        // Gives the activity a controller connected to this local session, then announces it as
        // connected so the fragment can follow its state.
        MediaControllerCompat.setMediaController(activity, new MediaControllerCompat(activity, session.getSessionToken()));
        LocalBroadcastManager.getInstance().sendBroadcast(new Intent("local.intent.action.ACTION_MEDIA_CONTROLLER_CHANGED")
                .putExtra("CONNECTED", true));
        // Lets the fragment handle the connection broadcast before the playback state changes.
        TestSupportFragments.idle();
        // Switching the session to playing is expected to notify the list adapter of a change.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changes[0] > 0;
            }
        });
        assertTrue(changes[0] > 0);
        // Releases the session so it does not outlive the test.
        session.release();
    }

    @Test
    public void commandResultsShowAsSnackbarOrAsFailureDialog() throws Exception {
        TestSupportFragments.zip(new File(dir, "good.zip"), "inside.txt");
        write(new File(dir, "bad.zip"), 10);
        // Rows sort by name, so bad.zip is position 0 and good.zip position 1.
        FileListFragment f = open("bad.zip", "good.zip");

        // Checks good.zip and runs extract as if from the menu.
        f.getActiveView().setItemChecked(1, true);
        f.handleMenuAction(R.id.menu_extract, false);
        // Option 0 of the extract dialog is expected to extract into the shown folder, where
        // inside.txt is awaited.
        pick("extract", 0);
        TestSupportFragments.awaitFile(new File(dir, "inside.txt"), false);
        final View snackbars = f.getView().findViewById(R.id.snackbar_container);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupportFragments.texts(snackbars).isEmpty();
            }
        });
        // The snackbar text must name the destination folder; the texts themselves are the failure
        // message.
        assertTrue(TestSupportFragments.texts(snackbars).toString(),
                TestSupportFragments.texts(snackbars).toString().contains(dir.getAbsolutePath()));

        // bad.zip holds 10 zero bytes and is not a valid archive, so its extraction is expected to
        // fail.
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_extract, false);
        pick("extract", 0);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("result") != null;
            }
        });
        // A failure is reported in a CommandResultDialog under the "result" tag rather than a
        // snackbar.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("result") instanceof CommandResultDialog);
    }

    // ---- helpers

    private FileListFragment open(String... names) {
        // Opens dir as a main-storage bookmark, waits until that folder has loaded, waits for
        // exactly the given rows in order, then idles so later menu actions see a settled list.
        activity.openBookmark(Bookmark.create(dir.getName(), StorageLocation.MAINSTORAGE, 0,
                dir.getAbsolutePath(), null, true), "test", null, false);
        FileListFragment f = (FileListFragment) TestSupportFragments.current(activity);
        TestSupportDialogs.awaitLoaded(f, dir);
        TestSupportFragments.awaitNames(f, names);
        TestSupportFragments.idle();
        return f;
    }

    private MenuItem menuItem(int id) {
        // Asserting non-null makes a missing menu item fail here instead of with a
        // NullPointerException later.
        MenuItem item = TestSupportFragments.menuItem(activity, id);
        assertNotNull(item);
        return item;
    }

    private AlertDialog enterName(String tag, String name) {
        // Idles so the dialog fragment opened by the preceding menu click is attached and findable
        // by tag.
        TestSupportFragments.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        // Returns the dialog so callers can check whether it stayed open after the positive
        // button.
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return dialog;
    }

    private void pick(String tag, int position) {
        TestSupportFragments.idle();
        // Looks up the list dialog by tag, clicks the item at position using the position as its
        // id too, then idles so the chosen action starts.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        TestSupportFragments.idle();
    }

    private static void write(File file, int size) throws Exception {
        // Writes size zero bytes; a zip made this way is only bytes, not a readable archive.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }
}
