/*
 * Static helpers shared by file entries of every location. They build location and media URIs,
 * guess MIME types from extensions with a small override table, sort and filter listings, pick a
 * free name for a copy, and walk local directories to count files and sum sizes. The directory
 * walks use java.io.File and an explicit stack instead of recursion. Problems such as an
 * unnormalized path or a comparator that breaks its contract are sent to the crash reporter, and
 * the method still returns a best-effort result.
 */
package com.zaldenex.filemanager.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.FileException;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import junit.framework.Assert;

public class FileUtils {

    /**
     * Extension-to-MIME overrides, checked before the platform MimeTypeMap. Keys are lowercase and
     * are looked up with the extension exactly as given, so "MKV" misses here and falls through to
     * the platform table.
     */
    private static HashMap<String, String> mimeTypes;

    static {
        mimeTypes = new HashMap<>();
        mimeTypes.put("mkv", "video/x-matroska");
        mimeTypes.put("flv", "video/x-flv");
        mimeTypes.put("m2ts", "video/MP2P");
        mimeTypes.put("mts", "video/MP2P");
    }

    public static String buildLocationUri(StorageLocation location, int rootIndex, String path) {
        if (!PathUtils.isNormalized(path)) {
            CrashReporter.getInstance().setMessage("MAKE LOCATION URI INVALID PATH")
                    .withStackTrace().withSource().addValue("location:" + location.getId() + ",path:" + path).send();
        }
        return location.getId() + "://" + rootIndex + path;
    }

    public static String toUri(FileEntry file) {
        Uri.Builder uri = new Uri.Builder();
        uri.path(file.getPath());
        uri.scheme(file.getLocation().getKey());
        uri.authority(String.valueOf(file.getLocationKey()));
        return uri.build().toString();
    }

    public static String toLocalUri(FileEntry file) {
        // Only LocalFileInfo entries pass the assertion. Scheme "local" and authority "0" are
        // fixed, whatever the entry's own location key is.
        Assert.assertTrue(FileUtils.isLocalFile(file));
        Uri.Builder uri = new Uri.Builder();
        uri.path(file.getPath());
        uri.scheme("local");
        uri.authority(String.valueOf(0));
        return uri.build().toString();
    }

    public static String toMediaUri(FileEntry file) {
        // A non-media location is only reported; the URI is still built. A null location leaves
        // the scheme unset, giving an authority-and-path URI.
        if (!StorageLocation.isMediaLibrary(file.getLocation())) {
            if (file.getLocation() != null) {
                CrashReporter.getInstance().withStackTrace()
                        .setTag("NO MEDIA FILE INFO?").withSource().addValue(file.getLocation().getId()).send();
            } else {
                CrashReporter.getInstance().withStackTrace()
                        .setTag("NO MEDIA FILE INFO?").withSource().addValue("null").send();
            }
        }
        Uri.Builder uri = new Uri.Builder();
        uri.path(file.getPath());
        if (file.getLocation() != null) {
            uri.scheme(file.getLocation().getPreferenceKey());
        }
        uri.authority(String.valueOf(file.getLocationKey()));
        return uri.build().toString();
    }

    // 키가 디렉토리인지 확인
    public static boolean isDirectoryKey(String key) {
        // Key must not be null.
        return key.startsWith("dir_");
    }

    // 확장명에 따른 미디어 타입을 안드로이드 MimeTypeMap에서 가져옵니다.
    // 좀더 상세한 정보를 위해 추가적인 확장명을 추가해 둡니다.
    public static String getMimeTypeFromExtension2(String extension) {
        String mimeType = null;

        // The override table is checked first with the extension as given, then the platform map
        // with it lowercased. The extension must be non-null unless it hits the table, since
        // toLowerCase is called on it.
        mimeType = mimeTypes.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        return mimeType;
    }

