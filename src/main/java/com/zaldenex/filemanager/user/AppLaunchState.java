/*
 * Keeps per-install state in the USER_SETTINGS preferences file and in a few static caches.
 * onAppLaunch must run before the other accessors, because it stores the Context they read
 * through. It increments the launch counter and, on the first launch only, picks a random
 * navigation type, records install time and version code, and seeds the storage and recycle-bin
 * settings in AppPreferences. The navigation type is cached in memory and cleared by the settings
 * screen when preferences change; AdsConfig reads the recorded install data to decide ad
 * eligibility.
 */
package com.zaldenex.filemanager.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 앱의 실행 회수 및 상태를 기록한다.
 */
public class AppLaunchState {

    /**
     * Value read from storage at launch, before the increment; it is 1 on the first launch.
     */
    static long launchCount;
    /**
     * -1 means not loaded; any value of 0 or above is returned without touching preferences.
     */
    static int navigationTypeCache = -1;
    static Context context;

    public static long getLaunchCount() {
        return launchCount;
    }

    public static void onAppLaunch(Context ctx) {
        context = ctx;
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);

        // A missing key yields 1, so the first launch reads 1 and stores 2; later launches read 2,
        // 3 and so on, and this code never stores 1.
        launchCount = pref.getLong("launch_count", 1);

        // 시작 회수 증가
        SharedPreferences.Editor e = pref.edit();
        e.putLong("launch_count", launchCount + 1);
        e.apply();

        // 최초 구동인 경우 시간 기록과 네비게이션 타입 설정
        if (isFirstLaunch()) {
            // The navigation type is chosen before setRecycleBinEnabled because
            // isAdvancedNavigation reads it; the cache filled in there answers that read
            // immediately.
            assignRandomNavigationType(pref);

            recordInstallInfo(ctx, pref);

            AppPreferences.resetStorageFullThreshold(context);
            AppPreferences.setRecycleBinEnabled(context,
                            isAdvancedNavigation());
        }
    }

    public static int getNavigationType() {
        if (navigationTypeCache >= 0) {
            return navigationTypeCache;
        }
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        // The preference holds a string, as the list preference on the settings screen stores it;
        // a non-numeric value throws NumberFormatException.
        navigationTypeCache = Integer.valueOf(pref.getString(
                "navigation_type",
                context.getString(R.string.dev_settings_navigation_default)));
        return navigationTypeCache;
    }

    public static void clearNavigationTypeCache() {
        navigationTypeCache = -1;
    }

    public static String getNavigationTypeString() {
        String[] nt = context.getResources().getStringArray(
                R.array.dev_settings_navigation_type_string);
        // Types start at 1, so type 1 maps to array index 0 and type 6 to index 5.
        int i = getNavigationType() - 1;
        return nt[i];
    }

    public static boolean isFirstLaunch() {
        // True only in the process that performed the very first launch, because the stored
        // counter is at least 2 after that.
        return launchCount == 1;
    }

    private static void assignRandomNavigationType(SharedPreferences pref) {
        Random r = new Random();
        ArrayList<Integer> normal = new ArrayList<Integer>();
        normal.add(1);
        normal.add(2);
        normal.add(3);
        normal.add(4);
        normal.add(5);
        normal.add(6);

        // Picks uniformly from 1 to 6.
        int type = normal.get(r.nextInt(normal.size()));

        SharedPreferences.Editor e = pref.edit();
        e.putString("navigation_type", String.valueOf(type));
        e.apply();

        // 선택한 네비게이션 타입을 캐시에도 반영한다.
        navigationTypeCache = type;
    }

    /**
     * 앱 설치 시각과 버전 코드를 기록한다.
     */
    private static void recordInstallInfo(Context context, SharedPreferences pref) {
        SharedPreferences.Editor e = pref.edit();

        // Written only on first launch; until then both the time and the version code read back as
        // 0.
        e.putLong("first_launch_time", System.currentTimeMillis());
        // Stays 0 if the package cannot be found.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        e.putInt("install_version_code", versionCode);
        e.apply();
    }

    public static int getInstallVersionCode() {
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return pref.getInt("install_version_code", 0);
    }

    public static long getFirstLaunchTime() {
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return pref.getLong("first_launch_time", 0);
    }

    public static boolean isBookmarkAdded() {
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        return pref.getBoolean("bookmark_added", false);
    }

    public static void setBookmarkAdded() {
        SharedPreferences pref = context.getSharedPreferences("USER_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("bookmark_added", true);
        // commit writes synchronously, unlike the apply calls used at launch.
        e.commit();
    }

    public static boolean isMultiPaneNavigation() {
        int type = AppLaunchState.getNavigationType();
        // Types 3, 4 and 5 are multi-pane; 5 also counts as advanced together with 6, and 2 is the
        // simple type.
        return type == 3 || type == 4 || type == 5;
    }

    public static int getRequiredPermissionType(int versionCode) {
        return 2;
    }

    public static int getStoragePermissionResult(Context context) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return pref.getInt("storage_permission_result", 0);
    }

    public static void setStoragePermissionResult(Context context, int result) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("storage_permission_result", result);
        e.commit();
    }

    public static int getAccountPermissionResult(Context context) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return pref.getInt("account_permission_result", 0);
    }

    public static void setAccountPermissionResult(Context context, int result) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("account_permission_result", result);
        e.commit();
    }

    public static int getSdcardCancelCount(Context context) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return pref.getInt("sdcard_cancel_count", 0);
    }

    public static void incrementSdcardCancelCount(Context context) {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        // Reads the counter and then writes it back; it starts from 0 when absent, so the first
        // cancel stores 1.
        int count = pref.getInt("sdcard_cancel_count", 0);
        SharedPreferences.Editor e = pref.edit();
        e.putInt("sdcard_cancel_count", count + 1);
        e.commit();
    }

    public static boolean isProVersion() {
        return false;
    }

    /**
     * 고급 사용자 모드 여부를 반환한다.
     */
    public static boolean isAdminMode() {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        return pref.getBoolean("admin_mode", false);
    }

    public static void enableAdminMode() {
        SharedPreferences pref = AppLaunchState.context.getSharedPreferences(
                "USER_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("admin_mode", true);
        e.commit();
    }

    /**
     * 영어,일본어,한국어 이외의 언어 로케일인 경우 참을 반환한다.
     */
    public static boolean isOtherLanguageLocale() {
        String lang = Locale.getDefault().getLanguage();
        // The comparison ignores case, and an empty language code also counts as another language.
        return !"en".equalsIgnoreCase(lang) && !"ja".equalsIgnoreCase(lang)
                && !"ko".equalsIgnoreCase(lang);
    }

    public static boolean isSimpleNavigation() {
        return (getNavigationType() == 2);
    }

    private static boolean isAdvancedNavigation() {
        return (getNavigationType() == 5 || getNavigationType() == 6);
    }

    public static boolean isStandalone() {
        return true;
    }

    public static boolean isTrialMode() {
        return false;
    }
}
