/*
 * Represents a file or directory in a media category listing: a LocalFileInfo that carries the
 * category's filename filter, plus optional hidden, lastModified and relativePath values set by
 * its creator. Equality is by absolute path, which lets cached category lists find and remove
 * entries. Child counting applies the category filter and can also exclude dot-names. The static
 * isHiddenMedia decides whether a file counts as hidden media by consulting isInHiddenFolder,
 * which walks the directory chain looking for hidden folders or .nomedia markers and records each
 * verdict in a shared map so later checks skip the file system.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

/**
 * カテゴリーファイルを表すFileEntry
 *
 */
public class CategoryFile extends LocalFileInfo {
    /**
     * When set, hidden and lastModified take the place of the values read from disk.
     */
    private Boolean hidden;
    private Long lastModified;
    /**
     * Set from outside; LibraryFileHelper.findFirstInDirectory resolves it against this directory
     * to reach a sample file without listing the directory.
     */
    private String relativePath;
    private FilenameFilter filter;

    public CategoryFile(LibraryFileHelper fileHelper, File file,
                        FilenameFilter filter, StorageLocation storageLocation) {
        super(fileHelper, file, storageLocation);
        this.filter = filter;
    }

    @Override
    public boolean equals (Object obj) {
        boolean result = false;
        if (obj == null || !(obj instanceof CategoryFile)) {
            result = false;
        } else {
            CategoryFile info = (CategoryFile) obj;
            result = getFile().getAbsolutePath().equals(info.getFile().getAbsolutePath());
        }
        return result;
    }


    public FilenameFilter getFileFilter() {
        return this.filter;
    }

    @Override
    public void scanChildren(boolean detectHidden) {
        // Counts only once: -1 means not yet counted, and a failed listing leaves the count at -1.
        if (getChildCount() == -1) {
            // With detectHidden set, the category filter alone decides, so dot-names are counted;
            // without it, names starting with "." are rejected before the filter runs.
            if (detectHidden) {
                String[] names = file.list(filter);
                setChildCount(names != null ? names.length : -1);
            } else {
                String[] names = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        if (name != null && name.startsWith(".")) {
                            return false;
                        }
                        return filter.accept(file, name);
                    }
                });
                setChildCount(names != null ? names.length : -1);
            }
        }
    }

    @Override
    public boolean isHidden() {
        if (hidden != null) {
            return hidden.booleanValue();
        }
        return super.isHidden();
    }

    @Override
    public Long getLastModified() {
        if (lastModified != null) {
            return lastModified;
        } else {
            return super.getLastModified();
        }
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public static boolean isHiddenMedia(StorageLocation location, File file,
                                        HashMap<String, Boolean> results) {
        // Starts as true, so a file that File.isHidden reports as hidden stays hidden media
        // without further checks.
        boolean result = true;
        String path = file.getAbsolutePath();
        String baseDir = location.getRootPath();
        try {
            if (!file.isHidden()) {
                String relativePath;
                // The relative path normally keeps its leading separator: base
                // "/storage/emulated/0" and path "/storage/emulated/0/DCIM/a.jpg" give
                // "/DCIM/a.jpg", which is why both forms of Android/data are tested below. Paths
                // outside the base are matched against two known prefixes; if neither matches, the
                // path is reported and used whole.
                if (!path.startsWith(baseDir)) {
                    // ルートパスで始まらない場合は既知のパスを試す
                    if (path.startsWith("/sdcard")) {
                        relativePath = path.substring("/sdcard".length());
                    } else if (path.startsWith("/storage/emulated/0")) {
                        relativePath = path.substring("/storage/emulated/0".length());
                    } else {
                        CrashReporter.getInstance().newReport()
                                .message("Invalid Hidden Media Path problem!")
                                .detail((Object) (path + ":" + baseDir))
                                .send();
                        relativePath = path;
                    }
                } else {
                    relativePath = path.substring(baseDir.length());
                }
                // The file is visible unless it lies under Android/data or inside a hidden folder,
                // and isInHiddenFolder is not called for Android/data paths. A hidden candidate
                // whose relative path is in the excluded set still counts as visible.
                if (!relativePath.startsWith("Android/data") &&
                        !relativePath.startsWith(File.separator + "Android/data") &&
                        !isInHiddenFolder(file, results)) {
                    result = false;
                } else if (TaskExecutor.getExcludedPaths().contains(relativePath)) {
                    result = false;
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            CrashReporter.getInstance()
                    .message("IsHidenMedia Path problem!")
                    .detail((Object) (path + ":" + baseDir))
                    .send();
            // A substring failure is reported, and the file is treated as not hidden.
            result = false;
        }
        return result;
    }

    private static boolean isInHiddenFolder(File target, HashMap<String, Boolean> results) {
        // A directory is checked as itself, and a file is checked through its parent directory.
        String path = target.isDirectory() ? target.getAbsolutePath() : target.getParent();
        boolean result = false;
        if (results != null && results.containsKey(path)) {
            // 結果キャッシュで見つかった場合はそれを返す
            result = results.get(path).booleanValue();
        } else  {
            File thispath = new File(path);
            if (new File(path, ".nomedia").exists() || thispath.isHidden()) {
                // 隠しディレクトリ自身またはその下のファイルなので隠しメディア
                results.put(path, true);
                return true;
            } else if (path.equals(File.separator)) {
                // ルートまで来てしまった
                results.put(path, false);
                return false;
            } else {
                // スラッシュで分割
                // /から順に検査
                String[] paths = PathUtils.splitPath(path);
                String upperPath = File.separator;
                for (String p : paths) {
                    upperPath = PathUtils.joinPath(upperPath, p);
                    if (results != null && results.containsKey(upperPath)) {
                        result = results.get(upperPath).booleanValue();
                        if (result) {
                            results.put(path, result);
                            return true;
                        }
                    } else {
                        File upperdir = new File(upperPath);
                        if (new File(upperPath, ".nomedia").exists() || upperdir.isHidden()) {
                            results.put(upperPath, true);
                            results.put(path, true);
                            return true;
                        } else {
                            results.put(upperPath, false);
                        }
                    }
                }
            }
        }
        // Holds the cached value on a direct hit; after a full walk that found no hidden level it
        // is false.
        return result;
    }

}
