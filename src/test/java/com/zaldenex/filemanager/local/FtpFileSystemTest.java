/*
 * Tests FTP locations against an in-process Apache FtpServer whose home folder holds a file with
 * known text; setUp starts the server and records its port, and tearDown hands cleanup to
 * TestSupportRemote. Profiles are saved as the server dialog saves them and then used through
 * FileSystemRegistry, covering saving and browsing, a refused login, key allocation, a lost
 * server, search with thumbnails, and servers with unusual SYST answers.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;
import com.zaldenex.filemanager.listener.FileListCallback;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FTP (local.FileLocation) against Apache FtpServer on 127.0.0.1: the profile is saved the way
 * the server dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpFileSystemTest {

    private Context context;
    private File home;
    private FtpServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        home = TestSupportRemote.home("hello ftp");
        server = TestSupportRemote.ftpServer(home);
        port = TestSupportRemote.port(server);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    /**
     * Every profile points at the one test server under the description "my ftp"; only the
     * password changes, and the tests expect "secret" to be accepted and "wrong" to be refused.
     */
    private StorageInfo profile(String password) {
        return TestSupportRemote.profile(port, password, "my ftp");
    }

    @Test
    public void newProfileIsVerifiedSavedAndItsServerBrowsedAndEdited() throws Exception {
        TestSupportRemote.assertTriedAndSaved(StorageLocation.FTP, profile("secret"), "FTPPrefs");
        // The saved profile appears once among the remote storages.
        assertEquals(1, StorageProvider.getRemoteStorages(context).size());

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.FTP, 0);
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertTrue(connect.ok);
        // A connect reports "/" as the path it starts on.
        assertEquals("/", connect.result);

        TestSupportRemote.assertEditedInHome(fs, "hello ftp", home);
    }

    @Test
    public void refusedLoginReportsHostPortAndUserAndSavesNothing() {
        // A refused login reports the port it tried, and the helper also checks that nothing was
        // saved.
        assertEquals(port, TestSupportRemote.assertRefused(StorageLocation.FTP, profile("wrong")).failedPort);
    }

    @Test
    public void profilesAreAddedUnderNewKeysAndRemovedWithoutReusingTheirKey() {
        StorageProvider store = StorageProvider.getProvider(context, StorageLocation.FTP);
        TestSupportRemote.Saved first = new TestSupportRemote.Saved();
        TestSupportRemote.Saved second = new TestSupportRemote.Saved();
        // The key -100 asks for a new profile, and new keys are handed out in order from 0.
        store.openItem(-100, profile("secret"), first, false);
        store.openItem(-100, profile("secret"), second, false);
        assertEquals(0, first.key.intValue());
        assertEquals(1, second.key.intValue());

        // After key 0 is released only key 1 is left, and the next new profile gets 2, so freed
        // keys are not reused.
        store.releaseItem(0);
        List<VolumeInfo> volumes = store.getVolumes();
        assertEquals(1, volumes.size());
        assertEquals(1, volumes.get(0).getIndex());
        TestSupportRemote.Saved third = new TestSupportRemote.Saved();
        store.openItem(-100, profile("secret"), third, false);
        assertEquals(2, third.key.intValue());
        // an edit keeps its key and its password
        store.openItem(1, profile("other"), new TestSupportRemote.Saved(), false);
        assertEquals("other", store.getItem(1).getDescription());
        assertEquals(2, store.getVolumes().size());
        // a password that cannot be deciphered is taken as it is
        context.getSharedPreferences("FTPPrefs", 0).edit().putString("password_2", "plain").commit();
        assertEquals("plain", store.getItem(2).getDescription());
    }

    @Test
    public void lostServerGivesNetworkTimeoutException() throws Exception {
        FileSystem fs = TestSupportRemote.connected(StorageLocation.FTP, profile("secret"));
        // Stopping the server after a good connect kills the pooled connection and makes any new
        // one fail.
        server.stop();
        try {
            fs.listFiles(fs.getEntry("/"));
            fail("listed without a server");
        } catch (NetworkTimeoutException e) {
            // the pooled connection is dead and a new one is refused
        }
    }

    @Test
    public void searchWalksSubfoldersAndThumbnailsAreServedFromTheCacheCopy() throws Exception {
        // The photo sits two levels down, so the search must go into subfolders to find it.
        new File(home, "sub/deeper").mkdirs();
        Files.write(new File(home, "sub/deeper/photo.jpg").toPath(), new byte[] {1, 2, 3});
        FileSystem fs = TestSupportRemote.connected(StorageLocation.FTP, profile("secret"));

        final List<String> found = new ArrayList<String>();
        fs.search(fs.getEntry("/"), "photo", false, new FileListCallback() {
            @Override
            public void onItemsLoaded(List<FileEntry> items) {
                for (FileEntry e : items) {
                    found.add(e.getPath());
                }
            }

            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished() {
            }
        }, new com.zaldenex.filemanager.core.Cancellable() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        // The one match is reported by its path from the FTP root.
        assertEquals(Collections.singletonList("/sub/deeper/photo.jpg"), found);

        FileEntry photo = fs.getEntry("/sub/deeper/photo.jpg");
        String uri = fs.getThumbnailUri(photo);
        // The thumbnail URI is expected to carry the location key, 0 here, after the scheme.
        assertEquals("ftp://0/sub/deeper/photo.jpg", uri);
        InputStream is = fs.openThumbnailStream("ftp", "/sub/deeper/photo.jpg");
        byte[] buffer = new byte[8];
        // One read into the 8-byte buffer returns all three bytes of the photo.
        assertEquals(3, is.read(buffer));
        is.close();
        // After the thumbnail read, the entry's file object holds the full 3 bytes.
        assertEquals(3, photo.getFileObject().length());
    }

    @Test
    public void serversOfOddSystemTypesAreListedAsUnix() throws Exception {
        // Apache FtpServer lists in the UNIX format whatever its SYST answer says
        String[] systemTypes = {"WIN32 ftpdmin v. 0.96", "Freestyle FTPd 1.0", "MysteryOS 1.0"};
        // Each SYST answer gets its own server on a new port, stopped in finally so a failed check
        // does not leave it running.
        for (int i = 0; i < systemTypes.length; i++) {
            FtpServer odd = TestSupportRemote.ftpServer(home, systemTypes[i]);
            try {
                FileSystem fs = TestSupportRemote.connected(StorageLocation.FTP,
                        TestSupportRemote.profile(TestSupportRemote.port(odd), "secret", "my ftp"));
                List<FileEntry> root = fs.listFiles(fs.getEntry("/"));
                // The message names the system type whose listing failed.
                assertEquals(systemTypes[i], 1, root.size());
                assertEquals(systemTypes[i], "a.txt", root.get(0).getName());
            } finally {
                odd.stop();
            }
        }
    }
}
