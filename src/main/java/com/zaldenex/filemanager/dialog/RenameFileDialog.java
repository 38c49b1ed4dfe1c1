/*
 * Asks for a new file or folder name and hands it to a NameValidator; the dialog closes only when
 * the validator accepts the name. onSetup reads the original name and the folder flag from the
 * arguments. createDialog fills the text field, using the location held by RenameTaskBuilder to
 * decide whether the user edits the whole name or only the part before a fixed extension. A text
 * watcher checks input as it is typed, and submit checks it again; the keyboard's Enter or Done
 * key and the OK button all call submit. The nameOnly field, set in createDialog, tells submit
 * whether to append the fixed extension.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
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

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.RenameTaskBuilder;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

public class RenameFileDialog extends BaseDialogFragment {

    /**
     * Return true to accept the name and close the dialog; false shows the file-exists error and
     * keeps the dialog open.
     */
    public interface NameValidator {
        boolean validate(String newName);
    }

    private EditText fileNameEdit;
    private TextView extensionView;
    private String originalName;
    /**
     * False means the field holds the name without its extension, and submit appends
     * extensionView's text to it.
     */
    private boolean nameOnly;
    private boolean isDirectory;
    private TextInputLayout filenameLayout;
    private NameValidator validator;
    /**
     * Set once the validator accepts a name, so later calls to submit do nothing.
     */
    private boolean submitted = false;

    @Override
    public void onSetup() {
        super.onSetup();

        originalName = getArguments().getString("FILE_NAME");
        isDirectory = getArguments().getBoolean("IS_DIRECTORY");
    }

    @Override
    public Dialog createDialog() {

        final String originalName = this.originalName;

        // The location and the directory test below come from the RenameTaskBuilder singleton, not
        // from this dialog's arguments.
        StorageLocation location = RenameTaskBuilder.getInstance().getLocation();

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_rename_file);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filename_input, null, false);
        filenameLayout = (TextInputLayout)view.findViewById(R.id.filename_layout);
        fileNameEdit = (EditText)view.findViewById(R.id.file_name);
        extensionView = (TextView)view.findViewById(R.id.file_extension);

        // Folders at these locations, and all items elsewhere, fall through to editing the full
        // name.
        if (StorageLocation.isLibrary(location)
                || location == StorageLocation.NEW_FILES) {
                // for library and new-file locations the extension of a file stays fixed
                if (!RenameTaskBuilder.getInstance().isDirectory()) {
                    nameOnly = false;
                    // This text plus the suffix set below rebuilds originalName, which is why
                    // submit can append the suffix unchanged.
                    fileNameEdit.setText(PathUtils.removeExtension(originalName));
                    extensionView.setVisibility(View.VISIBLE);
                    // The part that removeExtension cut off: "" for "README", "." for "name.".
                    extensionView.setText(originalName.substring(PathUtils.removeExtension(originalName).length()));
                    fileNameEdit.selectAll();
                } else {
                    nameOnly = true;
                    fileNameEdit.setText(originalName);
                    if (originalName.contains(".")) {
                        // Preselects up to the last dot so that typing replaces the base name:
                        // "archive.tar.gz" selects "archive.tar", while ".nomedia" gets an empty
                        // selection.
                        fileNameEdit.setSelection(0, originalName.lastIndexOf('.'));
                    } else {
                        fileNameEdit.selectAll();
                    }
                }
            } else {
                nameOnly = true;
                fileNameEdit.setText(originalName);
                if (originalName.contains(".")) {
                    fileNameEdit.setSelection(0, originalName.lastIndexOf('.'));
                } else {
                    fileNameEdit.selectAll();
                }
        }

        fileNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This check does not trim, so input of only spaces shows no error here; submit
                // trims it to empty and reports it then.
                if (TextUtils.isEmpty(s.toString())) {
                    if (isDirectory) {
                        filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else if (PathUtils.containsInvalidChars(s.toString())) {
                    filenameLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    // Disabling error display as well as clearing the text hides the error area.
                    filenameLayout.setError(null);
                    filenameLayout.setErrorEnabled(false);
                }
            }
        });

        fileNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the soft keyboard's action button fired, so only Done counts
                // then; returning true consumes the action.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The null listener is replaced in onShow, so clicking OK does not dismiss the dialog
        // automatically and submit decides when it closes.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();

        // Opens the soft keyboard when the dialog's window gets focus.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog2) {
                // The button exists only once the dialog is shown, which is why it is looked up
                // here.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v1) {
                        submit();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void submit() {
        // Stops a second accepted submit, since Enter and OK can both fire.
        if (submitted) {
            return;
        }
        String newName = fileNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            if (isDirectory) {
                filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
            } else {
                filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
            }
            return;
        } else if (PathUtils.containsInvalidChars(newName)) {
            filenameLayout.setError(getString(R.string.contains_special_characters));
            return;
        }

        // For example, the field "report " trims to "report" and, with extension ".txt", becomes
        // "report.txt".
        if (!nameOnly) {
            newName = newName + extensionView.getText().toString();
        }
        // With no validator set, a valid name leaves the dialog open and shows no message.
        if (validator != null) {
            if (validator.validate(newName)) {
                submitted = true;
                dismiss();
            } else {
                filenameLayout.setError(getString(R.string.dialog_msg_file_exists));
            }
        }
    }

    public void setValidator(NameValidator validator) {
        this.validator = validator;
    }

}
