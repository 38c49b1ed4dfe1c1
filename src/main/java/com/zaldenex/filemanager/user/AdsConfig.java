/*
 * Reads ad switches from Firebase Remote Config, with bundled defaults. initialize must run first:
 * it registers the defaults, and only when Google Play services report SUCCESS on a supported
 * device does it create the remote config, start a background fetch and mark it ready. Each
 * placement getter then needs both readiness and the cached verdict from isAdsEligible before it
 * returns the remote boolean. Without readiness every getter returns false, and the screen height
 * falls back to the local defaults map. One lazily created instance holds this state for the
 * process.
 */
package com.zaldenex.filemanager.user;

import android.content.Context;
import android.os.Build;

import com.zaldenex.filemanager.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Firebase 원격 설정을 이용한 광고 설정
 */
public class AdsConfig {

    private static final Logger logger = LogUtils.getClassLogger(AdsConfig.class);

    private static AdsConfig instance;

    public static AdsConfig getInstance() {
        if (instance == null) {
            instance = new AdsConfig();
        }
        return instance;
    }

    // 광고 기본 설정 키
    private static final String KEY_ENABLE_ADS_SCREEN_HEIGHT = "enable_ads_screen_height";
    private static final String KEY_ENABLE_ADS_AFTER_DAYS = "enable_ads_after";
    private static final String KEY_ENABLE_ADS_VERSION_AT_INSTALL = "enable_ads_version_at_install";
    private static final String KEY_ENABLE_ADS_TIME_AT_INSTALL = "enable_ads_time_at_install";

    // 광고 위치 키
    private static final String KEY_ENABLE_DESKTOP_BANNER_ADS = "show_desktop_banner_ads";
    private static final String KEY_ENABLE_DESKTOP_NATIVE_ADS = "show_desktop_native_ads";
    private static final String KEY_ENABLE_RECYCLEBIN_ADS = "show_recyclebin_ads";
    private static final String KEY_ENABLE_ANALYSIS_ADS = "show_analysis_ads";

    private static final String KEY_ENABLE_IN_APP_BILLING = "enable_in_app_billing";

    /**
     * Set to true as soon as the fetch is started, so reads made before it finishes get the
     * registered defaults or values activated earlier.
     */
    private boolean remoteConfigReady;
    private boolean firebaseAvailable;
    private FirebaseRemoteConfig remoteConfig;

    HashMap<String, Object> defaults = new HashMap<>();
    /**
     * Null until isAdsEligible first runs with remote config ready; after that the verdict is
     * reused for the rest of the process.
     */
    private Boolean adsEligible;

    /**
     * Numbers are stored as Long and flags as Boolean, because the screen height is read back by
     * unboxing as long, and remote config getLong and getBoolean return these defaults until a
     * fetch is activated.
     */
    private void setDefaults() {
        defaults.put(KEY_ENABLE_ADS_SCREEN_HEIGHT, 640L);
        defaults.put(KEY_ENABLE_ADS_AFTER_DAYS, 7L);
        defaults.put(KEY_ENABLE_ADS_VERSION_AT_INSTALL, 10000L);
        defaults.put(KEY_ENABLE_ADS_TIME_AT_INSTALL, 4102444800000L); // 2100-01-01 UTC

        defaults.put(KEY_ENABLE_DESKTOP_BANNER_ADS, false);
        defaults.put(KEY_ENABLE_DESKTOP_NATIVE_ADS, false);
        defaults.put(KEY_ENABLE_RECYCLEBIN_ADS, false);
        defaults.put(KEY_ENABLE_ANALYSIS_ADS, false);
        defaults.put(KEY_ENABLE_IN_APP_BILLING, false);
    }

    // 원격 설정 캐시 만료 시간 (초, 1일)
    private long getFetchIntervalSeconds() {
            return 86400;
    }

    public boolean isSupportedDevice() {

        // LG-E615f 기종은 지원하지 않는다.
        if ("LG-E615f".equals(Build.MODEL)) {
            return false;
        }

        return true;
    }

