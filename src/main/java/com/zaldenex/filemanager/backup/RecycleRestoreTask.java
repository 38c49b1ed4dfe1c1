/*
 * Restores recycle-bin entries into a folder's file system on a background worker, and pauses for
 * the user whenever a restore reports a conflict. The constructor sorts the entries and sums their
 * sizes. execute publishes those totals and queues every entry, then a RestoreWorker drains the
 * shared queue until it is empty, cancelled, or hits a conflict. On a conflict the worker returns
 * a nonzero code and the main thread shows a ConflictDialog. The user's answer starts a fresh
 * RestoreWorker, which first applies the choice to the stalled item and then resumes the queue.
 */
package com.zaldenex.filemanager.backup;

import android.os.Bundle;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.AnalyticsTracker.ResultLabels;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.dialog.ConflictDialog.ConflictCallback;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.FlagException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.RecycleBinFileInfo;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.local.SortOrder;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RecycleRestoreTask extends CommandTask {

    /**
     * Acquired in the constructor and released in onCleanup, so it stays held for the whole task.
     */
    private FileSystem folder;
    private List<RecycleBinFileInfo> items;
    /**
     * Sum of getSize over every item, used as the byte total for progress.
     */
    private long totalBytes;

    /**
     * Set at the start of each restore, so after a conflict it names the item the next worker must
     * resolve; getTargetName reads its original path.
     */
    private RecycleBinFileInfo currentItem;
    /**
     * Items no worker has taken yet. A conflict leaves the rest here, so the worker started from
     * the dialog continues where the previous one stopped.
     */
    private ConcurrentLinkedQueue<RecycleBinFileInfo> pendingItems = new ConcurrentLinkedQueue<>();
    private RestoreWorker worker;
    /**
     * Read only to name the file in the single-item success message.
     */
    private RecycleBinFileInfo lastRestoredItem;

    /**
     * Kept so onCancelled can dismiss it, or mark the dismissal pending when the dialog is not
     * resumed.
     */
    ConflictDialog conflictDialog;

    public RecycleRestoreTask(CommandListener listener, FileSystem folder,
                              List<FileEntry> items) {
        super(listener);
        this.folder = folder;
        this.folder.acquire();

        this.items = new ArrayList<>();
        // Items are restored in this DateUpNoSeparate order, which the queue keeps.
        List<FileEntry> sortedItems =
                FileUtils.sortFiles(items, SortOrder.getByName("DateUpNoSeparate"));
        for (FileEntry fileEntry : sortedItems) {
            // Every entry passed in must be a RecycleBinFileInfo; any other type throws
            // ClassCastException at this cast.
            this.items.add((RecycleBinFileInfo) fileEntry);
            totalBytes += fileEntry.getSize();
        }
    }

    @Override
    public void execute() {
        attachToService();
        getStats().setIndeterminate(true);
        getStats().setTotalBytes(this.totalBytes);
        getStats().setTotalCount(items.size());
        detachFromService();

        // With no items the queue stays empty, so the worker returns 0 at once and the task
        // completes with SUCCESS.
        pendingItems.addAll(this.items);

        worker = new RestoreWorker(false, 0);
        worker.executeParallel();
    }

    @Override
    protected void onCompleted() {
        // Skips count as handled, so choosing skip does not cause failure. For example, with 3
        // items, 2 restored and 1 failed, 2 + 0 != 3 gives FAILURE.
        if (getStats().getSucceededCount() + getStats().getSkippedCount() == this.items.size()) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        reportCompleted();
        notifyFinished();
    }

    @Override
    protected void onCancelled() {
        boolean notify = true;
        // A running worker calls notifyFinished from its own onCancelled, so this method leaves it
        // to the worker to avoid finishing twice.
        if (isTaskRunning(worker)) {
            worker.cancel();
            notify = false;
        }

        if(conflictDialog != null && conflictDialog.isAdded()){
            // When the dialog is not resumed, it is flagged to dismiss later instead of being
            // dismissed now.
            if (conflictDialog.isResumed())
                conflictDialog.dismiss();
            else
                conflictDialog.setDismissPending(true);
        }

        setResult(CommandResult.CANCELLED);
        reportCancelled();

        if (notify) {
            notifyFinished();
        }
    }

    /**
     * directory and errCode come from the stalled item and the worker's return code. The callback
     * ignores the applyToAll flag it gets back, so each conflict is asked about on its own.
     */
    private void showConflictDialog(boolean directory, int errCode) {
        conflictDialog = new ConflictDialog();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getProgressText());
        args.putString("fileName", getTitle());
        args.putBoolean("isDirectory", directory);
        args.putInt("errCode", errCode);
        args.putBoolean("applyToAll", false);
        args.putBoolean("directoryRename", true);
        conflictDialog.setArguments(args);
        conflictDialog.setCallback(new ConflictCallback() {
            @Override
            public void onResult(int result, boolean applyToAll) {
                // Each answer starts a new worker in resolving mode, which applies result to
                // currentItem before it drains the rest of the queue.
                worker = new RestoreWorker(true, result);
                worker.executeParallel();
            }
        });
        getService().showDialog(this, conflictDialog);
    }

    /**
     * Runs restores off the main thread. A conflict ends the run with a nonzero code instead of
     * blocking for input.
     */
    private class RestoreWorker extends PriorityAsyncTask<Void, Void, Integer> {

        /**
         * Read only when isResolving is true.
         */
        int resolution;
        boolean isResolving;

        public RestoreWorker(boolean resolving, int resolution) {
            super(Priority.NORMAL);
            this.isResolving = resolving;
            this.resolution = resolution;
        }

        /**
         * 작업중 오류시 확인단추를 눌렀을때 진행하는 동작
         */
        int applyResolution(RecycleBinFileInfo file, int resolution) {

            int errCode = 0;
            // Result 2 only records a skip, and 3 and 4 retry the restore with that value as the
            // overwrite mode. Any other value returns 0 without counting or retrying the item.
            switch (resolution) {
                case 2:
                    getStats().addResult(ItemResult.SKIPPED, 1);
                    break;
                case 3:
                    errCode = restoreItem(file, 3);
                    break;
                case 4:
                    errCode = restoreItem(file, 4);
                    break;
            }

            return errCode;
        }

        int restoreItem(RecycleBinFileInfo file, int overwriteMode) {
            int errCode = 0;
            // Set before the restore so that a conflict leaves it pointing at this item for the
            // dialog and the resolving worker.
            currentItem = file;
            try {
                // Queue items are tried with mode 0; only applyResolution passes 3 or 4.
                RecycleBinFileSystem.restoreFile(folder,  file, overwriteMode);
                getStats().addDoneBytes(file.getSize());
                getStats().addResult(ItemResult.SUCCESS, 1);
                lastRestoredItem = file;
            } catch (FlagException e) {
                // Conflict: stop here so the user can choose how to continue
                errCode = e.getFlag() ? 2 : 1;
                // Returning here skips updateNotification and leaves the item uncounted. The code
                // is 2 when the exception's flag is set and 1 otherwise, and it reaches the dialog
                // as errCode.
                return errCode;
            } catch (FileException e) {
                // A non-conflict error counts as a failure, and the loop moves on to the next
                // item.
                getStats().addResult(ItemResult.FAILURE, 1);
                getStats().addFailedName(file.getPath());
            }
            updateNotification(true);

            return errCode;
        }


        @Override
        protected Integer doInBackground2(Void... params) {
            if(isResolving){
                // If resolving conflicts again, the error goes only to the crash reporter. The
                // item stays uncounted and the queue still continues.
                int resolveResult = applyResolution(currentItem, resolution);
                if ( resolveResult != 0) {
                    CrashReporter.builder().message("PROCCED OVERWRITE RECYCLE BIN ERROR").value(resolveResult).send();
                }
            }

            while (!pendingItems.isEmpty()) {
                // Checked only between items, so an item already being restored finishes first.
                if (isCancelled()) {
                    break;
                }
                // The item leaves the queue before it is restored, so a conflicted item is not
                // retried from the queue; the resolving worker reaches it through currentItem.
                RecycleBinFileInfo file = pendingItems.remove();
                int errCode = restoreItem(file, 0);
                if(errCode != 0) {
                    // Stops at the first conflict and leaves the remaining items queued.
                    return errCode;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            if (errorCode == 0) {
                completeTask();
            } else {
                showConflictDialog(currentItem.isDirectory(), errorCode);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            // Finishes the command here because the outer onCancelled skipped notifyFinished while
            // this worker was running.
            notifyFinished();
        }

    }

    @Override
    public void recordResult() {
        String resultLabel = ResultLabels.toLabel(getResult());
        AnalyticsTracker.getInstance().eventBuilder("command", "file_restore")
                .putParam("result", resultLabel)
                .putParam("loc", folder.getLocation().getId())
                .setValue(getStats().getProcessedCount())
                .send();
    }

    @Override
    public void onCleanup() {
        // Balances the acquire in the constructor.
        folder.release();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return this.currentItem == null ? "" : currentItem.getOriginalPath();
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    @Override
    public int getKind() {
        return 10;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_restoring_from_recycle_bin);
    }

    @Override
    protected String getResultText() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                // Reached only on SUCCESS. With exactly one success, lastRestoredItem was set only
                // once, so its original file name is shown.
                int selectCount = getStats().getSucceededCount();
                if (selectCount == 1) {
                    String name = PathUtils.getFileName(lastRestoredItem.getOriginalPath());
                    msg = getContext().getResources().getString(R.string.restored_single_item, name);
                } else {
                    // Also covers zero successes, as when every item was skipped.
                    msg = getContext().getResources().getQuantityString(
                            R.plurals.restored_items_plurals, selectCount, selectCount);
                }
                break;
            case CANCELLED:
                msg = getContext().getString(R.string.cancelled);
                break;
            case FAILURE:
                msg = getContext().getString(R.string.restore_failed);
                break;
        }
        return msg;
    }

    @Override
    protected String getErrorText() {
        return "";
    }
}
