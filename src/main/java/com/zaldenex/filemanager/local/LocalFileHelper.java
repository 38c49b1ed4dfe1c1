package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.compat.DocumentAccess;
import com.zaldenex.filemanager.compat.DocumentMover;
import com.zaldenex.filemanager.cache.CacheDirectories;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.exception.TextMessageException;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.service.ScanService;
import com.zaldenex.filemanager.thumbnail.UriImageLoader;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Holds two pieces of mutable per-instance state, orientationCache and pendingScans. The static
 * helpers near the end work only from a Context and a StorageLocation and touch neither of them.
 */
public class LocalFileHelper extends AbstractRemoteFileProvider {

    private final static Logger logger = Logger.getLogger("FileManager.LocalFileHelper");

    /**
     * Names of top-level entries under "/" that addSystemRoots probes when the root of the SYSTEM
     * location cannot be listed on API 24 and later. Only names that exist on the device are
     * added, and they keep this order.
     */
    private final static List<String> systemRootNames = Arrays.asList(
            new String[]{
                    "acct",
                    "cache",
                    "charger",
                    "config",
                    "d",
                    "data",
                    "dev",
                    "etc",
                    "mnt",
                    "oem",
                    "proc",
                    "property_contexts",
                    "root",
                    "sbin",
                    "sdcard",
                    "storage",
                    "sys",
                    "system",
                    "vendor",

            });


    /**
     * Keyed by full image path. The value is true when openImageThumb found a MediaStore thumbnail
     * and false when it fell back to the original file. readOrientation reads EXIF only for paths
     * mapped to true, so a path never passed through openImageThumb gets -1. Nothing in this class
     * removes entries.
     */
    HashMap<String, Boolean> orientationCache = new HashMap<String, Boolean>();

    /** ScanServiceで未処理のスキャンリスト */
    ConcurrentLinkedQueue<ScanItem> pendingScans = new ConcurrentLinkedQueue<LocalFileHelper.ScanItem>();


    /**
     * Drains pendingScans into one or more ScanService start intents, each carrying at most 1000
     * ScanItems in the "PENDING_SCAN_LIST" extra. For example, 2500 queued items go out as batches
     * of 1000, 1000 and 500, one startService call per batch. It returns without starting anything
     * when the queue is empty. The method is synchronized on the same instance as queueScan, so
     * queueScan cannot add items while a batch is being taken.
     */
    public synchronized void startScanService() {
        if (pendingScans.size() == 0) return;
        while (pendingScans.size() != 0) {
            ArrayList<ScanItem> items;
            // 1000件を超える時は1000件ずつ送る
            if (pendingScans.size() > 1000) {
                // Items are polled one at a time and a null poll is skipped, so a batch can hold
                // fewer than 1000 items.
                items = new ArrayList<ScanItem>();
                for (int i = 0; i < 1000; i++) {
                    ScanItem item = pendingScans.poll();
                    if (item != null) {
                        items.add(item);
                    }
                }
            } else {
                // This copy-then-clear is consistent only because queueScan, the sole adder in
                // this class, is blocked by the same lock.
                items = new ArrayList<ScanItem>(pendingScans);
                pendingScans.clear();
            }
            Intent i = new Intent(getContext(), ScanService.class);
            i.putExtra("PENDING_SCAN_LIST", items);
            getContext().startService(i);
        }
    }

    /**
     * Only records the path with its removed and directory flags. Nothing reaches the service
     * until startScanService runs.
     */
    private synchronized void queueScan(FileEntry file, boolean isRemoved, boolean isDirectory) {
        pendingScans.add(new ScanItem(file.getPath(), isRemoved, isDirectory));
    }


    /**
     * Returns null for a null entry. Otherwise FileUtils.toUri decides the form of the URL.
     */
    @Override
    public String getUrl(final FileEntry file) {
        if (file == null) return null;
        return FileUtils.toUri(file);
    }

    /**
     * Returns a preview stream rather than the raw content. The MIME type is looked up from a
     * fresh LocalFileInfo for the path, and openStreamByMime selects the source.
     */
    @Override
    public InputStream openInputStream(final String fileName, final String path) {
        LocalFileInfo info = (LocalFileInfo) fromPath(path);
        String mime = info.getMimeType();

        return openStreamByMime(path, info.getExtension(), mime);
    }


    /**
     * A branch can be selected either by the MIME prefix or by the FileTypes category of the
     * extension. The checks run in the order audio, video, image, so a file whose extension falls
     * in the Audio category takes the audio branch even if its MIME type starts with video. APKs
     * use AppFileProvider. Anything else goes to openImageFile, which serves a blank stream for
     * files it cannot decode. A null from any branch is replaced with
     * UriImageLoader.blankStream().
     */
    protected InputStream openStreamByMime(final String path, String ext, String mime) {
        InputStream is;
        if (mime.startsWith("audio") || "Audio".equals(FileTypes.getCategory(ext))) {
            is = openAudioArt(path);
        } else if (mime.startsWith("video") || "Video".equals(FileTypes.getCategory(ext))) {
            is = openVideoThumb(path);
        } else if (mime.startsWith("image") || "Image".equals(FileTypes.getCategory(ext))) {
            is = openImageThumb(path);
        } else if (mime.equals("application/vnd.android.package-archive")) {
            is = AppFileProvider.openApkStream(getContext(), path);
        } else {
            is = openImageFile(path);
        }

        if (is == null) {
            is = UriImageLoader.blankStream();
        }

        return is;
    }


    /**
     * Resolves the MIME type from the path and delegates to readOrientation.
     */
    @Override
    public int getOrientation(final String fileName, final String path) {
        LocalFileInfo info = (LocalFileInfo) fromPath(path);
        String mime = info.getMimeType();
        return readOrientation(fileName, path, mime);
    }

    /**
     * Returns the EXIF orientation tag, or 0 when the tag is absent, but only for image MIME types
     * whose path orientationCache marks true, which means images last served from a MediaStore
     * thumbnail. Paths marked false, uncached paths, non-images and EXIF read failures all yield
     * -1. The EXIF data is read from the original path, not from the thumbnail.
     */
    protected int readOrientation(String fileName, String path, String mime) {
        try {
            if (mime.startsWith("image")) {
                Boolean bool = orientationCache.get(path);
                if (bool != null && bool.booleanValue()) {
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    return orientation;
                }
            }
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
        }
        return -1;
    }


