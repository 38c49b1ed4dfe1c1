package com.zaldenex.filemanager.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.zaldenex.filemanager.ApplicationHolder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the SD card and USB volumes for each API level. A status is 1 when there is no such
 * volume, 2 when it is mounted and 3 when it is present but not mounted. A volume counts as USB
 * when its description or path names USB; any other removable volume that is not the primary one
 * is the SD card.
 */
public class StorageHelper {

    static final int STATUS_NONE = 1;
    static final int STATUS_MOUNTED = 2;
    static final int STATUS_NOT_MOUNTED = 3;

    /**
     * A removable volume other than the primary one: its path (null while not mounted on some
     * releases) and its media state.
     */
    static class Volume {
        String path;
        String state;
        boolean usb;
    }

    public static File getPrimaryStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Paths of the emulated (internal) storage, e.g. "/storage/emulated/0".
     */
    public static boolean isEmulatedPath(String path) {
        return path != null && (path.startsWith("/storage/emulated")
                || path.startsWith("/mnt/shell/emulated")
                || path.startsWith("/data/media"));
    }

    // Secondary (SD card) status

    @TargetApi(24)
    public static int getSecondaryStatusApi24() {
        return toStatus(findVolume(getVolumesApi24(), false));
    }

    public static int getSecondaryStatusApi23() {
        return toStatus(findVolume(getVolumeList(null, 23), false));
    }

    public static int getSecondaryStatusApi21() {
        return toStatus(findVolume(getVolumeList(null, 21), false));
    }

    public static int getSecondaryStatusApi19() {
        return toStatus(findVolume(getVolumeList(null, 19), false));
    }

    public static int getSecondaryStatusLegacy() {
        String path = getSecondaryPathLegacy();
        if (path == null) {
            return STATUS_NONE;
        }
        File dir = new File(path);
        return dir.isDirectory() && dir.canRead() ? STATUS_MOUNTED : STATUS_NOT_MOUNTED;
    }

    // Secondary (SD card) path

    @TargetApi(24)
    public static String getSecondaryPathApi24() {
        return toPath(findVolume(getVolumesApi24(), false));
    }

    public static String getSecondaryPathApi23() {
        return toPath(findVolume(getVolumeList(null, 23), false));
    }

    public static String getSecondaryPathApi21() {
        return toPath(findVolume(getVolumeList(null, 21), false));
    }

    /**
     * context: used to reach the storage service; null means the application context.
     */
    public static String getSecondaryPathApi19(Context context) {
        return toPath(findVolume(getVolumeList(context, 19), false));
    }

