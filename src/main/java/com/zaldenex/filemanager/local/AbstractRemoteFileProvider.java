/*
 * Base for storage providers. It keeps the context, storage location and flags passed to init, and
 * builds recursive listing, cached-file reading and empty-file creation on the abstract operations
 * fromPath, listChildren, openInputStreamAt and writeFile. init must run before the getters return
 * anything but null or 0. listRecursively reports each directory's matching items to the listener
 * and descends depth-first, stopping once the Cancellable says so. openInputStream serves reads
 * from a local copy of the entry, and downloads it first when that copy is not up to date.
 */
package com.zaldenex.filemanager.local;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.FileListCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 파일 작업 구현을 위한 추상 클래스
 *
 */
public abstract class AbstractRemoteFileProvider implements CloudOperations {

    /**
     * Set only by init, like the two fields below, so all three stay at null or 0 until init is
     * called.
     */
    private int flags;

    private Context context;

    private StorageLocation fileManager;

    protected AbstractRemoteFileProvider() {
    }

    abstract void listDirectory(FileEntry entry, String filter, boolean listHidden,
                                FileListCallback listener, Cancellable cancelled) throws FileException;

    public void init(Context context, StorageLocation fileManager, int flags) {
        this.context = context;
        this.fileManager = fileManager;
        this.flags = flags;
    }

    public Context getContext() {
        return this.context;
    }

    public StorageLocation getFileManager() {
        return fileManager;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Providers without a connection (local storage) are always connected.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Only the local provider works through documents (SAF).
     */
    @Override
    public boolean isDocumentSupported() {
        return false;
    }


    void listRecursively(FileEntry entry, String filter, boolean listHidden,
                         FileListCallback listener, Cancellable cancelled) {

        if (cancelled.isCancelled()) {
            return;
        }

        try {


            List<FileEntry> files;

            // Only locations for which StorageLocation.isAvailableFor is true use FileListCache. A
            // cache miss lists the directory and stores the result, so the next call reuses it.
            // Other locations are listed fresh on every call.
            if (StorageLocation.isAvailableFor(entry.getLocation(), entry)) {
                files = FileListCache.getInstance().getList(entry);

                if (files == null) {
                    files = listChildren(entry);
                    FileListCache.getInstance().putList(entry, files);
                }
            } else {
                files = listChildren(entry);
            }

            if (files == null) {
                return;
            }

            final boolean isLocal = FileUtils.isLocalFile(entry);

            // The listener gets only the entries that match the filter. The walk below uses a
            // listing with a null filter, so a directory is entered even when its own name does
            // not match. The hidden rule applies to both listings.
            listener.onItemsLoaded(FileUtils.filterFiles(files, filter, listHidden, isLocal));

            // list recursively
            Iterable<FileEntry> newFiles = FileUtils.filterFiles(files, null, listHidden, isLocal);
            for (FileEntry e : newFiles) {
                if (cancelled.isCancelled()) {
                    return;
                }
                if (e.isDirectory()) {
                    listRecursively(e, filter, listHidden, listener, cancelled);
                }
            }
        } catch (FileException fe) {
            // A FileException on one directory is printed and ends only that call. The caller's
            // loop goes on with the remaining siblings.
            fe.printStackTrace();
        }
    }


    protected InputStream openInputStream(String path) {
        InputStream is = null;
        try {

            FileEntry entry = fromPath(path);


            File cacheFile = entry.getFileObject();

            // The entry's file object serves as the local copy. If it is current, only its
            // modification time is set to now. Otherwise the whole content is streamed from offset
            // 0 into it, with the entry's size passed along. Any exception leaves is null, so
            // callers must handle a null return.
            if (FileUtils.isUpToDate(cacheFile, entry)) {
                cacheFile.setLastModified(System.currentTimeMillis());
            } else {
                StreamUtils.writeStreamToFile(openInputStreamAt(entry, 0L),
                        cacheFile, entry.getSize());
            }

            is = new FileInputStream(cacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    protected boolean createEmptyFile(String path) {

        FileEntry entry;
        try {
            entry = fromPath(path);

            // Returns true only when the entry did not exist and writing a zero-length stream
            // succeeded. An existing entry, a failed write or a failed path lookup all give false.
            if (!entry.exists()) {
                try {
                    writeFile(entry, new ByteArrayInputStream(new byte[0]),
                            entry.getMimeType(), 0L, null, null);
                    return true;
                } catch (FileException | LegacyFileException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        } catch (FileException e1) {
            return false;
        }
    }
}
