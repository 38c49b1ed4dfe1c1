/*
 * Lets the user change the displayed mount path of a stored item and passes the changed item back
 * to its StorageProvider. onSetup reads the location and the item key. createDialog loads the item
 * with that key and fills the field with its current mount path, so it must run before submit.
 * submit runs from Enter, Done or the OK button: it writes the new value into the item, hands it
 * to the provider's openItem, refreshes a RemoteListFragment target and closes the dialog.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.fragment.RemoteListFragment;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

public class RenameItemDialog extends BaseDialogFragment {

    private EditText fileNameEdit;
    private TextInputLayout filenameLayout;

    private StorageLocation location;
    private StorageInfo item;
    /**
     * The provider uses this key both to load the item and in openItem.
     */
    private int locationKey;

    @Override
    public void onSetup() {
        super.onSetup();

        location = (StorageLocation) getArguments().getSerializable("LOCATION");
        locationKey = getArguments().getInt("LOCATION_KEY");
    }

    @Override
    public Dialog createDialog() {

        StorageProvider provider = StorageProvider.getProvider(getActivity(), location);

        // item is kept for submit, which edits this same object and passes it to openItem.
        item = provider.getItem(locationKey);

        String originalMountPath = item.getMountPath();

        final AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_rename_file);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filename_input, null, false);
        filenameLayout = (TextInputLayout)view.findViewById(R.id.filename_layout);
        fileNameEdit = (EditText)view.findViewById(R.id.file_name);

        // The field starts with the whole mount path selected, so typing replaces it.
        fileNameEdit.setText(originalMountPath);
        fileNameEdit.selectAll();

        fileNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
        // The null listener is replaced in onShow, so clicking OK runs submit instead of closing
        // the dialog at once.
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();

        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog2) {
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

        // openItem takes a FileActionListener; these empty methods drop every callback it makes.
        FileActionListener nullActionListener = new FileActionListener() {
            @Override
            public void onFileClicked(StorageLocation location) {

            }

            @Override
            public void onFileAction(StorageLocation location, int action) {

            }

            @Override
            public void onFileResult(StorageLocation location, String path, int fileType, String mimeType) {

            }
        };

        String newName = fileNameEdit.getText().toString().trim();
        // Blank input, after trimming, resets the mount path to the item's path instead of leaving
        // it empty.
        if (TextUtils.isEmpty(newName)) {
            item.setMountPath(item.getPath());
        } else {
            item.setMountPath(newName);
        }

        // The provider is looked up again from location instead of being kept from createDialog.
        StorageProvider provider = StorageProvider.getProvider(getActivity(), location);
        provider.openItem(locationKey, item, nullActionListener, false);

        // Only a RemoteListFragment target is refreshed; any other target, or none, is skipped.
        if (getTargetFragment() instanceof RemoteListFragment) {
            ((RemoteListFragment)getTargetFragment()).refreshList();
        }
        dismiss();

    }



}
