/*
 * Writes the chosen files and folders into one zip archive. execute resolves the target entry and
 * starts ScanTask, which walks the entries to set the total count and bytes. Then either a
 * conflict dialog or CompressTask follows, and CompressTask streams every file into a
 * ZipOutputStream, counting each item it writes. The storage is acquired in the constructor and
 * released in onCleanup. onCompleted compares the succeeded count with the scanned total to choose
 * SUCCESS or FAILURE.
 */
package com.zaldenex.filemanager.backup;

import android.os.Bundle;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.StreamUtils;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.vkkarthiapp.filemanager.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressCommand extends CommandTask {

    /**
     * Stays ERROR_UNDEFINED (0) unless a FileException in CompressTask maps to a known code;
     * getErrorText turns that code into a message.
     */
    int errorCode;

    private FileSystem storage;
    private List<FileEntry> entries;
    private String basePath;
    private String zipName;

    private FileEntry currentEntry;
    private FileEntry targetEntry;

    private ScanTask scanTask;
    private CompressTask compressTask;
    /**
     * Set in CompressTask's onPostExecute; it is true when doInBackground returned false.
     */
    private boolean writeFailed;

    public CompressCommand(CommandListener listener, FileSystem storage, List<FileEntry> entries, String basePath, String zipName) {
        super(listener);
        this.storage = storage;
        this.entries = entries;
        this.basePath = basePath;
        // For example, "photos" becomes "photos.zip", while "photos.zip" is kept as it is.
        if (zipName.endsWith(".zip")) {
            this.zipName = zipName;
        } else {
            this.zipName = zipName + ".zip";
        }
        storage.acquire();
    }

    @Override
    public String getSourceName() {
        return currentEntry == null ? "" : currentEntry.getPath();
    }

    @Override
    public String getTargetName() {
        return targetEntry == null ? "" : targetEntry.getPath();
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    @Override
    protected void onCancelled() {
        // tasked records whether a running background task was cancelled. If one was, that task's
        // own onCancelled calls notifyFinished; otherwise notifyFinished is called here.
        boolean tasked = false;
        if (isTaskRunning(scanTask)) {
            scanTask.cancel();
            tasked = true;
        }
        if (isTaskRunning(compressTask)) {
            compressTask.cancel();
            tasked = true;
        }
        // The result is set before reportCancelled, so later updateNotification calls stop refreshing.
        setResult(CommandResult.CANCELLED);
        reportCancelled();
        if (!tasked)
            notifyFinished();
    }

    @Override
    protected void onCompleted() {
        // SUCCESS needs a finished write, at least one counted item, and success for every counted
        // item. For example, a folder with two files counts 3; if one file fails, only 2 succeed
        // and the result is FAILURE. An empty selection or a null target also ends as FAILURE.
        if (writeFailed || getStats().getTotalCount() == 0 || getStats().getTotalCount() != getStats().getSucceededCount()) {
            setResult(CommandResult.FAILURE);
        } else {
            setResult(CommandResult.SUCCESS);
        }
        reportCompleted();
        notifyFinished();
    }

    @Override
    public void onCleanup() {
        storage.release();
    }

    @Override
    public void execute() {
        // The task stays attached while the target is resolved and the entries are scanned;
        // ScanTask detaches it once the scan succeeds and a target exists.
        attachToService();

        try {
            // If this lookup throws, targetEntry stays null, and ScanTask's onPostExecute then
            // completes the task without writing anything.
            targetEntry = storage.getEntry(PathUtils.joinPath(basePath, zipName));
            if (targetEntry.isDirectory()) {  // 폴더인 경우에는 .zip 붙여서 만듬
                targetEntry = storage.getEntry(PathUtils.joinPath(basePath, zipName + ".zip"));
            }
        } catch (FileException e) {
            e.printStackTrace();
        }

        scanTask = new ScanTask();
        scanTask.executeParallel();
    }

    private class ScanTask extends PriorityAsyncTask<Void, Void, Boolean> {

        public ScanTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                for (FileEntry fe : entries) {
                    countEntries(fe, this);
                }
                return true;
            } catch (LegacyFileException e) {
                // cancelled
            } catch (FileException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null target or a failed scan goes straight to completeTask. An existing target
            // asks the user through the conflict dialog before anything is written.
            if (targetEntry == null || !result) {
                completeTask();
            } else {

                detachFromService();
                if (targetEntry.exists()) {
                    showResultDialog();
                } else {
                    compressTask = new CompressTask();
                    compressTask.executeParallel();
                }
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyFinished();
        }

    }

    private class CompressTask extends PriorityAsyncTask<Void, Void, Boolean> {

        public CompressTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            ZipOutputStream zipos = null;
            try {
                OutputStream objectStream = ((LocalFileHelper) storage.getHelper()).openOutputStream2(targetEntry.getPath(), false);
                // A null stream returns false, so onPostExecute marks the write as failed.
                if (objectStream == null)
                    return false;
                zipos = new ZipOutputStream(objectStream);
                for (FileEntry fe : entries) {
                    if (isCancelled())
                        throw new LegacyFileException();
                    writeEntry(fe, "", zipos, new CommandProgressListener());
                }
                // This close finishes the zip; an IOException here skips the true return, so the
                // write counts as failed.
                zipos.close();
                return true;
            } catch (LegacyFileException e) {
                try {
                    storage.deleteFile(targetEntry);
                } catch (FileException e1) {
                }
            } catch (FileException e) {
                // Only known codes replace errorCode, so an unmapped exception keeps the earlier
                // value.
                int error = toErrorCode(e);
                if (error != ERROR_UNDEFINED)
                    errorCode = error;
                e.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (zipos != null)
                        zipos.close();
                } catch (IOException e) {
                }
            }
            return false;
        }

        /**
         * Recurses through folders. A file entry is named parent plus the file name, and a folder
         * entry is its name plus PathUtils.SEPARATOR. For example, file b inside folder a is
         * written as a + SEPARATOR + b, after the entry a + SEPARATOR.
         */
        private void writeEntry(FileEntry fe, String parent, ZipOutputStream zipos, ProgressListener listener) throws FileException, LegacyFileException {
            BufferedInputStream bis = null;
            try {
                if (!fe.isDirectory()) {

                    currentEntry = fe;
                    // currentEntry drives getSourceName, so the forced refresh shows the file now
                    // being read.
                    updateNotification(true);

                    bis = new BufferedInputStream(storage.openInputStream(fe, 0L), 2048);
                    zipos.putNextEntry(new ZipEntry(parent + fe.getName()));

                    getStats().setReportSize(fe.getSize());
                    StreamUtils.copyStream(bis, zipos, fe.getSize(), this, listener);
                    getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                    updateNotification(true);
                } else {
                    zipos.putNextEntry(new ZipEntry(parent + fe.getName() + PathUtils.SEPARATOR));
                    // Each folder counts one success, just as countEntries counts it once, so the
                    // succeeded and total counts match when nothing fails.
                    getStats().addResult(TaskProgress.ItemResult.SUCCESS, 1);
                    List<FileEntry> children = storage.listFiles(fe);
                    if (children != null) {
                        for (FileEntry cfe : children) {
                            if (isCancelled()) {
                                throw new LegacyFileException();
                            }
                            writeEntry(cfe, parent + fe.getName() + PathUtils.SEPARATOR, zipos, new CommandProgressListener());
                        }
                    }
                }
            } catch (IOException e) {
                // A read or write error marks this item as failed, records its name for the
                // failure list, and rethrows it as a FileException. That exception unwinds every
                // enclosing folder and ends the whole archive.
                getStats().addResult(TaskProgress.ItemResult.FAILURE, 1);
                getStats().addFailedName(fe.getName());
                throw ExceptionFactory.convertFileException("compress exception", e);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result2) {
            // A zip whose end could not be written fails even when every entry was copied.
            writeFailed = !result2;
            completeTask();
        }

        @Override
        protected void onCancelled(Boolean result2) {
            notifyFinished();
        }
    }

    /**
     * Called from ScanTask only when the target already exists, so errCode is normally 1.
     */
    private void showResultDialog() {

        ConflictDialog seld = new ConflictDialog();
        Bundle bundle = new Bundle();
        bundle.putString("progressTypeString", getProgressText());
        bundle.putString("fileName", targetEntry.getName());
        bundle.putInt("errCode", targetEntry.exists() ? 1 : 0);
        seld.setArguments(bundle);

        seld.setCallback(new ConflictDialog.ConflictCallback() {

            @Override
            public void onResult(int result, boolean remember) {
                try {
                    switch (result) {
                    case 4: { // overwrite
                        storage.deleteFile(targetEntry);
                        compressTask = new CompressTask();
                        compressTask.executeSerially();
                        break;
                    }
                    case 3: { // keep both
                        // The archive is written to the new copy entry, and the existing file is
                        // left as it is.
                        targetEntry = FileUtils.createCopyFile(getContext(), storage, targetEntry);
                        compressTask = new CompressTask();
                        compressTask.executeSerially();
                        break;
                    }
                    case 2: // cancel
                        cancelTask();
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Nothing has been counted as succeeded yet, so completing here ends in
                    // FAILURE.
                    completeTask();
                }
            }
        });
        getService().showDialog(this, seld);
    }

    /**
     * Counts each folder and each file once and adds only file sizes to the total bytes.
     * Cancellation is checked at every entry and surfaces as a LegacyFileException.
     */
    private void countEntries(FileEntry fe, Cancellable cancellable) throws LegacyFileException, FileException {
        if (cancellable.isCancelled())
            throw new LegacyFileException();
        if (fe.isDirectory()) {
            getStats().addTotalCount(1);
            List<FileEntry> children = storage.listFiles(fe);
            if (children != null) {
                for (FileEntry cfe : children) {
                    countEntries(cfe, cancellable);
                }
            }
        } else {
            getStats().addTotalBytes(fe.getSize());
            getStats().addTotalCount(1);
        }
    }

    @Override
    public int getKind() {
        return 2;
    }


    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_compressing);
    }

    @Override
    public String getResultText() {
        // Returns null for UNDEFINED. On success, the succeeded count both picks the plural form
        // and fills the message, together with the target path.
        String resultText = null;
        switch (getResult()) {
        case SUCCESS:
            resultText = getContext().getResources().getQuantityString(
                    R.plurals.compressed_items_plurals,
                    getStats().getSucceededCount(),
                    getStats().getSucceededCount(),
                    getTargetName());
            break;
        case FAILURE:
            resultText = getContext().getResources().getString(R.string.compress_failed);
            break;
        case CANCELLED:
            resultText = getContext().getResources().getString(R.string.compress_cancelled);
            break;
        }
        return resultText;
    }

    @Override
    protected String getErrorText() {
        String errorText = "";
        // Only FAILURE gets text, and only when errorCode maps to a resource; any other result, or
        // a code of 0, gives an empty string.
        switch (getResult()) {
        case FAILURE:
            int res = toErrorResource(errorCode);;
            if (res != 0)
                errorText = getContext().getResources().getString(res);
        }
        return errorText;
    }

    @Override
    public void recordResult() {
        // Sends a file_compress event carrying the result label and the storage location id, with
        // the processed count as its value.
        String resultLabel = AnalyticsTracker.ResultLabels.toLabel(getResult());
        AnalyticsTracker.getInstance().eventBuilder("command", "file_compress")
        .putParam("result", resultLabel)
        .putParam("loc", storage.getLocation().getId())
        .setValue(getStats().getProcessedCount())
        .send();
    }

}
