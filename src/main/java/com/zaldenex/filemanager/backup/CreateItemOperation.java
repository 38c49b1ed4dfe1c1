/*
 * Creates one empty file or folder at a given path on a FileSystem as a background command.
 * execute sets the progress totals and starts an inner task. That task looks up the path, stops
 * with a failure if a live entry is already there, and otherwise asks the storage to create the
 * directory or file. Its post-execute step records one success or failure in the shared stats,
 * remembers whether an existing entry caused the failure, and calls completeTask. onCompleted then
 * compares the succeeded count with the total to pick SUCCESS or FAILURE. The storage is acquired
 * in the constructor and released in onCleanup.
 */
package com.zaldenex.filemanager.backup;

import android.content.Context;
import android.text.TextUtils;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.vkkarthiapp.filemanager.R;

public class CreateItemOperation extends CommandTask {

    private FileSystem storage;
    private String path;
    private boolean isFolder;

    /**
     * Kept so onCancelled can check whether the background step is still running and cancel it.
     */
    private CreateItemTask createTask;

    /**
     * Set on the main thread after the background step fails. getResultText uses it to choose
     * between the "file exists" message and the generic create failure message.
     */
    private boolean fileExists;


    public CreateItemOperation(Command.CommandListener listener, FileSystem storage, String path, boolean isFolder) {
        super(listener);
        this.storage = storage;
        this.path = path;
        this.isFolder = isFolder;
        // Paired with the release in onCleanup, so the storage stays held for the whole life of
        // the command.
        this.storage.acquire();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        // A null or empty path is reported as an empty string, not passed on as null.
        return TextUtils.isEmpty(path)?"":path;
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    @Override
    public void execute() {
        attachToService();
        // Creating an item moves no bytes, so the byte total is zero.
        getStats().setTotalBytes(0L);
        // One item is created, so the total count is 1. onCompleted reports SUCCESS only when the
        // succeeded count reaches this value.
        getStats().setTotalCount(1);
        detachFromService();

        // A new task for each execute call. The task reads path and isFolder from the outer
        // command.
        createTask = new CreateItemTask();
        createTask.executeParallel();
    }

    @Override
    public int getKind() {
        return 6;
    }

    @Override
    public String getProgressText() {
        Context c = getContext();
        if (isFolder) {
            return c.getString(R.string.dialog_title_new_folder);
        } else {
            return c.getString(R.string.dialog_title_new_folder);
        }
    }

    @Override
    public String getResultText() {
        String result = null;
        switch (getResult()) {
            case SUCCESS:
                result = getContext().getResources().getString(isFolder ? R.string.dialog_msg_create_folder_success : R.string.dialog_msg_create_file_success);
                break;
            case FAILURE:
                if (fileExists) {
                    result = getContext().getResources().getString(R.string.dialog_msg_file_exists);
                } else {
                    result = getContext().getResources().getString(isFolder ? R.string.dialog_msg_create_folder_failure : R.string.dialog_msg_create_file_failure);
                }
                break;
            case CANCELLED:
                result = getContext().getResources().getString(R.string.create_cancelled);
                break;
        }
        return result;
    }

    @Override
    protected String getErrorText() {
        return "";
    }

    @Override
    public void recordResult() {
        String commandAction = isFolder?"folder_create":"file_create";
        String resultLabel = AnalyticsTracker.ResultLabels.toLabel(getResult());
        AnalyticsTracker.getInstance().eventBuilder("command", commandAction)
                .putParam("result", resultLabel).putParam("loc", storage.getLocation().getId()).send();
    }


    @Override
    protected void onCancelled() {
        // A running task is cancelled, and its own onCancelled callback calls notifyFinished. If
        // no task is running, nothing else would finish the command, so this method does it.
        boolean notifyResult = false;
        if (isTaskRunning(createTask)) {
            createTask.cancel();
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
        int succeeded = getStats().getSucceededCount();

        // Example: a total of 1 and 1 succeeded gives SUCCESS. A failed create leaves succeeded at
        // 0 and gives FAILURE.
        if (getStats().getTotalCount() == succeeded) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        reportCompleted();
        notifyFinished();
    }
    private class CreateItemTask extends PriorityAsyncTask<Void,Void,Boolean> {
        /**
         * Written in the background step and read in onPostExecute. It is set only when a live
         * entry is found at the path.
         */
        private boolean alreadyExists;
        public CreateItemTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            boolean result = false;
            // check if any other file/folder with same name exists
            try {
                FileEntry file = storage.getEntry(path);
                // A null entry and one that does not exist both mean the name is free.
                if (file == null || !file.exists()) {
                    // proceed
                } else {
                    // exists
                    alreadyExists = true;
                    result = false;
                    return result;
                }
            } catch (FileException e) {
                e.printStackTrace();
                // A lookup error is reported as a plain failure, not as an existing item, so the
                // generic failure message is shown.
                alreadyExists = false;
                result = false;
                return result;
            }
            // Checked after the lookup, so a cancel that arrives during it skips the create.
            if (isCancelled()) {
                result = false;
            } else {

                if (isFolder) {
                    result = storage.createDirectory(path, false);
                } else {
                    result = storage.createFile(path);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                updateNotification(true);
            } else {
                getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                // Copied to the outer field so getResultText can still pick the right message
                // after the task has ended.
                if (alreadyExists) {
                    fileExists = true;
                } else {
                    fileExists = false;
                }
            }
            completeTask();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // On cancel the stats are left untouched and completeTask is not called. This only
            // tells listeners that the command has finished.
            notifyFinished();
        }
    }
}
