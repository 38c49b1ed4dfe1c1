/*
 * Checks that FileSystemRegistry keeps one FileSystem per location and key, with a helper chosen
 * by location. It also checks that raw paths resolve to the file system of their storage, and that
 * locations without a provider and removals of anything but archive viewers are refused.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.zaldenex.filemanager.StorageLocation;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemRegistryTest {

    @Test
    public void oneFileSystemPerLocationAndKeyWithTheLocationsProvider() {
        FileSystem main = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        assertSame(main, FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0));
        // A different key gives a different instance even for the same location.
        assertNotSame(main, FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 1));
        assertTrue(main.getHelper() instanceof LocalFileHelper);
        assertEquals(StorageLocation.MAINSTORAGE, main.getLocation());
        // The key passed in is kept by the file system it creates.
        assertEquals(3, FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 3).getLocationKey());
        assertTrue(FileSystemRegistry.getOrCreate(StorageLocation.IMAGE, 0).getHelper() instanceof LibraryFileHelper);

        // A path finds the file system of its storage, with key 0.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
        assertSame(main, FileSystemRegistry.getForPath(path));
        assertSame(FileSystemRegistry.getOrCreate(StorageLocation.SYSTEM, 0), FileSystemRegistry.getForPath("/proc"));
        // A relative path with a trailing slash still resolves to main storage.
        assertSame(main, FileSystemRegistry.getForPath("not/normalized/"));
    }

    @Test
    public void locationsWithoutAProviderAndRemovalsOtherThanArchivesAreRefused() throws Exception {
        try {
            FileSystemRegistry.getOrCreate(StorageLocation.HOME, 0);
            fail("home has no provider");
        } catch (RuntimeException e) {
            // Unsupported locations fail with a RuntimeException carrying this exact message.
            assertEquals("Not reachable : Not supported location", e.getMessage());
        }
        try {
            // The refusal comes as junit's AssertionFailedError, not as an ordinary exception.
            FileSystemRegistry.remove(StorageLocation.MAINSTORAGE, 0);
            fail("only archives are removed");
        } catch (AssertionFailedError e) {
            // refused
        }
        FileSystem archive = FileSystemRegistry.getOrCreate(StorageLocation.ARCHIVE_VIEWER, 99);
        FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, 99);
        // After a removal the registry builds a new instance instead of returning the old one.
        assertNotSame(archive, FileSystemRegistry.getOrCreate(StorageLocation.ARCHIVE_VIEWER, 99));
        // The removal here drops the instance that the previous check just created.
        FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, 99);
    }
}
