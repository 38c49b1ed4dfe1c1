/*
 * Wraps the libaums library to find, open and close a USB mass storage device and read the file
 * system on its first partition. initUsbStorage opens the first device that libaums reports.
 * getRootFolder and the space getters serve it while it is open, and closeUsbStorage releases it
 * and saves the space values so they can still be read afterwards. The shared instance holds the
 * open device, its volume and a mounted flag, which updateAttachedState can refresh from the
 * current USB device list.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zaldenex.filemanager.exception.ChainedException;
import com.zaldenex.filemanager.exception.CodeException;
import com.zaldenex.filemanager.exception.FileException;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class UsbStorageManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UsbStorageManager instance;

    /**
     * The opened libaums device; null whenever nothing is open.
     */
    com.github.mjdev.libaums.UsbMassStorageDevice fileSystem;
    /**
     * The file system of the device's first partition. It can stay null while a device is open, if
     * the device reported no partitions.
     */
    com.github.mjdev.libaums.fs.FileSystem volume;

    /**
     * Space values saved by closeUsbStorage; the getters return them while volume is null, until
     * resetCachedSpace sets them to zero.
     */
    long cachedFreeSpace;
    long cachedCapacity;

    /**
     * initUsbStorage sets this, closeUsbStorage clears it and updateAttachedState overwrites it;
     * isUsbReady needs it together with an open device.
     */
    boolean mounted;

    public static UsbStorageManager getInstance() {
        if (instance == null) {
            instance = new UsbStorageManager();
        }
        return instance;
    }

    public boolean hasUsbPermission(Context context, UsbDevice device) {
        // A null device counts as having no permission; for any other device the system UsbManager
        // decides.
        if (device == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(device);
    }

    // Finds the first attached device with a bulk-only mass storage interface.
    public UsbDevice findMassStorageDevice(Context context) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap;
        try {
            deviceHashMap = usbManager.getDeviceList();
            // getDeviceList() may throw NullPointerException
        } catch (NullPointerException e) {
            return  null;
        }
        for (UsbDevice usbDevice : deviceHashMap.values()) {
            // iterate over all interfaces
            for (int iface = 0; iface < usbDevice.getInterfaceCount(); iface++) {
                // get the current interface
                UsbInterface usbInterface = usbDevice.getInterface(iface);

                // check if the interface is mass storage

                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && usbInterface.getInterfaceSubclass() == 0x06
                        && usbInterface.getInterfaceProtocol() == 0x50)  {

                    UsbEndpoint epOut = null;
                    UsbEndpoint epIn = null;

                    int endpointCount = usbInterface.getEndpointCount();
                    for (int ep = 0; ep < endpointCount; ep++) {
                        UsbEndpoint tmpEndpoint = usbInterface.getEndpoint(ep);
                        if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = tmpEndpoint;
                            } else {
                                epIn = tmpEndpoint;
                            }
                        }
                    }
                    // An interface needs both a bulk OUT and a bulk IN endpoint; without both, the
                    // search moves on to the next interface.
                    if (epOut == null || epIn == null) {
                        continue;
                    } else {
                        return usbDevice;
                    }
                }
            }
        }

        return null;
    }

    public com.github.mjdev.libaums.fs.UsbFile getRootFolder() {
        if (volume == null) {
            return null;
        }
        return volume.getRootDirectory();
    }

    public boolean initUsbStorage(Context context) throws FileException {

        // Any device already open is closed first, which also saves its space values.
        if (fileSystem != null) {
            closeUsbStorage();
        }

        com.github.mjdev.libaums.UsbMassStorageDevice[] partitions = null;
        partitions = com.github.mjdev.libaums.UsbMassStorageDevice.getMassStorageDevices(context);

        if (partitions != null && partitions.length > 0) {
            // Only the first device that libaums reports is used, even when several are attached.
            com.github.mjdev.libaums.UsbMassStorageDevice candidate = partitions[0];

            // Without permission nothing is opened, and the method returns false.
            if (!hasUsbPermission(context, candidate.getUsbDevice())) {
                fileSystem = null;
            } else {
                try {
                    candidate.init();
                    // fileSystem is assigned only after init succeeds, so a failed init leaves it
                    // null and mounted false.
                    fileSystem = candidate;
                    // only the first partition is used
                    List<com.github.mjdev.libaums.partition.Partition> volumes = fileSystem.getPartitions();
                    // If no partitions are listed and none are unsupported, the device stays open
                    // with a null volume, so getRootFolder returns null even though mounted is
                    // true.
                    if (volumes != null && !volumes.isEmpty()) {
                        com.github.mjdev.libaums.partition.Partition anotherVolume = volumes.get(0);
                        if (anotherVolume != null) {
                            volume = anotherVolume.getFileSystem();
                        }
                    } else if (fileSystem.hasUnsupportedPartitions()) {
                        // Partitions exist but none can be read, so this throws CodeException(7).
                        throw new CodeException(7);
                    }

                } catch (com.github.mjdev.libaums.UsbMassStorageException e) {
                    e.printStackTrace();
                    throw new ChainedException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Read errors are reported only while the device is still attached, so errors
                    // from unplugging it during init are not sent.
                    if (isAttached(context, candidate.getUsbDevice())) {
                        CrashReporter.getInstance().error("!!UsbStorage Init 3!!").detail(e).send();
                    }
                } catch (NullPointerException e) {
                    CrashReporter.getInstance().error("!!UsbStorage Init!!").detail(e).send();
                } catch (IllegalArgumentException e) {
                    CrashReporter.getInstance().error("!!UsbStorage Init 2!!").detail(e).send();
                }
            }

        } else {
            fileSystem = null;
        }
        mounted = fileSystem != null;
        return mounted;
    }

    // Caches the last known space values and closes the device.
    public void closeUsbStorage() {
        if (fileSystem != null) {
            // The space values must be read before volume is cleared, because the getters switch
            // to the saved values once it is null.
            cachedFreeSpace = getFreeSpace();
            cachedCapacity = getCapacity();
            fileSystem.close();
            fileSystem = null;
            volume = null;
            mounted = false;
        }
    }

    public boolean isUsbReady() {
        return fileSystem != null && mounted;
    }

    public void flushUsbStorage() {
        if (fileSystem != null) {
            fileSystem.flush();
        }
    }

    public void updateAttachedState(Context context) {
        // Sets mounted to whether the open device is still in the system list; false when nothing
        // is open.
        mounted = isDeviceAttached(context);
    }

    public void resetCachedSpace() {
        cachedFreeSpace = 0;
        cachedCapacity = 0;
    }

    /**
     * Gives the live value while a volume is open; otherwise the value saved at the last close,
     * which is 0 before any close or after resetCachedSpace.
     */
    public long getFreeSpace() {
        if (volume != null) {
            return volume.getFreeSpace();
        }
        return cachedFreeSpace;
    }

    public long getCapacity() {
        if (volume != null) {
            return volume.getCapacity();
        }
        return cachedCapacity;
    }


    public boolean isDeviceAttached(Context context) {
        return fileSystem != null && isAttached(context, fileSystem.getUsbDevice());
    }

    /**
     * Matches the device by id against the current device list.
     */
    private boolean isAttached(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getDeviceId() == device.getDeviceId()) {
                return true;
            }
        }
        return false;
    }
}
