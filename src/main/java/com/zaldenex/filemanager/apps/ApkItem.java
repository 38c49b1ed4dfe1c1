/*
 * Wraps one app package as either an installed app or an APK file on disk, and exposes its label,
 * version, file, size, icon and update time for display and sorting. The label is loaded lazily:
 * loadLabel first tries a cache map keyed by package name and only asks the PackageManager when
 * the cache has no usable entry. When an item is not built from a file, getFile derives its File
 * from the package's sourceDir. The nested comparators sort by label, size or update time in
 * either direction, and comparatorFor picks one from a string key.
 */
package com.zaldenex.filemanager.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.local.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

/**
 * ユーザーApp/システムApp/未インストールApkを表すクラス
 */
public class ApkItem {

    private PackageManager mPackageManager;
    private PackageInfo mPackageInfo;
    private String mLabel;
    private File mFile;
    private boolean mFromFile;

    /**
     * インストール済みAppから
     */
    public ApkItem(PackageManager pm, PackageInfo packageInfo) {
        mPackageManager = pm;
        mPackageInfo = packageInfo;
        mFromFile = false;
    }

    /**
     * Marks the item as file-based and overwrites sourceDir and publicSourceDir on the caller's
     * PackageInfo with the file's absolute path. Label and icon loading, which go through that
     * applicationInfo, therefore use this path.
     */
    public ApkItem(PackageManager pm, PackageInfo packageInfo, File apkFile) {
        mPackageManager = pm;
        mPackageInfo = packageInfo;
        mFromFile = true;
        mFile = apkFile;

        // Package Infoのパスを更新
        packageInfo.applicationInfo.sourceDir = mFile.getAbsolutePath();
        packageInfo.applicationInfo.publicSourceDir = mFile.getAbsolutePath();
    }

    /**
     * Labelがキャッシュ辞書にあれば取得
     * @return キャッシュを使用しない場合はtrue
     */
    public boolean loadLabel(HashMap<String, AppFileProvider.CacheEntry> cacheMap) {
        if(mLabel == null) {
            if(cacheMap != null) {
                AppFileProvider.CacheEntry entry = cacheMap.get(getPackageName());
                if(entry != null) {
                    // A cached label is trusted only if the package has not changed since the
                    // entry was written, because an updated package may carry a different label.
                    if(entry.getLastUpdateTime() == getLastUpdateTime()) {
                        mLabel = entry.getLabel();
                    }
                }
            }
            if(mLabel == null) {
                mLabel = mPackageInfo.applicationInfo.loadLabel(mPackageManager).toString();
                return true;
            }
        }
        return false;
    }

    public boolean isFromFile() {
        return mFromFile;
    }

    public String getLabel() {
        // Passes null so the cache is skipped and the label comes straight from the
        // PackageManager.
        if(mLabel == null) {
            loadLabel(null);
        }
        return mLabel;
    }

    public String getPackageName() {
        return mPackageInfo.packageName;
    }

    public String getVersionName() {
        return mPackageInfo.versionName;
    }

    public long getLastUpdateTime() {
        return mPackageInfo.lastUpdateTime;
    }

    public File getFile() {
        // File-based items already have mFile from their constructor. Installed items build it
        // once from sourceDir and reuse it after that.
        if(mFile == null) {
            mFile = new File(mPackageInfo.applicationInfo.sourceDir);
        }
        return mFile;
    }

    public long getSize() {
        // File.length() returns 0 for a missing file, so an APK that cannot be found sorts as size
        // zero.
        return getFile().length();
    }

    public Drawable getIcon() {
        return mPackageInfo.applicationInfo.loadIcon(mPackageManager);
    }

