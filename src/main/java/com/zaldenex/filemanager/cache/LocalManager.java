/*
 * Tracks five storage slots (primary, secondary, USB mount, USB device, USB volume) as DeviceState
 * values, plus each slot's path and writability, in one process-wide instance. init must run
 * before getInstance; it registers receivers for media mount and unmount and for USB attach and
 * detach, then does a first refresh. Every state write goes through setState, which raises a
 * shared stateChanged flag when the value differs, and notifyIfChanged turns that flag into one
 * LOCAL_STORAGE_STATUS_CHANGED broadcast and clears it. Getters fill their slot lazily while it is
 * still null. Recycle-bin sizes are cached per location and recounted only when the bin's
 * last-modified value moves.
 */
package com.zaldenex.filemanager.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zaldenex.filemanager.ApplicationReporter;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.RootUtils;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.util.AppUtils;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

public class LocalManager {

    private static final Logger logger = LogUtils.getClassLogger(LocalManager.class);

    /**
     * Set by init; read by getInstance.
     */
    private static LocalManager instance;

    private Context context;

    private String primaryPath;
    private String secondaryPath;
    private String usbMountPath;
    private String usbVolumePath;
    private DeviceState primaryState;
    private DeviceState secondaryState;
    private DeviceState usbMountState;
    private DeviceState usbVolumeState;
    private DeviceState usbDeviceState;
    private UsbType usbType;
    /**
     * Starts true, so isUsbMountWritable reports writable until refreshUsbMount or a mount event
     * has checked the directory.
     */
    private boolean usbMountWritable = true;
    /**
     * Shared dirty flag set by setState and cleared only in notifyIfChanged, so changes to several
     * slots collapse into one broadcast.
     */
    private boolean stateChanged;
    private StorageUtils.VolumeInfo primaryInfo, secondaryInfo, usbVolumeInfo;
    /**
     * Boxed so that null means the root check has not run yet.
     */
    private Boolean storageFlag;
    private boolean initialized;

    public enum UsbType {
        USB_RAW,
        USB_VOLUME
    }

    public enum DeviceState {
        // 장치가 없음
        NO_DEVICE,
        // 장치 사용가능
        AVAILABLE,
        // 장치가 있으나 사용불가능 ( 마운트 되지 않은 USB } 
        NOT_AVAILABLE
    }

