/*
 * Shows a UserSettingsFragment filling the screen under the debug title, placed in the root
 * content view by one committed transaction.
 */
package com.zaldenex.filemanager.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zaldenex.filemanager.user.UserSettingsFragment;
import com.vkkarthiapp.filemanager.R;

public class DevSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.debug);
        FragmentManager fm = getFragmentManager();
        UserSettingsFragment fragment = new UserSettingsFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes any fragment already in the content view, so a recreated activity does
        // not stack copies.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }
}
