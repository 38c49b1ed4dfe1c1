/*
 * Shows a cancelable list of remote connection types and reports the choice to a listener taken
 * from the host MainActivity. The click handler turns the tapped position into a StorageLocation
 * plus an FTPS flag.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class RemoteChooserDialog extends android.support.v4.app.DialogFragment {

    /**
     * Set only in onAttach, and only when the host activity is a MainActivity.
     */
    private RemoteSelectListener remoteListener;

    public RemoteChooserDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            remoteListener = ((MainActivity)activity).getRemoteSelectListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Positions in this list must match the cases in onConfirm below, so inserting or
        // reordering an entry means changing both.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.location_lan));
        list.add(getString(R.string.location_ftp));
        list.add(getString(R.string.location_ftps));
        list.add(getString(R.string.location_sftp));
        list.add(getString(R.string.location_webdav));

        final Dialog d = new android.support.v7.app.AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(R.string.dialog_title_choose_remote).setItems(list.toArray(new String[0]), new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // FTP and FTPS share StorageLocation.FTP and differ only by the Boolean: position
                // 1 passes false and position 2 passes true. The other types pass null.
                switch (which) {
                    case 0:
                        remoteListener.onRemoteSelected(StorageLocation.SMB, null);
                        break;
                    case 1:
                        remoteListener.onRemoteSelected(StorageLocation.FTP, false);
                        break;
                    case 2:
                        remoteListener.onRemoteSelected(StorageLocation.FTP, true);
                        break;
                    case 3:
                        remoteListener.onRemoteSelected(StorageLocation.SFTP, null);
                        break;
                    case 4:
                        remoteListener.onRemoteSelected(StorageLocation.WEBDAV, null);
                        break;

                }
            }
        }).create();

        // A touch outside the dialog also dismisses it without a selection.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    public static interface RemoteSelectListener {
        public void onRemoteSelected(StorageLocation location, Boolean isFTPS);
    }
}
