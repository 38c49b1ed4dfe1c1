/*
 * Builds a small media library and checks what the disk usage scan makes of it. The library has a
 * visible Pictures folder, a Secret folder marked by a .nomedia file, and a Songs folder, and most
 * of its files are handed to the media scanner. Each test calls scan() first, then reads the
 * per-category totals it returns. It also reads the IMAGE, AUDIO and NEW_FILES file systems from
 * FileSystemRegistry, which that scan has filled. tearDown deletes the tree and scans again, so
 * those shared lists are rebuilt without these files.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDevice;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.TestSupportFragments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    private File pictures;
    private File hidden;
    private File music;
    /**
     * old.gif is backdated thirty days so it counts as an image but falls outside the new files
     * list.
     */
    private File old;

    @Before
    public void setUp() throws Exception {
        File dir = TestSupportFiles.newFolder("library");
        pictures = new File(dir, "Pictures");
        hidden = new File(dir, "Secret");
        music = new File(dir, "Songs");
        // mkdir returns false if a folder already exists or cannot be made, so this asserts all
        // three are fresh; the && chain skips the later mkdirs after the first failure.
        assertTrue(pictures.mkdir() && hidden.mkdir() && music.mkdir());
        // The empty .nomedia file marks Secret, whose c.jpg then shows up as a hidden folder entry
        // and is kept out of the image totals.
        TestSupportFiles.write(hidden, ".nomedia", 0);
        TestSupportDevice.scanMediaFile(TestSupportFiles.write(pictures, "a.jpg", 10));
        TestSupportDevice.scanMediaFile(TestSupportFiles.write(pictures, "b.png", 20));
        old = TestSupportFiles.write(pictures, "old.gif", 5);
        // 30L keeps the product in long: 30*24*3600*1000 is 2,592,000,000, above the int limit of
        // 2,147,483,647, so int arithmetic would overflow.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        TestSupportDevice.scanMediaFile(old);
        // notes.txt is never passed to scanMediaFile, yet the new files test still expects it.
        TestSupportFiles.write(pictures, "notes.txt", 3);
        TestSupportDevice.scanMediaFile(TestSupportFiles.write(hidden, "c.jpg", 40));
        TestSupportDevice.scanMediaFile(TestSupportFiles.write(music, "s.mp3", 70));
    }

    /**
     * The library lists are shared by the run: they are left as the media store gives them once
     * these files are gone.
     */
    @After
    public void tearDown() throws Exception {
        TestSupportFragments.deleteTree(pictures.getParentFile());
        scan();
    }

    /**
     * The single-element list lets the anonymous listener hand its result out; idleUntil must
     * report that the callback fired before get(0) is read.
     */
    private HashMap<StorageLocation, TaskExecutor.DiskUsageResult> scan() throws Exception {
        final List<HashMap<StorageLocation, TaskExecutor.DiskUsageResult>> result =
                new ArrayList<HashMap<StorageLocation, TaskExecutor.DiskUsageResult>>();
        // As the home screen starts it.
        TaskExecutor.startScan(RuntimeEnvironment.getApplication(), new TaskExecutor.DiskUsageListener() {
            @Override
            public void onDiskUsageLoaded(HashMap<StorageLocation, TaskExecutor.DiskUsageResult> usage) {
                result.add(usage);
            }
        });
        assertTrue(TestSupportFiles.idleUntil(() -> !result.isEmpty()));
        return result.get(0);
    }

    /**
     * Matches on absolute path and throws with the whole list in the message, so a failed lookup
     * shows what was there.
     */
    private static FileEntry find(List<FileEntry> files, File file) {
        for (FileEntry f : files) {
            if (f.getPath().equals(file.getAbsolutePath())) {
                return f;
            }
        }
        throw new AssertionError(file + " not in " + files);
    }

    @Test
    public void libraryListsShowTheMediaFoldersAndTheirFilesOfTheCategory() throws Exception {
        HashMap<StorageLocation, TaskExecutor.DiskUsageResult> usage = scan();
        // The hidden folder's picture counts in no total.
        assertEquals(3, usage.get(StorageLocation.IMAGE).count);
        assertEquals(35, usage.get(StorageLocation.IMAGE).size);
        assertEquals(1, usage.get(StorageLocation.AUDIO).count);
        assertEquals(70, usage.get(StorageLocation.AUDIO).size);

        // The IMAGE root lists folders that hold images, here Pictures and Secret, not the images
        // themselves.
        FileSystem images = FileSystemRegistry.getOrCreate(StorageLocation.IMAGE, 0);
        List<FileEntry> folders = images.listFiles(images.getEntry("/"));
        assertEquals(2, folders.size());
        // The Pictures entry is checked for its date: b.png's time cut to whole seconds by
        // /1000*1000, so 1700000000123 would become 1700000000000.
        FileEntry folder = find(folders, pictures);
        assertTrue(folder.isDirectory());
        assertFalse(folder.isHidden());
        assertTrue(find(folders, hidden).isHidden());
        // A folder is dated by its newest file.
        assertEquals(new File(pictures, "b.png").lastModified() / 1000 * 1000,
                (long) folder.getLastModified());

        List<String> names = new ArrayList<String>();
        // Sorting by NameUp fixes the order so the string comparison does not depend on the order
        // listFiles returns.
        for (FileEntry f : FileUtils.sortFiles(images.listFiles(folder), SortOrder.getByName("NameUp"))) {
            names.add(f.getName());
        }
        assertEquals("[a.jpg, b.png, old.gif]", names.toString());

        FileSystem audio = FileSystemRegistry.getOrCreate(StorageLocation.AUDIO, 0);
        // Like IMAGE, the AUDIO root holds a folder, Songs, matched by absolute path.
        List<FileEntry> songs = audio.listFiles(audio.getEntry("/"));
        assertEquals(1, songs.size());
        assertEquals(music.getAbsolutePath(), songs.get(0).getPath());
    }

    @Test
    public void newFilesAreTheMediaAndDocumentsOfTheLastSevenDaysInShownFolders() throws Exception {
        // The result is not read; the call is made so the NEW_FILES list is built from these
        // files.
        scan();
        FileSystem newFiles = FileSystemRegistry.getOrCreate(StorageLocation.NEW_FILES, 0);
        List<String> names = new ArrayList<String>();
        for (FileEntry f : FileUtils.sortFiles(newFiles.listFiles(newFiles.getEntry("/")), SortOrder.getByName("NameUp"))) {
            names.add(f.getName());
        }
        // old.gif is too old and c.jpg sits in the hidden folder, while the unscanned notes.txt is
        // still listed.
        assertEquals("[a.jpg, b.png, notes.txt, s.mp3]", names.toString());
    }
}
