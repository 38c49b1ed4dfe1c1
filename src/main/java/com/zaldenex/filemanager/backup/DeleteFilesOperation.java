/*
 * Deletes a list of entries from a FileSystem in a background task and reports progress and the
 * outcome as a command. For a storage that is the recycle bin, each item is removed with the
 * storage's own recursive delete and counts as one unit. Elsewhere the inner task walks each tree
 * with an explicit stack, deleting files as it meets them and folders after their children, and
 * adds one success per deleted file. After each item, the paired metadata entry at the same index,
 * if there is one, is deleted too. The current entry, the last error code and the stats are shared
 * between the background task and the text and result methods.
 */
package com.zaldenex.filemanager.backup;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.List;
import java.util.Stack;

public class DeleteFilesOperation extends CommandTask {

    private FileSystem storage;

    /**
     * The entry being worked on. The background task writes it, and getTargetName and the
     * failed-name reporting read it. It is null until the first item starts.
     */
    private FileEntry current;

    /**
     * Taken from the storage once, at construction. It decides both how items are deleted and
     * which total onCompleted compares against.
     */
    private boolean inRecycleBin;
    private List<FileEntry> items;
    /**
     * Metadata entries paired by index with items. The list may be shorter than items; items past
     * its end have no pair.
     */
    private List<FileEntry> parentItems;
    private DeleteTask task;
    /**
     * Caller-supplied count. Outside the bin it must equal the number of files deleted
     * successfully for the result to be SUCCESS.
     */
    private int total;
    private long totalBytes;
    /**
     * When true, the walk leaves out children that RecycleBinFileSystem reports as inside the
     * recycle bin.
     */
    private boolean skipProtected;
    /**
     * The last nonzero code from toErrorCode. Zero means there is no specific error, and
     * getErrorText then maps nothing.
     */
    int errorCode;

    public DeleteFilesOperation(Command.CommandListener listener, FileSystem storage,
                                List<FileEntry> items, List<FileEntry> pairedItems, int total, long totalBytes, boolean skipProtected) {
        super(listener);
        this.storage = storage;
        this.items = items;
        this.parentItems = pairedItems;
        this.total = total;
        this.totalBytes = totalBytes;
        this.inRecycleBin = storage.isRecycleBin();
        this.skipProtected = skipProtected;
        // Paired with the release in onCleanup, so the storage stays held while the command
        // exists.
        this.storage.acquire();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return current == null ? "" : current.getPath();
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }


    @Override
    public void execute() {
        attachToService();
        getStats().setIndeterminate(true);
        // The total count is the unit that onCompleted compares against. Inside the bin it is one
        // per item. Elsewhere it is the caller's total, which must equal the number of files for
        // SUCCESS.
        if (inRecycleBin) {
            getStats().setTotalBytes(totalBytes);
            getStats().setTotalCount(items.size());
        } else {
            getStats().setTotalBytes(totalBytes);
            getStats().setTotalCount(total);
        }
        detachFromService();

        task = new DeleteTask();
        task.executeParallel();
    }

    /**
     * A stack item for the walk. visited marks a folder whose children have already been pushed,
     * so the folder's second pop deletes the folder itself.
     */
    static class DeleteEntry {
        FileEntry node;
        boolean visited;

        DeleteEntry(FileEntry node) {
            this.node = node;
            this.visited = false;
        }
    }


    private class DeleteTask extends PriorityAsyncTask<Void, Void, Integer> {

        public DeleteTask() {
            super(Priority.NORMAL);
        }

        /**
         * Uptime of the last throttled notification update. It starts at 0, so the first check in
         * a walk normally fires.
         */
        long lt;


