/*
 * Shows the choices for extracting an archive and passes the chosen one to the target fragment.
 * onSetup reads the arguments and sets the title: the archive's file name when everything is
 * extracted, otherwise a count of the selected items. createDialog uses filePath and destination,
 * which onSetup sets. It builds a three-row list and rewrites the second row to name a folder
 * taken from the file name. Each row's position maps to one ExtractMode passed to
 * FileListFragment.extractTo.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

import java.io.File;

public class ExtractDialog extends BaseDialogFragment {

    /**
     * Positions 0, 1 and 2 of the menu in createDialog map to HERE, AUTO and CHOOSE in that order.
     */
    public enum ExtractMode {
        HERE, AUTO, CHOOSE
    }

    /**
     * Holds only the name part of the "filePath" argument, not its directory.
     */
    private String filePath;

    private boolean extractAll;

    private int selectedItemCount;

    private String destination;

    @Override
    public void onSetup() {
        super.onSetup();

        Bundle bundle = getArguments();

        // エクストラクト先を求める
        filePath = PathUtils.getFileName(bundle.getString("filePath"));

        // A missing "extractAll" counts as true, so the title falls back to the file name.
        extractAll = bundle.getBoolean("extractAll", true);
        selectedItemCount = bundle.getInt("selectedItemSize", 0);

        if (extractAll) {
            destination = filePath;
        } else {
            // The count is passed twice, once to pick the plural form and once as the format
            // argument; for example, 3 selected items gives the plural text for 3 with 3 filled
            // in.
            destination = getResources().getQuantityString(R.plurals.num_items_plurals,
                    selectedItemCount, selectedItemCount);
        }
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                getActivity());

        String[] menuItems = getResources().getStringArray(R.array.extract_menu);

        // The menu array needs at least two entries; for example, "data.zip" gives "data" plus the
        // path separator as the suggested folder.
        menuItems[1] = getString(R.string.extract_to_file_name,
                PathUtils.removeExtension(filePath) + File.separator);

        android.widget.ListAdapter adapter = new ArrayAdapter<String>(
                builder.getContext(), R.layout.select_dialog_item_material,
                menuItems);

        builder.setAdapter(adapter, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface ds, int which) {
                // The target fragment must be a FileListFragment; a position outside 0 to 2 does
                // nothing.
                FileListFragment fragment = (FileListFragment) getTargetFragment();
                switch (which) {
                    case 0:
                        fragment.extractTo(ExtractMode.HERE);
                        break;
                    case 1:
                        fragment.extractTo(ExtractMode.AUTO);
                        break;
                    case 2:
                        fragment.extractTo(ExtractMode.CHOOSE);
                        break;
                }
            }
        });

        builder.setTitle(destination);

        return builder.create();
    }
}
