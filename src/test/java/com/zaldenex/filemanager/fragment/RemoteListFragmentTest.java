package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.dialog.ServerDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The network locations list (REMOTE): the saved servers, opening one, and editing and deleting
 * them from the selection's bottom menu. The FTP server is Apache FtpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteListFragmentTest {

    /**
     * The Robolectric application; the FTP settings are read from its shared preferences.
     */
    private Context context;
    /**
     * The running FTP server's port, used by FTP profiles and checked in the edit dialog.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        port = TestSupportRemote.port(TestSupportRemote.ftpServer(TestSupportRemote.home("hello ftp")));
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    private void save(StorageLocation location, String name) {
        // FTP profiles get the running server's port and every other protocol port 22; all use the
        // password "secret".
        TestSupportRemote.save(location, TestSupportRemote.profile(location == StorageLocation.FTP ? port : 22, "secret", name));
    }

    private static RemoteListFragment openList(MainActivity activity) {
        // The list is opened as REMOTE with no parent location.
        return (RemoteListFragment) TestSupportRemote.open(activity, StorageLocation.REMOTE, null);
    }

    @Test
    public void savedServersAreListedByProtocolAndATapOpensTheServer() {
        // The servers are saved in the order SMB, FTP, SFTP, so the order checked below comes from
        // the list's sort, not from the order of saving.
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
        // The wait ends when the FTP screen lists a.txt from the server's home.
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.FTP, "a.txt"));
    }

    @Test
    public void checkedServerIsDeletedAfterConfirmation() {
        save(StorageLocation.FTP, "my ftp");
        save(StorageLocation.FTP, "old ftp");
        MainActivity activity = TestSupportFragments.launchMain();
        RemoteListFragment list = openList(activity);
        // "old ftp" was saved second and sits in row 1; deleteRow checks that row and confirms the
        // delete.
        TestSupportRemote.deleteRow(list, 1);
        assertFalse(TestSupportFragments.texts(list.getView()).contains("old ftp"));
        assertTrue(TestSupportFragments.texts(list.getView()).contains("my ftp"));
        // The second FTP profile's host is stored under "host_1", and after the delete that key
        // holds nothing.
        assertEquals(null, context.getSharedPreferences("FTPPrefs", 0).getString("host_1", null));
    }

    @Test
    public void editedServerIsVerifiedAndSavedUnderItsKey() {
        save(StorageLocation.FTP, "my ftp");
        MainActivity activity = TestSupportFragments.launchMain();
        RemoteListFragment list = openList(activity);
        // Row 0 is checked and the edit button of the bottom menu is tapped.
        TestSupportRemote.checkAndTap(list, 0, R.id.bottom_menu_edit);
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("edit") != null);
        AlertDialog dialog = (AlertDialog) ((ServerDialog) activity.getSupportFragmentManager().findFragmentByTag("edit")).getDialog();
        // the saved values, the password deciphered
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.server_host)).getText().toString());
        assertEquals(String.valueOf(port), ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.server_password)).getText().toString());
        assertEquals("my ftp", ((EditText) dialog.findViewById(R.id.server_display)).getText().toString());

        ((EditText) dialog.findViewById(R.id.server_display)).setText("renamed ftp");
        // The positive button sends the edited profile, with the new display name, to be saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the list shows the new name.
        TestSupportRemote.idleUntil(() -> TestSupportFragments.texts(list.getView()).contains("renamed ftp"));
        // The count stays at 1, so the edit replaced the saved profile instead of adding another.
        assertEquals(1, context.getSharedPreferences("FTPPrefs", 0).getInt("count", 0));
    }
}
