/*
 * Keeps a size-bounded in-memory cache of directory listings keyed by the directory URI, plus an
 * unbounded map of ApkItem lists by string key, shared through a lazily created singleton.
 * Listings are weighed by element count, so the LRU evicts least recently used directories once
 * the total passes 20480 entries. Several lookup methods remove what they return, and removeTree
 * walks removed listings to drop every cached descendant. Public methods synchronize on the
 * instance, so recursion through getInstance re-enters the same lock.
 */
package com.zaldenex.filemanager.cache;

import android.util.LruCache;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {

    // ディレクトリごとのファイルエントリー一覧のキャッシュ
    // キャッシュの重さはリストの要素数で数える。

    private LruCache<String, List<FileEntry>> listCache;
    private ConcurrentHashMap<String, List<ApkItem>> itemsByKey;

    // シングルトン
    private static FileListCache instance;

    public static FileListCache getInstance() {
        if (instance == null)
            instance = new FileListCache();
        return instance;
    }

    private FileListCache() {
        listCache = new LruCache<String, List<FileEntry>>(20480) {
            @Override
            protected int sizeOf(String key, List<FileEntry> value) {
                return weigh(key, value);
            }

            protected int weigh(String key, List<FileEntry> value) {
                // An empty list weighs 1 so it still counts toward the limit; a 300-file listing
                // weighs 300.
                return Math.max(1, value.size());
            }
        };

        itemsByKey = new ConcurrentHashMap<>();
    }

    public synchronized void putList(FileEntry directoryEntry, List<FileEntry> entries) {
        String key = directoryEntry.getUri();
        // Nothing is stored when the URI or list is null; otherwise the directory's child count is
        // set to the list size.
        if (key == null || entries == null)
            return;
        listCache.put(key, entries);
        directoryEntry.setChildCount(entries.size());
    }

    public synchronized List<FileEntry> getList(FileEntry directoryEntry) {
        String key = directoryEntry.getUri();
        return key != null ? listCache.get(key) : null;
    }

    public synchronized boolean hasList(FileEntry directoryEntry) {
        String key = directoryEntry.getUri();
        // LruCache.get also marks the entry as recently used, so a presence check delays its
        // eviction.
        List<FileEntry> l = key != null ? listCache.get(key) : null;
        return l != null;
    }

    public synchronized List<FileEntry> getListFor(FileEntry directoryEntry) {
        // This removes the listing it returns, so a second call gives null.
        return directoryEntry == null ? null : removeList(directoryEntry.getUri());
    }

    public synchronized List<FileEntry> removeList(String key) {
        return key == null ? null : listCache.remove(key);
    }

    public synchronized List<FileEntry> getListByLocation(StorageLocation location, int index,
        String dirPath) {
        String uriString = FileUtils.buildLocationUri(location, index, dirPath);
        return removeList(uriString);
    }

    public synchronized void removeChildLists(FileEntry parentDir) {
        if (parentDir == null)
            return;
        // Only one level: the parent's listing and each direct child's listing are removed, while
        // deeper ones stay, unlike removeTree.
        List<FileEntry> childList = getListFor(parentDir);
        if (childList == null)
            return;

        for (FileEntry childEntry : childList) {
            getInstance().getListFor(childEntry);
        }
    }

    public synchronized void removeListByLocation(StorageLocation location, int index,
        String dirPath) {
        String uriString = FileUtils.buildLocationUri(location, index, dirPath);
        removeTree(uriString);
    }

    public synchronized void removeListFor(FileEntry directoryEntry) {
        // キャッシュリストをFileEntryでクリアする
        String uriString = directoryEntry.getUri();
        removeTree(uriString);
    }

    public synchronized void removeTree(String uriString)
    {
        if (uriString == null)
            return;
        List<FileEntry> list = removeList(uriString);

        if (list == null)
            return;
        // Depth-first over the removed listing, so the whole cached subtree goes; a child with no
        // cached listing ends its branch.
        for (FileEntry childEntry : list) {
            getInstance().removeTree(childEntry.getUri());
        }
    }

    public synchronized void putItems(String key, List<ApkItem> items) {
        // ConcurrentHashMap throws NullPointerException for a null key or value.
        itemsByKey.put(key, items);
    }

    public synchronized List<ApkItem> getItems(String key) {
        return itemsByKey.get(key);
    }

    public synchronized void clearItems() {
        if (itemsByKey != null)
            itemsByKey.clear();
    }

    public synchronized void clearLists() {
        if (listCache != null)
            listCache.evictAll();
    }

}
