/*
 * Shows the selection settings screen from an XML preference resource. When the storage location
 * passed in the arguments is not locally browsable, it disables the three recycle-bin preferences.
 * While resumed, it listens for shared preference changes and forwards each one to a parent
 * LocationDialog.
 */
package com.zaldenex.filemanager.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.vkkarthiapp.filemanager.R;

public class SelectionSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.selection_settings);

        Bundle b = getArguments();
        // Requires arguments holding a StorageLocation under "location"; if getArguments()
        // returned null, the next call would throw before any preference is touched.
        StorageLocation location = (StorageLocation) b.getSerializable("location");
        // Each listed key must exist in the resource, since a null from findPreference would fail
        // on setEnabled.
        if (!StorageLocation.isLocalBrowsable(location)) {
            findPreference("settings_recycle_bin").setEnabled(false);
            findPreference("use_recycle_bin").setEnabled(false);
            findPreference("recycle_bin_confirmation_2").setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undone in onPause(). Keep the two paired so the fragment is never registered twice or left
        // registered.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is ignored. Any preference change pokes the LocationDialog, if getParentFragment() is
        // one.
        Fragment d = getParentFragment();
        if (d instanceof LocationDialog) {
            ((LocationDialog) d).notifyListener();
        }
    }

}
