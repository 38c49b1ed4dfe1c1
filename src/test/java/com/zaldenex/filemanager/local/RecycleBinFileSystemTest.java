/*
 * Tests of the recycle bin: files and folders are moved out of main storage into the bin folder,
 * listed through the RECYCLE_BIN file system, then restored or deleted for good. The bin is one
 * folder shared by the whole run, so listings are filtered by original folder and items are found
 * by original path or by index file. Each recycled item has a kept copy (getRecyclePath) and an
 * index file (getIndexFilePath). Deleting the item removes both; a failed restore of an item whose
 * copy is gone drops its index.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.FlagException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinFileSystemTest {

    /**
     * The media scans queued here go to the scan service now, as they do when the file list
     * lets go of the file system, so that none are left over for later tests.
     */
    @After
    public void sendQueuedScans() {
        ((LocalFileHelper) FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0).getHelper()).startScanService();
    }

    /**
     * The bin's items that came from dir (the bin is shared by the whole run): name/ for a
     * folder, name:size for a file.
     */
    static List<String> describe(List<FileEntry> files, File dir) {
        // Sorting by "NameUp" first makes the result order stable, and only items whose parent
        // path is dir are kept, so items from other tests are ignored.
        List<String> names = new ArrayList<String>();
        for (FileEntry f : FileUtils.sortFiles(files, SortOrder.getByName("NameUp"))) {
            if (dir.getAbsolutePath().equals(f.getParentPath())) {
                names.add(f.getName() + (f.isDirectory() ? "/" : ":" + f.getSize()));
            }
        }
        return names;
    }

    static FileEntry find(List<FileEntry> files, File original) {
        for (FileEntry f : files) {
            // A bin entry's path is the path it was recycled from, which is what this matches on.
            if (f.getPath().equals(original.getAbsolutePath())) {
                return f;
            }
        }
        // The failure message lists every item, to show what the bin held instead.
        throw new AssertionError(original + " not in " + files);
    }

    @Test
    public void itemsMovedToTheBinAreListedRestoredAndEmptied() throws Exception {
        File dir = TestSupportFiles.newFolder("recycle");
        File note = TestSupportFiles.write(dir, "note.txt", 7);
        File album = new File(dir, "album");
        assertTrue(album.mkdir());
        TestSupportFiles.write(album, "x.jpg", 3);

        // As the delete command's recycle task does it, on the file system of the folder shown.
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The bin folder is made first; it holds a .nomedia file, as checked below.
        RecycleBinFileSystem.createRecycleBinFolder(fs, StorageLocation.MAINSTORAGE, false);
        RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(note.getAbsolutePath()), null);
        // A folder is moved whole, with its contents.
        RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(album.getAbsolutePath()), null);
        assertFalse(note.exists());
        assertFalse(album.exists());
        File binDir = new File(RecycleBinFileSystem.getRecycleBinPath(StorageLocation.MAINSTORAGE));
        assertTrue(new File(binDir, ".nomedia").isFile());

        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        // Listing "/" of the bin returns every item recycled in the run, not just this test's.
        List<FileEntry> items = bin.listFiles(bin.getEntry("/"));
        assertEquals("[album/, note.txt:7]", describe(items, dir).toString());
        RecycleBinFileInfo recycledAlbum = (RecycleBinFileInfo) find(items, album);
        File keptAlbum = new File(recycledAlbum.getRecyclePath());
        // Recycled folders are kept in a "dirs" folder inside the bin, with their contents intact.
        assertEquals(new File(binDir, "dirs"), keptAlbum.getParentFile());
        assertTrue(new File(keptAlbum, "x.jpg").isFile());

        // With the original path free, mode 0 restores the file there, all 7 bytes.
        RecycleBinFileSystem.restoreFile(bin, (RecycleBinFileInfo) find(items, note), 0);
        assertEquals(7, note.length());
        items = bin.listFiles(bin.getEntry("/"));
        assertEquals("[album/]", describe(items, dir).toString());

        // Emptying the bin deletes each item whole, as the delete command does inside the bin.
        bin.deleteRecursively(find(items, album));
        assertEquals("[]", describe(bin.listFiles(bin.getEntry("/")), dir).toString());
        assertFalse(keptAlbum.exists());
        // The item's index file goes too, so the bin keeps nothing of the folder.
        assertFalse(new File(recycledAlbum.getIndexFilePath()).exists());
        assertFalse(album.exists());
    }

    private static RecycleBinFileInfo recycle(File file) throws Exception {
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        RecycleBinFileSystem.createRecycleBinFolder(fs, StorageLocation.MAINSTORAGE, false);
        // moveToRecycleBin returns the new item's index file path, the key used to pick it out of
        // the listing.
        String index = RecycleBinFileSystem.moveToRecycleBin(fs, fs.getEntry(file.getAbsolutePath()), null);
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        for (FileEntry item : bin.listFiles(bin.getEntry("/"))) {
            if (((RecycleBinFileInfo) item).getIndexFilePath().equals(index)) {
                return (RecycleBinFileInfo) item;
            }
        }
        throw new AssertionError(index + " not listed");
    }

    private static String text(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void restoringOntoAnOccupiedPathAsksThenRenamesOrReplaces() throws Exception {
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        File dir = TestSupportFiles.newFolder("restore");
        File file = new File(dir, "a.txt");
        write(file, "first");
        // Two items recycled from the same path, each with different text, and a third file then
        // takes that path.
        RecycleBinFileInfo first = recycle(file);
        write(file, "second");
        RecycleBinFileInfo second = recycle(file);
        write(file, "third");

        try {
            // Mode 0 does not restore onto an occupied path; it throws FlagException.
            RecycleBinFileSystem.restoreFile(bin, first, 0);
            fail("the path is taken");
        } catch (FlagException e) {
            // a file where a file was: the user chooses
            assertFalse(e.getFlag());
        }
        // Mode 3 restores beside the occupant under the name "a - Copy.txt" and leaves "third"
        // untouched.
        RecycleBinFileSystem.restoreFile(bin, first, 3);
        assertEquals("first", text(new File(dir, "a - Copy.txt")));
        assertEquals("third", text(file));
        // Mode 4 puts the recycled "second" in place of the current file.
        RecycleBinFileSystem.restoreFile(bin, second, 4);
        assertEquals("second", text(file));
        // Both restored items have left the bin.
        assertEquals("[]", describe(bin.listFiles(bin.getEntry("/")), dir).toString());
    }

    @Test
    public void anItemWhoseFileIsGoneIsDroppedFromTheBin() throws Exception {
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        File dir = TestSupportFiles.newFolder("gone");
        RecycleBinFileInfo item = recycle(TestSupportFiles.write(dir, "a.txt", 3));
        // The kept copy is removed behind the bin's back, leaving only the index.
        assertTrue(new File(item.getRecyclePath()).delete());

        // Gone for less than an hour it may still be on its way: skipped, its index kept.
        assertEquals("[]", describe(bin.listFiles(bin.getEntry("/")), dir).toString());
        assertTrue(new File(item.getIndexFilePath()).exists());
        try {
            // Restoring fails with this exact message, and the failure also deletes the orphaned
            // index.
            RecycleBinFileSystem.restoreFile(bin, item, 0);
            fail("nothing to restore");
        } catch (FileException e) {
            assertEquals("Recycled file does not exist", e.getMessage());
        }
        assertFalse(new File(item.getIndexFilePath()).exists());
    }

    @Test
    public void aRecycledPictureShowsItsThumbnailThroughItsIndex() throws Exception {
        File dir = TestSupportFiles.newFolder("recycledthumb");
        File photo = new File(dir, "photo.jpg");
        write(photo, "jpeg bytes");
        RecycleBinFileInfo item = recycle(photo);
        FileSystem bin = FileSystemRegistry.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        // The URI uses scheme "recyclebin", authority "0" and the index file path, so the
        // thumbnail is looked up through the index rather than the kept copy.
        String url = bin.getThumbnailUri(item);
        assertEquals("recyclebin", android.net.Uri.parse(url).getScheme());
        assertEquals("0", android.net.Uri.parse(url).getAuthority());
        assertEquals(item.getIndexFilePath(), android.net.Uri.parse(url).getPath());
        java.io.InputStream in = bin.openThumbnailStream("recyclebin", item.getIndexFilePath());
        byte[] bytes = new byte[64];
        // A single read of up to 64 bytes is enough for the 10 bytes written.
        int n = in.read(bytes);
        in.close();
        assertEquals("jpeg bytes", new String(bytes, 0, n, "UTF-8"));
        // The item is deleted so it does not stay in the shared bin for later tests.
        bin.deleteRecursively(item);
    }
}
