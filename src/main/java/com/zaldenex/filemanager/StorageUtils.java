/*
 * Detects the device's primary, secondary and USB storage volumes and caches each as a VolumeInfo,
 * with helpers for app directories, size thresholds and USB path probing. Public getters fill the
 * caches lazily. refreshStorage rebuilds the primary and secondary records together whenever
 * either is missing or has changed, and refreshUsbStatus rebuilds the USB record. Lookups that
 * differ by platform level go to StorageHelper and are chosen by SDK level. The caches are static
 * fields shared by all callers, so a refresh replaces objects that earlier callers may still hold.
 */
package com.zaldenex.filemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.user.AppPreferences;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.util.StorageHelper;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Logger;

import junit.framework.Assert;

public class StorageUtils {

    private static final Logger log = LogUtils.getClassLogger(StorageUtils.class);

    /**
     * Fixed mount points that detectUsbStorage and findUsableUsbDirectory try in this order, and
     * only when AppUtils enables mnt scanning.
     */
    public static String[] usbMountPaths = new String[] {
            "/mnt/usb_storage/USB_DISK0",
            "/mnt/usb/sda1",
            "/mnt/usbhost/Storage01"
            };

    /**
     * OTG mount points that both USB probes try first, whatever the mnt scanning setting.
     */
    public static String[] usbOtgPaths = new String[] {
            "/storage/usbotg/usbotg-sda1",
            "/storage/usb_storage/usbotg-sda1",
            "/storage/removable/usbdisk"
    };

    /**
     * Cached records, null until first built; refreshStorage always replaces primaryStatus and
     * secondaryStatus together, while refreshUsbStatus replaces usbStatus on its own.
     */
    private static VolumeInfo usbStatus;

    private static VolumeInfo primaryStatus;

    private static VolumeInfo secondaryStatus;

    /**
     * Null means no probe has run yet; once it is set, hasUsbStorage keeps returning it, and only
     * setCustomUsbPath can change it later, and only to true.
     */
    private static Boolean usbDetected;

    /**
     * Set only through setCustomUsbPath; findUsableUsbDirectory tries it after scanning /storage.
     */
    private static String customUsbPath;

    public static String getStorageTypeName(Context context) {

        // A missing cache of either kind triggers a full refresh, which fills both.
        if (secondaryStatus == null || primaryStatus == null) {
            refreshStorage();
        }

        String[] names = context.getResources().getStringArray(R.array.dev_settings_sdcard_type_string);

        // Only status 1 is refined from the primary volume, and names is indexed from type 1. For
        // example, a secondary status of 1 with a removable, mounted primary becomes 4 and reads
        // names[3], while a non-removable, mounted primary leaves it at 1 and reads names[0].
        int type = secondaryStatus.status;

        if (type == 1) {
            if (primaryStatus.removable) {
                if (primaryStatus.status == 2) {
                    type = 4;
                } else {
                    type = 5;
                }
            } else {
                if (primaryStatus.status != 2) {
                    type = 6;
                }
            }
        }

        return names[type -1];
    }

