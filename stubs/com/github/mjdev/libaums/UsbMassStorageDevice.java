// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// a local directory stands for the USB drive's file system, and no device is ever found unless a
// test's own call to UsbMassStorageDevice.setAttachedDevices gives one.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {

    private static volatile UsbMassStorageDevice[] attached = new UsbMassStorageDevice[0];

    private final UsbDevice usbDevice;
    private final File root;
    private List<Partition> partitions = Collections.emptyList();

    /** A drive whose only partition's file system is the directory {@code root}. */
    public UsbMassStorageDevice(UsbDevice usbDevice, File root) {
        this.usbDevice = usbDevice;
        this.root = root;
    }

    /** Test hook: the devices getMassStorageDevices reports from now on (none by default). */
    public static void setAttachedDevices(UsbMassStorageDevice... devices) {
        attached = devices == null ? new UsbMassStorageDevice[0] : devices.clone();
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        return attached.clone();
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Opens the drive; fails when its directory is not there. */
    public void init() throws IOException {
        if (root == null || !root.isDirectory()) {
            throw new UsbMassStorageException("USB drive cannot be opened: " + root);
        }
        List<Partition> list = new ArrayList<>();
        list.add(new Partition(new FileSystem(root)));
        partitions = list;
    }

    /** The partitions found by init (none before). */
    public List<Partition> getPartitions() {
        return partitions;
    }

    /**
     * True when the drive has partitions but none with a file system that can be read (the
     * app's patched fork had this; served libaums has not). A directory is always readable.
     */
    public boolean hasUnsupportedPartitions() {
        return false;
    }

    /** Writes pending changes to the drive (patched-fork member); a directory has none. */
    public void flush() {
    }

    public void close() {
        partitions = Collections.emptyList();
    }
}
