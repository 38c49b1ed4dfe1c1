/*
 * Robolectric tests for ConfirmDialog and SingleClickListener. A small AppCompatActivity host
 * records every answer the dialog reports, tagged with the dialog's fragment tag, so a test can
 * tell which callback ran and for which dialog. show builds a fresh host and shows a ConfirmDialog
 * under a tag. The last test instead opens a file name dialog in MainActivity and recreates the
 * activity to see that the dialog is not restored on screen.
 */
package com.zaldenex.filemanager.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog base: the yes/no confirmation reports to its host, a button answers once, and a
 * dialog recreated with its screen closes itself instead of coming back without its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /** A screen that asks for a confirmation, as the dialog's hosts implement ConfirmListener. */
    public static class Host extends AppCompatActivity implements ConfirmDialog.ConfirmListener {
        /**
         * Answers in arrival order, as "confirm:" or "cancel:" followed by the tag. Tests compare
         * the whole list, so a repeated or missing callback fails them.
         */
        final List<String> answers = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme in place before super.onCreate, and the
            // dialog's views, such as alertTitle, come from it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onConfirm(ConfirmDialog dialog) {
            answers.add("confirm:" + dialog.getTag());
        }

        @Override
        public void onCancel(ConfirmDialog dialog) {
            answers.add("cancel:" + dialog.getTag());
        }
    }

    /**
     * Each call builds a new Host, so its answers start empty. Idling commits the show
     * transaction, so ShadowDialog.getLatestDialog returns this dialog.
     */
    private static Host show(String tag) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ConfirmDialog.newInstance(R.string.dialog_title_delete, R.string.dialog_msg_file_exists, android.R.string.ok,
                android.R.string.cancel).show(host.getSupportFragmentManager(), tag);
        TestSupportFragments.idle();
        return host;
    }

    @Test
    public void confirmDialogShowsItsTextsAndReportsTheAnswerToTheHost() {
        Host host = show("overwrite");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.dialog_title_delete), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(host.getString(R.string.dialog_msg_file_exists), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button reports onConfirm to the host and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupportFragments.idle();
        assertEquals(java.util.Arrays.asList("confirm:overwrite"), host.answers);
        assertFalse(dialog.isShowing());

        // A second host with its own list, so the negative answer is checked apart from the first
        // host's entry.
        Host second = show("leave");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupportFragments.idle();
        assertEquals(java.util.Arrays.asList("cancel:leave"), second.answers);
    }

    @Test
    public void aDialogButtonAnswersOnlyItsFirstClick() {
        final List<Integer> clicks = new ArrayList<Integer>();
        SingleClickListener listener = new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        // This test's onConfirm never reads the dialog, so passing null is enough.
        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        // The second click uses a different button and is still ignored: the listener answers once
        // overall, not once per button.
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void aDialogRecreatedWithItsScreenClosesItself() {
        // Mounted storage and an unbindable billing action let MainActivity set up and list a
        // folder in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupportFragments.idle();
        File dir = TestSupportFragments.mainStorageFolder("recreated");
        TestSupportDialogs.openFolder(controller.get(), dir);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_new_folder);
        assertTrue(TestSupportDialogs.dialog(controller.get(), "createFileName") != null);

        // recreate saves the activity's state, destroys it and builds a new instance from that
        // state. The fragment manager therefore brings the dialog fragment back with only what it
        // saved.
        controller.recreate();
        TestSupportFragments.idle();
        // The restored dialog has lost its validator; it goes away rather than show again.
        assertNull(TestSupportDialogs.dialog(controller.get(), "createFileName"));
        // No dialog the test saw shown is still on screen, including any the restored fragment
        // showed before closing itself.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }
}
