/*
 * Keeps the in-memory list of last-visited locations, ordered with pinned entries first and the
 * rest newest first. load() fills it once, either by migrating provider rows of type 4 on the
 * first run or by parsing JSON stored in the "last_visited" preferences, and skips storages that
 * are not currently usable. add(), pin() and touch() change entries and re-sort the list, and
 * save() writes the whole list back as JSON. A timestamp of -5 is the shared pin marker that
 * add(), the sort order and isPinned() all check.
 */
package com.zaldenex.filemanager.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BookmarkManager {


    private Context context;
    /**
     * Returned as-is by getBookmarks(), so callers see and can change this same list; add(), pin()
     * and touch() re-sort it after each change.
     */
    private List<Bookmark> bookmarks;

    /**
     * Locations from StorageLocation.getAnalysisLocations(); add() silently ignores any bookmark
     * whose location is in this set.
     */
    private Set<StorageLocation> allLocations;
    /**
     * Locations whose root path is treated as a root in single-pane mode; add() removes a matching
     * entry instead of storing a bookmark that points at such a root.
     */
    private Set<StorageLocation> defaultLocations;
    /**
     * The same root rule as defaultLocations, but with a wider set that is used when multi-pane
     * navigation is on.
     */
    private Set<StorageLocation> extendedLocations;

    public BookmarkManager(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<Bookmark>();
        initLocations();
    }

    void initLocations() {
        allLocations = new HashSet<>(StorageLocation.getAnalysisLocations());

        defaultLocations = new HashSet<>();
        defaultLocations.add(StorageLocation.MAINSTORAGE);
        defaultLocations.add(StorageLocation.SDCARD);
        defaultLocations.add(StorageLocation.SYSTEM);

        extendedLocations = new HashSet<>();
        extendedLocations.add(StorageLocation.MAINSTORAGE);
        extendedLocations.add(StorageLocation.SDCARD);
        extendedLocations.add(StorageLocation.SYSTEM);
        extendedLocations.add(StorageLocation.USBMOUNT);
        extendedLocations.add(StorageLocation.USBVOLUME);
        extendedLocations.add(StorageLocation.USBSTORAGE);
        extendedLocations.add(StorageLocation.DOWNLOAD);
        extendedLocations.add(StorageLocation.IMAGE);
        extendedLocations.add(StorageLocation.AUDIO);
        extendedLocations.add(StorageLocation.VIDEO);
        extendedLocations.add(StorageLocation.DOCUMENT);
        extendedLocations.add(StorageLocation.APP);
        extendedLocations.add(StorageLocation.NEW_FILES);
        extendedLocations.add(StorageLocation.SERVER);

    }
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Linear scan using Bookmark.isSame; returns the first match, or -1 when there is none.
     */
    private int indexOf(Bookmark bookmark) {
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).isSame(bookmark)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfType(StorageLocation storage, int storageId) {
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).isLocation(storage, storageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rejects null and analysis locations, then either drops a root bookmark or stores a copy and
     * re-sorts. For example, in multi-pane mode, a USBMOUNT bookmark whose path equals its root
     * path removes the matching entry, unless that entry is pinned. A pinned match skips the root
     * check and keeps its pin.
     */
    public synchronized void add(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }
        if (allLocations.contains(bookmark.getLocation()))
            return;
        int i = indexOf(bookmark);
        Bookmark e;
        if (i >= 0)
            e = bookmarks.get(i);
        else
            e = null;
        boolean safe;
        if (AppLaunchState.isMultiPaneNavigation()) {
            safe = extendedLocations.contains(bookmark.getLocation());
        } else {
            safe = defaultLocations.contains(bookmark.getLocation());
        }
        // A pinned existing entry is never removed by the root rule.
        if (e == null || e.getTimestamp() != -5) {
            if (safe) {
                // if add root as bookmark, remove it.
                final String bookmarkRootPath = bookmark.getLocation().getRootPath();
                if (bookmarkRootPath != null && bookmarkRootPath.equals(bookmark.getPath())) {
                    remove(bookmark);
                    return;
                } else if (bookmarkRootPath == null && bookmark.getPath() == null) {
                    remove(bookmark);
                    return;
                }
            }
        }
        // The stored object is the one from Bookmark.copyOf, not the caller's instance; it
        // replaces the matched entry at the same index or is appended.
        Bookmark newbookmark = Bookmark.copyOf(bookmark);
        if (i >= 0) {
            // The copy takes the caller's timestamp, so without this a pinned entry would lose its
            // pin when it is re-added.
            if (e != null && e.getTimestamp() == -5) {
                newbookmark.setTimestamp(-5);
            }
            bookmarks.set(i, newbookmark);
        } else {
            bookmarks.add(newbookmark);
        }
        sortBookmarks(bookmarks);
    }

    /**
     * Removes only the first entry that matches isSame; no re-sort is needed because a removal
     * keeps the order of the remaining entries.
     */
    public boolean remove(Bookmark bookmark) {
        final int i = indexOf(bookmark);
        if (i >= 0) {
            bookmarks.remove(i);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeType(StorageLocation storage, int storageId) {
        final int i = indexOfType(storage, storageId);
        if (i >= 0) {
            bookmarks.remove(i);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops USB entries whose storage is not ready or mounted and returns true if at least one was
     * removed; iterator removal lets entries be deleted during the scan.
     */
    public boolean removeUnavailable() {
        boolean result = false;
        Iterator<Bookmark> i = bookmarks.iterator();
        while (i.hasNext()) {
            Bookmark b = i.next();
            if (b.getLocation() == StorageLocation.USBSTORAGE && UsbStorageManager.getInstance().isUsbReady() == false) {
                i.remove();
                result = true;
            } else if (b.getLocation() == StorageLocation.USBMOUNT && LocalManager.getInstance().isUsbMountAvailable() == false) {
                i.remove();
                result = true;
            } else if (b.getLocation() == StorageLocation.USBVOLUME && LocalManager.getInstance().isUsbVolumeAvailable() == false) {
                i.remove();
                result = true;
            }
        }
        return result;
    }

    public synchronized void load() {
        SharedPreferences prefs = context.getSharedPreferences("last_visited", 0);
        List<Bookmark> list = null;
        boolean oldinit = prefs.getBoolean("INITIALIZED", false);
        // One-time migration: rows of type 4 are read in _id order and removeUnnamedBookmarks is
        // called afterwards. INITIALIZED is set even when the query fails, so the migration is
        // attempted only once.
        if (!oldinit) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION,
                        "type = 4", null, "_id");
            } catch (SQLiteException  e) {
                // A full disk can appear either as the exception itself or as its cause.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                }
                CrashReporter.getInstance().event("LastVisited Load Error").detail(e.getMessage()).submit();
            }
            if (cursor != null) {
                list = new ArrayList<Bookmark>();
                while (cursor.moveToNext()) {
                    list.add(Bookmark.fromCursor(cursor));
                }
                cursor.close();
                BookmarkDatabase.removeUnnamedBookmarks(context);
            }
            prefs.edit().putBoolean("INITIALIZED", true).apply();
        }
        // list is still null when migration already happened or the query gave no cursor; if no
        // JSON is stored either, the current list is left untouched because the method returns
        // before clear().
        if (list == null) {
            String json = prefs.getString("LAST_VISITED_BOOKMARKS", null);
            if (json == null) {
                return;
            }
            list = Bookmark.fromJson(json);
        }
        bookmarks.clear();
        for (Bookmark b : list) {
            if (b.getLocation() == StorageLocation.SDCARD && !LocalManager.getInstance().isSecondaryAvailable()) {
                continue;
            } else if (b.getLocation() == StorageLocation.USBSTORAGE && !UsbStorageManager.getInstance().isUsbReady()) {
                continue;
            } else if (b.getLocation() == StorageLocation.USBMOUNT && !LocalManager.getInstance().isUsbMountAvailable()) {
                continue;
            } else if (b.getLocation() == StorageLocation.USBVOLUME && !LocalManager.getInstance().isUsbVolumeAvailable()) {
                continue;
            }

            // The threshold is now minus 3,600,000 ms. Only positive timestamps can expire, so
            // pinned entries (-5) never do; reaching an expired entry ends the loop, so it and
            // every later entry in list stay out of bookmarks.
            final long AN_HOUR_AGO = System.currentTimeMillis() - 60l * 60l * 1000l;
            if (b.getTimestamp() > 0 && b.getTimestamp() < AN_HOUR_AGO) {
                remove(b);
                break;
            }
            // skip Home in multi-pane mode and remote storages that are no longer listed
            if ((b.getLocation() == StorageLocation.HOME && AppLaunchState.isMultiPaneNavigation()) ||
                    (StorageLocation.isRemoteProvider(b.getLocation()) && !isInStorageList(b))) {
                continue;
            }
            bookmarks.add(b);
        }


    }

    /**
     * commit() writes synchronously; a NoSuchFieldError raised from the JSON conversion is
     * reported instead of propagated.
     */
    public void save() {
        String json = null;
        try {
            json = Bookmark.toJson(getBookmarks());
            SharedPreferences perfs = context.getSharedPreferences("last_visited", 0);
            perfs.edit().putString("LAST_VISITED_BOOKMARKS", json).commit();
        } catch (NoSuchFieldError e) {
            CrashReporter.getInstance().error().event("Bookmark gson error").detail(e).submit();
        }
    }

    /**
     * Checks the remote volume list when the location's parent is REMOTE and the local list
     * otherwise; a match needs both the same type and the same index as locationKey.
     */
    private boolean isInStorageList(Bookmark bookmark) {
        List<VolumeInfo> volumes;
        if (bookmark.getLocation().getParent() == StorageLocation.REMOTE) {
            volumes = StorageProvider.getRemoteStorages(context);
        } else {
            volumes = StorageProvider.getLocalStorages(context);
        }
        for (VolumeInfo vi : volumes) {
            if (bookmark.getLocation() == vi.getType() && bookmark.getLocationKey() == vi.getIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the given object itself, so the list order changes only when that object is one held
     * in the list, such as one taken from getBookmarks().
     */
    public void pin(Bookmark bookmark) {
        // a timestamp of -5 marks a pinned bookmark
        bookmark.setTimestamp(-5l);
        sortBookmarks(bookmarks);
    }

    /**
     * Stamping the current time moves the entry ahead of every unpinned entry after the sort.
     */
    public void touch(Bookmark bookmark) {
        bookmark.setTimestamp(System.currentTimeMillis());
        sortBookmarks(bookmarks);
    }

    /**
     * Pinned entries come first and compare equal to each other, so Collections.sort, which is
     * stable, keeps their relative order; the rest follow by descending timestamp. Example:
     * timestamps [100, -5, 300] become [-5, 300, 100].
     */
    private void sortBookmarks(List<Bookmark> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareBookmarks((Bookmark) o1, (Bookmark) o2);
            }

            public int compareBookmarks(Bookmark o1, Bookmark o2) {
                if (o1.getTimestamp() == -5 && o2.getTimestamp() != -5) {
                    return -1;
                } else if (o1.getTimestamp() == -5 && o2.getTimestamp() == -5) {
                    return 0;
                } else if (o1.getTimestamp() != -5 && o2.getTimestamp() == -5) {
                    return 1;
                } else if (o1.getTimestamp() > o2.getTimestamp()) {
                    return -1;
                } else if (o1.getTimestamp() < o2.getTimestamp()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }


    public boolean isPinned(Bookmark bookmark) {
        return bookmark.getTimestamp() == -5;
    }
}
