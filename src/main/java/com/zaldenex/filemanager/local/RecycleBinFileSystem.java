/*
 * Keeps a recycle bin on local storage as a hidden folder under each storage root.
 * moveToRecycleBin first writes an index file (version, original path, recycled path) named
 * type_time_size_counter into that folder. It then renames the item either into the folder's dirs
 * or files subfolder, or, when the file system can't move it, in place under a hidden name.
 * listChildren rebuilds the bin by turning each index file into a RecycleBinFileInfo and
 * discarding stale ones, and restoreFile moves an item back and deletes its index. Index files are
 * created, read and deleted while holding indexLock.
 */
package com.zaldenex.filemanager.local;

import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.FlagException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.UnspecifiedFileException;
import com.zaldenex.filemanager.thumbnail.UriImageLoader;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.cache.LocalManager;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import junit.framework.Assert;

public class RecycleBinFileSystem extends LocalFileHelper {

    public static Uri recycleBinUri = null;

    /**
     * Static monitor shared by every instance and static method here, so a listing never parses an
     * index while it is still being written, rewritten or deleted.
     */
    private static final Object indexLock = new Object();

    /**
     * For index-backed entries the URI points at the index file rather than at the recycled data:
     * scheme from the location key, authority from the numeric location key, path from the index
     * file.
     */
    @Override
    public String getUrl(FileEntry fi) {
        String uri = null;
        if (fi == null) {
            uri = null;
        } else if (isRecycledEntry(fi)) {
            RecycleBinFileInfo rc = (RecycleBinFileInfo)fi;
            Uri.Builder b = new Uri.Builder();
            b.path(rc.getIndexFilePath());
            b.scheme(rc.getLocation().getKey());
            b.authority(String.valueOf(rc.getLocationKey()));
            uri = b.build().toString();

        } else {
            uri = FileUtils.toUri(fi);
        }
        return uri;
    }

    @Override
    public InputStream openInputStream(String path, String url) {
        InputStream is = null;
        File file = new File(url);
        // Names that look like index files are resolved through the index to the recycled data.
        // The MIME type comes from the original path's extension, because the recycled name
        // carries none, and falls back to application/octet-stream; an unreadable index yields a
        // blank stream.
        if (!isValidIndexFile(file)) {
            return super.openInputStream(path, url);
        } else {
            try {
                RecycleBinFileInfo rc = openBufferedFile(url);
                String recyclePath = rc.getRecyclePath();
                String fileName = rc.getOriginalPath();
                String ext = PathUtils.getExtension(fileName);
                String mime = FileUtils.getMimeTypeFromExtension2(ext);
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                return openStreamByMime(recyclePath, ext, mime);
            } catch (FileException e) {
                is = UriImageLoader.blankStream();
            }
        }
        return is;
    }

    @Override
    public int getOrientation(String path, String url) {
        int orientation = -1;
        File file = new File(url);
        // Same resolution as openInputStream; returns -1 when the index can't be read.
        if (!isValidIndexFile(file)) {
            return super.getOrientation(path, url);
        } else {
            try {
                RecycleBinFileInfo rc = openBufferedFile(url);
                String recyclePath = rc.getRecyclePath();
                String originalPath = rc.getOriginalPath();
                String ext = PathUtils.getExtension(originalPath);
                String mime = FileUtils.getMimeTypeFromExtension2(ext);
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                return readOrientation(path, recyclePath, mime);
            } catch (FileException e) {
                // do nothing
            }
        }
        return orientation;
    }

    /**
     * At the root, flag 0 merges main storage with the SD card when the card is available; any
     * other flag is a storage key that picks a single location. Paths below the root list as
     * ordinary folders.
     */
    @Override
    public List<FileEntry> listChildren(FileEntry rootFile) throws FileException {
        if (PathUtils.isRootFile(rootFile)) {
            List<FileEntry> list = new ArrayList<FileEntry>();
            if (getFlags() == 0) {
                addRecycledFiles(list, StorageLocation.MAINSTORAGE);

                LocalManager local = LocalManager.getInstance();
                if (local.isSecondaryAvailable()) {
                    addRecycledFiles(list, StorageLocation.SDCARD);
                }
            } else {
                addRecycledFiles(list, StorageAnalyzer.locationFromKey(getFlags()));
            }
            return list;
        } else {
            return super.listChildren(rootFile);
        }
    }

