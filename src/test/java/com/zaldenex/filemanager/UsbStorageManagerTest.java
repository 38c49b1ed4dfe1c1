/*
 * Checks how UsbStorageManager finds a USB mass storage drive among the devices the shadowed
 * UsbManager reports, opens its file system only once permission is granted, and reports its
 * space. Each drive is built by device() and also registered with
 * UsbMassStorageDevice.setAttachedDevices, so the manager's lookup and the library's list must
 * both be set before initUsbStorage can succeed. The manager is a singleton shared by both tests,
 * so detach() closes it, clears its cached space and empties the attached list after each one. The
 * second test covers unplugging through updateAttachedState and a drive whose folder does not
 * exist.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.github.mjdev.libaums.UsbMassStorageDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * USB OTG mass storage: finding the drive among the attached devices, opening its first
 * partition (the drive is a stand-in backed by a folder), and the space kept after closing.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStorageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    /**
     * One shared instance for all tests, so state left by one test would leak into the next unless
     * detach() resets it.
     */
    private final UsbStorageManager manager = UsbStorageManager.getInstance();

    /**
     * Teardown closes the storage before clearing the cached space, because closing keeps the last
     * known capacity; emptying the attached list last leaves no drive for the next test.
     */
    @After
    public void detach() {
        manager.closeUsbStorage();
        manager.resetCachedSpace();
        UsbMassStorageDevice.setAttachedDevices();
    }

    @Test
    public void theMassStorageDriveIsFoundOpenedAndClosed() throws Exception {
        // With no device attached, lookup gives null and opening fails without an exception.
        assertNull(manager.findMassStorageDevice(context));
        assertFalse(manager.initUsbStorage(context));

        // A keyboard, a mass storage interface without bulk endpoints, then a real drive.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_HID, true), false);
        // A HID device and a mass storage interface whose only endpoint is an interrupt endpoint
        // are both passed over, so lookup still finds nothing.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE, false), false);
        assertNull(manager.findMassStorageDevice(context));
        UsbDevice drive = device("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_MASS_STORAGE, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, false);
        // Devices are compared by name, since the manager may hand back a different UsbDevice
        // object for the same drive.
        assertEquals(drive.getDeviceName(), manager.findMassStorageDevice(context).getDeviceName());

        File root = TestSupportFragments.mainStorageFolder("usb-drive");
        new FileOutputStream(new File(root, "song.mp3")).close();
        // The drive's files live in a local folder, so one empty file gives a known listing for
        // the root check below.
        UsbMassStorageDevice.setAttachedDevices(new UsbMassStorageDevice(drive, root));

        // Without the user's permission the drive stays closed.
        assertFalse(manager.hasUsbPermission(context, drive));
        // Opening fails and isUsbReady stays false while the shadow reports no permission for the
        // drive.
        assertFalse(manager.initUsbStorage(context));
        assertFalse(manager.isUsbReady());

        // Re-adding the same device with true grants permission without adding a second device.
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, true);
        assertTrue(manager.initUsbStorage(context));
        assertTrue(manager.isUsbReady());
        assertTrue(manager.isDeviceAttached(context));
        assertArrayEquals(new String[] {"song.mp3"}, manager.getRootFolder().list());
        long capacity = manager.getCapacity();
        // Capacity is read from the folder behind the drive, so it equals that folder's total
        // space.
        assertEquals(root.getTotalSpace(), capacity);

        // Closed, the last known space is still shown; a reset clears it.
        manager.closeUsbStorage();
        assertFalse(manager.isUsbReady());
        assertNull(manager.getRootFolder());
        // After closing, the root folder is gone but getCapacity still returns the cached value
        // until resetCachedSpace sets it to 0.
        assertEquals(capacity, manager.getCapacity());
        manager.resetCachedSpace();
        assertEquals(0, manager.getCapacity());
    }

    @Test
    public void anUnpluggedDriveIsNotReady() throws Exception {
        UsbDevice drive = device("/dev/bus/usb/002/002", UsbConstants.USB_CLASS_MASS_STORAGE, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, true);
        UsbMassStorageDevice.setAttachedDevices(new UsbMassStorageDevice(drive, TestSupportFragments.mainStorageFolder("usb-drive-2")));
        assertTrue(manager.initUsbStorage(context));

        shadowOf(usbManager).removeUsbDevice(drive);
        // Removing the device alone does not change the manager; updateAttachedState must be
        // called to notice the removal and drop readiness.
        manager.updateAttachedState(context);
        assertFalse(manager.isDeviceAttached(context));
        assertFalse(manager.isUsbReady());

        // A drive whose file system cannot be opened is reported as an error.
        UsbMassStorageDevice.setAttachedDevices(new UsbMassStorageDevice(drive, new File(context.getCacheDir(), "missing")));
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, true);
        try {
            manager.initUsbStorage(context);
            throw new AssertionError("no error for a drive that cannot be opened");
        } catch (com.zaldenex.filemanager.exception.FileException expected) {
            // reported to the caller
        }
    }

    /** A device with one interface of the class, with bulk in and out endpoints if bulk is set. */
    private static UsbDevice device(String name, int interfaceClass, boolean bulk) {
        // Every built device has exactly one configuration with one interface of the given class,
        // so only the class and the endpoints vary between cases.
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", interfaceClass, 0x06, 0x50);
        if (bulk) {
            // Bulk drives get one bulk IN and one bulk OUT endpoint of 512 bytes, the pair the
            // manager needs to treat the interface as storage.
            usbInterface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        } else {
            usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "drive", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }
}
