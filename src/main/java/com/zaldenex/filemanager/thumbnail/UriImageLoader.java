/*
 * Image source for the app's own URI schemes. The base downloader sends URIs it does not handle
 * itself to getStreamFromOtherSource, which maps the scheme to a StorageLocation. The APP location
 * opens its stream through AppFileProvider. Any other known location opens a thumbnail stream from
 * the FileSystem chosen by location and numeric host, and unknown schemes go back to the base
 * class.
 */
package com.zaldenex.filemanager.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriImageLoader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    /**
     * A single 1x1 bitmap shared by every blankStream call. ThumbnailManager treats 1x1 bitmaps as
     * "no thumbnail".
     */
    private static final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private Context context;

    public final static InputStream blankStream() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Each call encodes into a new buffer, so every returned stream is independent. PNG
        // encoding ignores the quality argument.
        placeholder.compress(Bitmap.CompressFormat.PNG, 0, buf);
        return new ByteArrayInputStream(buf.toByteArray());
    }

    public UriImageLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String uriString, Object extra) throws IOException {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        String path = uri.getPath();

        StorageLocation location = StorageLocation.fromKey(scheme);

        if (location == StorageLocation.APP) {
            AppFileProvider appProvider = AppFileProvider.getInstance(context);
            return appProvider.openStream(uri);
        }

        if (location != null) {
            int host = 0;
            // An empty host selects instance 0. A non-empty host must parse as an int, or
            // NumberFormatException is thrown.
            if (!uri.getHost().isEmpty()) {
                host = Integer.parseInt(uri.getHost());
            }
            // A report is sent, but the request still continues to the file system for host 0.
            if (location == StorageLocation.APP_CACHES && host == 0) {
                CrashReporter.getInstance().fatal()
                        .message("!!APP CACHE SCHEME!!")
                        .data((Object) ("uri:" + uriString))
                        .send();
            }

            FileSystem fileSystem = FileSystemRegistry.getOrCreate(location, host);
            return fileSystem.openThumbnailStream(scheme, path);
        }

        return super.getStreamFromOtherSource(uriString, extra);
    }

}
