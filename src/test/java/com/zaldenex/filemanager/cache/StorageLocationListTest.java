/*
 * Builds the storage location list for the application context and checks the navigation order,
 * the bookmark roots, which slots are visible, and how display names with item counts are formed
 * and reset.
 */
package com.zaldenex.filemanager.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zaldenex.filemanager.StorageLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageLocationListTest {

    @Test
    public void theHomeLocationsComeWithTheirRootsNamesAndBadges() {
        Context context = RuntimeEnvironment.getApplication();
        StorageLocationList list = new StorageLocationList(context);
        // No USB drive is attached to this device.
        assertEquals(Arrays.asList(StorageLocation.MAINSTORAGE, StorageLocation.SDCARD, StorageLocation.DOWNLOAD,
                StorageLocation.IMAGE, StorageLocation.AUDIO, StorageLocation.VIDEO, StorageLocation.DOCUMENT,
                StorageLocation.APP, StorageLocation.NEW_FILES, StorageLocation.CLOUD, StorageLocation.REMOTE,
                StorageLocation.SERVER), list.getNavigationLocations());
        // The main storage bookmark points at the external storage directory, while FTP has no
        // bookmark and gives null.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                list.getBookmark(StorageLocation.MAINSTORAGE).getPath());
        assertEquals(null, list.getBookmark(StorageLocation.FTP));

        // Counts the visible slots and checks that each one is among the allowed locations. Ten
        // slots are visible on this test device.
        int visible = 0;
        for (int i = 0; i < list.getLocationCount(); i++) {
            if (list.isVisibleAt(i)) {
                visible++;
                assertTrue(Arrays.asList(StorageLocation.MAINSTORAGE, StorageLocation.SDCARD,
                        StorageLocation.DOWNLOAD, StorageLocation.APP, StorageLocation.CLOUD, StorageLocation.REMOTE,
                        StorageLocation.USBMOUNT, StorageLocation.USBSTORAGE, StorageLocation.USBVOLUME,
                        StorageLocation.RECYCLE_BIN).contains(list.getLocationAt(i)));
            }
        }
        assertEquals(10, visible);

        // A non-zero count is appended in parentheses to either name. With count 3, "Download"
        // reads "Download (3)" and "12 MB" reads "12 MB (3)". With count 0 nothing is appended,
        // and a null second name reads back as an empty string.
        list.setLocationNames(StorageLocation.DOWNLOAD, 3, "Download", "12 MB");
        assertEquals("Download (3)", list.getLocationName(StorageLocation.DOWNLOAD, false));
        assertEquals("12 MB (3)", list.getLocationName(StorageLocation.DOWNLOAD, true));
        list.setLocationNames(StorageLocation.APP, 0, "Apps", null);
        assertEquals("Apps", list.getLocationName(StorageLocation.APP, false));
        assertEquals("", list.getLocationName(StorageLocation.APP, true));
        // loadDefaults discards the names set above, so the download name reads back empty.
        list.loadDefaults();
        assertEquals("", list.getLocationName(StorageLocation.DOWNLOAD, false));
    }
}
