/*
 * Copies or moves a selection of files and folders from one FileSystem to another in background
 * stages that are started one after another. A scan stage walks each selected tree, filling the
 * shared progress totals and a per-folder file and byte map, and queues the top-level entries. A
 * copy stage then pops entries one at a time, maps each to a target path, and copies, moves or
 * renames it, pushing a folder's children onto the front of the queue. When a target conflict
 * needs the user, the copy stage stops with a code and a ConflictDialog is shown. The dialog's
 * answer starts a fresh copy stage that resumes on the same entry, and all stages share the queue,
 * the path maps and the current source and target fields.
 */
package com.zaldenex.filemanager.backup;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TaskProgress.ItemResult;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.ConflictDialog;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.SortOrder;
import com.zaldenex.filemanager.util.AppUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Lifecycle: the constructor takes the selection, execute starts the scan, startCopying runs copy
 * stages until the queue is empty and then calls completeTask, and onCancelled stops whichever
 * stage or dialog is active. Both FileSystems stay acquired from construction until onCleanup.
 */
public class CopyMoveTask extends CommandTask {

    private final static Logger log = LogUtils.getClassLogger(CopyMoveTask.class);

    /**
     * Handles to the current stages, kept so onCancelled can cancel whichever is still running;
     * copyTask is replaced on every resume.
     */
    private ScanTask scanTask;
    private CopyTask copyTask;

    /**
     * Location ids of the target and the first source, sent with the analytics event; the source
     * label is "-" when nothing was selected.
     */
    private String sourceLabel;
    private String targetLabel;

    private boolean isMove;
    /**
     * The entry being processed and its resolved target. The copy loop sets them, and the helpers,
     * the dialog and the progress names read them, so they still hold the conflicting entry while
     * the dialog is open.
     */
    private FileEntry sourceFile;
    private FileEntry targetFile;
    /**
     * Work queue. Top-level selections are appended during the scan, while a folder's children are
     * pushed onto the front, so each folder's contents are handled before the next selection
     * (depth first).
     */
    private LinkedList<FileEntry> pendingFiles;
    /**
     * Source folders expanded during a move, with the newest first, so deleteEmptyFolders reaches
     * children before their parents.
     */
    private List<FileEntry> createdFolders;

    /**
     * Last non-zero code from toErrorCode. A later failure overwrites an earlier one, and
     * getErrorText maps it to a message.
     */
    private int errorCode;
    /**
     * Path of the most recent target folder this task created, used only in the crash report sent
     * when a document's parent is missing.
     */
    private String lastCreatedFolder;

    private List<FileEntry> sourceFiles;
    private FileEntry targetDir;
    private FileSystem sourceStorage;
    private FileSystem targetStorage;

    /**
     * Maps a source folder path to the target path returned when its target was refreshed, so
     * findRenamedTarget can place that folder's contents under it.
     */
    private HashMap<String,String> targetNames;
    /**
     * Maps each queued source path to the parent of the top-level selection it belongs to;
     * resolveTargetName strips that prefix before joining the rest onto targetDir.
     */
    private HashMap<String,String> sourceParentNames;

    /**
     * Set from the dialog's apply-to-all choice. While true, later same-type conflicts run
     * replaceAction through handleResume without asking again.
     */
    private boolean replaceAll;
    private int replaceAction;
    private ConflictDialog conflictDialog;

    /**
     * Size and file count of the thumbnail folder found by the scan. They are only set for moves,
     * and non-zero values turn on the thumbnail recount and skip logic.
     */
    private long thumbnailBytes;
    private int thumbnailCount;

    /**
     * Per-folder stats keyed by folder URI. Each entry holds only that folder's direct files plus
     * its subfolder URIs, and sumStats adds these up for a whole subtree.
     */
    private HashMap<String,FolderStats> folderStats;

    /**
     * Reusable result holder for countFiles, which is synchronized because this object is shared.
     */
    private FolderStats scratchStats = new FolderStats();

    /**
     * The two storages acquired here are released only in onCleanup.
     */
    public CopyMoveTask(CommandListener listener,
            List<FileEntry> sources, FileSystem sourceStograge, FileSystem targetStograge,
            FileEntry targetDirectory, boolean isMove) {
        super(listener);
        this.sourceFiles = sources;
        this.sourceStorage = sourceStograge;
        this.targetStorage = targetStograge;
        this.targetDir = targetDirectory;
        this.isMove = isMove;
        this.sourceStorage.acquire();
        this.targetStorage.acquire();
    }

