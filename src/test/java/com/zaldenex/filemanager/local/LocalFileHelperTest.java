/*
 * Robolectric tests that drive the shared main-storage FileSystem (MAINSTORAGE, index 0, from
 * FileSystemRegistry) against real folders made by TestSupportFiles. They cover listing and
 * sorting, creating, renaming and moving, copying, reading from an offset, deleting, and
 * thumbnails. Renames and moves queue media scans, and release() starts ScanService with them, so
 * a test that calls acquire() ends by calling release(). The @After hook starts the service for
 * whatever the other tests queued. A ContentProvider registered under MediaStore's authority
 * answers the album queries that give a song its thumbnail.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.service.ScanService;
import com.zaldenex.filemanager.thumbnail.UriImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalFileHelperTest {

    /**
     * The media scans queued here go to the scan service now, as they do when the file list
     * lets go of the file system, so that none are left over for later tests.
     */
    @After
    public void sendQueuedScans() {
        ((LocalFileHelper) FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0).getHelper()).startScanService();
    }

    @Test
    public void mainStorageListsAFolderInTheLocationsSortOrder() throws Exception {
        // The sort type is read from ViewSettings for main storage, so the expected order below is
        // that setting's default order for a new run.
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestSupportFiles.newFolder("listing");
        TestSupportFiles.write(dir, "b.txt", 5);
        TestSupportFiles.write(dir, "A.jpg", 2);
        assertTrue(new File(dir, "zeta").mkdir());
        assertTrue(new File(dir, "Alpha").mkdir());

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The finally block pairs acquire() with release(), so a failing assertion still lets go
        // of the file system.
        fs.acquire();
        try {
            FileEntry folder = fs.getEntry(dir.getAbsolutePath());
            List<FileEntry> files = fs.listFiles(folder);
            // The order a folder of main storage is shown in (folders first, then by name).
            List<FileEntry> sorted = FileUtils.sortFiles(files, SortOrder.getByName(
                    ViewSettings.getSortType(context, StorageLocation.MAINSTORAGE, 0, false)));

            List<String> names = new ArrayList<String>();
            for (FileEntry f : sorted) {
                names.add(f.getName());
                // Every entry carries the folder's absolute path as its parent and parent plus
                // name as its own path, whatever the sort did to the order.
                assertEquals(dir.getAbsolutePath(), f.getParentPath());
                assertEquals(new File(dir, f.getName()).getAbsolutePath(), f.getPath());
                assertEquals(StorageLocation.MAINSTORAGE, f.getLocation());
            }
            // Both folders come before both files, and each group is ordered by name.
            assertEquals("[Alpha, zeta, A.jpg, b.txt]", names.toString());
            assertTrue(sorted.get(0).isDirectory());
            assertTrue(sorted.get(1).isDirectory());
            assertFalse(sorted.get(2).isDirectory());
            // The sizes are the byte counts TestSupportFiles.write was given (2 and 5), so they
            // also prove that A.jpg sits third and b.txt fourth.
            assertEquals(2, sorted.get(2).getSize());
            assertEquals(5, sorted.get(3).getSize());
        } finally {
            fs.release();
        }
    }

    /**
     * Reads in 4 KiB chunks until read returns 0 or -1, closes the stream and decodes all the
     * bytes as UTF-8, so whole contents can be compared as strings.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Replaces any existing file with the UTF-8 bytes of text and returns the file, so tests can
     * compare exact contents later.
     */
    private static File writeText(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void createsFoldersWithTheirParentsAndNewFilesOnlyWhereNothingIs() throws Exception {
        File dir = TestSupportFiles.newFolder("create");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        String nested = new File(dir, "a/b").getAbsolutePath();

        // Without permission to make parents the call fails, because the folder a does not exist
        // yet.
        assertFalse(fs.createDirectory(nested, false));
        assertTrue(fs.createDirectory(nested, true));
        assertTrue(new File(nested).isDirectory());
        // A folder that already exists gives false, so true means a folder was actually made.
        assertFalse(fs.createDirectory(nested, true));

        String file = new File(nested, "new.txt").getAbsolutePath();
        assertTrue(fs.createFile(file));
        assertTrue(new File(file).isFile());
        // createFile gives false where a file already exists, and the first file is left as it
        // was.
        assertFalse(fs.createFile(file));
    }

    @Test
    public void renamesAndMovesFilesAndQueuesTheMediaScanOfBothPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = TestSupportFiles.newFolder("rename");
        File photo = writeText(dir, "photo.jpg", "jpeg");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        fs.acquire();
        // The listener stores the last done and total it was given, so the rename's progress can
        // be checked after the call.
        final long[] progress = new long[2];
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                progress[0] = done;
                progress[1] = total;
            }
        };

        File renamed = new File(dir, "holiday.jpg");
        fs.renameFile(fs.getEntry(photo.getAbsolutePath()), fs.getEntry(renamed.getAbsolutePath()), null, listener);
        assertFalse(photo.exists());
        assertEquals("jpeg", read(new java.io.FileInputStream(renamed)));
        // The last total is 4, the byte length of "jpeg".
        assertEquals(4, progress[1]);

        File moved = new File(sub, "holiday.jpg");
        assertTrue(fs.moveFile(fs.getEntry(renamed.getAbsolutePath()), fs, fs.getEntry(moved.getAbsolutePath()), null, null));
        assertFalse(renamed.exists());
        assertTrue(moved.isFile());

        // The scans queued by the changes go to the scan service when the user lets go.
        fs.release();
        // getNextStartedService returns the intent that release() started, and it carries the
        // pending scans as a serializable extra.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<LocalFileHelper.ScanItem> items = (List<LocalFileHelper.ScanItem>) scan.getSerializableExtra("PENDING_SCAN_LIST");
        List<String> paths = new ArrayList<String>();
        for (LocalFileHelper.ScanItem item : items) {
            paths.add(item.path);
        }
        // Each change queues its old path and then its new one, in call order: photo to holiday
        // for the rename, then holiday to sub/holiday for the move, four items in all.
        assertEquals(Arrays.asList(photo.getAbsolutePath(), renamed.getAbsolutePath(),
                renamed.getAbsolutePath(), moved.getAbsolutePath()), paths);
    }

    @Test
    public void copiesAndReadsFilesFromAnOffsetReplacingAFileInTheWay() throws Exception {
        File dir = TestSupportFiles.newFolder("copy");
        File src = writeText(dir, "src.txt", "0123456789");
        File dst = writeText(dir, "dst.txt", "old");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);

        // dst already holds "old", and the copy replaces it whole; src keeps its ten bytes.
        assertTrue(fs.copyTo(fs.getEntry(src.getAbsolutePath()), fs, fs.getEntry(dst.getAbsolutePath()), null, null));
        assertEquals("0123456789", read(new java.io.FileInputStream(dst)));
        assertEquals("0123456789", read(new java.io.FileInputStream(src)));
        // Offset 3 skips "012", so the stream starts at "3".
        assertEquals("3456789", read(fs.openInputStream(fs.getEntry(src.getAbsolutePath()), 3)));

        // A stream opened for writing replaces or appends.
        File out = new File(dir, "out.txt");
        // A false second argument starts out.txt empty; true appends, so "ab" followed by "cd"
        // reads back as "abcd".
        java.io.OutputStream os = ((LocalFileHelper) fs.getHelper()).openOutputStream2(out.getAbsolutePath(), false);
        os.write("ab".getBytes("UTF-8"));
        os.close();
        os = ((LocalFileHelper) fs.getHelper()).openOutputStream2(out.getAbsolutePath(), true);
        os.write("cd".getBytes("UTF-8"));
        os.close();
        assertEquals("abcd", read(new java.io.FileInputStream(out)));

        // A copy cancelled at its first progress step (each 256 KiB) reports false.
        File big = TestSupportFiles.write(dir, "big.bin", 300 * 1024);
        File other = new File(dir, "other.bin");
        // 300 KiB passes the first 256 KiB step, and the Cancellable reports cancelled there, so
        // copyTo returns false.
        assertFalse(fs.copyTo(fs.getEntry(big.getAbsolutePath()), fs, fs.getEntry(other.getAbsolutePath()),
                new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return true;
                    }
                }, null));
    }

    @Test
    public void deletesFilesAndEmptyFoldersAndTellsWhyADeleteFailed() throws Exception {
        File dir = TestSupportFiles.newFolder("delete");
        File file = TestSupportFiles.write(dir, "a.txt", 1);
        File full = new File(dir, "full");
        assertTrue(full.mkdir());
        TestSupportFiles.write(full, "b.txt", 1);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);

        fs.deleteFile(fs.getEntry(file.getAbsolutePath()));
        assertFalse(file.exists());
        try {
            // A second delete of the same path finds nothing and throws OtherFileException.
            fs.deleteFile(fs.getEntry(file.getAbsolutePath()));
            fail("a missing file");
        } catch (OtherFileException e) {
            // already gone
        }
        try {
            // A folder that still has b.txt in it makes deleteFile throw a FileException of
            // another subtype, and the folder stays in place.
            fs.deleteFile(fs.getEntry(full.getAbsolutePath()));
            fail("a folder with contents");
        } catch (FileException e) {
            assertFalse(e instanceof OtherFileException);
            assertTrue(full.isDirectory());
        }
        // The whole tree goes child by child.
        fs.deleteRecursively(fs.getEntry(full.getAbsolutePath()));
        assertFalse(full.exists());
    }

    @Test
    public void listingSomethingThatIsNoFolderFails() throws Exception {
        File dir = TestSupportFiles.newFolder("nofolder");
        File file = TestSupportFiles.write(dir, "a.txt", 1);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        try {
            // The missing folder was never created, and listing it throws OtherFileException.
            fs.listFiles(fs.getEntry(new File(dir, "missing").getAbsolutePath()));
            fail("missing folder");
        } catch (OtherFileException e) {
            // the folder is gone
        }
        try {
            // Listing a regular file throws a FileException other than OtherFileException, so
            // callers can tell the two failures apart.
            fs.listFiles(fs.getEntry(file.getAbsolutePath()));
            fail("a file");
        } catch (FileException e) {
            assertFalse(e instanceof OtherFileException);
        }
        // Only a.txt is counted, since the missing folder was never made.
        assertEquals(1, fs.listFiles(fs.getEntry(dir.getAbsolutePath())).size());
    }

    @Test
    public void thumbnailsAreTheImageItselfOrABlankPictureForASongWithoutArt() throws Exception {
        File dir = TestSupportFiles.newFolder("thumbs");
        File image = writeText(dir, "a.png", "not really a png");
        File song = writeText(dir, "c.mp3", "no tags");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The blank picture's bytes are decoded the same way as the streams below, so the
        // comparison is string to string.
        String blank = read(UriImageLoader.blankStream());

        String uri = fs.getThumbnailUri(fs.getEntry(image.getAbsolutePath()));
        assertEquals("local://0" + image.getAbsolutePath(), uri);
        // An image's thumbnail stream is the file's own bytes, undecoded, which is why text posing
        // as a PNG comes back unchanged.
        assertEquals("not really a png", read(fs.openThumbnailStream("local", image.getAbsolutePath())));
        // Without a MediaStore thumbnail no EXIF orientation is read.
        assertEquals(-1, fs.getImageOrientation("local", image.getAbsolutePath()));
        // The song has no album art in the media store, so its thumbnail is the blank picture.
        assertEquals(blank, read(fs.openThumbnailStream("local", song.getAbsolutePath())));
    }

    /** The media provider of the device: one song of album 7, whose art is a file. */
    public static class AlbumMediaStore extends ContentProvider {
        /**
         * These are static because Robolectric creates the provider itself; the test sets both
         * paths before registering it.
         */
        static String song;
        static String art;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor places row values by position, so each row assumes the query's
            // projection lists album id then file path for songs, and art path then album name for
            // albums.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first selection argument is the song's path; the matching row gives album id
            // "7", which the album query then asks for.
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && song.equals(args[0])) {
                cursor.addRow(new Object[] {"7", song});
            } else if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI) && "7".equals(args[0])) {
                cursor.addRow(new Object[] {art, "Album"});
            }
            // Any other query gets an empty cursor with the requested columns.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSongsThumbnailIsItsAlbumArtFromTheMediaStore() throws Exception {
        File dir = TestSupportFiles.newFolder("albumart");
        AlbumMediaStore.song = writeText(dir, "song.mp3", "no tags").getAbsolutePath();
        AlbumMediaStore.art = writeText(dir, "cover.jpg", "album cover").getAbsolutePath();
        // Registering under MediaStore.AUTHORITY routes the resolver's queries on the audio
        // content URIs to AlbumMediaStore.
        Robolectric.setupContentProvider(AlbumMediaStore.class, MediaStore.AUTHORITY);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        // The thumbnail is read from the art file the album row points to, so its text is "album
        // cover".
        assertEquals("album cover", read(fs.openThumbnailStream("local", AlbumMediaStore.song)));
    }
}
