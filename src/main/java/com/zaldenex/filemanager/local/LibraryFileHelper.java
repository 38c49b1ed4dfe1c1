/*
 * Serves category views of local storage, such as images or audio. Each entry is a CategoryFile
 * carrying the filename filter for the helper's category, which is derived lazily from its storage
 * location. The root listing waits for a background load task and returns the list held in
 * FileListCache, while deeper levels list a directory through the category filter. Deleting or
 * renaming also patches that cached root list so it matches the disk. For directory URLs, opening
 * a stream or reading orientation uses a representative file from inside the directory.
 */
package com.zaldenex.filemanager.local;

import android.annotation.SuppressLint;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.thumbnail.UriImageLoader;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.core.Cancellable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

/**
 * ライブラリファイルヘルパー
 */
public class LibraryFileHelper extends LocalFileHelper {

    private String category;

    private final static Logger logger2 = Logger.getLogger("FileManager.LibraryFileHelper");

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    /**
     * Computed once from getFileManager() and kept. It is the key into filters, so a category name
     * with no entry yields a null filter.
     */
    public String getCategory() {
        if (category == null) {
            category = FileTypes.getCategoryName(getFileManager());
        }
        return category;
    }

    /**
     * One shared filter per category name, built once in the static block and reused by every
     * helper instance.
     */
    private static final Map<String, FilenameFilter> filters
            = new HashMap<>();

    static {
        filters.put("Image", new CategoryFilter("Image"));
        filters.put("Video", new CategoryFilter("Video"));
        filters.put("Audio", new CategoryFilter("Audio"));
        filters.put("Text", new CategoryFilter("Text"));
        filters.put("Presentation", new CategoryFilter("Presentation"));
        filters.put("Spreadsheet", new CategoryFilter("Spreadsheet"));
        filters.put("Archive", new CategoryFilter("Archive"));
        filters.put("Document", new CategoryFilter("Document"));
    }


    @Override
    public FileEntry fromPath(String path) {
        // Entries built from a bare path carry no storage location.
        return new CategoryFile(this, new File(path), filters.get(getCategory()), null);
    }

    public FileEntry createFile(File root, StorageLocation loc) {
        return new CategoryFile(this, root, filters.get(getCategory()), loc);
    }

    /**
     * ファイルを削除する
     *
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {

        // A directory with no files matching the category is taken out of the cached root list
        // before deletion. The cached list is copied, changed and stored back through putList,
        // never edited in place, and removal matches by CategoryFile.equals, that is, by absolute
        // path.
        if (file.isDirectory()) {
            List<FileEntry> children = listChildren(file);
            if (children.size() == 0) {
                // 空のディレクトリはルートの一覧キャッシュからも削除する
                FileEntry root = fromPath(getFileManager().getRootPath());
                List<FileEntry> list = FileListCache.getInstance().getList(root);
                if (list != null) {
                    List<FileEntry> nlist = new ArrayList<>(list);
                    boolean res = nlist.remove(file);
                    if (res) {
                        FileListCache.getInstance().putList(root, nlist);
                    }
                }
            }
        }
        super.deleteFile(file);
    }

    @Override
    public void renameFile(FileEntry sourceFile, FileEntry targetFile, Cancellable cancellable,
                    ProgressListener listener) throws FileException {
        super.renameFile(sourceFile, targetFile, cancellable, listener);
        // Only renames within one directory are mirrored in the cache: the old entry is swapped
        // for a fresh entry at the target path, again through a copy stored back with putList.
        if (sourceFile.getParentPath().equals(targetFile.getParentPath())) {
            // 同じディレクトリ内の名前変更ならルートの一覧キャッシュを更新する
            FileEntry root = fromPath(getFileManager().getRootPath());
            List<FileEntry> list = FileListCache.getInstance().getList(root);
            if (list != null && list.contains(sourceFile)) {
                List<FileEntry> nlist = new ArrayList<>(list);
                nlist.remove(sourceFile);
                nlist.add(fromPath(targetFile.getPath()));
                FileListCache.getInstance().putList(root, nlist);
            }
        }
    }

    @Override
    public List<FileEntry> listChildren(FileEntry parent) {

        // The cast requires every parent passed here to be a CategoryFile.
        CategoryFile parentFile = (CategoryFile) parent;

        List<FileEntry> result = new ArrayList<>();

        if (PathUtils.isRootFile(parent)) {
            try {
                // Blocks until the load task has finished, then returns the cached list for this
                // root. On interruption the interrupt flag is restored, and after either exception
                // the empty list created above is returned.
                TaskExecutor.getLoadTask(getContext(), null).get2();
                result = FileListCache.getInstance().getList(parent);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            StorageLocation location = ((CategoryFile) parent).getStorageLocation();
            // Children inherit the parent's filter and storage location; a null or empty listing
            // gives an empty result.
            File[] files = parentFile.getFile().listFiles(parentFile.getFileFilter());
            if (files != null && files.length > 0) {
                for (File file : files) {
                    FileEntry fineinfo = new CategoryFile(this,
                            file , parentFile.getFileFilter(), location);
                    result.add(fineinfo);
                }
            }

        }

        return result;
    }

    static class CategoryFilter implements FilenameFilter {

        String category;
        public CategoryFilter(String category) {
            this.category = category;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public boolean accept(File directory, String filename) {
            // Names rejected by PathUtils.isFileName are excluded before the extension is matched
            // against the category.
            if (!PathUtils.isFileName(filename))
                return false;

            return FileTypes.isExtensionInCategory(PathUtils.getExtension(filename), category);
        }
    }

    @Override
    public String getUrl(FileEntry file) {
        if (!StorageLocation.isMediaLibrary(getFileManager())) {
            // メディアライブラリ以外はnullを返す
            return null;
        }

        if (file.isDirectory()) {
            return FileUtils.toMediaUri(file);
        } else {
            return FileUtils.toUri(file);
        }
    }

    @Override
    public InputStream openInputStream(String url, String path) {
        // For a directory URL the stream comes from a representative file in the directory. The
        // cached entry is preferred, since it may carry a relativePath that avoids a listing, and
        // a fresh entry is built only when the cache has none. An empty directory yields a blank
        // stream rather than null.
        if (url != null && FileUtils.isDirectoryKey(url)) {
            // メディア用URLの場合はディレクトリ内の最初のファイルを開く
            CategoryFile file = openBufferedFile(path);

            FileEntry info;
            if (file == null) {
                // キャッシュにない場合はパスから作成する
                CategoryFile fi = (CategoryFile) fromPath(path);

                info = getFirstFile(fi);

            } else  {
                info = getFirstFile(file);
            }

            if (info != null) {
                return super.openInputStream(url, info.getPath());
            } else {
                // ディレクトリにファイルがない場合は空のストリームを返す
                return UriImageLoader.blankStream();
            }
        } else {
            return super.openInputStream(url, path);
        }

    }

    @Override
    public int getOrientation(String url, String path) {
        // Works like openInputStream: orientation is read from the directory's representative
        // file, and 0 is returned when there is none.
        if (url != null && FileUtils.isDirectoryKey(url)) {
            // メディア用URLの場合はディレクトリ内の最初のファイルを使う

            CategoryFile file = openBufferedFile(path);

            FileEntry info;
            if (file == null) {
                // キャッシュにない場合はパスから作成する
                CategoryFile fi = (CategoryFile) fromPath(path);

                info = getFirstFile(fi);

            } else  {
                info = getFirstFile(file);
            }

            if (info != null) {
                return super.getOrientation(url, info.getPath());
            }
            return 0;
        }
        return super.getOrientation(url, path);

    }

    /**
     * Searches the cached root list linearly for an exact path match and returns null when nothing
     * matches. The cache must already hold a list for the root, because the result of getList is
     * iterated directly.
     */
    private CategoryFile openBufferedFile(String path) {
        CategoryFile dbFile = null;
        CategoryFile rootDir = (CategoryFile) fromPath(getFileManager().getRootPath());
        for (FileEntry info : FileListCache.getInstance().getList(rootDir)) {
            if (info.getPath().equals(path)) {
                dbFile = (CategoryFile) info;
                break;
            }
        }
        return dbFile;
    }

