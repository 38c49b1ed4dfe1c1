/*
 * Tests ArchiveFileSystem, the FileSystem that FileSystemRegistry.prepareArchive opens over a ZIP
 * file found through the main-storage FileSystem. Each test builds a ZIP with zip() and prepares
 * it under ARCHIVE_VIEWER, keyed by the archive path's hashCode, where the last argument chooses
 * read-only (true) or writable (false). That key is removed in finally, after release() where
 * acquire() was called. The ZIP on disk is then read with java.util.zip to see what was written
 * back.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.exception.FileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFileSystemTest {

    /**
     * Each file entry's content is its own full name in UTF-8, so a listed size equals the name's
     * length: "readme.txt" gives 10 and "img/b.png" gives 9. Names ending in "/" become empty
     * directory entries.
     */
    static File zip(File dir, String name, String... entries) throws Exception {
        File file = new File(dir, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            if (!entry.endsWith("/")) {
                out.write(entry.getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }


    @Test
    public void browsingAZipListsItsEntries() throws Exception {
        File dir = TestSupportFiles.newFolder("archive");
        File zip = zip(dir, "test.zip", "readme.txt", "docs/", "docs/a.txt", "img/b.png");
        FileSystem main = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        LocalFileInfo archive = (LocalFileInfo) main.getEntry(zip.getAbsolutePath());
        // The archive viewer's key for this file, as ArchiveFragment gives it.
        int key = archive.getPath().hashCode();

        // true opens the archive read-only; the registry keeps this FileSystem under
        // ARCHIVE_VIEWER and key until remove.
        FileSystem fs = FileSystemRegistry.prepareArchive(StorageLocation.ARCHIVE_VIEWER, key, archive, true);
        fs.acquire();
        try {
            FileEntry root = fs.getEntry("/");
            assertTrue(root.isDirectory());
            // Directories are listed with a trailing slash and files with their size: readme.txt
            // holds its own 10-byte name.
            assertEquals("[docs/, img/, readme.txt:10]", TestSupportFiles.names(fs.listFiles(root)).toString());
            FileEntry docs = fs.getEntry("/docs");
            assertEquals("[a.txt:10]", TestSupportFiles.names(fs.listFiles(docs)).toString());
            // The parent path starts at "/" and has no trailing slash.
            assertEquals("/docs", fs.listFiles(docs).get(0).getParentPath());
            // "img" has no entry of its own in the zip; it is shown from its contents.
            assertEquals("[b.png:9]", TestSupportFiles.names(fs.listFiles(fs.getEntry("/img"))).toString());
            // A path that is absent from the ZIP still yields an entry, one whose exists() is
            // false, rather than null or an exception.
            assertFalse(fs.getEntry("/missing.txt").exists());
        } finally {
            fs.release();
            FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, key);
        }
    }

    /**
     * Reads up to 16 bytes in one read from offset, which is enough for these short entries;
     * offset 4 into "readme.txt" gives "me.txt".
     */
    private static String text(FileSystem fs, String path, long offset) throws Exception {
        java.io.InputStream in = fs.openInputStream(fs.getEntry(path), offset);
        byte[] data = new byte[16];
        int n = in.read(data);
        in.close();
        return new String(data, 0, n, "UTF-8");
    }

    private static List<String> zipNames(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip);
        java.util.Enumeration<? extends ZipEntry> en = file.entries();
        while (en.hasMoreElements()) {
            names.add(en.nextElement().getName());
        }
        file.close();
        // Sorted so that the comparison does not depend on the order of entries in the written
        // ZIP.
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void aWritableArchiveTakesNewFilesFoldersRenamesAndDeletes() throws Exception {
        File dir = TestSupportFiles.newFolder("archiveedit");
        File zip = zip(dir, "edit.zip", "readme.txt", "docs/a.txt");
        File local = TestSupportFiles.write(dir, "photo.jpg", 6);
        FileSystem main = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        LocalFileInfo archive = (LocalFileInfo) main.getEntry(zip.getAbsolutePath());
        int key = archive.getPath().hashCode();
        // false opens the archive writable, which the copy, create, rename and delete below need.
        FileSystem fs = FileSystemRegistry.prepareArchive(StorageLocation.ARCHIVE_VIEWER, key, archive, false);
        fs.acquire();
        try {
            // The target /docs/photo.jpg does not exist yet; copyTo creates it inside the archive
            // from the 6-byte local file.
            assertTrue(main.copyTo(main.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/docs/photo.jpg"), null, null));
            assertTrue(fs.createDirectory("/new", false));
            // Renaming moves readme.txt's bytes into the new folder, which is why the read at
            // offset 4 later gives "me.txt".
            fs.renameFile(fs.getEntry("/readme.txt"), fs.getEntry("/new/read.txt"), null, null);
            fs.deleteFile(fs.getEntry("/docs/a.txt"));
            assertEquals("[photo.jpg:6]", TestSupportFiles.names(fs.listFiles(fs.getEntry("/docs"))).toString());
            assertEquals("me.txt", text(fs, "/new/read.txt", 4));
            // Writing over a file replaces its entry; a reopened archive would ignore a second one.
            fs.getHelper().writeFile(fs.getEntry("/new/read.txt"),
                    new java.io.ByteArrayInputStream("new".getBytes("UTF-8")), "text/plain", 3, null, null);
            assertEquals("new", text(fs, "/new/read.txt", 0));
            // isModified is true after these edits, since they still have to be written back into
            // the ZIP.
            assertTrue(((ArchiveFileSystem) fs.getHelper()).isModified());
        } finally {
            fs.release();
            FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, key);
        }
        // After release and remove, the ZIP holds the edits: a.txt and readme.txt are gone, the
        // folder new/ has its own entry, and read.txt appears once.
        assertEquals("[docs/photo.jpg, new/, new/read.txt]", zipNames(zip).toString());
    }

    @Test
    public void aReadOnlyArchiveRefusesChangesAndAFileThatIsNoZipIsReportedAsSuch() throws Exception {
        File dir = TestSupportFiles.newFolder("archiveerr");
        File zip = zip(dir, "ro.zip", "a.txt");
        FileSystem main = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        LocalFileInfo archive = (LocalFileInfo) main.getEntry(zip.getAbsolutePath());
        int key = archive.getPath().hashCode();
        // Read-only and never acquired, as nothing in this part reads entries.
        FileSystem fs = FileSystemRegistry.prepareArchive(StorageLocation.ARCHIVE_VIEWER, key, archive, true);
        try {
            // A refused change shows in two ways: createDirectory returns false, while deleteFile
            // throws FileException.
            assertFalse(fs.createDirectory("/new", false));
            try {
                fs.deleteFile(fs.getEntry("/a.txt"));
                throw new AssertionError("read-only");
            } catch (FileException e) {
                assertEquals("archive is read-only", e.getMessage());
            }
            // The refusal leaves the ZIP on disk untouched.
            assertEquals("[a.txt]", zipNames(zip).toString());
        } finally {
            FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, key);
        }

        // 100 zero bytes under a .zip name, which prepareArchive must reject with an IOException.
        File notZip = TestSupportFiles.write(dir, "fake.zip", 100);
        LocalFileInfo fake = (LocalFileInfo) main.getEntry(notZip.getAbsolutePath());
        try {
            FileSystemRegistry.prepareArchive(StorageLocation.ARCHIVE_VIEWER, fake.getPath().hashCode(), fake, true);
            throw new AssertionError("not a zip");
        } catch (IOException e) {
            // The archive viewer shows "archive is damaged" for this message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("archive is not a ZIP archive"));
        } finally {
            // The key is removed even though prepareArchive threw, so that nothing stays
            // registered for the fake file.
            FileSystemRegistry.remove(StorageLocation.ARCHIVE_VIEWER, fake.getPath().hashCode());
        }
    }
}
