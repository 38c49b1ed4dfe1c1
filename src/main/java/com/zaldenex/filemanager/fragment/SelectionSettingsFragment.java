package com.zaldenex.filemanager.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.q;
import android.support.v7.preference.e_2;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.vkkarthiapp.filemanager.R;

/**
 * Recycle-bin entries are shown only for locations that StorageLocation.isLocalBrowsable accepts.
 */
public class SelectionSettingsFragment extends e_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        b(R.xml.selection_settings);

        Bundle b = k();
        StorageLocation location = (StorageLocation) b.getSerializable("location");
        // For any other location, the three recycle-bin keys are each passed false.
        if (!StorageLocation.isLocalBrowsable(location)) {
            a("settings_recycle_bin").a(false);
            a("use_recycle_bin").a(false);
            a("recycle_bin_confirmation_2").a(false);
        }
    }

    @Override
    public void y() {
        super.y();
        // Undone in z(). Keep the two paired so the fragment is never registered twice or left
        // registered.
        b().H().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void z() {
        super.z();
        b().H().unregisterOnSharedPreferenceChangeListener(this);
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is ignored. Any preference change pokes the LocationDialog, if l() is
        // one.
        q d = l();
        if (d instanceof LocationDialog) {
            ((LocationDialog) d).notifyListener();
        }
    }

}
