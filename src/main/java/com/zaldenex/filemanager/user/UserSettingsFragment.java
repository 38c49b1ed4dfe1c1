/*
 * Shows the developer settings screen, backed by the USER_SETTINGS file that AppLaunchState reads.
 * The change listener is registered only while the fragment is resumed. Every change clears the
 * navigation type cache so the next getNavigationType call reads storage again, and a change to
 * navigation_type refreshes that preference's summary to the chosen entry.
 */
package com.zaldenex.filemanager.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.vkkarthiapp.filemanager.R;

import java.util.UnknownFormatConversionException;

public class UserSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource so the inflated preferences bind to
        // USER_SETTINGS instead of the default file.
        getPreferenceManager().setSharedPreferencesName("USER_SETTINGS");
        addPreferencesFromResource(R.xml.dev_settings);
        updateSummary("navigation_type");

    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // 설정이 바뀌면 네비게이션 타입 캐시를 지운다.
        AppLaunchState.clearNavigationTypeCache();

        if (key.equals("navigation_type")) {
            updateSummary(key);
        }
    }

    private void updateSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen()
                .findPreference(key);
        try {
            pref.setSummary(pref.getEntry());
            // Called so that a format error from the entry text surfaces here and is caught,
            // falling back to a fixed format summary.
            pref.getSummary();
        } catch (UnknownFormatConversionException e) {
            pref.setSummary("%s");
        }
    }
}