        /**
         * Post-order delete of one tree without recursion. It returns true when the stack empties,
         * and false after the first folder or file that cannot be removed. When the task is
         * cancelled it throws LegacyFileException. FileExceptions from listing propagate to the
         * caller. Example: for folder A with children [x, y], A is popped, then pushed back as
         * visited together with x and y. y is deleted, then x, and A is popped again and deleted.
         */
        private boolean deleteRecursively(FileEntry node) throws FileException, LegacyFileException {
            Stack<DeleteEntry> stack = new Stack<>();
            boolean result = false;
            stack.push(new DeleteEntry(node));

            while (stack.size() > 0) {
                if (isCancelled()) {
                    throw new LegacyFileException();
                }
                DeleteEntry ne = stack.pop();
                FileEntry n = ne.node;
                // Published so that the failed name and the target label show the entry currently
                // being handled, deep inside the tree.
                current = n;
                if (n.isDirectory()) {
                    // first push, then process
                    if (!ne.visited) {
                        ne.visited = true;
                        // Re-pushed beneath its children, so it is popped again only after all of
                        // them have been handled.
                        stack.push(ne);
                        List<FileEntry> children = storage.listFiles(n);
                        if (children != null && children.size() > 0) {
                            for (FileEntry child : children) {
                                if (skipProtected && RecycleBinFileSystem.isInRecycleBin(child)
                                        ) {
                                    continue;
                                }
                                stack.push(new DeleteEntry(child));
                            }
                        }
                    } else {
                        // visited and then children have been removed
                        try {
                            // Folder deletes add nothing to the stats; only files are counted.
                            storage.deleteFile(n);
                        } catch (FileException e) {
                            // the folder might not be empty
                            return result;
                        }
                    }
                } else {
                    // The size is read before the delete so the byte count is taken while the file
                    // still exists.
                    long length = n.getSize();
                    try {
                        storage.deleteFile(n);
                        getStats().addDoneBytes(length);
                        getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                    } catch (FileException e) {
                        // A delete that threw may still have removed the file, so the path is
                        // looked up again. If the file is gone, it counts as a success.
                        boolean fileDeleted;
                        try {
                            fileDeleted = !storage.getEntry(n.getPath()).exists();
                        } catch (FileException ioe) {
                            fileDeleted = false;
                        }

                        if (fileDeleted) {
                            if (FileUtils.isLocalFile(n)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo lFile = (LocalFileInfo) n;
                                CrashReporter.getInstance().newReport().withTitle("DELETE NOT EXIST!").withException(e)
                                        .withData((Object) ((lFile.getStorageLocation() == null) ? "null" : lFile.getStorageLocation().getId())).send();

                            }
                            getStats().addDoneBytes(length);
                            getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                        } else {
                            // Only a nonzero code overwrites the field, so an earlier specific
                            // code survives a later error that has none.
                            int errorCode = toErrorCode(e);
                            if (errorCode != 0) {
                                DeleteFilesOperation.this.errorCode = errorCode;
                            }
                            if (FileUtils.isLocalFile(n)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo lFile = (LocalFileInfo) n;
                                String info = n.getLocation().getId() + ",base:" +
                                        ((lFile.getStorageLocation() == null) ? "null" : lFile.getStorageLocation().getId());
                                CrashReporter.getInstance().newReport().withTitle("DELETE FAILED!").withException(e)
                                        .withData((Object) info).send();
                            }
                            getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                            getStats().addFailedName(n.getName());
                            // The walk of this item stops at the first failed file. Entries still
                            // on the stack are neither deleted nor counted.
                            return result;
                        }
                    }
                }

                // During a walk, notification updates happen at most once per 100 ms.
                long time = SystemClock.uptimeMillis();
                if (time - lt >= 100L) {
                    lt = time;
                    updateNotification(false);
                }
            }
            result = true;
            return result;
        }

