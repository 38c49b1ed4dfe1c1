/*
 * Shows a prompt that cannot be cancelled, for a file operation that hit a conflict. onSetup reads
 * the fragment arguments, and the error code it finds picks the message; for code 1 the dialog
 * also offers overwrite, in some cases rename, and an apply-to-all checkbox. onSetup must run
 * before createDialog, because createDialog reads the message and flags it stores. All buttons
 * share one listener that turns the pressed button into a result code and hands it, with the
 * checkbox state, to the callback from setCallback. setDismissPending asks for a dismissal that
 * happens at the next onResume.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class ConflictDialog extends BaseDialogFragment {

    /**
     * Receives 4 for the overwrite button, 2 for skip, 3 for rename and 1 for any other button,
     * plus whether apply-to-all was ticked at click time.
     */
    public interface ConflictCallback {
        void onResult(int conflictResult, boolean applyToAll);
    }

    private ConflictCallback callback;
    private String progressType;
    private String message;
    private boolean applyToAll;
    private int errCode;
    private String fileName;
    private boolean isDirectory;
    private boolean directoryRename;
    /**
     * Only the checkbox listener changes this, so it stays false whenever the checkbox is not
     * shown.
     */
    private boolean applyToAllChecked = false;
    /**
     * Set by setDismissPending and cleared by onResume just before it dismisses.
     */
    private boolean dismissPending;

    public void setCallback(ConflictCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSetup() {
        super.onSetup();
        progressType = getArguments().getString("progressTypeString");
        fileName = getArguments().getString("fileName");
        isDirectory = getArguments().getBoolean("isDirectory", false);
        errCode = getArguments().getInt("errCode");
        applyToAll = getArguments().getBoolean("applyToAll", false);
        directoryRename = getArguments().getBoolean("directoryRename", false);
        // Code 2 picks between its two messages by isDirectory; codes 3 and 4 don't use the file
        // name.
        switch(errCode) {
            case 1:
                message = getString(R.string.msg_overwrite_file, fileName);
                break;
            case 2:
                if (isDirectory) {
                    message = getString(R.string.msg_same_file_name_differnt_type);
                } else {
                    message = getString(R.string.msg_same_folder_name_differnt_type);
                }
                break;
            case 3:
                message = getString(R.string.msg_subfolder_of_source);
                break;
            case 4:
                message = getString(R.string.msg_is_same_file);
                break;
            default:
                // Any other code fails this assertion, which throws, so setup stops here for
                // unknown codes.
                Assert.assertTrue("Not reachable", false);
        }

    }

    @Override
    public Dialog createDialog() {
        // Together with setCanceledOnTouchOutside below, neither back nor an outside touch closes
        // the dialog, so it closes through a button.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(progressType);
        builder.setMessage(message);

        // Lets the listener act once per dialog; a repeat click is reported as an event and
        // produces no second callback.
        final AtomicBoolean confirmed = new AtomicBoolean(false);

        SingleClickListener listener = new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (confirmed.get()) {
                    CrashReporter.getInstance().event("ONRESULT CALLED TWICE").send();
                    return;
                }
                confirmed.set(true);
                // map the pressed button to the result code passed to the callback
                int result;
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        result = 4;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        result = 2;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        result = 3;
                        break;
                    default:
                        result = 1;
                }
                // callback must be set by now; the checkbox field is read at click time, so the
                // last tick state is the one reported.
                callback.onResult(result, applyToAllChecked);
            }
        };

        // Skip is always offered; overwrite and rename only for code 1.
        builder.setNegativeButton(R.string.dialog_button_skip, listener);

        if (errCode == 1) {

            builder.setPositiveButton(R.string.dialog_button_overwrite, listener);

            // Rename is shown for files, and for folders only when the directoryRename argument
            // allows it.
            if (!isDirectory || directoryRename) {
                builder.setNeutralButton(R.string.dialog_button_rename, listener);
            }

            // The checkbox appears only when the applyToAll argument is true.
            if (applyToAll) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_overwrite_file, null, false);
                CheckBox cb = (CheckBox)view.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all);
                builder.setView(view);
                cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        applyToAllChecked = isChecked;
                    }
                });
            }
        }



        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setDismissPending(boolean pending) {
        this.dismissPending = pending;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before dismissing so that a later resume does not dismiss again.
        if (dismissPending) {
            dismissPending = false;
            dismiss();
        }
    }
}
