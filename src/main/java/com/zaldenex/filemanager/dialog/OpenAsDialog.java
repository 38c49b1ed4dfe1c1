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

    boolean showChooser;

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // k() must not be null here. A missing key gives false.
        showChooser = k().getBoolean("SHOW_CHOOSER", false);
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(n());

        // The array order must match cases 0–4: TEXT, IMAGE, AUDIO, VIDEO, OTHER. Indexes above 4
        // do nothing.
        String[] items = o().getStringArray(R.array.openas_menu);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                builder.a(),
                R.layout.select_dialog_item_material, items);

        builder.a(adapter, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialogInterface, int i) {
                // l() must be a FileListFragment, or the cast throws.
                FileListFragment f = (FileListFragment)l();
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

        builder.a(R.string.open_as);
        // Back and outside touches close the dialog without calling onOpenAsChosen.
        AlertDialog d = builder.a(true).b();
        d.setCanceledOnTouchOutside(true);
        return d;
    }
}