    // 파일의 미디어 타입을 파일의 확장명으로 부터 추정해 냅니다.
    public static String getMimeTypeFromPath(String path) {
        // The extension comes from the last path segment only, so dots in directory names do not
        // affect it.
        String extension = PathUtils.getExtension(PathUtils.getFileName(path));
        return getMimeTypeFromExtension2(extension);
    }

    public static String resolveMimeType(FileEntry file, String defaultType) {
        String mimeType = defaultType;
        // Directories always get "application/x-directory". Files keep defaultType when the
        // extension is null or unknown to both tables.
        if (file.isDirectory()) {
            mimeType = "application/x-directory";
        } else {
            String extension = file.getExtension();
            if (extension != null) {
                String tmpMimeType = getMimeTypeFromExtension2(extension);
                if (tmpMimeType != null) {
                    mimeType = tmpMimeType;
                }
            }
        }
        return mimeType;
    }

    // 정렬 순서에 따라 정렬합니다. 폴더를 구분하면 디렉토리가 먼저 옵니다.
    public static List<FileEntry> sortFiles(List<FileEntry> files, SortOrder order) {
        if (files == null) {
            return null;
        }
        // With no order the caller's own list is returned; every other non-null path returns a new
        // list.
        if (order == null) {
            return files;
        }

        // A null comparator means the lists are only split or copied, not sorted.
        Comparator<FileEntry> comparator = order.getComparator();

        if (order.isSeparateFolders()) {
            // Directories and files are sorted separately, then concatenated with all directories
            // first.
            List<FileEntry> dirs = new ArrayList<>();
            List<FileEntry> ffiles = new ArrayList<>();

            for (FileEntry file : files) {
                if (file.isDirectory()) {
                    dirs.add(file);
                } else {
                    ffiles.add(file);
                }
            }

            List<FileEntry> result = new ArrayList<>();
            if (comparator != null) {
                try {
                    Collections.sort(dirs, comparator);
                    Collections.sort(ffiles, comparator);
                } catch (IllegalArgumentException e) {
                    if (files.size() > 0) {
                        FileEntry file = files.get(0);
                        CrashReporter.getInstance().setTag("FUSORT1!!!:").withStackTrace().addThrowable(e)
                                .addValue(file.getLocation().getId()
                                        + ":" + comparator.getClass().getName()
                                        + ":" + e.getMessage()).send();
                    } else {
                        CrashReporter.getInstance().setTag("FUSORT2!!!:")
                                .addValue(comparator.getClass().getName() + ":" + e.getMessage()).send();
                    }
                }
            }
            result.addAll(dirs);
            result.addAll(ffiles);
            return result;
        } else {
            // 폴더를 구분하지 않고 정렬
            List<FileEntry> allfiles = new ArrayList<>(files);
            if (comparator != null) {
                try {
                    Collections.sort(allfiles, comparator);
                } catch (IllegalArgumentException e) {
                    CrashReporter.getInstance().setTag("FUSORT3!!!:")
                            .addValue(comparator.getClass().getName() + ":" + e.getMessage()).send();
                }
            }


            return allfiles;
        }
    }

    // 복사본을 생성할때 사용한다.
    // 이름이 이미 있으면 " (2)", " (3)" ... 을 붙인다.
    public static FileEntry createCopyFile(Context context, FileSystem fs, FileEntry file) throws FileException {
        String path = file.getParentPath();
        String filename = file.getName();
        String basename ="";
        String ext = "";

        // The split is at the last dot. "a.tar.gz" gives base "a.tar" and ext ".gz", while
        // ".bashrc" gives an empty base and ext ".bashrc".
        int extIdx = filename.lastIndexOf('.');;
        if (extIdx >= 0) {
            basename = filename.substring(0, extIdx);
            ext = filename.substring(extIdx);
        } else {
            basename = filename;
            ext = "";
        }

        String copyPostfix = context.getString(R.string.copy_postfix);
        String copyFilename = basename + copyPostfix;
        // For "report.txt" the candidates are "report" + postfix + ".txt", then "report" + postfix
        // + " (2).txt", " (3)" and so on. The first that does not exist is returned but not
        // created.
        FileEntry copyFile = fs.getEntry(PathUtils.joinPath(path, copyFilename + ext));

        int n = 2;
        // Each attempt is a fresh getEntry lookup, and the loop ends only when the file system
        // reports a free name.
        while (copyFile.exists()) {
            copyFile = fs.getEntry(PathUtils.joinPath(path, copyFilename + " (" +  n + ")" + ext));
            n++;
        }

        return copyFile;
    }