    /**
     * The first entry of the SECONDARY_STORAGE environment variable, or null.
     */
    public static String getSecondaryPathLegacy() {
        String paths = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(paths)) {
            return null;
        }
        String path = paths.split(":")[0];
        return TextUtils.isEmpty(path) ? null : path;
    }

    // USB volume

    /**
     * The path of a mounted USB volume, or null.
     */
    @TargetApi(24)
    public static String getUsbPathApi24() {
        return toMountedPath(findVolume(getVolumesApi24(), true));
    }

    public static String getUsbPathApi23() {
        return toMountedPath(findVolume(getVolumeList(null, 23), true));
    }

    /**
     * The media state of the volume holding f, or "unknown" when no volume holds it.
     */
    @TargetApi(24)
    public static String getVolumeStateApi24(File f) {
        StorageManager sm = getStorageManager(null);
        StorageVolume volume = sm != null ? sm.getStorageVolume(f) : null;
        return volume != null ? volume.getState() : "unknown";
    }

    @TargetApi(21)
    public static String getVolumeStateApi23(File f) {
        return Environment.getExternalStorageState(f);
    }

    // Helpers

    private static int toStatus(Volume volume) {
        if (volume == null) {
            return STATUS_NONE;
        }
        return isMounted(volume.state) ? STATUS_MOUNTED : STATUS_NOT_MOUNTED;
    }

    private static String toPath(Volume volume) {
        return volume != null ? volume.path : null;
    }

    private static String toMountedPath(Volume volume) {
        return volume != null && isMounted(volume.state) ? volume.path : null;
    }

    private static boolean isMounted(String state) {
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * The first volume of the wanted kind (USB or not), or null.
     */
    private static Volume findVolume(List<Volume> volumes, boolean usb) {
        for (Volume volume : volumes) {
            if (volume.usb == usb) {
                return volume;
            }
        }
        return null;
    }

    private static StorageManager getStorageManager(Context context) {
        if (context == null) {
            context = ApplicationHolder.getInstance().getAppContext();
        }
        if (context == null) {
            return null;
        }
        return (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Removable volumes other than the primary one, from the public volume list.
     */
    @TargetApi(24)
    private static List<Volume> getVolumesApi24() {
        Context context = ApplicationHolder.getInstance().getAppContext();
        StorageManager sm = getStorageManager(context);
        List<Volume> result = new ArrayList<Volume>();
        if (sm == null) {
            return result;
        }
        for (StorageVolume sv : sm.getStorageVolumes()) {
            if (sv.isPrimary() || !sv.isRemovable()) {
                continue;
            }
            Volume volume = new Volume();
            volume.path = getVolumePath(sv);
            volume.state = sv.getState();
            volume.usb = isUsb(sv.getDescription(context), volume.path);
            result.add(volume);
        }
        return result;
    }

    /**
     * Removable volumes other than the primary one, from the volume list that StorageManager
     * keeps hidden before Nougat. The state is read as the given API level allows: from the
     * volume itself (23), or from Environment (21, 19).
     */
    private static List<Volume> getVolumeList(Context context, int level) {
        if (context == null) {
            context = ApplicationHolder.getInstance().getAppContext();
        }
        StorageManager sm = getStorageManager(context);
        List<Volume> result = new ArrayList<Volume>();
        if (sm == null) {
            return result;
        }
        try {
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            Object[] volumes = (Object[]) getVolumeList.invoke(sm);
            if (volumes == null) {
                return result;
            }
            for (Object sv : Arrays.asList(volumes)) {
                Class<?> c = sv.getClass();
                boolean removable = (Boolean) c.getMethod("isRemovable").invoke(sv);
                boolean primary = (Boolean) c.getMethod("isPrimary").invoke(sv);
                if (primary || !removable) {
                    continue;
                }
                Volume volume = new Volume();
                volume.path = (String) c.getMethod("getPath").invoke(sv);
                if (level >= 23) {
                    volume.state = (String) c.getMethod("getState").invoke(sv);
                } else {
                    volume.state = getStorageState(volume.path, level);
                }
                String description = null;
                try {
                    description = (String) c.getMethod("getDescription", Context.class).invoke(sv, context);
                } catch (NoSuchMethodException e) {
                    // Older releases have no description; the path decides.
                }
                volume.usb = isUsb(description, volume.path);
                result.add(volume);
            }
        } catch (Exception e) {
            // The hidden list is missing or changed on this device: no volume is found.
            return new ArrayList<Volume>();
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(21)
    private static String getStorageState(String path, int level) {
        if (path == null) {
            return "unknown";
        }
        if (level >= 21) {
            return Environment.getExternalStorageState(new File(path));
        }
        return Environment.getStorageState(new File(path));
    }

    /**
     * StorageVolume.getPath is hidden; getDirectory replaces it from Android 11 on.
     */
    private static String getVolumePath(StorageVolume sv) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            File dir = sv.getDirectory();
            return dir != null ? dir.getAbsolutePath() : null;
        }
        try {
            return (String) StorageVolume.class.getMethod("getPath").invoke(sv);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isUsb(String description, String path) {
        return (description != null && description.toUpperCase(Locale.US).contains("USB"))
                || (path != null && path.toLowerCase(Locale.US).contains("usb"));
    }
}