    /**
     * Opens the path with a 32 KiB buffer and wraps it in ContentLengthInputStream, which carries
     * the file length cast to int. It returns null when the file cannot be opened, and
     * openStreamByMime then substitutes a blank stream.
     */
    private InputStream openBufferedFile(String path) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(path), 32 * 1024);
            is = new com.nostra13.universalimageloader.core.assist.ContentLengthInputStream(is, (int) new File(path).length());
        } catch (FileNotFoundException e) {
        }

        return is;
    }

    /**
     * MediaStore からアルバムアートを取得する
     */
    protected InputStream openAudioArt(final String path) {
        // Uses two MediaStore lookups. The audio row whose DATA equals the path gives ALBUM_ID,
        // and the album row with that _ID and a non-null ALBUM_ART gives the path of the art file.
        // If that path is null, empty or missing on disk, the embedded picture is read from the
        // audio file itself instead.
        InputStream is = null;
        String albumid = null;
        String artPath = null;

        // queryFirstColumn returns column 0, here ALBUM_ID. DATA is requested as column 1 but is
        // not read, because checkExists is false.
        albumid = queryFirstColumn(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
        }, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, false);

        // アルバムIDからアルバムアート取得
        if (albumid != null) {
            artPath = queryFirstColumn(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.ALBUM
            }, MediaStore.Audio.Albums._ID + " = ? AND " + MediaStore.Audio.Albums.ALBUM_ART + " IS NOT NULL",
                    new String[]{albumid}, false);
        }

        // The exists() check skips MediaStore album rows that point at art files no longer on
        // disk.
        if (artPath != null && !artPath.isEmpty() && fromPath(artPath).exists()) {
            is = openBufferedFile(artPath);
        } else {
            // This is the embedded-artwork fallback. release() runs in finally, with its own
            // exceptions swallowed, whether or not setDataSource failed.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte[] albumArt = null;
            try {
                retriever.setDataSource(path);
                albumArt = retriever.getEmbeddedPicture();
            } catch (IllegalArgumentException e) {
                logger.severe("Can't retrieve metadata from audio file : " + path);
            } catch (RuntimeException e) {
                logger.severe("Can't retrieve metadata from audio file : " + path);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }

            }
            // A file without embedded art gives null here, and openStreamByMime then supplies a
            // blank stream.
            if (albumArt == null) {
                is = null;
            } else {
                is = new ByteArrayInputStream(albumArt);
            }
        }
        return is;
    }


    /**
     * Prefers an existing MediaStore video thumbnail file. Otherwise it generates a MINI_KIND
     * thumbnail with ThumbnailUtils, or a 64x64 black bitmap if that fails, and encodes it to PNG
     * in memory. The quality argument 0 has no effect, because PNG is lossless.
     */
    private InputStream openVideoThumb(final String path) {
        InputStream is = null;
        String artPath = null;
        artPath = findMediaThumbnailPath(path, true);

        if (artPath == null) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                // 作成失敗時は黒画像を張る
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
            is = new ByteArrayInputStream(os.toByteArray());
        } else {
            is = openBufferedFile(artPath);
        }
        return is;
    }

    /**
     * MediaStore のサムネイルを返す
     */
    protected InputStream openImageThumb(final String fullpath) {
        InputStream is;
        // orientationCache is rewritten on every call: true when a MediaStore thumbnail will be
        // served and false when the original file will be. readOrientation relies on this value to
        // decide whether to report EXIF rotation.
        String thumbPath = findMediaThumbnailPath(fullpath, false);
        String loadingPath;
        if (thumbPath == null) {
            loadingPath = fullpath;
            orientationCache.put(fullpath, false);
        } else {
            loadingPath = thumbPath;
            orientationCache.put(fullpath, true);
        }
        is = openBufferedFile(loadingPath);
        return is;
    }

    /**
     *  画像ファイルを開く
     *  MediaStoreから取得できないファイルは画像ファイルの読み込みを試みる
     *  画像だと思ったけどエラーの場合は画像ではないので、ダミーの画像を返す。
     */
    private InputStream openImageFile(String path) {
        // inJustDecodeBounds makes BitmapFactory parse only the header, so the check allocates no
        // pixels. A file it cannot parse leaves outWidth and outHeight at -1, and a blank stream
        // is returned in place of the raw bytes. Anything decodable is streamed whole.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 0 || options.outHeight < 0) {
            return UriImageLoader.blankStream();
        }
        return openBufferedFile(path);
    }

    /**
     * Finds the media row whose DATA column equals fullpath and takes its _ID, then finds the
     * thumbnail row keyed by VIDEO_ID or IMAGE_ID. The thumbnail query sets checkExists, so its
     * DATA path is returned only if that file exists. Null and empty results both come back as
     * null, so callers test a single value.
     */
    private String findMediaThumbnailPath(String fullpath, boolean isVideo) {
        String id = null;
        Uri uri = null;
        Uri uri_thumb = null;
        String id_thumb = null;
        if (isVideo) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            uri_thumb = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            id_thumb = MediaStore.Video.Thumbnails.VIDEO_ID;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri_thumb = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            id_thumb = MediaStore.Images.Thumbnails.IMAGE_ID;
        }

        id = queryFirstColumn(uri, new String[]{
                BaseColumns._ID,
                MediaStore.MediaColumns.DATA
        }, MediaStore.MediaColumns.DATA + " = ?", new String[]{fullpath}, false);

        String artPath = null;
        // 画像IDからサムネイルのパスを取得
        if (id != null) {
            artPath = queryFirstColumn(uri_thumb, new String[]{
                    BaseColumns._ID,
                    MediaStore.MediaColumns.DATA
            }, id_thumb + " = ?", new String[]{id}, true);
        }
        if (artPath == null || artPath.isEmpty()) {
            artPath = null;
        }
        return artPath;
    }

    /**
     * カーソルから最初の列を取得する
     */
    private String queryFirstColumn(Uri uri, String[] columns, String where, String[] args, boolean checkExists) {
        // Without checkExists, returns column 0 of the first row. With checkExists, returns column
        // 1 of the first row only when fromPath reports that the path exists. A null URI, a null
        // cursor or an empty result gives null. Only the first row is examined even when several
        // rows match, and the cursor is closed in finally. Callers therefore list the wanted
        // column first, or second when they set checkExists.
        Cursor cursor = null;
        String result = null;
        if (uri == null) return null;
        try {
            cursor = getContext().getContentResolver().query(uri, columns, where, args, null);
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
                if (checkExists) {
                    result = cursor.getString(1);
                    if (fromPath(result).exists()) {
                        return result;
                    } else {
                        return null;
                    }
                } else {
                    return result;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Builds a LocalFileInfo for the path without touching the file system here. It passes null in
     * the position where addSystemRoots passes a StorageLocation.
     */
    @Override
    public FileEntry fromPath(String fullPath) {
        return new LocalFileInfo(this, new File(fullPath), null);
    }

    /**
     * Checks existence and then directory-ness, reporting each failure to CrashReporter under its
     * own event tag before throwing. Each child is built from the parent's File and
     * StorageLocation. An empty but readable directory returns an empty list.
     */
    @Override
    public List<FileEntry> listChildren(FileEntry file) throws FileException {
        if (!file.exists()) {
            CrashReporter.getInstance().begin().event("LLISTCH0").warning()
                    .message("Location = " + getFileManager().getId())
                    .send();
            throw new OtherFileException();
        }
        if (!file.isDirectory()) {
            CrashReporter.getInstance().event("LLISTCH1").message(file.isDirectory() + ":" + file.exists()).send();
            throw new FileException("file is not directory");
        }

        LocalFileInfo localInfo = (LocalFileInfo) file;
        File[] files;
        try {
            // An OutOfMemoryError during listing is caught and converted into a FileException, so
            // callers handle it like any other listing failure.
            files = localInfo.getFile().listFiles();
        } catch (OutOfMemoryError e) {
            CrashReporter.getInstance().begin().event("LLISTCH2 OutOfMemoryError").send();
            throw new FileException(e);
        }

        List<FileEntry> children = new ArrayList<FileEntry>();
        StorageLocation location = ((LocalFileInfo) file).getStorageLocation();
        if (files != null) {
            for (File f : files) {
                children.add(new LocalFileInfo(this, ((LocalFileInfo) file).getFile(), f, location));
            }
        }
        // The fallback runs when listFiles returned null, or when it returned nothing for an
        // unreadable directory. For the SYSTEM location it tries SystemFileAccess.listSystemFiles
        // (only if the storage flag is set) and then, at "/" on API 24 and later, the fixed root
        // names. For example, an unreadable folder on a non-SYSTEM location goes straight to
        // PermissionDeniedException, while a readable empty folder skips this block because
        // canRead() is true.
        if (files == null || (children.size() == 0 && !localInfo.getFile().canRead())) {
            if (getFileManager() == StorageLocation.SYSTEM) {
                // システムファイルからリスト作成
                if (LocalManager.getInstance().getStorageFlag() == true) {
                    ArrayList<LocalFileInfo> l = SystemFileAccess.listSystemFiles(this, location, file.getPath());
                    if (l != null) {
                        children.addAll(l);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (children.size() == 0 && "/".equals(file.getPath())) {
                        // ルートのファイルを直接定義
                        addSystemRoots(children, location);
                    }
                }
            }
            if (children.size() == 0) {
                throw new PermissionDeniedException();
            }
        }

        return children;
    }

    /**
     * Appends a LocalFileInfo for each name in systemRootNames that exists under "/", keeping list
     * order. Names missing on the device are skipped.
     */
    void addSystemRoots(List<FileEntry> children, StorageLocation location) {
        for (String rootName : systemRootNames) {
            File file = new File("/", rootName);
            if (file.exists()) {
                children.add(new LocalFileInfo(this, file, location));
            }
        }
    }

    /**
     * Returns false if the path already exists. Plain paths use File.createNewFile.
     * Document-backed paths create an empty document through getDocumentUri and succeed when a URI
     * comes back. Both IOException and FileException become false instead of propagating.
     */
    @Override
    public boolean createFile(String fullPath) {
        LocalFileInfo file = (LocalFileInfo) fromPath(fullPath);

        boolean result = true;
        try {
            if (file.exists()) {
                result = false;
            } else {
                if (!isDocumentFile(file)) {
                    result = file.getFile().createNewFile();
                } else {
                    try {
                        result = getDocumentUri(file, false) != null;
                    } catch (FileException e) {
                        result = false;
                    }
                }
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Follows the same shape as createFile: it returns false if anything already exists at the
     * path. File.mkdir creates only the last path component, so a missing parent yields false.
     * Document-backed paths go through createRecycleBin, which creates the directory document and
     * also records its URI when the name is ".$recycle_bin$".
     */
    @Override
    public boolean makeDirectory(String fullPath) {
        LocalFileInfo file = (LocalFileInfo) fromPath(fullPath);
        boolean result = false;
        if (file.exists()) {
            result = false;
        } else {
            if (!isDocumentFile(file)) {
                result = file.getFile().mkdir();
            } else {
                try {
                    result = createRecycleBin(file);
                } catch (FileException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Requires that dst does not exist, which is asserted. Plain paths use File.renameTo. On
     * success, progress is reported as complete in one step, the old path is queued as removed,
     * and the new path is scanned. A failed rename throws instead of returning false.
     * Document-backed sources are handed to moveDocument.
     */
    @Override
    public void renameFile(FileEntry src, FileEntry dst,
                           Cancellable cancel, ProgressListener listener) throws FileException {
        Assert.assertFalse(dst.exists());

        if (!isDocumentFile(src)) {
            // Size and the directory flag are read before the rename, because src no longer exists
            // afterwards.
            long size = src.getSize();
            boolean dir = src.isDirectory();
            boolean success;
            success = ((LocalFileInfo) src).getFile().renameTo(((LocalFileInfo) dst).getFile());
            if (success) {
                if (listener != null) {
                    listener.onProgress(size, size);
                }
                notifyMediaScan(src, dir);
                scanItemIfNeeded(fromPath(dst.getPath()));
            } else {
                throw new FileException("File.renameTo failed");
            }
        } else {
            moveDocument(src, dst, cancel, listener);
        }

    }

    /**
     * Plain paths report writable here without any permission check. Document-backed paths report
     * whatever AppUtils.supportsDocumentMove() returns.
     */
    @Override
    public boolean canWrite(FileEntry file) {
        if (!isDocumentFile(file)) {
            return true;
        } else {
            return AppUtils.supportsDocumentMove();
        }
    }

    /**
     * Streams src from offset 0 into dst through writeFile, so dst must not exist, because
     * writeFileStream asserts it. The source stream is closed by writeFileStream or writeDocument.
     */
    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        InputStream is = openInputStreamAt(src, 0);
        writeFile(dst, is, src.getMimeType(), src.getSize(), cancel, listener);
    }

    /**
     * Deletes a single entry, so a directory must already be empty: File.delete fails on a
     * non-empty directory, and the document branch checks explicitly. Failures are classified: a
     * file that has vanished throws OtherFileException, a read-only SYSTEM file throws
     * TextMessageException, and anything else throws FileException. Only the plain branch queues a
     * media scan on success.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {

        // Read before deleting, because isDirectory can no longer tell once the path is gone.
        final boolean dir = file.isDirectory();

        final LocalFileInfo localFileInfo = (LocalFileInfo) file;
        if (!isDocumentFile(file)) {
            boolean success = localFileInfo.getFile().delete();
            if (!success) {
                boolean exists = localFileInfo.getFile().exists();
                if (!exists) {
                    throw new OtherFileException("File.delete failed : File not exist");
                } else {
                    // システムファイル＆ROM領域削除の場合はワンクッションおいてエラー表示する
                    if (file.getLocation() == StorageLocation.SYSTEM && !file.canWrite()) {
                        throw new TextMessageException("Read only system file.delete failed");
                    }
                    throw new FileException("File.delete failed dir=" + dir
                            + ",exists=" + "true");
                }
            } else {
                notifyMediaScan(file, dir);
            }
        } else {

            if (dir) {
                // The directory is listed through java.io, so a non-empty one is refused before
                // the provider is asked to delete anything.
                String[] children = localFileInfo.getFile().list();
                if (children != null && children.length > 0) {
                    throw new FileException("DocumentFile Delete Failed : has Children");
                }
            }
            try {
                // Both a false result and a thrown FileException re-check existence through a
                // fresh entry. A document that is already gone is reported as OtherFileException
                // rather than as a generic failure.
                boolean success = deleteDocument(getContext(), (LocalFileInfo) file);
               if (!success) {
                   final FileEntry f2 = fromPath(file.getPath());
                   if (f2.exists()) {
                       throw new FileException("DocumentFile delete failed 1 dir=" + dir
                               + ",exists=" + f2.exists());
                   } else {
                       throw new OtherFileException("DocumentFile delete failed : File not exist");
                   }
               }
            } catch (FileException e) {
                final FileEntry f2 = fromPath(file.getPath());
                if (f2.exists()) {
                    throw new FileException("DocumentFile delete failed 2 dir=" + dir
                            + ",exists=" + f2.exists(), e);
                } else {
                    throw new OtherFileException("DocumentFile delete failed : File not exist");
                }
            }
        }

    }

    /**
     * Tells callers to delete a tree entry by entry through deleteFile. deleteRecursively only
     * fails an assertion.
     */
    @Override
    public boolean isRecursiveDeleteSupported() {
        return false;
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        Assert.fail("not support delete file recursively");
    }

    /**
     * Queues the old path, marked removed, after a change there. Skipped for the app cache
     * and recycle bin locations, for paths inside ".$recycle_bin$", and for files outside the
     * media categories. Directories always qualify.
     */
    void notifyMediaScan(FileEntry file, boolean dir) {
        if (getFileManager() != StorageLocation.APP_CACHES) {
            if (getFileManager() != StorageLocation.RECYCLE_BIN) {
                // ディレクトリまたはメディアファイルはスキャンする
                if (dir || FileTypes.isMediaCategory(file.getExtension())) {
                    // .$recycle_bin$では通知しない
                    if (!file.getPath().contains(".$recycle_bin$")) {
                        queueScan(file, true, dir);
                    }
                }
            }
        }
    }

    /**
     * ファイルまたはディレクトリ名からMediaStoreにスキャンさせる
     *
     * @param file
     */
    void scanItemIfNeeded(FileEntry file) {
        // Applies the same filters as notifyMediaScan. Files are queued as not removed, and
        // directories are walked. This only queues; startScanService sends the work.
        if (file == null) return;
        if (!FileUtils.isLocalFile(file)) return;

        if (getFileManager() != StorageLocation.APP_CACHES
                && getFileManager() != StorageLocation.RECYCLE_BIN) {
            if (file.isDirectory() ||
                    FileTypes.isMediaCategory(file.getExtension())) {
                // .$recycle_bin$では通知しない
                if (!file.getPath().contains(".$recycle_bin$")) {
                    if (file.isDirectory()) {
                        // ディレクトリは再帰的に処理
                        scanDirectoryRecursive(file);
                    } else {
                        queueScan(file, false, false);
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion. Files are queued as
     * not removed, while directories are only descended into, never queued themselves. Files found
     * here are not re-filtered by media category or by the recycle-bin path, so every file in the
     * tree is queued. A directory that listChildren cannot read is skipped, and the walk continues
     * with the rest.
     */
    void scanDirectoryRecursive(FileEntry directory) {
        Stack<FileEntry> stack = new Stack<FileEntry>();
        stack.push(directory);
        while (stack.size() > 0) {
            FileEntry d = stack.pop();
            try {
                List<FileEntry> list = listChildren(d);
                for (FileEntry entry : list) {
                    if (entry.isDirectory()) {
                        stack.push(entry);
                    } else {
                        queueScan(entry, false, false);
                    }
                }
            } catch (FileException e) {
                // ignore error
            }

        }
    }

    /**
     * Opens the path directly and skips the requested number of bytes. If the file is not found
     * and it is a SYSTEM-location file with the storage flag set, a copy with the same name in the
     * CacheDirectories file cache directory is tried instead. That copy is used only if
     * SystemFileAccess.hasAlternatePath accepts it for this path and size. The caller owns the
     * returned stream and must close it.
     */
    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file.getPath());
            if (skip != 0)
                fis.skip(skip);
        } catch (FileNotFoundException e1) {
            // システムファイルで代替アクセスを試みる
            if (((LocalFileInfo) file).getStorageLocation() == StorageLocation.SYSTEM
                    && LocalManager.getInstance().getStorageFlag()) {
                String altPath = new File(CacheDirectories.getFileCacheDir(getContext(), file), file.getName()).getAbsolutePath();
                if (SystemFileAccess.hasAlternatePath(file.getPath(), altPath, file.getSize())) {
                    try {
                        fis = new FileInputStream(altPath);
                        if (skip != 0)
                            fis.skip(skip);
                        return fis;
                    } catch (IOException e) {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e2) {
                            }
                        }
                    }
                }
            }
            // Reached when there is no usable alternate copy or opening it failed. The original
            // FileNotFoundException is the one that gets wrapped.
            throw new OtherFileException(e1);
        } catch (IOException e1) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
            throw new FileException(e1);
        }
        return fis;
    }

    /**
     * パスに対してOutputStreamを返す
     *
     * @throws IOException
     */
    public OutputStream openOutputStream2(String remotePath, boolean append) throws IOException {

        // Plain paths get a NotifyingFileOutputStream, whose close() calls scanItemIfNeeded, so
        // the media scan is queued only when the caller closes the stream. Document-backed paths
        // create the document if it is missing and open it in "wa" or "w" mode. A FileException is
        // rethrown as IOException to fit this signature.
        OutputStream output = null;
        LocalFileInfo fileInfo = (LocalFileInfo) fromPath(remotePath);

        if (!isDocumentFile(fileInfo)) {
            output = new NotifyingFileOutputStream(this, remotePath, append);
        } else {
            try {
                output = openDocumentOutputStream(fileInfo, append);
            } catch (FileException e) {
                throw new IOException(e);
            }
        }
        return output;
    }

    @Override
    public void writeFile(FileEntry file, InputStream is, String contentType,
                          long fileSize, Cancellable cancel,
                          ProgressListener listener) throws FileException,
            LegacyFileException {
        // Passes AppLaunchState.isTrialMode() as the flush flag, so the descriptor sync after
        // writing happens only in trial mode.
        boolean trial = AppLaunchState.isTrialMode();
        writeFileStream(file, is, contentType, fileSize, trial, cancel, listener);
    }

    public void writeFileStream(FileEntry file, InputStream is, String contentType,
                                long fileSize, boolean flush, Cancellable cancel,
                                ProgressListener listener) throws FileException,
            LegacyFileException {

        // Requires that the target does not exist, which is asserted. The input stream is closed
        // in finally on every outcome, success or failure, so callers hand ownership of the stream
        // to this method. Document-backed targets go to writeDocument, which follows the same
        // contract.
        Assert.assertFalse(file.exists());
        OutputStream os = null;

        if (!isDocumentFile(file)) {

            try {
                FileOutputStream fos = new FileOutputStream(file.getPath());
                os = new BufferedOutputStream(fos, 8192);
                StreamUtils.copyStream(is, os, fileSize, cancel, listener);
                os.flush();
                if (flush) {
                    // Forces the written bytes to the storage device before close, using
                    // FileDescriptor.sync.
                    fos.getFD().sync();
                }
                os.close();
                // Setting os to null after a successful close stops the finally block from closing
                // it a second time.
                os = null;

                // The scan is queued only after the bytes are written and the stream is closed.
                scanItemIfNeeded(fromPath(file.getPath()));

            } catch (IOException e) {
                throw ExceptionFactory.convertFileException("write file error", e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            writeDocument(file, is, fileSize, flush, cancel, listener);
        }

    }


    @Override
    void listDirectory(FileEntry file, String url, boolean showDotedFiles, FileListCallback callback,
                       Cancellable cancel) {
        // Listing with a callback is delegated to listRecursively, which receives the dot-file
        // flag and the cancellation handle unchanged.
        listRecursively(file, url, showDotedFiles, callback, cancel);
    }

    @Override
    public void prepareStorageAccess(Activity activity, android.support.v4.app.Fragment fragment,
                                     final CloudOperations.CloudOperationCallback callback) {
        // Local File System では権限取得の必要はない
        callback.onConnecting();
        // Both callbacks run synchronously, before this method returns.
        callback.onResult(true, null);
    }

    /**
     * Nothing is released here: the scan queue and the orientation cache keep their contents.
     */
    @Override
    public void releaseResources() {
    }

    @Override
    public boolean isDocumentSupported() {
        return true;
    }

    private Uri getDocumentUri(final LocalFileInfo f, boolean dir) throws FileException {

        String fullPath = f.getPath();
        LocalFileInfo parent = (LocalFileInfo) fromPath(PathUtils.getParentPath(fullPath));
        String name = PathUtils.getFileName(fullPath);

        if (parent == null || !parent.exists()) {
            throw new FileException("CreateDocument Parent not exists");
        }
        Uri uri = toDocumentUri(getContext(), f.getStorageLocation(), parent.getFile());
        Uri result = null;
        if (dir) {
            try {
                result = DocumentAccess.createDirectory(getContext().getContentResolver(), uri, name);
            } catch (SecurityException e) {
                CrashReporter.getInstance().begin().event("CDF1").exception(e).send();
            }

        } else {
            String mime = FileUtils.getMimeTypeFromPath(fullPath);
            if (mime == null) {
                mime = "";
            }
            try {
                result = DocumentAccess.createDocument(getContext().getContentResolver(), uri, mime, name);
            } catch (SecurityException e) {
                CrashReporter.getInstance().begin().event("CDF2").exception(e).send();
            }
        }
        return result;
    }

    /**
     * Creates a directory document and returns whether a URI came back. When the name is exactly
     * ".$recycle_bin$", the new URI is also stored in RecycleBinFileSystem.recycleBinUri.
     */
    private boolean createRecycleBin(LocalFileInfo file) throws FileException {

        Uri uri = getDocumentUri(file, true);
        if (uri != null) {
            if (".$recycle_bin$".equals(file.getName())) {
                RecycleBinFileSystem.recycleBinUri = uri;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Maps the file to its document URI and deletes it through DocumentAccess. A SecurityException
     * is reported under CDF3 when the entry sits directly inside a ".$recycle_bin$" folder and
     * under CDF4 otherwise, then rethrown as FileException.
     */
    private boolean deleteDocument(Context context, LocalFileInfo file) throws FileException {
        Uri uri = toDocumentUri(getContext(), file.getStorageLocation(), file.getFile());
        boolean result = false;
        try {
            result = DocumentAccess.deleteDocument(context.getContentResolver(), uri);
        } catch (SecurityException e) {
            if (".$recycle_bin$".equals(PathUtils.getFileName(file.getParentPath()))) {
                CrashReporter.getInstance().begin().event("CDF3").exception(e).send();
            } else {
                CrashReporter.getInstance().begin().event("CDF4").exception(e).send();
            }
            throw new FileException("SecurityException", e);
        }
        return result;
    }

    /**
     * Picks one of three strategies. A dst with the same parent is a provider rename. A different
     * parent with document move supported is a provider move, with renames around it. Otherwise a
     * file is copied and the source deleted, and a directory fails an assertion. Progress is
     * reported as complete once, after whichever strategy succeeds.
     */
    private void moveDocument(FileEntry src, FileEntry dst,
                              Cancellable cancel, ProgressListener listener) throws FileException {
        final long size = src.getSize();
        FileException ex = null;
        // 0. 移動の種類（リネームかファイル移動か）
        if (src.getParentPath().equals(dst.getParentPath())) {
            // 2. ファイルのリネーム
            // システム標準のリネーム処理で処理する
            Uri uri = toDocumentUri(getContext(), ((LocalFileInfo) src).getStorageLocation(), ((LocalFileInfo) src).getFile());
            boolean dir = src.isDirectory();
            // A null return from renameDocument is the only failure signal here.
            if (DocumentAccess.renameDocument(getContext().getContentResolver(), uri, dst.getName()) == null) {
                throw new FileException("renameDocument failed");
            }
            notifyMediaScan(src, dir);
            scanItemIfNeeded(fromPath(dst.getPath()));
        } else if (AppUtils.supportsDocumentMove()) {
            // 1. ファイル移動
            // IPCによる移動処理
            // 1.1 ファイルをIPC経由で移動する
            // 1.2 ファイル名が違っていたらリネーム

            File srcFile = ((LocalFileInfo) src).getFile();
            File dstFile = ((LocalFileInfo) dst).getFile();

            Uri srcDocumentUri = toDocumentUri(getContext(), ((LocalFileInfo) src).getStorageLocation(), srcFile);
            Uri dstDocumentUri = toDocumentUri(getContext(), ((LocalFileInfo) dst).getStorageLocation(), dstFile);
            Uri srcParentUri = toDocumentUri(getContext(), ((LocalFileInfo) src).getStorageLocation(), srcFile.getParentFile());
            Uri dstParentUri = toDocumentUri(getContext(), ((LocalFileInfo) dst).getStorageLocation(), dstFile.getParentFile());

            final boolean dir = src.isDirectory();

            if (srcFile == null) {
                throw new OtherFileException("Source File is null");
            }


            // The rename happens before the move so the entry arrives under its final name. For
            // example, moving /a/x.jpg to /b/y.jpg first renames it to /a/y.jpg and then moves it
            // into /b.
            boolean renameRequired = !src.getName().equals(dst.getName());

            Uri movingUri = srcDocumentUri;
            if (renameRequired) {
                // 一度ファイル名が違ったらリネームを試みる
                Uri renamed = DocumentAccess.renameDocument(getContext().getContentResolver(), srcDocumentUri, dst.getName());
                // If the pre-move rename fails, the move still goes ahead under the old name, and
                // the second rename after the move supplies the new name instead.
                if (renamed != null) {
                    movingUri = renamed;
                }
            }
            Uri movedUri = null;
            try {
                movedUri = DocumentMover.move(getContext().getContentResolver(), movingUri, srcParentUri, dstParentUri);
            } catch (FileException e) {
                ex = e;
            }
            // On move failure, a completed pre-move rename is reverted to the source name. The
            // provider's FileException, if there was one, is chained as the cause.
            if (movedUri == null) {
                if (!movingUri.equals(srcDocumentUri)) {
                    // 移動前に一度リネームをしていたら、移動前の名前に戻す
                    DocumentAccess.renameDocument(getContext().getContentResolver(), movingUri, src.getName());
                }
                if (ex == null) {
                    throw new FileException("moveDocument failed 1");
                } else {
                    throw new FileException("moveDocument failed 2", ex);
                }
            }
            if (!movedUri.equals(dstDocumentUri)) {
                if (renameRequired) {
                    // 二度目のリネーム＆エラー処理
                    Uri renamed = DocumentAccess.renameDocument(getContext().getContentResolver(), movedUri, dst.getName());
                    if (renamed == null) {
                        throw new FileException("renameDocument in move failed");
                    }
                }
            }
            notifyMediaScan(src, dir);
            scanItemIfNeeded(fromPath(dst.getPath()));
        } else if (src.isDirectory()) {
            Assert.fail("Not supported : doesSupportMoveFileToDifferentParent() == false");
        } else {
            // 移動できない場合は、コピーして移動元を削除
            try {
                // In this copy-then-delete fallback, a failed copy removes the partial dst before
                // rethrowing. The source is deleted only after the copy has completed.
                copyFile(src, dst, cancel, listener);
            } catch (LegacyFileException e) {
                deleteFile(dst);
                throw new FileException(e);
            } catch (FileException e) {
                deleteFile(dst);
                throw e;
            }
            deleteFile(src);
        }
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    /**
     * Creates the document through getDocumentUri and opens it through an AssetFileDescriptor. If
     * the descriptor gave no stream, it falls back to ContentResolver.openOutputStream. The
     * content is copied through an 8 KiB buffer. The parameter trial carries writeFileStream's
     * flush flag: when it is set and a descriptor exists, the descriptor is synced. Both streams
     * are closed in finally, and no media scan is queued for document writes.
     */
    private void writeDocument(FileEntry file, InputStream is, long fileSize, boolean trial, Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException {
        Uri uri = null;
        BufferedOutputStream bos = null;
        try {
            uri = getDocumentUri((LocalFileInfo) file, false);
            if (uri != null) {

                AssetFileDescriptor fd = null;
                OutputStream output = null;

                // A FileNotFoundException is retried exactly once. If the retry throws too, it
                // falls through to the IOException handler below.
                try {
                    fd = DocumentAccess.openAssetFileDescriptor(getContext(), uri);
                } catch (FileNotFoundException e) {
                    // 例外時は一度だけリトライする
                    fd = DocumentAccess.openAssetFileDescriptor(getContext(), uri);
                    if (fd != null) {
                        CrashReporter.getInstance().begin().text("REMOTE EXCEPTION RETRY SUCCESS! : WriteDocumentFile").send();
                    }
                }
                if (fd != null) {
                    output = fd.createOutputStream();
                }
                if (output == null) {
                    output = getContext().getContentResolver().openOutputStream(uri);
                }
                bos = new BufferedOutputStream(output, 8 * 1024);
                StreamUtils.copyStream(is, bos, fileSize, cancel, listener);

                bos.flush();
                if (fd != null && trial) {
                    fd.getParcelFileDescriptor().getFileDescriptor().sync();
                }

            } else {
                throw new FileException("Local documentFile returns null");
            }
        } catch (IOException e) {
            throw ExceptionFactory.convertFileException("write document error", e);
        } catch (IllegalArgumentException e) {
            // The report includes the URI when a document was already created, then the
            // IllegalArgumentException is wrapped as FileException.
            if (uri != null) {
                CrashReporter.getInstance().event("LOWDF1:").exception(e).message(uri.toString()).send();
            } else {
                CrashReporter.getInstance().event("LOWDF2:").send();
            }
            throw new FileException(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private OutputStream openDocumentOutputStream(LocalFileInfo file, boolean append) throws IOException, FileException {
        ParcelFileDescriptor pfd = null;
        String info = null;
        Uri newFileUri = null;
        Uri uri = null;
        if (!file.exists()) {
            uri = getDocumentUri(file, false);
            if (uri != null) {
                newFileUri = uri;
            } else {
                throw new IOException("Create Document File failed");
            }
        }
        uri = toDocumentUri(getContext(), file.getStorageLocation(), file.getFile());
        try {
            if (append) {
                pfd = getContext().getContentResolver().openFileDescriptor(uri, "wa");
            } else {
                pfd = getContext().getContentResolver().openFileDescriptor(uri, "w");
            }
            return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        } catch (IllegalArgumentException e) {
            info = "FILE:" + file.exists() + ":" + append;

            if (newFileUri != null) {
                info = info + ",CREATEDURI:" + newFileUri.toString() + ",URI:" + uri.toString();
            }
            CrashReporter.getInstance().event("GetOutputStreamForDocumentFile failed")
                    .message(info).send();
            throw new IOException(e);
        }
    }

    /**
     * Builds the preference key for a location's saved tree URI. For example, root path
     * "/storage/sdcard1" gives "secondaryRootUri:/storage/sdcard1".
     */
    static String secondaryRootKey(String origRootPath) {
        return "secondaryRootUri:" + origRootPath;
    }

    /**
     * For SDCARD, the bare "secondaryRootUri" key is read first and wins if it is present. Every
     * location then falls back to its per-root key. Returns null when neither key is set.
     */
    public static String getSecondaryRootUri(Context context, StorageLocation locaton) {
        SharedPreferences pref = context.getSharedPreferences("pref_secondary", 0);
        String secondaryRoot = null;
        if (locaton == StorageLocation.SDCARD) {
            secondaryRoot = pref.getString("secondaryRootUri", null);
            if (secondaryRoot != null) {
                return secondaryRoot;
            }
        }
        return pref.getString(secondaryRootKey(locaton.getRootPath()), null);
    }

    /**
     * Writes only the per-root key and commits synchronously. Because getSecondaryRootUri prefers
     * the bare key for SDCARD, a value under the bare key still takes precedence over one set
     * here.
     */
    public static void setSecondaryRootUri(Context context, StorageLocation loc, Uri uri) {
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_secondary", 0).edit();
        editor.putString(secondaryRootKey(loc.getRootPath()), uri.toString());
        editor.commit();
    }

    /**
     * For SDCARD both keys are removed; for other locations only the per-root key is removed.
     */
    public static void clearSecondaryRootUri(Context context, StorageLocation loc) {
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_secondary", 0).edit();
        if (loc == StorageLocation.SDCARD) {
            editor.remove("secondaryRootUri");
        }
        editor.remove(secondaryRootKey(loc.getRootPath()));
        editor.commit();
    }

    /**
     * Reads rootUri as a document tree. It accepts the tree only if it resolves to an existing
     * top-level document whose name equals the last segment of loc's root path, for example
     * "sdcard1" for "/storage/sdcard1".
     */
    public static boolean matchesRootUri(Context context, StorageLocation loc, Uri rootUri) {
        android.support.v4.provider.DocumentFile d = android.support.v4.provider.DocumentFile.fromTreeUri(context, rootUri);
        return isRootDocument(loc, d);
    }

    private static boolean isRootDocument(StorageLocation loc, android.support.v4.provider.DocumentFile d) {
        String rootName = PathUtils.getFileName(loc.getRootPath());
        return (d != null && d.exists() && d.getParentFile() == null && d.getName() != null && d.getName().equals(rootName));
    }

    /**
     * Accepts the URI when the text from its last '/' onward starts with "/" plus the root
     * folder's name. For example, root "/storage/sdcard1" with a URI ending in "/sdcard1%3A"
     * passes, and one ending in "/other%3A" fails. A URI with no '/' is reported and rejected.
     */
    public static boolean isValidTreeUri(Context context, StorageLocation loc, Uri uri) {
        String uriStr = uri.toString();
        if (uriStr == null) {
            CrashReporter.getInstance().event("DOCUMENT TREE URI ERROR 1").message(uri.toString()).send();
            return false;
        }
        int last = uriStr.lastIndexOf("/");
        if (last < 0) {
            CrashReporter.getInstance().event("DOCUMENT TREE URI ERROR 2").message(uri.toString()).send();
            return false;
        }
        String f = uriStr.substring(last);
        String fname = PathUtils.getFileName(loc.getRootPath());
        if (f.startsWith("/" + fname)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns true only for a local entry whose location still needs a granted tree URI, as
     * needsSecondaryPermission decides. Non-local entries and locations usable directly return
     * false.
     */
    public static boolean isInSecondaryRoot(Context context, FileEntry file) {
        if (!FileUtils.isLocalFile(file)) return false;
        LocalFileInfo local = (LocalFileInfo) file;
        if (!needsSecondaryPermission(context, local.getStorageLocation())) {
            // 2次アクセス権がなくても良いルート上なので、エラーとならない
            return false;
        }

        return true;

    }

    /**
     * Returns the first location among the local entries that needs a secondary permission, or
     * null. The check is skipped when an entry's location equals the previous local entry's, so a
     * run of same-location files costs one check. Non-local entries do not reset that previous
     * location.
     */
    public static StorageLocation findSecondaryRoot(Context context, List<FileEntry> files) {

        StorageLocation prev = null;
        for (FileEntry file : files) {
            if (!FileUtils.isLocalFile(file)) {
                continue;
            }
            LocalFileInfo file2 = (LocalFileInfo) file;
            StorageLocation loc = file2.getStorageLocation();
            if (loc != prev) {
                if (needsSecondaryPermission(context, loc)) {
                    return loc;
                }
            }
            prev = loc;
        }
        return null;

    }

    /**
     * Returns true only when all of these hold: document access is in use, loc is USBVOLUME,
     * SDCARD or USBMOUNT, no stored tree URI matches its root, and LocalManager reports the
     * location unavailable for direct access.
     */
    public static boolean needsSecondaryPermission(Context context, StorageLocation loc) {

        if (AppUtils.usesDocumentAccess()) {
            if (loc == StorageLocation.USBVOLUME
                    || loc == StorageLocation.SDCARD || loc == StorageLocation.USBMOUNT) {
                if (!hasSecondaryRootUri(context, loc)) {
                    if (!LocalManager.getInstance().isStorageAvailable(loc)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }


    /**
     * A null or empty stored value returns false. Otherwise the value must pass matchesRootUri, so
     * a stored URI that no longer resolves to the root counts as absent.
     */
    private static boolean hasSecondaryRootUri(Context context, StorageLocation loc) {
        String uriStr = getSecondaryRootUri(context, loc);
        if (TextUtils.isEmpty(uriStr)) return false;
        Uri rootUri = Uri.parse(uriStr);
        return LocalFileHelper.matchesRootUri(context, loc, rootUri);
    }


    /**
     * Decides by StorageLocation, not by file. With document access in use, any file whose
     * location LocalManager reports unavailable goes through document URIs. A null entry, or a
     * device without document access, means a plain file. The entry is cast to LocalFileInfo.
     */
    public static boolean isDocumentFile(FileEntry file) {
        if (file == null || !AppUtils.usesDocumentAccess()) {
            return false;
        } else {
            StorageLocation l = ((LocalFileInfo) file).getStorageLocation();
            if (LocalManager.getInstance().isStorageAvailable(l)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Builds a document URI under the stored tree URI for loc. The root path itself maps to the
     * tree's root document id, and a descendant maps to that id with the relative path appended.
     * For example, with root id R and root "/storage/sdcard1", the file "/storage/sdcard1/a/b"
     * gives id R followed by "a/b". It throws FileException when no tree URI is stored or f lies
     * outside the root.
     */
    public static Uri toDocumentUri(Context context, StorageLocation loc, File f) throws FileException {

        String rootUriStr = LocalFileHelper.getSecondaryRootUri(context, loc);
        if (TextUtils.isEmpty(rootUriStr))
            throw new FileException("RootUri is empty");

        final String rootPath = loc.getRootPath();

        Uri rootUri = Uri.parse(rootUriStr);
        String rootDocumentId = DocumentAccess.getDocumentId(rootUri);
        Uri uri = null;

        if (f.getAbsolutePath().equals(rootPath)) {
            uri = DocumentAccess.buildDocumentUri(rootUri, rootDocumentId);
        } else {
            // ルートのサマリーリストと、ファイルリストの関係
            //  rootPath                                        rootSubPath
            //  "/storage/sdcard1/"                             "Android/data"
            //
            //  file
            // "/storage/sdcard1/Android/data/com.android.test"
            try {
                if (PathUtils.isSubDirectory(rootPath, f.getAbsolutePath())) {
                    String uriStr = rootDocumentId + PathUtils.extractPathWithoutStartingSeparator(
                            PathUtils.extractSubPath(rootPath, f.getAbsolutePath()));
                    // "Android/data/com.android.test"
                    uri = DocumentAccess.buildDocumentUri(rootUri, uriStr);
                } else {
                    throw new FileException("Path is not subdir of root");
                }
            } catch (IllegalArgumentException e) {
                // When the path helpers reject the input, the path is reported and the error
                // surfaces as FileException.
                CrashReporter.getInstance().begin().event("Invalid PATH").exception(e).message(f.getAbsolutePath()).send();
                throw new FileException(e);
            }
        }
        return uri;
    }


    /**
     * An output stream on a plain file that queues a media scan of its path after the underlying
     * stream closes. The constructor opens the file, creating it or appending to it, and throws
     * FileNotFoundException if that fails.
     */
    static class NotifyingFileOutputStream extends DelegatingOutputStream {
        LocalFileHelper parent;
        String path;

        NotifyingFileOutputStream(LocalFileHelper parent, String path, boolean append) throws FileNotFoundException {
            super(new FileOutputStream(path, append));
            this.parent = parent;
            this.path = path;
        }

        @Override
        public void close() throws IOException {
            // Closing first means the scan sees the final contents. If close throws, no scan is
            // queued.
            super.close();
            parent.scanItemIfNeeded(parent.fromPath(path));
        }
    }

    /**
     * The record sent to ScanService inside lists. isRemoved is true for the old paths queued by
     * notifyMediaScan and false for paths queued by scanItemIfNeeded and scanDirectoryRecursive.
     */
    public static class ScanItem implements Serializable {
        public String path;
        public boolean isRemoved;
        public boolean isDirectory;

        ScanItem(String path, boolean isRemoved, boolean isDirectory) {
            this.path = path;
            this.isRemoved = isRemoved;
            this.isDirectory = isDirectory;
        }
    }

}