    // StorageLocation과 루트인덱스가 같은지 검사합니다. 로컬 파일끼리는 위치도 비교합니다.
    public static boolean isSameFile(FileEntry file1, FileEntry file2) {
        if (isLocalFile(file1) && isLocalFile(file2)) {
            // Compares location references and location keys only, not paths, so any two entries
            // in the same location and key match. Local files must also share the same storage
            // location reference.
            return file1.getLocation() == file2.getLocation()
                    && file1.getLocationKey() == file2.getLocationKey()
                    && ((LocalFileInfo)file1).getStorageLocation() == ((LocalFileInfo)file2).getStorageLocation();
        } else {
            return file1.getLocation() == file2.getLocation()
                    && file1.getLocationKey() == file2.getLocationKey();
        }
    }

    // 로컬 파일인지 검사함
    public static boolean isLocalFile(FileEntry finfo) {
        return finfo instanceof LocalFileInfo;
    }

    // 모든 파일이 로컬 파일인지 검사함
    public static boolean allLocalFiles(List<FileEntry> files) {
        // An empty list returns true.
        for (FileEntry file : files) {
            if (!(FileUtils.isLocalFile(file))) {
                return false;
            }
        }
        return true;
    }

    // MIME 타입에서 주요 타입만 반환한다. (예 : image, text, audio, video 등)
    private static String getMimeMajorType(String mimetype) {
        // "text/plain" gives "text"; a string without a slash is returned whole.
        if (mimetype.contains("/")) {
            return mimetype.substring(0, mimetype.indexOf('/'));
        } else {
            return mimetype;
        }
    }

