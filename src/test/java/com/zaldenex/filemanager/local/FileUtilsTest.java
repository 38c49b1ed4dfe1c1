/*
 * Checks local file helpers: the free copy name given on refresh, list filtering by name, hidden
 * and system entries, counts and sizes that skip dot entries, writability and disk-usage results
 * for missing paths, and when a cached copy counts as up to date.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Sorts by NameUp before collecting names, so the expectations do not depend on listing order;
     * "photo.jpg" before "Report.txt" shows that case is ignored, since in plain character order
     * 'R' sorts before 'p'.
     */
    private static List<String> names(List<FileEntry> files) {
        List<String> names = new ArrayList<String>();
        for (FileEntry f : FileUtils.sortFiles(files, SortOrder.getByName("NameUp"))) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void aCopyTakesTheFirstFreeCopyName() throws Exception {
        File dir = TestSupportFiles.newFolder("copyname");
        File file = TestSupportFiles.write(dir, "a.tar.gz", 1);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        FileEntry entry = fs.getEntry(file.getAbsolutePath());
        // Only the last extension is split off, so "a.tar.gz" becomes "a.tar - Copy.gz".
        assertEquals("a.tar - Copy.gz", fs.refresh(entry).getName());
        TestSupportFiles.write(dir, "a.tar - Copy.gz", 1);
        TestSupportFiles.write(dir, "a.tar - Copy (2).gz", 1);
        // With the plain copy and copy (2) taken, the next free name is (3).
        assertEquals("a.tar - Copy (3).gz", fs.refresh(entry).getName());
        File dotFile = TestSupportFiles.write(dir, ".bashrc", 1);
        // A leading-dot name is treated as an empty base with extension "bashrc".
        assertEquals(" - Copy.bashrc", fs.refresh(fs.getEntry(dotFile.getAbsolutePath())).getName());
    }

    @Test
    public void listsAreFilteredByNameAndHiddenAndSystemEntries() throws Exception {
        File dir = TestSupportFiles.newFolder("filter");
        TestSupportFiles.write(dir, "Report.txt", 1);
        TestSupportFiles.write(dir, "photo.jpg", 1);
        TestSupportFiles.write(dir, ".hidden", 1);
        assertTrue(new File(dir, ".$recycle_bin$").mkdir());
        assertTrue(new File(dir, ".android_secure").mkdir());
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        List<FileEntry> files = fs.listFiles(fs.getEntry(dir.getAbsolutePath()));

        // The third argument false leaves .hidden out, and with the fourth true the recycle-bin
        // and .android_secure folders stay out as well.
        assertEquals("[photo.jpg, Report.txt]", names(FileUtils.filterFiles(files, null, false, true)).toString());
        // The name filter is a case-insensitive substring match: "repo" finds "Report.txt".
        assertEquals("[Report.txt]", names(FileUtils.filterFiles(files, "repo", false, true)).toString());
        // An empty filter acts like null; the third argument true lets the dot file in, and the
        // two system folders still stay out.
        assertEquals("[.hidden, photo.jpg, Report.txt]", names(FileUtils.filterFiles(files, "", true, true)).toString());
        // The fourth argument false lets the two system folders in too, giving all five entries.
        assertEquals(5, FileUtils.filterFiles(files, null, true, false).size());
    }

    @Test
    public void countsSizesAndCacheFreshnessSkipDotEntries() throws Exception {
        File dir = TestSupportFiles.newFolder("sizes");
        assertTrue(new File(dir, "sub").mkdir() && new File(dir, ".dot").mkdir());
        TestSupportFiles.write(dir, "a", 10);
        TestSupportFiles.write(new File(dir, "sub"), "b", 20);
        TestSupportFiles.write(new File(dir, ".dot"), "c", 40);
        TestSupportFiles.write(dir, ".d", 80);
        // Only a and sub/b are counted (10 + 20 = 30 bytes); .dot/c and .d are skipped.
        assertEquals(2, FileUtils.countFiles(dir, null));
        assertEquals(30, FileUtils.getTotalFileSize(dir, null));
        // A plain file counts as one.
        assertEquals(1, FileUtils.countFiles(new File(dir, "a"), null));
        assertTrue(FileUtils.isDirWritable(dir.getAbsolutePath()));
        assertFalse(FileUtils.isDirWritable(new File(dir, "missing").getAbsolutePath()));
        // A missing path gives -1 rather than a percentage.
        assertEquals(-1, FileUtils.getDiskUsagePercent(new File(dir, "missing").getAbsolutePath()));

        // A cached copy is fresh when it has the size and is newer than the original.
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        File original = new File(dir, "a");
        // The original is made a minute older than the 10-byte copy written next, so same size and
        // newer copy means fresh.
        assertTrue(original.setLastModified(System.currentTimeMillis() - 60000));
        File copy = TestSupportFiles.write(TestSupportFiles.newFolder("cachecopy"), "a", 10);
        assertTrue(FileUtils.isUpToDate(copy, fs.getEntry(original.getAbsolutePath())));
        // Moving the original a minute into the future makes it newer than the copy, so the copy
        // is stale.
        assertTrue(original.setLastModified(System.currentTimeMillis() + 60000));
        assertFalse(FileUtils.isUpToDate(copy, fs.getEntry(original.getAbsolutePath())));
    }
}
