/*
 * Drives the remote-location screens under Robolectric. Each test saves a server profile through
 * save, launches MainActivity and opens the saved location from the REMOTE group. It then idles
 * the main looper until the expected toast, listing or fragment removal appears. setUp prepares
 * the remote test support before every test, and tearDown closes the activity so each test starts
 * from a fresh MainActivity.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The LAN (SMB), SFTP and WebDAV screens opened from a saved server: SFTP on Apache MINA SSHD and
 * WebDAV on MockWebServer, both on 127.0.0.1; no SMB server runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLocationFragmentsTest {

    /**
     * Application context, used only to build the expected toast text from string resources.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    /**
     * Builds a profile with the fixed password "secret" and the given port and display name, sets
     * its device path, and stores it under the given location; the SFTP test passes null for the
     * path.
     */
    private static void save(StorageLocation location, int port, String path, String name) {
        StorageInfo info = TestSupportRemote.profile(port, "secret", name);
        info.setDevicePath(path);
        TestSupportRemote.save(location, info);
    }

    @Test
    public void lanShareWithoutServerShowsTheFailureAndCloses() {
        // Port 0 with no SMB server behind it makes the connection fail, which is the case under
        // test.
        save(StorageLocation.SMB, 0, "/share", "nas");
        MainActivity activity = TestSupportFragments.launchMain();
        TestSupportRemote.open(activity, StorageLocation.SMB, StorageLocation.REMOTE);
        String failed = context.getString(R.string.connection_failed, "nas");
        // Both conditions are polled rather than asserted once because the failed connection is
        // reported asynchronously.
        TestSupportRemote.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the fragment tagged "SMB:0" must leave the fragment manager.
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("SMB:0") == null);
    }

    @Test
    public void sftpServerShowsItsFilesUnderTheServerName() throws Exception {
        // The profile takes whatever port the started SFTP server reports, so no fixed port is
        // needed.
        save(StorageLocation.SFTP, TestSupportRemote.sftpServer(TestSupportRemote.home("hello sftp")).getPort(), null, "my sftp");
        MainActivity activity = TestSupportFragments.launchMain();
        TestSupportRemote.open(activity, StorageLocation.SFTP, StorageLocation.REMOTE);
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.SFTP, "a.txt"));
        // The action bar title is the saved profile name, not the host or the path.
        assertEquals("my sftp", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void webDavServerShowsItsFilesUnderTheServerName() throws Exception {
        MockWebServer server = TestSupportRemote.davServer(TestSupportRemote.home("hello dav"), Collections.<String>emptyList());
        // The WebDAV profile points at the mock server's port with "/dav" as its device path.
        save(StorageLocation.WEBDAV, server.getPort(), "/dav", "my dav");
        MainActivity activity = TestSupportFragments.launchMain();
        TestSupportRemote.open(activity, StorageLocation.WEBDAV, StorageLocation.REMOTE);
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.WEBDAV, "a.txt"));
        assertEquals("my dav", activity.getSupportActionBar().getTitle());
    }
}
