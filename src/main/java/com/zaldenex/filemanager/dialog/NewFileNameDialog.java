/*
 * Asks for the name of a new file or folder, chosen by the isDirectory argument, and validates it
 * while it is typed and again on submit. A TextWatcher shows an empty-name or invalid-character
 * error under the field as the text changes. submit repeats those checks on the trimmed text and
 * then asks the NameValidator, set through setValidator, whether the name can be used. The dialog
 * closes only when the validator returns true; otherwise it shows a file-exists error. Once
 * accepted is true, further submits are ignored.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

public class NewFileNameDialog extends BaseDialogFragment {

    private String emptyError;
    EditText nameInput;
    private TextInputLayout inputLayout;
    /**
     * Set from the validator's answer. Once true it blocks submit, and it stays false when no
     * validator is set.
     */
    boolean accepted;
    private boolean isDirectory;

    private NameValidator validator;


    public interface NameValidator {

        public boolean validate(String name);
    }


    public void setValidator(NameValidator l) {
        validator = l;
    }

    public NewFileNameDialog() {
        accepted = false;
    }

    @Override
    public void onSetup() {
        super.onSetup();

        // Arguments must be set before onSetup runs. A missing isDirectory key reads as false,
        // which gives the file wording.
        isDirectory = getArguments().getBoolean("isDirectory");
        if (isDirectory) {
            emptyError = getString(R.string.folder_name_cannot_be_empty);
        } else {
            emptyError = getString(R.string.file_name_cannot_be_empty);
        }
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(isDirectory ? R.string.dialog_title_new_folder : R.string.dialog_title_new_file);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // set input layout
        View layout = inflater.inflate(R.layout.dialog_filename_input, null, false);
        inputLayout = (TextInputLayout) layout.findViewById(R.id.filename_layout);
        nameInput = (EditText) layout.findViewById(R.id.file_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the raw text, not the trimmed one, so a name made of spaces is not
                // reported as empty here but is still refused as empty by submit.
                if (TextUtils.isEmpty(s.toString())) {
                    inputLayout.setError(emptyError);
                } else {
                    if (PathUtils.containsInvalidChars(s.toString())) {
                        inputLayout.setError(getString(R.string.contains_special_characters));
                    } else {
                        // Turning the error off after clearing it also removes the error line from
                        // the layout.
                        inputLayout.setError(null);
                        inputLayout.setErrorEnabled(false);
                    }
                }
            }
        });
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        // Unlike CompressNameDialog, touching outside does not cancel. Only Cancel, the back key
        // or a successful submit closes this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Rewiring OK after show removes the automatic dismiss, so a rejected name keeps
                // the dialog open with its error shown.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    private void submit() {
        if (!accepted) {
            String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                inputLayout.setError(emptyError);
                return;
            }

            if (PathUtils.containsInvalidChars(name)) {
                inputLayout.setError(getString(R.string.contains_special_characters));
                return;
            }
            // With no validator set, a valid name neither closes the dialog nor sets accepted.
            if (validator != null) {
                // check if input name is valid
                accepted = validator.validate(name);

                if (accepted) {
                    dismiss();
                } else {
                    String errorMsg = getString(R.string.dialog_msg_file_exists);
                    inputLayout.setError(errorMsg);
                }
            }
        }

    }



}
