/*
 * Simulates a USB mass storage stick whose contents are a local folder. A Robolectric UsbManager
 * shadow reports a built UsbDevice, and the libaums UsbMassStorageDevice is given that device and
 * the folder. setUp registers both; tearDown removes both, closes USB storage and refreshes
 * LocalManager so no slot state carries into the next test. Each test refreshes LocalManager
 * before reading the USB state. The first connects the USBSTORAGE file system from
 * FileSystemRegistry and lists, reads, copies, moves, creates and deletes, checking each result
 * against the folder. The second detaches the device and expects the location to leave navigation.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.zaldenex.filemanager.ApplicationHolder;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.cache.StorageLocationList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A USB OTG drive: the USB device the system reports, and the libaums stand-in whose drive is a
 * local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbProviderTest {

    /**
     * The media scans queued here go to the scan service now, as they do when the file list
     * lets go of the file system, so that none are left over for later tests.
     */
    @After
    public void sendQueuedScans() {
        ((LocalFileHelper) FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0).getHelper()).startScanService();
    }

    private Context context;
    private UsbManager usbManager;
    private UsbDevice device;
    /**
     * Backing folder of the simulated stick; write checks read it directly through java.io.File.
     */
    private File drive;

    /** A bulk-only mass storage device (class 8, subclass 6, protocol 0x50) with bulk in and out. */
    private static UsbDevice massStorageDevice() {
        UsbInterface iface = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50);
        // Endpoint 0x81 has the 0x80 direction bit set, so it is bulk IN; 0x02 is bulk OUT; both
        // take 512-byte packets.
        iface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[] {iface});
        // The serial reader stub answers SN1, the same serial given to the builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Before
    public void setUp() throws Exception {
        // The context the app keeps for its storage and USB checks.
        context = ApplicationHolder.getInstance().getAppContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        device = massStorageDevice();
        drive = TestSupportFiles.newFolder("usbdrive");
        assertTrue(new File(drive, "Music").mkdir());
        TestSupportFiles.write(new File(drive, "Music"), "a.mp3", 12);
        TestSupportFiles.write(drive, "notes.txt", 5);
        // true grants permission for the device, so opening it needs no permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // Replaces the drives the libaums class reports with this one, backed by the drive folder.
        UsbMassStorageDevice.setAttachedDevices(new UsbMassStorageDevice(device, drive));
    }

    @After
    public void tearDown() {
        // device is null only when setUp stopped before assigning it.
        if (device != null) {
            shadowOf(usbManager).removeUsbDevice(device);
        }
        // No arguments leaves the attached drive list empty.
        UsbMassStorageDevice.setAttachedDevices();
        UsbStorageManager.getInstance().closeUsbStorage();
        LocalManager.getInstance().refresh();
    }


    @Test
    public void anAttachedDriveIsOfferedOpenedBrowsedAndWritten() throws Exception {
        // refresh makes LocalManager read the devices now present; no state from before it is
        // relied on.
        LocalManager.getInstance().refresh();
        assertEquals(LocalManager.DeviceState.AVAILABLE,
                LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_DEVICE));
        assertEquals(LocalManager.UsbType.USB_RAW, LocalManager.getInstance().getUsbType());
        assertTrue(new StorageLocationList(context).getNavigationLocations().contains(StorageLocation.USBSTORAGE));

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.USBSTORAGE, 0);
        final List<Boolean> connected = new ArrayList<Boolean>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // connect needs an Activity and reports through onResult, so the test waits with idleUntil
        // until a value is recorded.
        fs.connect(activity, null, new CloudOperations.CloudOperationCallback() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onResult(boolean ok, Object result) {
                connected.add(ok);
            }
        });
        assertTrue(TestSupportFiles.idleUntil(() -> !connected.isEmpty()));
        assertTrue(connected.get(0));
        assertTrue(fs.isConnected());

        FileEntry root = fs.getEntry("/");
        // As the expected strings show, names writes folders with a trailing slash and files as
        // name:size.
        assertEquals("[Music/, notes.txt:5]", TestSupportFiles.names(fs.listFiles(root)).toString());
        FileEntry music = fs.getEntry("/Music");
        assertEquals("[a.mp3:12]", TestSupportFiles.names(fs.listFiles(music)).toString());
        // The parent path is relative to the drive root, not the local backing folder.
        assertEquals("/Music", fs.listFiles(music).get(0).getParentPath());
        InputStream in = fs.openInputStream(fs.getEntry("/notes.txt"), 0);
        // A 10-byte buffer gets 5 bytes back, the whole file read from offset 0.
        assertEquals(5, in.read(new byte[10]));
        in.close();

        // Copying a local file onto the drive.
        File local = TestSupportFiles.write(TestSupportFiles.newFolder("usbsrc"), "photo.jpg", 7);
        FileSystem main = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // Copies across file systems, from a MAINSTORAGE entry to a USB entry; the 7-byte length
        // on the drive shows the contents arrived.
        assertTrue(main.copyTo(main.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/Music/photo.jpg"), null, null));
        assertEquals(7, new File(drive, "Music/photo.jpg").length());
        // Moving to another file system is a copy, then the original goes.
        assertTrue(main.moveFile(main.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/moved.jpg"), null, null));
        // The source file is gone after the move.
        assertFalse(local.exists());
        assertEquals(7, new File(drive, "moved.jpg").length());
        assertTrue(fs.createDirectory("/New", false));
        assertTrue(new File(drive, "New").isDirectory());
        // The music entry was taken before photo.jpg was copied in; deleting it removes the folder
        // with both files.
        fs.deleteRecursively(music);
        assertFalse(new File(drive, "Music").exists());
    }

    @Test
    public void aDetachedDriveIsNoLongerOffered() throws Exception {
        LocalManager.getInstance().refresh();
        // Only the system's device is removed; the libaums list still holds the drive, yet after
        // refresh the slot reads NOT_AVAILABLE.
        shadowOf(usbManager).removeUsbDevice(device);
        LocalManager.getInstance().refresh();
        assertEquals(LocalManager.DeviceState.NOT_AVAILABLE,
                LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_DEVICE));
        assertFalse(new StorageLocationList(context).getNavigationLocations().contains(StorageLocation.USBSTORAGE));
    }
}
