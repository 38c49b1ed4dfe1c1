/*
 * Downloads a list of file entries from a FileSystem into each entry's own File object, tracking
 * bytes and per-item results. The constructor acquires the file system and onCleanup releases it.
 * execute fills in the totals and starts a DownloadWorker, whose loop downloads entries one by one
 * and then calls completeTask, or notifyFinished when cancelled. onCompleted turns the counts into
 * SUCCESS or FAILURE, and onCancelled stops a running worker. currentFile and errorCode are
 * written by the worker's loop and read for the progress name and the error text.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.List;

public class DownloadTask extends CommandTask {
    private DownloadWorker worker;

    private List<FileEntry> files;
    private FileSystem fileSystem;

    /**
     * Entry being processed, set by the worker before each item; it is null until the first item,
     * so getSourceName returns an empty string.
     */
    FileEntry currentFile;
    /**
     * Last non-zero error code from a failed download; a later failure overwrites an earlier one.
     */
    int errorCode;

    public DownloadTask(CommandListener listener, FileSystem fileSystem, List<FileEntry> files) {
        super(listener);
        this.fileSystem = fileSystem;
        this.files = files;

        // Paired with release in onCleanup, so the file system stays held for the task's lifetime.
        this.fileSystem.acquire();
    }

    @Override
    public String getSourceName() {
        return currentFile == null ? "" : currentFile.getPath();
    }

    @Override
    public String getTargetName() {
        return "";
    }

    @Override
    public String getTitle() {
        return getSourceLabel();
    }

    @Override
    public void execute() {
        attachToService();

        for (FileEntry file : files) {
            // Byte totals come from each entry's reported size, so they are known before any
            // download starts.
            getStats().addTotalBytes(file.getSize());
        }
        // The total count is set to the item count up front. onCompleted compares it with the
        // succeeded count, so any failed or skipped-by-cancel item yields FAILURE.
        getStats().setTotalCount(files.size());

        detachFromService();

        worker = new DownloadWorker();

        worker.executeParallel();
    }

    @Override
    public int getKind() {
        return 4;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_downloading);
    }

    @Override
    public String getResultText() {
        // A result other than these three cases leaves the text null.
        String text = null;
        switch (getResult()) {
            case SUCCESS:
                text = getContext().getResources().getString(R.string.download_complete);
                break;
            case FAILURE:
                text = getContext().getResources().getString(R.string.download_failed);
                break;
            case CANCELLED:
                text = getContext().getResources().getString(R.string.download_cancelled);
                break;
        }
        return text;
    }

    @Override
    protected String getErrorText() {
        String text = "";
        // Only a failure produces error text; if toErrorResource gives 0 for errorCode, the text
        // stays empty.
        switch (getResult()) {
            case FAILURE:
                int rid = toErrorResource(errorCode);
                if (rid != 0) {
                    text = getContext().getResources().getString(rid);
                }
                break;
        }
        return text;
    }

    @Override
    public void recordResult() {
        String resultText = AnalyticsTracker.ResultLabels.toLabel(getResult());
        AnalyticsTracker.getInstance()
                .eventBuilder("command", "file_download")
                .putParam("result", resultText)
                .putParam("loc", fileSystem.getLocation().getId())
                .send();
    }

    @Override
    protected void onCancelled() {
        boolean cancelled = false;
        // A running worker is cancelled and calls notifyFinished in its own onCancelled; if no
        // worker is running, notifyFinished is called here instead.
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
        // Example: three entries with one failed download give 2 succeeded against a total of 3,
        // so the result is FAILURE.
        if (getStats().getTotalCount() == getStats().getSucceededCount()) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }

        reportCompleted();

        notifyFinished();
    }

    private class DownloadWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public DownloadWorker() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {

            for (FileEntry file : files) {
                // Cancellation is checked only between entries, and the remaining entries are
                // never counted.
                if (isCancelled()) {
                    return false;
                }
                currentFile = file;
                File dest = file.getFileObject();

                boolean success = false;
                // An entry already up to date at its destination counts as a success without a
                // download, and the local file's length is added to the done bytes.
                if (FileUtils.isUpToDate(dest, file)) {
                    getStats().addResult(ItemResult.SUCCESS, 1);
                    getStats().addDoneBytes(dest.length());
                    updateNotification(true);

                    continue;
                }

                try {
                    success = fileSystem.download(file, dest, this,
                            new CommandProgressListener());

                } catch (FileException e) {
                    // Only a non-zero mapped code replaces the stored one, so an unmapped
                    // exception keeps any earlier code.
                    int errorCode = toErrorCode(e);
                    if (errorCode != 0) {
                        DownloadTask.this.errorCode = errorCode;
                    }
                    CrashReporter.getInstance().newEvent()
                            .message("DOWNLOAD FAILED")
                            .exception(e)
                            .extra("location:" + file.getLocation().getId())
                            .send();
                    success = false;
                }
                if (success) {
                    // Passing false for ownerOnly makes the downloaded file readable and writable
                    // by everyone, not just its owner.
                    dest.setReadable(true, false);
                    dest.setWritable(true, false);
                    getStats().addResult(ItemResult.SUCCESS, 1);
                } else {
                    getStats().addResult(ItemResult.FAILURE, 1);
                }
                updateNotification(true);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            completeTask();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Reached when a running worker was cancelled, the case in which the task's
            // onCancelled skips notifyFinished.
            notifyFinished();
        }

    }
}