    public FileEntry getFirstFile(FileEntry info) {
        FileEntry firstInfo = findFirstInDirectory(info);
        StorageLocation location = getFileManager();

        // For audio, the first file counts only if openAudioArt returns a stream for it. That
        // stream is closed at once and serves only as a probe; otherwise the first image in the
        // directory is used, which may be null.
        if (location == StorageLocation.AUDIO && firstInfo != null) {
            InputStream in = openAudioArt(firstInfo.getPath());
            if (in == null) {
                // ストリームが開けない場合は画像ファイルを探す
                firstInfo = findFirstImage(info);
            } else {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return firstInfo;
    }

    /**
     * ディレクトリ内の最初のファイルを返す
     */
    private FileEntry findFirstInDirectory(FileEntry parentInfo) {

        FilenameFilter filter = filters.get(getCategory());

        CategoryFile file = (CategoryFile) parentInfo;

        String relativePath = ((CategoryFile) parentInfo).getRelativePath();
        StorageLocation location = ((CategoryFile) parentInfo).getStorageLocation();

        // A stored relativePath that still exists on disk is used directly, which avoids a
        // directory listing.
        if (relativePath != null) {
            File sampleFile = new File(file.getFile(), relativePath);
            if (sampleFile.exists()) {
                return new CategoryFile(this, sampleFile, filter, location);
            }
        }

        logger2.fine("WARN : GetFirstFileInfoFromDirectory ListFiles");
        File[] list = ((CategoryFile) parentInfo).getFile().listFiles(filter);
        List<FileEntry> infoList = new ArrayList<>();
        for (File f : list != null ? list : new File[0]) {
            infoList.add(new CategoryFile(this, f, filter, location));
        }
        // Otherwise all matching files are listed, sorted with the DateDown order, and the first
        // is taken; the result is null when nothing matches.
        List<FileEntry> files = FileUtils.sortFiles(infoList, SortOrder.getByName("DateDown"));
        FileEntry firstFile = null;
        if (files != null && files.size() > 0) {
            // 最初のファイルを選択
            firstFile = files.get(0);
        }

        return firstFile;
    }

    private FileEntry findFirstImage(FileEntry parentInfo) {

        FilenameFilter filter = filters.get("Image");

        // Takes the first image in the order listFiles returns, which File does not guarantee to
        // be sorted.
        File[] list = ((CategoryFile) parentInfo).getFile().listFiles(filter);

        FileEntry firstFile = null;
        if (list != null && list.length > 0) {
            firstFile = new CategoryFile(this, list[0], filter, ((CategoryFile) parentInfo).getStorageLocation());
        }

        return firstFile;
    }
}