    /**
     * Attaches to the service for the scan, and ScanTask.onPostExecute detaches before the first
     * copy stage starts.
     */
    @Override
    public void execute() {
        attachToService();
        // prepare for report
        this.targetLabel = targetDir.getLocation().getId();
        if (sourceFiles != null && sourceFiles.size() > 0) {
            this.sourceLabel = sourceFiles.get(0).getLocation().getId();
        } else {
            this.sourceLabel = "-";
        }

        scanTask = new ScanTask();
        scanTask.executeParallel();
    }

    @Override
    public String getSourceName() {
        return sourceFile == null ? "" : sourceFile.getPath();
    }

    @Override
    public String getTargetName() {
        return targetFile == null ? "" : targetFile.getPath();
    }

    @Override
    public String getTitle() {
        return getTargetLabel();
    }

    /**
     * Walks one selected tree with an explicit stack, adding each file's size and a count of one
     * to the task totals and storing a FolderStats for every directory it visits. A directory's
     * entry counts only its direct files, because subfolders are pushed and counted when they are
     * popped. A plain file selection just adds to the totals. Cancellation is polled before each
     * pop and thrown as LegacyFileException. Example: /a holding x (10 bytes) and /a/b holding y
     * (5 bytes) gives totals of 2 files and 15 bytes, with /a at 1/10 and /a/b at 1/5.
     */
    private void countTree(FileSystem fs, FileEntry file, HashMap<String, FolderStats> detailMap, Cancellable c) throws LegacyFileException {
        Stack<FileEntry> stack = new Stack<FileEntry>();
        stack.push(file);
        boolean isThumbRoot = false;
        while (stack.size() > 0) {
            if (c.isCancelled()) {
                throw new LegacyFileException();
            }
            FileEntry fe = stack.pop();
            if (fe == null) {
                break;
            }
            if (fe.isDirectory() == false) {
                getStats().addTotalBytes(fe.getSize());
                getStats().addTotalCount(1);
                // stats increase
                continue;
            }
            FolderStats stats = new FolderStats();
            // A listing failure is only printed, and the folder still gets an empty entry, so
            // later sums find a record for it.
            try {
                List<FileEntry> entries = fs.listFiles(fe);
                if (entries != null && entries.size() > 0) {
                    for (FileEntry f : entries) {
                        if (f.isDirectory()) {
                            stack.push(f);
                            stats.subFolders.add(f.getUri());
                        } else {
                            long fsize = f.getSize();
                            getStats().addTotalBytes(fsize);
                            getStats().addTotalCount(1);
                            stats.fileCount++;
                            stats.byteCount += fsize;
                        }
                    }
                }
            } catch (FileException e) {
                e.printStackTrace();
            }

            detailMap.put(fe.getUri(), stats);

            if (isThumbnailDir(fe)) {
                isThumbRoot = true;
            }
        }
        // For a move that visited the thumbnail folder, that folder's subtree totals are kept,
        // looked up by its URI, so the copy stage can subtract them when it reaches the folder.
        if (isMove && isThumbRoot) {
            String thumbDir = getThumbnailPath(file.getLocation(), file.getLocationKey());
            if (folderStats.containsKey(thumbDir)) {
                FolderStats ts = sumStats(thumbDir, null);
                thumbnailCount = ts.fileCount;
                thumbnailBytes = ts.byteCount;
                log.fine("Thumbnail Detected :" + thumbnailCount + "/" + thumbnailBytes);
            }
        }
    }

    /**
     * Adds file and byte counts over a folder and all its descendants by following subFolders
     * through folderStats with a stack. A passed holder is reset and reused, and null allocates a
     * new one. A missing entry ends the walk with what has been summed so far. Example: /a at 1/10
     * with subfolder /a/b at 1/5 sums to 2 files and 15 bytes.
     */
    private FolderStats sumStats(String path, FolderStats stats) {
        Stack<FolderStats> stack = new Stack<FolderStats>();
        FolderStats item = folderStats.get(path);
        if (stats != null) {
            stats.reset();
        } else {
            stats = new FolderStats();
        }

        stack.push(item);
        while (stack.size() >0) {
            FolderStats fi = stack.pop();
            if (fi == null) {
                break;
            }
            stats.fileCount += fi.fileCount;
            stats.byteCount += fi.byteCount;
            for (String f : fi.subFolders) {
                FolderStats fsub = folderStats.get(f);
                stack.push(fsub);
            }
        }
        return stats;
    }

    /**
     * Total files under a folder URI as recorded by the scan. It is used when a whole folder is
     * renamed, skipped or fails, so that the result counts still line up with the totals.
     */
    private synchronized int countFiles(String path) {
        sumStats(path, scratchStats);
        return scratchStats.fileCount;
    }

