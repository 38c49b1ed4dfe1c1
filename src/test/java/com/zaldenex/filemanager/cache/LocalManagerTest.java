/*
 * Tests the LocalManager singleton: the primary and secondary storage states it derives from
 * Robolectric's shadowed media state, the local broadcast it sends when a state changes, and the
 * recycle bin size it tracks. The state test switches main storage to unmounted and back inside
 * try/finally, so later tests in the same run still see mounted storage. The recycle bin test
 * moves a seven-byte file into the bin, checks the total and the delta, and deletes the moved item
 * in a finally block.
 */
package com.zaldenex.filemanager.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalManagerTest {

    /**
     * Holds the actions delivered to receivers registered through listen, in arrival order. JUnit
     * creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> received = new ArrayList<String>();

    /**
     * Registers on the app's own LocalBroadcastManager, not Android's, and records each action
     * received.
     */
    private void listen(String action) {
        com.zaldenex.filemanager.core.LocalBroadcastManager.getInstance().registerReceiver(action,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent.getAction());
                    }
                });
    }

    /**
     * The media state of main storage changes and the app refreshes, as its mount receiver does
     * first on a media event. (The receiver itself is registered on the Application of the
     * run's first test, which later tests' broadcasts don't reach.)
     */
    private static void mediaEvent(String state) {
        // Sets the shadowed state for the external storage directory, then has the manager re-read
        // it. Idling the main looper delivers any broadcast the refresh queued before the caller
        // asserts.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), state);
        LocalManager.getInstance().refresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainStorageStateFollowsItsMediaStateAndEachChangeIsAnnounced() {
        LocalManager manager = LocalManager.getInstance();
        // The primary path is the external storage directory that Robolectric reports.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), manager.getPrimaryPath());
        assertEquals(LocalManager.DeviceState.AVAILABLE, manager.getState(LocalManager.StorageSlot.PRIMARY));
        assertTrue(manager.isPrimaryWritable());
        // This device has no SD card.
        assertEquals(LocalManager.DeviceState.NO_DEVICE, manager.getState(LocalManager.StorageSlot.SECONDARY));
        assertFalse(manager.isSecondaryAvailable());
        // Registering only after the initial asserts makes the counts below cover just the changes
        // made in the try block.
        listen("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");

        try {
            mediaEvent(Environment.MEDIA_UNMOUNTED);
            assertEquals(LocalManager.DeviceState.NOT_AVAILABLE, manager.getState(LocalManager.StorageSlot.PRIMARY));
            assertFalse(StorageLocation.MAINSTORAGE.isMounted());
            // Going from mounted to unmounted produced exactly one broadcast.
            assertEquals(1, received.size());
            // Refreshing without a change announces nothing.
            LocalManager.getInstance().refresh();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received.size());
        } finally {
            // Mounted is restored even if an assert fails. That restore is itself a change and is
            // announced, which makes two broadcasts in all.
            mediaEvent(Environment.MEDIA_MOUNTED);
        }
        assertEquals(LocalManager.DeviceState.AVAILABLE, manager.getState(LocalManager.StorageSlot.PRIMARY));
        assertEquals(2, received.size());
    }

    @Test
    public void theRecycleBinSizeGrowsByWhatIsMovedThere() throws Exception {
        LocalManager manager = LocalManager.getInstance();
        // Sizes are read before the move, so the test doesn't depend on what earlier tests left in
        // the bin. The delta call clears any delta those tests left pending.
        long before = manager.getRecycleBinSize(StorageLocation.MAINSTORAGE);
        manager.getRecycleBinDelta();
        File dir = TestSupportFiles.newFolder("binsize");
        File file = TestSupportFiles.write(dir, "seven.txt", 7);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // Makes sure the main storage recycle bin folder exists before the file is moved there.
        RecycleBinFileSystem.createRecycleBinFolder(fs, StorageLocation.MAINSTORAGE, false);
        // The returned string is a file path; the last assert expects that file to be gone after
        // the moved item is deleted.
        String index = RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(file.getAbsolutePath()), null);
        try {
            assertEquals(before + 7, manager.getRecycleBinSize(StorageLocation.MAINSTORAGE));
            // A null location asks for the total across locations, which equals the main storage
            // figure here.
            assertEquals(before + 7, manager.getRecycleBinSize(null));
            // The delta counts bytes added since it was last read and resets on each read: 7 the
            // first time, then 0.
            assertEquals(7, manager.getRecycleBinDelta());
            assertEquals(0, manager.getRecycleBinDelta());
        } finally {
            FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
            // Finds the moved file in recycle bin key 0 by its original path and deletes it, so
            // later tests start without it.
            for (FileEntry item : bin.listFiles(bin.getEntry("/"))) {
                if (item.getPath().equals(file.getAbsolutePath())) {
                    bin.deleteRecursively(item);
                }
            }
        }
        // Deleting the bin item also removed the file at the path the move returned.
        assertFalse(new File(index).exists());
    }
}
