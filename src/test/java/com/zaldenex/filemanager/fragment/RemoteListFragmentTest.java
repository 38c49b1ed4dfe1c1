package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.dialog.ServerDialog;
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The network locations list (REMOTE): the saved servers, opening one, and editing and deleting
 * them from the selection's bottom menu. The FTP server is Apache FtpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteListFragmentTest {

    private Context context;
    private FtpServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        File home = Files.createTempDirectory("ftphome").toFile();
        Files.write(new File(home, "a.txt").toPath(), "hello ftp".getBytes(StandardCharsets.UTF_8));
        server = TestSupportRemote.ftpServer(home);
        port = TestSupportRemote.port(server);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
        server.stop();
    }

    private void save(StorageLocation location, String name) {
        StorageInfo info = new StorageInfo();
        info.setName("");
        info.setPath("127.0.0.1");
        info.setIndex(location == StorageLocation.FTP ? port : 22);
        info.setLabel("alice");
        info.setDescription("secret");
        info.setMountPath(name);
        StorageProvider.getProvider(context, location).openItem(-100, info, new TestSupportRemote.Saved(), false);
    }

    private RemoteListFragment openList(MainActivity activity) {
        activity.openBookmark(Bookmark.create(activity, StorageLocation.REMOTE, 0), "test", null, false);
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("remote:0") != null);
        return (RemoteListFragment) activity.getSupportFragmentManager().findFragmentByTag("remote:0");
    }

    /** Checks the row, which starts the selection, and taps the bottom menu item. */
    private static void checkAndTap(RemoteListFragment list, int row, int menuItem) {
        ((ListView) list.getView().findViewById(R.id.list)).setItemChecked(row, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getView().findViewById(menuItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedServersAreListedByProtocolAndATapOpensTheServer() {
        save(StorageLocation.SMB, "nas");
        save(StorageLocation.FTP, "my ftp");
        save(StorageLocation.SFTP, "my sftp");
        MainActivity activity = TestSupportFragments.launchMain();
        RemoteListFragment list = openList(activity);
        List<String> texts = TestSupportFragments.texts(list.getView());
        // FTP, SFTP, SMB, WebDAV, in that order
        assertTrue(texts.toString(), texts.indexOf("my ftp") < texts.indexOf("my sftp"));
        assertTrue(texts.toString(), texts.indexOf("my sftp") < texts.indexOf("nas"));

        ListView rows = (ListView) list.getView().findViewById(R.id.list);
        // the FTP row is the first
        rows.performItemClick(null, 0, 0);
        TestSupportRemote.idleUntil(() -> {
            Fragment ftp = activity.getSupportFragmentManager().findFragmentByTag("FTP:0");
            return ftp != null && ftp.getView() != null && TestSupportFragments.texts(ftp.getView()).contains("a.txt");
        });
    }

    @Test
    public void checkedServerIsDeletedAfterConfirmation() {
        save(StorageLocation.FTP, "my ftp");
        save(StorageLocation.FTP, "old ftp");
        MainActivity activity = TestSupportFragments.launchMain();
        RemoteListFragment list = openList(activity);
        checkAndTap(list, 1, R.id.bottom_menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = context.getResources().getQuantityString(R.plurals.deleted_items_plurals, 1, 1);
        TestSupportRemote.idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupportFragments.texts(list.getView()).contains("old ftp"));
        assertTrue(TestSupportFragments.texts(list.getView()).contains("my ftp"));
        assertEquals(null, context.getSharedPreferences("FTPPrefs", 0).getString("host_1", null));
    }

    @Test
    public void editedServerIsVerifiedAndSavedUnderItsKey() {
        save(StorageLocation.FTP, "my ftp");
        MainActivity activity = TestSupportFragments.launchMain();
        RemoteListFragment list = openList(activity);
        checkAndTap(list, 0, R.id.bottom_menu_edit);
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("edit") != null);
        AlertDialog dialog = (AlertDialog) ((ServerDialog) activity.getSupportFragmentManager().findFragmentByTag("edit")).getDialog();
        // the saved values, the password deciphered
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.server_host)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.server_password)).getText().toString());
        assertEquals("my ftp", ((EditText) dialog.findViewById(R.id.server_display)).getText().toString());

        ((EditText) dialog.findViewById(R.id.server_display)).setText("renamed ftp");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupportRemote.idleUntil(() -> TestSupportFragments.texts(list.getView()).contains("renamed ftp"));
        assertEquals(1, context.getSharedPreferences("FTPPrefs", 0).getInt("count", 0));
    }
}
