/*
 * Hosts the settings screen: sets up a toolbar whose back arrow closes the activity, then puts a
 * new SettingsFragment into the fragment container, and reports a screen view on each start.
 */
package com.zaldenex.filemanager.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.fragment.SettingsFragment;
import com.vkkarthiapp.filemanager.R;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.menu_settings);
        toolbar.setNavigationIcon(R.drawable.ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /* Create a new Fragment to be placed in the activity layout */
        SettingsFragment firstFragment = new SettingsFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever the container holds, including a fragment restored from saved
        // state, so one SettingsFragment is left there.
        ft.replace(R.id.fragment_container, firstFragment);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracked by class name alone; SearchActivity also appends the location id.
        AnalyticsTracker.getInstance().trackScreen(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
