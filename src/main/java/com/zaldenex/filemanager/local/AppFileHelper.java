/*
 * Presents app archive folders as a browsable location: at the root it lists the archive entries
 * found by a StorageAnalyzer, and below the root it uses ordinary local listing. init must run
 * first, because it resolves appLocation from the helper's flags and fetches the matching analyzer
 * that getUrl, listChildren and deleteFile all read. Archive directories get an app-scheme URL
 * built from their package name, and every other entry gets a plain file URI. Deleting an archive
 * directory also drops its analyzer entry and subtracts its size, so the analyzer's totals stay in
 * step without a fresh scan.
 */
package com.zaldenex.filemanager.local;

import android.content.Context;
import android.net.Uri;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.OtherFileException;

import java.util.ArrayList;
import java.util.List;

/**
 * App File Helper
 */
public class AppFileHelper extends LocalFileHelper {

    StorageLocation appLocation;
    StorageAnalyzer appCache;

    /**
     * Resolves the location from the entry's own location key rather than from appLocation, so it
     * works without an initialised helper.
     */
    public static boolean isAppCacheFile(FileEntry file) {
        StorageLocation loc = StorageAnalyzer.locationFromKey(file.getLocationKey());
        String relPath = PathUtils.toRelativePath(loc, file.getPath(), true);
        return AppFileProvider.isArchiveFolder(relPath);
    }

    @Override
    public void init(Context context, StorageLocation location, int permissions) {
        super.init(context, location, permissions);
        appLocation = StorageAnalyzer.locationFromKey(getFlags());
        appCache = StorageAnalyzer.getInstance(appLocation);
    }

    @Override
    public String getUrl(FileEntry file) {
        if (file == null) {
            return null;
        } else if (file.isDirectory() && isInAppCache(file)) {
            // app directory
            String relpath = AppFileProvider.getPackageName(
                    PathUtils.toRelativePath(appLocation, file.getPath(), true));

            // Builds a URL of the form <APP key>://app/<package>, where the package comes from the
            // directory's path relative to appLocation.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(StorageLocation.APP.getKey());
            builder.authority("app");
            builder.path("/" + relpath);

            String url = builder.build().toString();
            return url;
        }
        return FileUtils.toUri(file);
    }


    @Override
    public List<FileEntry> listChildren(FileEntry parent) throws FileException {
        List<FileEntry> result;
        if (PathUtils.isRootFile(parent)) {
            // Analysis runs lazily on the first root listing, and later calls reuse the stored
            // results.
            if (!appCache.isAnalyzed()) {
                appCache.analyze();
            }
            List<StorageAnalyzer.SizeEntry> list = appCache.getArchives();
            if (list == null) {
                throw new OtherFileException();
            }
            result = new ArrayList<>();
            for (StorageAnalyzer.SizeEntry entry : list) {
                // Archives with a size of zero are left out of the root list.
                if (entry.getSize() == 0L) continue;
                String path = entry.getPath();
                path = appCache.toRelativePath(path);
                FileEntry file = fromPath(path);
                result.add(file);
            }
        } else {
            result = super.listChildren(parent);
        }
        return result;
    }

    boolean isInAppCache(FileEntry info){
        String relpath = PathUtils.toRelativePath(appLocation, info.getPath(), true);
        return AppFileProvider.isArchiveFolder(relpath);
    }

    @Override
    public void deleteFile(FileEntry file) throws FileException {
        boolean isDirectory = file.isDirectory();
        boolean isInApp = isDirectory && isInAppCache(file);
        List<StorageAnalyzer.SizeEntry> entries = appCache.getArchives();
        long size = 0L;
        // The size is looked up before deletion, and only when analysis has finished, because the
        // entry itself is removed afterwards.
        if (isInApp && appCache.isAnalyzed()) {
            for (int i=0; i<entries.size(); i++) {
                StorageAnalyzer.SizeEntry entry = entries.get(i);
                String entryPath = appCache.toRelativePath(entry.getPath());
                if (entryPath.equals(file.getPath())) {
                    size = entry.getSize();
                    break;
                }
            }
        }
        // If the delete throws, the analyzer entry and its counted total are left unchanged.
        super.deleteFile(file);
        if (isInApp && appCache.isAnalyzed()) {
            for (int i=0; i<entries.size(); i++) {
                StorageAnalyzer.SizeEntry entry = entries.get(i);
                String entryPath = appCache.toRelativePath(entry.getPath());
                if (entryPath.equals(file.getPath())) {
                    entries.remove(i);
                    appCache.subtractCounted(size);
                    break;
                }
            }
        }
    }
}
