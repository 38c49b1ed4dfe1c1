/*
 * Checks the sort orders that SortOrder.getByName returns for their names, applied by
 * FileUtils.sortFiles to one listing of three files and two folders with set sizes and
 * modification times. Each order's result is compared as a list of names, and the unnamed or
 * unknown cases must leave the list untouched.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {

    private List<FileEntry> entries;

    /** b.txt (3 bytes, newest), a.jpg (9, oldest), C.txt (4, middle), folders zdir and adir. */
    @Before
    public void setUp() throws Exception {
        File dir = TestSupportFiles.newFolder("sort");
        // The time is cut to whole seconds, such as 1234567 ms to 1234000, so the set times
        // compare exactly when the file system keeps only seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertTrue(TestSupportFiles.write(dir, "b.txt", 3).setLastModified(now));
        assertTrue(TestSupportFiles.write(dir, "a.jpg", 9).setLastModified(now - 20000));
        assertTrue(TestSupportFiles.write(dir, "C.txt", 4).setLastModified(now - 10000));
        File zdir = new File(dir, "zdir");
        File adir = new File(dir, "adir");
        assertTrue(zdir.mkdir() && adir.mkdir());
        // Both folders are older than every file, which decides where they land when folders are
        // not kept first.
        assertTrue(zdir.setLastModified(now - 30000) && adir.setLastModified(now - 40000));
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The listing is built once; each sort below starts from it.
        entries = fs.listFiles(fs.getEntry(dir.getAbsolutePath()));
    }

    private String sorted(String order) {
        List<String> names = new ArrayList<String>();
        // A null order from getByName is passed straight in; the second test expects the list back
        // unchanged.
        for (FileEntry f : FileUtils.sortFiles(entries, SortOrder.getByName(order))) {
            names.add(f.getName());
        }
        return names.toString();
    }

    @Test
    public void eachOrderSortsFoldersFirstUnlessItSaysNoSeparate() {
        // Names compare without case, so C.txt comes after b.txt.
        assertEquals("[adir, zdir, a.jpg, b.txt, C.txt]", sorted("NameUp"));
        assertEquals("[zdir, adir, C.txt, b.txt, a.jpg]", sorted("NameDown"));
        assertEquals("[zdir, adir, b.txt, C.txt, a.jpg]", sorted("DateDown"));
        assertEquals("[adir, zdir, a.jpg, C.txt, b.txt]", sorted("DateUp"));
        // Without separation the folders, being oldest, come last when the newest is first.
        assertEquals("[b.txt, C.txt, a.jpg, zdir, adir]", sorted("DateDownNoSeparate"));
        assertEquals("[adir, zdir, a.jpg, C.txt, b.txt]", sorted("DateUpNoSeparate"));
        assertEquals("[adir, zdir, a.jpg, b.txt, C.txt]", sorted("TypeUp"));
        assertEquals("[zdir, adir, C.txt, b.txt, a.jpg]", sorted("TypeDown"));
        // Only the files' order is checked here; the two folders come first, in an order the
        // assertion leaves open.
        assertTrue(sorted("SizeDown").endsWith("dir, a.jpg, C.txt, b.txt]"));
        assertTrue(sorted("SizeUp").endsWith("dir, b.txt, C.txt, a.jpg]"));
    }

    @Test
    public void noneAndUnknownNamesLeaveTheListAsItIs() {
        assertNull(SortOrder.getByName("None"));
        assertNull(SortOrder.getByName("Shuffle"));
        // With no order the very same list instance comes back, not a copy.
        assertSame(entries, FileUtils.sortFiles(entries, SortOrder.getByName("None")));
        // Each name gives the same order object on every call.
        assertSame(SortOrder.getByName("NameUp"), SortOrder.getByName("NameUp"));
    }
}
