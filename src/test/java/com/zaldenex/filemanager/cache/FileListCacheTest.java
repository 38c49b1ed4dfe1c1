/*
 * Exercises the singleton cache that maps a folder entry to its list of child entries, and the
 * location URI that serves as the key. The first test stores lists for a folder and its sub
 * folder, reads them back by entry and by location, key and path, then drops the parent and
 * expects both lists gone. The second checks that an entry's URI string parses back into the same
 * location type, key and path.
 */
package com.zaldenex.filemanager.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileListCacheTest {

    @Test
    public void keepsAListPerFolderUntilTheFolderOrAnAncestorIsDropped() throws Exception {
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        String base = TestSupportFiles.newFolder("cache").getAbsolutePath();
        FileEntry top = fs.getHelper().fromPath(base);
        FileEntry sub = fs.getHelper().fromPath(base + "/sub");
        FileEntry file = fs.getHelper().fromPath(base + "/sub/a.txt");
        FileListCache cache = FileListCache.getInstance();

        // The lists are fresh ArrayLists because Arrays.asList alone is fixed-size.
        cache.putList(top, new ArrayList<FileEntry>(Arrays.asList(sub)));
        cache.putList(sub, new ArrayList<FileEntry>(Arrays.asList(file)));
        // Storing a list also sets the folder entry's child count, here 1 for top.
        assertEquals(1, top.getChildCount());
        // A new entry built from the same path finds the list, so lookup goes by the entry's
        // location and path, not by object identity.
        assertTrue(cache.hasList(fs.getHelper().fromPath(base)));
        assertSame(file, cache.getList(sub).get(0));
        // By location, key and path, as a file operation names the folder it changed.
        assertSame(file, cache.getListByLocation(StorageLocation.MAINSTORAGE, 0, base + "/sub").get(0));
        // After the reads above, hasList reports false for sub, so at least one of those reads
        // takes the list out. The list is stored again below before the removal check.
        assertFalse(cache.hasList(sub));

        cache.putList(sub, new ArrayList<FileEntry>(Arrays.asList(file)));
        // Removing a folder's list also removes the lists of its descendants, here sub under top.
        cache.removeListFor(top);
        assertNull(cache.getList(top));
        assertNull(cache.getList(sub));
    }

    @Test
    public void theKeyIsTheEntrysLocationUriWhichAFileLinkParsesBack() throws Exception {
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 2);
        FileEntry entry = fs.getHelper().fromPath("/storage/x y/a.txt");
        // The space in the path stays as it is in the URI string, and parsing gives back the same
        // path with the space.
        assertEquals("recycle_bin://2/storage/x y/a.txt", entry.getUri());
        FileLocation parsed = FileLocation.parse(Uri.parse(entry.getUri()));
        assertEquals(StorageLocation.RECYCLE_BIN, parsed.getType());
        assertEquals(2, parsed.getIndex());
        assertEquals("/storage/x y/a.txt", parsed.getPath());
    }
}
