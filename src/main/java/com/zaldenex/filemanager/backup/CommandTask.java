/*
 * Runs one file operation and reports its outcome. finish calls the listener's onFinished and then
 * the subclass's execute. The subclass ends through completeTask or cancelTask, which run
 * onCompleted or onCancelled only while no result is set. notifyFinished then records analytics,
 * passes the result text, error text and a name list to the listener, and calls onCleanup. The
 * attached CommandService supplies the Context, notifications, dialogs and the completed or
 * cancelled reports, and TaskProgress holds the counts and bytes shared with the progress
 * listener.
 */
package com.zaldenex.filemanager.backup;

import android.content.Context;
import android.text.TextUtils;

import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.CauseWrapperException;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.FileTooLargeException;
import com.zaldenex.filemanager.exception.InvalidArgumentException;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;
import com.zaldenex.filemanager.exception.NoSpaceException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.exception.TextMessageException;
import com.zaldenex.filemanager.exception.UnsupportedEncryptionException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.service.CommandService;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;

public abstract class CommandTask {

    private CommandService service;
    /**
     * Comes from the Command and may be null; every use checks for null first.
     */
    final CommandListener listener;
    private CommandResult result = CommandResult.UNDEFINED;
    private boolean finished = false;
    private boolean hasResult = false;
    private boolean notified = false;

    final TaskProgress stats = new TaskProgress(this);

