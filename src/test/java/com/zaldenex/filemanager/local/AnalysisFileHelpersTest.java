/*
 * Checks the lists that StorageAnalyzer's main-storage analysis feeds: large files, large folders
 * and app caches. Each list is a FileSystem from FileSystemRegistry, keyed by
 * StorageAnalyzer.locationKey(MAINSTORAGE). Each test creates files under main storage, runs
 * analyze() on the shared analyzer singleton, and lists the entries under "/". It then deletes
 * through that FileSystem and checks that the analyzer's totals fall by exactly the deleted size
 * without a new analysis. tearDown resets the singleton and restarts the large-files helper's scan
 * service, since both outlive the test.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage analysis lists (large files, large folders, app caches) of main storage, whose
 * analysis key is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisFileHelpersTest {

    /** Later tests of the run analyze for themselves. */
    @After
    public void tearDown() {
        // The analyzer is a per-location singleton, so without a reset its results would carry
        // over into the next test.
        StorageAnalyzer.getInstance(StorageLocation.MAINSTORAGE).reset();
        ((LocalFileHelper) FileSystemRegistry.getOrCreate(StorageLocation.LARGE_FILES,
                StorageAnalyzer.locationKey(StorageLocation.MAINSTORAGE)).getHelper()).startScanService();
    }

    /**
     * Multiples such as 31 * MB are computed in long, for example 31 * 1048576 = 32505856.
     */
    private static final long MB = 1024 * 1024;

    /** A sparse file of the given length: nothing is written. */
    private static File sparse(File dir, String name, long length) throws Exception {
        File file = new File(dir, name);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Only the length is set, so files of tens of megabytes cost no writing time while still
        // reporting their full size to the analysis.
        raf.setLength(length);
        raf.close();
        return file;
    }

    private static List<String> pathsUnder(List<FileEntry> files, File dir) {
        List<String> paths = new ArrayList<String>();
        for (FileEntry f : files) {
            // The trailing slash keeps a sibling such as "analysis2" from matching. Each kept
            // entry is relative to dir with its size, for example "/videos/big.mp4:31457280".
            if (f.getPath().startsWith(dir.getAbsolutePath() + "/")) {
                paths.add(f.getPath().substring(dir.getAbsolutePath().length()) + ":" + f.getSize());
            }
        }
        return paths;
    }

    @Test
    public void largeFilesAndFoldersAreListedAndADeletedLargeFileLeavesTheTotals() throws Exception {
        File dir = TestSupportFiles.newFolder("analysis");
        File videos = new File(dir, "videos");
        File small = new File(dir, "small");
        assertTrue(videos.mkdir() && small.mkdir());
        // Two large files share videos, while small holds a 10 MB file that sits exactly at the
        // threshold and is expected to stay out of the lists.
        File big = sparse(videos, "big.mp4", 30 * MB);
        File bigger = sparse(videos, "bigger.mkv", 31 * MB);
        File ten = sparse(small, "ten.bin", 10 * MB);
        try {
            // Kept in a helper so that the finally block can remove the files even when an
            // assertion fails.
            checkLargeItems(dir, videos, small, big);
        } finally {
            // Other analyses of the run see no large files of this test.
            big.delete();
            bigger.delete();
            ten.delete();
        }
    }

    private void checkLargeItems(File dir, File videos, File small, File big) throws Exception {
        StorageAnalyzer analyzer = StorageAnalyzer.getInstance(StorageLocation.MAINSTORAGE);
        analyzer.analyze();
        int key = StorageAnalyzer.locationKey(StorageLocation.MAINSTORAGE);

        FileSystem largeFiles = FileSystemRegistry.getOrCreate(StorageLocation.LARGE_FILES, key);
        // Large files from elsewhere on the shared storage may also be listed, so pathsUnder keeps
        // only those under dir.
        List<FileEntry> files = largeFiles.listFiles(largeFiles.getEntry("/"));
        // Over 10 MB only, biggest first.
        assertEquals("[/videos/bigger.mkv:" + 31 * MB + ", /videos/big.mp4:" + 30 * MB + "]",
                pathsUnder(files, dir).toString());

        FileSystem largeFolders = FileSystemRegistry.getOrCreate(StorageLocation.LARGE_FOLDERS, key);
        List<FileEntry> folders = largeFolders.listFiles(largeFolders.getEntry("/"));
        List<String> folderPaths = new ArrayList<String>();
        for (FileEntry f : folders) {
            folderPaths.add(f.getPath());
        }
        assertTrue(folderPaths.contains(videos.getAbsolutePath()));
        // videos, holding 61 MB, is listed; small, holding only the 10 MB file, is not.
        assertFalse(folderPaths.contains(small.getAbsolutePath()));

        long before = analyzer.getLargeFilesSize();
        for (FileEntry f : files) {
            if (f.getPath().equals(big.getAbsolutePath())) {
                // Deleting through the large-files FileSystem removes the file on disk and takes
                // its 31457280 bytes off the analyzer's total.
                largeFiles.deleteFile(f);
            }
        }
        assertFalse(big.exists());
        assertEquals(before - 30 * MB, analyzer.getLargeFilesSize());
        // Listing again after the delete shows the list itself updated, not just the total.
        assertEquals("[/videos/bigger.mkv:" + 31 * MB + "]",
                pathsUnder(largeFiles.listFiles(largeFiles.getEntry("/")), dir).toString());
    }

    @Test
    public void appCachesAreListedWithTheirAppAndClearedFromTheTotal() throws Exception {
        // The nanoTime suffix gives a package name that no earlier run has used, so mkdirs below
        // creates the folder fresh and returns true.
        String pkg = "com.example.game" + System.nanoTime();
        // Caches are looked for under Android/data/<package>/cache on external storage.
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/cache");
        assertTrue(cache.mkdirs());
        TestSupportFiles.write(cache, "blob.bin", 100);
        StorageAnalyzer analyzer = StorageAnalyzer.getInstance(StorageLocation.MAINSTORAGE);
        analyzer.analyze();
        long before = analyzer.getTotalFileBytes();

        FileSystem caches = FileSystemRegistry.getOrCreate(StorageLocation.APP_CACHES,
                StorageAnalyzer.locationKey(StorageLocation.MAINSTORAGE));
        FileEntry shown = null;
        for (FileEntry f : caches.listFiles(caches.getEntry("/"))) {
            if (f.getPath().equals(cache.getAbsolutePath())) {
                shown = f;
            }
        }
        // The cache folder appears as one directory entry, not as the blob inside it.
        assertTrue(shown != null && shown.isDirectory());
        // The app's icon stands for the folder.
        assertEquals("apps://app/" + pkg, caches.getThumbnailUri(shown));

        // Clearing deletes the folder whole, as the delete command does.
        caches.deleteRecursively(shown);
        assertFalse(cache.exists());
        // Clearing removes exactly the 100 bytes of blob.bin from the total.
        assertEquals(before - 100, analyzer.getTotalFileBytes());
        // No archive entry of the analysis may still point into the deleted package folder.
        for (StorageAnalyzer.SizeEntry entry : analyzer.getArchives()) {
            assertFalse(entry.getPath().contains(pkg));
        }
    }
}