    // 하나라도 디렉토리가 포함되어 있다면 TRUE를 반환한다.
    public static boolean containsDirectory(List<FileEntry> files) {
        // An empty list returns false.
        for (FileEntry file : files) {
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    // 리스트에 포함된 모든 파일들의 MIME 타입이 여러가지라면 모든 파일을 지정할 수 있는 MIME 타입을 반환한다.
    // 모든 파일의 타입이 같을 경우 해당 MIME 타입을 반환한다.
    public static String getCommonMimeType(List<FileEntry> files) {
        String type = null;
        for (FileEntry file : files) {
            String mime = file.getMimeType();
            // Any entry with a null or empty MIME type forces the generic type at once.
            if (TextUtils.isEmpty(mime)) {
                return "application/octet-stream";
            }
            if (type != null) {
                if (!type.equals(mime)) {
                    String major1 = getMimeMajorType(type);
                    String major2 = getMimeMajorType(mime);
                    if (major1.equals(major2)) {
                        mime = major1 + "/*";
                    } else {
                        return "application/octet-stream";
                    }
                }
            }
            type = mime;
        }
        // An empty list falls back to the generic type.
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

    // 파일 리스트를 다음 순서로 필터링한다.
    // 1. 검색 텍스트로 필터링
    // 2. 숨김 파일 제외
    // 3. 리사이클빈, .android_secure 제외
    @SuppressLint("DefaultLocale")
    public static List<FileEntry> filterFiles(List<FileEntry> files, String query, boolean showHidden, boolean hideSystemFiles) {
        if (files == null) {
            return null;
        }
        List<FileEntry> filteredFiles = new ArrayList<>();
        for (FileEntry file : files) {
            // Case-insensitive substring match on the name; a null or empty query keeps every
            // entry.
            if (!TextUtils.isEmpty(query)) {
                if (!file.getName().toLowerCase().contains(query.toLowerCase())) {
                    continue;
                }
            }
            // Non-hidden entries always pass. Hidden ones need showHidden, and when
            // hideSystemFiles is also set, they are dropped if they are in the recycle bin or
            // named ".android_secure".
            if (!file.isHidden()) {
                filteredFiles.add(file);
                continue;
            }

            // 파일이 숨김일 경우

            if (!showHidden) {
                continue;
            }

            if (!hideSystemFiles) {
                filteredFiles.add(file);
                continue;
            }

            if (RecycleBinFileSystem.isInRecycleBin(file)) {
                continue;
            }

            if (".android_secure".equals(file.getName())) {
                continue;
            }

            filteredFiles.add(file);
        }
        return filteredFiles;
    }

    // 캐시폴더에있는 파일의 크기가 다르거나 최종 변경 시간이 리모트 파일의 최종 변경시간보다 작으면 최신이 아님.
    public static boolean isUpToDate(File cacheFile, FileEntry remoteFile) {
        // Strictly greater, so equal timestamps count as stale. The remote last-modified value is
        // unboxed, so it must be non-null.
        return cacheFile.exists()
                && cacheFile.length() == remoteFile.getSize()
                && cacheFile.lastModified() > remoteFile.getLastModified();
    }

    // 파일의 갯수를 세서 반환한다.
    public static int countFiles(File file, FilenameFilter filter) {
        // A non-directory counts as 1 even if hidden or rejected by the filter.
        if (!file.isDirectory()) {
            return 1;
        }
         // Depth-first walk with an explicit stack. Names starting with "." are skipped, so hidden
         // directories are never entered. Directories themselves are not counted, and the filter
         // also decides which subdirectories are descended.
         Stack<File> dirs = new Stack<>();
        dirs.push(file);

        int count = 0;
        while (dirs.size() > 0) {
            File dir = dirs.pop();
            File[] files = dir.listFiles(filter);
            // listFiles returns null for unreadable directories or on I/O errors; those are
            // skipped silently.
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        dirs.push(f);
                    }  else {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // 파일의 전체크기
    public static long getTotalFileSize(File file, FilenameFilter filter) {
        // Same walk rules as countFiles. A plain file returns its length even when hidden or
        // filtered out.
        if (!file.isDirectory()) {
            return file.length();
        }
        Stack<File> dirs = new Stack<>();
        dirs.push(file);

        long size = 0L;
        while (dirs.size() > 0) {
            File dir = dirs.pop();
            File[] files = dir.listFiles(filter);
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        dirs.push(f);
                    }  else {
                        size += f.length();
                    }
                }
            }
        }
        return size;
    }

    // 디렉토리가 쓰기 가능한지 검사함
    public static boolean isDirWritable(String path) {
        // Writability is tested by creating and deleting a marker file. The result is true only if
        // the delete succeeds, and any exception such as IOException or SecurityException gives
        // false.
        File testFile = new File(path, ".filemanger_wite_test");
        try {
            testFile.createNewFile();
            return testFile.delete();
        } catch (Exception e ) {
            return false;
        }
    }

    public static int getPathDepth(FileEntry entry) {
        String path = PathUtils.toRelativePath(entry.getLocation(), entry.getPath(), entry.isDirectory());
        // Depth is the slash count minus one. A relative path "/a/b" gives 1, "/a" gives 0, and a
        // null path gives -1.
        int depth = -1;
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/') {
                    depth++;
                }
            }
        }
        return depth;
    }


    public static String toSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String toShortSizeString(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    public static int getDiskUsagePercent(String path) {
        File file = new File(path);
        // A total of 100 with 25 usable gives 75. getTotalSpace returns 0 when the path names no
        // partition, and that case yields -1.
        long total = file.getTotalSpace();
        long free = file.getUsableSpace();
        long used = total - free;

        if (total != 0) {
            return (int)(used * 100 / total);
        } else {
            return -1;
        }
    }


}