        @Override
        protected Integer doInBackground2(Void... params) {
            int result = 0;
            for (int i = 0; i < items.size(); i++) {
                FileEntry n = items.get(i);
                if (isCancelled()) {
                    result = 0;
                    return result;
                }
                current = n;
                // Inside the bin each top-level item counts once, which matches the items.size()
                // total set in execute.
                if (inRecycleBin) {
                    try {
                        long size = n.getSize();
                        storage.deleteRecursively(n);
                        getStats().addDoneBytes(size);
                        getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                    } catch (FileException e) {
                        getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                        getStats().addFailedName(n.getName());
                    }
                } else {
                    try {
                        // The boolean return is ignored, because failed files are already counted
                        // inside the walk.
                        deleteRecursively(n);
                    } catch (FileException e) {
                        e.printStackTrace();
                        int code = toErrorCode(e);
                        if (code != 0) {
                            DeleteFilesOperation.this.errorCode = code;
                        }
                        getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                        // Uses current, so the failed name is the entry that threw, falling back
                        // to the top-level item.
                        getStats().addFailedName(current != null ? current.getName() : n.getName());
                    } catch (LegacyFileException e) {

                    }
                }
                // A forced refresh after each top-level item, outside the 100 ms throttle.
                updateNotification(true);
                // delete metadata files
                if (i < parentItems.size()) {
                    try {
                        storage.deleteFile(parentItems.get(i));
                    } catch (FileException e) {
                        CrashReporter.getInstance().newReport().withMessage("INDEX FILE DELETE FAILED").send();
                    }
                }
            }
            // onPostExecute ignores this value.
            result = 0;
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            completeTask();
        }

        @Override
        protected void onCancelled(Integer result) {
            // On cancel completeTask is not called. This only tells listeners the command has
            // finished.
            notifyFinished();
        }
    }

    @Override
    public int getKind() {
        return 7;
    }

    @Override
    public String getProgressText() {
        Context c = getContext();
        return c.getString(R.string.progress_deleting);
    }

    @Override
    public String getResultText() {
        String result = null;
        switch (getResult()) {
            case SUCCESS: {
                // Counts top-level items, not files. A single item is named, and more than one
                // gives a plural count.
                int num = items.size();
                if (num == 1) {
                    String name = items.get(0).getName();
                    result = getContext().getResources().getString(R.string.deleted_single_item, name);
                } else {
                    result = getContext().getResources().getQuantityString(R.plurals.deleted_items_plurals, num, num);
                }
                break;
            }
            case FAILURE:
                result = getContext().getString(R.string.delete_failed);
                break;
            case CANCELLED:
                result = getContext().getString(R.string.delete_cancelled);
                break;
        }
        return result;
    }

    @Override
    protected String getErrorText() {
        switch (getResult()) {
            case FAILURE:
                String result = "";
                // On KitKat with the SD card location, a fixed message replaces any error code.
                if (AppUtils.isKitKat() && storage.getLocation() == StorageLocation.SDCARD) {
                    result = getContext().getResources().getString(R.string.error_kitkat_sdcard);
                } else {
                    // toErrorResource maps the stored code to a string resource. A return of zero
                    // leaves the text empty.
                    int error = toErrorResource(errorCode);
                    if (error != 0) {
                        result = getContext().getResources().getString(error);
                    }
                }
                return result;
        }
        return "";
    }

    @Override
    public void recordResult() {
        String resultLabel = AnalyticsTracker.ResultLabels.toLabel(getResult());
        // The event value is the processed count from the stats.
        AnalyticsTracker.getInstance().eventBuilder("command", "file_delete").putParam("result", resultLabel)
                .putParam("loc", storage.getLocation().getId()).setValue(getStats().getProcessedCount()).send();
    }

    @Override
    protected void onCancelled() {
        boolean notifyResult = false;
        // Same split as in the create command: a running task finishes the command through its own
        // onCancelled, otherwise this method does.
        if (isTaskRunning(task)) {
            task.cancel();
        } else {
            notifyResult = true;
        }
        setResult(Command.CommandResult.CANCELLED);
        reportCancelled();
        if (notifyResult) {
            notifyFinished();
        }
    }

    @Override
    public void onCleanup() {
        storage.release();
    }


    @Override
    protected void onCompleted() {
        boolean result = true;
        if (inRecycleBin) {
            // Compares against the same unit that execute set as the total count.
            if (getStats().getSucceededCount() != items.size()) {
                result = false;
            }
        } else {
            // Example: a folder holding 3 files with a total of 3 succeeds only if all 3 files are
            // removed. Stopping after 2 gives FAILURE.
            if (getStats().getSucceededCount() != total) {
                result = false;
            }
        }
        if (result) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        reportCompleted();
        notifyFinished();
    }

}
