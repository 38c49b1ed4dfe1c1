/*
 * Edits one location's view settings in a SharedPreferences file named by ViewSettings from
 * location, key and analysis flag. initPreferences reads those values from the arguments, switches
 * the preference manager to that file, inflates location_settings, and drops sections that don't
 * apply. While resumed, any preference change refreshes the sort summary and notifies a
 * LocationDialog parent. The view-type radio group is bound through RadioGroupPreference's
 * onChanged callback: it shows the stored type and writes the user's choice back as 0, 1 or 2.
 */
package com.zaldenex.filemanager.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zaldenex.filemanager.RadioGroupPreference;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.UnknownFormatConversionException;

public class LocationSettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, RadioGroupPreference.OnChangedListener {

    /**
     * These three fields are set in initPreferences and passed to every ViewSettings call, so all
     * reads and writes hit the same per-location file.
     */
    private boolean showAnalysis;
    private StorageLocation location;
    private int locationKey;

    private RadioGroupPreference viewTypePref;
    private RadioGroup viewTypeGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        initPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSortSummary();
        // This listener is removed again in onPause(). Keep the two paired.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key refreshes the sort summary, not only sort_type.
        updateSortSummary();
        android.support.v4.app.Fragment parent = getParentFragment();
        if (parent instanceof LocationDialog) {
            ((LocationDialog) parent).notifyListener();
        }
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void initPreferences() {

        Bundle args = getArguments();

        // Without arguments there is no location to load, so the host activity is finished and no
        // preferences are added.
        if (args == null) {
            getActivity().finish();
            return;
        }


        location = (StorageLocation) args.getSerializable("location");
        locationKey = args.getInt("locationKey");
        showAnalysis = args.getBoolean("show_analysis", false);

        // Must come before addPreferencesFromResource. Otherwise the inflated preferences would
        // use the default file instead of this location's.
        getPreferenceManager().setSharedPreferencesName(ViewSettings.getPrefsName(location, locationKey, showAnalysis));
        addPreferencesFromResource(R.xml.location_settings);

        viewTypePref = (RadioGroupPreference) findPreference((CharSequence) "view_type");
        // Lets RadioGroupPreference call onChanged to bind the radio group.
        viewTypePref.setListener(this);

        addEtcPreferences();
        addViewPreferences();
    }

    private void addEtcPreferences() {
        // The APP location drops the "settings_etc" group.
        if (location == StorageLocation.APP) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference((CharSequence) "settings_etc"));
        }
    }

    private void addViewPreferences() {
        // Analysis views drop the whole "settings_view" group.
        if (showAnalysis) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference((CharSequence) "settings_view"));
        }
    }


    private void updateSortSummary() {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference("sort_type");
        // Syncs the list with the stored sort type, which may have been written elsewhere.
        pref.setValue(ViewSettings.getSortType(getActivity(), location, locationKey, showAnalysis));

        try {
            // ListPreference.getSummary formats the current entry into the summary text. A
            // malformed format sequence throws, and the literal "%s" is set instead.
            pref.setSummary(pref.getSummary());
        } catch (UnknownFormatConversionException e) {
            pref.setSummary("%s");
        }
    }

    @Override
    public void onChanged() {

        // The stored value 0 means list, 1 details and 2 grid. Any other value leaves the group
        // unchecked.
        int viewType = ViewSettings.getViewType(getActivity().getApplicationContext(), location, locationKey, showAnalysis);
        viewTypeGroup = viewTypePref.getRadioGroup();
        // The group is null until the preference's view is bound. That case is reported and
        // binding is skipped.
        if (viewTypeGroup == null) {
            CrashReporter.getInstance().event("CRITICAL: onBindRadioGroup").report();
            return;
        }
        if (viewType == 0) {
            viewTypeGroup.check(R.id.view_list);
        } else if (viewType == 2) {
            viewTypeGroup.check(R.id.view_grid);
        } else if (viewType == 1) {
            viewTypeGroup.check(R.id.view_details);
        }
        AppUtils.styleRadioButton((RadioButton) viewTypeGroup.findViewById(R.id.view_list));
        AppUtils.styleRadioButton((RadioButton) viewTypeGroup.findViewById(R.id.view_grid));
        AppUtils.styleRadioButton((RadioButton) viewTypeGroup.findViewById(R.id.view_details));

        // Attached after the initial check, so the programmatic selection does not go through this
        // listener.
        viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Writes the same 0, 1 and 2 codes that onChanged reads back.
                if (checkedId == R.id.view_list) {
                    ViewSettings.setViewType(getActivity().getApplicationContext(), location, locationKey, showAnalysis, 0);

                } else if (checkedId == R.id.view_details) {
                    ViewSettings.setViewType(getActivity().getApplicationContext(), location, locationKey, showAnalysis, 1);

                } else if (checkedId == R.id.view_grid) {
                    ViewSettings.setViewType(getActivity().getApplicationContext(), location, locationKey, showAnalysis, 2);

                }
            }
        });
    }
}
