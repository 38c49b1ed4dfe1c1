/*
 * Builds and creates cache directories under the app cache root, keyed by storage location, index
 * and file path, and removes stale files from that root. Getters taking a location or entry create
 * missing directories with mkdirs before returning, while getTempDir and getCacheRoot only return
 * the path. CacheCleanupTask runs cleanOldCache at low priority, which prunes the temp
 * subdirectory with a one-hour cutoff and then the whole cache root with a fourteen-day cutoff,
 * both through the recursive deleteFilesOlderThan.
 */
package com.zaldenex.filemanager.cache;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.PathUtils;

import java.io.File;

public class CacheDirectories {

    public static File getSubCacheDir(Context context, String name) {
        File cacheDir = StorageUtils.getAppCacheDir(context);
        File cacheSubDir = new File(cacheDir, name);

        if (!cacheSubDir.exists()) {
            cacheSubDir.mkdirs();
        }

        return cacheSubDir;
    }

    /**
     * Layout is cacheRoot/locationId/index, so each index of a location gets its own directory;
     * index 2 gives a path ending in "/<locationId>/2".
     */
    public static File getStorageCacheDir(Context context, StorageLocation location, int index) {
        String cachePath = PathUtils.joinPath(StorageUtils.getAppCacheDir(context).getAbsolutePath(), location.getId());
        cachePath = PathUtils.joinPath(cachePath, String.valueOf(index));
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }

        return cacheFile;
    }

    /**
     * Layout is cacheRoot/locationId/locationKey/hash, where hash is the String hashCode of the
     * entry path, so a negative hash gives a directory name starting with "-".
     */
    public static File getFileCacheDir(Context context, FileEntry entry) {
        String cachePath = PathUtils.joinPath(StorageUtils.getAppCacheDir(context).getAbsolutePath(), entry.getLocation().getId());
        cachePath = PathUtils.joinPath(cachePath, String.valueOf(entry.getLocationKey()) + "/" + entry.getPath().hashCode());
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }

    public static File getCacheRoot(Context context) {
        return StorageUtils.getAppCacheDir(context);
    }

    /**
     * キャッシュディレクトリ内のtempディレクトリを返す。
     * ここではディレクトリを作成しない。
     */
    public static File getTempDir(Context context) {
        File cacheDir = StorageUtils.getAppCacheDir(context);
        return new File(cacheDir, "temp");
    }

    /**
     * 一時キャッシュディレクトリのサブディレクトリを返す。
     * ディレクトリが存在しない場合は作成される。
     */
    public static File getTempFileCacheDir(Context context, FileEntry entry) {
        // Same layout as getFileCacheDir but under the temp directory, so these files fall under
        // the one-hour cutoff.
        String cachePath = PathUtils.joinPath(getTempDir(context).getAbsolutePath(), entry.getLocation().getId());
        cachePath = PathUtils.joinPath(cachePath, String.valueOf(entry.getLocationKey()) + "/" + entry.getPath().hashCode());
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }

    public static class CacheCleanupTask extends PriorityAsyncTask<Void, Void, Void> {

        Context appContext;

        public CacheCleanupTask(Context context) {
            super(Priority.LOW);
            // The application context is kept so the task does not hold on to an Activity while it
            // runs.
            appContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground2(Void... voids) {
            cleanOldCache(appContext);
            return null;
        }

    }

    /**
     * 古いキャッシュを掃除する。
     * tempは1時間、キャッシュ全体は14日より古いファイルを削除する。
     */
    private static void cleanOldCache(Context context) {
        // tempディレクトリとアプリのキャッシュの古いファイルを削除する
        File tempCache = getTempDir(context);
        if (tempCache != null) {
            // 3600000 ms is one hour.
            long cutoff = System.currentTimeMillis() - 3600000;
            deleteFilesOlderThan(tempCache, cutoff);
        }

        // temp lies inside the cache root, so this pass walks it again; files kept by the one-hour
        // pass are newer than 14 days, so nothing more is removed there.
        File cache = getCacheRoot(context);
        if (cache != null) {
            // 1000 * 60 * 60 * 336 ms is 336 hours, i.e. 14 days; the L suffixes keep the product
            // in long arithmetic.
            long cutoff = System.currentTimeMillis() - (1000L * 60L * 60L * 336L);
            deleteFilesOlderThan(cache, cutoff);
        }
    }

    /**
     * cutoff時刻より前のキャッシュを削除する。空のキャッシュディレクトリも削除する。
     */
    public static void deleteFilesOlderThan(File f, long cutoff) {
        // listFiles gives null when f is not a readable directory, and then nothing happens; f
        // itself is never deleted.
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Children are pruned first so a directory emptied by this pass is removed
                    // right after; directories are judged by emptiness alone, not by age.
                    deleteFilesOlderThan(file, cutoff);
                    String[] children = file.list();
                    if (children != null && children.length == 0) {
                        file.delete();
                    }
                } else {
                    if (file.lastModified() < cutoff) {
                        file.delete();
                    }
                }
            }
        }
    }

}
