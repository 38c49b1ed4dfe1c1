package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The facade over one provider that the rest of the app works with. FileSystemRegistry keeps one
 * per (location, key). Users acquire it for as long as they work with it and release it after;
 * when the last user releases it, the provider's resources (connection, archive) are freed.
 */
public class FileSystem {

    private final Context context;

    private final AbstractRemoteFileProvider provider;

    private int retainCount;

    private boolean connecting;

    // The arguments of the last connect, so that refresh can connect again. Weak, because this
    // object lives as long as the process.
    private WeakReference<Activity> connectActivity;
    private WeakReference<Fragment> connectFragment;
    private WeakReference<CloudOperations.CloudOperationCallback> connectCallback;

    public FileSystem(Context context, AbstractRemoteFileProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public synchronized void acquire() {
        retainCount++;
    }

    /**
     * Sends the media scans queued by a local provider, and frees the provider's resources when
     * the last user is gone.
     */
    public synchronized void release() {
        retainCount--;
        if (provider instanceof LocalFileHelper) {
            ((LocalFileHelper) provider).startScanService();
        }
        if (retainCount == 0) {
            provider.releaseResources();
        }
    }

    public synchronized int getRetainCount() {
        return retainCount;
    }

    public AbstractRemoteFileProvider getHelper() {
        return provider;
    }

    public Context getContext() {
        return context;
    }

    public StorageLocation getLocation() {
        return provider.getFileManager();
    }

    public int getLocationKey() {
        return provider.getFlags();
    }

    public boolean isRecycleBin() {
        return getLocation() == StorageLocation.RECYCLE_BIN;
    }

    public String getDebugInfo() {
        return getLocation().getId() + ":" + getLocationKey() + ":" + getRetainCount() + ":"
                + provider.getClass().getSimpleName() + ":" + provider.isConnected();
    }

    /**
     * No disk or network access for local providers: the entry may not exist.
     */
    public FileEntry getEntry(String path) throws FileException {
        return provider.fromPath(path);
    }

    /**
     * Lists a directory. Where the location allows it, the list is kept in FileListCache and
     * read from there next time.
     */
    public List<FileEntry> listFiles(FileEntry dir) throws FileException {
        List<FileEntry> files;
        if (StorageLocation.isAvailableFor(getLocation(), dir)) {
            files = FileListCache.getInstance().getList(dir);
            if (files == null) {
                files = provider.listChildren(dir);
                FileListCache.getInstance().putList(dir, files);
            }
        } else {
            files = provider.listChildren(dir);
        }
        return files;
    }

    public boolean isListCached(FileEntry dir) {
        return FileListCache.getInstance().hasList(dir);
    }

    /**
     * Remote and cloud listings go over the network.
     */
    public boolean isSlowListing(FileEntry dir) {
        return StorageLocation.isRemoteProvider(getLocation());
    }

    /**
     * Lists the directory, which also sets its child count.
     */
    public void loadFolderInfo(FileEntry dir) throws FileException {
        List<FileEntry> files = listFiles(dir);
        dir.setChildCount(files.size());
    }

    public void search(FileEntry dir, String filter, boolean showHidden, FileListCallback callback,
                       Cancellable cancel) throws FileException {
        provider.listDirectory(dir, filter, showHidden, callback, cancel);
    }

    public boolean createFile(String path) {
        return listAfresh(provider.createFile(path), path);
    }

    /**
     * With withParents, the missing ancestors are created first. Any failure gives false.
     */
    public boolean createDirectory(String path, boolean withParents) {
        if (withParents) {
            String parent = PathUtils.getParentPath(path);
            try {
                if (!parent.equals(path) && !getEntry(parent).exists()) {
                    if (!createDirectory(parent, true)) {
                        return false;
                    }
                }
            } catch (FileException e) {
                return false;
            }
        }
        return listAfresh(provider.makeDirectory(path), path);
    }

    /**
     * Deletes a file or an empty directory.
     */
    public void deleteFile(FileEntry file) throws FileException {
        provider.deleteFile(file);
        listAfresh(file);
    }

    /**
     * Deletes a directory with its contents, child by child where the provider can't do it at
     * once.
     */
    public void deleteRecursively(FileEntry file) throws FileException {
        if (RecycleBinFileSystem.isRecycledEntry(file)) {
            // An item of the recycle bin is described by its index file: the recycled file or
            // folder it points to goes first, then the index.
            RecycleBinFileInfo recycled = (RecycleBinFileInfo) file;
            FileEntry item = getEntry(recycled.getRecyclePath());
            if (item.exists()) {
                deleteRecursively(item);
            }
            deleteFile(getEntry(recycled.getIndexFilePath()));
            return;
        }
        if (provider.isRecursiveDeleteSupported()) {
            provider.deleteRecursively(file);
            listAfresh(file);
            return;
        }
        if (file.isDirectory()) {
            for (FileEntry child : provider.listChildren(file)) {
                deleteRecursively(child);
            }
        }
        deleteFile(file);
    }

    /**
     * Moves (renames) src to dst within this file system. dst must not exist.
     */
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel,
                           ProgressListener listener) throws FileException {
        try {
            provider.renameFile(src, dst, cancel, listener);
        } catch (LegacyFileException e) {
            throw new FileException("cancelled", e);
        }
        listAfresh(src);
        listAfresh(dst);
    }

    /**
     * Whether renameFile can move this entry.
     */
    public boolean canMove(FileEntry file) {
        return provider.canWrite(file);
    }

