/*
 * Moves a list of entries into the recycle bin of their storage, reporting progress, per-item
 * results and failure diagnostics. The constructor takes a precomputed byte total and a size map
 * and acquires the file system, which onCleanup releases. execute sets the totals and starts a
 * RecycleWorker. The worker first makes sure the recycle-bin folders exist, then moves entries one
 * at a time, counting entries that no longer exist as done, and finally calls completeTask, or
 * notifyFinished when cancelled. onCompleted compares the succeeded count with the list size to
 * choose SUCCESS or FAILURE.
 */
package com.zaldenex.filemanager.backup;

import android.net.Uri;
import android.os.Build;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.compat.DocumentAccess;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.local.FileCountTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RecycleTask extends CommandTask {
    private RecycleWorker worker;

    private List<FileEntry> files;
    private FileSystem fileSystem;
    /**
     * Byte total supplied by the caller rather than summed from the entries; execute passes it
     * straight to the stats.
     */
    private long totalSize;

    /**
     * Entry being moved, shown as the target name; it is null before the first item.
     */
    private FileEntry currentFile;
    /**
     * Last non-zero error code from a failed move, read by getErrorText.
     */
    int errorCode;

    private int flags;

    /**
     * Handed unchanged to RecycleBinFileSystem.moveToRecycleBin for each entry that still exists.
     */
    private Map<String, FileCountTask.CountStats> sizeCache;

    public RecycleTask(CommandListener listener, FileSystem fileSystem,
                       List<FileEntry> files, int flags, long totalBytes, Map<String, FileCountTask.CountStats> sizeMap) {
        super(listener);
        this.fileSystem = fileSystem;
        this.files = files;
        this.flags = flags;
        this.totalSize = totalBytes;
        this.sizeCache = sizeMap;

        this.fileSystem.acquire();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return currentFile == null ? "" : currentFile.getPath();
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    @Override
    public void execute() {
        attachToService();

        getStats().setIndeterminate(true);

        getStats().setTotalBytes(totalSize);
        // The total count is the full item count before any work runs. Success is judged separately
        // against files.size() in onCompleted.
        getStats().setTotalCount(files.size());

        detachFromService();

        worker = new RecycleWorker();

        worker.executeParallel();
    }

    @Override
    public int getKind() {
        return 9;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_moving_to_recycle_bin);
    }

    @Override
    public String getResultText() {
        String text = null;

        switch (getResult()) {
            case SUCCESS:
                // SUCCESS requires every entry to succeed, so a count of 1 means the list had
                // exactly one entry and files.get(0) is that entry. Any other count, including 0
                // for an empty list, uses the plural string.
                int doneCount = getStats().getSucceededCount();
                if (doneCount == 1) {
                    text = getContext().getResources().getString(R.string.recycled_single_item, files.get(0).getName());
                } else {
                    text = getContext().getResources().getQuantityString(R.plurals.recycled_items_plurals, doneCount, doneCount);
                }
                break;
            case FAILURE:
                text = getContext().getString(R.string.move_failed);
                break;
            case CANCELLED:
                text = getContext().getString(R.string.cancelled);
                break;
        }
        return text;
    }

    @Override
    protected String getErrorText() {
        String text = "";
        switch (getResult()) {
            case FAILURE:
                // On KitKat, a failure on the SD card location always shows the fixed KitKat SD
                // card message and ignores errorCode.
                if (AppUtils.isKitKat() && fileSystem.getLocation() == StorageLocation.SDCARD) {
                    text = getContext().getResources().getString(
                            R.string.error_kitkat_sdcard);
                } else {
                    int rid = toErrorResource(errorCode);
                    if (rid != 0) {
                        text = getContext().getResources().getString(rid);
                    }
                }
                break;
        }
        return text;
    }

    @Override
    public void recordResult() {
        String resultText = AnalyticsTracker.ResultLabels.toLabel(getResult());
        // The processed count is sent as the event value, along with the result label and location
        // id.
        AnalyticsTracker.getInstance()
                .eventBuilder("command", "file_recycle")
                .putParam("result", resultText)
                .putParam("loc", fileSystem.getLocation().getId())
                .setValue(getStats().getProcessedCount()).send();
    }

    @Override
    protected void onCancelled() {
        boolean cancelled = false;
        // A running worker is cancelled and calls notifyFinished in its own onCancelled; if no
        // worker is running, notifyFinished is called here.
        if (isTaskRunning(worker)) {
            worker.cancel();
            cancelled = true;
        }
        setResult(CommandResult.CANCELLED);
        reportCancelled();

        if (!cancelled) {
            notifyFinished();
        }
    }

    @Override
    public void onCleanup() {
        fileSystem.release();
    }

    @Override
    protected void onCompleted() {
        // Example: an empty list gives 0 == 0 and SUCCESS, while a failed recycle-bin setup leaves
        // 0 succeeded against, say, 4 entries and gives FAILURE.
        boolean success = (getStats().getSucceededCount() == files.size());
        if (success) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }

        reportCompleted();

        notifyFinished();
    }

    private class RecycleWorker extends PriorityAsyncTask<Void, Void, Integer> {

        public RecycleWorker() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        /**
         * Creates the main-storage recycle-bin folder when that root is known. The SD card folder
         * is created only when some entry lies on the SD card and its root is known. Every entry
         * must be a LocalFileInfo, because each one is cast for the SD card check.
         */
        public void moveToRecycleBin() throws FileException {

            if (StorageLocation.MAINSTORAGE.getRootPath() != null) {
                RecycleBinFileSystem.createRecycleBinFolder(fileSystem, StorageLocation.MAINSTORAGE, false);
            }

            boolean hasSdCard = false;
            for (FileEntry fe : files) {
                if (((LocalFileInfo) fe).isSdCardLocation()) {
                    hasSdCard = true;
                    break;
                }
            }
            if (hasSdCard && StorageLocation.SDCARD.getRootPath() != null) {
                RecycleBinFileSystem.createRecycleBinFolder(fileSystem, StorageLocation.SDCARD, false);
            }
        }

        @Override
        protected Integer doInBackground2(Void... params) {

            // If the folders cannot be prepared, no entry is moved. The crash report records
            // whether the SD root exists, or "exception" when that check itself fails.
            try {
                moveToRecycleBin();
            } catch (FileException e) {
                String info = "";
                if (StorageLocation.SDCARD.getRootPath() != null) {
                    FileSystem fs = FileSystemRegistry.getForPath(StorageLocation.SDCARD.getRootPath());

                    info = "sdroot exists = exception";
                    try {
                        boolean sdRootExists = fs.getEntry(StorageLocation.SDCARD.getRootPath()).exists();
                        info = "sdroot exists = " + sdRootExists;
                    } catch (FileException e1) {
                    }
                }

                CrashReporter.getInstance().newEvent()
                        .message("INIT RECYCLE BIN FOLDER FAIL!!")
                        .exception(e).extra(info)
                        .send();
                // onPostExecute ignores this value, so this path still ends through completeTask
                // with no items counted.
                return 1;
            }

            for (FileEntry file : files) {
                // Cancellation ends the loop between entries and leaves the later entries
                // uncounted.
                if (isCancelled()) {
                    break;
                }
                currentFile = file;
                // The size read here becomes the entry's done bytes on every success path.
                long size = file.getSize();
                try {
                    FileEntry dest = fileSystem.getEntry(file.getPath());
                    if (dest.exists()) {
                        String name = RecycleBinFileSystem.moveToRecycleBin(fileSystem, file, sizeCache);
                        getStats().addDoneBytes(size);
                        getStats().addResult(ItemResult.SUCCESS, 1);
                        getStats().addSkippedName(name);
                    } else {
                        getStats().addDoneBytes(size);
                        getStats().addResult(ItemResult.SUCCESS, 1);
                        if (FileUtils.isLocalFile(file)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                CrashReporter.getInstance().newEvent()
                                        .message("DELETE RECYCLEBIN NOT EXIST")
                                        .extra(((LocalFileInfo) file).getStorageLocation().getId())
                                        .send();
                            }
                        }
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                    // Defaults to true, so if the recheck itself throws, the entry is treated as
                    // still present and counted as a failure.
                    boolean destExists = true;
                    try {
                        destExists = fileSystem.getEntry(file.getPath()).exists();
                    } catch (FileException e1) {
                    }
                    // If the entry is gone despite the exception, the move is taken to have
                    // happened and is counted as a success.
                    if (!destExists) {
                        if (FileUtils.isLocalFile(file)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                CrashReporter.getInstance().newEvent()
                                        .message("DELETE RECYCLEBIN NOT EXIST AFTER MOVE???")
                                        .exception(e).extra(((LocalFileInfo) file).getStorageLocation().getId())
                                        .send();
                            }
                        }
                        getStats().addDoneBytes(size);
                        getStats().addResult(ItemResult.SUCCESS, 1);

                    } else {
                        // Only a non-zero mapped code replaces the stored one.
                        int errorCode = toErrorCode(e);
                        if (errorCode != 0) {
                            RecycleTask.this.errorCode = errorCode;
                        }
                        // The rest of this branch only builds diagnostics for local files on
                        // Lollipop or later; exceptions thrown while gathering them are caught, so
                        // they don't change the item's outcome.
                        if (FileUtils.isLocalFile(file)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo lfi = (LocalFileInfo) file;
                                String info = lfi.getStorageLocation() == null ? "null" : lfi.getStorageLocation().getId();

                                if (lfi.getStorageLocation() == StorageLocation.SDCARD) {
                                    // For SD card entries the info records whether the SD root
                                    // path is null and whether the recycle-bin folder exists, both
                                    // through the file system and as a plain java.io.File.
                                    info += ",rootpath null:" + (StorageLocation.SDCARD.getRootPath() == null);
                                    try {

                                        String recycleBinPath = RecycleBinFileSystem.getRecycleBinPath(lfi.getStorageLocation());
                                        LocalFileInfo recycleBinFile = (LocalFileInfo) fileSystem.getEntry(recycleBinPath);
                                        File f = new File(recycleBinPath);
                                        info += ",recycleBinPath exists:" + recycleBinFile.exists() + "," + f.exists() + "," + recycleBinFile.getStorageLocation().getId();

                                        // When the recycle bin is missing, the SD root and its
                                        // Android folder are checked, and a document-backed
                                        // recycle bin is also checked for document access.
                                        if (!recycleBinFile.exists()) {
                                            if (StorageLocation.SDCARD.getRootPath() != null) {
                                                LocalFileInfo root = (LocalFileInfo) fileSystem.getEntry(StorageLocation.SDCARD.getRootPath());

                                                info += ",root exist:" + root.exists();
                                                if (root.exists()) {
                                                    LocalFileInfo android = (LocalFileInfo) fileSystem.getEntry(StorageLocation.SDCARD.getRootPath() + "/Android");
                                                    info += ",android exist:" + android.exists();
                                                }
                                            }

                                            // recycle bin is SAF folder?
                                            try {
                                                if (LocalFileHelper.isDocumentFile(recycleBinFile)) {
                                                    Uri uri = LocalFileHelper.toDocumentUri(getContext(), lfi.getStorageLocation(), f);
                                                    DocumentAccess.checkDocument(getContext(), uri);
                                                }
                                            } catch (FileException e1) {
                                                // A failed document check is reported separately,
                                                // with whether the SD root exists and how many
                                                // children it lists.
                                                String existInfo = "existInfo";

                                                if (StorageLocation.SDCARD.getRootPath() != null) {
                                                    existInfo += ",sdcard not null";
                                                    try {
                                                        FileEntry root = fileSystem.getEntry(StorageLocation.SDCARD.getRootPath());
                                                        existInfo += ",sdcardrootexists:" + root.exists();
                                                        if (root.exists()) {
                                                            List<FileEntry> fe = fileSystem.listFiles(root);
                                                            if (fe != null) {
                                                                existInfo += ",root children:" + fe.size();
                                                            }
                                                        }
                                                    } catch (FileException e2) {
                                                        existInfo += ",exception:" + e2.getMessage();
                                                    }
                                                }

                                                CrashReporter.getInstance()
                                                        .report("DELETE TO RECYCLE BIN : DOCUMENT EXISTS")
                                                        .exception(e1).extra(existInfo)
                                                        .send();
                                            }
                                        }

                                    } catch (FileException e1) {
                                    }

                                    // For OtherFileException, the source's existence is checked
                                    // again and added to the info.
                                    if (e instanceof OtherFileException) {
                                        try {
                                            boolean existWhy = ((LocalFileInfo) fileSystem.getEntry(file.getPath())).exists();
                                            info += ",source not exist??:" + existWhy;
                                        } catch (FileException e1) {
                                        }
                                    }
                                }

                                CrashReporter.getInstance().newEvent()
                                        .message("DELETE TO RECYCLEBIN FAILED")
                                        .exception(e)
                                        .extra(info)
                                        .send();
                            }
                        }
                        // Failed entries add no done bytes, and their names are recorded with
                        // addFailedName.
                        getStats().addResult(ItemResult.FAILURE, 1);
                        getStats().addFailedName(file.getName());
                    }
                }
                // The notification is refreshed after each entry, whatever its outcome.
                updateNotification(true);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Reached both after the loop ends normally and after a folder-setup failure; the
            // Integer result is not read.
            completeTask();
        }

        @Override
        protected void onCancelled(Integer result) {
            // Handles a worker cancelled while running, the case in which the task's onCancelled
            // skips notifyFinished.
            notifyFinished();
        }
    }
}
