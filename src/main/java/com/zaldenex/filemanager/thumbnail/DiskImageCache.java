/*
 * Disk cache for thumbnails that lays files out by URI. Each scheme gets its own subfolder, and
 * the file name is built from hash codes of the URI's host, parent path and file name. save stores
 * the stream through the base cache. For virtual storage locations it then writes the orientation
 * reported by that location's file system into the saved file's EXIF data. Because getFile groups
 * files by scheme, removeFiles can empty a whole scheme folder in one call.
 */
package com.zaldenex.filemanager.thumbnail;

import android.media.ExifInterface;
import android.net.Uri;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class DiskImageCache extends com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache {

    private static final Logger logger = LogUtils.getClassLogger(DiskImageCache.class);

    public DiskImageCache(File cacheDir) {
        super(cacheDir, null, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator());
    }

    @Override
    protected File getFile(String key) {
        Uri uri = Uri.parse(key);
        String path = uri.getPath();
        String filename = PathUtils.getFileName(path);
        String parentPath = PathUtils.getParentPath(path);
        String scheme = uri.getScheme();
        String host = uri.getAuthority();
        String cacheFilename;
        if ("0".equals(host)) {
            cacheFilename = this.fileNameGenerator.generate(parentPath) + "-" + this.fileNameGenerator.generate(filename);
        } else {
            cacheFilename = this.fileNameGenerator.generate(host) + "-" + this.fileNameGenerator.generate(parentPath) + "-" + this.fileNameGenerator.generate(filename);
        }
        File dir = new File(this.cacheDir, scheme);
        // If the scheme folder cannot be created, this.reserveCacheDir is used when it exists or can be made.
        // Otherwise the returned path still points into the folder that was not created.
        if (!dir.exists() && !dir.mkdirs()) {
            if (this.reserveCacheDir != null && (this.reserveCacheDir.exists() || this.reserveCacheDir.mkdirs())) {
                dir = this.reserveCacheDir;
            }
        }
        return new File(dir, cacheFilename);
    }

    /**
     * get resolves the key through getFile. The exists check makes this method return null instead
     * of a path with no file behind it.
     */
    public File getCachedFile(String key) {
        File file = get(key);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    public void removeFiles(String path) {
        File key = new File(this.cacheDir, path.replace("://", ""));
        File[] files = key.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, com.nostra13.universalimageloader.utils.IoUtils.CopyListener listener) throws IOException {
        boolean success = false;

        if (imageStream == null) {
            logger.severe("Image stream is null Uri : " + imageUri);
            return false;
        }

        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();

        StorageLocation location = StorageLocation.fromKey(scheme);
        // -1 means "no orientation known", so EXIF is written only for virtual locations whose
        // file system returns another value.
        int rotation = -1;

        if (StorageLocation.isVirtualLocation(location)) {
            String path = uri.getPath();
            int host = 0;
            // An empty host selects instance 0. Otherwise the host must be a decimal number, which
            // picks the file system instance from the registry.
            if (!uri.getHost().isEmpty()) {
                host = Integer.parseInt(uri.getHost());
            }
            rotation = FileSystemRegistry.getOrCreate(location, host).getImageOrientation(scheme, path);
        }

        if (super.save(imageUri, imageStream, listener)) {
            success = true;
        }
        // Runs after super.save so the EXIF tag goes into the file that was just saved.
        if (success && rotation != -1) {
            File file = getFile(imageUri);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation));
            exif.saveAttributes();
        }
        return success;
    }

}
