/*
 * Backs up app packages by copying each item's file to the backup file that the app file provider
 * names for it. execute starts a counting worker that adds sizes and item counts to the shared
 * stats. When counting finishes, it starts a copy worker that copies the items one by one on the
 * system-storage file system and records a success or failure for each. After the copy finishes,
 * onCompleted derives the result from those stats. Cancelling stops whichever worker is running.
 */
package com.zaldenex.filemanager.backup;

import com.vkkarthiapp.filemanager.R;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.user.AppLaunchState;

import java.io.File;
import java.util.List;

public class AppBackupTask extends CommandTask {

    private List<ApkItem> items;
    /**
     * This is the item being copied, set by the copy loop. getTitle is empty until the first item
     * starts.
     */
    private ApkItem currentFile;
    /**
     * Holds the last nonzero error code from a failed copy, and stays 0 if none was recorded.
     */
    private int errorCode;

    private SizeCountWorker countTask;
    private CopyWorker copyTask;

    public AppBackupTask(Command.CommandListener listener, List<ApkItem> items) {
        super(listener);
        this.items = items;
    }

    @Override
    public void execute() {
        // The attach is paired with detachFromService in the counting worker's onPostExecute,
        // which runs before the copy starts.
        attachToService();
        countTask = this.new SizeCountWorker();
        countTask.executeParallel();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return "";
    }

    @Override
    public String getTitle() {
        return currentFile == null ? "" : currentFile.getLabel();
    }

    @Override
    public int getKind() {
        // kind id of the app backup command
        return 11;
    }

    @Override
    public String getProgressText() {
        // A locale flagged as other-language gets the backup menu label; any other locale gets the
        // backup title.
        return AppLaunchState.isOtherLanguageLocale()
                ? getContext().getString(R.string.menu_backup)
                : getContext().getString(R.string.title_backup);
    }

    @Override
    public String getResultText() {
        // Any result other than the three handled returns null. On success the item count picks
        // the wording: 1 item uses the singular string and 3 items use the plural one. Both are
        // given the apps backup folder path.
        String message = null;
        switch (getResult()) {
            case SUCCESS:
                if (items.size() == 1) {
                    message = getContext().getResources().getString(R.string.backed_up_one,
                            "/backups/apps");
                } else {
                    message = getContext().getResources().getString(R.string.backed_up,
                            "/backups/apps");
                }
                break;
            case FAILURE:
                // Other-language locales get the generic copy-failed text instead of the
                // backup-specific one.
                if (AppLaunchState.isOtherLanguageLocale()) {
                    message = getContext().getResources().getString(R.string.copy_failed);
                } else {
                    message = getContext().getResources().getString(R.string.backup_failed);
                }
                break;
            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
        }
        return message;
    }

    @Override
    public String getErrorText() {
        String message = "";
        switch (getResult()) {
            case FAILURE:
                // The last recorded error code is mapped to a string resource. A resource id of 0
                // leaves the text empty.
                int errorResId = toErrorResource(errorCode);
                if (errorResId != 0) {
                    message = getContext().getResources().getString(errorResId);
                }
                break;
        }
        return message;
    }

    @Override
    public void recordResult() {
        // Sends one analytics event carrying the result label, with the processed item count as
        // its value.
        String resultString = AnalyticsTracker.ResultLabels.toLabel(getResult());
        AnalyticsTracker
                .getInstance()
                .eventBuilder("command", "app_backup")
                .putParam("result", resultString)
                .setValue(getStats().getProcessedCount())
                .send();
    }

    /**
     * This is the first phase: it fills the total bytes and total count in the stats before any
     * copying begins.
     */
    private class SizeCountWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public SizeCountWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            // Every item is counted as done here, before any copy runs; onCompleted compares this
            // total count with the succeeded count.
            for (ApkItem item : items) {
                // Total bytes are summed from each package file's length; files of 10, 20 and 30
                // bytes add 60.
                getStats().addTotalBytes(item.getFile().length());
                getStats().addTotalCount(1);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            detachFromService();
            // The copy worker is created only after counting completes, so the totals are already
            // set when copying starts.
            copyTask = new CopyWorker();
            copyTask.executeParallel();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled count never creates a copy worker, so the finish is reported here.
            notifyFinished();
        }

    }

    private class CopyWorker extends PriorityAsyncTask<Void, Void, Integer> {

        public CopyWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Integer doInBackground2(Void... params) {

            AppFileProvider provider = AppFileProvider.getInstance(getContext());
            // One system-storage file system serves both source and destination. It is acquired
            // before the loop and released after it.
            FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SYSTEM, 0);
            fs.acquire();
            provider.open();

            for (ApkItem item : items) {

                // Cancellation is checked here, before each item starts.
                if (isCancelled()) {
                    break;
                }

                currentFile = item;
                File dst = provider.getBackupFile(item);
                File src = item.getFile();

                // The result stays false if getEntry, deleteFile or copyTo throws, so that item is
                // counted as failed.
                boolean result = false;
                try {
                    FileEntry dstNode = fs.getEntry(dst.getAbsolutePath());
                    FileEntry srcNode = fs.getEntry(src.getAbsolutePath());

                    // コピー先が存在するなら削除する
                    if (dstNode.exists()) {
                        fs.deleteFile(dstNode);
                        // 削除後の情報を取得し直す
                        dstNode = fs.getEntry(dst.getAbsolutePath());
                    }

                    result = fs.copyTo(srcNode, fs, dstNode, CopyWorker.this, AppBackupTask.this.new CommandProgressListener());
                } catch (FileException fe) {
                    int error = toErrorCode(fe);
                    // A code of 0 does not overwrite an earlier one, so the last nonzero error is
                    // the one kept.
                    if (error != 0) {
                        errorCode = error;
                    }
                    fe.printStackTrace();
                }
                // Each item adds exactly one success or failure, and failed items also record
                // their label for the failure report.
                if (result) {
                    getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                } else {
                    getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                    getStats().addFailedName(currentFile.getLabel());
                }
            }

            fs.release();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            updateNotification(true);
            completeTask();
        }

        @Override
        protected void onCancelled(Integer result) {
            notifyFinished();
        }
    }

    @Override
    public void onCleanup() {
        // NO OP
    }

    @Override
    protected void onCancelled() {
        // waiting records whether a running worker was cancelled. That worker's own onCancelled
        // calls notifyFinished, so it is called here only when no worker was running.
        boolean waiting = false;
        if (isTaskRunning(countTask)) {
            countTask.cancel();
            waiting = true;
        }
        if (isTaskRunning(copyTask)) {
            copyTask.cancel();
            waiting = true;
        }
        setResult(Command.CommandResult.CANCELLED);
        reportCancelled();

        if (!waiting) {
            notifyFinished();
        }
    }

    @Override
    protected void onCompleted() {
        int successCount = getStats().getSucceededCount();
        // SUCCESS requires every counted item to have succeeded. A total of 3 with 2 successes
        // gives FAILURE, and an empty list gives 0 == 0 and SUCCESS.
        if (getStats().getTotalCount() == successCount) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        reportCompleted();
        notifyFinished();
    }

}
