package com.zaldenex.filemanager.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the list of installed apps (loaded from the PackageManager, kept current by the package
 * broadcasts), lists the APK backups in /backups/apps of the main storage, and serves app icons
 * for "apps://app/<package>" and "apps://apk/<file path>" thumbnail URIs. It also knows the app
 * cache folders, "/Android/data/<package>/cache" relative to a storage root.
 */
public class AppFileProvider {

    private static final String APP_DATA_PATH = "/Android/data/";
    private static final String BACKUP_PATH = "backups/apps";

    private static AppFileProvider instance;

    private final Context context;
    private final PackageManager pm;

    /** Every installed package; null until the first load. */
    private List<ApkItem> apps;
    /** Set when a package change could not be applied to the list. */
    private boolean stale;

    private final HashMap<String, CacheEntry> labelCache = new HashMap<String, CacheEntry>();

    /**
     * A label read once, valid while the app's last update time is unchanged.
     */
    public static class CacheEntry {
        private final String label;
        private final long lastUpdateTime;

        CacheEntry(String label, long lastUpdateTime) {
            this.label = label;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getLabel() {
            return label;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }

    /**
     * Reloads the installed apps in the background.
     */
    public static class AppStorageTask extends PriorityAsyncTask<Void, Void, Void> {
        private final Context context;

        public AppStorageTask(Context context) {
            super(Priority.LOW);
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground2(Void... params) {
            AppFileProvider.getInstance(context).load();
            return null;
        }
    }

    public static synchronized AppFileProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AppFileProvider(context.getApplicationContext());
        }
        return instance;
    }

    private AppFileProvider(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
    }

    /**
     * True for an app cache folder: "/Android/data/<package>/cache", relative to the storage
     * root.
     */
    public static boolean isArchiveFolder(String relPath) {
        if (relPath == null || !relPath.startsWith(APP_DATA_PATH)) {
            return false;
        }
        String rest = relPath.substring(APP_DATA_PATH.length());
        int slash = rest.indexOf('/');
        return slash > 0 && rest.substring(slash + 1).equals("cache");
    }

