/*
 * Browses a local storage location chosen by the "location" argument. On attach, the DOWNLOAD root
 * is created if missing, and USB locations register usbStatusReceiver until detach. Each status
 * broadcast runs initState, at once for USBVOLUME and after 1000 ms on the main looper otherwise.
 * initState closes the location through MainActivity when its USB slot is NOT_AVAILABLE. When the
 * view is created, SD card and USB volume locations may request secondary access. Pasting is
 * blocked only in unwritable SYSTEM directories.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.vkkarthiapp.filemanager.R;

public class StorageFragment extends FileListFragment {

    StorageLocation location;
    boolean usbReceiverRegistered = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getLocation() == StorageLocation.DOWNLOAD) {
            try {
                // Failure to check or create the folder is only printed; attaching continues.
                if (!getOperator().getEntry(getLocation().getRootPath()).exists()) {
                    getOperator().createDirectory(getLocation().getRootPath(), true);
                }
            } catch (FileException e) {
                e.printStackTrace();
            }
        }

        // The flag records the registration so that onDetach() unregisters only what was registered, and
        // only once.
        if (getLocation() == StorageLocation.USBVOLUME || getLocation() == StorageLocation.USBMOUNT) {
            LocalBroadcastManager.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbStatusReceiver);
            usbReceiverRegistered = true;
        }
    }

    void initState() {
        // Every location other than USBVOLUME maps to USB_MOUNT. Only the two USB locations
        // register the receiver that calls this.
        LocalManager.StorageSlot slot = (getLocation() == StorageLocation.USBVOLUME) ? LocalManager.StorageSlot.USB_VOLUME : LocalManager.StorageSlot.USB_MOUNT;
        // isAdded guards the MainActivity cast, since a delayed run is not cancelled on detach.
        if (isAdded()
                && LocalManager.getInstance().getState(slot) == LocalManager.DeviceState.NOT_AVAILABLE) {
            finishActionMode();
            ((MainActivity) getActivity()).closeLocation(getLocation(), getLocationKey(), "usb_storage");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (usbReceiverRegistered) {
            LocalBroadcastManager.getInstance().unregisterReceiver(usbStatusReceiver);
            usbReceiverRegistered = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Locations without a root path skip the access checks.
        if (getLocation().getRootPath() != null) {
            if (getLocation() == StorageLocation.SDCARD) {

                if (LocalFileHelper.needsSecondaryPermission(getAppContext(), StorageLocation.SDCARD)) {
                    // The SD card prompt appears only for launch counts 0 to 2; the USB volume
                    // prompt appears whenever access is needed.
                    if (AppLaunchState.getLaunchCount() < 3) {
                        requestLocationAccess(StorageLocation.SDCARD);
                    }
                }
            } else if (getLocation() == StorageLocation.USBVOLUME) {
                if (LocalFileHelper.needsSecondaryPermission(getAppContext(), StorageLocation.USBVOLUME)) {
                    requestLocationAccess(StorageLocation.USBVOLUME);
                }
            }
        }
    }

    BroadcastReceiver usbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // USBVOLUME re-checks at once; other locations wait 1000 ms before reading the slot
            // state.
            int delay = 0;
            if (getLocation() == StorageLocation.USBVOLUME) {
                delay = 0;
            } else {
                delay = 1000;
            }
            if (delay > 0){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initState();
                    }
                }, delay);
            } else {
                initState();
            }
        }
    };

    @Override
    public void onResult(boolean changed, Object hint) {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inf) {
        super.onCreateOptionsMenu(m, inf);

        // Analyze is shown only for primary storage; a menu without the item is left alone.
        if (StorageLocation.isPrimaryStorage(getLocation())) {
            MenuItem item = m.findItem(R.id.menu_analyze);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        // Deletes go to the recycle bin only where isLocalBrowsable holds for this location.
        return StorageLocation.isLocalBrowsable(getLocation());
    }

    @Override
    public StorageLocation getLocation() {
        // Read once from the arguments bundle and cached, as LibraryFragment does.
        if (location == null) {
            Bundle args = getArguments();
            location = (StorageLocation) args.getSerializable("location");
        }
        return location;
    }

    @Override
    public boolean canPaste() {
        // The cast assumes local entries; without a current entry, paste is refused.
        LocalFileInfo root = (LocalFileInfo) getCurrentFile();
        if (root == null)
            return false;

        // Refuses only when both hold, so a writable SYSTEM directory or any other location
        // accepts a paste.
        return !(root.getStorageLocation() == StorageLocation.SYSTEM
                && !root.canWrite());
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

}
