package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.exception.FileException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SMB (SmbFileSystem) up to the connection: no SMB server runs here, so the logon to 127.0.0.1
 * (SMB2 first, then SMB1) is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbFileSystemTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private static StorageInfo profile() {
        StorageInfo info = new StorageInfo();
        info.setName("");
        info.setPath("127.0.0.1");
        info.setLabel("alice");
        info.setDescription("secret");
        info.setDevicePath("/share");
        info.setMountPath("my lan");
        return info;
    }

    @Test
    public void savedShareCannotConnectWithoutAServerAndStaysUnusable() throws Exception {
        TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.SMB).openItem(-100, profile(), saved, false);
        assertEquals(0, saved.key.intValue());
        assertNotEquals("secret", context.getSharedPreferences("SMBPrefs", 0).getString("password_0", null));
        assertEquals("my lan", StorageProvider.getRemoteStorages(context).get(0).getTitle());
        assertEquals("secret", StorageProvider.getProvider(context, StorageLocation.SMB).getItem(0).getDescription());

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SMB, 0);
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertTrue(connect.connecting);
        assertFalse(connect.ok);
        // the initial path still comes back, normalized, for the screen to show
        assertEquals("/share", connect.result);
        assertFalse(fs.isConnected());
        try {
            fs.getEntry("/share");
            fail("an entry without a connection");
        } catch (FileException e) {
            // not connected to server
        }
    }

    @Test
    public void verifiedNewShareReportsTheHostAndUserAndIsNotSaved() {
        final TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageInfo info = profile();
        info.setName("WORKGROUP");
        StorageProvider.getProvider(context, StorageLocation.SMB).openItem(-100, info, saved, true);
        TestSupportRemote.idleUntil(() -> saved.failedHost != null);
        assertEquals("127.0.0.1", saved.failedHost);
        assertEquals(0, saved.failedPort);
        assertEquals("alice", saved.failedUser);
        assertEquals(null, saved.key);
        assertTrue(StorageProvider.getRemoteStorages(context).isEmpty());
    }
}
