package com.zaldenex.filemanager.local;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Media-library scan. One query of the MediaStore file table sorts every image, video, audio,
 * document and archive file on main storage and the SD card into its library (FileTypes) and its
 * folder. Each library root list in FileListCache is then replaced by its folders (CategoryFile),
 * the new-files list is rebuilt from those folders, and the listener gets the file count and bytes
 * of each library. Folders that are hidden media count neither in the totals nor for new files.
 */
public class TaskExecutor extends PriorityAsyncTask<Void, Void, HashMap<StorageLocation, TaskExecutor.DiskUsageResult>> {

    public interface DiskUsageListener {
        void onDiskUsageLoaded(HashMap<StorageLocation, DiskUsageResult> result);
    }

    /**
     * Number of files and their bytes in one library.
     */
    public static class DiskUsageResult {
        public int count;
        public long size;
    }

    /**
     * Relative paths of the public folders, e.g. "/DCIM". These are never treated as hidden media,
     * even when they hold a ".nomedia" file.
     */
    private static final Collection<String> excludedPaths = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "/" + Environment.DIRECTORY_DCIM,
            "/" + Environment.DIRECTORY_PICTURES,
            "/" + Environment.DIRECTORY_MOVIES,
            "/" + Environment.DIRECTORY_MUSIC,
            "/" + Environment.DIRECTORY_PODCASTS,
            "/" + Environment.DIRECTORY_RINGTONES,
            "/" + Environment.DIRECTORY_ALARMS,
            "/" + Environment.DIRECTORY_NOTIFICATIONS,
            "/" + Environment.DIRECTORY_DOWNLOADS,
            "/" + Environment.DIRECTORY_DOCUMENTS)));

    /**
     * The latest scan. getLoadTask starts one only when none has been started yet.
     */
    private static TaskExecutor currentTask;

    /**
     * Hidden-folder answers (".nomedia" and hidden directories) by directory path, kept from one
     * scan to the next until clearCache.
     */
    private static volatile HashMap<String, Boolean> hiddenFolders = new HashMap<String, Boolean>();

    private static final Object scanLock = new Object();

    /**
     * Totals of the files of one library in one folder.
     */
    static class FolderInfo {
        File folder;
        int count;
        long size;
        long newestTime;
        String newestName;
    }

    private final Context context;
    private final DiskUsageListener listener;

    private TaskExecutor(Context context, DiskUsageListener listener) {
        super(Priority.FILE_SCAN);
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Starts a new scan whose result goes to listener. Returns null when there is no context to
     * scan with.
     */
    public static synchronized TaskExecutor startScan(Context context, DiskUsageListener listener) {
        if (context == null) {
            return null;
        }
        currentTask = new TaskExecutor(context, listener);
        currentTask.executeParallel();
        return currentTask;
    }

    /**
     * The latest scan, running or finished. If no scan has been started yet, one is started with
     * listener.
     */
    public static synchronized TaskExecutor getLoadTask(Context context, DiskUsageListener listener) {
        if (currentTask == null) {
            currentTask = new TaskExecutor(context, listener);
            currentTask.executeParallel();
        }
        return currentTask;
    }

    /**
     * Forgets the hidden-folder answers, so the next scan checks every folder again.
     */
    public static void clearCache(Context context) {
        hiddenFolders = new HashMap<String, Boolean>();
    }

    public static Collection<String> getExcludedPaths() {
        return excludedPaths;
    }

    @Override
    protected HashMap<StorageLocation, DiskUsageResult> doInBackground2(Void... params) {
        // Scans run one at a time, so their cache writes do not interleave.
        synchronized (scanLock) {
            return scan();
        }
    }

    private HashMap<StorageLocation, DiskUsageResult> scan() {
        HashMap<String, Boolean> hiddenResults = hiddenFolders;

        // Library -> folder path -> totals
        Map<StorageLocation, Map<String, FolderInfo>> folders = new HashMap<StorageLocation, Map<String, FolderInfo>>();
        for (StorageLocation library : StorageLocation.getLibraryLocations()) {
            folders.put(library, new HashMap<String, FolderInfo>());
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] {
                            MediaStore.Files.FileColumns.DATA,
                            MediaStore.Files.FileColumns.SIZE,
                            MediaStore.Files.FileColumns.DATE_MODIFIED},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isCancelled()) {
                        return null;
                    }
                    String path = cursor.getString(0);
                    if (path == null || !isOnDeviceStorage(path)) {
                        continue;
                    }
                    String name = PathUtils.getFileName(path);
                    StorageLocation library = FileTypes.locationOfCategory(
                            FileTypes.getCategory(PathUtils.getExtension(name)));
                    if (library == null || !folders.containsKey(library)) {
                        continue;
                    }
                    String folderPath = PathUtils.getParentPath(path);
                    FolderInfo info = folders.get(library).get(folderPath);
                    if (info == null) {
                        info = new FolderInfo();
                        info.folder = new File(folderPath);
                        folders.get(library).put(folderPath, info);
                    }
                    // DATE_MODIFIED is in seconds.
                    long time = cursor.getLong(2) * 1000L;
                    info.count++;
                    info.size += cursor.getLong(1);
                    if (info.newestName == null || time > info.newestTime) {
                        info.newestTime = time;
                        info.newestName = name;
                    }
                }
            }
        } catch (RuntimeException e) {
            // No storage permission, or the media provider failed: the libraries come out empty.
            CrashReporter.getInstance().message("Library scan failed").exception(e).send();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        HashMap<StorageLocation, DiskUsageResult> result = new HashMap<StorageLocation, DiskUsageResult>();
        // Every library folder by path, for the new-files list
        HashMap<String, CategoryFile> categoryFiles = new HashMap<String, CategoryFile>();
        for (StorageLocation library : StorageLocation.getLibraryLocations()) {
            LibraryFileHelper helper = (LibraryFileHelper) FileSystemRegistry.getOrCreate(library, 0).getHelper();
            DiskUsageResult usage = new DiskUsageResult();
            List<FileEntry> list = new ArrayList<FileEntry>();
            for (FolderInfo info : folders.get(library).values()) {
                // Rows of folders deleted since the media store last saw them are dropped.
                if (!info.folder.isDirectory()) {
                    continue;
                }
                StorageLocation storage = PathUtils.getStorageForPath(info.folder.getAbsolutePath());
                CategoryFile folder = (CategoryFile) helper.createFile(info.folder, storage);
                boolean hidden = CategoryFile.isHiddenMedia(storage, info.folder, hiddenResults);
                folder.setHidden(hidden);
                // The folder's date is that of its newest file, which is also its sample file.
                folder.setLastModified(info.newestTime);
                folder.setRelativePath(info.newestName);
                list.add(folder);
                if (!hidden) {
                    usage.count += info.count;
                    usage.size += info.size;
                }
                if (!categoryFiles.containsKey(info.folder.getAbsolutePath())) {
                    categoryFiles.put(info.folder.getAbsolutePath(), folder);
                }
            }
            FileListCache.getInstance().putList(helper.fromPath(library.getRootPath()), list);
            result.put(library, usage);
        }

        LocalFileSystem newFiles = (LocalFileSystem) FileSystemRegistry.getOrCreate(StorageLocation.NEW_FILES, 0).getHelper();
        newFiles.cacheNewFiles(context, categoryFiles);
        return result;
    }

    /**
     * Only main storage and the SD card hold library files.
     */
    private static boolean isOnDeviceStorage(String path) {
        if (!PathUtils.isNormalized(path)) {
            return false;
        }
        StorageLocation storage = PathUtils.getStorageForPath(path);
        return storage == StorageLocation.MAINSTORAGE || storage == StorageLocation.SDCARD;
    }

    @Override
    protected void onPostExecute(HashMap<StorageLocation, DiskUsageResult> result) {
        if (listener != null) {
            listener.onDiskUsageLoaded(result);
        }
    }
}