    /**
     * Builds the URI of the storage root's thumbnail folder in the same form as the folderStats
     * keys, so countTree can look it up.
     */
    private String getThumbnailPath(StorageLocation location, int userid) {
        String thumbnailDir = "/DCIM/.thumbnails";
        String thumbnailPath = PathUtils.joinStorageRoot(location, thumbnailDir);
        return FileUtils.buildLocationUri(location, userid, thumbnailPath);
    }

    /**
     * True only for a directory in a storage-root location whose path below the root equals the
     * fixed thumbnail sub path.
     */
    private boolean isThumbnailDir(FileEntry f) {
        if (!StorageLocation.isStorageRoot(f.getLocation())) {
            return false;
        }
        if (f.isDirectory()) {
            return isThumbnailPath(f.getLocation(), f.getPath());
        }
        return false;
    }

    /**
     * Checks the parent path, so it matches only the thumbnail folder's direct children, not
     * deeper entries.
     */
    private boolean isThumbnailFile(FileEntry f) {
        if (!StorageLocation.isStorageRoot(f.getLocation())) {
            return false;
        }
        return isThumbnailPath(f.getLocation(), f.getParentPath());

    }

    /**
     * Paths outside the location's root never match; inside it, only the exact relative sub path
     * matches.
     */
    private boolean isThumbnailPath(StorageLocation location, String filePath) {
        if (PathUtils.isSubDirectory(location.getRootPath(), filePath)) {
            String sub = PathUtils.extractSubPath(location.getRootPath(), filePath);
            if ("/DCIM/.thumbnails".equals(sub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Token that never cancels, used for the recount inside the copy stage so that countTree's
     * cancel check never fires there.
     */
    private static final Cancellable noCancel = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * reset also clears the subfolder list, so a reused holder carries nothing over from the
     * previous sum.
     */
    static class FolderStats {
        ArrayList<String> subFolders = new ArrayList<String>();
        int fileCount;
        long byteCount;
        void reset() {
            fileCount = 0;
            byteCount = 0;
            subFolders.clear();
        }
    }

    /**
     * Background scan. It rebuilds the queue and maps, then counts each selection in order.
     * Cancelling stops the loop through LegacyFileException, which is swallowed so the method
     * returns normally.
     */
    private class ScanTask extends PriorityAsyncTask<Void, Void, Void> {

        public ScanTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground2(Void... arg) {
            folderStats =  new HashMap<String, FolderStats>();
            pendingFiles = new LinkedList<FileEntry>();
            targetNames = new HashMap<String, String>();
            sourceParentNames = new HashMap<String, String>();
            try {
                for (FileEntry f : sourceFiles) {
                    pendingFiles.offer(f);
                    sourceParentNames.put(f.getPath(), f.getParentPath());
                    countTree(sourceStorage, f, folderStats, this);
                }
            } catch (LegacyFileException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            detachFromService();
            startCopying();
        }

        @Override
        protected void onCancelled(Void v) {
            // A cancelled scan ends the task here; CopyMoveTask.onCancelled counts on this when it
            // sets finishNotified.
            notifyFinished();
        }

    }

    /**
     * One copy stage. It processes queued entries until the queue empties and then returns 0, or
     * until a conflict needs the user and then returns a non-zero code, which onPostExecute passes
     * to the dialog. A resumed stage first applies the chosen action to the entry left in
     * sourceFile.
     */
    private class CopyTask extends PriorityAsyncTask<Void, Void, Integer> {

        /**
         * When set, the first loop pass runs handleResume(resumeCode) on the pending sourceFile
         * instead of popping a new entry.
         */
        boolean resumeAction;
        int resumeCode;

        public CopyTask() {
            this(false, 0);
        }

        public CopyTask(boolean refresh, int action) {
            super(Priority.NORMAL);
            resumeAction = refresh;
            resumeCode = action;
        }

        /**
         * Gate for the in-place checks in the loop. It is true when FileUtils.isSameFile matches
         * the source with the target folder, or when both storages use LocalFileHelper.
         */
        boolean isSameOrLocalStorage() {
            return FileUtils.isSameFile(sourceFile, targetDir) ||
                    (sourceStorage.getHelper() instanceof LocalFileHelper &&
                    targetStorage.getHelper() instanceof LocalFileHelper);
        }

        /**
         * True when the target folder is the source folder itself or lies inside it, as in copying
         * /a into /a/b; the loop then stops with code 3.
         */
        boolean isTargetInsideSource() {
            if (sourceFile.isDirectory()) {
                return (PathUtils.isSamePath(targetDir.getPath(), sourceFile.getPath()) ||
                    PathUtils.isSubDirectory(sourceFile.getPath(), targetDir.getPath()));
            }
            return false;
        }

        /**
         * True when the source already sits directly in the target folder, so resolveTargetName
         * returns its own path.
         */
        boolean isAlreadyInTarget() {
            // 已经在目录中
            if (PathUtils.isSamePath(targetDir.getPath(), sourceFile.getParentPath())) {
                return true;
            }
            return false;
        }

        /**
         * A folder is renamed in one step only for a move where isSameFile matches target and
         * source, the source storage can move it, and the target does not exist yet.
         */
        boolean canMoveFolderDirectly() {
            if (isMove && FileUtils.isSameFile(targetFile, sourceFile)) {
                if (sourceStorage.canMove(sourceFile) && !targetFile.exists()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Puts a folder's children at the front of the queue and gives each one the folder's
         * top-level parent mapping, so resolveTargetName rebases them the same way. The list is
         * sorted with DateDown and then pushed entry by entry, which reverses it, so the last
         * sorted entry is processed first.
         */
        private void addSubFiles(FileSystem storage, FileEntry sourceFile) {
            if (sourceFile != null && sourceFile.isDirectory()) {
                try {
                    boolean isThumbSrc = false;
                    // When a move reaches the thumbnail folder, the totals from the scan are
                    // removed and each child is recounted as it is listed now, so the totals
                    // follow the current contents. Example: if the scan saw 4 files of 100 bytes
                    // and 3 files of 70 bytes remain, the totals drop by 4/100 and rise by 3/70.
                    if (thumbnailCount != 0) {
                        if (isThumbnailDir(sourceFile)) {
                            // Thumbnail File skipped
                            getStats().setTotalCount(getStats()
                                    .getTotalCount() - thumbnailCount);
                            getStats().setTotalBytes(getStats()
                                    .getTotalBytes() - thumbnailBytes);
                            isThumbSrc = true;
                        }
                    }
                    List<FileEntry> list = storage.listFiles(sourceFile);
                    list = FileUtils.sortFiles(list, SortOrder.getByName("DateDown"));

                    for (FileEntry fe : list) {
                        // recount the stats of the children of a skipped thumbnail folder
                        if (isThumbSrc) {
                            try {
                                countTree(storage, fe, folderStats, noCancel);
                            } catch (LegacyFileException legacy) {
                                // never happens
                            }
                        }

                        pendingFiles.push(fe);

                        // extract the parent path
                        String parent = sourceParentNames.get(sourceFile.getPath());
                        // Children inherit the folder's entry; an empty value leaves them
                        // unmapped.
                        if (!TextUtils.isEmpty(parent)) {
                            sourceParentNames.put(fe.getPath(), parent);
                        }
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * With needFetch, the target entry is refreshed and its path is recorded against the
         * source folder, so the children follow whatever path the refresh returned. The folder is
         * created only if it is missing, and then the source's children are queued. For moves, the
         * source folder goes to the front of createdFolders so it can be removed once it is empty.
         */
        private void createTargetFolder(boolean needFetch) throws FileException {
            if (needFetch) {
                targetFile = targetStorage.refresh(targetFile);
                targetNames.put(sourceFile.getPath(), targetFile.getPath());
            }

            // target does not exists
            if (!targetFile.exists()) {
                // Throwing here returns before the children are queued, so none of this folder's
                // contents are processed or given a result.
                if (!targetStorage.createDirectory(targetFile.getPath(), false)) {
                    throw new FileException("Could not create folder in addSubFiles");
                }
                lastCreatedFolder = targetFile.getPath();
            }
            addSubFiles(sourceStorage, sourceFile);

            if (isMove) {
                if (createdFolders == null) {
                    createdFolders = new ArrayList<FileEntry>();
                }
                createdFolders.add(0, sourceFile);
            }
        }

        /**
         * Handles the current entry. A folder is renamed whole when allowed; otherwise its target
         * folder is ensured and its children are queued. A file is copied or moved. refresh says
         * whether the target entry must be fetched again first. A FileException from the folder
         * path is only printed and records no result.
         */
        void processFolder(boolean refresh) {
            try {
                if (sourceFile.isDirectory()) {
                    if (canMoveFolderDirectly()) {
                        moveFolderTree(this);
                    } else {
                        createTargetFolder(refresh);
                    }
                } else {
                    copyFile(refresh, this);
                }
            } catch (FileException e) {
                e.printStackTrace();
            }

        }

        /**
         * Renames the whole source folder to the target in one call, then records the scan's file
         * count for that folder as succeeded or failed, because the rename gives no per-file
         * results. Example: a folder with 3 files and a subfolder holding 2 adds 5.
         */
        private boolean moveFolderTree(Cancellable c) {
            boolean result = false;
            boolean xr = true;

            // should be gauranteed in sourceLocation and folder
            Assert.assertTrue(sourceFile.isDirectory());

            updateNotification(true);
            try {
                sourceStorage.renameFile(sourceFile, targetFile, c, null);
            } catch (FileException e) {
                xr = false;
            }

            result = xr;

            int movedCount = countFiles(sourceFile.getUri());
            if (result) {
                getStats().addResult(ItemResult.SUCCESS, movedCount);
            } else {
                getStats().addResult(ItemResult.FAILURE, movedCount);
                getStats().addFailedName(targetFile.getName());
            }

            return result;
        }

        /**
         * Copies or moves one file with a progress listener and records one success or failure; a
         * FileException leaves result false. During a move with a thumbnail folder detected, a
         * thumbnail that no longer exists is counted as skipped and the method returns before any
         * transfer.
         */
        private void copyFile(boolean needTargetFetch, Cancellable c) {
            boolean result = false;

            try {
                if (needTargetFetch) {
                    targetFile = targetStorage.refresh(targetFile);
                }
                updateNotification(true);
                if (isMove) {
                    if (thumbnailCount != 0 && isThumbnailFile(sourceFile) && !sourceFile.exists()) {

                        getStats().addResult(TaskProgress.ItemResult.SKIPPED, 1);
                        log.fine("Thumbnail file skipped!!");
                        return;
                    }
                    result = sourceStorage.moveFile(sourceFile, targetStorage, targetFile, c, new CommandProgressListener());
                } else {
                    result = sourceStorage.copyTo(sourceFile, targetStorage, targetFile, c, new CommandProgressListener());
                }

            } catch (FileException e) {
                // Only a non-zero code replaces errorCode, so an exception with no mapped code
                // keeps the earlier one.
                int code = toErrorCode(e);
                if (code != 0) {
                    errorCode = code;
                }
                e.printStackTrace();
                // Crash reports are sent only on API 21 and later. A code in the listed set sends
                // a known-reason event with the code appended. Any other failure sends the
                // exception, preceded by a path report when the message names a missing parent.
                if (Build.VERSION.SDK_INT >= 21) {
                    String additionalInfo = "";
                    if (sourceFile != null) {
                        additionalInfo += "sourceLocation : " + sourceFile.getLocation().getId();
                    } else {
                        additionalInfo += "sourceFile null";
                    }
                    if (targetFile != null) {
                        additionalInfo += ",targetLocation : " + targetFile.getLocation().getId();
                    } else {
                        additionalInfo += ",targetFile null";
                    }

                    if (code == 10
                            || code == 50
                            || code == 60
                            || code == 70
                            || code == 40
                            || code == 80) {
                        additionalInfo += "," + code;
                        CrashReporter.getInstance().detailed().event("PASTE FAILED HAS KNOWN REASON")
                                .extra((Object) additionalInfo).send();
                    } else {
                        if (e.getMessage() != null && e.getMessage().contains("CreateDocument Parent not exists")) {
                            // This report is best effort: anything it throws is ignored, so the
                            // failure is still recorded below.
                            try {
                                String parent =
                                        sourceParentNames.get(sourceFile.getPath());
                                String otherInfo = "target:" + targetDir.getPath()
                                        + ",currentTarget:" + targetFile.getPath()
                                        + ",lastCreatedFolder:" + lastCreatedFolder
                                        + ",currentSource:" + sourceFile.getPath()
                                        + ",sourceParent:" + parent;
                                CrashReporter.getInstance().detailed().event("PASTE FAILED NO PARENT")
                                        .extra((Object) otherInfo).send();
                            } catch (Exception e2) {
                            }
                        }
                        CrashReporter.getInstance().detailed().event("PASTE FAILED").exception(e) .extra((Object) additionalInfo).send();
                    }
                }
            }

            // A failure records the target's name for the result list.
            if (result) {
                getStats().addResult(ItemResult.SUCCESS, 1);
            } else {
                getStats().addResult(ItemResult.FAILURE, 1);
                getStats().addFailedName(targetFile.getName());
            }
        }

        /**
         * After a move, deletes each expanded source folder that now lists no entries. Children
         * come before parents in the list, so a parent whose only content was that child can be
         * removed too; for example, moving /a with subfolder /a/b visits /a/b and then /a. The
         * list is cleared afterwards. The method returns false only when nothing was recorded.
         */
        private boolean deleteEmptyFolders() {
            if (createdFolders == null) {
                return false;
            }
            for (FileEntry fe : createdFolders) {
                try {
                    // only deletes it if there is no file in it.
                    List<FileEntry> files = sourceStorage.listFiles(fe);
                    if (files.size() == 0) {
                        sourceStorage.deleteFile(fe);
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
            }
            createdFolders.clear();
            return true;
        }

        // action codes chosen in the conflict dialog
        private void handleResume(int action) {
            // Action 3 processes the entry after refetching its target, 4 processes it without
            // refetching, and 2 skips it, counting a folder as all of its scanned files. Any other
            // value does nothing, so the entry gets no result.
            switch(action) {
                case 3:
                    processFolder(true);
                    break;
                case 2:
                    int count = 1;
                    if (sourceFile.isDirectory()) {
                        count = countFiles(sourceFile.getUri());
                    }
                    getStats().addResult(ItemResult.SKIPPED, count);
                    break;
                case 4: {
                    processFolder(false);
                    break;
                }
                default:
            }
        }

        /**
         * Each pass pops an entry, finds its target path, fetches the target entry and decides how
         * to handle it. The empty-queue check comes only at the end of a pass, so a stage relies
         * on having a queued entry or a pending resume; startCopying starts a stage only for a
         * non-empty queue.
         */
        @Override
        protected Integer doInBackground2(Void... arg) {
            while (!isCancelled()) {
                if (resumeAction) {
                    resumeAction = false;
                    handleResume(resumeCode);
                } else {
                    sourceFile = pendingFiles.pop();
                    // find parent folder name
                    boolean needTargetFetch = false;
                    // A target under a refreshed folder's mapping takes priority; otherwise the
                    // path is rebuilt relative to targetDir.
                    String targetPath = findRenamedTarget(sourceFile.getPath());

                    if (!TextUtils.isEmpty(targetPath)) {
                        needTargetFetch = true;
                    }

                    if (TextUtils.isEmpty(targetPath)) {
                        targetPath = resolveTargetName(sourceFile);
                    }

                    FileException re = null;
                    try {
                        targetFile = targetStorage.getEntry(targetPath);
                    } catch (FileException e) {
                        targetFile = null;
                        re = e;
                        e.printStackTrace();
                    }

                    if ("/".equals(sourceFile.getPath())) {
                        CrashReporter.getInstance().event("!!ROOTSRC").extra((Object) sourceStorage.getLocation().getId()).send();
                    }

                    // A missing target counts the whole entry as failed, using the scan's file
                    // count for a folder, and the loop moves on.
                    if (targetFile == null) {
                        if (re != null) {
                            int code = toErrorCode(re);
                            if (code != 0) {
                                errorCode = code;
                            }
                        }
                        // A null target is reported for a mapped path, or for an unmapped path
                        // with no exception; a null after an exception on an unmapped path only
                        // updates errorCode.
                        if (needTargetFetch) {
                            CrashReporter.getInstance().event("CTNUL1").extra((Object)
                                    (targetStorage.getLocation().getId() + ":" + targetPath)).send();
                        } else if (re == null) {
                            CrashReporter.getInstance().event("CTNUL2").extra((Object)
                                    (targetStorage.getLocation().getId() + ":" + targetPath)).send();
                        }

                        int count = 1;
                        if (sourceFile.isDirectory()) {
                            count = countFiles(sourceFile.getUri());
                        }
                        getStats().addResult(ItemResult.FAILURE, count);
                        getStats().addFailedName(sourceFile.getName());
                    } else {
                        updateNotification(true);

                        boolean processed = false;
                        // On the same or local storage, a target inside the source stops the stage
                        // with 3. A source already in the target folder stops it with 4 for a
                        // move, or is processed with a refetched target for a copy.
                        if (isSameOrLocalStorage()) {
                            if (isTargetInsideSource()) {
                                return 3;
                            } else if (isAlreadyInTarget()) {
                                // 이동일 경우 다른 방법을 이용한다
                                if (isMove) {
                                    return 4;
                                }
                                processFolder(true);
                                processed = true;
                            }
                        }

                        if (!processed) {
                            // An existing target asks the user unless apply-to-all is set. A
                            // file/folder type mismatch always stops with 2, because it is checked
                            // before replaceAll; other conflicts stop with 1.
                            if (targetFile.exists()) {
                                // need to ask the user once again
                                if (sourceFile.isDirectory() != targetFile.isDirectory()) {
                                    return 2; // need to ask the user
                                } else if (replaceAll) {
                                    handleResume(replaceAction);
                                } else {
                                    return 1; // need to ask the user
                                }
                            } else {
                                processFolder(false);
                            }
                        }
                    }
                }
                if (pendingFiles.isEmpty()) {
                    break;
                }
            }

            // Reached when the queue is empty or the stage was cancelled. A conflict return skips
            // this step, so emptied source folders are removed only by the stage that ends the
            // loop.
            deleteEmptyFolders();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer need) {
            // 0 goes back through startCopying, which finds the empty queue and completes the
            // task; any other code opens the dialog for the current entry.
            if (need == 0) {
                startCopying();
            } else {
                int errCode = need.intValue();
                showConflictDialog(sourceFile.isDirectory(), errCode);
            }
        }

        @Override
        protected void onCancelled(Integer need) {
            notifyFinished();
        }
    }



    /**
     * Rebuilds a source path under targetDir by stripping its top-level parent. Example: copying
     * /sdcard/Music/album into /sdcard/Backup gives parent /sdcard/Music, so
     * /sdcard/Music/album/song.mp3 keeps album/song.mp3 and joins it to /sdcard/Backup. When the
     * parent already equals targetDir, the source path is returned unchanged. An empty path,
     * parent or base throws IllegalArgumentException.
     */
    private String resolveTargetName(FileEntry fe) {
        String baseName = targetDir.getPath();
        String sourceParentName = sourceParentNames.get(fe.getPath());
        String fileName = fe.getPath();
        if (!baseName.equals(sourceParentName)) {
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(sourceParentName) || TextUtils.isEmpty(baseName)) {
                throw new IllegalArgumentException();
            }

            // A path outside its recorded parent is only reported, and the extraction still runs
            // on it; the Dropbox flag is passed to both path helpers.
            if (!PathUtils.isSubDirectoryIgnoreCase(sourceParentName, fileName, fe.getLocation().isDropbox())) {
                CrashReporter.getInstance().detailed().event("COGTFP!!:").extra((Object)(sourceParentName + ":" + fileName + ":"
                        + fe.getLocation().getId())).send();
            }

            String extractPath = PathUtils.extractSubPath(sourceParentName, fileName, fe.getLocation().isDropbox());
            return PathUtils.concatPath(baseName, extractPath);
        }
        return fileName;

    }

    /**
     * Returns the first mapping in HashMap order whose source folder contains path, rebased onto
     * that folder's recorded target; null means no mapping applies. Example: with /s/a mapped to
     * /t/a2, /s/a/x.txt gives /t/a2/x.txt.
     */
    private String findRenamedTarget(String path) {
        String basePath = null;
        for (String key : targetNames.keySet()) {
            if (PathUtils.isSubDirectory(key, path)) {
                String baseName = targetNames.get(key);
                String extractPath = PathUtils.extractSubPath(key, path);
                return PathUtils.concatPath(baseName, extractPath);
            }
        }
        return basePath;
    }

    /**
     * The dialog is told to offer apply-to-all only for files. The error code from the stage is
     * passed on so the dialog can tell conflict kinds apart.
     */
    private void showConflictDialog(boolean isFolder, int errCode) {
        conflictDialog = new ConflictDialog();
        Bundle arg = new Bundle();
        arg.putString("progressTypeString", getProgressText());
        arg.putString("fileName", sourceFile.getName());
        arg.putBoolean("isDirectory", isFolder);
        arg.putInt("errCode", errCode);
        arg.putBoolean("applyToAll", !isFolder);
        arg.putBoolean("directoryRename", false);
        conflictDialog.setArguments(arg);
        // The answer is stored for later conflicts and starts a new CopyTask that first applies it
        // to the current entry.
        conflictDialog.setCallback(new ConflictDialog.ConflictCallback() {

            @Override
            public void onResult(int action, boolean applyToAll) {
                                replaceAll = applyToAll;
                                replaceAction = action;
                                copyTask = new CopyTask(true, action);
                                copyTask.executeParallel();
            }});
        getService().showDialog(this, conflictDialog);
    }

    /**
     * Completes the task when nothing is queued, first logging when the done bytes differ from the
     * total; otherwise starts a copy stage.
     */
    private void startCopying() {
        if (pendingFiles == null || pendingFiles.isEmpty()) {
            updateNotification(true);
            if (getStats().getTotalBytes() != getStats().getDoneBytes()) {
                log.severe("Total : " + getStats().getTotalBytes() + " != Progress : " + getStats().getDoneBytes());
            }
            completeTask();
        } else {
            copyTask = new CopyTask();
            copyTask.executeParallel();
        }
    }

    @Override
    protected void onCompleted() {
        int succeed = getStats().getSucceededCount();
        int skipped = getStats().getSkippedCount();
        int total = getStats().getTotalCount();
        // Success only when the total count equals succeeded plus skipped. Example: 10 in total, 8
        // succeeded and 2 skipped gives SUCCESS; 7 succeeded and 2 skipped gives FAILURE.
        if (total == succeed + skipped) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        reportCompleted();
        notifyFinished();
    }

    /**
     * A running stage is cancelled and its own onCancelled calls notifyFinished, so this method
     * calls it only when no stage was running, for example while the dialog is open.
     */
    @Override
    protected void onCancelled() {
        boolean finishNotified = false;
        if (isTaskRunning(scanTask)) {
            scanTask.cancel();
            finishNotified = true;
        }
        if (isTaskRunning(copyTask)) {
            copyTask.cancel();
            finishNotified = true;
        }

        // A dialog that is not resumed is flagged with setDismissPending rather than dismissed at
        // once.
        if (conflictDialog != null && conflictDialog.isAdded()) {
            if (conflictDialog.isResumed()) {
                conflictDialog.dismiss();
            } else {
                // dismiss in the pending state
                conflictDialog.setDismissPending(true);
            }
        }
        setResult(CommandResult.CANCELLED);
        reportCancelled();

        if (!finishNotified) {
            notifyFinished();
        }
    }


    /**
     * Sends one analytics event named for move or copy, carrying the result label, both location
     * ids and the processed count as its value.
     */
    @Override
    public void recordResult() {
        String commandName;
        if (isMove) {
            commandName = "file_move";
        } else {
            commandName = "file_copy";
        }
        String resultLabel = AnalyticsTracker.ResultLabels.toLabel(getResult());
        AnalyticsTracker.getInstance().eventBuilder("command", commandName)
            .putParam("result", resultLabel)
            .putParam("src", sourceLabel)
            .putParam("tgt", targetLabel)
            .setValue(getStats().getProcessedCount()).send();
    }

    @Override
    public void onCleanup() {
        sourceStorage.release();
        targetStorage.release();
    }

    /**
     * A failure onto the SD card on KitKat gets a fixed message first; otherwise the last stored
     * error code picks the resource. Any other result, or a code with no resource, falls through
     * to an empty string.
     */
    @Override
    public String getErrorText() {
        switch (getResult()) {
        case FAILURE:
            if (AppUtils.isKitKat()) {
                if (targetStorage.getLocation() == StorageLocation.SDCARD) {
                    return getContext().getResources().getString(R.string.error_kitkat_sdcard);
                }
            }
            int resId = toErrorResource(errorCode);
            if (resId != 0) {
                return getContext().getResources().getString(resId);
            }
        }
        return "";
    }

    @Override
    public String getResultText() {
        switch (getResult()) {
        case FAILURE:
            if (isMove) {
                return getContext().getResources().getString(R.string.move_failed);
            } else {
                return getContext().getResources().getString(R.string.copy_failed);
            }
        case CANCELLED:
            return getContext().getResources().getString(R.string.paste_cancelled);
        case SUCCESS:
            // A success with nothing succeeded out of a non-zero total returns no text. Example: 3
            // in total, 0 succeeded and 3 skipped.
            if (getStats().getSucceededCount() == 0 && getStats().getTotalCount() != 0) {
                return "";
            } else {
                // The count here is the number of top-level selections, not the number of files
                // processed.
                if (sourceFiles.size() == 1) {
                    String quote = sourceFiles.get(0).getName();
                    if (isMove) {
                        return getContext().getResources().getString(
                                R.string.moved_single_item, quote, targetDir.getPath());
                    } else {
                        return getContext().getResources().getString(
                                R.string.copied_single_item, quote, targetDir.getPath());
                    }
                } else {
                    int count = sourceFiles.size();
                    if (isMove) {
                        return getContext().getResources().getQuantityString(
                                R.plurals.moved_items_plurals , count,
                                count, targetDir.getPath());
                    } else {
                        return getContext().getResources().getQuantityString(
                                R.plurals.copied_items_plurals , count,
                                count, targetDir.getPath());
                    }
                }
            }

        // Any other result yields null.
        default:
            return null;
        }
    }

    @Override
    public int getKind() {
        return isMove ? 1 : 0;
    }

    @Override
    public String getProgressText() {
        if (isMove) {
            return getContext().getString(R.string.progress_moving);
        } else {
            return getContext().getString(R.string.progress_copying);
        }
    }

}
