/*
 * Keeps one FileSystem for each pair of storage location and integer key in a static map. Each one
 * is created on first request from an instance of the location's provider class, and the same
 * object is returned after that. Path lookups resolve a path to its storage location and always
 * use key 0. Archive entries use other keys: they are opened through prepareArchive and can be
 * dropped with remove.
 */
package com.zaldenex.filemanager.local;

import android.content.Context;

import com.zaldenex.filemanager.ApplicationHolder;
import com.zaldenex.filemanager.StorageLocation;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class FileSystemRegistry {

    private static Context appContext;

    /**
     * Filled from ApplicationHolder on the first call and served from the static field after that,
     * so every provider and file system gets the same Context.
     */
    public static Context getAppContext() {
        if (appContext == null)
            appContext = ApplicationHolder.getInstance().getAppContext();
        return appContext;
    }

    /**
     * The file system's helper must be an ArchiveFileSystem, or the cast throws
     * ClassCastException; if open throws IOException, the entry stays in the cache anyway.
     */
    public static FileSystem prepareArchive(StorageLocation location, int key, LocalFileInfo fi, boolean readOnly) throws IOException {
        FileSystem fs = getOrCreate(location, key);
        ((ArchiveFileSystem) fs.getHelper()).open(fi.getFile(), readOnly);
        return fs;
    }

    static class LocationKey {
        StorageLocation location;
        int index;

        public LocationKey(StorageLocation location, int index) {
            this.location = location;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LocationKey))
                return false;
            // Locations are compared by identity, so two keys are equal only for the same location
            // object and the same index.
            return (location == ((LocationKey) o).location) && index == ((LocationKey) o).index;
        }

        @Override
        public int hashCode() {
            // The location id is joined with the index as text before hashing, so id "A1" with
            // index 2 and id "A" with index 12 share a hash, and equals still tells them apart.
            return (location.getId() + index).hashCode();
        }
    }

    private static Map<LocationKey, FileSystem> cache = new HashMap<>();


    public static FileSystem getForFile(File f) {
        return getForPath(f.getAbsolutePath());
    }

    public static FileSystem getForPath(String path) {
        FileSystem fs = null;
        // A path that is not normalized is reported with the path attached and is then served by
        // the main storage file system instead of failing.
        if (!PathUtils.isNormalized(path)) {
            CrashReporter.getInstance().newEvent("GLFONNP").captureStackTrace().extra(path).send();
            fs = getOrCreate(StorageLocation.MAINSTORAGE, 0);
        } else {
            fs = getOrCreate(PathUtils.getStorageForPath(path), 0);
        }
        return fs;
    }

    public static void remove(StorageLocation location, int key) {
        // Only archive viewer entries may be removed; any other location fails the assertion with
        // an AssertionFailedError.
        Assert.assertTrue(location == StorageLocation.ARCHIVE_VIEWER);
        LocationKey lk = new LocationKey(location, key);
        cache.remove(lk);
    }

    public static FileSystem getOrCreate(StorageLocation location, int key) {
        LocationKey lk = new LocationKey(location, key);
        FileSystem fs = cache.get(lk);
        if (fs == null) {
            AbstractRemoteFileProvider provider = null;
            // Reflection failures are only printed and leave provider null, so the check below
            // throws; a location with no provider class ends the same way.
            if (location.getProviderClass() != null) {
                try {
                    provider = (AbstractRemoteFileProvider) location.getProviderClass().newInstance();
                    provider.init(getAppContext(), location, key);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
            if (provider == null) {
                throw new RuntimeException("Not reachable : Not supported location");
            }
            fs = new FileSystem(getAppContext(), provider);
            // Cached before returning, so later calls with an equal key get this same instance.
            cache.put(lk, fs);
        }
        return fs;
    }
}
