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
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

/**
 * Renames one entry inside its own parent folder. It fails, and never overwrites, when an entry
 * already exists at the new path.
 */
public class RenameTask extends CommandTask {

    private FileSystem folder;
    private String newName;
    private String newPath;

    private FileEntry item;
    private RenameWorker worker;
    private boolean targetExists;

    public RenameTask(CommandListener listener, FileSystem current, String newName, FileEntry item) {
        super(listener);
        this.folder = current;
        this.newName = newName;
        this.item = item;
        // Only the last path segment changes; the parent folder is kept.
        this.newPath = PathUtils.joinPath(this.item.getParentPath(), newName);
        // Released in onCleanup.
        this.folder.acquire();
    }

    @Override
    public String getSourceName() {
        return item == null ? "" : item.getName();
    }

    @Override
    public String getTargetName() {
        return item == null ? "" : PathUtils.joinPath(item.getParentPath(), newName);
    }

    @Override
    public String getTitle() {
        return getSourceLabel();
    }

    @Override
    public void execute() {
        attachToService();
        getStats().setTotalBytes(item.getSize());
        // Exactly one item, so onCompleted reports success only when that single rename succeeded.
        getStats().setTotalCount(1);
        getStats().setReportSize(item.getSize());
        detachFromService();

        worker = new RenameWorker();
        worker.executeParallel();
    }

    @Override
    public int getKind() {
        return 8;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.dialog_title_rename_file);
    }

    @Override
    public String getResultText() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                msg = getContext().getResources().getString(R.string.dialog_msg_rename_file_success);
                break;
            case FAILURE:
                if (targetExists) {
                    msg = getContext().getResources().getString(R.string.dialog_msg_file_exists);
                } else {
                    msg = getContext().getResources().getString(R.string.dialog_msg_rename_file_failure);
                }
                break;
            case CANCELLED:
                msg = getContext().getResources().getString(R.string.rename_cancelled );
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
        AnalyticsTracker.getInstance().eventBuilder("command", "file_rename")
                .putParam("result", resultLabel)
                .putParam("loc", folder.getLocation().getId())
                .send();
    }

    @Override
    protected void onCancelled() {
        // A running worker notifies from its own onCancelled, so this skips notifying to avoid
        // doing it twice.
        boolean notify = true;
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


    private class RenameWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public RenameWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            // Reset on every run so that the file-exists message reflects only this attempt.
            targetExists = false;

            FileEntry target = null;

            try {
                target = folder.getEntry(newPath);
            } catch (FileException e) {
                 e.printStackTrace();
            }

            if(target == null){
                return false;
            }

            // An existing entry at the new path fails the task, and getResultText then shows the
            // file-exists message.
            if(target != null && target.exists()){
                targetExists = true;
                return false;
            }

            try {
                // target is the entry looked up at the new path and found not to exist.
                folder.renameFile(item, target, this, null);
                return true;
            } catch (FileException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The result must be recorded before completeTask, because onCompleted compares the
            // counts.
            if (result) {
                getStats().addResult(ItemResult.SUCCESS, 1);
            } else {
                getStats().addResult(ItemResult.FAILURE, 1);
            }
            completeTask();
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyFinished();
        }

    }

    @Override
    public void onCleanup() {
        folder.release();
    }

    @Override
    protected void onCompleted() {

        if (getStats().getTotalCount() == getStats().getSucceededCount()) { // 모두 성공.
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }

        reportCompleted();
        notifyFinished();
    }

}
