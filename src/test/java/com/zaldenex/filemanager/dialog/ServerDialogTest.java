/*
 * Robolectric tests cover adding a remote server from the launcher. setUp starts a local FTP
 * server with a home containing "hello ftp" and records its port, and tearDown closes the main
 * activity. chooseRemote opens the protocol chooser, records its entries, picks one by position
 * and returns the dialog of the "server" fragment. fill types host, port, user and password, then
 * presses the positive button. Results are read from toasts, from whether the dialog stays open,
 * and from per-protocol shared preferences that hold a count plus keys indexed from 0.
 */
package com.zaldenex.filemanager.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Adding a server from the launcher: the protocol chooser, then the server dialog, which tries the
 * login and saves the profile (FTP against Apache FtpServer on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDialogTest {

    private Context context;
    /**
     * Port of the local FTP server from setUp; the FTP tests type it into the port field so the
     * login reaches that server.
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

    /** Picks the protocol at position in the chooser, and gives the server dialog it opens. */
    private AlertDialog chooseRemote(MainActivity activity, int position, List<String> items) {
        // The chooser appears asynchronously, so the helper waits until the latest dialog is an
        // AlertDialog before reading its list.
        activity.addRemoteLocation();
        TestSupportRemote.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // Position is passed as both position and id, with no view. The tests use 0 for LAN, 1 for
        // FTP, 3 for the protocol whose port defaults to 22 and 4 for WebDAV.
        list.performItemClick(null, position, position);
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("server") != null);
        return (AlertDialog) ((ServerDialog) activity.getSupportFragmentManager().findFragmentByTag("server")).getDialog();
    }

    /**
     * Host, port, user and password go into the four fields before the positive button is pressed.
     */
    private static void fill(AlertDialog dialog, String host, String port, String user, String password) {
        ((EditText) dialog.findViewById(R.id.server_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.server_port)).setText(port);
        ((EditText) dialog.findViewById(R.id.server_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.server_password)).setText(password);
        // a second tap counts only after the button's throttle interval
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The click starts validation and, when it passes, a connection attempt whose outcome
        // arrives later, so callers wait with idleUntil.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Five protocols are offered with LAN first and FTP second. A successful login saves one
     * profile, names it after the host, closes the dialog and lists a.txt from the server.
     */
    @Test
    public void addedFtpServerIsSavedAndItsFilesShown() {
        MainActivity activity = TestSupportFragments.launchMain();
        List<String> protocols = new ArrayList<String>();
        AlertDialog dialog = chooseRemote(activity, 1, protocols);
        assertEquals(5, protocols.size());
        assertEquals(context.getString(R.string.location_lan), protocols.get(0));
        assertEquals(context.getString(R.string.location_ftp), protocols.get(1));
        // FTP opens with its usual port
        assertEquals("21", ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());

        fill(dialog, "127.0.0.1", String.valueOf(port), "alice", "secret");
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.FTP, "a.txt"));
        assertEquals(1, context.getSharedPreferences("FTPPrefs", 0).getInt("count", 0));
        // no display name given: the host is shown
        assertEquals("127.0.0.1", context.getSharedPreferences("FTPPrefs", 0).getString("name_0", null));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("server") == null);
    }

    @Test
    public void refusedLoginShowsHostPortAndUserAndKeepsTheDialog() {
        MainActivity activity = TestSupportFragments.launchMain();
        AlertDialog dialog = chooseRemote(activity, 1, new ArrayList<String>());
        fill(dialog, "127.0.0.1", String.valueOf(port), "alice", "wrong");
        String message = context.getString(R.string.connection_failed_with_user, "127.0.0.1:" + port, "alice");
        TestSupportRemote.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(0, context.getSharedPreferences("FTPPrefs", 0).getInt("count", 0));
    }

    /**
     * Each missing value is caught before any connection: an empty host shows enter_host, and an
     * empty password shows invalid_username_password. Both toasts appear right after the click,
     * exactly 2, and the dialog remains.
     */
    @Test
    public void missingHostOrPasswordIsAskedForBeforeConnecting() {
        MainActivity activity = TestSupportFragments.launchMain();
        AlertDialog dialog = chooseRemote(activity, 3, new ArrayList<String>());
        assertEquals("22", ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());
        fill(dialog, "", "22", "alice", "secret");
        assertEquals(context.getString(R.string.enter_host), ShadowToast.getTextOfLatestToast());
        fill(dialog, "127.0.0.1", "22", "alice", "");
        assertEquals(context.getString(R.string.invalid_username_password), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());
    }

    /**
     * The URL's own scheme, port and path win over the field's 443. Plain http stores encryption
     * 0, the mock server's port and "/dav" as the initial path, and the name becomes host plus
     * path. The first request sent is PROPFIND on "/dav/", with a trailing slash.
     */
    @Test
    public void webDavUrlIsSplitIntoSchemeHostPortAndPath() throws Exception {
        MockWebServer dav = TestSupportRemote.davServer(Files.createTempDirectory("home").toFile(),
                Collections.<String>emptyList());
        MainActivity activity = TestSupportFragments.launchMain();
        AlertDialog dialog = chooseRemote(activity, 4, new ArrayList<String>());
        // WebDAV starts in HTTPS mode
        assertEquals("443", ((EditText) dialog.findViewById(R.id.server_port)).getText().toString());
        fill(dialog, "http://127.0.0.1:" + dav.getPort() + "/dav", "443", "alice", "secret");
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("webdav:0") != null);
        SharedPreferences prefs = context.getSharedPreferences("WebDAVPrefs", 0);
        assertEquals("127.0.0.1", prefs.getString("host_0", null));
        assertEquals(dav.getPort(), prefs.getInt("port_0", 0));
        assertEquals("/dav", prefs.getString("initialPath_0", null));
        assertEquals(0, prefs.getInt("encryption_0", 1));
        assertEquals("127.0.0.1/dav", prefs.getString("name_0", null));
        assertEquals("PROPFIND /dav/ HTTP/1.1", dav.takeRequest().getRequestLine());
    }

    @Test
    public void lanHostFromTheSmbListTakesDomainFromTheUserName() {
        MainActivity activity = TestSupportFragments.launchMain();
        // Picking a host from the LAN list opens the same server dialog with that host filled in
        // and the port field hidden.
        activity.getPathSelectListener().onPathSelected("127.0.0.1");
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("server") != null);
        AlertDialog dialog = (AlertDialog) ((ServerDialog) activity.getSupportFragmentManager().findFragmentByTag("server")).getDialog();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.server_host)).getText().toString());
        // no port for SMB, and an empty password is accepted
        assertEquals(View.GONE, dialog.findViewById(R.id.server_layout_port).getVisibility());
        // The domain prefix "WORKGROUP\" is stripped from the user, so the failure toast names
        // "alice", and the host appears without a port. Nothing is saved.
        fill(dialog, "127.0.0.1", "", "WORKGROUP\\alice", "");
        // no SMB server here: the failure names the user without its domain
        String message = context.getString(R.string.connection_failed_with_user, "127.0.0.1", "alice");
        TestSupportRemote.idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, context.getSharedPreferences("SMBPrefs", 0).getInt("count", 0));
    }
}
