/*
 * Exercises the home grid MainActivity starts on: location items and their size texts, tapping a
 * location, the storage permission flow through denial and grant, a USB drive that needs
 * permission, the storage-full and recycle-bin snackbars, and the empty ad container. Tests create
 * real files (written, media-scanned or set to a length), launch the activity, and poll views
 * built from the adapter or snackbar texts with waitFor, since loads run asynchronously.
 * Permission answers go through answer(), which clears the activity's pending-request flag before
 * delivering the result. tearDown closes the activity and detaches any added USB device.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDevice;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home grid (DesktopFragment) MainActivity starts with: the locations and their sizes, the
 * storage permission, USB permission, the storage-full and recycle-bin notices, and no ads.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopFragmentTest {

    private MainActivity activity;
    /**
     * Set only by the USB test; when non-null, tearDown removes the device and refreshes
     * LocalManager so later tests don't see it.
     */
    private UsbDevice usbDevice;

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        if (usbDevice != null) {
            UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(usb).removeUsbDevice(usbDevice);
            LocalManager.getInstance().refresh();
        }
    }

    @Test
    public void theGridShowsTheLocationsWithTheirContentsAndOpensTheOneTapped() throws Exception {
        // The download root is emptied first so the size and count reflect only the two files
        // written here.
        File download = new File(StorageLocation.DOWNLOAD.getRootPath());
        TestSupportFragments.deleteTree(download);
        download.mkdirs();
        write(new File(download, "a.bin"), 1000);
        write(new File(download, "b.bin"), 24);
        File pictures = TestSupportFragments.mainStorageFolder("desk-pictures");
        // Scanned into the media store, which is where the Images item reads its size and count
        // from.
        TestSupportDevice.scanMediaFile(write(new File(pictures, "p.png"), 2048));
        activity = TestSupportFragments.launchMain();
        final DesktopFragment home = (DesktopFragment) TestSupportFragments.current(activity);
        // 1000 + 24 = 1024 bytes in 2 files, so the expected text is the size string for 1024
        // followed by " (2)".
        final String downloads = FileUtils.toSizeString(activity, 1024) + " (2)";
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(home, StorageLocation.DOWNLOAD).contains(downloads);
            }
        });
        // Index 0 of an item's texts is the location's name; the texts after it describe the
        // contents.
        assertEquals(activity.getString(R.string.location_download), texts(home, StorageLocation.DOWNLOAD).get(0));
        assertTrue(texts(home, StorageLocation.DOWNLOAD).toString(), texts(home, StorageLocation.DOWNLOAD).contains(downloads));
        // Images: the media store's pictures, by size and count.
        final String images = FileUtils.toSizeString(activity, 2048) + " (1)";
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(home, StorageLocation.IMAGE).contains(images);
            }
        });
        assertTrue(texts(home, StorageLocation.IMAGE).toString(), texts(home, StorageLocation.IMAGE).contains(images));
        // The pictures folder is deleted here, since tearDown does not know about it.
        TestSupportFragments.deleteTree(pictures);
        // Main storage shows used / total space, from its own load.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(home, StorageLocation.MAINSTORAGE).toString().contains(" / ");
            }
        });
        // The second text joins used and total space with " / ".
        assertTrue(texts(home, StorageLocation.MAINSTORAGE).toString(), texts(home, StorageLocation.MAINSTORAGE).get(1).contains(" / "));

        tap(home, StorageLocation.MAINSTORAGE);
        FileListFragment main = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, main.getLocation());
        assertEquals(StorageLocation.MAINSTORAGE.getRootPath(), main.getTitlePath());
        // Main storage opens as a StorageFragment at its root path.
        assertTrue(main instanceof StorageFragment);
    }

    @Test
    public void storagePermissionIsAskedAgainAfterADenialAndAGrantIsRecorded() throws Exception {
        // This launch leaves the storage permission request pending for the test to answer.
        activity = TestSupportFragments.launchMain(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Only the low eight bits of the request code are compared; higher bits are ignored.
        assertEquals(11, request.requestCode & 0xff);

        // Denied, but the system may still ask: the notice's action asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With the rationale still allowed, a denial is recorded as 2 and the snackbar offers to
        // ask again; the next test shows a denial without it is recorded as 3.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals(2, AppLaunchState.getStoragePermissionResult(activity));
        assertTrue(snackbarTexts().contains(activity.getString(R.string.request_storage_permissions)));
        TestSupportFragments.click(find(activity.findViewById(android.R.id.content), R.id.snackbar_action));
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows the action asked again rather than leaving the first one in
        // place.
        assertTrue(again != request);
        assertEquals(11, again.requestCode & 0xff);

        // The permissions are granted on the application before the answer is delivered, and the
        // recorded result becomes 1.
        grantStorage();
        answer(again, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, AppLaunchState.getStoragePermissionResult(activity));
    }

    @Test
    public void aStoragePermissionDeniedForGoodLeadsToTheAppSettings() throws Exception {
        activity = TestSupportFragments.launchMain(false);
        // No rationale is set, so this denial leads to the settings action instead of a second
        // request.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertEquals(3, AppLaunchState.getStoragePermissionResult(activity));
        TestSupportFragments.click(find(activity.findViewById(android.R.id.content), R.id.snackbar_action));
        // The snackbar action starts the app-details settings screen for this package and expects
        // a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(33, settings.requestCode & 0xff);
    }

    @Test
    public void aUsbDriveWithoutPermissionIsAskedForItAndOpensOnceGranted() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added without permission, so tapping the USB item asks for it instead of opening the
        // drive.
        usbDevice = massStorage();
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice, false);
        // LocalManager is refreshed so it sees the device before the home grid loads.
        LocalManager.getInstance().refresh();
        activity = TestSupportFragments.launchMain();
        DesktopFragment home = (DesktopFragment) TestSupportFragments.current(activity);

        tap(home, StorageLocation.USBSTORAGE);
        // Without permission the tap leaves the home grid in front and shows no error toast.
        assertTrue(TestSupportFragments.current(activity) instanceof DesktopFragment);
        assertTrue("no error toast", !ShadowToast.showedToast(activity.getString(R.string.error)));
        // Broadcasting the permission action with EXTRA_PERMISSION_GRANTED true answers the
        // request the tap made.
        activity.sendBroadcast(new Intent("com.filemanager.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        TestSupportFragments.idle();
        // The USB location opened; this host has no real drive behind the device, so it reports
        // that it cannot connect.
        final String failed = activity.getString(R.string.connection_failed, activity.getString(R.string.location_usbstorage));
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullStorageShowsTheNoticeWhoseActionOpensTheAnalysis() throws Exception {
        // storage_full_threshold is set to "0" before launch; with it the storage-full notice
        // shows at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("storage_full_threshold", "0").commit();
        activity = TestSupportFragments.launchMain();
        final String name = activity.getString(R.string.location_mainstorage);
        // The grid names main storage too: the notice is awaited in the snackbar's container.
        final View container = TestSupportFragments.current(activity).getView().findViewById(R.id.snackbar_container);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.texts(container).toString().contains(name);
            }
        });
        View action = find(container, R.id.snackbar_action);
        assertEquals(activity.getString(R.string.analyze), ((TextView) action).getText().toString());
        TestSupportFragments.click(action);
        // The notice's action replaces the home grid with a screen that implements
        // StorageAnalysisHandler.
        assertTrue(TestSupportFragments.current(activity) instanceof StorageAnalysisHandler);
    }

    @Test
    public void aLargeDeleteAndAFullRecycleBinShowTheirNotices() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("desk-bin");
        // setLength makes the files 60 MB and 600 MB long without writing their contents.
        sparse(new File(dir, "large.bin"), 60L * 1024 * 1024);
        sparse(new File(dir, "huge.bin"), 600L * 1024 * 1024);
        activity = TestSupportFragments.launchMain();
        // Bound before the deletes so the recycle commands run in the service.
        TestSupportFragments.bindCommandService();
        // The grid has read the bin's size once, so the next reading tells what was added.
        awaitHomeLoaded();
        // finally removes the bin folder and the test folder even when an assertion fails.
        try {
            // 60 MB into the bin: the home grid tells how much was deleted.
            recycle(dir, "large.bin");
            assertTrue(awaitSnackbar(R.string.recycle_bin_deleted_size));

            // 600 MB more: the bin is full, and the notice opens it.
            recycle(dir, "huge.bin");
            assertTrue(awaitSnackbar(R.string.recycle_bin_full));
            TestSupportFragments.click(find(TestSupportFragments.current(activity).getView().findViewById(R.id.snackbar_container), R.id.snackbar_action));
            assertEquals(StorageLocation.RECYCLE_BIN, ((ClipboardFragment) TestSupportFragments.current(activity)).getLocation());
        } finally {
            // The recycle bin lives in ".$recycle_bin$" under the main storage root.
            TestSupportFragments.deleteTree(new File(StorageLocation.MAINSTORAGE.getRootPath(), ".$recycle_bin$"));
            TestSupportFragments.deleteTree(dir);
        }
    }

    @Test
    public void noAdIsShownWithoutTheAdService() throws Exception {
        activity = TestSupportFragments.launchMain();
        ViewGroup ads = (ViewGroup) TestSupportFragments.current(activity).getView().findViewById(R.id.ad_container);
        // No child views means no ad view was added to the container.
        assertEquals(0, ads.getChildCount());
    }

    // ---- helpers

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // One result per requested permission, all set to the same value.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The system's delivery of the answer ends the pending request, so the app may ask again.
        try {
            Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            // Activity does not start a new permission request while this flag is set, so without
            // clearing it the ask-again step could not make a request.
            pending.setBoolean(activity, false);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than silently skipping the reset.
            throw new AssertionError(e);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestSupportFragments.idle();
    }

    /** The texts of the home grid's item for the location: its name, then its contents. */
    private static List<String> texts(DesktopFragment home, StorageLocation location) {
        GridView grid = (GridView) home.getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are matched by identity against the StorageLocation constant the adapter
            // holds.
            if (grid.getAdapter().getItem(i) == location) {
                return TestSupportFragments.texts(grid.getAdapter().getView(i, null, grid));
            }
        }
        // Fails with the location's name when it has no item on the grid.
        throw new AssertionError(location + " not on the grid");
    }

    private static void tap(DesktopFragment home, StorageLocation location) {
        GridView grid = (GridView) home.getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == location) {
                // A freshly built item view stands in for the tapped cell, then the test idles so
                // the opened screen is current.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                TestSupportFragments.idle();
                return;
            }
        }
        throw new AssertionError(location + " not on the grid");
    }

    private List<String> snackbarTexts() {
        // All texts under the window's decor view, so snackbars anywhere in the window are
        // included.
        return TestSupportFragments.texts(activity.getWindow().getDecorView());
    }

    /** Waits for a text made from the message, whatever size it was given. */
    private boolean awaitSnackbar(int message) {
        // Splits at "%s" with limit -1 so a trailing empty part is kept: "A %s B" gives "A " and "
        // B", and a text matches when it starts with the first part, ends with the second and is
        // longer than both together, so some size was filled in.
        final String[] parts = activity.getString(message).split("%s", -1);
        return TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String text : snackbarTexts()) {
                    if (text.startsWith(parts[0]) && text.endsWith(parts[1]) && text.length() > parts[0].length() + parts[1].length()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Deletes the file to the recycle bin from its folder, then goes back to the home grid. */
    private void recycle(File dir, String name) {
        // Opens the folder through a bookmark, as setUp does in the dialog-host test.
        activity.openBookmark(Bookmark.create(dir.getName(), StorageLocation.MAINSTORAGE, 0,
                dir.getAbsolutePath(), null, true), "test", null, false);
        FileListFragment f = (FileListFragment) TestSupportFragments.current(activity);
        final List<String> names = Arrays.asList(name);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.shown(TestSupportFragments.current(activity)).containsAll(names);
            }
        });
        // The row is checked at the index the name has among the names the fragment shows.
        f.getActiveView().setItemChecked(TestSupportFragments.shown(f).indexOf(name), true);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("recycle_bin_confirmation_2", false).commit();
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_delete));
        // The delete runs in the service, so the file's state is awaited before leaving the
        // folder.
        TestSupportFragments.awaitFile(new File(dir, name), true);
        // Back steps through the folders visited, then leaves the location.
        for (int i = 0; i < 5 && !(TestSupportFragments.current(activity) instanceof DesktopFragment); i++) {
            activity.onBackPressed();
            TestSupportFragments.idle();
        }
        // At most five back presses; fails if the home grid is still not in front after them.
        assertTrue(TestSupportFragments.current(activity) instanceof DesktopFragment);
    }

    private static View find(View view, int id) {
        View found = view.findViewById(id);
        assertNotNull(found);
        return found;
    }

    /** Waits until the home grid hides its progress bar: every location has been read. */
    private void awaitHomeLoaded() {
        // Looked up once; polling its visibility is enough because the same view stays on the
        // grid.
        final View progress = TestSupportFragments.current(activity).getView().findViewById(R.id.progressbar);
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, progress.getVisibility());
    }

    private static File write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes size zero bytes, so the file's length is exactly size.
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private static void sparse(File file, long size) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(size);
        raf.close();
    }

    /** A USB drive: one mass-storage interface with bulk in and out endpoints. */
    private static UsbDevice massStorage() {
        // One mass-storage interface with two bulk endpoints of 512-byte packets: 0x81 has the
        // direction bit set for IN, 0x02 is OUT.
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        // The configuration holds just this interface, and the device below holds just this
        // configuration.
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/009", 0x1234, 0x5678, 0, 0, 0, "maker", "drive", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
