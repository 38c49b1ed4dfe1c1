/*
 * Browses USB storage and closes itself when the USB device is no longer available. onAttach
 * registers a receiver for local storage status broadcasts; on NOT_AVAILABLE while added, it ends
 * action mode and asks MainActivity to close this location. onDetach unregisters it. A failed
 * connect shows a toast and exits; a successful one restores the location.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.local.FileEntry;
import com.vkkarthiapp.filemanager.R;

public class UsbFragment extends FileListFragment {

    /**
     * Non-null from onAttach until onDetach.
     */
    BroadcastReceiver usbReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // 드라이버 상태가 변했을 때 처리를 위하여
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The USB slot state is read from LocalManager; the broadcast itself carries no
                // data used here.
                if (LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_DEVICE) == LocalManager.DeviceState.AVAILABLE) {
                } else if (LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_DEVICE) == LocalManager.DeviceState.NOT_AVAILABLE) {
                    if (isAdded()) {
                        // Action mode ends before the location closes, so no selection outlives
                        // it.
                        finishActionMode();
                        ((MainActivity)getActivity()).closeLocation(getLocation(), getLocationKey(), "usb_storage");
                    }

                }
            }
        };
        // Registered with the app's LocalBroadcastManager under the storage status action that
        // LocalManager state changes go with.
        LocalBroadcastManager.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        // usb state를 업데이트 한다.
        UsbStorageManager.getInstance().flushUsbStorage();

        super.onResume();
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.USBSTORAGE;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry file) {
        super.updateBottomMenuForSingle(file);

        Menu menu = getMoreMenu().getMenu();
        // These items are hidden with setVisible(false) rather than removed, and bookmark is
        // hidden too, unlike the network locations.
        menu.findItem(R.id.menu_bookmark).setVisible(false);
        menu.findItem(R.id.menu_compress).setVisible(false);
        menu.findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check and reset let onDetach() run more than once.
        if (usbReceiver != null) {
            LocalBroadcastManager.getInstance().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    @Override
    public void onResult(boolean success, Object arg) {
        if (success) {
            restoreLocation();
        } else {
            // A String argument is shown as the message; anything else gets the generic
            // connection_failed text with the location name.
            if (arg instanceof String) {
                Toast.makeText(getActivity(), (String)arg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.connection_failed, getString(getLocation().getNameResId())), Toast.LENGTH_LONG).show();
            }
            // Runs on every failure, after the toast, so a failed USB connect leaves the location.
            exitLocation(true, "on_connect_result");
        }
    }

    @Override
    public void onConnecting() {
    }

}