    /**
     * The first free name "<base><copy postfix>[ (n)]<ext>" beside the entry.
     */
    public FileEntry refresh(FileEntry file) throws FileException {
        return FileUtils.createCopyFile(context, this, file);
    }

    /**
     * Copies the file src of this file system to dst of dstFs, replacing a file at dst. Within one
     * file system the provider copies; across file systems the content is streamed from here into
     * dstFs. Returns false when cancelled.
     */
    public boolean copyTo(FileEntry src, FileSystem dstFs, FileEntry dst, Cancellable cancel,
                          ProgressListener listener) throws FileException {
        dst = dstFs.removeExisting(dst);
        try {
            if (dstFs == this) {
                provider.copyFile(src, dst, cancel, listener);
            } else {
                InputStream is = provider.openInputStreamAt(src, 0L);
                try {
                    dstFs.provider.writeFile(dst, is, src.getMimeType(), src.getSize(), cancel, listener);
                } finally {
                    closeQuietly(is);
                }
            }
        } catch (LegacyFileException e) {
            return false;
        }
        listAfresh(dst);
        return true;
    }

    /**
     * Moves the file src of this file system to dst of dstFs, replacing a file at dst: a rename
     * within this file system where the provider can move it, otherwise a copy and a delete.
     * Returns false when cancelled.
     */
    public boolean moveFile(FileEntry src, FileSystem dstFs, FileEntry dst, Cancellable cancel,
                            ProgressListener listener) throws FileException {
        if (dstFs == this && canMove(src)) {
            dst = removeExisting(dst);
            try {
                provider.renameFile(src, dst, cancel, listener);
            } catch (LegacyFileException e) {
                return false;
            }
            listAfresh(src);
            listAfresh(dst);
            return true;
        }
        if (!copyTo(src, dstFs, dst, cancel, listener)) {
            return false;
        }
        deleteFile(src);
        return true;
    }

    /**
     * Deletes the file at target, if any, and gives the entry read again.
     */
    private FileEntry removeExisting(FileEntry target) throws FileException {
        if (target.exists() && !target.isDirectory()) {
            deleteFile(target);
            return getEntry(target.getPath());
        }
        return target;
    }

    /**
     * Copies the file into a local file. Returns false when cancelled; the partial file is then
     * deleted.
     */
    public boolean download(FileEntry src, File dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        InputStream is = provider.openInputStreamAt(src, 0L);
        OutputStream os = null;
        try {
            os = new FileOutputStream(dst);
            StreamUtils.copyStream(is, os, src.getSize(), cancel, listener);
            os.close();
            os = null;
            return true;
        } catch (IOException e) {
            throw ExceptionFactory.convertFileException("download", e);
        } catch (LegacyFileException e) {
            closeQuietly(os);
            os = null;
            dst.delete();
            return false;
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * The folder that holds the changed entry (and the lists below it) is listed afresh next time.
     */
    private static void listAfresh(FileEntry changed) {
        FileListCache.getInstance().removeListByLocation(changed.getLocation(), changed.getLocationKey(),
                changed.getParentPath());
    }

    /**
     * The same for a path of this file system, when created is true; gives created.
     */
    private boolean listAfresh(boolean created, String path) {
        if (created) {
            FileListCache.getInstance().removeListByLocation(getLocation(), getLocationKey(),
                    PathUtils.getParentPath(path));
        }
        return created;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public InputStream openInputStream(FileEntry file, long offset) throws FileException {
        return provider.openInputStreamAt(file, offset);
    }

    /**
     * The image loader URI of the entry's thumbnail, or null.
     */
    public String getThumbnailUri(FileEntry file) {
        return provider.getUrl(file);
    }

    public InputStream openThumbnailStream(String scheme, String path) {
        return provider.openInputStream(scheme, path);
    }

    public int getImageOrientation(String scheme, String path) {
        return provider.getOrientation(scheme, path);
    }

    public boolean isConnected() {
        return provider.isConnected();
    }

    /**
     * Asks the provider to connect (log in, get access); the result goes to callback, which calls
     * finishConnect once it has handled it.
     */
    public void connect(Activity activity, Fragment fragment,
                        CloudOperations.CloudOperationCallback callback) {
        synchronized (this) {
            connecting = true;
            connectActivity = new WeakReference<Activity>(activity);
            connectFragment = new WeakReference<Fragment>(fragment);
            connectCallback = new WeakReference<CloudOperations.CloudOperationCallback>(callback);
        }
        provider.prepareStorageAccess(activity, fragment, callback);
    }

    public synchronized void finishConnect() {
        connecting = false;
    }

    public void disconnect() {
        synchronized (this) {
            connecting = false;
        }
        provider.releaseResources();
    }

    /**
     * Drops the connection and the location's cached lists, and connects again with the callback
     * of the last connect, whose result then reloads the list. Does nothing while a connect is
     * running.
     */
    public void refresh() {
        Activity activity;
        Fragment fragment;
        CloudOperations.CloudOperationCallback callback;
        synchronized (this) {
            if (connecting) {
                return;
            }
            activity = connectActivity == null ? null : connectActivity.get();
            fragment = connectFragment == null ? null : connectFragment.get();
            callback = connectCallback == null ? null : connectCallback.get();
        }
        disconnect();
        FileListCache.getInstance().removeListByLocation(getLocation(), getLocationKey(), getLocation().getRootPath());
        if (activity != null && callback != null) {
            connect(activity, fragment, callback);
        }
    }
}
