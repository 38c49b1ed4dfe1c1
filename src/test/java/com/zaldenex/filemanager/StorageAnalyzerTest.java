/*
 * Runs the storage analysis of main storage on a small real tree. The tree holds photos/a.jpg
 * (1000 bytes), music/b.mp3 (2000), a sparse big/big.bin of BIG bytes, and a 500-byte cache file
 * under Android/data. The tests check sizes per folder and per category, the large-file list, the
 * app cache list and the cache file written after a run. Further runs change the tree or damage
 * the cache, and must give the same result as a full scan. The analyzer is fetched once per
 * storage location in setup, and teardown deletes both trees.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * The storage analysis of main storage, on a real folder tree: sizes per folder and per category,
 * large files, app cache folders, and the incremental cache it keeps between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAnalyzerTest {

    /**
     * 11 × 1024 × 1024 = 11,534,336 bytes; the big file must appear in the large-file list.
     */
    private static final long BIG = 11L * 1024 * 1024;

    private File dir;
    private File appCache;
    private FileSystem fs;
    private StorageAnalyzer analyzer;

    @Before
    public void makeTree() throws Exception {
        dir = TestSupportFragments.mainStorageFolder("analysis");
        write(new File(dir, "photos/a.jpg"), 1000);
        write(new File(dir, "music/b.mp3"), 2000);
        new File(dir, "big").mkdirs();
        // setLength gives the file its size without writing BIG bytes of data.
        RandomAccessFile big = new RandomAccessFile(new File(dir, "big/big.bin"), "rw");
        big.setLength(BIG);
        big.close();
        // Lies outside dir, under the storage root's Android/data folder, so teardown removes it
        // separately.
        appCache = new File(StorageLocation.MAINSTORAGE.getRootPath(), "Android/data/com.example.analysis/cache");
        write(new File(appCache, "c.tmp"), 500);
        fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        analyzer = StorageAnalyzer.getInstance(StorageLocation.MAINSTORAGE);
    }

    @After
    public void removeTree() {
        TestSupportFragments.deleteTree(dir);
        // Deletes the package folder, not just its cache folder, so no empty folder is left
        // behind.
        TestSupportFragments.deleteTree(appCache.getParentFile());
    }

    @Test
    public void analysisSumsFoldersCategoriesLargeFilesAndAppCaches() throws Exception {
        analyzer.analyze();
        assertTrue(analyzer.isAnalyzed());
        // The app cache is not under dir, so dir's total is 1000 + 2000 + BIG.
        assertEquals(1000 + 2000 + BIG, analyzer.getAnalyzedSize(fs.getEntry(dir.getPath())));
        assertEquals(1000, analyzer.getAnalyzedSize(fs.getEntry(dir + "/photos")));
        // For a single file, getTotalSize is its length.
        assertEquals(1000, analyzer.getTotalSize(fs.getEntry(dir + "/photos/a.jpg")));

        // Entry paths are relative to the storage root, so the search uses "/analysis/..." rather
        // than the absolute path.
        StorageAnalyzer.SizeEntry large = find(analyzer.getLargeFiles(), "/analysis/big/big.bin");
        assertNotNull("large files: " + analyzer.getLargeFiles().size(), large);
        assertEquals(BIG, large.getSize());
        // The 500-byte app cache folder is listed by getArchives, with its size summed.
        StorageAnalyzer.SizeEntry cache = find(analyzer.getArchives(), "/Android/data/com.example.analysis/cache");
        assertNotNull(cache);
        assertEquals(500, cache.getSize());

        File cacheFile = StorageAnalyzer.cacheFile(fs.getContext(), StorageLocation.MAINSTORAGE);
        BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
        // The check reads only the cache file's first line.
        assertEquals("6", reader.readLine());
        reader.close();
    }

    @Test
    public void theNextAnalysisReusesTheCacheAndSeesChangedFolders() throws Exception {
        analyzer.analyze();
        // The category totals are read before the tree changes, so the checks below can use the
        // differences.
        long images = analyzer.getSizeOf("Image");
        long audio = analyzer.getSizeOf("Audio");

        // A new file changes its folder's time; a removed folder has no line any more.
        File photos = new File(dir, "photos");
        long time = photos.lastModified();
        write(new File(photos, "new.jpg"), 300);
        // Moved 5000 ms forward, so the folder's time differs from the cached one even when the
        // clock is coarse.
        photos.setLastModified(time + 5000);
        TestSupportFragments.deleteTree(new File(dir, "music"));
        // Deleting music changed dir, so its time is moved forward too.
        dir.setLastModified(dir.lastModified() + 5000);

        analyzer.analyze();
        // photos now holds 1000 + 300 bytes and music is gone, so 1300 + BIG.
        assertEquals(1300 + BIG, analyzer.getAnalyzedSize(fs.getEntry(dir.getPath())));
        assertEquals(images + 300, analyzer.getSizeOf("Image"));
        // The deleted mp3's 2000 bytes leave the Audio total.
        assertEquals(audio - 2000, analyzer.getSizeOf("Audio"));
        assertNotNull(find(analyzer.getLargeFiles(), "/analysis/big/big.bin"));

        // A cache that cannot be read is thrown away and the tree is scanned again.
        File cacheFile = StorageAnalyzer.cacheFile(fs.getContext(), StorageLocation.MAINSTORAGE);
        FileWriter writer = new FileWriter(cacheFile);
        // The first line is kept and the second cannot be parsed, so loading the cache fails.
        writer.write("6\nbroken line\n");
        writer.close();
        analyzer.analyze();
        assertEquals(1300 + BIG, analyzer.getAnalyzedSize(fs.getEntry(dir.getPath())));
        assertEquals(images + 300, analyzer.getSizeOf("Image"));

        // A number that cannot be read part-way: the retry starts from nothing, not doubled.
        String lines = new String(java.nio.file.Files.readAllBytes(cacheFile.toPath()), "UTF-8");
        // Breaks the "1300/" number that follows a NUL in the cache, so parsing fails after
        // earlier lines were read.
        java.nio.file.Files.write(cacheFile.toPath(), lines.replace("\0" + "1300/", "\0x/").getBytes("UTF-8"));
        analyzer.analyze();
        // Still 1300 + BIG: sizes read before the failure must not be added a second time.
        assertEquals(1300 + BIG, analyzer.getAnalyzedSize(fs.getEntry(dir.getPath())));
    }

    @Test
    public void aChangedFolderKeepsTheCachedSizeOfASiblingWhoseNameStartsWithItsName() throws Exception {
        // "photos2" begins with "photos", the folder that will change.
        write(new File(dir, "photos2/c.png"), 700);
        analyzer.analyze();

        // Only "photos" changed; its parent is replayed from the cache.
        File photos = new File(dir, "photos");
        long time = photos.lastModified();
        write(new File(photos, "new.jpg"), 300);
        photos.setLastModified(time + 5000);

        analyzer.analyze();
        // The sibling keeps its cached 700 bytes and is not dropped along with the changed folder.
        assertEquals(700, analyzer.getAnalyzedSize(fs.getEntry(dir + "/photos2")));
        // 1000 + 300 + 2000 + 700 + BIG: only photos was scanned again.
        assertEquals(1300 + 2000 + 700 + BIG, analyzer.getAnalyzedSize(fs.getEntry(dir.getPath())));
    }

    /**
     * Exact match on path; null when no entry has it.
     */
    private static StorageAnalyzer.SizeEntry find(List<StorageAnalyzer.SizeEntry> entries, String path) {
        for (StorageAnalyzer.SizeEntry entry : entries) {
            if (entry.getPath().equals(path)) {
                return entry;
            }
        }
        return null;
    }

    private static void write(File file, int size) throws Exception {
        // Creates missing parent folders, so a path like photos/a.jpg can be written directly.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }
}