    /**
     * @return the information about primary storage
     */
    public final static VolumeInfo getPrimaryStorage() {
        // A detected state change rebuilds both records, so the secondary record is replaced as
        // well.
        if (isPrimaryStatusChanged()) {
            if (primaryStatus != null) {
                log.fine("PRIMARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return primaryStatus;
    }

    /**
     * @return the secondary storage information.
     */
    public final static VolumeInfo getSecondaryStorage() {
        // Refreshes when either the volume state or the freshly detected secondary status differs
        // from the cached record.
        if (isSecondaryStatusChanged()) {
            if (secondaryStatus != null) {
                log.fine("SECONDARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return secondaryStatus;
    }


    /**
     * Unlike getSecondaryStorage, this builds the cache only when it is missing and never checks
     * for changes; getSecondaryPath and isPrimaryMounted behave the same way.
     */
    public final static int getSecondaryStatus() {
        if (secondaryStatus == null) {
            refreshStorage();
        }
        return secondaryStatus.status;
    }

    /**
     * @return null if there is no secondary root path
     */
    public final static String getSecondaryPath() {
        if (secondaryStatus == null)
            refreshStorage();

        if (secondaryStatus.path != null) {
            return secondaryStatus.path.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns a status code from the StorageHelper method for the running SDK level;
     * refreshStorage stores it unchanged, and isSecondaryStatusChanged calls this again to compare
     * against it.
     */
    private static final int detectSecondaryState() {
        if (Build.VERSION.SDK_INT >= 24) {
            return StorageHelper.getSecondaryStatusApi24();
        } else if (Build.VERSION.SDK_INT >= 23) {
            return StorageHelper.getSecondaryStatusApi23();
        } else if (Build.VERSION.SDK_INT >= 21) {
            return StorageHelper.getSecondaryStatusApi21();
        } else if (Build.VERSION.SDK_INT >= 19) {
            return StorageHelper.getSecondaryStatusApi19();
        } else {
            return  StorageHelper.getSecondaryStatusLegacy();
        }
    }

    /**
     * Uses the same SDK bands as detectSecondaryState; a null result makes refreshStorage record
     * no secondary path.
     */
    private static final String getSecondaryRootPath() {
        if (Build.VERSION.SDK_INT >= 24) {
            return StorageHelper.getSecondaryPathApi24();
        } else if (Build.VERSION.SDK_INT >= 23) {
            return StorageHelper.getSecondaryPathApi23();
        } else if (Build.VERSION.SDK_INT >= 21) {
            return StorageHelper.getSecondaryPathApi21();
        } else if (Build.VERSION.SDK_INT >= 19) {
            return StorageHelper.getSecondaryPathApi19(null);
        } else {
            return StorageHelper.getSecondaryPathLegacy();
        }
    }

    public final static String getPrimaryPath() {
        if (primaryStatus == null)
            refreshStorage();

        String path;
        // When no primary directory was found, the path falls back to the filesystem root and the
        // failure is reported with whatever StorageHelper returns now, so callers always get a
        // non-null path.
        if (primaryStatus.path != null) {
            path = primaryStatus.path.getAbsolutePath();
        } else {
            path = "/";
            File primaryDir = StorageHelper.getPrimaryStorageDir();
            CrashReporter.getInstance().error("GET MAIN STORAGE PATH FAILED")
                    .detail(primaryDir != null ? primaryDir.getAbsolutePath() : "null").send();
        }
        return path;
    }

    /**
     * Builds fresh primaryStatus and secondaryStatus objects. The primary status is 1 when its
     * directory is missing, 2 when its state is MEDIA_MOUNTED and 3 otherwise.
     */
    private static final void refreshStorage() {
        int mainstate;

        File removableMain = StorageHelper.getPrimaryStorageDir();
        int mainstatus;
        String mainVolumeState= "unknown";
        boolean mainremovable = false;
        int secondarystatus;

        String secondarypath = null;
        File removableSecondary = null;
        String secondaryState = "unknown";
        boolean secondaryremovable = false;
        boolean secondarywritable = false;

        // SECONDARY

        boolean secondaryDetectedByDefaultDirs = false;
        if (!secondaryDetectedByDefaultDirs) {
            // The secondary status and root path come from the SDK-specific lookups.
            secondarystatus = detectSecondaryState();
            String path = getSecondaryRootPath();
            if (path != null) {
                removableSecondary = new File(path);
            }
        } else {
            secondarystatus = 1;
        }

        // Removable check

        if (removableMain != null) {
            // From API 21 the state and removability are queried for this exact directory; older
            // levels can only report on the default external storage.
            if (Build.VERSION.SDK_INT >= 21) {
                mainVolumeState = Environment.getExternalStorageState(removableMain);
                try {
                    mainremovable = Environment.isExternalStorageRemovable(removableMain);
                } catch (IllegalArgumentException e) {
                    // A directory that the platform does not recognise as a storage volume raises
                    // IllegalArgumentException and is treated as non-removable.
                    mainremovable = false;
                }
            } else {
                mainVolumeState = Environment.getExternalStorageState();
                try {
                    mainremovable = Environment.isExternalStorageRemovable();
                } catch (IllegalArgumentException e) {
                    // Below API 21 the failure is also reported silently, with the state and path,
                    // before the volume defaults to non-removable.
                    CrashReporter.getInstance().silent()
                            .error("RefreshStorage 2 isExternalStorageRemovable")
                            .detail(mainVolumeState + ":" +
                                    removableMain.getAbsolutePath()).send();
                    mainremovable = false;
                }
            }
            // Only MEDIA_MOUNTED counts as mounted (2); read-only, shared and every other state
            // map to 3.
            if (Environment.MEDIA_MOUNTED.equals(mainVolumeState)) {
                mainstate = 2;
            } else {
                mainstate = 3;
            }
        } else {
            // With no primary directory the status is 1 and the state stays unknown. From API 21,
            // isPrimaryStatusChanged also yields unknown for a null path, so this case does not
            // cause a refresh on every call.
            CrashReporter.getInstance().error("MAIN STORAGE NOT DETECTED!!!!").send();
            mainstate = 1;
        }

        if (removableSecondary != null) {
            secondarypath = removableSecondary.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= 21) {
                secondaryState = Environment.getExternalStorageState(removableSecondary);
                try {
                    secondaryremovable = Environment.isExternalStorageRemovable(removableSecondary);
                } catch (IllegalArgumentException e) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        String extsdcards = System.getenv("SECONDARY_STORAGE");
                    }
                    // When the platform rejects the path, isSecondaryExternal decides removability
                    // from the path itself.
                    secondaryremovable = isSecondaryExternal(secondarypath);
                }
            } else {
                secondaryremovable = isSecondaryExternal(secondarypath);
            }
            // From API 21 the secondary volume is marked writable only when it is an emulated path
            // that exists as a directory and passes both canWrite and FileUtils.isDirWritable.
            // Below API 21 it is always marked writable.
            if (Build.VERSION.SDK_INT >= 21) {
                if (StorageHelper.isEmulatedPath(secondarypath) &&
                        removableSecondary.canWrite() && removableSecondary.exists() &&
                        removableSecondary.isDirectory() && FileUtils.isDirWritable(secondarypath)) {
                    secondarywritable = true;
                }
            } else {
                secondarywritable = true;
            }
        } else {
            // Without a secondary path, removability is taken as the opposite of the primary's.
            secondaryremovable = !mainremovable;
        }

        mainstatus = mainstate;

        primaryStatus = new VolumeInfo();
        primaryStatus.path = removableMain;
        primaryStatus.status = mainstatus;
        primaryStatus.removable = mainremovable;
        primaryStatus.state = mainVolumeState;
        // The primary record is always marked writable, whatever its state.
        primaryStatus.writable = true;

        secondaryStatus = new VolumeInfo();
        secondaryStatus.path = removableSecondary;
        secondaryStatus.status = secondarystatus;
        secondaryStatus.removable = secondaryremovable;
        secondaryStatus.state = secondaryState;
        secondaryStatus.writable = secondarywritable;

        log.fine("SecondaryStorageStatus:" + secondaryStatus.status);
        log.fine("SecondaryStorageRemovable:" + secondaryStatus.removable);
        log.fine("SecondaryStorageState:" + secondaryStatus.state);
    }

    /**
     * Returns false for emulated paths and for /storage/sdcard0 when it matches
     * /storage/emulated/0; every other path counts as external.
     */
    private static final boolean isSecondaryExternal(String path) {
        if (StorageHelper.isEmulatedPath(path)) {
            return false;
        }
        // /storage/sdcard0 may be the internal storage itself
        if ("/storage/sdcard0".equals(path)) {
            File internalSdcard0 = new File("/storage/emulated/0");
            File sdcard0 = new File(path);

            File internalAppDir = new File(internalSdcard0, "Android");
            File sdcard0AppDir = new File(sdcard0, "Android");

            // Matching modification times on both roots and both Android subdirectories mean the
            // two paths show the same storage. If /storage/emulated/0 does not exist, the path
            // counts as external.
            if (internalSdcard0.exists() &&
                    internalSdcard0.lastModified() == sdcard0.lastModified() &&
                    internalAppDir.lastModified() == sdcard0AppDir.lastModified()) {
                CrashReporter.getInstance()
                        .event("Secondary storage is internal sdcard0").send();
                return false;
            }
        }

        return true;
    }

    /**
     * From API 21 this queries the cached path, and a null path gives unknown; below API 21 it
     * reads the default external storage state and compares that with the cached state.
     */
    private final static boolean isPrimaryStatusChanged() {
        if (primaryStatus == null) {
            return true;
        }
        String state = "unknown";

        if (Build.VERSION.SDK_INT >= 21) {
            if (primaryStatus.path != null) {
                state = Environment.getExternalStorageState(primaryStatus.path);
            }
        } else {
            state = Environment.getExternalStorageState();
       }

        return !primaryStatus.state.equals(state);
    }

    private final static boolean isSecondaryStatusChanged() {
        if (secondaryStatus == null) {
            return true;
        }

        String state = "unknown";
        if (Build.VERSION.SDK_INT >= 21) {
            if (secondaryStatus.path != null) {
                state = Environment.getExternalStorageState(secondaryStatus.path);
            }
        }

        // Below API 21 the current state stays unknown. Because a change in detectSecondaryState
        // also counts, every call repeats the SDK-specific detection.
        boolean status =  !secondaryStatus.state.equals(state) || secondaryStatus.status != detectSecondaryState();

        return status;
    }

    /**
     * Returns null instead of passing on any of the three caught exceptions, which lets
     * getAppCacheDir fall back to internal storage.
     */
    private static File getExternalCacheDirSafe(Context context) {
        try {
            return context.getExternalCacheDir();
        } catch (NullPointerException e) {
            // ignored
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        } catch (SecurityException e) {
            // ignored
        }
        return null;
    }

    /**
     * Follows the same pattern for the external files directory; the null argument asks for its
     * top-level directory.
     */
    private static File getExternalFilesDirSafe(Context context) {
        try {
            return context.getExternalFilesDir(null);
        } catch (NullPointerException e) {
            // ignored
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        } catch (SecurityException e) {
            // ignored
        }
        return null;
    }

    /**
     * Prefers external app storage and falls back to the internal files directory when the
     * external one is null or throws.
     */
    public final static File getAppFilesDir(Context context) {
        File path = getExternalFilesDirSafe(context);
        if (path == null) {
            path = context.getFilesDir();
        }
        return path;
    }

    /**
     * Uses the same fallback order as getAppFilesDir, applied to the cache directory.
     */
    public final static File getAppCacheDir(Context context) {
        File path = getExternalCacheDirSafe(context);
        if (path == null) {
            path = context.getCacheDir();
        }
        return path;
    }

    /**
     * Unlike getAppCacheDir, this returns null instead of falling back to internal storage.
     */
    public final static File getExternalCacheDir(Context context) {
        return getExternalCacheDirSafe(context);
    }


    /**
     * True only for status 2, which refreshStorage sets when the primary state is MEDIA_MOUNTED.
     */
    public final static boolean isPrimaryMounted() {
        if (primaryStatus == null) {
            refreshStorage();
        }
        return primaryStatus.status == 2;
    }

    /**
     * Chooses one of four messages, first by whether the primary is removable and then by whether
     * its state is MEDIA_SHARED; any other state gets the not-mounted message for that kind.
     */
    public final static String getPrimaryStatusMessage(Context context) {
        if (primaryStatus == null) {
            refreshStorage();
        }
        String state = primaryStatus.state;
        String message;
        if (primaryStatus.removable) {
            if (Environment.MEDIA_SHARED.equals(state)) {
                message = context.getString(R.string.sdcard_used_as_mass_storage);
            } else {
                message = context.getString(R.string.no_sdcard);
            }
        } else {
            if (Environment.MEDIA_SHARED.equals(state)) {
                message = context.getString(R.string.usb_storage_used_as_mass_storage);
            } else {
                message = context.getString(R.string.usb_storage_no_mount);
            }
            
        }
        return message;
    }

    /**
     * A case-insensitive substring test, so /storage/USBdisk and /mnt/usbhost both match; the path
     * must not be null.
     */
    public static boolean isUsbPath(String path) {
        return path.toLowerCase().contains("usb");
    }

    /**
     * The probe runs only once, so this method never notices a device attached or removed later.
     */
    public static boolean hasUsbStorage() {
        if (usbDetected == null) {
            usbDetected = detectUsbStorage();
        }
        return usbDetected;
    }

    /**
     * Null or empty paths are ignored, so this can set a path and mark USB as present but can
     * never clear either.
     */
    public static void setCustomUsbPath(String usbPath) {
        if (!TextUtils.isEmpty(usbPath)) {
            customUsbPath = usbPath;
            usbDetected = true;
        }
    }

    /**
     * Always false when AppUtils.isUsbVolumeSupported() is true; getUsbStorage reads the volume there
     * instead. Otherwise the order is: OTG paths, /storage entries, then /mnt paths and entries
     * only if mnt scanning is on. Only existence is tested.
     */
    private static boolean detectUsbStorage() {

        if (AppUtils.isUsbVolumeSupported()) {
            return false;
        }

        for (String path : usbOtgPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        // The loop below returns true on the first entry, so any /storage entry whose path
        // contains usb is enough.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return isUsbPath(pathname.getAbsolutePath());
            }
        };

        // listFiles returns null when the directory is missing or unreadable; that counts as no
        // match.
        File[] files = new File("/storage").listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                return true;
            }
        }

        if (!AppUtils.isMntUsbScanEnabled()) {
            return false;
        }

        for (String path : usbMountPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        files = new File("/mnt").listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first candidate that can be both read and written. The order is the OTG paths,
     * then /storage entries containing usb, then the custom path, then (only with mnt scanning on)
     * the fixed /mnt paths and /mnt entries. Returns null when nothing qualifies.
     */
    public static File findUsableUsbDirectory() {
        // OTG

        for (String path : usbOtgPaths) {
            File dir = new File(path);
            if (dir.canWrite() && dir.canRead()) {
                return dir;
            }
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return isUsbPath(pathname.getAbsolutePath())
                        && pathname.canWrite() && pathname.canRead();
            }
        };

        // Returns whichever matching entry listFiles yields first; File.listFiles does not
        // guarantee any order.
        File[] files = new File("/storage").listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                return f;
            }
        }

        if (customUsbPath != null) {
            File dir = new File(customUsbPath);
            if (dir.canWrite() && dir.canRead()) {
                return dir;
            }
        }

        if (!AppUtils.isMntUsbScanEnabled()) {
            return null;
        }

        for (String path : usbMountPaths) {
            File dir = new File(path);
            if (dir.canWrite() && dir.canRead()) {
                return dir;
            }
        }

        files = new File("/mnt").listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                return f;
            }
        }