    /**
     * An index file becomes a listed entry only while the recycled item it names still exists.
     * Orphaned indexes are deleted once they are more than an hour old and left alone while
     * younger. The grace period covers the window in moveToRecycleBin between writing the index
     * and renaming the item. Each case is reported to the crash reporter.
     */
    private void addRecycledFiles(List<FileEntry> list, StorageLocation location) {
        String recyclePath = getRecycleBinPath(location);
        File mainRecycleDir = new File(recyclePath);
        File[] files = mainRecycleDir.listFiles();
        if (files != null) {
            long now = System.currentTimeMillis();
            for (File f : files) {
                if (f.isFile() && isValidIndexFile(f)) {
                    // The lock is taken per index file, so a concurrent move or restore only waits
                    // for one file at a time.
                    synchronized (indexLock) {
                        try {
                            RecycleBinFileInfo rc = new RecycleBinFileInfo(this, f, location, true);
                            if (rc.getRecyclePath() != null) {
                                // The age check below uses the deletion time parsed from the name.
                                // With now = 10,000,000 ms the cutoff is 10,000,000 − 3,600,000 =
                                // 6,400,000, so an index stamped 6,000,000 is deleted and one
                                // stamped 7,000,000 is kept.
                                FileEntry linkDeleted = fromPath(rc.getRecyclePath());
                                if (linkDeleted.exists()) {
                                    list.add(rc);
                                } else {
                                    // rc info will be deleted soon
                                    if (rc.getLastModified() < (now - DateUtils.HOUR_IN_MILLIS * 1)) {
                                        CrashReporter.getInstance().report().message("RECYCLED FILE DELETED").detail("location:" + location.getId()).send();
                                        FileEntry fi = fromPath(f.getAbsolutePath());
                                        deleteFile(fi);
                                    } else {
                                        CrashReporter.getInstance().report().message("RECYCLED FILE SKIPPED").detail("location:" + location.getId()).send();
                                    }
                                }
                            } else {
                                if (f.lastModified() < (now - DateUtils.HOUR_IN_MILLIS * 1)) {
                                    CrashReporter.getInstance().report().message("RECYCLED FILE PATH == null 1-1").detail("location:" + location.getId() + ",size:" + f.length() + ",exists:" + f.exists() + "," + (now - f.lastModified())).send();
                                    try {
                                        FileEntry fi = fromPath(f.getAbsolutePath());
                                        deleteFile(fi);
                                    } catch (FileException e2) {
                                        // do nothing
                                    }
                                } else {
                                    CrashReporter.getInstance().report().message("RECYCLED FILE PATH == null 1-2").detail("location:" + location.getId() + ",size:" + f.length() + ",exists:" + f.exists() + "," + (now - f.lastModified())).send();
                                }
                            }
                        } catch (FileException e) {
                            // Only the message RecycleBinFileInfo throws for incomplete contents
                            // leads to cleanup, judged by the file's own modification time; any
                            // other FileException leaves the file alone.
                            if (e.getMessage() != null && e.getMessage().startsWith("Invalid RecycleBin Index")) {
                                if (f.lastModified() < (now - DateUtils.HOUR_IN_MILLIS * 1)) {
                                    CrashReporter.getInstance().report().message("RECYCLED FILE PATH == null 2-1").detail("location:" + location.getId() + ",size:" + f.length() + ",exists:" + f.exists() + "," + (now - f.lastModified())).send();
                                    try {
                                        FileEntry fi = fromPath(f.getAbsolutePath());
                                        deleteFile(fi);
                                    } catch (FileException e2) {
                                        // do nothing
                                    }
                                } else {
                                    CrashReporter.getInstance().report().message("RECYCLED FILE PATH == null 2-2").detail("location:" + location.getId() + ",size:" + f.length() + ",exists:" + f.exists() + "," + (now - f.lastModified())).send();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects names that are not in index format before any read, then parses under the lock with
     * useIndex set.
     */
    public RecycleBinFileInfo openBufferedFile(String path) throws FileException {
        File f = new File(path);
        if (!isValidIndexFile(f)) {
            throw new FileException("invalid recycle bin index path");
        }
        synchronized (indexLock) {
            return new RecycleBinFileInfo(this, f, null, true);
        }
    }

    public static boolean isInRecycleBin(FileEntry fi) {
        if (!FileUtils.isLocalFile(fi)) {
            return false;
        }
        return isRecycleBinName(fi.getName());
    }

    public static boolean isRecycleBinFile(File f) {
        return isRecycleBinName(f.getName());
    }

    /**
     * Both the bin folder and items renamed in place start with this prefix, so the check matches
     * either.
     */
    public static boolean isRecycleBinName(String fileName) {
        return fileName.startsWith(".$recycle_bin$");
    }

    /**
     * Checks only the name, never the contents: at least four underscore-separated parts, a
     * one-character type and numeric time and size. "F_1000_2048_0" passes, and "F_abc_2048_0"
     * fails.
     */
    private static boolean isValidIndexFile(File f) {
        if (f.isDirectory())
            return false;
        String[] parts = f.getName().split("_");
        if (parts.length < 4) {
            return false;
        }
        if (parts[0].length() != 1) {
            return false;
        }
        try {
            Long.valueOf(parts[1]);
            Long.valueOf(parts[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the path of the new index file. A directory's size is taken from countStats when
     * given, which must then hold an entry for the directory's URI, and otherwise is summed by
     * walking the tree. The type letter D or F and the size are encoded in the index name.
     */
    public static String moveToRecycleBin(FileSystem fs, FileEntry fe, Map<String, FileCountTask.CountStats> countStats) throws FileException {
        long now = System.currentTimeMillis();
        boolean isDirectory = fe.isDirectory();
        long sizeInfo = 0;
        String type = null;
        if (isDirectory) {
            if (countStats != null) {
                sizeInfo = countStats.get(fe.getUri()).totalSize;
                type = "D";
            } else {
                sizeInfo = calculateSize(fs, fe);
                type = "D";
            }
        } else {
            sizeInfo = fe.getSize();
            type = "F";
        }

        // SD card items go to the SD card's bin and everything else to main storage's bin, so the
        // move stays on one volume.
        StorageLocation loc = createRecycleBin((LocalFileInfo)fe);
        String recyclePath = getRecycleBinPath(loc);
        String originalPath = fe.getPath();
        String realPath = recyclePath;
        boolean isFile = true;
        boolean canMove = fs.canMove(fe);
        // Movable items go into dirs or files, which are created here if missing. Others stay in
        // their own parent directory and only get a hidden name there.
        if (canMove) {
            if (isDirectory) {
                realPath = PathUtils.joinPath(recyclePath, "dirs");
            } else {
                realPath = PathUtils.joinPath(recyclePath, "files");
            }

            if (!fs.getEntry(realPath).exists()) {
                if (!fs.createDirectory(realPath, false)) {
                    throw new FileException("Could not create recycle bin taret parent!");
                }
            }
        } else {
            isFile = false;
            realPath = fe.getParentPath();
        }

        FileEntry dest;
        FileEntry dest2 = null;
        String destPath;
        String entryName;

        synchronized (indexLock) {
            // 거의 유일한 디렉토리 이름을 만듬
            int i = 0;
            // Appends a counter to the timestamp until the name is free: if
            // ".$recycle_bin$_1000_0" exists, ".$recycle_bin$_1000_1" is tried next.
            while (true) {
                destPath = PathUtils.joinPath(realPath, ".$recycle_bin$_" + now + "_" + i);
                dest = fs.getEntry(destPath);
                if (!dest.exists()) {
                    break;
                }
                i++;
            }

            // 거의 유일한 인덱스 파일명을 만듬
            i = 0;
            // For example "D_1000_4096_0" is a 4096-byte directory; listing reads these values
            // from the name without opening the file.
            while (true) {
                entryName = PathUtils.joinPath(recyclePath, type + "_" + now + "_" + sizeInfo + "_" + i);
                dest2 = fs.getEntry(entryName);
                if (!dest2.exists()) {
                    break;
                }
                i++;
            }

            // The index is written before the rename, so a failed write leaves the item untouched,
            // and the rename never leaves a recycled item without an index.
            try {
                writeIndexFile(fs, dest2, originalPath, destPath);
            } catch (FileException e) {
                FileEntry folder = fs.getEntry(recyclePath);
                CrashReporter.getInstance().report().error("FAILED TO WRITE RECYCLEBIN INDEX")
                        .exception(e).detail(recyclePath + ", exists=" + folder.exists()).send();
                throw e;
            }
            try {
                // If the rename fails, the existence of source, destination, index and parent is
                // gathered for the report. Any value that could not be checked stays null.
                fs.renameFile(fe, dest, null, null);
            } catch (FileException e) {
                String base = "";
                Boolean srcExists = null;
                Boolean dstExists = null;
                Boolean indexExists = null;
                Boolean parentExists = null;
                try {
                    if (FileUtils.isLocalFile(fe)) {
                        base = ((LocalFileInfo)fe).getStorageLocation().getId();
                    }
                    dest2 = fs.getEntry(entryName);
                    FileEntry srcEntry = fs.getEntry(fe.getPath());
                    FileEntry dstEntry = fs.getEntry(dest.getPath());
                    FileEntry parentEntry = fs.getEntry(PathUtils.getParentPath(dest.getPath()));
                    srcExists = srcEntry.exists();
                    dstExists = dstEntry.exists();
                    parentExists = parentEntry.exists();
                    indexExists = dest2.exists();
                } catch (Exception ee) {
                    // 확인하지 못한 값은 null 로 보고함
                }
                CrashReporter.getInstance().report().error("FAILED MOVE TO RECYCLE BIN AFTER WRITING INDEX FILE")
                        .exception(e)
                        .detail("from:" + fe.getLocation().getId() + "," + ((LocalFileInfo)fe).getStorageLocation().getId() + ","
                                +"to:" + dest.getLocation().getId() + "," + ((LocalFileInfo)dest).getStorageLocation().getId() + ","
                                + "base:" + base + ","
                                + "src:"+ srcExists + ","
                                + "dst:" + dstExists + ","
                                + "index:" + indexExists + ","
                                + "parent:" + parentExists  + ","
                                + "sdk:" + Build.VERSION.SDK_INT + ","
                                + "ext:"+ fe.getExtension()).send();
                // The index is deleted only when the destination is known to be missing. If that
                // is unknown (null) or the item arrived, the index stays, and addRecycledFiles
                // later clears it if the item is absent.
                if (dstExists != null && !dstExists) {
                    fs.deleteFile(dest2);
                }
                throw new FileException("Failed to move to recyclebin", e);
            }
        }
        // Runs after the locked block because updateIndexPaths takes indexLock itself for each
        // index file.
        if (isDirectory && !isFile) {
            // 제자리에서 이름만 바뀐 디렉토리는 하위 항목들의 idx 경로를 갱신함.
            updateIndexPaths(fs, recyclePath, originalPath, destPath);
        }
        return dest2.getPath();
    }

    /**
     * For every valid index whose recycled path lies under fromPrefix, writes a replacement with
     * that path rebased onto toPreFix, then deletes the old index. The replacement keeps the old
     * type, time and size segments and picks the first free counter. Failures on one index are
     * printed and the loop moves on.
     */
    static void updateIndexPaths(FileSystem fs, String dirForIndexFiles, String fromPrefix, String toPreFix) {
        List<FileEntry> indexFiles = null;
        try {
            FileEntry recycledIndexFiles = fs.getEntry(dirForIndexFiles);
            indexFiles = fs.listFiles(recycledIndexFiles);
        } catch (FileException e) {
            // Without a listing nothing can be rebased, so the update is abandoned after
            // reporting.
            CrashReporter.getInstance().error("CANT GET RECYCLE BIN INDEX DIR").detail(e.getMessage()).send();
            e.printStackTrace();
            return;
        }
        for (FileEntry idx : indexFiles) {
            LocalFileInfo idxLfi = (LocalFileInfo) idx;
            File idxFile = idxLfi.getFile();
            if (!isValidIndexFile(idxFile)) {
                continue;
            }
            try {
                synchronized (indexLock) {
                    IndexEntry indexEntry = readIndexFile(idxFile, idxLfi.getStorageLocation());
                    if (indexEntry.recyclePath != null) {
                        if (PathUtils.isSubDirectory(fromPrefix, indexEntry.recyclePath)) {
                            String subPath = PathUtils.extractSubPath(fromPrefix, indexEntry.recyclePath);
                            String newPath = PathUtils.concatPath(toPreFix, subPath);
                            String[] parts = idxFile.getName().split("_");
                            FileEntry newIdx;
                            int n = 0;
                            do {
                                // n starts at 0 and is post-incremented, so the first free name
                                // among …_0, …_1, … is used.
                                newIdx = fs.getEntry(PathUtils.joinPath(dirForIndexFiles, parts[0] + "_" + parts[1] + "_" + parts[2] + "_" + n++));
                            } while (newIdx.exists());
                            // 새 인덱스 파일에 새 recyclePath 를 쓴 뒤 기존 인덱스를 지움
                            writeIndexFile(fs, newIdx, indexEntry.originalPath, newPath);
                            // The replacement was written first, so a failed write leaves the old
                            // index in place rather than leaving no index at all.
                            fs.deleteFile(idxLfi);
                        }
                    }
                }
            } catch (FileException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Index format is three UTF-8 lines: version "1", original path and recycled path, matching
     * the order readIndexFile reads. LegacyFileException from the write is ignored, while other
     * FileExceptions propagate.
     */
    static void writeIndexFile(FileSystem fs, FileEntry file, String filepath, String recyclePath) throws FileException {
        String newEntry = "1\n" + filepath + "\n" + recyclePath;
        byte[] newEntryBytes = newEntry.getBytes(Charset.forName("UTF-8"));
        ByteArrayInputStream bais = new ByteArrayInputStream(newEntryBytes);
        try {
            ((LocalFileHelper) fs.getHelper()).writeFileStream(file, bais, "text/plain", newEntryBytes.length, true, null, null);
        } catch (LegacyFileException e) {
            // do nothing
        }
    }

    /**
     * Only failing to create the bin folder itself throws. The .nomedia marker and the dirs and
     * files subfolders are created without checking the result, and moveToRecycleBin creates dirs
     * or files again when absent.
     */
    public static void createRecycleBinFolder(FileSystem fs, StorageLocation location, boolean reportCreation) throws FileException {
        String recyclePathMain = getRecycleBinPath(location);
        LocalFileInfo fe = (LocalFileInfo) fs.getEntry(recyclePathMain);
        if (!fe.exists()) {
            boolean result = fs.createDirectory(recyclePathMain, false);
            if (!result) {
                throw new FileException("Could not create Recycle Bin folder!");
            }
            if (reportCreation) {
                CrashReporter.getInstance().report().message("CREATE RECYCLE BIN FOLDER").detail(recyclePathMain + ",writable:" + LocalManager.getInstance().isStorageAvailable(location) + ",useDocumentFile:" + LocalFileHelper.isDocumentFile(fe) + ",loc:" + fe.getStorageLocation().getId() + ",location:" + location.getId() + ",baseloc:" + fe.getStorageLocation().getId()).send();
            }
        } else {
            if (reportCreation) {
                CrashReporter.getInstance().report().message("CREATE RECYCLE BIN REPORT DIR EXIST").detail(recyclePathMain).send();
            }
        }

        // A .nomedia file tells Android's media scanner to skip the folder, so recycled media stay
        // out of galleries.
        String nomedia = PathUtils.joinPath(recyclePathMain, ".nomedia");
        if (!fs.getEntry(nomedia).exists()) {
            fs.createFile(nomedia);
        }

        String dirsPath = PathUtils.joinPath(recyclePathMain, "dirs");
        if (!fs.getEntry(dirsPath).exists()) {
            fs.createDirectory(dirsPath, false);
        }

        String filesPath = PathUtils.joinPath(recyclePathMain, "files");
        if (!fs.getEntry(filesPath).exists()) {
            fs.createDirectory(filesPath, false);
        }
    }

    /**
     * Iterative depth-first walk with an explicit stack that sums only file sizes. A directory
     * holding a 10-byte file and a subfolder with a 5-byte file gives 15, and a directory that
     * can't be listed adds 0.
     */
    private static long calculateSize(FileSystem fs, FileEntry fe) {
        Stack<FileEntry> stack = new Stack<FileEntry>();
        stack.push(fe);
        long sum = 0;
        while (!stack.isEmpty()) {
            FileEntry f = stack.pop();
            if (f.isDirectory()) {
                try {
                    for (FileEntry fi : fs.listFiles(f)) {
                        stack.push(fi);
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
            } else {
                sum += f.getSize();
            }
        }
        return sum;
    }

    /**
     * True only for RecycleBinFileInfo built with useIndex, whose paths describe the original
     * location.
     */
    public static boolean isRecycledEntry(FileEntry fi) {
        return fi instanceof RecycleBinFileInfo && ((RecycleBinFileInfo)fi).detectMimeType();
    }

    /**
     * When the target is missing and the folder can be moved or keeps the same parent, one rename
     * does the whole move. Otherwise the target is created and children are moved one by one,
     * recursing into subfolders. Any child failure throws, and the junit assertion fails when from
     * is not a directory.
     */
    public static boolean moveDirectory(FileSystem fs, FileEntry from, FileEntry to, Cancellable cancellable, ProgressListener listener) throws FileException {
        Assert.assertTrue(from.isDirectory());
        if (!to.exists()) {
            // 부모 경로가 같다면 폴더만 이동변경
            if (fs.canMove(from) || from.getParentPath().equals(to.getParentPath())) {
                fs.renameFile(from, to, null, null);
                return true;
            } else {
                // 수동으로 생성
                if (!fs.createDirectory(to.getPath(), true)) {
                    throw new FileException("Create folder failed in move directory");
                }
                // Fetched again so isDirectory below reflects the folder just created.
                to = fs.getEntry(to.getPath());
            }
        }

        if (!to.isDirectory()) {
            throw new UnspecifiedFileException();
        }
        for (FileEntry f : fs.listFiles(from)) {
            FileEntry t = fs.getEntry(PathUtils.joinPath(to.getPath(), f.getName()));
            if (f.isDirectory()) {
                if (!moveDirectory(fs, f, t, null, null)) {
                    throw new FileException("Move child failed");
                }
            } else {
                if (!fs.moveFile(f, fs, t, null, null)) {
                    throw new FileException("Move child failed");
                }
            }
        }
        return true;
    }

    /**
     * 항목들을 복원한다.
     */
    public static void restoreFile(FileSystem fs, RecycleBinFileInfo rf, int mode) throws FileException {
        // A missing recycled item makes its index useless, so the index is deleted before the
        // exception is thrown.
        String recyclePath = rf.getRecyclePath();
        String originalPath = rf.getOriginalPath();
        FileEntry from = fs.getEntry(recyclePath);
        FileEntry to = fs.getEntry(originalPath);
        FileEntry idx = fs.getEntry(rf.getIndexFilePath());

        if (!from.exists()) {
            fs.deleteFile(idx);
            throw new FileException("Recycled file does not exist");
        }

        if (to.exists()) {
            if (mode == 3) {
                // Rename
                to = fs.refresh(to);
            } else if (mode == 4) {
                // Force
            } else {
                // Any mode other than 3 or 4 refuses an existing target, and the flag is true when
                // exactly one of target and recycled item is a directory.
                throw new FlagException(to.isDirectory() != from.isDirectory());
            }
        }
        if (!fs.getEntry(to.getParentPath()).exists()) {
            if (!fs.createDirectory(to.getParentPath(), true)) {
                throw new FileException("Create parent failed");
            }
        }
        boolean isDirectory = rf.isDirectory();
        boolean result = false;
        if (isDirectory) {
            result = moveDirectory(fs, from, to, null, null);
        } else {
            result = fs.moveFile(from, fs, to, null, null);
        }
        if (!result) {
            throw new FileException("Move file failed");
        }
        synchronized (indexLock) {
            // The index is removed only after a successful move, so a failed restore can be
            // retried from the bin.
            fs.deleteFile(idx);
        }

        if (isDirectory) {
            if (fs.canMove(rf)) {
                // diretory의 index 엔트리들은 변경할 필요 없다.
            } else {
                StorageLocation storageLocation =  createRecycleBin(rf);
                String recyclePathMain = getRecycleBinPath(storageLocation);
                // A directory that had been renamed in place moved together with any recycled
                // items inside it, so their indexes are rebased from its recycled path to the
                // restored path.
                updateIndexPaths(fs, recyclePathMain, rf.getRecyclePath(), to.getPath());
            }
        }
    }

    /**
     * Only SDCARD maps to its own bin; any other location, including null, maps to main storage.
     */
    static StorageLocation createRecycleBin(LocalFileInfo fe) {
        if (fe.getStorageLocation() == StorageLocation.SDCARD) {
            return StorageLocation.SDCARD;
        } else {
            return StorageLocation.MAINSTORAGE;
        }
    }

    public static String getRecycleBinPath(StorageLocation location) {
        return PathUtils.joinPath(location.getRootPath(), ".$recycle_bin$");
    }

    /**
     * Fields hold the three index lines in file order; isValid requires all of them.
     */
    public static class IndexEntry {
        String version;
        String originalPath;
        String recyclePath;

        public IndexEntry(String v, String n, String r) {
            version = v;
            originalPath = n;
            recyclePath = r;
        }

        boolean isValid() {
            return recyclePath != null && version != null && originalPath != null;
        }
    }

    /**
     * Missing lines come back as null instead of an exception, and callers decide through
     * IndexEntry.isValid. When the first line is null but the third was read, the file is opened
     * and read once more. Incomplete results are reported with the storage id when base is given,
     * and only IOException is rethrown, wrapped in FileException.
     */
    public static IndexEntry readIndexFile(File index, StorageLocation base) throws FileException {
        BufferedReader reader = null;
        String version = null;
        String originalPath = null;
        String recyclePath = null;
        try {
            reader = new BufferedReader(new FileReader(index));
            version = reader.readLine();
            originalPath = reader.readLine();
            recyclePath = reader.readLine();
            if (version == null && recyclePath != null) {
                // 첫 행을 읽지 못했으면 파일을 다시 열어 한 번 더 읽음
                reader.close();
                reader = new BufferedReader(new FileReader(index));
                version = reader.readLine();
                originalPath = reader.readLine();
                recyclePath = reader.readLine();
            }

            // 데이터를 읽지 못하거나 version이 존재하지 않을 경우
            if (recyclePath == null || version == null) {
                // 최근 5초 안에 수정된 파일인지 함께 보고함
                long diffTime = System.currentTimeMillis() - index.lastModified();
                // A difference of 3000 ms counts as just modified, while 6000 ms or a negative
                // value from a clock change does not.
                boolean justModified = diffTime < 5000 && diffTime >= 0;

                if (base != null) {
                    CrashReporter.getInstance().report().error("LOAD RECYCLE INDEX").withStackTrace().detail("exists:" + index.exists() + "just mod :" + justModified + ",1:" + version + ",2:" + originalPath + ",3:" + recyclePath + ",base:" + base.getId()).send();
                } else {
                    CrashReporter.getInstance().report().error("LOAD RECYCLE INDEX").withStackTrace().detail("exists:" + index.exists() + "just mod :" + justModified + ",1:" + version + ",2:" + originalPath + ",3:" + recyclePath).send();
                }
            }
        } catch (IOException e) {
            throw new FileException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return new IndexEntry(version, originalPath, recyclePath);
    }
}