    public void initialize(Context context) {

        try {
            // A non-null remoteConfig means an earlier call got this far, so repeated calls do
            // nothing; after an earlier failure setDefaults runs again and only rewrites the same
            // keys.
            if (remoteConfig == null) {
                // 설정한 기본값.
                setDefaults();

                // Google Play 서비스 사용 가능 여부 확인
                firebaseAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

                if (firebaseAvailable && isSupportedDevice()) {
                    FirebaseApp.initializeApp(context);
                    remoteConfig = FirebaseRemoteConfig.getInstance();

                    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(false).build();
                    remoteConfig.setConfigSettings(settings);
                    remoteConfig.setDefaults(defaults);

                    // Fetched values are activated only when the fetch succeeds; a failed fetch
                    // leaves the defaults or earlier activated values in place.
                    remoteConfig.fetch(getFetchIntervalSeconds()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                logger.fine("Dynamic config fetch succeeded");
                                remoteConfig.activateFetched();
                            } else {
                                logger.fine("Dynamic config fetch failed");
                            }
                        }
                    });

                    remoteConfigReady = true;
                } else {
                    remoteConfigReady = false;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure during setup is reported and swallowed, and on the first call
            // readiness stays false.
            CrashReporter.getInstance().newReport().setTitle("FIREBASE INIT ERROR").addData((Object) e.getMessage()).send();
        }
    }

    private boolean isAdsEligible() {

        // When remote config is not ready no verdict is cached, so a later successful initialize
        // can still produce one.
        if (remoteConfigReady) {
            if (adsEligible == null) {
                // Starts eligible, and each of the three checks below can only clear the flag, so
                // all three must pass.
                adsEligible = true;

                // 설치 당시 버전 코드가 기준보다 낮으면 제외
                int dv = (int) remoteConfig.getLong(KEY_ENABLE_ADS_VERSION_AT_INSTALL);
                // With the bundled default of 10000, an install recorded with a lower version code
                // is excluded, including one recorded as 0 because the package lookup failed.
                if (AppLaunchState.getInstallVersionCode() < dv) {
                    adsEligible = false;
                }

                // 설치된 시간 확인.
                long minTime = remoteConfig.getLong(KEY_ENABLE_ADS_TIME_AT_INSTALL);
                // The bundled default lies far in the future, so unless the remote value is
                // lowered, every install is excluded here.
                if (AppLaunchState.getFirstLaunchTime() < minTime) {
                    adsEligible = false;
                }

                // 최초 실행 후 지정된 일수가 지나기 전에는 광고를 보이지 않는다.
                long firstLaunchTime = AppLaunchState.getFirstLaunchTime();
                long elapsedTime = System.currentTimeMillis() - firstLaunchTime;
                int days = (int) remoteConfig.getLong(KEY_ENABLE_ADS_AFTER_DAYS);
                // days is multiplied by long constants, so the product cannot overflow int; with
                // the default of 7, delayTime is 7 × 86,400,000 = 604,800,000 ms.
                long delayTime = days * 24L * 60L * 60L * 1000L;
                if (elapsedTime < delayTime) {
                    adsEligible = false;
                }
            }

            return adsEligible;
        }

        return false;
    }

    /**
     * Before readiness the value comes from the defaults map, unboxed from Long and then narrowed
     * to int; after that remote config supplies it, which is 640 unless overridden.
     */
    public int getAdsScreenHeight() {
        if (!remoteConfigReady) {
            return (int)(long)defaults.get(KEY_ENABLE_ADS_SCREEN_HEIGHT);
        }

        return (int) remoteConfig.getLong(KEY_ENABLE_ADS_SCREEN_HEIGHT);
    }


    /**
     * The readiness test short-circuits before isAdsEligible is called; the banner, recycle-bin
     * and analysis getters follow the same pattern with their own keys.
     */
    public boolean isNativeAdsEnabled() {
        if (remoteConfigReady && isAdsEligible()) {
            return remoteConfig.getBoolean(KEY_ENABLE_DESKTOP_NATIVE_ADS);
        }
        return false;
    }

    public boolean isBannerAdsEnabled() {
        if (remoteConfigReady && isAdsEligible()) {
            return remoteConfig.getBoolean(KEY_ENABLE_DESKTOP_BANNER_ADS);

        }
        return false;
    }

    public boolean isRecycleBinAdsEnabled() {
        if (remoteConfigReady && isAdsEligible()) {
            return remoteConfig.getBoolean(KEY_ENABLE_RECYCLEBIN_ADS);
        }
        return false;
    }

    public boolean isAnalysisAdsEnabled() {
        if (remoteConfigReady && isAdsEligible()) {
            return remoteConfig.getBoolean(KEY_ENABLE_ANALYSIS_ADS);
        }

        return false;
    }

    public boolean isBillingEnabled() {
        return false;
    }
}
