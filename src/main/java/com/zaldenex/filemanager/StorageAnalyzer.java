/*
 * Measures how much space a storage location uses, and remembers the result in a per-location
 * cache file so later runs can skip unchanged directories. It records bytes per directory path
 * (each directory's own files plus all its descendants), bytes per file category, files over 10
 * MiB, directories whose own files exceed 50 MiB, app archive folders, and a summary of the
 * recycle bin. analyze() builds a fresh AnalysisResult through analyzeTree, analyzeWithCache and
 * writeCache. writeCache walks the live tree in sorted pre-order next to the old cache, reuses
 * lines whose directory lastModified still matches, rescans the rest, writes a ".tmp" file and
 * renames it over the cache. scanDirectory instead adds a direct FileSystem walk into the existing
 * result, so analyze() must have run first. Getters return 0 or null while no result exists.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.cache.PeekableLineReader;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.local.SortOrder;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.FileUtils;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import junit.framework.Assert;

public class StorageAnalyzer {

    /**
     * totalBytes sums the sizes of every top-level recycle bin entry, while topItems keeps only
     * the first five entries after sorting.
     */
    static class RecycleBinSummary {
        long totalBytes = 0;
        ArrayList<SizeEntry> topItems = new ArrayList<>();
    }

    /**
     * Keys in the path map and the size lists are location-relative paths from
     * PathUtils.toRelativePath, not absolute paths.
     */
    static class AnalysisResult {
        File root;
        long usedSpace = 0;
        long sizeLimit = 0;

        /**
         * Each directory's direct-file bytes are added to its own key and to every ancestor key up
         * to "/", so a value here is the recursive size of that directory.
         */
        HashMap<String, Long> sizeByPath = new HashMap<>();
        /**
         * Keys are category names from FileTypes, or "Others" when no category is found.
         */
        HashMap<String, Long> sizeByCategory = new HashMap<>();
        ArrayList<SizeEntry> largeDirs = new ArrayList<>();
        ArrayList<SizeEntry> largeFiles = new ArrayList<>();
        ArrayList<SizeEntry> archiveDirs = new ArrayList<>();
        ArrayList<SizeEntry> pendingDirs = new ArrayList<>();

        /**
         * Sum of the sizes added to largeFiles, reduced by subtractLargeFiles.
         */
        long largeFileBytes = 0;
        long largeDirBytes = 0;
        /**
         * In this class it grows only in the archive-folder fill-in loops and shrinks only through
         * subtractCounted.
         */
        long countedBytes = 0;

        long reserved = 0;
    }

    /**
     * Holds one directory's stats for the files directly inside it, not its subdirectories. Every
     * file lands in exactly one of the six byte buckets, so totalBytes equals their sum. One
     * record becomes one cache line.
     */
    public static class DirectoryRecord {
        public File file;
        /**
         * True when built from a live listing in writeDirectoryEntry, false when parsed from a
         * cache line.
         */
        public boolean fromScan = false;
        public long totalBytes = 0;
        public long imageBytes = 0;
        public long audioBytes = 0;
        public long videoBytes = 0;
        public long documentBytes = 0;
        public long archiveBytes = 0;
        public long otherBytes = 0;
        public boolean hasLargeFiles = false;
        public long largeFileBytes = 0;
        public long lastModified = 0;
    }

    /**
     * For recycle bin items the path is the storage path joined with the entry name; everywhere
     * else it is a location-relative key.
     */
    public static class SizeEntry {
        String path;
        long size;
        boolean directory;

        SizeEntry(String path, long size, boolean directory) {
            this.path = path;
            this.size = size;
            this.directory = directory;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return directory;
        }
    }

    private static final Logger LOG = LogUtils.getClassLogger(StorageAnalyzer.class);

    /**
     * Analyzers are created lazily, one per location, and this class never removes them, so each
     * location keeps a single shared result.
     */
    private static HashMap<StorageLocation, StorageAnalyzer> instances = new HashMap<>();

    final StorageLocation location;
    /**
     * Reference count changed by acquire and release; reaching zero clears only the analyzed flag.
     */
    final AtomicInteger users = new AtomicInteger();
    boolean analyzed;

    AnalysisResult result;
    RecycleBinSummary recycleBin;
    /**
     * Set by markDirty and cleared whenever analyze or analyzeRecycleBin completes.
     */
    boolean dirty;

    /**
     * The primary-storage assertion runs only when an instance is created; an instance already in
     * the map, such as the recycle bin one, is returned unchecked.
     */
    public static StorageAnalyzer getInstance(StorageLocation l) {
        StorageAnalyzer a;
        a = instances.get(l);
        if (a == null) {
            Assert.assertTrue(StorageLocation.isPrimaryStorage(l));
            a = new StorageAnalyzer(l);
            instances.put(l, a);
        }
        return a;
    }

    /**
     * Returns StorageAnalyzer for Recycle Bin.
     * This can be used for RecycleBin Analyze.
     */
    public static StorageAnalyzer getRecycleBinAnalyzer() {
        StorageAnalyzer a;
        a = instances.get(StorageLocation.RECYCLE_BIN);
        if (a == null) {
            // Unlike getInstance, this creates the instance without asserting primary storage.
            a = new StorageAnalyzer(StorageLocation.RECYCLE_BIN);
            instances.put(StorageLocation.RECYCLE_BIN, a);
        }
        return a;
    }

    /**
     * Analysis-view entries carry an integer location key that locationFromKey turns back into
     * MAINSTORAGE or SDCARD.
     */
    public static StorageAnalyzer getInstanceOf(FileEntry file) {
        StorageAnalyzer a;
        StorageLocation l = file.getLocation();
        if (StorageLocation.isPrimaryStorage(l)) {
            a = StorageAnalyzer.getInstance(l);
        } else if (StorageLocation.isStorageAnalysis(l)) {
            a = StorageAnalyzer.getInstance(locationFromKey(file.getLocationKey()));
        } else {
            // Assert.fail throws AssertionFailedError, so this branch does not return normally.
            Assert.fail("NOT REACHABLE : invalid fileinfo");
            a = null;
        }
        return a;
    }

    /**
     * For a primary location this also creates the analyzer as a side effect of getInstance.
     */
    public static boolean isLocationAnalyzed(StorageLocation l) {
        if (StorageLocation.isPrimaryStorage(l)) {
            return StorageAnalyzer.getInstance(l).isAnalyzed();
        }
        return false;
    }

    /**
     * Inverse of locationFromKey for keys 1 and 2; every other location maps to 0, which
     * loadRecycleBin also uses when no location is given.
     */
    public static int locationKey(StorageLocation l) {
        if (l == StorageLocation.MAINSTORAGE) {
            return 1;
        }
        if (l == StorageLocation.SDCARD) {
            return 2;
        }
        return 0;
    }

    /**
     * An unknown key, e.g. 0, is reported to the crash reporter and falls back to MAINSTORAGE
     * instead of throwing.
     */
    public static StorageLocation locationFromKey(int key) {
        if (key == 1) {
            return StorageLocation.MAINSTORAGE;
        }
        if (key == 2) {
            return StorageLocation.SDCARD;
        }
        com.socialnmobile.commons.reporter.CrashReporter.getInstance()
                .newReport("INVALID LOCATION KEY")
                .withStackTrace()
                .withExtra(key)
                .send();
        return StorageLocation.MAINSTORAGE;
    }

    StorageAnalyzer(StorageLocation location) {
        this.location = location;
        analyzed = false;
    }

    public StorageLocation getLocation() {
        return location;
    }

    /**
     * Results are replaced before scanning, so readers may see a partly filled result during a
     * run. If loadRecycleBin throws, analyzed stays false even though result already holds the
     * tree data. Cache errors are handled inside analyzeWithCache; only FileException from the
     * root or the recycle bin leaves this method.
     */
    public void analyze() throws FileException {
        if (location.getRootPath() == null) {
            throw new FileException("ROOT PATH IS NULL");
        }
        FileSystem fs = FileSystemRegistry.getOrCreate(location, 0);
        result = new AnalysisResult();
        recycleBin = new RecycleBinSummary();
        analyzeTree(result, fs);
        loadRecycleBin(recycleBin, location);
        analyzed = true;
        dirty = false;
    }

    public boolean analyzeRecycleBin() {
        boolean success = true;
        try {
            recycleBin = new RecycleBinSummary();
            // A null location makes loadRecycleBin use registry key 0 rather than a
            // storage-specific recycle bin.
            loadRecycleBin(recycleBin, null);
            analyzed = true;
            dirty = false;
        } catch (FileException e) {
            success = false;
        }
        return success;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    /**
     * reset runs only when the count comes back exactly to zero, i.e. after the last holder
     * releases.
     */
    public synchronized void release() {
        if (users.decrementAndGet() == 0) {
            reset();
        }
    }

    public synchronized void acquire() {
        users.getAndIncrement();
    }

    /**
     * Only the flag is cleared; result, recycleBin and dirty keep their values, so getters still
     * return the old numbers.
     */
    public void reset() {
        analyzed = false;
    }

    /**
     * Without the cache file, the next analyze rescans every directory; the ".tmp" sibling is not
     * removed.
     */
    public void deleteCache(Context context) {
        File file = cacheFile(context, location);
        file.delete();
    }

    /**
     * Adds into the current result without clearing it, so result must be non-null, and scanning
     * the same directory twice counts its bytes twice.
     */
    public void scanDirectory(FileEntry file) {
        FileSystem fs = FileSystemRegistry.getOrCreate(location, 0);
        scanTree(result, fs, file);
    }

    /**
     * Example: path "/a/b" with size 100 adds 100 to "/a/b", then to "/a", then to "/", creating
     * any missing keys. The loop relies on getParentPath eventually yielding "/".
     */
    private void addSizeToAncestors(AnalysisResult result, String path, long size) {
        String currentPath = path;
        do {
            Long l = result.sizeByPath.get(currentPath);
            if (l != null) {
                result.sizeByPath.put(currentPath, l+size);
            } else {
                result.sizeByPath.put(currentPath, size);
            }
            if ("/".equals(currentPath)) {
                break;
            }
            currentPath = PathUtils.getParentPath(currentPath);
        } while (true);
    }

    /**
     * Unlike addSizeToAncestors, missing keys are skipped rather than created, so no negative
     * entries appear for paths never analyzed.
     */
    public void removeSizeFromAncestors(FileEntry file, long size) {
        AnalysisResult result = this.result;
        String currentPath = fileKey(file);;
        do {
            Long l = result.sizeByPath.get(currentPath);
            if (l != null) {
                result.sizeByPath.put(currentPath, l-size);
            }
            if ("/".equals(currentPath)) {
                break;
            }
            currentPath = PathUtils.getParentPath(currentPath);
        } while (true);
    }

    /**
     * Sorts largest first by comparing rhs to lhs; Long.compareTo avoids the overflow that
     * subtracting sizes could cause.
     */
    Comparator<SizeEntry> sizeSorter = new Comparator<SizeEntry>() {
        @Override
        public int compare(SizeEntry lhs, SizeEntry rhs) {
            return Long.valueOf(rhs.size).compareTo(Long.valueOf(lhs.size));
        }
    };

    private void sortBySize(List<SizeEntry> list) {
        Collections.sort(list, sizeSorter);
    }

    /**
     * Usable space excludes blocks reserved by the filesystem, so this "used" figure includes
     * them.
     */
    private long usedSpace(File f) {
        return f.getTotalSpace() - f.getUsableSpace();
    }

    /**
     * fileKey, fileKeyOf and keyFor must give identical keys for the same path, because entries
     * written with one are read with another, e.g. writeDirectoryEntry writes with fileKeyOf while
     * getAnalyzedSize reads with fileKey.
     */
    private String fileKey(FileEntry l) {
        return PathUtils.toRelativePath(location, l.getPath(), l.isDirectory());
    }

    private String fileKeyOf(File file) {
        return PathUtils.toRelativePath(location, file.getAbsolutePath(),
                file.isDirectory());
    }

    private String keyFor(String path, boolean dir) {
        return PathUtils.toRelativePath(location, path, dir);
    }

    /**
     * Prepends the location root through PathUtils.concatPath, turning a key stored in the result
     * back into a full path.
     */
    public String toRelativePath(String path) {
        return PathUtils.concatPath(location.getRootPath(), path);
    }

    /**
     * Directories use the analysed recursive size (0 before analysis or for unknown keys); files
     * report their own size.
     */
    public long getTotalSize(FileEntry file) {
        if (file.isDirectory()) {
            return getAnalyzedSize(file);
        } else {
            return file.getSize();
        }
    }

    /**
     * Reads the field once into a local, so a concurrent analyze() replacing result does not
     * switch maps mid-call.
     */
    public long getAnalyzedSize(FileEntry file) {
        AnalysisResult result = this.result;
        if (result == null) {
            return 0;
        }
        Long s = result.sizeByPath.get(fileKey(file));
        if (s != null) {
            return s;
        } else {
            return 0;
        }
    }

    /**
     * The key passed in is an extension; FileTypes.getCategory maps it to a category name, and an
     * unmapped extension is counted under "Others".
     */
    private void addToCategory(HashMap<String, Long> map, String mime, long size) {
        String cname = FileTypes.getCategory(mime);
        if (cname == null) {
            cname = "Others";
        }
        Long l = map.get(cname);
        if (l != null) {
            map.put(cname, l + size);
        } else {
            map.put(cname, size);
        }
    }

    /**
     * Unlike addToCategory, the key is already a category name; null falls back to "Others".
     */
    private void addToMap(HashMap<String, Long> map, String key, long size) {
        if (key == null) {
            key = "Others";
        }
        Long l = map.get(key);
        if (l != null) {
            map.put(key, l + size);
        } else {
            map.put(key, size);
        }
    }

    /**
     * Long.MAX_VALUE stands for "no limit" in sizeLimit.
     */
    private long noLimit() {
        return Long.MAX_VALUE;
    }

    /**
     * Only local entries are accepted; the result is the capacity of the filesystem holding the
     * file, not the file's size.
     */
    public long getTotalSpaceOf(FileEntry file) {
        Assert.assertNotNull(file);
        Assert.assertTrue(file.isLocal());
        LocalFileInfo lf = (LocalFileInfo)file;
        return lf.getFile().getTotalSpace();
    }

    /**
     * A null or empty root path yields 0 instead of building a File from it.
     */
    public long getRootTotalSpace() {
        String rootPath = this.location.getRootPath();
        return TextUtils.isEmpty(rootPath) ? 0 : new File(rootPath).getTotalSpace();
    }

    public long getRootFreeSpace() {
        String rootPath = this.location.getRootPath();
        return TextUtils.isEmpty(rootPath) ? 0 : new File(rootPath).getUsableSpace();
    }

    /**
     * Only the running total changes; the largeFiles list is left as it is.
     */
    public void subtractLargeFiles(long bytes) {
        if (result != null) {
            result.largeFileBytes -= bytes;
        }
    }

    public void subtractCounted(long bytes) {
        if (result != null) {
            result.countedBytes -= bytes;
        }
    }

    public long getLargeFilesSize() {
        return result == null ? 0 : result.largeFileBytes;
    }

    public List<SizeEntry> getLargeFiles() {
        return result == null ? null : result.largeFiles;
    }

    public long getRecycleBinSize() {
        return recycleBin == null ? 0 : recycleBin.totalBytes;
    }

    public List<SizeEntry> getRecycleBinItems() {
        return recycleBin == null ? null : recycleBin.topItems;
    }

    public List<SizeEntry> getLargeDirectories() {
        return result == null ? null : result.largeDirs;
    }

    public long getSizeOf(String category) {
        return sizeOf(result, category);
    }

    /**
     * For a document category, this sums the values stored under each of its extensions plus the
     * value stored under the category name. Example: extensions pdf→3 and doc absent, with the
     * category key →5, gives 8. A null extension list yields 0 even if the category key exists.
     * Other categories are a single lookup, and unknown names give 0.
     */
    public long sizeOf(AnalysisResult result, String category) {
        long total = 0;
        if (result == null) {
            return 0;
        }
        if (!FileTypes.isDocumentCategory(category)) {
            Long size = result.sizeByCategory.get(category);
            if (size != null) {
                total = size;
            }
        } else {
            List<String> documentTypes = FileTypes.getDocumentExtensions(category);
            if (documentTypes != null) {
                Long size;
                for (String extension : documentTypes) {
                    size = result.sizeByCategory.get(extension);
                    if (size != null) {
                        total += size;
                    }
                }
                size = result.sizeByCategory.get(category);
                if (size != null) {
                    total += size;
                }
            }
        }
        return total;
    }

    public long getTotalFileBytes() {
        return result == null ? 0 : result.countedBytes;
    }

    public List<SizeEntry> getArchives() {
        return result == null ? null : result.archiveDirs;
    }

    /**
     * The root entry is cast to LocalFileInfo, so the location must be backed by a local file
     * system.
     */
    private void analyzeTree(AnalysisResult result, FileSystem fs)
            throws FileException {
        FileEntry rootInfo = fs.getEntry(fs.getLocation().getRootPath());
        File root = ((LocalFileInfo)rootInfo).getFile();
        result.root = root;
        // Taken once at the start, from the volume's total and usable space, independent of the
        // per-path sums.
        result.usedSpace = usedSpace(root);
        result.sizeLimit = noLimit();

        long t = System.currentTimeMillis();

        analyzeWithCache(fs.getContext(), result, root);
        
        LOG.fine("AnalyzeStorage time :" + (System.currentTimeMillis() - t));
    }

    /**
     * Walks iteratively with an explicit stack, so tree depth does not grow the call stack. A
     * directory's bytes are only its direct files; recursive totals come from addSizeToAncestors.
     */
    private void scanTree(AnalysisResult result, FileSystem fs,
            FileEntry root) {
        long sizeLimit = noLimit();

        Stack<FileEntry> pending = new Stack<>();
        pending.push(root);

        while (pending.size() > 0) {
            FileEntry current = pending.pop();
            long bytes = 0;
            String currentPath;
            if (current.isDirectory()) {
                try {
                    List<FileEntry> children = fs.listFiles(current);
                    if (children != null) {
                        for (FileEntry child : children) {
                            // Recycle bin entries are skipped entirely, so neither they nor their
                            // subtrees are counted.
                            if (RecycleBinFileSystem.isInRecycleBin(child)) {
                                continue;
                            }
                            if (child.isDirectory()) {
                                pending.push(child);
                            } else {
                                long size = child.getSize();
                                bytes += size;
                                addToCategory(result.sizeByCategory,
                                        child.getExtension(), size);
                                // 10*1024*1024 = 10,485,760 bytes; a file must be strictly larger
                                // to count as large.
                                if (size > 10*1024*1024) {
                                    result.largeFiles.add(new SizeEntry(
                                            fileKey(child), size, false));
                                    result.largeFileBytes += size;
                                }
                            }
                        }
                    }
                } catch (FileException e) {
                    // A failed listing leaves bytes at 0, but the directory still gets its key
                    // entries below.
                    LOG.severe("getDirectorySize Error!");
                }
                currentPath = fileKey(current);
                // 50*1024*1024 = 52,428,800 bytes of direct files; the directory's recursive size
                // does not count toward this test.
                if (bytes > 50 * 1024 * 1024) {
                    result.largeDirs.add(new SizeEntry(currentPath, bytes, true));
                    result.largeDirBytes += bytes;
                }
                // Archive folders start at size 0; the loop after the walk fills in their real
                // size from sizeByPath.
                if (AppFileProvider.isArchiveFolder(currentPath)) {
                    result.archiveDirs.add(new SizeEntry(currentPath, 0, true));
                }
            } else {
                // 부모폴더의 Size 를 설정
                currentPath = PathUtils.getParentPath(fileKey(current));
                // When the scan root is a single file, its size is credited to its parent
                // directory's key and that directory's ancestors.
                long size = current.getSize();
                bytes += size;
                addToCategory(result.sizeByCategory, current.getExtension(), size);
                if (size > 10 * 1024 * 1024) {
                    result.largeFiles.add(new SizeEntry(fileKey(current), size,
                            false));
                    result.largeFileBytes += size;
                }
            }
            addSizeToAncestors(result, currentPath, bytes);
        }

        // sort lists and fill in archive folder sizes
        sortBySize(result.pendingDirs);
        // Sorting happens once after the walk, so the lists are unordered while the scan runs.
        sortBySize(result.largeFiles);
        sortBySize(result.largeDirs);
        // Only the difference between the new size and the stored size is added to countedBytes,
        // so an entry already filled by an earlier pass is not counted twice. Example: stored 0
        // and map 300 adds 300; stored 300 and map 450 adds 150.
        for (SizeEntry entry: result.archiveDirs) {
            Long l = result.sizeByPath.get(entry.getPath());
            if (l != null) {
                result.countedBytes += l - entry.size;
                entry.size = l;
            }
        }
        sortBySize(result.archiveDirs);
    }

    /**
     * One file per location id in the app files directory; writeCache also uses a sibling with
     * ".tmp" appended.
     */
    static File cacheFile(Context context, StorageLocation location) {
        File parent = StorageUtils.getAppFilesDir(context);
        return new File(parent.getAbsolutePath(), "analysis_" + location.getId());
    }

    /**
     * Lists only the top-level entries of the recycle bin root, using each entry's getSize for its
     * length.
     */
    private void loadRecycleBin(RecycleBinSummary result, StorageLocation location) throws FileException {
        FileSystem fs;
        if (location != null) {
            fs = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, locationKey(location));
        } else {
            fs = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        }
        List<FileEntry> recycleBinFiles = fs.listFiles(
                fs.getEntry(StorageLocation.RECYCLE_BIN.getRootPath()));
        // The sort runs before the loop, so the five kept entries are the first five in
        // "DateDownNoSeparate" order.
        recycleBinFiles = FileUtils.sortFiles(recycleBinFiles,
                SortOrder.getByName("DateDownNoSeparate"));
        AtomicInteger c = new AtomicInteger();
        long totalBytes = 0;
        for (FileEntry fi : recycleBinFiles) {
            long length = fi.getSize();
            totalBytes += length;
            // The counter is checked before it increments, so positions 0 to 4 are kept; with 8
            // entries, all 8 are summed and 5 are listed.
            if (c.getAndIncrement() < 5) {
                String path = PathUtils.joinPath(
                        PathUtils.getStoragePath(fi),
                        fi.getName());
                result.topItems.add(new SizeEntry(path, length,
                        fi.isDirectory()));
            }
        }
        result.totalBytes = totalBytes;
    }

    /**
     * Tries an incremental scan against the existing cache first. A malformed cache line can
     * surface as an index, number-format, argument or state exception, and these are reported.
     * writeDirectoryTree and readCachedStackStep call each other, which is why StackOverflowError
     * is caught too.
     */
    private void analyzeWithCache(Context context, AnalysisResult result,
                                  File root) {
        boolean success = false;

        final File cacheFile = cacheFile(context, location);

        try {
            writeCache(result, root, cacheFile);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            CrashReporter.getInstance()
                    .newReport("ANALYSIS1:").withCause(e).withExtra("location:" + location.getId()).send();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(e.getMessage())) {
                CrashReporter.getInstance()
                        .newReport("ANALYSIS2:").withCause(e).withExtra("location:" + location.getId())
                        .send();
            } else {
                CrashReporter.getInstance()
                        .newReport("ANALYSIS2-2").withExtra(e.getMessage()).send();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            CrashReporter.getInstance()
                    .newReport("ANALYSIS3").withCause(e).withExtra("location:" + location.getId()).send();
        } catch (StackOverflowError e) {
            e.printStackTrace();
            CrashReporter.getInstance()
                    .newReport("ANALYSIS STACK!!!").withCause(e).withExtra("location:" + location.getId())
                    .send();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            CrashReporter.getInstance()
                    .newReport("ANALYSIS4").withCause(e).withExtra("location:" + location.getId())
                    .send();
        }

        // The retry runs after any caught failure, including IOException.
        if (!success) {
            LOG.severe("Retry Incremental Scan.");
            try {
                // With the cache deleted, writeCache opens no reader, so the retry is a full scan.
                cacheFile.delete();
                // Sums from the failed attempt are wiped first; otherwise every directory already
                // seen would be counted twice.
                clearResult(result);
                writeCache(result, root, cacheFile);
            } catch (IOException e) {
                LOG.severe("Incremental Analysis Failed.");
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                LOG.severe("Incremental Scan Failed.");
                e.printStackTrace();
                CrashReporter.getInstance()
                        .newReport("ANALYSIS OOB").withCause(e).withExtra(location.getId())
                        .send();
            }
        }
    }

    /**
     * root, usedSpace and sizeLimit are left as they are, because they do not depend on the walk.
     */
    private void clearResult(AnalysisResult result) {
        result.sizeByPath.clear();
        result.sizeByCategory.clear();
        result.largeDirs.clear();
        result.largeFiles.clear();
        result.archiveDirs.clear();
        result.pendingDirs.clear();
        result.largeFileBytes = 0;
        result.largeDirBytes = 0;
        result.countedBytes = 0;
    }

    /**
     * The cache holds a version line, then one line per directory in pre-order, with siblings
     * sorted ascending by absolute path. That order lets writeDirectoryTree merge the live tree
     * with the old file in a single forward pass.
     */
    private void writeCache(AnalysisResult analysis, File root, File cacheFile)
            throws IOException {
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            String cacheFilePath = cacheFile.getAbsolutePath();

            if (cacheFile.exists()) {
                reader = new BufferedReader(new FileReader(cacheFilePath));
            }
            writer = new BufferedWriter(new FileWriter(cacheFilePath + ".tmp"));
            // 같은 구조에 기반한 캐시파일의 경우에만 캐시 사용
            String cacheVersion = (reader != null) ? reader.readLine() : null;
            // A missing or different version line discards the old cache, so a format change
            // always forces a full rescan.
            if (!"6".equals(cacheVersion)) {
                if (reader != null) {
                    reader.close();
                    reader = null;
                    cacheFile.delete();
                }
            }
            writer.write("6\n");

            String storagePath = (reader != null) ? reader.readLine() : null;

            // A null reader is passed in when no usable cache exists.
            writeDirectoryTree(analysis, root, writer, new PeekableLineReader(
                    reader));

            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }

            // The old file is deleted before the rename. If writing throws earlier, the old cache
            // stays and the ".tmp" file is left behind.
            cacheFile.delete();
            File newFile = new File(cacheFilePath + ".tmp");
            newFile.renameTo(cacheFile.getAbsoluteFile());

            // sort lists and fill in archive folder sizes
            sortBySize(analysis.pendingDirs);
            sortBySize(analysis.largeFiles);
            sortBySize(analysis.largeDirs);
            // Archive sizes are read only after the whole tree is written, because sizeByPath
            // becomes complete only at that point.
            for (SizeEntry entry: analysis.archiveDirs) {
                Long l = analysis.sizeByPath.get(entry.getPath());
                if (l != null) {
                    entry.size = l;
                    analysis.countedBytes += l;
                }
            }
            sortBySize(analysis.archiveDirs);
        } finally {
            // Runs on both success and failure so neither stream stays open; close errors are
            // ignored so they cannot hide the original exception.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Rescans this directory's own files every time, then merges its sorted subdirectories with
     * the cache lines. Example: child "/r/c" against cached "/r/b" gives cmp > 0, so "/r/b" is
     * consumed as stale. Any "/r/b/..." lines are consumed the same way, since they also sort
     * before "/r/c".
     */
    private void writeDirectoryTree(AnalysisResult result, File dir,
                                    BufferedWriter writer, PeekableLineReader cacheReader)
            throws IOException {
        // A vanished directory writes no line, so its old cache lines are not copied into the new
        // file.
        if (!dir.exists()) {
            return;
        }

        // A null listing writes nothing for this directory and leaves its cached lines for the
        // caller to skip past.
        File[] children = dir.listFiles();

        if (children != null) {
            ArrayList<File> dirs = new ArrayList<File>();
            ArrayList<File> files = new ArrayList<File>();

            for (File child : children) {
                if (child.isDirectory()) {
                    dirs.add(child);
                } else {
                    files.add(child);
                }
            }
            // The order must match String.compareTo used below on cached paths; otherwise the
            // merge would drop valid cache lines.
            Collections.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // lhs 가 앞
                    return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
                }

            });

            writeDirectoryEntry(result, dir, files, writer);
            // no subdirectories: skip cached entries below this directory
            if (dirs.size() == 0) {
                // A directory with no live subdirectories cannot own any cached descendants, so
                // all of them are consumed.
                skipCachedEntries(dir, cacheReader);
            } else {
                int current = 0;
                String cacheEntry = cacheReader.peekLine();
                while (current < dirs.size()) {
                    File child = dirs.get(current);
                    String childPath = child.getAbsolutePath();
                    String[] components = null;
                    String cachedPath = null;
                    int cmp;
                    // An exhausted cache counts as "cache behind", so every remaining child gets a
                    // full writeTree scan.
                    if (cacheEntry == null) {
                        cmp = -1;
                    } else {
                        // The path was stored with Uri.encode, which escapes separators and
                        // newlines, so splitting on NUL yields path, modification time and stats.
                        components = cacheEntry.split("\0");
                        cachedPath = Uri.decode(components[0]);
                        cmp = childPath.compareTo(cachedPath);
                    }
                    if (cmp == 0) {
                        // cache 가 있는 경우
                        long cachedModified = Long.valueOf(components[1]);
                        // A directory's lastModified changes when its direct entries change, so a
                        // match means this directory's own line can be reused. Its descendants are
                        // checked one by one in readCachedTree.
                        if (cachedModified == child.lastModified()) {
                            // cached
                            writer.write(cacheEntry + "\n");
                            readCachedEntry(result, cachedPath, components);
                            cacheReader.resetPeek();
                            // The matched line is consumed before readCachedTree so that it starts
                            // at the first descendant line.
                            readCachedTree(result, cachedPath, writer, cacheReader);
                            cacheEntry = cacheReader.peekLine();
                            current++;
                        } else {
                            // The stale line is consumed, and the recursion rebuilds this child,
                            // reusing any unchanged descendants.
                            cacheReader.resetPeek();
                            writeDirectoryTree(result, child, writer,
                                    cacheReader);
                            cacheEntry = cacheReader.peekLine();
                            current++;
                        }
                    } else {
                        if (cmp < 0) {
                            // cache 가 없는 경우 -> 새로 추가된 dir
                            writeTree(result, child, writer);
                            // writeTree reads no cache, so the peeked line stays for the next
                            // child.
                            current++;
                        } else {
                            // cached entry without a matching directory: consume it
                            cacheReader.resetPeek();
                            // The cached line sorts before the child, so its directory no longer
                            // exists; it is dropped and the same child is compared again.
                            cacheEntry = cacheReader.peekLine();
                        }
                    }
                }
                // skip remaining cached entries below this directory
                skipCachedEntries(dir, cacheReader);
            }
        }
    }

    /**
     * Sums only the files passed in (the directory's direct files), adds them to the result, and
     * writes one cache line. The line is "encoded path NUL lastModified NUL" plus ten
     * slash-separated fields. Example: a 3-byte image and a 5-byte other file with modified time
     * 1234 give "8/3/0/0/0/0/5/false/0/1234".
     */
    private void writeDirectoryEntry(AnalysisResult result, File dir,
                                     List<File> files, Writer writer) throws IOException {

        String path = fileKeyOf(dir);

        DirectoryRecord record = new DirectoryRecord();
        record.file = dir;
        record.lastModified = dir.lastModified();

        for (File file : files) {
            long size;
            size = file.length();
            String mime = PathUtils.getExtension(file.getName());
            String category = FileTypes.getCategory(mime);
            // The document check runs first, so a category that FileTypes groups under "Document"
            // goes to documentBytes, never to the image or other buckets.
            String docCategory = FileTypes.documentCategoryOf(category);

            record.totalBytes += size;
            if ("Document".equals(docCategory)) {
                record.documentBytes += size;
            } else if ("Image".equals(category)) {
                record.imageBytes += size;
            } else if ("Audio".equals(category)) {
                record.audioBytes += size;
            } else if ("Video".equals(category)) {
                record.videoBytes += size;
            } else if ("Archive".equals(category)) {
                record.archiveBytes += size;
            } else {
                record.otherBytes += size;
            }
            // The category map is keyed by the raw category name here, with null becoming
            // "Others".
            addToMap(result.sizeByCategory, category, size);
            if (size > 10 * 1024 * 1024) {
                record.hasLargeFiles = true;
                record.largeFileBytes += size;
                result.largeFiles.add(new SizeEntry(keyFor(file.getAbsolutePath(), false), size, false));
                result.largeFileBytes += size;
            }
        }

        StringBuffer buf = new StringBuffer();
        buf.append(Uri.encode(dir.getAbsolutePath()));
        buf.append("\0");
        buf.append(String.valueOf(record.lastModified));
        buf.append("\0");
        // The tenth field repeats lastModified; readCachedEntry reads all ten fields by position,
        // so their order must not change.
        buf.append(record.totalBytes).append("/")
                .append(record.imageBytes).append("/")
                .append(record.audioBytes).append("/")
                .append(record.videoBytes).append("/")
                .append(record.documentBytes).append("/")
                .append(record.archiveBytes).append("/")
                .append(record.otherBytes).append("/")
                .append(record.hasLargeFiles).append("/")
                .append(record.largeFileBytes).append("/")
                .append(record.lastModified);
        record.fromScan = true;

        // Archive folders are added with size 0; writeCache fills in the size after the whole
        // walk.
        if (AppFileProvider.isArchiveFolder(path)) {
            result.archiveDirs.add(new SizeEntry(path, 0, true));
        }
        if (record.totalBytes > 50 * 1024 * 1024) {
            result.largeDirs.add(new SizeEntry(path, record.totalBytes, true));
            result.largeDirBytes += record.totalBytes;
        }
        // Only direct-file bytes are passed up; each subdirectory adds its own share when its line
        // is processed.
        addSizeToAncestors(result, path, record.totalBytes);
        buf.append("\n");
        // A null writer skips persisting but still updates the result.
        if (writer != null) {
            writer.write(buf.toString());
        }
    }

    /**
     * A line with fewer than ten fields throws ArrayIndexOutOfBoundsException and a bad number
     * throws NumberFormatException, both caught in analyzeWithCache. Boolean.valueOf never throws;
     * anything but "true" reads as false.
     */
    private void readCachedEntry(AnalysisResult result, String path,
                                 String[] components) {
        String[] lengths = components[2].split("/");

        DirectoryRecord record = new DirectoryRecord();
        record.totalBytes = Long.valueOf(lengths[0]);
        record.imageBytes = Long.valueOf(lengths[1]);
        record.audioBytes = Long.valueOf(lengths[2]);
        record.videoBytes = Long.valueOf(lengths[3]);
        record.documentBytes = Long.valueOf(lengths[4]);
        record.archiveBytes = Long.valueOf(lengths[5]);
        record.otherBytes = Long.valueOf(lengths[6]);
        record.hasLargeFiles = Boolean.valueOf(lengths[7]);
        record.largeFileBytes = Long.valueOf(lengths[8]);
        record.lastModified = Long.valueOf(lengths[9]);
        record.fromScan = false;
        record.file = new File(path);

        applyCachedStats(result, record);
    }

    /**
     * Rebuilds the same contributions writeDirectoryEntry would make, without listing files, using
     * fixed category names for the buckets. Only when the record says it has large files does it
     * list the directory again, to recover their paths and current sizes.
     */
    private void applyCachedStats(AnalysisResult result, DirectoryRecord record) {
        String path = fileKeyOf(record.file);
        addSizeToAncestors(result, path, record.totalBytes);
        if (record.totalBytes > 50 * 1024 * 1024) {
            result.largeDirs.add(new SizeEntry(path, record.totalBytes, true));
            result.largeDirBytes += record.totalBytes;
        }
        if (AppFileProvider.isArchiveFolder(path)) {
            result.archiveDirs.add(new SizeEntry(path, 0, true));
        }
        if (record.imageBytes > 0) {
            addToMap(result.sizeByCategory, "Image", record.imageBytes);
        }
        if (record.audioBytes > 0) {
            addToMap(result.sizeByCategory, "Audio", record.audioBytes);
        }
        if (record.videoBytes > 0) {
            addToMap(result.sizeByCategory, "Video", record.videoBytes);
        }
        if (record.documentBytes > 0) {
            addToMap(result.sizeByCategory, "Document", record.documentBytes);
        }
        if (record.archiveBytes > 0) {
            addToMap(result.sizeByCategory, "Archive", record.archiveBytes);
        }
        if (record.otherBytes > 0) {
            addToMap(result.sizeByCategory, "Others", record.otherBytes);
        }
        // The cached flag marks directories that had large files when cached, so unflagged
        // directories are never listed here.
        if (record.hasLargeFiles) {
            File[] children = record.file.listFiles();
            if (children != null) {
                ArrayList<File> files = new ArrayList<File>();

                for (File child : children) {
                    if (!child.isDirectory()) {
                        files.add(child);
                    }
                }

                for (File file : files) {
                    long size;
                    size = file.length();
                    if (size > 10 * 1024 * 1024) {
                        result.largeFiles.add(new SizeEntry(keyFor(file.getAbsolutePath(), false), size, false));
                        result.largeFileBytes += size;
                    }
                }
            }
        }
    }

    /**
     * Consumes consecutive lines that lie below dir and stops at the first line that does not, or
     * at the end.
     */
    private void skipCachedEntries(File dir, PeekableLineReader cacheReader)
            throws IOException {
        String path = dir.getAbsolutePath();
        while (true) {
            String cacheEntry = cacheReader.peekLine();
            if (cacheEntry == null) {
                break;
            }
            String[] components = cacheEntry.split("\0");
            String cachedPath = Uri.decode(components[0]);
            // The trailing "/" keeps a sibling such as "/r/ab" from matching the directory "/r/a".
            if (!cachedPath.startsWith(path + "/")) {
                break;
            }
            cacheReader.resetPeek();
        }
    }

    /**
     * Walks the cached descendants of root iteratively; the stack holds the directory whose
     * children the next step looks for.
     */
    private void readCachedTree(AnalysisResult result, String root,
                                BufferedWriter writer, PeekableLineReader cacheReader)
            throws IOException {
        Stack<String> parents = new Stack<String>();
        parents.push(root);
        while (!parents.isEmpty()) {
            readCachedStackStep(result, parents, writer, cacheReader);
        }
    }

    /**
     * Example with root /r and lines /r/a, /r/a/x, /r/b: /r/a is a child, so /r and /r/a are
     * pushed. /r/a/x is a child of /r/a, so /r/a and /r/a/x are pushed. /r/b matches neither
     * /r/a/x nor /r/a, so both are popped for good. Back at /r, /r/b is a child and is processed
     * next.
     */
    private void readCachedStackStep(AnalysisResult result,
                                     Stack<String> parents, BufferedWriter writer, PeekableLineReader cacheReader)
            throws IOException {
        String parent = parents.pop();
        String cacheEntry;
        while (true) {
            cacheEntry = cacheReader.peekLine();
            if (cacheEntry == null) {
                break;
            }
            String[] components = cacheEntry.split("\0");
            String cachedPath = Uri.decode(components[0]);

            // 안전한 path가 아닌경우에는 무시해야한다.
            if (!PathUtils.isNormalized(cachedPath)) {
                // The unsafe line is reported and consumed, and the loop moves to the next line.
                String msg = cachedPath + ":" + cacheEntry.length() + ":" + cacheEntry;
                CrashReporter.getInstance().newReport("ANALYSIS ISCD:").withExtra(msg).send();
                cacheReader.resetPeek();
                continue;
            }

            // A line that is not a direct child of the popped parent ends this step, and the
            // parent is not pushed back, so the next step looks at the grandparent's children.
            if (PathUtils.getParentPath(cachedPath).equals(parent) || parent == null) {
                File dir = new File(cachedPath);
                long currentModified = dir.lastModified();
                // A directory that no longer exists reports lastModified 0, which differs from the
                // cached value and leads to the rescan branch.
                long cachedModified = Long.valueOf(components[1]);
                // An unchanged timestamp means no direct children were added or removed, so no new
                // subdirectory can hide under this cached line.
                if (currentModified == cachedModified) {
                    writer.write(cacheEntry + "\n");
                    readCachedEntry(result, cachedPath, components);
                    cacheReader.resetPeek();
                    // Pushing the parent before the child makes the child's descendants come next,
                    // then the parent's remaining children, matching the pre-order of the file.
                    parents.push(parent);
                    parents.push(cachedPath);
                    return;
                } else {
                    // directory tree has changed.
                    // incrementally scan.
                    cacheReader.resetPeek();
                    // The rescan consumes or replaces this directory's cached subtree, and the
                    // loop then continues with the parent's next line.
                    writeDirectoryTree(result, dir, writer, cacheReader);
                }
            } else {
                // This line belongs to an ancestor's later child and is left for an outer step.
                return;
            }
        }
    }

    /**
     * Full scan with no cache, used for directories that are new since the cache was written; the
     * explicit stack keeps deep trees off the call stack.
     */
    private void writeTree(AnalysisResult result, File start, Writer writer)
            throws IOException {
        Stack<File> pending = new Stack<File>();
        pending.push(start);
        while (!pending.isEmpty()) {
            writeTreeStep(result, pending, writer);
        }
    }

    private void writeTreeStep(AnalysisResult result, Stack<File> pending,
                               Writer writer) throws IOException {
        File parent = pending.pop();
        // A recycle bin directory is skipped along with its whole subtree, since its children are
        // never pushed.
        if (!RecycleBinFileSystem.isRecycleBinFile(parent)) {
            File[] children = null;
            try {
                // OutOfMemoryError from a huge listing is reported, and the directory is then
                // treated like an unreadable one.
                children = parent.listFiles();
            } catch (OutOfMemoryError e) {
                CrashReporter.getInstance()
                        .newReport("Analysis: listFiles OUT OF MEMORY").send();
            }
            ArrayList<File> dirs = new ArrayList<File>();
            List<File> files = new ArrayList<File>();
            // An unreadable directory still gets a line with zero bytes, so its key and its
            // ancestors' keys exist in sizeByPath.
            if (children == null) {
                writeDirectoryEntry(result, parent, files, writer);
            } else {
                for (File file : children) {
                    if (file.isDirectory()) {
                        dirs.add(file);
                    } else {
                        files.add(file);
                    }
                }
                writeDirectoryEntry(result, parent, files, writer);
                // Children are pushed in descending order so they pop ascending, giving the sorted
                // pre-order the cache merge depends on.
                Collections.sort(dirs, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // 역방향으로... lhs 가 뒤로
                        return rhs.getAbsolutePath().compareTo(
                                lhs.getAbsolutePath());
                    }

                });
                for (File file : dirs) {
                    pending.push(file);
                }
            }
        }
    }

}
