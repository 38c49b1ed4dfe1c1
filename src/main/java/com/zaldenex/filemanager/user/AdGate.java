/*
 * Gates four ad placements. Each method first turns ads off when LicenseManager reports
 * premiumBasicCategory as expired, and otherwise defers to the matching AdsConfig flag, which
 * stays false until remote config is ready and the install passes its eligibility checks.
 */
package com.zaldenex.filemanager.user;

import com.zaldenex.filemanager.license.purchase.LicenseManager;

/**
 * 라이선스 상태와 원격 설정에 따라 광고 표시 여부를 판정한다.
 */
public class AdGate {

    /**
     * The license check runs before AdsConfig, so the singleton is not consulted at all when the
     * category is expired.
     */
    public static boolean isDesktopNativeAdEnabled() {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return false;
        }
        return AdsConfig.getInstance().isNativeAdsEnabled();
    }

    public static boolean isDesktopBannerAdEnabled() {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return false;
        }
        return AdsConfig.getInstance().isBannerAdsEnabled();
    }

    public static boolean isRecycleBinAdEnabled() {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return false;
        }
        return AdsConfig.getInstance().isRecycleBinAdsEnabled();
    }

    public static boolean isAnalysisAdEnabled() {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return false;
        }
        return AdsConfig.getInstance().isAnalysisAdsEnabled();
    }
}