        return null;
    }

    /**
     * Both warning-percent getters read the same stored threshold.
     */
    public static int getWarningPercent(Context context) {
        return AppPreferences.getStorageFullThreshold(context);
    }

    public static int getWarningPercentSetting(Context context) {
        return AppPreferences.getStorageFullThreshold(context);
    }

    /**
     * Sizes are in bytes. Anything over 500 MiB counts, and over 150 MiB counts only on volumes
     * under 1 GiB. For example, 200 MiB is over the threshold on a 512 MiB volume but not on a 2
     * GiB one.
     */
    public static boolean isSizeOverThreshold(long size, long capacity) {
        return size > 524288000L
                || (size > 157286400L && capacity < 1073741824L);
    }

    /**
     * True above 50 MiB.
     */
    public static boolean isLargeSize(long size) {
        return size > 52428800L;
    }

    /**
     * Compares the used percentage of the location's root volume with the stored threshold.
     */
    public static boolean isOverUsageThreshold(Context context, StorageLocation location) {
        return isUsageOverPercent(location, getWarningPercentSetting(context));
    }

    private static boolean isUsageOverPercent(StorageLocation location, int limit) {
        // Only storage root locations are accepted; for any other the assertion throws.
        Assert.assertTrue(StorageLocation.isStorageRoot(location));

        boolean result = false;
        String path = location.getRootPath();
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            long total = file.getTotalSpace();
            // Used space is total minus usable space. For example, 64 GiB total with 4 GiB usable
            // gives 93.75%, which is over a limit of 90. An empty root path leaves the result
            // false.
            float percent = (float) (total - file.getUsableSpace()) / total * 100.0f;
            if (percent > limit) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Defaults to 97 when the primary directory is missing or reports zero capacity. Otherwise it
     * is 95 up to 8 GiB, 96 up to 16 GiB, 97 up to 32 GiB and 98 above, so a 12 GiB volume yields
     * 96.
     */
    public static int getSizeBasedPercent() {
        int value = 97;
        File path = StorageHelper.getPrimaryStorageDir();
        if (path != null) {
            long total = path.getTotalSpace();
            if (total != 0) {
                if (total <= 8L * 1024 * 1024 * 1024) {
                    value = 95;
                } else if (total <= 16L * 1024 * 1024 * 1024) {
                    value = 96;
                } else if (total <= 32L * 1024 * 1024 * 1024) {
                    value = 97;
                } else {
                    value = 98;
                }
            }
        }
        return value;
    }

    /**
     * A missing record or a missing path always counts as changed, so getUsbStorage rebuilds the
     * record on every call until a USB root is found.
     */
    private static boolean isUsbStatusChanged() {
        if (usbStatus == null) {
            return true;
        }
        if(usbStatus.path == null) {
            return true;
        }

        String state = "unknown";
        if (AppUtils.isUsbVolumeSupported()) {
            if (usbStatus.path != null) {
                state = getVolumeState(usbStatus.path);
            }
        }
        // refreshUsbStatus records MEDIA_MOUNTED whenever a root exists, so any other state
        // reported here triggers a rebuild.
        return !usbStatus.state.equals(state);
    }

    public final static VolumeInfo getUsbStorage() {
        if (isUsbStatusChanged()) {
            if (usbStatus != null) {
                log.fine("USB VOLUME STATUS CHANGED!!!!");
            }
            refreshUsbStatus();
        }

        return usbStatus;
    }

    /**
     * Lookups exist only from API 23; below that the result is null.
     */
    static String getUsbRootPath() {
        String path = null;
        if (Build.VERSION.SDK_INT >= 24) {
            path = StorageHelper.getUsbPathApi24();
        } else if (Build.VERSION.SDK_INT >= 23) {
            path = StorageHelper.getUsbPathApi23();
        }
        return path;
    }

    /**
     * Below API 23 this reports unknown, the same default state that refreshUsbStatus uses.
     */
    static String getVolumeState(File f) {

        if (Build.VERSION.SDK_INT >= 24) {
            return StorageHelper.getVolumeStateApi24(f);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return StorageHelper.getVolumeStateApi23(f);
        } else {
            return "unknown";
        }
    }

    /**
     * Without USB volume support the record gets no path and status 3. Otherwise a found root is
     * recorded as MEDIA_MOUNTED without asking the platform, and as writable only if it exists as
     * a directory and passes canWrite and FileUtils.isDirWritable.
     */
    @TargetApi(23)
    private final static void refreshUsbStatus() {
        if (!AppUtils.isUsbVolumeSupported()) {
            usbStatus = new VolumeInfo();
            usbStatus.state = "unknown";
            usbStatus.status = 3;
            log.severe("THIS DEVICE DOES NOT SUPPORT USB VOLUME");
            return;
        }

        String usbPath = null;
        File usbRoot = null;
        String usbState = "unknown";
        boolean usbWritable = false;

        usbPath = getUsbRootPath();

        if (usbPath != null) {
            usbRoot = new File(usbPath);
        }

        if (usbRoot != null) {
            usbState = Environment.MEDIA_MOUNTED;
            if (usbRoot.canWrite() &&
                    usbRoot.exists() && usbRoot.isDirectory() && FileUtils.isDirWritable(usbPath)) {
                CrashReporter.getInstance().silent().event("EMULATED USB WRITE TEST PASSED!!").detail("usb path" + usbPath).send();
                usbWritable = true;
            }
        }

        usbStatus = new VolumeInfo();
        usbStatus.path = usbRoot;
        // The USB record is always marked removable.
        usbStatus.removable = true;
        usbStatus.state = usbState;
        usbStatus.writable = usbWritable;

        if (Environment.MEDIA_MOUNTED.equals(usbStatus.state)) {
            usbStatus.status = 2;
        } else {
            usbStatus.status = 3;
        }

        log.fine("UsbVolumeRoot:" + usbRoot);
        log.fine("UsbVolumeStatus:" + usbStatus.status);
        log.fine("UsbVolumeRemovable:" + usbStatus.removable);
        log.fine("UsbVolumeState:" + usbStatus.state);
    }

    /**
     * A plain mutable record shared through the static caches; refreshStorage also uses status 1
     * when no primary directory exists.
     */
    public static class VolumeInfo {
        public File path;
        public boolean removable;
        public String state;
        // 2 when mounted, 3 when not mounted
        public int status;
        public boolean writable;
    }
}
