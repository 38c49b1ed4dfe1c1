/*
 * Helpers for the app's normalized path strings. A normalized path is non-empty, starts with the
 * separator and has no trailing separator except the root "/". Most methods enforce that rule with
 * assertions. Several of them accept bad input in release builds: they report it through the crash
 * reporter and carry on, while in debug builds the assertion fails. Other helpers split, join and
 * compare paths, map absolute paths to storage locations and to relative display paths, and handle
 * file extensions and the sanitizing of file names.
 */
package com.zaldenex.filemanager.local;

import android.text.TextUtils;

import com.zaldenex.filemanager.BuildFlags;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public class PathUtils {

    public static final String SEPARATOR = File.separator;

    /**
     * Adds a leading separator and removes one trailing separator, so "a/b/" becomes "/a/b"; input
     * such as "a//" still ends in a separator after one strip ("/a/"), and it is reported but
     * returned anyway.
     */
    public static String normalizePath(String path) {
        Assert.assertNotNull(path);
        String normalized = path;
        if (!normalized.startsWith(SEPARATOR)) {
            normalized = SEPARATOR + normalized;
        }
        if (normalized.endsWith(SEPARATOR)) {
            if (normalized.length() > 1) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
        }
        if (!isNormalized(normalized)) {
            CrashReporter.getInstance().urgent().event("NFPISNOT!!:").withStackTrace().extra(path).send();
        }
        return normalized;
    }

    public static String getParentPath(String path) {
        // Release builds report empty or unnormalized input and still compute a result; debug
        // builds skip this block and fail the assertion below.
        if (!BuildFlags.isDebugBuild()) {
            if (TextUtils.isEmpty(path)) {
                CrashReporter.getInstance().event("GPP1:").extra(path).send();
                return path;
            } else if (!isNormalized(path)) {
                CrashReporter.getInstance().event("GPP2:").withStackTrace().extra(path).send();
                if (path.endsWith(SEPARATOR)) {
                    path = path.substring(0, path.length() - 1);
                }
                // Math.max keeps a path with no separator from producing index -1, and an empty
                // result becomes the root.
                path = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
                if (path.isEmpty()) {
                    path = SEPARATOR;
                }
                return path;
            }
        }
        Assert.assertTrue(isNormalized(path));
        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        // Cuts at the last separator, so "/a/b" gives "/a", while "/a" gives "" and therefore "/";
        // the root itself also yields "/".
        path = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
        if (path.isEmpty()) {
            path = SEPARATOR;
        }
        return path;
    }

    public static String getFileName(String path) {
        // Same release-only tolerance as getParentPath, but reported as urgent.
        if (!BuildFlags.isDebugBuild()) {
            if (TextUtils.isEmpty(path)) {
                CrashReporter.getInstance().urgent().event("ENF1:").withStackTrace().extra("PATH:" + path).send();
                return path;
            } else if (!isNormalized(path)) {
                CrashReporter.getInstance().urgent().event("ENF2:").withStackTrace().extra("PATH:" + path).send();
                if (path.endsWith(SEPARATOR)) {
                    path = path.substring(0, path.length() - 1);
                }
                path = path.substring(path.lastIndexOf(SEPARATOR) + 1);
                return path;
            }
        }

        Assert.assertTrue(isNormalized(path));
        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        // Keeps the text after the last separator, so "/a/b.txt" gives "b.txt" and the root gives
        // "".
        path = path.substring(path.lastIndexOf(SEPARATOR) + 1);
        return path;
    }

    public static String joinPath(String parentPath, String name) {
        Assert.assertTrue(isNormalized(parentPath));
        // The name must be a relative segment; a leading slash is reported before the assertion
        // below fails.
        if (name.startsWith("/")) {
            CrashReporter.getInstance().event("MPTH1:").withStackTrace().extra(parentPath + ":" + name).send();
        }
        Assert.assertFalse(name.startsWith("/"));
        String joined;
        // Joining onto the root avoids a doubled separator: "/" and "x" give "/x", while "/a" and
        // "x" give "/a/x".
        if (SEPARATOR.equals(parentPath)) {
            joined = SEPARATOR + name;
        } else {
            joined = parentPath + SEPARATOR + name;
        }
        if (!isNormalized(joined)) {
            CrashReporter.getInstance().event("!!!!MPTH2").withStackTrace().extra(parentPath + ":" + name).send();
        }
        Assert.assertTrue(isNormalized(joined));
        return joined;
    }

    public static String concatPath(String parentPath, String subPath) {
        Assert.assertTrue(isNormalized(parentPath));
        Assert.assertTrue(isNormalized(subPath));
        // Both parts already start with the separator, so they are simply appended: "/a" and
        // "/b/c" give "/a/b/c", and a root parent returns the sub path alone.
        return !SEPARATOR.equals(parentPath) ? parentPath + subPath : subPath;
    }

    public static boolean isNormalized(String path) {
        // Null fails here as well, because TextUtils.isEmpty treats null as empty.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!path.startsWith(SEPARATOR)) {
            return false;
        }
        return !path.endsWith(SEPARATOR) || path.length() <= 1;
    }

    public static String extractPathWithoutStartingSeparator(String path) {
        if (!isNormalized(path)) {
            throw new IllegalArgumentException("extractPathWithoutStartingSeparator path is not normalized");
        }
        // Drops the leading separator, so "/a/b" gives "a/b" and the root gives "".
        return path.startsWith(SEPARATOR) ? path.substring(1) : path;
    }

    public static String appendSeparator(String path) {
        // Adds a separator only when one is missing, so "/a" and "/a/" both give "/a/".
        return !path.endsWith(SEPARATOR) ? path + SEPARATOR : path;
    }

    public static String combinePath(String path, String filename) {
        // Drops one leading slash from the name and adds a separator only when the path lacks one,
        // so "/a" with "/b" and "/a/" with "b" both give "/a/b"; neither argument is checked for
        // normalization.
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        return path.endsWith(SEPARATOR) ? path + filename : path + SEPARATOR + filename;
    }

    public static boolean containsInvalidChars(String fileName) {
        // Matches the same reserved characters that isValidFileNameChar rejects, but not control
        // characters; the pattern is compiled again on every call.
        Pattern ptrn = Pattern.compile("([\\\\/:*?\"<>|])");
        Matcher matchr = ptrn.matcher(fileName);
        return matchr.find();
    }


    public static boolean isFileName(String path) {
        return path.indexOf(SEPARATOR) < 0;
    }

    public static boolean isRootFile(FileEntry f) {
        // A null entry is reported and treated as not a root.
        if (f == null) {
            CrashReporter.getInstance().event("ISROOT:").withStackTrace().send();
            return false;
        }

        return isRootPath(f.getLocation(), f.getPath());
    }


    /**
     * 특정 루트 폴더인지 확인한다.
     */
    public static boolean isRootPath(StorageLocation location, String path) {
        // Compares the path with the location's root as exact strings, with no normalization or
        // case folding; an empty root is reported along with the secondary storage status and
        // yields false.
        String rootpath = location.getRootPath();
        if (TextUtils.isEmpty(rootpath)) {
            CrashReporter.getInstance().urgent().event("ISROOT2").withStackTrace().detail("getRootPath == null")
                    .extra(location.getId() + "," + rootpath + "," + StorageUtils.getSecondaryStatus()).send();
            return false;
        }
        if (rootpath.equals(path)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSamePath(String path1, String path2) {
        // The comparison below is exact and case-sensitive; only path1 is reported before its
        // assertion.
        if (!isNormalized(path1)) {
            CrashReporter.getInstance().event("ISFP:").withStackTrace().extra(path1).send();
        }
        Assert.assertTrue(isNormalized(path1));
        Assert.assertTrue(isNormalized(path2));
        return path1.equals(path2);
    }

    /**
     * 하부 경로인지 확인한다.
     */
    public static boolean isSubDirectoryIgnoreCase(String parentPath, String subPath,
                                                   boolean ignoreCase) {
        // Lowercases both sides with the default locale before running the same check.
        if (ignoreCase) {
            return isSubDirectory(parentPath.toLowerCase(), subPath.toLowerCase());
        } else {
            return isSubDirectory(parentPath, subPath);
        }
    }

    public static boolean isSubDirectory(String parentPath, String subPath) {
        Assert.assertTrue(isNormalized(parentPath));
        if (!isNormalized(subPath)) {
            throw new IllegalArgumentException("isSubdirectory sub path is not normalized");
        }
        // The separator test after the prefix keeps sibling names from matching, so "/ab" is not
        // under "/a"; a path equal to its parent is not its own subdirectory unless the parent is
        // the root, which contains every normalized path.
        return subPath.startsWith(parentPath)
                && (parentPath.equals(SEPARATOR)
                || subPath.substring(parentPath.length(), subPath.length()).startsWith(SEPARATOR));
    }

    public static String extractSubPath(String parentPath, String subPath) {
        return extractSubPath(parentPath, subPath, false);
    }

    public static String extractSubPath(String parentPath, String subPath, boolean ignoreCase) {
        Assert.assertTrue(isNormalized(parentPath));
        if (!isNormalized(subPath)) {
            throw new IllegalArgumentException("extractSubPath path is not normalized");
        }

        // If the check fails but the path lies under the lowercased parent, the lowercased parent
        // is used from here on and the case mismatch is reported; any other mismatch fails the
        // call.
        if (!isSubDirectoryIgnoreCase(parentPath, subPath, ignoreCase)) {
            if (isSubDirectory(parentPath.toLowerCase(), subPath)) {
                parentPath = parentPath.toLowerCase();
                CrashReporter.getInstance().event("ESP1:").withStackTrace().extra(parentPath + ":" + subPath).send();
            } else {
                CrashReporter.getInstance().event("!!ESP2:").withStackTrace().extra(parentPath + ":" + subPath).send();
                Assert.fail("NOT SUB DIRECTORY");
            }
        }

        // Removes the parent prefix, so "/a" and "/a/b/c" give "/b/c"; with a root parent the sub
        // path is already relative to it and is returned unchanged.
        if (!parentPath.equals(SEPARATOR)) {

            subPath = subPath.substring(parentPath.length(), subPath.length());
            Assert.assertTrue(isNormalized(subPath));
        }
        return subPath;
    }

    public static String[] splitPath(String path) {
        Assert.assertTrue(isNormalized(path));
        // The root gives an empty array; otherwise the leading separator is dropped before
        // splitting, so "/a/b" gives ["a", "b"] with no empty first element.
        if (path.equals(SEPARATOR)) {
            return new String[0];
        } else {
            return path.substring(1).split(SEPARATOR);
        }
    }

    public static String joinStorageRoot(StorageLocation storage, String path) {
        Assert.assertTrue(PathUtils.isNormalized(path));
        // root path 구하기
        final String p = storage.getRootPath();
        String joinedPath;
        // Yields null when the storage has no root and the storage root itself for "/"; otherwise
        // the path is appended, so root "/mnt/x" with "/d" gives "/mnt/x/d".
        if (p == null) {
            joinedPath = null;
        } else if ("/".equals(path)) {
            // final 경로 작성
            joinedPath = p;
        } else {
            joinedPath = p + path;
        }
        return joinedPath;
    }

    /**
     * 주어진 FileInfo에 대해 Storage 위치를 결정하고 그 Storage 기준의 상대 경로를 반환한다.
     */
    public static String getStoragePath(FileEntry f) {

        StorageLocation location = f.getLocation();
        // Storage-analysis entries resolve their location from the location key and always use the
        // root-relative form; local files use the storage found by path prefix; all other entries
        // use their own location. In every case it is the parent folder that is made relative.
        if (StorageLocation.isStorageAnalysis(location)) {
            StorageLocation st = StorageAnalyzer.locationFromKey(f.getLocationKey());
            return toRelativePath(st, f.getParentPath(), true);
        } else if (FileUtils.isLocalFile(f)) {

            StorageLocation actual = getStorageForPath(f.getPath());
            String logicalPath = f.getParentPath();

            return toRelativePath(actual, logicalPath, f.isDirectory());
        } else {
            return toRelativePath(f.getLocation(), f.getParentPath(), f.isDirectory());
        }
    }

    /**
     * StorageLocation 기준으로 상대경로를 구한다.
     *
     * @param relativeToRoot  true이면 항상 root에 대한 상대경로를, 아닌 경우 필요한 경우 short path를 구한다.
     */
    public static String toRelativePath(StorageLocation st, String path, boolean relativeToRoot) {

        // A null path also fails isNormalized, so it is reported and returned here as null.
        if (!PathUtils.isNormalized(path)) {
            CrashReporter.getInstance().event("Broken Path : relativePath").extra(path).send();
            return path;
        }

        if (path == null) {
            return null;
        }
        String storagePath = st.getRootPath();
        if (storagePath == null) {
            return null;
        }

        String relativePath;
        // Library locations get short display paths instead of having a prefix stripped. Their
        // root, the main storage root and the SD card root all map to "/". Any other path becomes
        // its last segment, or, when relativeToRoot is false, its parent's segment plus its own,
        // so "/x/y/z" gives "/y/z".
        if (StorageLocation.isLibrary(st)) {
            if (path.equals(storagePath)) {
                return "/";
            } else if (path.equals(StorageLocation.MAINSTORAGE.getRootPath())
                    || path.equals(StorageLocation.SDCARD.getRootPath())
            ) {
                return "/";
            } else if (relativeToRoot) {
                return "/" + PathUtils.getFileName(path);
            } else {
                return
                        "/" + PathUtils.getFileName(PathUtils.getParentPath(path))
                                + "/" + PathUtils.getFileName(path);
            }
        }

        // With root "/storage/0", the path "/storage/0/DCIM" gives "/DCIM", and a path outside the
        // root is returned unchanged.
        if (path.equals(storagePath)) {
            // 같은 폴더인경우 / 반환
            relativePath = "/";
        } else if (!path.startsWith(storagePath)) {
            // 하부 경로가 아니면 그대로 반환한다.
            relativePath = path;
        } else {
            // With a root of "/storage/0/" the cut starts one character earlier, so
            // "/storage/0/DCIM" still gives "/DCIM".
            if (storagePath.endsWith("/")) {
                // SEPARATOR를 유지한다
                relativePath =
                        path.substring(storagePath.length() - 1);
            } else {
                relativePath =
                        path.substring(storagePath.length());
            }
        }

        return relativePath;
    }

    /**
     * 경로에서 storage를 추출한다.
     */
    public static StorageLocation getStorageForPath(String path) {
        Assert.assertTrue(isNormalized(path));
        // Checked in this order and the first root that prefixes the path wins; null roots are
        // skipped, and any unmatched path falls back to SYSTEM.
        if (StorageLocation.MAINSTORAGE.getRootPath() != null &&
                path.startsWith(StorageLocation.MAINSTORAGE.getRootPath())) {
            return StorageLocation.MAINSTORAGE;
        } else if (StorageLocation.SDCARD.getRootPath() != null &&
                path.startsWith(StorageLocation.SDCARD.getRootPath())) {
            return StorageLocation.SDCARD;
        } else if (StorageLocation.USBMOUNT.getRootPath() != null &&
                path.startsWith(StorageLocation.USBMOUNT.getRootPath())) {
            return StorageLocation.USBMOUNT;
        } else if (StorageLocation.USBVOLUME.getRootPath() != null &&
                path.startsWith(StorageLocation.USBVOLUME.getRootPath())) {
            return StorageLocation.USBVOLUME;
        } else {
            return StorageLocation.SYSTEM;
        }
    }

    public static String getExtension(String name) {
        if (name == null) {
            CrashReporter.getInstance().event("EXTREXT!!!: ").withStackTrace().send();
            return "";
        }
        // Only a dot after the last slash counts, so "a.tar.gz" gives "gz", "dir.d/file" gives ""
        // and ".hidden" gives "hidden".
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        if ((dot >= 0) && (dot > slash)) {
            return name.substring(dot + 1);
        } else {
            return "";
        }

    }

    public static String getExtensionLower(String name) {
        // Release builds accept full paths after reporting them, while debug builds require a bare
        // file name; both lowercase what getExtension returns.
        if (!BuildFlags.isDebugBuild() && !isFileName(name)) {
            CrashReporter.getInstance().event("ENEX:").extra(name).send();
            return getExtension(name).toLowerCase();
        } else {
            Assert.assertTrue(isFileName(name));
            return getExtension(name).toLowerCase();
        }
    }

    public static String stripExtension(String s) {
        Assert.assertTrue(isNormalized(s));
        final int lastSlashIdx = s.lastIndexOf('/');
        final int lastDotIdx = s.lastIndexOf('.');

        // Keeps the directory part and drops only the extension, so "/a/b.txt" gives "/a/b" while
        // "/a.d/b" is unchanged.
        if (lastDotIdx >= 0 && lastDotIdx > lastSlashIdx) {
            return s.substring(0, lastDotIdx);
        }

        return s;
    }

    public static String removeExtension(String s) {
        Assert.assertTrue(isFileName(s));
        // Takes a bare name, so the last dot anywhere counts: "a.tar.gz" gives "a.tar" and
        // ".hidden" gives "".
        final int lastDotIdx = s.lastIndexOf('.');
        if (lastDotIdx >= 0) {
            return s.substring(0, lastDotIdx);
        }

        return s;
    }

    public static String sanitizeFileName(String name) {
        // Empty, "." and ".." map to a fixed placeholder. Any other name keeps its length, with
        // each invalid character replaced by an underscore, so "a:b" becomes "a_b".
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return "(invalid)";
        } else {
            final StringBuilder res = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (isValidFileNameChar(c)) {
                    res.append(c);
                } else {
                    res.append('_');
                }
            }
            return res.toString();
        }
    }

    // control characters and reserved characters are not allowed
    private static boolean isValidFileNameChar(char c) {
        switch (c) {
            case 0x7f:
            case '"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '>':
            case '?':
            case '\\':
            case '|':
                return false;
            default:
                return !(c >= 0 && c <= 0x1f);
        }
    }

}
