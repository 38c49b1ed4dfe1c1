/*
 * Robolectric tests that build ResultActivity, MainActivity and PaymentActivity, drive the dialog
 * each screen shows for itself, and check its texts, buttons and effects. The dialog helper finds
 * a DialogFragment by tag after pending main-thread work has run. The press helper waits out the
 * button throttle before each click, so every press in a test is answered. The result and payment
 * helpers build those screens ready to show their dialogs. pickTree answers a document tree
 * request with a tree that doesn't match the storage asked for, which is what brings up the
 * storage guide.
 */
package com.zaldenex.filemanager.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.PaymentActivity;
import com.zaldenex.filemanager.activity.ResultActivity;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dialogs that activities show on their own: the failure report of ResultActivity, the
 * document tree guide of the file list screen and the promo code entry of the payment screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDialogsTest {

    /**
     * Returns null when no fragment holds the tag, which the tests use to show that a dialog was
     * dismissed or never shown. Idling first lets a pending show or dismiss transaction commit
     * before the lookup.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        TestSupportFragments.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int which) {
        // A user's taps are more than the buttons' 100 ms throttle apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Idles after the click so that whatever the button set off has happened by the time press
        // returns, such as a dismissal, a new dialog or a finishing screen.
        TestSupportFragments.idle();
    }

    /**
     * Reads a TextView in the dialog's window by id. If the view is missing, findViewById gives
     * null and getText throws, so callers only ask for views the layout has.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Builds a ResultActivity from a failure intent carrying a message, a detail and the given
     * names. setup runs it through create, start and resume, so its dialog is already requested
     * when this returns.
     */
    private static ResultActivity result(ArrayList<String> names) {
        // As FileListFragment starts it for a failure that ended while no screen was in front.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.EXTRA_RESULT, Command.CommandResult.FAILURE)
                .putExtra(ResultActivity.EXTRA_MESSAGE, "Copy failed")
                .putExtra(ResultActivity.EXTRA_DETAIL, "Not enough space")
                .putExtra(ResultActivity.EXTRA_FAILED_LIST, names);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void commandResultDialogListsTheFailedNamesAndItsDismissalClosesTheScreen() {
        // Two names, below the five that fit without a fixed-height scroll area.
        ResultActivity activity = result(new ArrayList<String>(Arrays.asList("a.txt", "b.txt")));
        DialogFragment dialog = dialog(activity, "result");
        assertEquals(activity.getString(R.string.dialog_title_failure), text(dialog, R.id.alertTitle));
        assertEquals("Copy failed", text(dialog, android.R.id.message));
        assertEquals("Not enough space", text(dialog, R.id.error_message));
        // The container holds one TextView per failed name, in list order, which
        // TestSupportFragments.texts reads back.
        LinearLayout names = (LinearLayout) dialog.getDialog().findViewById(R.id.filenames_container);
        assertEquals(Arrays.asList("a.txt", "b.txt"), TestSupportFragments.texts(names));
        // Up to five names keep the layout's own height.
        assertTrue(dialog.getDialog().findViewById(R.id.filenames_scroll).getLayoutParams().height
                != AppUtils.dpToPx(activity, 100));

        // Pressing the positive button dismisses the dialog, and the activity's finishing follows
        // from that dismissal.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandResultDialogScrollsAfterFiveNamesAndShowsNoPanelWithoutDetails() {
        // Six names, one more than five, so the scroll view is pinned at 100 dp. The expected
        // height goes through AppUtils.dpToPx so it matches the test display's density.
        ResultActivity activity = result(new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6")));
        DialogFragment dialog = dialog(activity, "result");
        assertEquals(AppUtils.dpToPx(activity, 100), dialog.getDialog().findViewById(R.id.filenames_scroll).getLayoutParams().height);

        // A failure intent with only a message: it has no detail and no failed-name list.
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.EXTRA_RESULT, Command.CommandResult.FAILURE)
                .putExtra(ResultActivity.EXTRA_MESSAGE, "Delete failed");
        ResultActivity bare = Robolectric.buildActivity(ResultActivity.class, plain).setup().get();
        DialogFragment only = dialog(bare, "result");
        assertEquals("Delete failed", text(only, android.R.id.message));
        // Without a name list the layout leaves out the names container entirely, so the lookup
        // finds no view rather than an empty one.
        assertNull(only.getDialog().findViewById(R.id.filenames_container));

        // A success is not reported at all.
        Intent success = new Intent(plain).putExtra(ResultActivity.EXTRA_RESULT, Command.CommandResult.SUCCESS);
        ResultActivity none = Robolectric.buildActivity(ResultActivity.class, success).setup().get();
        // No dialog is added for a success, and the activity finishes during setup on its own.
        assertNull(dialog(none, "result"));
        assertTrue(none.isFinishing());
    }

    /**
     * Drains any picker started during launch, so that a later pickerStarted call only sees new
     * starts. It then asks for access to the location and answers the picker with a tree that
     * doesn't match it.
     */
    private static MainActivity pickTree(StorageLocation location) {
        MainActivity activity = TestSupportFragments.launchMain();
        pickerStarted(activity);
        activity.requestStorageAccess(location);
        // getNextStartedActivityForResult consumes the recorded start. The same intent is handed
        // back to receiveResult so the result reaches the activity with the request code it used.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The user picks a tree of main storage, not of the storage asked for.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        return activity;
    }

    /** Whether the document tree picker was started since the last look. */
    private static boolean pickerStarted(Activity activity) {
        // Drains every result-expecting start recorded since the last call, including ones with
        // other actions, which are consumed but don't count. A second call therefore returns false
        // unless a new picker was started in between.
        boolean started = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            started |= Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.intent.getAction());
        }
        return started;
    }

    @Test
    public void storageGuideExplainsAWrongTreeAndOpensThePickerAgain() {
        MainActivity activity = pickTree(StorageLocation.SDCARD);
        DialogFragment guide = dialog(activity, "storage_guide");
        // For an SD card request the guide's title, error and hints all use the SD card strings.
        assertEquals(activity.getString(R.string.location_sdcard), text(guide, R.id.alertTitle));
        assertEquals(activity.getString(R.string.document_tree_failed_not_sdcard), text(guide, R.id.document_tree_error_msg));
        assertEquals(activity.getString(R.string.hint_document_tree_sdcard), text(guide, R.id.hint_desc));
        assertEquals(activity.getString(R.string.hint_document_tree_steps_2_sdcard), text(guide, R.id.hint_steps_2));
        // Not cancelable, so back or an outside tap can't close it; only its buttons do.
        assertFalse(guide.isCancelable());

        press(guide, DialogInterface.BUTTON_POSITIVE);
        // pickTree consumed its own picker start, so a true result here can only come from the
        // positive button starting ACTION_OPEN_DOCUMENT_TREE again.
        assertTrue(pickerStarted(activity));
    }

    @Test
    public void storageGuideCountsOnlySdCardCancelsAndUsesTheUsbTextsForUsb() {
        MainActivity activity = pickTree(StorageLocation.SDCARD);
        // The assertion compares against the stored count read here, so it holds whatever the
        // starting value is.
        int before = AppLaunchState.getSdcardCancelCount(activity);
        press(dialog(activity, "storage_guide"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before + 1, AppLaunchState.getSdcardCancelCount(activity));
        // Cancelling closes the guide without starting the picker again.
        assertFalse(pickerStarted(activity));

        // A USB request answered with a tree that isn't on USB storage brings up the same guide,
        // this time with the USB texts.
        activity.requestStorageAccess(StorageLocation.USBVOLUME);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        DialogFragment usb = dialog(activity, "storage_guide");
        assertEquals(activity.getString(R.string.location_usbstorage), text(usb, R.id.alertTitle));
        assertEquals(activity.getString(R.string.document_tree_failed_not_usb), text(usb, R.id.document_tree_error_msg));
        assertEquals(activity.getString(R.string.hint_document_tree_steps_2_usb), text(usb, R.id.hint_steps_2));
        press(usb, DialogInterface.BUTTON_NEGATIVE);
        // Still one above the starting count after the USB cancel: only cancels in the SD card
        // guide are counted.
        assertEquals(before + 1, AppLaunchState.getSdcardCancelCount(activity));
    }

    private static PaymentActivity payment() {
        // With the in-app billing bind action unbindable, bindService for it fails in the test, so
        // PaymentActivity sets up without a billing service. Idling afterwards lets the screen
        // settle.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestSupportFragments.idle();
        return activity;
    }

    @Test
    public void promoCodeDialogFormatsTheCodeAndSubmitsItToTheLicenceServer() {
        PaymentActivity activity = payment();
        // Tapping the promo code entry opens the dialog under the tag promo.
        activity.findViewById(R.id.payment_promo_code).performClick();
        DialogFragment dialog = dialog(activity, "promo");
        EditText code = (EditText) dialog.getDialog().findViewById(R.id.promo_text);
        // Typed one character at a time so the formatter runs after each. Letters are raised to
        // capitals and the hyphen and space are dropped, leaving 15 characters. A hyphen goes
        // after every fourth: AB1C, D2EF, 3GH4, IJK.
        for (char c : "ab1c-d2e f3gh4ijk".toCharArray()) {
            code.append(String.valueOf(c));
        }
        assertEquals("AB1C-D2EF-3GH4-IJK", code.getText().toString());
        // With 15 characters the code is rejected: the positive button keeps the dialog open and
        // puts the invalid-code error on the TextInputLayout.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalid_promo_code),
                ((TextInputLayout) dialog.getDialog().findViewById(R.id.promo_layout)).getError().toString());

        // The sixteenth character completes the fourth group and gets no hyphen after it, and this
        // time the positive button closes the dialog.
        code.append("l");
        assertEquals("AB1C-D2EF-3GH4-IJKL", code.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(activity, "promo"));
        // The code went to the licence server, which is not reachable here: the screen says so.
        final String down = activity.getString(R.string.error_payment_server_down);
        // The server's answer arrives after the press returns, so the test polls every text under
        // the decor view for the server-down message. It then asserts once more, so that running
        // out of time fails the test.
        TestSupportFragments.waitFor(() -> TestSupportFragments.texts(activity.getWindow().getDecorView()).contains(down));
        assertTrue(TestSupportFragments.texts(activity.getWindow().getDecorView()).contains(down));
    }

    @Test
    public void promoCodeFormatterDropsSymbolsAddsHyphensWhileTypingAndNoneWhileDeleting() {
        PaymentActivity activity = payment();
        activity.findViewById(R.id.payment_promo_code).performClick();
        DialogFragment dialog = dialog(activity, "promo");
        EditText code = (EditText) dialog.getDialog().findViewById(R.id.promo_text);
        code.append("a");
        code.append("b");
        code.append("!");
        // The letters are raised to capitals and the '!' is dropped without a trace.
        assertEquals("AB", code.getText().toString());
        code.append("c");
        code.append("d");
        // The hyphen appears as soon as the fourth character is typed, not when the fifth arrives.
        assertEquals("ABCD-", code.getText().toString());
        // Deleting that hyphen leaves ABCD: hyphens are added only while the text grows, so the
        // formatter doesn't put back what was deleted.
        code.getText().delete(4, 5);
        assertEquals("ABCD", code.getText().toString());
    }
}
