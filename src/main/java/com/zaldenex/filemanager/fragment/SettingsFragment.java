/*
 * Builds the settings screen from R.xml.settings, then adjusts the purchase entries for billing
 * and license state and shows the app version. While resumed, it listens to shared-preference
 * changes. onResume first runs the update once with the marker key "ALL", so the storage summary
 * is right before any change arrives. storage_full_threshold is the only key that changes a
 * summary.
 */
package com.zaldenex.filemanager.fragment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.user.AdsConfig;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.user.AppPreferences;
import com.vkkarthiapp.filemanager.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // license activity 설정
        // 결제를 지원하지 않는 경우 구매버튼 비활성화
        Preference purchasePref= findPreference("settings_payment");
        Preference purchasePref2= findPreference("payment_screen");
        // Without billing, both purchase entries are disabled and the expiry title is skipped.
        // With billing, an expired premium basic category retitles the second entry with its
        // expiry text.
        if (!AdsConfig.getInstance().isBillingEnabled()) {
            purchasePref.setEnabled(false);
            purchasePref2.setEnabled(false);
        } else if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            // 라이센스 만료시 Summary 변경
            purchasePref2.setTitle(getString(R.string.premium_expires_on,
                            LicenseManager.getInstance().getExpiryText(LicenseManager.premiumBasicCategory)));

        }

        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
        }

        // The version summary is read from the package manager for this app's own package.
        Preference appVersionPref= findPreference("app_version");
        String versionName = "";

        // A NameNotFoundException leaves versionName as the empty string set above, so the summary
        // is blank.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        appVersionPref.setSummary(versionName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Current value to the preference summary.
        onPreferenceChanged("ALL");
        // The listener is registered after the initial update, so that first refresh is not
        // repeated by a callback.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume().
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        onPreferenceChanged(key);

    }

    private void onPreferenceChanged(String key) {

        // "ALL" is a local marker, not a stored key; it refreshes every handled summary at once.
        if (key.equals("storage_full_threshold") || key.equals("ALL")) {
            updateStorageSummary();
        }
    }

    /**
     * 커스텀 로케일에서 디스크 단위 설명을 업데이트한다.
     */
    private void updateStorageSummary() {

        // A threshold above 100, or a locale in another language, shows the selected entry;
        // otherwise the fixed explanation shows. For example, 90 in the default locale shows the
        // explanation.
        if (AppPreferences.getStorageFullThreshold(getContext()) > 100 || AppLaunchState.isOtherLanguageLocale()) {

            resetStorageSummary("storage_full_threshold");

        } else {
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference("storage_full_threshold");
            pref.setSummary(getString(R.string.storage_full_threshold_explanation));
        }
    }

    private void resetStorageSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        // ListPreference replaces %s in its summary with the currently selected entry.
        pref.setSummary("%s");
    }

}