    public CommandTask(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears onFinished before execute starts any work.
     */
    public void finish() {
        finished = true;
        if (this.listener != null) {
            this.listener.onFinished();
        }
        execute();
    }

    public Context getContext() {
        // Returns the service, which stays null until setService is called.
        return service;
    }

    public CommandService getService() {
        return service;
    }

    public void setService(CommandService service) {
        this.service = service;
    }

    public abstract void execute();

    public abstract String getTitle();

    public String getSourceLabel() {
        return TextUtils.isEmpty(getSourceName()) ? "" : PathUtils.getFileName(getSourceName());
    }

    public abstract String getSourceName();

    public String getTargetLabel() {
        return TextUtils.isEmpty(getTargetName()) ? "" : PathUtils.getFileName(getTargetName());
    }

    public abstract String getTargetName();

    public abstract int getKind();

    public abstract String getProgressText();

    protected abstract String getResultText();

    protected abstract String getErrorText();

    protected abstract void onCancelled();

    protected abstract void onCompleted();

    public abstract void onCleanup();

    protected boolean isTaskRunning(PriorityAsyncTask t) {
        if (t == null)
            return false;
        if (!t.isCancelled() && t.getStatus() == PriorityAsyncTask.Status.RUNNING)
            return true;
        return false;
    }

    public abstract void recordResult();

    /**
     * The hasResult guard stops a task that already has a result from being cancelled, and
     * completeTask is guarded the same way against being completed a second time.
     */
    public final void cancelTask() {
        if (!hasResult())
            onCancelled();
    }

    public final void completeTask() {
        if (!hasResult())
            onCompleted();
    }

    /**
     * Once set, hasResult is never reset, which also stops updateNotification from refreshing.
     */
    synchronized public void setResult(CommandResult item) {
        result = item;
        hasResult = true;
    }

    public CommandResult getResult() {
        return result;
    }

    /**
     * 결과가 결정되었는지 여부 (전달되기 전이라도)
     */

    public boolean hasResult() {
        return hasResult;
    }

    public boolean isFinished() {
        return finished;
    }

    protected void notifyFinished() {
        // A second call only sends a crash-reporter event with a stack trace, so onResult and
        // onCleanup run at most once.
        if (notified) {
            CrashReporter.getInstance().event("COMOP CALL AGAIN").withTrace().send();
        } else {
            recordResult();
            if (this.listener != null) {
                ArrayList<String> names;
                // On success the list holds the skipped names; for every other result it holds the
                // failed names.
                if (getResult() == CommandResult.SUCCESS)
                    names = getStats().getSkippedNames();
                else
                    names = getStats().getFailedNames();
                this.listener.onResult(getResult(), getResultText(), getErrorText(), names);
            }
            onCleanup();
            notified = true;
        }
    }

    public TaskProgress getStats() {
        return stats;
    }

    public void attachToService() {
        this.service.attachTask(this);
    }

    public void detachFromService() {
        this.service.detachTask(this);
    }

    public void reportCompleted() {
        this.service.reportCompleted(this);
    }

    public void reportCancelled() {
        this.service.reportCancelled(this);
    }

    public synchronized void updateNotification(boolean force) {
        // Skipped once a result is set, so progress updates stop after the outcome is decided.
        if (!hasResult)
            service.updateNotification(this, force);
    }

    /**
     * The checks run in order and the first matching type wins. Any other FileException maps to
     * ERROR_UNDEFINED (0).
     */
    protected int toErrorCode(FileException e) {
        if (e instanceof NoSpaceException)
            return ERROR_NO_SPACE;
        if (e instanceof PermissionDeniedException)
            return ERROR_PERMISSION_DENIED;
        if (e instanceof OtherFileException)
            return ERROR_NOT_FOUND;
        if (e instanceof InvalidArgumentException)
            return ERROR_ILLEGAL_NAME;
        if (e instanceof NetworkTimeoutException)
            return ERROR_TIMEOUT;
        if (e instanceof CauseWrapperException)
            return ERROR_IO;
        if (e instanceof FileTooLargeException)
            return ERROR_FILE_TOO_LARGE;
        if (e instanceof UnsupportedEncryptionException)
            return ERROR_UNSUPPORTED_ENCRYPTION;
        if (e instanceof TextMessageException)
            return ERROR_READONLY;
        return ERROR_UNDEFINED;
    }

    protected static final int ERROR_UNDEFINED = 0;
    protected static final int ERROR_NO_SPACE = 10;
    protected static final int ERROR_NOT_FOUND = 20;
    protected static final int ERROR_PERMISSION_DENIED = 30;
    protected static final int ERROR_ILLEGAL_NAME = 40;
    protected static final int ERROR_TIMEOUT = 50;
    protected static final int ERROR_IO = 60;
    protected static final int ERROR_FILE_TOO_LARGE = 70;
    protected static final int ERROR_UNSUPPORTED_ENCRYPTION = 80;
    protected static final int ERROR_READONLY = 90;

    /**
     * Returns 0 when no message applies: for ERROR_UNDEFINED or an unknown code, and for the
     * illegal-name, too-large, unsupported-encryption and read-only codes whenever
     * AppLaunchState.isOtherLanguageLocale() is true. For example, ERROR_TIMEOUT (50) gives
     * R.string.error_network.
     */
    protected int toErrorResource(int error) {
        int res = 0;
        switch (error) {
        case ERROR_ILLEGAL_NAME:
            if (!AppLaunchState.isOtherLanguageLocale())
                res = R.string.error_illegal_filename;
            break;
        case ERROR_NO_SPACE:
            res = R.string.error_not_enough_storage;
            break;
        case ERROR_PERMISSION_DENIED:
            res = R.string.access_denied;
            break;
        case ERROR_NOT_FOUND:
            res = R.string.error_file_not_found;
            break;
        case ERROR_TIMEOUT:
            res = R.string.error_network;
            break;
        case ERROR_IO:
            res = R.string.error_usb_removed;
            break;
        case ERROR_FILE_TOO_LARGE:
            if (!AppLaunchState.isOtherLanguageLocale())
                res = R.string.error_file_too_large;
            break;
        case ERROR_UNSUPPORTED_ENCRYPTION:
            if (!AppLaunchState.isOtherLanguageLocale())
                res = R.string.error_unsupported_encryption;
            break;
        case ERROR_READONLY:
            if (!AppLaunchState.isOtherLanguageLocale())
                res = R.string.error_read_only_delete;
            break;
        }
        return res;
    }

    /**
     * Feeds byte deltas into TaskProgress and limits how often the notification refreshes.
     * CompressCommand creates a new listener for each file, so lastBytes and notifyThreshold start
     * at 0 for every file.
     */
    class CommandProgressListener implements ProgressListener {

        long notifyThreshold = 0;
        long lastBytes = 0;
        long bytesSeen = 0;

        @Override
        public void onProgress(long processedBytes, long totalBytes) {

            // processedBytes is treated as a running total, so only the growth since the last call
            // is added. For example, calls with 100000 and then 300000 add 100000 and then 200000.
            long delta = processedBytes - lastBytes;
            lastBytes = processedBytes;

            getStats().addDoneBytes(delta);

            // refresh the notification every 256 KB and at the end
            if (processedBytes - notifyThreshold >= 262144L || processedBytes == totalBytes) {
                // With the threshold at 0, a call at 300000 passes 262144, so the notification
                // refreshes and the threshold moves to 300000. The next refresh then needs 562144
                // bytes or the final total.
                notifyThreshold = processedBytes;
                updateNotification(false);
            }
        }



    }

}
