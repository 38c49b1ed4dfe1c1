/*
 * Tests of PathUtils string handling: normalizing, joining, splitting and taking paths apart,
 * subfolder checks, extensions, file-name cleaning, and mapping between absolute paths and storage
 * locations. Refused input is reported as junit.framework's AssertionFailedError, which the tests
 * catch. Storage roots come from Robolectric's Environment, so the expected strings are built from
 * that root rather than written out.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.zaldenex.filemanager.StorageLocation;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void pathsAreJoinedAndTakenApartOnTheSeparator() {
        // A leading slash is added and a trailing one dropped, but "/" is kept as it is.
        assertEquals("/a/b", PathUtils.normalizePath("a/b/"));
        assertEquals("/", PathUtils.normalizePath("/"));
        assertTrue(PathUtils.isNormalized("/"));
        assertFalse(PathUtils.isNormalized("/a/"));
        // The empty string does not count as normalized, and neither does a path ending in a
        // slash.
        assertFalse(PathUtils.isNormalized(""));
        assertEquals("/a/b", PathUtils.joinPath("/a", "b"));
        // At the root the join adds no second slash.
        assertEquals("/b", PathUtils.joinPath("/", "b"));
        assertEquals("/a", PathUtils.getParentPath("/a/b"));
        // The parent of a top-level entry is "/" rather than the empty string.
        assertEquals("/", PathUtils.getParentPath("/a"));
        assertEquals("b", PathUtils.getFileName("/a/b"));
        assertEquals("/x/c", PathUtils.concatPath("/x", "/c"));
        // The second part already starts with a slash, and at the root no "//" is made.
        assertEquals("/c", PathUtils.concatPath("/", "/c"));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(PathUtils.splitPath("/a/b")));
        // The root splits into no segments at all.
        assertEquals(0, PathUtils.splitPath("/").length);
        assertTrue(PathUtils.isSubDirectory("/a", "/a/b"));
        // Whole segments are compared, so "/ab" is not inside "/a", while everything is inside
        // "/".
        assertFalse(PathUtils.isSubDirectory("/a", "/ab"));
        assertTrue(PathUtils.isSubDirectory("/", "/ab"));
        assertEquals("/b/c", PathUtils.extractSubPath("/a", "/a/b/c"));
        // With true the prefix is matched ignoring case, and the remainder keeps the path's own
        // case, "/B".
        assertEquals("/B", PathUtils.extractSubPath("/A", "/a/B", true));
        try {
            // A name that contains the separator is refused.
            PathUtils.joinPath("/a", "/b");
            fail("a name with a separator");
        } catch (AssertionFailedError e) {
            // refused
        }
        try {
            // A base that is not a prefix of the path is refused.
            PathUtils.extractSubPath("/a", "/b/c");
            fail("not inside");
        } catch (AssertionFailedError e) {
            // refused
        }
    }

    @Test
    public void namesExtensionsAndInvalidCharacters() {
        assertEquals("gz", PathUtils.getExtension("a.tar.gz"));
        // Only the last segment is searched for a dot, so a dot in a folder name gives no
        // extension; null gives "".
        assertEquals("", PathUtils.getExtension("/dir.d/file"));
        assertEquals("", PathUtils.getExtension(null));
        assertEquals("jpg", PathUtils.getExtensionLower("A.JPG"));
        assertEquals("/a/b", PathUtils.stripExtension("/a/b.txt"));
        // The dot in "a.d" is left alone because it belongs to a folder.
        assertEquals("/a.d/b", PathUtils.stripExtension("/a.d/b"));
        assertEquals("a", PathUtils.removeExtension("a.txt"));
        // Each of "/" and ":" becomes "_", and ".." is replaced whole by "(invalid)".
        assertEquals("a_b_c", PathUtils.sanitizeFileName("a/b:c"));
        assertEquals("(invalid)", PathUtils.sanitizeFileName(".."));
        assertTrue(PathUtils.containsInvalidChars("a?b"));
        assertFalse(PathUtils.containsInvalidChars("a b.txt"));
        // The trailing and leading slashes at the seam become one.
        assertEquals("/a/b", PathUtils.combinePath("/a/", "/b"));
    }

    @Test
    public void aPathBelongsToTheStorageWhoseRootItStartsWith() {
        String main = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(StorageLocation.MAINSTORAGE, PathUtils.getStorageForPath(main + "/DCIM"));
        // A path under no storage root belongs to SYSTEM.
        assertEquals(StorageLocation.SYSTEM, PathUtils.getStorageForPath("/proc/cpuinfo"));
        assertEquals("/DCIM/a.jpg", PathUtils.toRelativePath(StorageLocation.MAINSTORAGE, main + "/DCIM/a.jpg", true));
        assertEquals("/", PathUtils.toRelativePath(StorageLocation.MAINSTORAGE, main, true));
        // A path outside the storage root is returned unchanged.
        assertEquals("/proc", PathUtils.toRelativePath(StorageLocation.MAINSTORAGE, "/proc", true));
        // Library paths are shown as the folder (and its parent) only.
        assertEquals("/Camera", PathUtils.toRelativePath(StorageLocation.IMAGE, main + "/DCIM/Camera", true));
        assertEquals("/DCIM/Camera", PathUtils.toRelativePath(StorageLocation.IMAGE, main + "/DCIM/Camera", false));
        // The storage root itself maps to "/" for a library location too.
        assertEquals("/", PathUtils.toRelativePath(StorageLocation.IMAGE, main, false));
        assertEquals(main + "/x", PathUtils.joinStorageRoot(StorageLocation.MAINSTORAGE, "/x"));
        // joinStorageRoot with "/" gives the bare root, without a trailing slash.
        assertEquals(main, PathUtils.joinStorageRoot(StorageLocation.MAINSTORAGE, "/"));
        assertTrue(PathUtils.isRootPath(StorageLocation.MAINSTORAGE, main));
        // Only the exact root counts as the root path.
        assertFalse(PathUtils.isRootPath(StorageLocation.MAINSTORAGE, main + "/x"));
    }
}
