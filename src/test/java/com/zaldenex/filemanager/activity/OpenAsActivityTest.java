package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * "Open as..." in the chooser: picking it returns at once and asks the list to offer the types.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAsActivityTest {

    @Test
    public void pickingItReturnsShowOpenAs() {
        OpenAsActivity activity = Robolectric.buildActivity(OpenAsActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("SHOW_OPEN_AS", false));
    }
}
