/*
 * Lists file types to open the chosen file as and returns the pick to the target fragment.
 * onAttach reads the SHOW_CHOOSER flag from the arguments. createDialog fills the list from the
 * openas_menu string array. A tap passes the matching FileType and that flag to the target
 * FileListFragment's onOpenAsChosen.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileType;
import com.vkkarthiapp.filemanager.R;

/**
 * 사용자에게 선택한 파일을 어떤 형식으로 열 것인지 묻는 다이얼로그
 */
public class OpenAsDialog extends BaseDialogFragment {

    /**
     * Read once in onAttach and passed unchanged with every choice.
     */
    boolean showChooser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() must not be null here. A missing key gives false.
        showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] items = getResources().getStringArray(R.array.openas_menu);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                builder.getContext(),
                R.layout.select_dialog_item_material, items);

        builder.setAdapter(adapter, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialogInterface, int i) {
                // getTargetFragment() must be a FileListFragment, or the cast throws.
                FileListFragment f = (FileListFragment)getTargetFragment();
                // The position maps to a type by the order of the openas_menu entries: 0 TEXT, 1
                // IMAGE, 2 AUDIO, 3 VIDEO, 4 OTHER. Any other position does nothing, so the array
                // and this switch must keep the same order.
                switch (i) {
                    case 0:
                        f.onOpenAsChosen(FileType.TEXT, showChooser);
                        break;
                    case 1:
                        f.onOpenAsChosen(FileType.IMAGE, showChooser);
                        break;
                    case 2:
                        f.onOpenAsChosen(FileType.AUDIO, showChooser);
                        break;
                    case 3:
                        f.onOpenAsChosen(FileType.VIDEO, showChooser);
                        break;
                    case 4:
                        f.onOpenAsChosen(FileType.OTHER, showChooser);
                        break;
                }
            }
        });

        builder.setTitle(R.string.open_as);
        AlertDialog d = builder.setCancelable(true).create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }
}
