/*
 * Extracts entries of a zip archive into a destination directory as a cancellable command, one
 * entry at a time. The constructor opens the archive with a detected charset. execute runs
 * ExtractPrepareTask in the background to queue entries and count items and bytes. extractNext
 * then polls the queue and starts one ExtractFileTask per entry, and that task either records its
 * result and calls extractNext again or opens a conflict dialog whose answer resumes the chain.
 * Each step starts the next only after finishing, because pendingEntries, currentFile, applyToAll
 * and errorCode are shared across them.
 */
package com.zaldenex.filemanager.backup;

import android.os.Bundle;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.core.ZipCharsetDetector;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.UnsupportedEncryptionException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.StreamUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ExtractTask extends CommandTask {
    /**
     * Set from the conflict dialog. When true, extractEntry passes lastChoice to each later
     * ExtractFileTask instead of 0, so one answer covers the remaining conflicts.
     */
    private boolean applyToAll;
    private int lastChoice;

    private ZipFile archive;
    private String archivePath;
    private File archiveFile;
    /**
     * Entries still to extract. collectEntries fills it and extractNext consumes it, one poll per
     * entry.
     */
    private Queue<ZipArchiveEntry> pendingEntries;
    private String destinationPath;
    /**
     * Destination entry for the archive entry being processed. It is null when the path leaves
     * destinationPath or the lookup failed, and a null value makes that entry fail.
     */
    private FileEntry currentFile;
    /**
     * Names of the entries to extract; null means every entry in the archive.
     */
    private List<String> entryNames;

    private ExtractPrepareTask prepareTask;
    private ExtractFileTask extractTask;

    private FileSystem fileSystem;

    /**
     * Last non-zero code from toErrorCode. It stays 0 when no error mapped to a code, and
     * getErrorText shows a message only for mapped codes.
     */
    private int errorCode;

    public ExtractTask(CommandListener listener, String archivePath,
                       FileSystem srcFileSystem, String destinationPath, List<String> entryNames) {
        super(listener);
        this.fileSystem = srcFileSystem;
        this.entryNames = entryNames;
        this.destinationPath = destinationPath;
        this.archivePath = archivePath;

        // The file system is acquired here and released in onCleanup.
        FileSystem fs = srcFileSystem;
        fs.acquire();
        try {
            this.archiveFile = new File(archivePath);
            // The detected charset name is passed to ZipFile so that entry names are decoded with
            // it. If opening fails, archive stays null and ExtractPrepareTask ends the task
            // without extracting.
            Charset detected = ZipCharsetDetector.detect(archiveFile);
            this.archive = new ZipFile(archiveFile, detected.name());
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSourceName() {
        return archivePath == null ? "" : archivePath;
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

        // Reset so that a conflict answer from an earlier run is not applied to this one.
        applyToAll = false;
        prepareTask = new ExtractPrepareTask();
        prepareTask.executeParallel();
    }

    /**
     * Fills pendingEntries and adds each queued entry to the total bytes and to totalCount.
     * onCompleted compares that count against succeeded plus skipped.
     */
    private void collectEntries(Cancellable task) throws LegacyFileException {
        pendingEntries = new LinkedList<ZipArchiveEntry>();

        if (entryNames != null) {
            for (String en : entryNames) {
                if (task.isCancelled())
                    throw new LegacyFileException();

                // Leading separators are removed before the exact-name lookup, so "/docs/a.txt"
                // looks up "docs/a.txt". Missing names and directory entries are dropped and not
                // counted.
                en = PathUtils.extractPathWithoutStartingSeparator(en);
                ZipArchiveEntry entry = archive.getEntry(en);
                if (entry != null && !entry.isDirectory()) {
                    pendingEntries.add(entry);
                    getStats().addTotalBytes(entry.getSize());
                    getStats().addTotalCount(1);
                }
            }
        } else {
            // With no names given, every entry is queued and counted, directories included, so
            // each directory counts as one item.
            Enumeration<ZipArchiveEntry> en = archive.getEntries();
            while (en.hasMoreElements()) {
                if (task.isCancelled())
                    throw new LegacyFileException();
                ZipArchiveEntry e = (ZipArchiveEntry) en.nextElement();
                pendingEntries.add(e);
                getStats().addTotalBytes(e.getSize());
                getStats().addTotalCount(1);
            }
        }
    }

    /**
     * Runs collectEntries off the main thread and then starts the per-entry chain.
     */
    private class ExtractPrepareTask extends PriorityAsyncTask<Void, Void, Boolean> {

        public ExtractPrepareTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground2(Void... arg0) {
            // A null archive means the constructor could not open it. Returning false completes
            // the task with a total count of 0, which onCompleted records as failure.
            if (archive == null) {
                return false;
            }
            try {
                collectEntries(this);
            } catch (LegacyFileException e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the first queued entry is started; the rest follow from
            // ExtractFileTask.onPostExecute.
            if (result) {
                detachFromService();
                extractNext();
            } else {
                completeTask();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyFinished();
        }
    }

    /**
     * Starts the next queued entry, or completes the task when the queue is empty or was never
     * created. Each ExtractFileTask calls this again after recording its result, so entries run
     * strictly one after another.
     */
    private void extractNext() {
        if (pendingEntries != null && !pendingEntries.isEmpty()) {
            ZipArchiveEntry e = pendingEntries.poll();
            extractEntry(e);
        } else {
            completeTask();
        }
    }

    private void extractEntry(ZipArchiveEntry e) {
        String normalized = PathUtils.normalizePath(PathUtils.combinePath(destinationPath, e.getName()));
        try {
            // Only paths that stay inside destinationPath get a FileEntry. A null currentFile
            // makes ExtractFileTask record the entry as a failure without writing anything.
            currentFile = isWithinDestination(normalized) ? fileSystem.getEntry(normalized) : null;
        } catch (FileException ex) {
            currentFile = null;
            ex.printStackTrace();
        }
        getStats().setReportSize(e.getSize());
        updateNotification(true);
        // Without apply-to-all the task starts with choice 0, so an existing file leads back to
        // asking the user. With apply-to-all, the stored answer is applied directly.
        if (applyToAll) {
            extractTask = new ExtractFileTask(e, lastChoice);
        } else {
            extractTask = new ExtractFileTask(e, 0);
        }
        extractTask.executeParallel();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. An entry resolving to
     * "/sdcard/x.txt" under destination "/sdcard/out" is rejected, and any IOException while
     * resolving counts as outside.
     */
    private boolean isWithinDestination(String path) {
        try {
            String base = new File(destinationPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/sdcard/out2/f" from passing the
            // prefix test for base "/sdcard/out". The equals check accepts the destination itself.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    // Adds the bytes written while extracting to the task's progress.
    private class ExtractProgressListener implements ProgressListener {
        /**
         * onProgress receives the running byte count, so only the increase since the last call is
         * added: calls with 100 and then 250 add 100 and then 150. A new listener is made for each
         * entry, so lastBytes starts at 0 each time.
         */
        long lastBytes = 0;
        @Override
        public void onProgress(long bytes, long total) {
            getStats().addDoneBytes(bytes - lastBytes);
            lastBytes = bytes;
        }
    }

    /**
     * Extracts one entry in the background. doInBackground2 returns 0 when itemResult holds the
     * outcome, 1 when a file exists at the target and no choice was given, and 2 when the existing
     * target and the entry differ in kind (file or directory). Results 1 and 2 lead to
     * askOverwrite instead of a recorded result.
     */
    private class ExtractFileTask extends PriorityAsyncTask<Void, Void, Integer> {

        ZipArchiveEntry entry;
        /**
         * Conflict choice: 0 asks, 2 skips, 3 writes to the entry returned by
         * FileUtils.createCopyFile, and 4 deletes the existing file first. Any other value goes
         * straight to writing.
         */
        int choice;
        ItemResult itemResult;

        public ExtractFileTask(ZipArchiveEntry e, int choice) {
            super(PriorityAsyncTask.Priority.NORMAL);
            this.entry = e;
            this.choice = choice;
        }

        /**
         * Copies the entry's data into x. The output stream is opened first, and a null stream
         * fails before the archive stream is opened. copyStream is given the compressed size, this
         * task and the listener.
         */
        private void writeEntry(ZipArchiveEntry entry, FileEntry x, ProgressListener listener)
                throws FileException, LegacyFileException {
            InputStream entryStream = null;
            OutputStream outputStream = null;

            try {
                outputStream = ((LocalFileHelper) fileSystem.getHelper()).openOutputStream2(x.getPath(),
                        false);
                if (outputStream == null)
                    throw new FileException("get outputstream failed");

                entryStream = archive.getInputStream(entry);
                StreamUtils.copyStream(entryStream, outputStream, entry.getCompressedSize(),
                        this, listener);

            } catch (IllegalStateException ex2) {
                // Runtime errors from the archive reader are reported with context and rethrown as
                // FileException, so doInBackground2 handles them like any other write failure.
                CrashReporter.getInstance().event("EXWRITE:")
                .attach((Object) (ex2.getMessage() + ":" + getResult().name() + ":" +
                        (pendingEntries == null)))
                .report();
                throw new FileException(ex2);
            } catch (IOException ex) {
                throw ExceptionFactory.convertFileException(
                        "extract write error", ex);
            } catch (ArrayIndexOutOfBoundsException ex3) {
                CrashReporter.getInstance().event("EOWF:")
                .attach((Object) (entry.getSize() + ":" + entry.getName()))
                .report();
                throw new FileException(ex3);
            } finally {
                // Both streams are closed on every path. Errors while closing are ignored, so they
                // cannot replace an exception already being thrown.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (entryStream != null) {
                    try {
                        entryStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground2(Void... params) {
            // Entries outside the destination, or whose lookup failed, fail here before any
            // directory is created.
            if (currentFile == null) {
                this.itemResult = ItemResult.FAILURE;
                return 0;
            }

            FileEntry parent;
            try {
                // A missing parent directory is created first, so nested entries can be written
                // even when the archive has no directory entries for them.
                parent = fileSystem.getEntry(currentFile.getParentPath());
                if (parent != null && !parent.exists()) {
                    if (!fileSystem.createDirectory(parent.getPath(), true)) {
                        this.itemResult = ItemResult.FAILURE;
                        return 0;
                    }
                }
            } catch (FileException e1) {
                this.itemResult = ItemResult.FAILURE;
                return 0;
            }

            // A directory entry is created if missing and counts as success if a directory already
            // exists. An existing file in its place returns 2.
            if (this.entry.isDirectory()) {
                if (!currentFile.exists()) { // file did not exists
                    if (fileSystem.createDirectory(currentFile.getPath(), false))
                        this.itemResult = ItemResult.SUCCESS;
                    else
                        this.itemResult = ItemResult.FAILURE;
                } else {
                    if (!currentFile.isDirectory())
                        return 2;
                    this.itemResult = ItemResult.SUCCESS;
                }
                return 0;
            } else { // file

                try {
                    // An existing directory where a file should go returns 2; an existing file is
                    // handled according to choice.
                    if (currentFile.exists()) { // file exists
                        if (currentFile.isDirectory()) {
                            return 2;
                        } else {
                            switch (choice) {
                                case 0:
                                    return 1;
                                case 2:
                                    this.itemResult = ItemResult.SKIPPED;
                                    return 0;
                                case 3:
                                    // The write goes to the entry returned by createCopyFile
                                    // instead of the existing file.
                                    currentFile = FileUtils.createCopyFile(getContext(),
                                            fileSystem, currentFile);
                                    break;
                                case 4:
                                    try {
                                        // The existing file is deleted before writing. If the
                                        // delete fails, the entry fails and nothing is written.
                                        fileSystem.deleteFile(currentFile);
                                    } catch (FileException e) {
                                        this.itemResult = ItemResult.FAILURE;
                                        return 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    writeEntry(this.entry, currentFile, new ExtractProgressListener());
                    this.itemResult = ItemResult.SUCCESS;
                } catch (LegacyFileException e) {
                    // A LegacyFileException from writing deletes the partly written target before
                    // the entry is marked failed.
                    try {
                        fileSystem.deleteFile(currentFile);
                    } catch (FileException e1) {
                    }
                    this.itemResult = ItemResult.FAILURE;
                } catch (FileException e) {
                    // Only a non-zero code replaces errorCode, so an earlier mapped error is kept
                    // when a later one maps to 0.
                    int err = toErrorCode(e);
                    if (err != 0)
                        errorCode = err;

                    // UnsupportedEncryptionException is not sent to CrashReporter; every other
                    // FileException is.
                    if (!(e instanceof UnsupportedEncryptionException)) {
                        CrashReporter.getInstance().error().event("EXERR:").attach(e).report();
                    }
                    e.printStackTrace();
                    this.itemResult = ItemResult.FAILURE;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Result 0 records itemResult and moves on. For a failure, the entry name is also
            // added to the failed list.
            switch (result) {
                case 0:
                    getStats().addResult(itemResult, 1);
                    if (itemResult == ItemResult.FAILURE) {
                        getStats().addFailedName(entry.getName());
                    }
                    updateNotification(true);

                    // When errorCode equals 10, the queued entries are not started and the task
                    // completes. Those entries are never counted as processed, so onCompleted
                    // reports failure.
                    if (errorCode == 10) {
                        completeTask();
                        break;
                    }

                    extractNext();
                    break;

                case 1:
                case 2:
                    askOverwrite(entry, result);
                    break;
            }

        }

        @Override
        protected void onCancelled(Integer result) {
            notifyFinished();
        }
    }

    /**
     * Shows the conflict dialog for e, with errCode passing 1 or 2 through. The callback stores
     * the answer and applyToAll, then resumes the chain: 1 cancels the task, 2 skips, and 3 or 4
     * rerun ExtractFileTask for the same entry with that choice.
     */
    private void askOverwrite(ZipArchiveEntry e, int errCode) {
        ConflictDialog dialog = new ConflictDialog();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getProgressText());
        args.putString("fileName", e.getName());
        args.putBoolean("applyToAll", true);
        args.putInt("errCode", errCode);
        dialog.setArguments(args);

        dialog.setCallback(new ConflictDialog.ConflictCallback() {
            @Override
            public void onResult(int result, boolean applyToAll) {
                ExtractTask.this.applyToAll = applyToAll;
                ExtractTask.this.lastChoice = result;
                try {
                    switch (result) {
                        case 1:
                            cancelTask();
                            break;
                        case 2:
                            if (applyToAll) {
                                // Skipping all counts the queued entries plus the current one,
                                // which was already polled. With 3 entries still queued, 4 are
                                // recorded as skipped before completing.
                                getStats().addResult(ItemResult.SKIPPED,
                                        pendingEntries.size() + 1); // skip all
                                completeTask();
                            } else {
                                getStats().addResult(ItemResult.SKIPPED, 1);
                                extractNext();
                            }
                            break;

                        case 3:
                        case 4:
                            // The rerun carries the chosen value, so doInBackground2 takes case 3
                            // or 4 instead of asking again.
                            extractTask = new ExtractFileTask(e, result);
                            extractTask.executeParallel();
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        getService().showDialog(this, dialog);
    }

    @Override
    protected void onCancelled() {
        // running records whether a background task was cancelled. Those tasks call notifyFinished
        // from their own onCancelled, so it is called here only when neither was running.
        boolean running = false;

        if (isTaskRunning(prepareTask)) {
            prepareTask.cancel();
            running = true;
        }

        if (isTaskRunning(extractTask)) {
            extractTask.cancel();
            running = true;
        }

        setResult(CommandResult.CANCELLED);
        reportCancelled();

        if (!running)
            notifyFinished();
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public void onCleanup() {
        // Releases the acquisition taken in the constructor and drops the queue. The archive is
        // closed last, and a null archive is skipped.
        fileSystem.release();
        applyToAll = false;

        if (pendingEntries != null) {
            pendingEntries = null;
        }

        try {
            if (this.archive != null) {
                this.archive.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCompleted() {
        int total = getStats().getTotalCount();
        int success = getStats().getSucceededCount();
        int skipped = getStats().getSkippedCount();

        // Success needs at least one counted item, with every counted item succeeded or skipped. A
        // total of 5 with 4 succeeded and 1 skipped succeeds; a single failure or an empty total
        // fails.
        if (total == 0 || total != (success + skipped)) {
            setResult(CommandResult.FAILURE);
        } else {
            setResult(CommandResult.SUCCESS);
        }

        reportCompleted();
        notifyFinished();
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_extracting);
    }

    @Override
    public String getResultText() {
        String msg = null;
        // The succeeded count selects the plural form and fills the message together with
        // destinationPath. Failure names the archive path, and any other result returns null.
        switch (getResult()) {
            case SUCCESS:
                msg = getContext().getResources().getQuantityString(
                        R.plurals.extracted_items_plurals, getStats().getSucceededCount(),
                        getStats().getSucceededCount(), destinationPath);
                break;
            case FAILURE:
                msg = getContext().getResources().getString(R.string.extract_failed,
                        archivePath);
                break;
            case CANCELLED:
                msg = getContext().getResources().getString(R.string.extract_cancelled);
                break;

        }
        return msg;
    }

    @Override
    protected String getErrorText() {
        String msg = "";
        // A message appears only for FAILURE with an errorCode that toErrorResource maps to a
        // non-zero resource; otherwise the text is empty.
        switch (getResult()) {
            case FAILURE:
                int errortext = toErrorResource(errorCode);
                if (errortext != 0) {
                    msg = getContext().getResources().getString(errortext);
                }
                break;
        }
        return msg;
    }

    @Override
    public void recordResult() {
        // Sends one analytics event with the result label and the source location id, using the
        // processed count as its value.
        AnalyticsTracker.getInstance().eventBuilder("command", "file_extract")
        .putParam("result", AnalyticsTracker.ResultLabels.toLabel(getResult()))
        .putParam("loc", fileSystem.getLocation().getId())
        .setValue(getStats().getProcessedCount())
        .send();
    }
}
