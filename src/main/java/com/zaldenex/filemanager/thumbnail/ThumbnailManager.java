/*
 * Sets up one process-wide image loader for thumbnails and lets views show, preload and evict
 * them. The static init builds the loader configuration once, wiring in DiskImageCache,
 * LruBitmapCache, UriImageLoader and ThumbnailDecoder. reset tears that configuration down and
 * rebuilds it whenever a mount-change broadcast arrives. Instances hold a Context and a FileSystem
 * that turns entries into thumbnail URIs. Before showing a thumbnail, they drop cached copies
 * older than the file, look in memory by URI regardless of size, and only then start an
 * asynchronous load. A 1x1 bitmap, the size of UriImageLoader's placeholder, is treated as "no
 * thumbnail" throughout.
 */
package com.zaldenex.filemanager.thumbnail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.TaskExecutors;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.logging.Logger;

/**
 * 이미지, 비디오 등을 위한 썸네일 작업에 필요한 자원의 접근을 관리.
 *
 */
public class ThumbnailManager {

    private static final Logger logger = LogUtils.getClassLogger(ThumbnailManager.class);

    /**
     * Zero means not yet measured. initThumbSize fills both values once, and reset keeps them, so
     * the disk cache folder name stays the same across rebuilds.
     */
    private static int thumbWidth = 0;
    private static int thumbHeight = 0;
    /**
     * Set by init to true only when an external cache folder exists. In that case the display
     * options cache on disk; with the internal folder, images are kept in memory only.
     */
    private static boolean externalCache;

    /**
     * A null value means the shared ImageLoader must be initialized again. The field is read and
     * written under the class lock held by the synchronized static methods.
     */
    private static ImageLoaderConfiguration imageLoader;
    private static DisplayImageOptions displayOptions;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private FileSystem fileAccess;

    /**
     * destroy stops the shared loader before init builds and installs a new configuration, so a
     * mount change selects the cache folder again.
     */
    private static synchronized void reset(Context context) {
        if (imageLoader != null) {
            ImageLoader.getInstance().destroy();
            imageLoader = null;
            displayOptions = null;
        }
        init(context);
    }

