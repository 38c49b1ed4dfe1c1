/*
 * Drives ResultActivity with intents from result(), which carry a command result, a message, a
 * detail and two failed names. For FAILURE, the CommandResultDialog tagged "result" must show the
 * failure title and every extra, and the activity must stay open until the dialog is dismissed.
 * For SUCCESS, the activity finishes during create and adds no dialog.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.dialog.CommandResultDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The failure of a command that ended while no screen of the app was in front: shown in the
 * result dialog, and the screen closes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Both tests share this intent, so the CommandResult is the only thing that differs between
     * them.
     */
    private static Intent result(Command.CommandResult result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ResultActivity.EXTRA_RESULT, result);
        intent.putExtra(ResultActivity.EXTRA_MESSAGE, "Copy failed");
        intent.putExtra(ResultActivity.EXTRA_DETAIL, "Not enough space");
        intent.putExtra(ResultActivity.EXTRA_FAILED_LIST, new ArrayList<String>(Arrays.asList("a.txt", "b.txt")));
        return intent;
    }

    @Test
    public void aFailureIsShownUntilTheDialogIsDismissed() {
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, result(Command.CommandResult.FAILURE))
                .setup().get();
        TestSupportFragments.idle();
        // If no fragment has this tag, the result is null and the instanceof check fails instead
        // of throwing.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("result");
        assertTrue(dialog instanceof CommandResultDialog);
        List<String> texts = TestSupportFragments.texts(dialog.getDialog().getWindow().getDecorView());
        for (String text : new String[] {activity.getString(R.string.dialog_title_failure), "Copy failed",
                "Not enough space", "a.txt", "b.txt"}) {
            // The check runs against texts.toString(), which joins all view texts, so a text also
            // passes when it sits inside a longer string such as a line listing both file names.
            assertTrue(text + " not in " + texts, texts.toString().contains(text));
        }
        assertFalse(activity.isFinishing());

        // The dismiss alone does not finish the activity; idle() lets the queued fragment work run
        // before isFinishing is read.
        dialog.dismiss();
        TestSupportFragments.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherResultsShowNothing() {
        // Only create() is run, because the activity decides during create and finishes before a
        // dialog could be added.
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, result(Command.CommandResult.SUCCESS))
                .create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("result"));
    }
}
