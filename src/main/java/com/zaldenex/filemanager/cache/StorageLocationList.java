/*
 * Holds per-location display state, namely a Bookmark, a visibility flag, a label, a summary name
 * and a badge count, for a fixed set of storage locations built by loadDefaults from the
 * constructor. getLocationAt and isVisibleAt index a list copied from the map's key set, so index
 * order follows HashMap iteration, not the order entries were added. getPrimaryLocations and
 * getNavigationLocations build fresh ordered lists apart from that map, the latter adding at most
 * one USB location by LocalManager state.
 */
package com.zaldenex.filemanager.cache;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.user.AppLaunchState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageLocationList {
    private Context context;

    private Map<StorageLocation, LocationEntry> entries;
    private List<StorageLocation> locations;

    public StorageLocationList(Context context) {
        this.context = context;
        loadDefaults();
    }

    public void setLocationNames(StorageLocation location,
        int badgeCount, String label, String summaryName) {

        // Locations not registered by loadDefaults are ignored.
        LocationEntry entry = entries.get(location);
        if (entry != null) {
            entry.badgeCount = badgeCount;
            entry.label = label;
            entry.summaryName = summaryName;
        }
    }

    public int getLocationCount() {
        // Matches the size of locations, since both come from the same map.
        return entries.size();
    }

    public synchronized Bookmark getBookmark(StorageLocation location) {
        LocationEntry entry = entries.get(location);
        if (entry == null) {
            return null;
        } else {
            return entry.bookmark;
        }
    }

    public static class LocationEntry {
        Bookmark bookmark;
        int enabledFlag;
        String label;
        String summaryName;
        /**
         * Integer so null means no badge; getLocationName appends it only when above zero.
         */
        Integer badgeCount;

        LocationEntry(Bookmark bookmark, int enabledFlag) {
            this.bookmark = bookmark;
            this.enabledFlag = enabledFlag;

        }
    }


    public boolean isVisibleAt(int k) {
        // Visible only when the flag is exactly 1; k must lie in 0 to getLocationCount() - 1 or
        // the list throws.
        return entries.get(getLocationAt(k)).enabledFlag == 1;
    }

    public StorageLocation getLocationAt(int k) {
        return locations.get(k);
    }

    private void addEntry(StorageLocation location, int enabled) {
        entries.put(location, new LocationEntry(Bookmark.create(context, location), enabled));
    }


    public synchronized void loadDefaults() {
        // A fresh map replaces the old one, so labels and badges set earlier are lost on reload.
        entries = new HashMap<>();

        addEntry(StorageLocation.MAINSTORAGE, 1);
        addEntry(StorageLocation.SDCARD, 1);
        addEntry(StorageLocation.DOWNLOAD, 1);
        addEntry(StorageLocation.IMAGE, 0);
        addEntry(StorageLocation.AUDIO, 0);
        addEntry(StorageLocation.VIDEO, 0);
        addEntry(StorageLocation.DOCUMENT, 0);
        addEntry(StorageLocation.APP, 1);
        addEntry(StorageLocation.NEW_FILES, 0);
        addEntry(StorageLocation.CLOUD, 1);
        addEntry(StorageLocation.REMOTE, 1);
        addEntry(StorageLocation.SERVER, 0);

        // DEBUG is registered only in admin mode, giving 17 entries instead of 16.
        if (AppLaunchState.isAdminMode()) {
            addEntry(StorageLocation.DEBUG, 0);
        }

        addEntry(StorageLocation.USBMOUNT, 1);
        addEntry(StorageLocation.USBSTORAGE, 1);
        addEntry(StorageLocation.USBVOLUME, 1);
        addEntry(StorageLocation.RECYCLE_BIN, 1);

        // Order here is HashMap key order, not the order of the addEntry calls.
        locations = new ArrayList<>(entries.keySet());
    }

    public List<StorageLocation> getPrimaryLocations() {
        List<StorageLocation> list = new ArrayList<>();
        list.add(StorageLocation.MAINSTORAGE);

        // Added whether or not a USB device is connected, and SDCARD is left out.
        list.add(StorageLocation.USBSTORAGE);

        list.add(StorageLocation.DOWNLOAD);

        list.add(StorageLocation.IMAGE);
        list.add(StorageLocation.AUDIO);
        list.add(StorageLocation.VIDEO);
        list.add(StorageLocation.DOCUMENT);

        if (AppLaunchState.isAdminMode()) {
            list.add(StorageLocation.DEBUG);
        }

        return list;
    }


    /**
     * ナビゲーションに表示する場所の一覧を返す。
     * USBは接続状態に応じて追加される。
     */
    public List<StorageLocation> getNavigationLocations() {
        List<StorageLocation> list = new ArrayList<>();
        list.add(StorageLocation.MAINSTORAGE);

        list.add(StorageLocation.SDCARD);

        // A USB mount wins when available; otherwise an available USB device is added as USBVOLUME
        // or USBSTORAGE by its type; with neither, no USB entry.
        if (LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_MOUNT)
            == LocalManager.DeviceState.AVAILABLE) {
            list.add(StorageLocation.USBMOUNT);
        } else if (LocalManager.getInstance().getState(LocalManager.StorageSlot.USB_DEVICE)
            == LocalManager.DeviceState.AVAILABLE) {
            // USB Mountが使えない場合は、USBの種類に応じてVolumeかStorageとして追加する。
            if (LocalManager.getInstance().getUsbType()
                == LocalManager.UsbType.USB_VOLUME) {
                list.add(StorageLocation.USBVOLUME);
            } else {
                list.add(StorageLocation.USBSTORAGE);
            }
        }

        list.add(StorageLocation.DOWNLOAD);

        list.add(StorageLocation.IMAGE);
        list.add(StorageLocation.AUDIO);
        list.add(StorageLocation.VIDEO);
        list.add(StorageLocation.DOCUMENT);

        list.add(StorageLocation.APP);
        list.add(StorageLocation.NEW_FILES);
        list.add(StorageLocation.CLOUD);
        list.add(StorageLocation.REMOTE);
        list.add(StorageLocation.SERVER);

        if (AppLaunchState.isAdminMode()) {
            list.add(StorageLocation.DEBUG);
        }

        return list;
    }

    public String getLocationName(StorageLocation location, boolean summary) {
        LocationEntry entry = entries.get(location);
        // An unknown location or missing name gives ""; e.g. label "Download" with badge 3 gives
        // "Download (3)", a null label with badge 2 gives " (2)".
        String name = "";
        if (entry != null) {
            if (summary) {
                if (entry.summaryName != null) name = entry.summaryName;
            } else {
                if (entry.label != null) name = entry.label;
            }

            if (entry.badgeCount != null && entry.badgeCount > 0)
                name = String.format("%s (%d)", name, entry.badgeCount);
        }
        return name;
    }
}
