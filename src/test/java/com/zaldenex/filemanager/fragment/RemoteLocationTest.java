/*
 * Exercises a saved FTP server opened from MainActivity against an Apache FtpServer. The server's
 * home is a temp folder built in setUp with a "docs" folder, a "note.txt" holding "first" and an
 * empty "song.mp3". openServer stores a profile for that server, sets its view type, opens it as a
 * bookmark and returns the current FileListFragment. The tests wait for the listing with
 * awaitNames, act on rows through tap (found by shown name), and check the results directly in the
 * temp folder. tearDown closes the activity and deletes that folder.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.service.HttpServerService;
import com.zaldenex.filemanager.texteditor.TextEditorActivity;
import com.vkkarthiapp.filemanager.R;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A saved FTP server (Apache FtpServer on 127.0.0.1) opened from MainActivity: connecting, the
 * refused login, and opening its files (downloaded and uploaded back, or streamed).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLocationTest {

    private MainActivity activity;
    /**
     * Temporary folder served as the FTP root; tests add files to it and read uploaded results
     * back from it.
     */
    private File home;
    /**
     * The running server; one test stops it midway to cut the connection.
     */
    private FtpServer server;

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        new File(home, "docs").mkdir();
        Files.write(new File(home, "note.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        new File(home, "song.mp3").createNewFile();
        server = TestSupportRemote.ftpServer(home);
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(home);
    }

    @Test
    public void aSavedServerConnectsAndShowsItsFolder() throws Exception {
        // "secret" is the password the server accepts; the refused-login test passes "wrong"
        // instead.
        FileListFragment f = openServer("secret");
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        // At the server root, the path bar shows the profile name "my ftp".
        assertTrue(TestSupportFragments.texts(f.getView().findViewById(R.id.pathbar)).contains("my ftp"));
    }

    @Test
    public void aRefusedLoginToastsAndLeavesTheLocation() throws Exception {
        openServer("wrong");
        // The expected toast names the profile, not the host.
        final String message = activity.getString(R.string.connection_failed, "my ftp");
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // After the refused login the app falls back to the DesktopFragment instead of keeping the
        // server's list.
        assertTrue(TestSupportFragments.current(activity) instanceof DesktopFragment);
    }

    @Test
    public void aRemoteTextIsDownloadedOpenedAndItsEditUploadedBack() throws Exception {
        FileListFragment f = openServer("secret");
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        tap(f, "note.txt");
        // Tapping a text file first downloads it, so the editor launch is polled for rather than
        // read right after the tap.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return startedForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = startedForResult();
        assertEquals(TextEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        // The intent's data is the local downloaded copy, whose content must equal the server's
        // "first".
        File copy = new File(started.intent.getData().getPath());
        assertEquals("first", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // The editor saved the copy; on return it goes back to the server.
        Files.write(copy.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        // The modification time is moved a minute ahead so the copy's timestamp is clearly later
        // than at download, even if the write lands in the same clock tick.
        copy.setLastModified(System.currentTimeMillis() + 60000);
        // Delivering RESULT_OK for the editor's intent is the return that triggers the upload back
        // to the server.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        final File original = new File(home, "note.txt");
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server's file is replaced: gone for a moment, then written anew.
                return original.exists()
                        && "edited".equals(new String(Files.readAllBytes(original.toPath()), StandardCharsets.UTF_8));
            }
        });
        assertEquals("edited", new String(Files.readAllBytes(original.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void remoteMusicIsStreamedFromTheLoopbackServer() throws Exception {
        // A stand-alone player activity is registered for http audio VIEW intents, so the tap on
        // the song has a handler to stream to.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("audio/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);

        FileListFragment f = openServer("secret");
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        // Clearing earlier started services makes getNextStartedService return the one the tap
        // starts.
        shadowOf(activity.getApplication()).clearStartedServices();
        tap(f, "song.mp3");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http", view.getData().getScheme());
        // The stream URL points at a local HTTP server on loopback rather than at the FTP server.
        assertEquals("127.0.0.1", view.getData().getHost());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("song.mp3"));
        Intent serve = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(serve);
        assertEquals(HttpServerService.class.getName(), serve.getComponent().getClassName());
        // The port in the stream URL must equal the PORT extra HttpServerService is started with,
        // and the LOCATION extra must name FTP as the source.
        assertEquals(view.getData().getPort(), serve.getIntExtra("PORT", -1));
        assertEquals(StorageLocation.FTP, serve.getSerializableExtra("LOCATION"));
    }

    @Test
    public void theGridOfAServerHasOneMoreColumnBelowItsRoot() throws Exception {
        // "docs" gets a child so the level below the root has something to list.
        new File(home, "docs/inner.txt").createNewFile();
        // View type 2 makes the list a grid here, as the next assertion checks.
        FileListFragment f = openServer("secret", 2);
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        final GridView grid = (GridView) f.getView().findViewById(R.id.grid);
        assertTrue(f.getActiveView() == grid);
        // Idling before reading the column count lets the grid finish its layout.
        TestSupportFragments.idle();
        int rootColumns = grid.getNumColumns();
        assertTrue(rootColumns > 0);
        tap(f, "docs");
        TestSupportFragments.awaitNames(f, "inner.txt");
        TestSupportFragments.idle();
        // One level below the root the grid has exactly one more column; for example, 3 at the
        // root means 4 inside "docs".
        assertEquals(rootColumns + 1, grid.getNumColumns());
    }

    @Test
    public void aFolderTheServerNoLongerListsAsksToCheckTheNetwork() throws Exception {
        // "deeper" exists on disk, but the list never fetches it before the server stops.
        new File(home, "docs/deeper").mkdirs();
        final FileListFragment f = openServer("secret");
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        // The list fetched "docs" already (for its item count); "docs/deeper" was never fetched.
        final FileEntry docs =
                (FileEntry) f.getActiveView().getAdapter().getItem(0);
        // The test waits until the "docs" listing is cached, so it can still be shown after the
        // server goes away.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getOperator().isListCached(docs);
            }
        });
        // With the server stopped, only cached listings remain: "docs" opens from the cache, while
        // "deeper" needs the server and fails.
        server.stop();
        tap(f, "docs");
        TestSupportFragments.awaitNames(f, "deeper");
        tap(f, "deeper");
        final TextView main = (TextView) f.getView().findViewById(R.id.main_message);
        final TextView sub = (TextView) f.getView().findViewById(R.id.sub_message);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.loading_error).equals(main.getText().toString());
            }
        });
        // A folder that cannot be fetched shows the loading error, with the check-network hint
        // below it.
        assertEquals(activity.getString(R.string.loading_error), main.getText().toString());
        assertEquals(activity.getString(R.string.check_network), sub.getText().toString());
    }

    @Test
    public void newFolderRenameAndDeleteShowInTheListAtOnce() throws Exception {
        FileListFragment f = openServer("secret");
        TestSupportFragments.awaitNames(f, "docs", "note.txt", "song.mp3");
        // The new folder "new" sorts between "docs" and "note.txt".
        name(R.id.menu_new_folder, "createFileName", "new");
        TestSupportFragments.awaitNames(f, "docs", "new", "note.txt", "song.mp3");
        // Position 1 is the new folder. The rename dialog is opened from the bottom menu, so name
        // is called with menu item 0.
        f.getActiveView().setItemChecked(1, true);
        TestSupportDialogs.bottom(f, R.id.bottom_menu_rename);
        name(0, "rename", "old");
        TestSupportFragments.awaitNames(f, "docs", "old", "note.txt", "song.mp3");
        // After the rename, position 2 is "note.txt", which the delete removes.
        f.getActiveView().setItemChecked(2, true);
        TestSupportDialogs.bottom(f, R.id.bottom_menu_delete);
        final AlertDialog delete = (AlertDialog) TestSupportDialogs.dialog(activity, "delete").getDialog();
        // The positive button is clicked only once it is visible.
        TestSupportFragments.waitFor(() -> delete.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        TestSupportFragments.click(delete.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupportFragments.awaitNames(f, "docs", "old", "song.mp3");
        // A pull reconnects and lists afresh what changed behind the app's back.
        new File(home, "new.txt").createNewFile();
        TestSupportFragments.pull((SwipeRefreshLayout) f.getView().findViewById(R.id.listview_swipe_refresh_layout));
        TestSupportFragments.awaitNames(f, "docs", "old", "new.txt", "song.mp3");

        // The list knows the new name: the same name is refused.
        DialogFragment again = name(R.id.menu_new_folder, "createFileName", "old");
        // The refused name leaves the dialog open, with the exists message as the error on its
        // name field.
        assertEquals(activity.getString(R.string.dialog_msg_file_exists),
                ((TextInputLayout) again.getDialog().findViewById(R.id.filename_layout)).getError().toString());
    }

    // ---- helpers

    /** Opens the name dialog under tag (from the options menu item, if not 0) and OKs the name. */
    private DialogFragment name(int menuItem, String tag, String name) {
        // Menu item 0 skips the click for dialogs that the caller has already opened another way.
        if (menuItem != 0) {
            shadowOf(activity).clickMenuItem(menuItem);
        }
        DialogFragment dialog = TestSupportDialogs.dialog(activity, tag);
        ((EditText) dialog.getDialog().findViewById(R.id.file_name)).setText(name);
        TestSupportFragments.click(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The dialog is returned so a caller can read its state after OK, as the duplicate-name
        // check does.
        return dialog;
    }

    private FileListFragment openServer(String password) {
        // View type 0 is used unless a test asks for another.
        return openServer(password, 0);
    }

    /** Saves the server as the server dialog does, with the view type set, and opens it. */
    private FileListFragment openServer(String password, int viewType) {
        // saved.key identifies the stored profile; the view settings and the bookmark both use it,
        // so they refer to the same server.
        TestSupportRemote.Saved saved = TestSupportRemote.save(StorageLocation.FTP,
                TestSupportRemote.profile(TestSupportRemote.port(server), password, "my ftp"));
        // The view type is stored before opening, so the list is built with it from the start.
        com.zaldenex.filemanager.ViewSettings.setViewType(activity, StorageLocation.FTP, saved.key, false, viewType);
        activity.openBookmark(Bookmark.create(activity, StorageLocation.FTP, saved.key), "test", StorageLocation.REMOTE, false);
        // The cast relies on the opened server showing as a FileListFragment.
        return (FileListFragment) TestSupportFragments.current(activity);
    }

    private ShadowActivity.IntentForResult startedForResult() {
        return shadowOf(activity).peekNextStartedActivityForResult();
    }

    private static void tap(FileListFragment f, String name) {
        // Finds the row by its shown name, builds its view from the adapter and clicks it with the
        // position as id, then idles so the click's effects run.
        AbsListView list = f.getActiveView();
        int position = TestSupportFragments.names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupportFragments.idle();
    }
}
