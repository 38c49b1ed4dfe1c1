/*
 * Tests the SFTP location against an embedded SSHD server serving a temporary home folder. setUp
 * prepares the shared remote test state, writes the home with the text "hello sftp" and starts the
 * server on it; each test builds a profile for the server's port and drives the location through
 * TestSupportRemote's helpers. The tests cover saving a verified profile, a refused login, reading
 * a missing and an existing file, and a stopped server.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * SFTP (SftpFileSystem over JSch) against Apache MINA SSHD on 127.0.0.1: the profile is saved the
 * way the server dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpFileSystemTest {

    private File home;
    private SshServer server;

    @Before
    public void setUp() throws Exception {
        TestSupportRemote.setUp();
        // The text written here is what the tests later read back from /a.txt.
        home = TestSupportRemote.home("hello sftp");
        server = TestSupportRemote.sftpServer(home);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private StorageInfo profile(String password) {
        // Each profile points at the port the server was given in setUp; only the password changes
        // between tests.
        return TestSupportRemote.profile(server.getPort(), password, "my sftp");
    }

    @Test
    public void newProfileIsVerifiedSavedAndItsServerBrowsedAndEdited() throws Exception {
        TestSupportRemote.assertTriedAndSaved(StorageLocation.SFTP, profile("secret"), "SFTPPrefs");

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SFTP, 0);
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertTrue(connect.ok);
        // no initial path saved: the server's working directory
        assertEquals("/", connect.result);

        TestSupportRemote.assertEditedInHome(fs, "hello sftp", home);
    }

    @Test
    public void refusedLoginReportsHostPortAndUserAndSavesNothing() {
        // A wrong password is refused, and the failure carries the server's port.
        assertEquals(server.getPort(), TestSupportRemote.assertRefused(StorageLocation.SFTP, profile("wrong")).failedPort);
    }

    @Test
    public void missingPathIsAnEntryThatDoesNotExistAndOpeningItFails() throws Exception {
        FileSystem fs = TestSupportRemote.connected(StorageLocation.SFTP, profile("secret"));
        // A missing path still gives an entry; it only reports that it does not exist.
        FileEntry missing = fs.getEntry("/nothing.txt");
        assertFalse(missing.exists());
        try {
            fs.openInputStream(missing, 0).read();
            fail("read a missing file");
        } catch (Exception e) {
            // the server has no such file
        }
        // a partial read starts at the offset
        java.io.InputStream is = fs.openInputStream(fs.getEntry("/a.txt"), 6);
        byte[] buffer = new byte[16];
        assertEquals("sftp", new String(buffer, 0, is.read(buffer), StandardCharsets.UTF_8));
        is.close();
    }

    @Test
    public void unreachableServerGivesNetworkTimeoutException() throws Exception {
        FileSystem fs = TestSupportRemote.connected(StorageLocation.SFTP, profile("secret"));
        // Disconnecting first means the next call has to open a new session against the stopped
        // server.
        fs.disconnect();
        server.stop(true);
        try {
            fs.getEntry("/a.txt");
            fail("reached a stopped server");
        } catch (NetworkTimeoutException e) {
            // the session is opened again and refused
        }
    }
}
