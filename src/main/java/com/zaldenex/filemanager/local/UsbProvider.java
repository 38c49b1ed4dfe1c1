/*
 * Serves files on a USB mass storage drive through libaums. File operations resolve a FileEntry
 * path to a UsbFile by searching from the root folder held by the UsbStorageManager singleton, so
 * the drive must first be opened, normally by the background ConnectTask that prepareStorageAccess
 * starts. A lookup that finds nothing gives null from findFile or OtherFileException from
 * getExistingFile. I/O failures pass through toFileException, which also refreshes the attached
 * state. copyFile reuses writeFile by streaming the source back onto the drive, and writeFile
 * flushes the drive after a successful write.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;

import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.CauseWrapperException;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * USB OTG mass storage read through libaums. The drive is the partition UsbStorageManager opened;
 * every path is looked up from its root folder. I/O errors become CauseWrapperException (shown as
 * "USB storage removed"), a missing item OtherFileException.
 */
public class UsbProvider extends AbstractRemoteFileProvider {

    public UsbProvider() {
    }

    /**
     * Opens the first partition of the attached drive in the background. The result carries no
     * extra, so a failure shows the generic connection message.
     */
    private static class ConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {

        /**
         * Used on the worker thread to open the drive through UsbStorageManager.
         */
        Context context;

        /**
         * May be null; every callback use checks for it.
         */
        CloudOperationCallback callback;

        public ConnectTask(Context context, CloudOperationCallback callback) {
            // Raised priority so a pending connect runs ahead of lower-priority background tasks.
            super(Priority.HIGHER);
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground2(Object... params) {
            try {
                // A FileException counts as a failed connect, the same as a false result, so the
                // callback always receives a plain boolean.
                return UsbStorageManager.getInstance().initUsbStorage(context);
            } catch (FileException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onConnecting();
            }
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (callback != null) {
                callback.onResult(connected, null);
            }
        }
    }

    /**
     * An I/O error usually means the drive went away, so the attached state is refreshed first.
     */
    private FileException toFileException(IOException e) {
        e.printStackTrace();
        // Refreshing here, before the error reaches the caller, lets isConnected report false
        // right after a drive is pulled.
        UsbStorageManager.getInstance().updateAttachedState(getContext());
        return new CauseWrapperException(e);
    }

    /**
     * The handle of path, or null when nothing is there.
     */
    private UsbFile findFile(String path) throws FileException {
        UsbFile root = UsbStorageManager.getInstance().getRootFolder();
        if (root == null) {
            // No root means the drive was never opened or has been closed; it is wrapped like an
            // I/O error so callers treat it as removed storage.
            throw new CauseWrapperException(new IOException("USB storage is not open"));
        }
        try {
            // The search starts at the partition root, so paths are relative to the drive, not to
            // any Android mount point.
            return root.search(path);
        } catch (IOException e) {
            throw toFileException(e);
        }
    }

    private UsbFile getExistingFile(String path) throws FileException {
        UsbFile file = findFile(path);
        if (file == null) {
            throw new OtherFileException(path);
        }
        return file;
    }

    @Override
    public boolean isConnected() {
        // Only reflects the manager's state; it does not touch the drive.
        return UsbStorageManager.getInstance().isUsbReady();
    }

    @Override
    public void prepareStorageAccess(Activity activity, android.support.v4.app.Fragment fragment,
            CloudOperationCallback callback) {
        // Returns at once; the callback hears onConnecting before the work and onResult after it.
        new ConnectTask(getContext(), callback).executeSerially();
    }

    /**
     * The drive stays open: USB bookmarks are shown only while it is ready. A new connect or a
     * detach closes it.
     */
    @Override
    public void releaseResources() {
    }

    @Override
    public String getUrl(FileEntry file) {
        // Only entries in the Image category get a URI; every other entry gets null.
        if (!"Image".equals(file.getCategory())) {
            return null;
        }
        return FileUtils.toUri(file);
    }

    @Override
    public InputStream openInputStream(String storageRoot, String path) {
        if (!isConnected()) {
            // Returns null rather than throwing when the drive is not ready.
            return null;
        }
        return openInputStream(path);
    }