    public enum StorageSlot {
        PRIMARY,
        SECONDARY,
        USB_MOUNT,
        USB_DEVICE,
        USB_VOLUME
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LocalManager(context);
            instance.initialize();
        }
    }

    /**
     * When init was never called, a fatal crash report is sent but null is still returned.
     */
    public static LocalManager getInstance() {
        if (instance == null) {
            ApplicationReporter.init();
            CrashReporter.getInstance().fatal("LocalManager not initialized")
                    .withStackTrace().send();
        }
        return instance;
    }

    public LocalManager(Context context) {
        this.context = context;
        initialized = false;
    }

    /**
     * The initialized guard keeps the receivers from being registered twice on this instance.
     */
    private void initialize() {
        if (!initialized) {
            initialized = true;
            registerMountReceiver();
            registerUsbReceiver();
            refresh();
        }
    }

    /**
     * Refreshes primary, secondary, then USB (which may itself refresh the USB volume); the final
     * notifyIfChanged covers all of them unless refreshUsbMount has already broadcast.
     */
    public void refresh() {
        refreshPrimary();
        refreshSecondary();
        refreshUsbMount();
        notifyIfChanged();
    }

    /**
     * Returns null for a slot that has never been set.
     */
    public DeviceState getState(StorageSlot slot) {
        DeviceState result;
        switch (slot) {
            case USB_MOUNT:
                result = usbMountState;
                break;
            case USB_DEVICE:
                result = usbDeviceState;
                break;
            case PRIMARY:
                result = primaryState;
                break;
            case SECONDARY:
                result = secondaryState;
                break;
            case USB_VOLUME:
                result = usbVolumeState;
                break;
            default:
                Assert.fail();
                result = null;
                break;
        }
        return result;
    }

    public boolean isSecondaryAvailable() {
        if (secondaryState == null) {
            refreshSecondary();
        }
        return secondaryState == DeviceState.AVAILABLE;
    }

    public String getSecondaryPath() {
        if (secondaryInfo == null) {
            refreshSecondary();
        }
        return secondaryPath;
    }

    /**
     * Status 2 is the same code setStateCode maps to AVAILABLE.
     */
    public boolean isSecondaryMounted() {
        if (secondaryInfo == null) {
            refreshSecondary();
        }
        return secondaryInfo.status == 2;
    }

    /**
     * Only SD card, USB volume and USB mount are checked, and by writability rather than by state;
     * every other location reports true.
     */
    public boolean isStorageAvailable(StorageLocation location) {
        if (location == StorageLocation.SDCARD) {
            return isSdCardAvailable();
        } else if (location == StorageLocation.USBVOLUME) {
            return isUsbVolumeWritable();
        } else if (location == StorageLocation.USBMOUNT) {
            return isUsbMountWritable();
        }
        return true;
    }

    /**
     * The writable flag is read right after the lazy refresh, so refreshSecondary must leave
     * secondaryInfo non-null.
     */
    private boolean isSdCardAvailable() {
        if (secondaryInfo == null) {
            refreshSecondary();
        }
        return secondaryInfo.writable;
    }

    public String getPrimaryPath() {
        if (primaryPath == null) {
            refreshPrimary();
        }
        return primaryPath;
    }

    public boolean isPrimaryWritable() {
        if (primaryInfo == null) {
            refreshPrimary();
        }
        return primaryInfo.status == 2;
    }

    /**
     * Checks StorageUtils.hasUsbStorage first, so without USB storage the result is false and no
     * refresh runs.
     */
    public boolean isUsbMountAvailable() {
        boolean result = false;
        if (StorageUtils.hasUsbStorage()) {
            if (usbMountState == null) {
                refreshUsbMount();
            }
            if (usbMountState == DeviceState.AVAILABLE) {
                result = true;
            }
        }
        return result;
    }

    public UsbType getUsbType() {
        return usbType;
    }

    /**
     * Maps status codes 1, 2 and 3 to NO_DEVICE, AVAILABLE and NOT_AVAILABLE; any other code
     * leaves the slot's state as it was.
     */
    private void setStateCode(StorageSlot storageSlot, int code) {
        switch (code) {
            case 1:
                setState(storageSlot, DeviceState.NO_DEVICE);
                break;
            case 3:
                setState(storageSlot, DeviceState.NOT_AVAILABLE);
                break;
            case 2:
                setState(storageSlot, DeviceState.AVAILABLE);
                break;
        }
    }

    private void refreshPrimary() {
        primaryInfo = StorageUtils.getPrimaryStorage();
        // The path comes from its own call, not from primaryInfo.
        primaryPath = StorageUtils.getPrimaryPath();
        setStateCode(StorageSlot.PRIMARY, primaryInfo.status);
    }

    /**
     * Path and SDCARD root are updated only when the volume reports a path; otherwise the previous
     * path stays while the state still follows the status code.
     */
    private void refreshSecondary() {
        secondaryInfo = StorageUtils.getSecondaryStorage();
        if (secondaryInfo.path != null) {
            secondaryPath = secondaryInfo.path.getAbsolutePath();
            StorageLocation.SDCARD.setRootPath(secondaryPath);
        }
        setStateCode(StorageSlot.SECONDARY, secondaryInfo.status);
    }

    /**
     * Same steps as refreshSecondary, applied to the USB volume slot and the USBVOLUME root.
     */
    private void refreshUsbVolume() {
        usbVolumeInfo = StorageUtils.getUsbStorage();
        if (usbVolumeInfo.path != null) {
            usbVolumePath = usbVolumeInfo.path.getAbsolutePath();
            StorageLocation.USBVOLUME.setRootPath(usbVolumePath);
        }
        setStateCode(StorageSlot.USB_VOLUME, usbVolumeInfo.status);
    }

    public boolean isUsbVolumeAvailable() {
        boolean result = false;
        if (AppUtils.isUsbVolumeSupported()) {
            if (usbVolumeState == null) {
                refreshUsbVolume();
            }
            if (usbVolumeState == DeviceState.AVAILABLE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The lazy fill is keyed on the info object, not on the slot state.
     */
    private boolean isUsbVolumeWritable() {
        if (usbVolumeInfo == null) {
            refreshUsbVolume();
        }
        return usbVolumeInfo.writable;
    }

    private boolean isUsbMountWritable() {
        if (usbMountState == null) {
            refreshUsbMount();
        }
        return usbMountWritable;
    }

    /**
     * Two stages: a usable mounted USB directory wins, making the mount slot AVAILABLE and forcing
     * the device and volume slots to NOT_AVAILABLE; otherwise the mount slot becomes NOT_AVAILABLE
     * and a mass-storage device is looked up and classed as USB_VOLUME or USB_RAW.
     */
    private void refreshUsbMount() {
        // find usb mount
        if (StorageUtils.hasUsbStorage()) {
            File usbDir = StorageUtils.findUsableUsbDirectory();
            if (usbDir != null) {
                usbMountPath = usbDir.getAbsolutePath();
                StorageLocation.USBMOUNT.setRootPath(usbMountPath);
                if (FileUtils.isDirWritable(usbMountPath)) {
                    usbMountWritable = true;
                } else {
                    usbMountWritable = false;
                }

                setState(StorageSlot.USB_MOUNT, DeviceState.AVAILABLE);
                setState(StorageSlot.USB_DEVICE, DeviceState.NOT_AVAILABLE);
                setState(StorageSlot.USB_VOLUME, DeviceState.NOT_AVAILABLE);
                // Because stateChanged is shared, this broadcast also carries primary or secondary
                // changes made earlier in the same refresh, and refresh's own notifyIfChanged then
                // finds the flag clear.
                notifyIfChanged();
                return;
            }
            setState(StorageSlot.USB_MOUNT, DeviceState.NOT_AVAILABLE);
        } else {
            setState(StorageSlot.USB_MOUNT, DeviceState.NOT_AVAILABLE);
        }

        if (UsbStorageManager.getInstance().findMassStorageDevice(context) != null) {
            if (AppUtils.isUsbVolumeSupported()) {
                // This read only decides the type; refreshUsbVolume reads the storage again to set
                // path, root and state.
                usbVolumeInfo = StorageUtils.getUsbStorage();
                if (usbVolumeInfo.path != null) {
                    logger.fine("USB VOLUME DETECTED");
                    usbType = UsbType.USB_VOLUME;
                    refreshUsbVolume();
                } else {
                    logger.fine("USB RAW DETECTED");
                    usbType = UsbType.USB_RAW;
                    setState(StorageSlot.USB_VOLUME, DeviceState.NOT_AVAILABLE);
                }
            } else {
                usbType = UsbType.USB_RAW;
                setState(StorageSlot.USB_VOLUME, DeviceState.NOT_AVAILABLE);
            }
            // The device slot is AVAILABLE whether the device is classed as raw or as a volume.
            setState(StorageSlot.USB_DEVICE, DeviceState.AVAILABLE);
        } else {
            setState(StorageSlot.USB_DEVICE, DeviceState.NOT_AVAILABLE);
            setState(StorageSlot.USB_VOLUME, DeviceState.NOT_AVAILABLE);
        }
    }

    /**
     * Slots start null, so the first assignment to any slot counts as a change, which makes the
     * first refresh broadcast. Example: primary going from null to AVAILABLE sets the flag;
     * AVAILABLE to AVAILABLE leaves it unset.
     */
    private void setState(StorageSlot slot, DeviceState state) {
        DeviceState o;
        switch (slot) {
            case USB_MOUNT:
                o = usbMountState;
                usbMountState = state;
                break;
            case USB_DEVICE:
                o = usbDeviceState;
                usbDeviceState = state;
                break;
            case PRIMARY:
                o = primaryState;
                primaryState = state;
                break;
            case SECONDARY:
                o = secondaryState;
                secondaryState = state;
                break;
            case USB_VOLUME:
                o = usbVolumeState;
                usbVolumeState = state;
                break;
            default:
                o = null;
                Assert.fail();
                break;

        }
        if (o != state) {
            stateChanged = true;
        }
    }

    private void notifyIfChanged() {
        if (stateChanged) {
            stateChanged = false;
            LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        }
    }

    private void registerMountReceiver() {
        BroadcastReceiver storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {

                // Each mount or unmount first runs a full refresh and announces MOUNT_CHANGED,
                // then sets states from the intent's own path; changes made by that path handling
                // are announced by the notifyIfChanged at the end.
                refresh();
                LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.MOUNT_CHANGED");

                String action = i.getAction();
                String path = null;

                if (i.getData() != null) {
                    Uri uri = i.getData();
                    path = uri.getPath();
                }

                // Intents without a data path stop after the refresh.
                if (path == null) {
                    return;
                }

                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    // USB paths are tested first, so a path that counts as USB is never treated as
                    // the secondary or primary volume.
                    if (StorageUtils.isUsbPath(path)) {
                        usbMountPath = path;
                        StorageLocation.USBMOUNT.setRootPath(usbMountPath);
                        if (FileUtils.isDirWritable(usbMountPath)) {
                            usbMountWritable = true;
                        } else {
                            usbMountWritable = false;
                        }
                        setState(StorageSlot.USB_MOUNT, DeviceState.AVAILABLE);

                        // A path is known when its parent is /storage or /mnt, when it is in
                        // usbMountPaths (checked only with mnt USB scan enabled), or when it is in
                        // usbOtgPaths. Example: /storage/usb1 has parent /storage and is known. An
                        // unknown path becomes the custom USB path and is reported as an event.
                        boolean unknown = true;
                        String parentPath = PathUtils.getParentPath(path);
                        if ("/storage".equals(parentPath) || "/mnt".equals(parentPath)) {
                            unknown = false;
                        }
                        if (unknown && AppUtils.isMntUsbScanEnabled()) {
                            for (String usbPath : StorageUtils.usbMountPaths) {
                                if (path.equals(usbPath)) {
                                    unknown = false;
                                }
                            }
                        }

                        for (String usbPath : StorageUtils.usbOtgPaths) {
                            if (path.equals(usbPath)) {
                                unknown = false;
                            }
                        }

                        if (unknown) {
                            // Setting Custom Path
                            StorageUtils.setCustomUsbPath(path);
                            StorageLocation.USBMOUNT.setRootPath(path);
                            CrashReporter.getInstance().event()
                                    .message("UNKNOWN USB MOUNT!!")
                                    .extra(path)
                                    .send();
                        }
                    } else if (path.equals(StorageUtils.getSecondaryPath())) {
                        // Matched against the path StorageUtils reports now, not against the
                        // cached secondaryPath.
                        secondaryPath = path;
                        StorageLocation.SDCARD.setRootPath(secondaryPath);
                        setState(StorageSlot.SECONDARY, DeviceState.AVAILABLE);

                    } else if (path.equals(StorageUtils.getPrimaryPath())) {
                        setState(StorageSlot.PRIMARY, DeviceState.AVAILABLE);
                    }
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    // Unmounts are matched against cached paths in the order USB mount, secondary,
                    // primary; only the first match changes a state.
                    if (path.equals(usbMountPath)) {
                        setState(StorageSlot.USB_MOUNT, DeviceState.NOT_AVAILABLE);
                    } else if (path.equals(secondaryPath)) {
                        setState(StorageSlot.SECONDARY, DeviceState.NOT_AVAILABLE);
                    } else if (path.equals(primaryPath)) {
                        setState(StorageSlot.PRIMARY, DeviceState.NOT_AVAILABLE);
                    }
                }
                notifyIfChanged();
            }
        };
        // Register the broadcast receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // With a data scheme set, only intents whose data URI uses the file scheme reach this
        // receiver.
        filter.addDataScheme("file");
        context.registerReceiver(storageReceiver, filter);
    }

    private void registerUsbReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                UsbDevice usb = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usb != null) {
                    // Only intents that carry a UsbDevice reset the cached USB space.
                    UsbStorageManager.getInstance().resetCachedSpace();
                }
                boolean attached = false;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    attached = true;
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    attached = false;
                }

                // With neither USB volume support nor USB storage there is nothing to wait for, so
                // refresh runs at once.
                if (!AppUtils.isUsbVolumeSupported() && !StorageUtils.hasUsbStorage()) {
                    refresh();
                } else {
                    // refresh later so the device has time to be mounted
                    int msec = 1500;
                    // Delays are 4000 ms after attach, 2000 ms after attach when USB volumes are
                    // supported, and 1500 ms for detach or any other action; the refresh is posted
                    // to the main thread.
                    if (attached) {
                        msec = 4000;
                        if (AppUtils.isUsbVolumeSupported()) {
                            msec = 2000;
                        }
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, msec);
                }

            }
        };

        // Register the broadcast receivers
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        context.registerReceiver(receiver, filter);
    }

    /**
     * Holds the previous total recycle-bin size seen by getRecycleBinDelta; -1 means no reading
     * yet.
     */
    long lastRecycleDelta = -1;

    HashMap<StorageLocation, RecycleSize> recycleSizes = new HashMap<>();

    /**
     * size is the summed bytes of the bin's direct children; lastSize stores the bin's
     * last-modified value and is used only to detect change.
     */
    static class RecycleSize {
        long size;
        long lastSize;
    }

    /**
     * Creates an entry on first use, so size and lastSize start at 0.
     */
    RecycleSize getRecycleSize(StorageLocation location) {
        if (!recycleSizes.containsKey(location)) {
            recycleSizes.put(location, new RecycleSize());
        }
        return recycleSizes.get(location);
    }

    /**
     * A null location means the total: main storage plus SD card when the secondary slot is
     * available. Any other location is reported as an error and counts as 0.
     */
    public long getRecycleBinSize(StorageLocation location) {
        if (location == StorageLocation.MAINSTORAGE) {
            calculateRecycleSize(StorageLocation.MAINSTORAGE);
            return getRecycleSize(StorageLocation.MAINSTORAGE).size;
        } else if (location == StorageLocation.SDCARD) {
            calculateRecycleSize(StorageLocation.SDCARD);
            return getRecycleSize(StorageLocation.SDCARD).size;
        } else if (location == null) {
            calculateRecycleSize(StorageLocation.MAINSTORAGE);
            if (!LocalManager.getInstance().isSecondaryAvailable()) {
                return getRecycleSize(StorageLocation.MAINSTORAGE).size;
            } else {
                calculateRecycleSize(StorageLocation.SDCARD);
                return getRecycleSize(StorageLocation.MAINSTORAGE).size +
                        getRecycleSize(StorageLocation.SDCARD).size;
            }
        } else {
            CrashReporter.getInstance().error("INVALID RECYCLE BIN LOCATION")
                    .extra(location.getId())
                    .send();
            return 0;
        }
    }

    // 사이즈의 변화가 있으면 true 리턴 
    boolean updateRecycleSize(StorageLocation location) {
        // Returns true when the bin's last-modified value differs from the stored one, or when
        // reading it throws FileException, so a failure forces a recount. A location without a
        // root path reads as 0, equal to the initial lastSize, so its first call returns false and
        // its size stays 0.
        RecycleSize recycleSize = getRecycleSize(location);

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN,
                StorageAnalyzer.locationKey(location));
        try {

            long recycleSizeNow;
            if (location.getRootPath() == null) {
                recycleSizeNow = 0;
            } else {
                recycleSizeNow = fs.getEntry(RecycleBinFileSystem.getRecycleBinPath(location)).getLastModified();
            }

            if (recycleSizeNow != recycleSize.lastSize) {
                recycleSize.lastSize = recycleSizeNow;
                return true;
            }
            return false;
        } catch (FileException e) {
        }
        return true;
    }

    /**
     * Synchronized so two callers do not recount at once; returns early when updateRecycleSize
     * reports no change.
     */
    synchronized void calculateRecycleSize(StorageLocation location) {

        if (!updateRecycleSize(location)) {
            return;
        }

        RecycleSize recycleSize = getRecycleSize(location);
        if (location.getRootPath() == null) {
            recycleSize.size = 0;
        } else {
            FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN,
                    StorageAnalyzer.locationKey(location));
            try {
                // Sums getSize of direct children only; when the entry is not a directory or
                // reading fails, the previous size stays.
                FileEntry fe = fs.getEntry(StorageLocation.RECYCLE_BIN.getRootPath());
                if (fe.isDirectory()) {
                    List<FileEntry> children = fs.listFiles(fe);
                    long sum = 0;
                    if (children != null) {
                        for (FileEntry child : children) {
                            sum += child.getSize();
                        }
                    }
                    recycleSize.size = sum;
                }
            } catch (FileException e) {
            }
        }
    }

    /**
     * Returns the change in total recycle-bin size since the previous call, and 0 on the first
     * call. Example: a previous total of 1000 and a current total of 1500 returns 500 and stores
     * 1500.
     */
    public long getRecycleBinDelta() {
        long recycleSizeNow = getRecycleBinSize(null);
        long recycleSizeDelta;
        if (lastRecycleDelta == -1) {
            recycleSizeDelta = 0;
        } else {
            recycleSizeDelta = recycleSizeNow - lastRecycleDelta;
        }
        lastRecycleDelta = recycleSizeNow;
        return recycleSizeDelta;
    }

    public boolean getStorageFlag() {
        if (storageFlag == null) {
            // The root check runs once per instance; its result is cached from then on.
            storageFlag = RootUtils.isDeviceRooted();
        }
        return storageFlag;
    }
}