    /**
     * The package name in a path under "/Android/data/", or null for any other path.
     */
    public static String getPackageName(String relPath) {
        if (relPath == null || !relPath.startsWith(APP_DATA_PATH)) {
            return null;
        }
        String rest = relPath.substring(APP_DATA_PATH.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /**
     * The icon of an APK file as a PNG stream, or null when the file is not a readable APK.
     */
    public static InputStream openApkStream(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // The icon is read from the APK's resources at these paths.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        return toPngStream(info.applicationInfo.loadIcon(pm));
    }

    private static InputStream toPngStream(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (bitmap == null) {
            // Adaptive and vector icons have to be drawn; 192 px when they have no size.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 192;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 192;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Applies a package broadcast (added, replaced or removed) to the loaded list.
     */
    public void handlePackageIntent(Intent intent) {
        Uri data = intent.getData();
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        String action = intent.getAction();
        if (packageName == null || action == null) {
            return;
        }
        synchronized (this) {
            if (apps == null) {
                return;
            }
        }
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // An update sends REMOVED with EXTRA_REPLACING before ADDED; the ADDED replaces the
            // item.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                removeItem(packageName);
            }
        } else {
            try {
                ApkItem item = new ApkItem(pm, pm.getPackageInfo(packageName, 0));
                cacheLabel(item);
                synchronized (this) {
                    removeItem(packageName);
                    apps.add(item);
                }
            } catch (PackageManager.NameNotFoundException e) {
                synchronized (this) {
                    stale = true;
                }
            }
        }
    }

    private synchronized void removeItem(String packageName) {
        Iterator<ApkItem> it = apps.iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    /**
     * Reads every installed package and its label. Slow: call it off the main thread.
     */
    void load() {
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        List<ApkItem> list = new ArrayList<ApkItem>(infos.size());
        for (PackageInfo info : infos) {
            ApkItem item = new ApkItem(pm, info);
            cacheLabel(item);
            list.add(item);
        }
        synchronized (this) {
            apps = list;
            stale = false;
        }
    }

    private void cacheLabel(ApkItem item) {
        synchronized (labelCache) {
            if (item.loadLabel(labelCache)) {
                labelCache.put(item.getPackageName(),
                        new CacheEntry(item.getLabel(), item.getLastUpdateTime()));
            }
        }
    }

    /**
     * The loaded list, loading it first if it never was.
     */
    private List<ApkItem> getLoadedApps() {
        synchronized (this) {
            if (apps != null) {
                return new ArrayList<ApkItem>(apps);
            }
        }
        load();
        synchronized (this) {
            return new ArrayList<ApkItem>(apps);
        }
    }

    public synchronized boolean needsUpdate() {
        return apps == null || stale;
    }

    /**
     * Whether the list behind an app tab is loaded and current. The backed-up tab is read from
     * the folder every time.
     */
    public boolean isLoaded(String tabKey) {
        return ("APPS_ALL".equals(tabKey) || "APPS_DOWNLOADED".equals(tabKey)) && !needsUpdate();
    }

    /**
     * A new list for the tab: every app for "APPS_ALL", user apps for "APPS_DOWNLOADED". The list
     * is reloaded first when it is out of date.
     */
    public List<ApkItem> getApps(String tabKey) {
        if (needsUpdate()) {
            load();
        }
        List<ApkItem> all = getLoadedApps();
        if ("APPS_ALL".equals(tabKey)) {
            return all;
        }
        if ("APPS_DOWNLOADED".equals(tabKey)) {
            return filterApps(all, false);
        }
        return null;
    }

    private static List<ApkItem> filterApps(List<ApkItem> all, boolean includeSystem) {
        if (includeSystem) {
            return all;
        }
        List<ApkItem> result = new ArrayList<ApkItem>();
        for (ApkItem item : all) {
            if (item.isUserApp()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The number of apps: all of them when hidden (system) apps are shown, user apps otherwise.
     */
    public int getAppCount(boolean hidden) {
        return filterApps(getLoadedApps(), hidden).size();
    }

    /**
     * The total APK size of the apps getAppCount counts.
     */
    public long getTotalSize(boolean hidden) {
        long total = 0;
        for (ApkItem item : filterApps(getLoadedApps(), hidden)) {
            total += item.getSize();
        }
        return total;
    }

    /**
     * The installed app with this package name, or null.
     */
    public ApkItem findByPackage(String packageName) {
        if (packageName == null) {
            return null;
        }
        synchronized (this) {
            if (apps != null) {
                for (ApkItem item : apps) {
                    if (item.getPackageName().equals(packageName)) {
                        return item;
                    }
                }
            }
        }
        try {
            ApkItem item = new ApkItem(pm, pm.getPackageInfo(packageName, 0));
            cacheLabel(item);
            return item;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private File getBackupDir() {
        return new File(StorageUtils.getPrimaryPath(), BACKUP_PATH);
    }

    /**
     * Makes sure the backup folder exists before APKs are copied into it.
     */
    public void open() {
        getBackupDir().mkdirs();
    }

    /**
     * Where the APK of an app is backed up: one file per package.
     */
    public File getBackupFile(ApkItem item) {
        return new File(getBackupDir(), item.getPackageName() + ".apk");
    }

    /**
     * The APK files in the backup folder that the PackageManager can read.
     */
    public List<ApkItem> getBackedUpApps() {
        List<ApkItem> result = new ArrayList<ApkItem>();
        File[] files = getBackupDir().listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".apk")) {
                continue;
            }
            PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (info != null && info.applicationInfo != null) {
                result.add(new ApkItem(pm, info, file));
            }
        }
        return result;
    }

    /**
     * "apps://app/<package>" for an installed app, "apps://apk/<path>" for an APK file.
     */
    public String getThumbnailUri(ApkItem item) {
        Uri.Builder builder = new Uri.Builder().scheme(StorageLocation.APP.getKey());
        if (item.isFromFile()) {
            builder.authority("apk").path(item.getFile().getAbsolutePath());
        } else {
            builder.authority("app").path("/" + item.getPackageName());
        }
        return builder.build().toString();
    }

    /**
     * The icon behind a thumbnail URI from getThumbnailUri (or AppFileHelper.getUrl) as a PNG
     * stream.
     */
    public InputStream openStream(Uri uri) throws IOException {
        String path = uri.getPath();
        if ("app".equals(uri.getAuthority()) && path != null && path.length() > 1) {
            try {
                return toPngStream(pm.getApplicationIcon(path.substring(1)));
            } catch (PackageManager.NameNotFoundException e) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        if ("apk".equals(uri.getAuthority()) && path != null) {
            InputStream is = openApkStream(context, path);
            if (is == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return is;
        }
        throw new FileNotFoundException(uri.toString());
    }
}
