/*
 * Asks for an archive name, prefilled with the name held by CompressPreparer, and passes it to a
 * NameListener set through setListener. The name is passed only if it is trimmed, non-empty and
 * free of invalid characters. The OK button is rewired once the dialog shows, so a rejected name
 * keeps the dialog open, and the Enter key or the IME Done action takes the same submit path. The
 * submitted flag makes the listener fire at most once per dialog instance.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.backup.CompressPreparer;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

public class CompressNameDialog  extends BaseDialogFragment {

    private EditText nameInput;

    private NameListener listener;
    /**
     * Becomes true only after the listener has been called and is never reset, so later taps or
     * key presses do nothing.
     */
    private boolean submitted;


    public CompressNameDialog() {
        submitted = false;
    }

    public void setListener(NameListener l) {
        listener = l;
    }

    @Override
    public void onSetup() {
        super.onSetup();
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_compress_file);


        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // set input layout
        View layout = inflater.inflate(R.layout.dialog_compress_file_name, null, false);
        nameInput = (EditText) layout.findViewById(R.id.compress_file_name_et_compress_file_name);
        // Prefilled from the shared CompressPreparer instance each time the dialog is built.
        nameInput.setText(CompressPreparer.getInstance().getArchiveName());
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on a hardware Enter key event or on the keyboard's Done action. Returning
                // true consumes the action so it goes no further.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    // submit here
                    submit();
                    return true;
                }
                return false;
            }

        });

        builder.setView(layout);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open with the dialog, so the name can be edited at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the click listener after show removes AlertDialog's automatic dismiss,
                // so a validation failure leaves the dialog open. submit calls dismiss itself on
                // success.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        submit();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    private void submit() {
        if (!submitted) {
            // Trimming turns "  backup " into "backup". A name made only of spaces becomes empty
            // and is refused with a toast.
            String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getActivity(), R.string.file_name_cannot_be_empty, Toast.LENGTH_LONG).show();
                return;
            }

            if (PathUtils.containsInvalidChars(name)) {
                String errorMsg = getString(R.string.contains_special_characters);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                return;
            }

            // With no listener set, a valid name is neither reported nor closes the dialog, and
            // submitted stays false.
            if (listener != null) {
                listener.onNameEntered(name);
                submitted = true;
                dismiss();
            }
        }

    }

    public interface NameListener {
        public void onNameEntered(String name);
    }
}
