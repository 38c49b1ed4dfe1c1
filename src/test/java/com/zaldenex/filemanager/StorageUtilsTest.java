/*
 * Checks StorageUtils against Robolectric's shadowed Environment. It covers the primary volume's
 * status, texts and type as its media state and removable flag change, the size and usage
 * thresholds, and USB path detection with a custom folder. Each state change is followed by
 * getPrimaryStorage() before status texts are read. Every test starts and ends with main storage
 * mounted and not removable, and the static USB fields are saved and restored around it.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Volume state of main storage (read from Environment, refreshed when the media state changes),
 * the status texts, the storage type, the size thresholds and the USB paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    /**
     * Read once when the test instance is made, so remount() restores the same directory the tests
     * change.
     */
    private final File primary = Environment.getExternalStorageDirectory();
    private Object usbDetected;
    private Object customUsbPath;

    @Before
    public void keepUsbState() {
        // These static fields outlive a test, and setCustomUsbPath changes them, so their values
        // are saved here for remount().
        usbDetected = ReflectionHelpers.getStaticField(StorageUtils.class, "usbDetected");
        customUsbPath = ReflectionHelpers.getStaticField(StorageUtils.class, "customUsbPath");
    }

    @After
    public void remount() {
        // Clears the removable flag before remounting; otherwise the next test would start with
        // main storage as a removable card.
        ShadowEnvironment.setExternalStorageRemovable(primary, false);
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        // Re-reads the volume so that StorageUtils sees the restored mounted state before the next
        // test runs.
        StorageUtils.getPrimaryStorage();
        ReflectionHelpers.setStaticField(StorageUtils.class, "usbDetected", usbDetected);
        ReflectionHelpers.setStaticField(StorageUtils.class, "customUsbPath", customUsbPath);
    }

    @Test
    public void primaryVolumeFollowsTheMediaState() {
        Context context = RuntimeEnvironment.getApplication();
        StorageUtils.VolumeInfo info = StorageUtils.getPrimaryStorage();
        assertEquals(primary, info.path);
        // In this test, mounted storage reads as status 2 and shared storage as status 3.
        assertEquals(2, info.status);
        assertFalse(info.removable);
        assertTrue(StorageUtils.isPrimaryMounted());
        assertEquals(primary.getAbsolutePath(), StorageUtils.getPrimaryPath());
        // Indices used below: 0 for fixed and mounted, 5 for fixed and shared, 4 for removable and
        // shared, 3 for removable and mounted.
        String[] types = context.getResources().getStringArray(R.array.dev_settings_sdcard_type_string);
        assertEquals(1, StorageUtils.getSecondaryStatus());
        assertEquals(types[0], StorageUtils.getStorageTypeName(context));

        // Shared over USB: a change of state is seen on the next read.
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_SHARED);
        info = StorageUtils.getPrimaryStorage();
        assertEquals(3, info.status);
        assertFalse(StorageUtils.isPrimaryMounted());
        assertEquals(context.getString(R.string.usb_storage_used_as_mass_storage),
                StorageUtils.getPrimaryStatusMessage(context));
        assertEquals(types[5], StorageUtils.getStorageTypeName(context));

        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_REMOVED);
        // The read after the state change is needed before the status message reflects the removed
        // state.
        StorageUtils.getPrimaryStorage();
        assertEquals(context.getString(R.string.usb_storage_no_mount), StorageUtils.getPrimaryStatusMessage(context));

        // A removable main storage (an SD card as main storage) has the SD card texts and types.
        ShadowEnvironment.setExternalStorageRemovable(primary, true);
        // Sets the state back to shared after the removed state, so only the removable flag
        // differs from the earlier shared case.
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_SHARED);
        assertTrue(StorageUtils.getPrimaryStorage().removable);
        assertEquals(context.getString(R.string.sdcard_used_as_mass_storage),
                StorageUtils.getPrimaryStatusMessage(context));
        assertEquals(types[4], StorageUtils.getStorageTypeName(context));
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        StorageUtils.getPrimaryStorage();
        assertEquals(types[3], StorageUtils.getStorageTypeName(context));
    }

    @Test
    public void sizeThresholds() {
        long mib = 1024L * 1024;
        // At 64 GiB total, 500 MiB + 1 is over the limit and exactly 500 MiB is not, so the
        // comparison is strict.
        assertTrue(StorageUtils.isSizeOverThreshold(500 * mib + 1, 64 * 1024 * mib));
        assertFalse(StorageUtils.isSizeOverThreshold(500 * mib, 64 * 1024 * mib));
        // Just below 1 GiB total, the limit is 150 MiB. At exactly 1 GiB that limit no longer
        // applies.
        assertTrue(StorageUtils.isSizeOverThreshold(150 * mib + 1, 1024 * mib - 1));
        assertFalse(StorageUtils.isSizeOverThreshold(150 * mib + 1, 1024 * mib));
        assertFalse(StorageUtils.isSizeOverThreshold(150 * mib, 512 * mib));
        // isLargeSize is also strict: 50 MiB is not large, and one byte more is.
        assertTrue(StorageUtils.isLargeSize(50 * mib + 1));
        assertFalse(StorageUtils.isLargeSize(50 * mib));
    }

    @Test
    public void usageOverTheUsersThresholdIsSeenOnStorageRoots() {
        Context context = RuntimeEnvironment.getApplication();
        // Any disk holding the test files is more than 0 % used, and never more than 100 %.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_full_threshold", "0").commit();
        // The preference is stored as a string and parsed into the percent.
        assertEquals(0, StorageUtils.getWarningPercent(context));
        assertTrue(StorageUtils.isOverUsageThreshold(context, StorageLocation.MAINSTORAGE));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_full_threshold", "100").commit();
        assertFalse(StorageUtils.isOverUsageThreshold(context, StorageLocation.MAINSTORAGE));
        // Not a number: the default 97 applies.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_full_threshold", "x").commit();
        assertEquals(97, StorageUtils.getWarningPercent(context));
    }

    @Test
    public void usbPathsAndACustomUsbFolder() {
        // Both upper-case "USB1" and lower-case "usbdisk" match, while the emulated internal path
        // does not.
        assertTrue(StorageUtils.isUsbPath("/storage/USB1"));
        assertTrue(StorageUtils.isUsbPath("/mnt/media/usbdisk/x"));
        assertFalse(StorageUtils.isUsbPath("/storage/emulated/0"));

        // Deleted and made again, so the folder is empty even if an earlier run left files in it.
        File usb = TestSupportFragments.mainStorageFolder("usb-custom");
        StorageUtils.setCustomUsbPath("");
        StorageUtils.setCustomUsbPath(usb.getAbsolutePath());
        // Once an existing folder is set as the custom path, USB storage is reported and that
        // folder is returned as usable.
        assertTrue(StorageUtils.hasUsbStorage());
        assertEquals(usb, StorageUtils.findUsableUsbDirectory());
    }
}
