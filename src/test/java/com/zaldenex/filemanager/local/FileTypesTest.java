/*
 * Checks the extension lookups in FileTypes, including case-insensitive categories, which library
 * a category belongs to, and the media, document, image and plain-text tests. It also checks MIME
 * types of entries and that files, folders and bookmarks get icons of matching widths in grid and
 * list. Entries are made from paths that mostly do not exist, so these answers come from the names
 * alone.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.bookmark.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileTypesTest {

    @Test
    public void extensionsSortFilesIntoCategoriesAndLibraries() {
        // Lookup ignores case, so "JPG" and "mp3" both match.
        assertEquals("Image", FileTypes.getCategory("JPG"));
        assertEquals("Audio", FileTypes.getCategory("mp3"));
        // An extension of two categories belongs to the one listed last.
        assertEquals("Text", FileTypes.getCategory("rtx"));
        // Unknown and null extensions give null rather than throwing.
        assertNull(FileTypes.getCategory("xyz"));
        assertNull(FileTypes.getCategory(null));
        // Both PDF and Spreadsheet map to the DOCUMENT library, while PlainText maps to none.
        assertEquals(StorageLocation.DOCUMENT, FileTypes.locationOfCategory("PDF"));
        assertEquals(StorageLocation.DOCUMENT, FileTypes.locationOfCategory("Spreadsheet"));
        assertEquals(StorageLocation.VIDEO, FileTypes.locationOfCategory("Video"));
        assertNull(FileTypes.locationOfCategory("PlainText"));
        // Whole file names are accepted here, and an archive extension is neither media nor
        // document.
        assertTrue(FileTypes.isMediaOrDocument("a.docx"));
        assertFalse(FileTypes.isMediaOrDocument("a.zip"));
        assertTrue(FileTypes.isExtensionInCategory("PPTX", "Document"));
        assertTrue(FileTypes.isMediaCategory("webm"));
        assertFalse(FileTypes.isMediaCategory("log"));
    }

    @Test
    public void localVideosCountAsPicturesAndTextFilesAsPlainText() throws Exception {
        File dir = TestSupportFiles.newFolder("types");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // An mp4 counts as an image for local entries, while an mp3 does not.
        assertTrue(FileTypes.isImage(fs.getEntry(new File(dir, "clip.mp4").getAbsolutePath())));
        assertFalse(FileTypes.isImage(fs.getEntry(new File(dir, "song.mp3").getAbsolutePath())));
        assertTrue(FileTypes.isPlainText(fs.getEntry(new File(dir, "a.txt").getAbsolutePath())));
        // log files count as plain text along with txt, while html does not.
        assertTrue(FileTypes.isPlainText(fs.getEntry(new File(dir, "a.log").getAbsolutePath())));
        assertFalse(FileTypes.isPlainText(fs.getEntry(new File(dir, "a.html").getAbsolutePath())));
        // The folder exists on disk and reports the directory type, and an unknown extension falls
        // back to application/octet-stream.
        assertEquals("application/x-directory", fs.getEntry(dir.getAbsolutePath()).getMimeType());
        assertEquals("video/x-matroska", fs.getEntry(new File(dir, "a.mkv").getAbsolutePath()).getMimeType());
        assertEquals("application/octet-stream", fs.getEntry(new File(dir, "a.unknownext").getAbsolutePath()).getMimeType());
    }

    @Test
    public void foldersAndFilesGetIconsOfTheSameSizeInTheGridAndInTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestSupportFiles.newFolder("icons");
        File folder = new File(dir, "folder");
        assertTrue(folder.mkdir());
        File photo = TestSupportFiles.write(dir, "photo.jpg", 1);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        FileEntry folderEntry = fs.getEntry(folder.getAbsolutePath());
        FileEntry photoEntry = fs.getEntry(photo.getAbsolutePath());

        // Widths are compared by relation only, so these checks hold whatever the icon density.
        int gridSize = photoEntry.getGridIcon().getIntrinsicWidth();
        int listSize = photoEntry.getListIcon().getIntrinsicWidth();
        // Grid icons are wider than list icons, and folders must match files at each size.
        assertTrue(gridSize > listSize);
        assertEquals(gridSize, folderEntry.getGridIcon().getIntrinsicWidth());
        assertEquals(listSize, folderEntry.getListIcon().getIntrinsicWidth());

        // The favorites and history lists show folders as large as files and locations.
        Bookmark folderMark = Bookmark.create("folder", StorageLocation.MAINSTORAGE, 0, folder.getAbsolutePath(),
                folder.getAbsolutePath(), true);
        Bookmark photoMark = Bookmark.create("photo", StorageLocation.MAINSTORAGE, 0, photo.getAbsolutePath(),
                photo.getAbsolutePath(), false);
        // A folder bookmark's icon must be as wide as a file bookmark's and as the main-storage
        // location bookmark's.
        assertEquals(photoMark.getIcon(context).getIntrinsicWidth(), folderMark.getIcon(context).getIntrinsicWidth());
        assertEquals(Bookmark.create(context, StorageLocation.MAINSTORAGE).getIcon(context).getIntrinsicWidth(),
                folderMark.getIcon(context).getIntrinsicWidth());
    }
}
