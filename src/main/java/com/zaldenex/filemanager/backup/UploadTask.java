/*
 * Fits one upload into the command framework. The constructor acquires both file systems, and
 * execute publishes a one-item total sized by the local file and starts an UploadWorker. The
 * worker's outcome becomes one success or failure count, which onCompleted compares with the total
 * to set the result. Cancelling leaves the final notifyFinished to the worker while it is still
 * running.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.AnalyticsTracker.ResultLabels;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.vkkarthiapp.filemanager.R;

import java.io.File;

/**
 * Uploads a single local file, found through localStorage, to targetStorage as targetItem. The
 * task succeeds only when upload returns true.
 */
public class UploadTask extends CommandTask {

    private FileSystem localStorage;
    private File localFile;
    private FileEntry targetItem;
    private UploadWorker worker;
    private FileSystem targetStorage;

    public UploadTask(CommandListener listener, FileSystem localStorage,
                      File localFile, FileSystem targetStorage, FileEntry targetItem) {
        super(listener);
        this.localStorage = localStorage;
        this.localFile = localFile;
        this.targetStorage = targetStorage;
        this.targetItem = targetItem;
        // Both are released in onCleanup.
        this.localStorage.acquire();
        this.targetStorage.acquire();
    }

    @Override
    public String getSourceName() {
        return localFile == null ? "" : localFile.getAbsolutePath();
    }

    @Override
    public String getTargetName() {
        return targetItem == null ? "" : targetItem.getName() ;
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    @Override
    public void execute() {
        attachToService();
        // File.length returns 0 when the file does not exist, so the byte total and report size
        // are then zero.
        getStats().setTotalBytes(localFile.length());
        getStats().setTotalCount(1);
        getStats().setReportSize(localFile.length());
        detachFromService();

        // The worker runs the upload, and its onPostExecute records the outcome.
        worker = new UploadWorker();
        worker.executeParallel();
    }

    @Override
    public int getKind() {
        return 5;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.dialog_title_upload_file);
    }

    @Override
    public String getResultText() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                msg = getContext().getResources().getString(R.string.upload_complete);
                break;
            case FAILURE:
                msg = getContext().getResources().getString(R.string.upload_failed);
                break;
            case CANCELLED:
                msg = getContext().getResources().getString(R.string.upload_cancelled);
                break;
        }
        return msg;
    }

    @Override
    protected String getErrorText() {
        return "";
    }

    @Override
    public void recordResult() {
        String resultLabel = ResultLabels.toLabel(getResult());
        // Only the result label and the target location id are sent, with no count or size.
        AnalyticsTracker.getInstance().eventBuilder("command", "file_update")
                .putParam("result", resultLabel)
                .putParam("loc", targetStorage.getLocation().getId())
                .send();
    }

    @Override
    protected void onCancelled() {
        boolean notify = true;
        // A running worker calls notifyFinished from its own onCancelled, so the task does not
        // notify here as well.
        if (isTaskRunning(worker)) {
            worker.cancel();
            notify = false;
        }

        setResult(CommandResult.CANCELLED);
        reportCancelled();

        if (notify) {
            notifyFinished();
        }
    }


    private class UploadWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public UploadWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                // The local file is looked up through localStorage by its absolute path. A
                // FileException from the lookup or the upload counts as failure.
                FileEntry localFileEntry = localStorage.getEntry(localFile.getAbsolutePath());
                // The worker itself and a new CommandProgressListener are passed to copyTo, whose
                // boolean return becomes the worker's result.
                return localStorage.copyTo(localFileEntry, targetStorage, targetItem, this,
                        new CommandProgressListener());

            } catch (FileException e) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                getStats().addResult(ItemResult.SUCCESS, 1);
                // The notification is refreshed only after a success.
                updateNotification(true);
            } else {
                getStats().addResult(ItemResult.FAILURE, 1);
            }
            // Called on both outcomes; a failed upload is not retried.
            completeTask();
        }

        @Override
        protected void onCancelled() {
            // The outer onCancelled skipped notifyFinished while this worker was running, so the
            // worker finishes the command instead.
            notifyFinished();
        }

    }

    @Override
    public void onCleanup() {
        // Matches the two acquire calls in the constructor.
        localStorage.release();
        targetStorage.release();
    }

    @Override
    protected void onCompleted() {

        // The total count is 1, set in execute, so this is true only when that one upload
        // succeeded.
        if (getStats().getTotalCount() == getStats().getSucceededCount()) { // 모두 성공.
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }

        reportCompleted();
        notifyFinished();
    }

}
