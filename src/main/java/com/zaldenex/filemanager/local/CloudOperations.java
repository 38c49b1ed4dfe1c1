package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;

import java.io.InputStream;
import java.util.List;

/**
 * The operations of one storage back end (a provider). AbstractRemoteFileProvider implements it,
 * and FileSystem calls it.
 */
public interface CloudOperations {

    /**
     * Reports the steps of prepareStorageAccess: onConnecting when it starts, then onResult.
     * result is the provider's extra, e.g. the start path after a login, a message, or an Intent
     * to start. (Not named onStart: fragments implement this, and Fragment.onStart is their
     * lifecycle method.)
     */
    interface CloudOperationCallback {
        void onConnecting();

        void onResult(boolean ok, Object result);
    }

    /**
     * path → entry. The entry may not exist.
     */
    FileEntry fromPath(String path) throws FileException;

    List<FileEntry> listChildren(FileEntry dir) throws FileException;

    InputStream openInputStreamAt(FileEntry file, long skip) throws FileException;

    /**
     * Writes the stream into file, which must not exist yet, and closes the stream.
     */
    void writeFile(FileEntry file, InputStream is, String contentType, long size,
                   Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException;

    /**
     * The image loader URI of the thumbnail, or null if there is none.
     */
    String getUrl(FileEntry file);

    /**
     * The thumbnail stream of a getUrl URI (its scheme and path).
     */
    InputStream openInputStream(String scheme, String path);

    /**
     * The EXIF orientation of an image, -1 if not known.
     */
    int getOrientation(String scheme, String path);

    boolean createFile(String path);

    boolean makeDirectory(String path);

    /**
     * Move (rename) within this provider. dst must not exist.
     */
    void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException;

    /**
     * Copy within this provider. dst must not exist.
     */
    void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException;

    /**
     * Deletes a file or an empty directory.
     */
    void deleteFile(FileEntry file) throws FileException;

    void deleteRecursively(FileEntry file) throws FileException;

    boolean isRecursiveDeleteSupported();

    /**
     * Whether file can be moved by renameFile.
     */
    boolean canWrite(FileEntry file);

    boolean isDocumentSupported();

    void prepareStorageAccess(Activity activity, Fragment fragment, CloudOperationCallback callback);

    void releaseResources();

    boolean isConnected();
}
