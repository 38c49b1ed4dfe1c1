/*
 * Lists the large directories found by a StorageAnalyzer as the root of a location and uses
 * ordinary local listing below it. Entries made from a path carry no storage location. After a
 * delete, the matching entry is removed from the analyzer's large-directory list, but unlike the
 * archive and large-file helpers, no size total is adjusted.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.OtherFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManagedFileHelper extends LocalFileHelper {

    @Override
    public String getUrl(FileEntry file) {
        if (file == null) {
            return null;
        }
        return FileUtils.toUri(file);
    }

    @Override
    public FileEntry fromPath(String path) {
        return new LocalFileInfo(this, new File(path), null);
    }

    @Override
    public List<FileEntry> listChildren(FileEntry parent) throws FileException {

        List<FileEntry> result;
        if (PathUtils.isRootFile(parent)) {
            StorageAnalyzer analyzer = StorageAnalyzer.getInstanceOf(parent);
            // Analysis runs lazily on the first root listing, and a null result list is reported
            // as OtherFileException.
            if (!analyzer.isAnalyzed()) {
                analyzer.analyze();
            }
            List<StorageAnalyzer.SizeEntry> list = analyzer.getLargeDirectories();
            if (list == null) {
                throw new OtherFileException();
            }
            result = new ArrayList<>();
            for (StorageAnalyzer.SizeEntry entry : list) {
                String path = entry.getPath();
                path = analyzer.toRelativePath(path);
                FileEntry file = fromPath(path);
                result.add(file);
            }
        } else {
            result = super.listChildren(parent);
        }
        return result;
    }

    @Override
    public void deleteFile(FileEntry file) throws FileException {
        super.deleteFile(file);
        StorageAnalyzer cache = StorageAnalyzer.getInstance(
                StorageAnalyzer.locationFromKey(getFlags()));
        // The analyzer is looked up by the location key in the helper's flags, and only the first
        // entry whose relative path equals the deleted path is removed.
        if (cache.isAnalyzed()) {
            List<StorageAnalyzer.SizeEntry> entries = cache.getLargeDirectories();
            for (int i=0; i<entries.size(); i++) {
                StorageAnalyzer.SizeEntry entry = entries.get(i);
                String entryPath = cache.toRelativePath(entry.getPath());
                if (entryPath.equals(file.getPath())) {
                    entries.remove(i);
                    break;
                }
            }
        }
    }

}
