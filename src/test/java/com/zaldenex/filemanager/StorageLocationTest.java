/*
 * Checks the lookup of storage locations by id and by key, and their root paths, mount state and
 * display names on the test device. It also checks the predicates that sort locations into storage
 * roots, network protocols, metadata-cache users and storage analysis views. Each method is called
 * statically or on an enum constant, with no setup between calls.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location registry: ids and keys (as kept in uris and preferences), the storage roots as the
 * device reports them, and the names shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationTest {

    @Test
    public void locationsAreFoundByIdAndByKey() {
        // fromId is case-sensitive: "FTP" matches and "ftp" gives null.
        assertEquals(StorageLocation.FTP, StorageLocation.fromId("FTP"));
        assertNull(StorageLocation.fromId("ftp"));
        // An id can differ from the constant's name, as "main" does for MAINSTORAGE.
        assertEquals(StorageLocation.MAINSTORAGE, StorageLocation.fromId("main"));
        // A null id gives null rather than throwing.
        assertNull(StorageLocation.fromId(null));
        // Several locations share the key "local"; it names the file system root.
        assertEquals(StorageLocation.SYSTEM, StorageLocation.fromKey("local"));
        // The "dir_" form of a key resolves to the same location as the bare key.
        assertEquals(StorageLocation.SYSTEM, StorageLocation.fromKey("dir_local"));
        assertEquals(StorageLocation.SFTP, StorageLocation.fromKey("dir_sftp"));
        assertEquals(StorageLocation.USBSTORAGE, StorageLocation.fromKey("usb"));
        // An unknown key gives null.
        assertNull(StorageLocation.fromKey("nothing"));
    }

    @Test
    public void rootsNamesAndKindsOfLocations() {
        Context context = RuntimeEnvironment.getApplication();
        // The main storage root is the platform's external storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), StorageLocation.MAINSTORAGE.getRootPath());
        assertTrue(StorageLocation.MAINSTORAGE.isMounted());
        assertEquals(context.getString(R.string.location_mainstorage),
                StorageLocation.getDisplayName(context, StorageLocation.MAINSTORAGE, 0));
        // No SD card on this device: the second storage entry is the internal storage.
        assertFalse(StorageLocation.SDCARD.isMounted());
        assertEquals(R.string.location_internal_storage, StorageLocation.SDCARD.getNameResId());
        // An FTP account at index 1 has no name, so the result is null.
        assertNull(StorageLocation.getAccountName(context, StorageLocation.FTP, 1));

        assertTrue(StorageLocation.isStorageRoot(StorageLocation.DOWNLOAD));
        assertFalse(StorageLocation.isStorageRoot(StorageLocation.IMAGE));
        assertTrue(StorageLocation.isNetworkProtocol(StorageLocation.WEBDAV));
        assertFalse(StorageLocation.isNetworkProtocol(StorageLocation.DROPBOX));
        assertTrue(StorageLocation.supportsMetadataCache(StorageLocation.DROPBOX));
        assertFalse(StorageLocation.supportsMetadataCache(StorageLocation.ONEDRIVE));
        assertTrue(StorageLocation.isStorageAnalysis(StorageLocation.LARGE_FILES));
        // The STORAGE_ANALYSIS location itself is not counted by isStorageAnalysis, while
        // LARGE_FILES is.
        assertFalse(StorageLocation.isStorageAnalysis(StorageLocation.STORAGE_ANALYSIS));
    }
}
