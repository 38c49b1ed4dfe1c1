/*
 * Runs the WEBDAV location against a MockWebServer that TestSupportRemote builds over a home
 * folder. The forbidden list is passed to that server, so a test can make chosen paths answer 403.
 * The first test saves a profile, then connects and edits files in home. The second expects a
 * refused login to save nothing. The third checks how 404 and 403 answers turn into missing
 * entries and file exceptions, and that a read from an offset sends a Range header. lastGetRange
 * reads that header back from the requests the server has recorded.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * WebDAV (WebDavFileSystem over the DAV client) against a small WebDAV server made on
 * MockWebServer, serving a temp folder under "/dav" to the user alice: the profile is saved the way
 * the server dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFileSystemTest {

    private File home;
    private MockWebServer server;
    /**
     * The server holds this same list object, so paths added or cleared here take effect on its
     * next request.
     */
    private final List<String> forbidden = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupportRemote.setUp();
        home = TestSupportRemote.home("hello dav");
        server = TestSupportRemote.davServer(home, forbidden);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private StorageInfo profile(String password) {
        StorageInfo info = TestSupportRemote.profile(server.getPort(), password, "my dav");
        // Points the profile at /dav, the prefix the forbidden entries also carry.
        info.setDevicePath("/dav");
        return info;
    }

    @Test
    public void newProfileIsVerifiedSavedAndItsServerBrowsedAndEdited() throws Exception {
        TestSupportRemote.assertTriedAndSaved(StorageLocation.WEBDAV, profile("secret"), "WebDAVPrefs");

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.WEBDAV, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);

        // the folder itself is left out, and paths are relative to the initial path
        TestSupportRemote.assertEditedInHome(fs, "hello dav", home);
    }

    @Test
    public void refusedLoginReportsHostAndUserAndSavesNothing() {
        TestSupportRemote.assertRefused(StorageLocation.WEBDAV, profile("wrong"));
    }

    @Test
    public void statusCodesMapToMissingEntriesAndFileExceptions() throws Exception {
        FileSystem fs = TestSupportRemote.connected(StorageLocation.WEBDAV, profile("secret"));
        // 404 on a path: an entry that does not exist
        assertFalse(fs.getEntry("/nothing.txt").exists());
        // a partial read asks for a range
        InputStream is = fs.openInputStream(fs.getEntry("/a.txt"), 6);
        byte[] buffer = new byte[16];
        // The offset of 6 skips "hello " in "hello dav", leaving the 3 bytes "dav".
        assertEquals("dav", new String(buffer, 0, is.read(buffer), StandardCharsets.UTF_8));
        is.close();
        assertEquals("bytes=6-", lastGetRange());

        new File(home, "locked").mkdir();
        FileEntry locked = fs.getEntry("/locked");
        // The path is forbidden only after getEntry, so the entry itself is fetched while still
        // allowed.
        forbidden.add("/dav/locked");
        try {
            fs.listFiles(locked);
            fail("listed a forbidden folder");
        } catch (PermissionDeniedException e) {
            // 403
        }
        // Clearing the list and deleting the folder turns the next listing from a 403 into a 404.
        forbidden.clear();
        new File(home, "locked").delete();
        try {
            fs.listFiles(locked);
            fail("listed a deleted folder");
        } catch (OtherFileException e) {
            // 404
        }
    }

    private String lastGetRange() throws InterruptedException {
        String range = null;
        RecordedRequest r;
        // takeRequest with a zero timeout returns null once no request is queued, so the loop
        // drains every recorded request without blocking and keeps the Range of the last GET.
        while ((r = server.takeRequest(0, TimeUnit.SECONDS)) != null) {
            if ("GET".equals(r.getMethod())) {
                range = r.getHeader("Range");
            }
        }
        return range;
    }
}