    @Override
    public int getOrientation(String storageRoot, String path) {
        return -1;
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        // For a missing path findFile returns null, so the entry is built without a handle instead
        // of raising an error.
        return new UsbEntry(this, path, findFile(path));
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        UsbFile usbDir = getExistingFile(dir.getPath());
        List<FileEntry> list = new ArrayList<FileEntry>();
        try {
            for (UsbFile f : usbDir.listFiles()) {
                // Each child path joins the listed folder's path with the child's name, so it can
                // later be found again by searching from the root.
                list.add(new UsbEntry(this, PathUtils.joinPath(dir.getPath(), f.getName()), f));
            }
        } catch (IOException e) {
            throw toFileException(e);
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        InputStream is = new UsbFileInputStream(getExistingFile(file.getPath()));
        try {
            // A skip of 0 needs no call, so a read from the start does not touch the stream first.
            if (skip != 0) {
                is.skip(skip);
            }
        } catch (IOException e) {
            try {
                // The caller never receives the stream when the skip fails, so it is closed here
                // before the error is thrown.
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            throw toFileException(e);
        }
        return is;
    }

    /**
     * Creates the file in its parent folder, writes the stream into it and flushes the drive.
     */
    @Override
    public void writeFile(FileEntry file, InputStream is, String contentType, long size,
            Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException {
        OutputStream os = null;
        try {
            // This is a JUnit assertion: an existing target raises AssertionFailedError, not a
            // FileException.
            Assert.assertFalse(file.exists());

            UsbFile parent = getExistingFile(file.getParentPath());
            UsbFile usbFile = parent.createFile(file.getName());
            os = new UsbFileOutputStream(usbFile);
            StreamUtils.copyStream(is, os, size, cancel, listener);
            // Closing inside the try lets a close failure surface as a FileException; setting os
            // to null then stops finally from closing it a second time.
            os.close();
            os = null;
        } catch (IOException e) {
            throw toFileException(e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    // The input stream is closed here on success and on failure alike, so callers
                    // such as copyFile must not reuse it.
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when no exception was thrown, so a failed write is never flushed.
        UsbStorageManager.getInstance().flushUsbStorage();
    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            // A missing parent returns false, and any lookup or create error is printed and also
            // returns false, so no exception reaches the caller.
            UsbFile parent = findFile(PathUtils.getParentPath(path));
            if (parent == null) {
                return false;
            }
            parent.createDirectory(PathUtils.getFileName(path));
            return true;
        } catch (FileException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves into the destination folder when it differs, then renames when the name differs.
     */
    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        Assert.assertFalse(dst.exists());
        UsbFile usbFile = getExistingFile(src.getPath());
        try {
            // The size is read before the move so the progress call below can report the whole
            // file as done in one step.
            long size = src.getSize();
            if (!src.getParentPath().equals(dst.getParentPath())) {
                // Moving comes first and renaming second. For example, /a/x.txt to /b/y.txt moves
                // the handle into /b and then sets its name to y.txt.
                usbFile.moveTo(getExistingFile(dst.getParentPath()));
            }
            if (!src.getName().equals(dst.getName())) {
                usbFile.setName(dst.getName());
            }
            if (listener != null) {
                listener.onProgress(size, size);
            }
        } catch (IOException e) {
            throw toFileException(e);
        }
    }

    @Override
    public boolean canWrite(FileEntry file) {
        return true;
    }

    /**
     * libaums has no copy, so the file is read and written back.
     */
    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        // Offset 0 starts reading at the beginning of the file; writeFile closes this stream when
        // it finishes.
        InputStream is = openInputStreamAt(src, 0);
        writeFile(dst, is, src.getMimeType(), src.getSize(), cancel, listener);
    }

    /**
     * libaums deletes a folder with its contents, so a folder that still has entries is refused.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        UsbFile usbFile = getExistingFile(file.getPath());
        try {
            // A folder with one entry gives a list length of 1, so it is refused; an empty folder
            // or a plain file is deleted.
            if (usbFile.isDirectory() && usbFile.list().length > 0) {
                throw new FileException("USB delete failed : has children");
            }
            usbFile.delete();
        } catch (IOException e) {
            throw toFileException(e);
        }
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        try {
            // There is no emptiness check here, so a whole folder is removed in one call, which
            // matches isRecursiveDeleteSupported returning true.
            getExistingFile(file.getPath()).delete();
        } catch (IOException e) {
            throw toFileException(e);
        }
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        return true;
    }

    @Override
    synchronized void listDirectory(FileEntry directory, String filter, boolean listHidden,
            FileListCallback callback, Cancellable cancellable) throws FileException {
        listRecursively(directory, filter, listHidden, callback, cancellable);
    }
}