    /**
     * Skips 1x1 bitmaps, which leaves whatever the view showed before, because
     * resetViewBeforeLoading is off.
     */
    static class ValidBitmapListener implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {
        @Override
        public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, LoadedFrom loadedFrom) {
            if (bitmap.getHeight() == 1 && bitmap.getWidth() == 1) {
                logger.severe("Bitmap not loaded");
            } else {
                imageAware.setImageBitmap(bitmap);
            }
        }
    }

    private static BroadcastReceiver mountReceiver = null;

    private static synchronized void init(Context context) {
        // The receiver is registered once per process. reset and init both hold the class lock, so
        // a broadcast that arrives during init waits for it to finish.
        if (mountReceiver == null) {
            mountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reset(context);
                }
            };
            LocalBroadcastManager.getInstance().registerReceiver("local.intent.action.MOUNT_CHANGED", mountReceiver);
        }
        if (imageLoader == null) {
            File cacheDir;
            // A device with no external cache folder gets context.getCacheDir() and externalCache
            // false, so cacheOnDisk below is off.
            if (StorageUtils.getExternalCacheDir(context) == null) {
                externalCache = false;
                cacheDir = context.getCacheDir();
            } else {
                externalCache = true;
                cacheDir = StorageUtils.getExternalCacheDir(context);
            }
            // This must run before the folder name is built. With density 2.0, for example, the
            // folder is "thumbnail128x128".
            initThumbSize(context);
            File thumbCacheDir = new File(cacheDir,
                    "thumbnail" + thumbWidth + "x" + thumbHeight);
            thumbCacheDir.mkdirs();

            // Memory Cache 10%
            long maxMemory = Runtime.getRuntime().maxMemory();
            // One tenth of the maximum heap, in bytes. For example, a 256 MiB heap gives about
            // 26.8 million bytes to the LRU cache.
            int memoryCache = (int) (maxMemory * 0.1f);


            imageLoader = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(thumbWidth, thumbHeight)
                    .diskCacheExtraOptions(thumbWidth, thumbHeight, null)
                    .taskExecutor(TaskExecutors.getImageLoaderExecutor())
                    .taskExecutorForCachedImages(TaskExecutors.getImageLoaderExecutor())
                    .memoryCache(new LruBitmapCache(memoryCache))
                    .diskCache(new DiskImageCache(thumbCacheDir))
                    .imageDownloader(new UriImageLoader(context))
                    .imageDecoder(new ThumbnailDecoder(false))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .build();

            ImageLoader.getInstance().init(imageLoader);

            // considerExifParams(true) is the per-request flag that ThumbnailDecoder reads, so
            // EXIF rotation is applied even though the decoder was built with false.
            // IN_SAMPLE_POWER_OF_2 scales images down by powers of two, and RGB_565 stores two
            // bytes per pixel. The handler makes display calls run on the main thread.
            displayOptions =
                    new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(false)
                            .cacheInMemory(true)
                            .cacheOnDisk(externalCache)
                            .considerExifParams(true)
                            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new ValidBitmapListener())
                            .handler(mainHandler)
                            .build();
        }
    }

    /**
     * Every cache and display path goes through here, so the loader is built on first use and
     * again after each reset.
     */
    private static synchronized ImageLoader getImageLoader(Context context) {
        init(context);
        return ImageLoader.getInstance();
    }

    /**
     * Neither synchronized nor initializing. Each caller in this class calls getImageLoader first,
     * so the options already exist.
     */
    private static DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * 화면 밀도를 기반으로 썸네일의 크기 설정.
     */

    private static void initThumbSize(Context context) {
        if (thumbWidth == 0) {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // 64 density-independent pixels, truncated to an int. Density 1.5 gives 96 and density
            // 2.625 gives 168.
            thumbWidth = (int) (64f * dm.density);
            thumbHeight = (int) (64f * dm.density);
        }
    }

    /**
     * Removes exactly this URI from the disk cache (getDiskCache()) and the memory cache (getMemoryCache()).
     */
    public synchronized static void removeFromCache(Context context, String uri) {
        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(uri, getImageLoader(context).getDiskCache());
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(uri, getImageLoader(context).getMemoryCache());
    }

    /**
     * The casts hold because init installs these two cache classes. The same prefix goes to both
     * caches: the disk side uses it as a folder name after removing "://", and the memory side
     * compares it with the start of each key.
     */
    public synchronized static void removeByPrefix(Context context, String uriPrefix) {
        ((DiskImageCache) getImageLoader(context).getDiskCache()).removeFiles(uriPrefix);
        ((LruBitmapCache) getImageLoader(context).getMemoryCache()).removePrefix(uriPrefix);
    }

    public synchronized static File getCachedFile(Context context, String uri) {
        return ((DiskImageCache) getImageLoader(context).getDiskCache()).getCachedFile(uri);
    }

    public ThumbnailManager(Context context, FileSystem fileAccess) {
        this.context = context;
        this.fileAccess = fileAccess;
    }

    /**
     * Only clears entries matching the prefix; nothing is reloaded here.
     */
    public void evict(String uri) {
        removeByPrefix(context, uri);
    }

    /**
     * Compares against the entry's modification time, so an edited file gets a fresh thumbnail on
     * its next display.
     */
    public void refreshIfModified(FileEntry entry) {
        String uri = fileAccess.getThumbnailUri(entry);
        long time = entry.getLastModified();
        evictIfStale(uri, time);
    }

    public void refreshIfModified(ApkItem item) {
        String uri = AppFileProvider.getInstance(context).getThumbnailUri(item);
        long time = item.getLastUpdateTime();
        evictIfStale(uri, time);
    }

    public void cancelDisplay(ImageView imageView) {
        ImageLoader loader = getImageLoader(context);
        if (loader != null) {
            loader.cancelDisplayTask(imageView);
        }
    }

    /**
     * Cancels first so that a recycled view does not later receive the image for a previous item.
     * The view is left unchanged when the URI is null or the cached bitmap is a 1x1 placeholder.
     */
    public void displayThumbnail(ApkItem item, ImageView imageView) {

        ImageLoader loader = getImageLoader(context);
        loader.cancelDisplayTask(imageView);

        String uri = AppFileProvider.getInstance(context).getThumbnailUri(item);
        if (uri == null) {
            return;
        }

        refreshIfModified(item);

        // findByKey matches whatever size suffix the stored key has, so a bitmap cached for
        // another request size is reused directly.
        Bitmap bitmap = ((LruBitmapCache) getImageLoader(context).getMemoryCache()).findByKey(uri);

        if (bitmap != null) {

            if (bitmap.getHeight() == 1 && bitmap.getWidth() == 1) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        } else {
            getImageLoader(context).displayImage(uri, imageView, getDisplayOptions());
        }
    }

    /**
     * Loads the thumbnail into the caches with no view and empty callbacks, so a later display can
     * find it in memory.
     */
    public void preload(FileEntry entry) {
        String uri = fileAccess.getThumbnailUri(entry);

        if (uri == null) {
            return;
        }

        getImageLoader(context).loadImage(uri, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });
    }

    /**
     * Once the load completes, sets the dialog icon to a centre-cropped square of thumbSize by
     * thumbSize pixels. A missing or placeholder-sized bitmap leaves the icon as it was.
     */
    public void loadThumbnail(final FileEntry entry, final android.support.v7.app.AlertDialog target, final int thumbSize) {

        String uri = fileAccess.getThumbnailUri(entry);

        if (uri == null) {
            return;
        }

        ImageLoader loader = getImageLoader(context);
        loader.loadImage(uri, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                if (loadedImage == null || loadedImage.getHeight() == 1 || loadedImage.getWidth() == 1) {
                    return;
                }
                Bitmap extracted = ThumbnailUtils.extractThumbnail(loadedImage, thumbSize, thumbSize);
                BitmapDrawable d = new BitmapDrawable(context.getResources(), extracted);
                target.setIcon(d);
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });
    }

    /**
     * The overlay and view tag are updated only on completion, so a failed or cancelled load
     * leaves them as they were.
     */
    public void displayWithOverlay(final FileEntry entry, final ImageView imageView, final ImageView overlay) {

        String uri = fileAccess.getThumbnailUri(entry);

        if (uri == null) {
            return;
        }

        ImageLoader loader = getImageLoader(context);
        loader.cancelDisplayTask(imageView);

        loader.displayImage(uri, imageView, getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                applyVideoOverlay(imageView, overlay, entry);
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });
    }

    /**
     * Synchronous counterpart of displayWithOverlay. It returns true only when a usable
     * memory-cached bitmap was shown; false means the view was not touched.
     */
    public boolean showCachedThumbnail(FileEntry entry, ImageView imageView, ImageView overlay) {
        String uri = fileAccess.getThumbnailUri(entry);

        if (uri == null) {
            return false;
        }

        Bitmap bitmap = ((LruBitmapCache) getImageLoader(context).getMemoryCache()).findByKey(uri);
        if (bitmap != null) {

            if (bitmap.getHeight() == 1 && bitmap.getWidth() == 1) {
                return false;
            }

            imageView.setImageBitmap(bitmap);
            applyVideoOverlay(imageView, overlay, entry);
            return true;
        }
        return false;
    }

    /**
     * Shows the overlay only for MIME types starting with "video". It also tags the view with the
     * entry URI.
     */
    private void applyVideoOverlay(ImageView imageView, ImageView overlay, FileEntry entry) {
        if (entry.getMimeType().startsWith("video")) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
        imageView.setTag(entry.getUri());
    }

    private void evictIfStale(String uri, long time) {
        if (uri == null) {
            return;
        }

        File file = getCachedFile(context, uri);

        if (file == null) {
            return;
        }

        // For example, a cache file written at time 1000 for an entry modified at 2000 is removed
        // from both disk and memory. When only a memory copy exists, getCachedFile returns null
        // and nothing is removed.
        if (file.lastModified() < time) {
            removeFromCache(context, uri);
        }
    }
}