    public boolean isUserApp() {
        // An updated system app counts as a user app. An item with both FLAG_UPDATED_SYSTEM_APP
        // and FLAG_SYSTEM set returns true here and also from isSystemApp.
        if((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        }

        if((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return true;
        }
        return false;
    }

    public boolean isSystemApp() {
        return ((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
    }

    public String getDateString(Context c) {
        long time = getLastUpdateTime();
        return AppUtils.formatDate(c, time);
    }

    public String getSizeString(Context c) {
        long size = getSize();
        return FileUtils.toSizeString(c, size);
    }




    public static class NameUpComparator implements Comparator<ApkItem> {
        /**
         * Uses a default-locale collator that each comparator instance configures in its
         * initializer below. IDENTICAL strength means two labels compare equal only when they
         * match exactly after canonical decomposition.
         */
        Collator mCollator = Collator.getInstance();
        {
            mCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            mCollator.setStrength(Collator.IDENTICAL);
        }
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareName(lhs, rhs);
        }
        public int compareName(ApkItem lhs, ApkItem rhs) {
            return mCollator.compare(lhs.getLabel(),
                    rhs.getLabel());
        }
    }

    public static class NameDownComparator implements Comparator<ApkItem> {
        Collator mCollator = Collator.getInstance();
        {
            mCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            mCollator.setStrength(Collator.IDENTICAL);
        }
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareName(lhs, rhs);
        }
        public int compareName(ApkItem lhs, ApkItem rhs) {
            // Swapping the arguments reverses the order, so labels sort in descending collation
            // order.
            return mCollator.compare(rhs.getLabel(),
                    lhs.getLabel());
        }
    }

    public static class SizeUpComparator implements Comparator<ApkItem> {
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareSize(lhs, rhs);
        }

        public int compareSize(ApkItem lhs, ApkItem rhs) {
            long s1 = lhs.getSize();
            long s2 = rhs.getSize();
            // An explicit three-way comparison is used because casting the long difference to int
            // could overflow and flip the sign.
            return (s1 < s2 ? -1 : (s1 == s2 ? 0 : 1));
        }
    }

    public static class SizeDownComparator implements Comparator<ApkItem> {
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareSize(lhs, rhs);
        }

        public int compareSize(ApkItem lhs, ApkItem rhs) {
            long s1 = lhs.getSize();
            long s2 = rhs.getSize();
            // The result signs are inverted, so larger files sort first.
            return (s1 < s2 ? 1 : (s1 == s2 ? 0 : -1));
        }
    }

    public static class DateUpComparator implements Comparator<ApkItem> {
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareDate(lhs, rhs);
        }

        public int compareDate(ApkItem lhs, ApkItem rhs) {
            long t1 = lhs.getLastUpdateTime();
            long t2 = rhs.getLastUpdateTime();
            // Ascending by update time, so the oldest package comes first.
            return (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
        }
    }

    public static class DateDownComparator implements Comparator<ApkItem> {
        @Override
        public int compare(ApkItem lhs, ApkItem rhs) {
            return compareDate(lhs, rhs);
        }

        public int compareDate(ApkItem lhs, ApkItem rhs) {
            long t1 = lhs.getLastUpdateTime();
            long t2 = rhs.getLastUpdateTime();
            // The result signs are inverted, so the most recently updated package comes first.
            return (t1 < t2 ? 1 : (t1 == t2 ? 0 : -1));
        }
    }

    /**
     * Any key other than the six listed returns null, and a null key throws NullPointerException
     * at equals.
     */
    static public Comparator<ApkItem> comparatorFor(String type) {
        Comparator<ApkItem> comparator = null;
        if(type.equals("NameUp")){
            comparator = new NameUpComparator();
        } else if(type.equals("NameDown")){
            comparator = new NameDownComparator();
        } else if(type.equals("SizeUp")){
            comparator = new SizeUpComparator();
        } else if(type.equals("SizeDown")){
            comparator = new SizeDownComparator();
        } else if(type.equals("DateUp")){
            comparator = new DateUpComparator();
        } else if(type.equals("DateDown")){
            comparator = new DateDownComparator();
        }
        return comparator;
    }
}
