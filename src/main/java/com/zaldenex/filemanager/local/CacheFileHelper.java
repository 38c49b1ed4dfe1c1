/*
 * Shows the large files found by a StorageAnalyzer as the root listing of a location and uses
 * ordinary local listing below it. Deleting a file also removes its entry from the analyzer's
 * large-file list and lowers the large-file total, so the analyzer stays consistent without a new
 * analysis.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.OtherFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache File Helper
 */
public class CacheFileHelper extends LocalFileHelper {

    @Override
    public String getUrl(FileEntry file) {
        if (file == null) {
            return null;
        }
        return FileUtils.toUri(file);
    }

    @Override
    public List<FileEntry> listChildren(FileEntry parent) throws FileException {

        List<FileEntry> result;
        if (PathUtils.isRootFile(parent)) {
            // The analyzer is chosen from the parent entry, and analysis runs lazily on first use.
            StorageAnalyzer analyzer = StorageAnalyzer.getInstanceOf(parent);
            if (!analyzer.isAnalyzed()) {
                analyzer.analyze();
            }
            List<StorageAnalyzer.SizeEntry> largeFiles = analyzer.getLargeFiles();
            if (largeFiles == null) {
                throw new OtherFileException();
            }
            // Iterates over a copy, so changes to the analyzer's list during the loop do not
            // disturb it; entries whose file no longer exists are dropped.
            List<StorageAnalyzer.SizeEntry> list = new ArrayList<>(largeFiles);
            result = new ArrayList<>();
            StorageLocation loc = StorageAnalyzer.locationFromKey(parent.getLocationKey());
            for (StorageAnalyzer.SizeEntry entry : list) {
                String path = entry.getPath();
                path = analyzer.toRelativePath(path);
                FileEntry file = new LocalFileInfo(this, new File(path), loc);
                if (file.exists()) {
                    result.add(file);
                }
            }
        } else {
            result = super.listChildren(parent);
        }
        return result;
    }

    @Override
    public void deleteFile(FileEntry file) throws FileException {
        // The size is read before deletion because it is needed afterwards to lower the analyzer's
        // large-file total.
        long size = file.getSize();
        super.deleteFile(file);
        StorageAnalyzer appCache = StorageAnalyzer.getInstance(
                StorageAnalyzer.locationFromKey(getFlags()));
        // Only an analyzed instance, looked up by the location key in the helper's flags, is
        // adjusted, and only the first entry whose relative path equals the deleted path is
        // removed.
        if (appCache.isAnalyzed()) {
            List<StorageAnalyzer.SizeEntry> entries = appCache.getLargeFiles();
            for (int i=0; i<entries.size(); i++) {
                StorageAnalyzer.SizeEntry entry = entries.get(i);
                String entryPath = appCache.toRelativePath(entry.getPath());
                if (entryPath.equals(file.getPath())) {
                    entries.remove(i);
                    appCache.subtractLargeFiles(size);
                    break;
                }
            }
        }
    }

}
