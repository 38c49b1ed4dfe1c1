/*
 * Guides the user through granting the app access to an SD card or to USB storage, with an
 * optional note on why an earlier attempt failed. onCreate reads ERROR_CAUSE and LOCATION from the
 * arguments and narrows the location to USBVOLUME, USBMOUNT or SDCARD. onCreateDialog uses whether
 * that location is USB to pick the title, the error message and the hint texts. OK asks the
 * hosting FileListActivity to request access for the location. Cancel on an SD card increments a
 * stored cancel count through AppLaunchState.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.FileListActivity;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

/**
 * 저장장치 접근권한 획득에 대한 가이드 다이얼로그
 */
public class StorageGuideDialog extends DialogFragment {

    /**
     * 0 means no error message; 1, 2 and 3 each select a different message in onCreateDialog.
     */
    int errorCause;
    StorageLocation location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the field, which is set only by the chain below. Any value other than
        // the two USB locations becomes SDCARD, including null from a missing LOCATION key.
        // Without arguments, the result is errorCause 0 and SDCARD.
        StorageLocation location;
        if (getArguments() != null)
        {
            errorCause = getArguments().getInt("ERROR_CAUSE", 0);
            location = (StorageLocation)getArguments().getSerializable("LOCATION");

        }
        else
        {
            errorCause = 0;
            location = StorageLocation.SDCARD;
        }
        if (location == StorageLocation.USBVOLUME)
            this.location = StorageLocation.USBVOLUME;
        else if (location == StorageLocation.USBMOUNT)
            this.location = StorageLocation.USBMOUNT;
        else
            this.location = StorageLocation.SDCARD;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        boolean isUsbStorage = false;
        if (location == StorageLocation.USBVOLUME || location == StorageLocation.USBMOUNT)
        {
            ab.setTitle(R.string.location_usbstorage);
            isUsbStorage = true;
        }
        else
        {
            ab.setTitle(R.string.location_sdcard);
        }

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_guide_document_tree, null, false);
        // Any non-zero cause makes the error view visible. A value outside 1 to 3 shows it without
        // setting its text here, so it keeps whatever the layout holds.
        if (errorCause != 0)
        {
            TextView errorMsg = (TextView)v.findViewById(R.id.document_tree_error_msg);
            errorMsg.setVisibility(View.VISIBLE);
            if (isUsbStorage)
            {
                if (errorCause == 1)
                    errorMsg.setText(R.string.document_tree_failed_not_root_usb);
                else if (errorCause == 2)
                    errorMsg.setText(R.string.document_tree_failed_not_usb);
                else if (errorCause == 3)
                    errorMsg.setText(R.string.document_tree_for_operation_usb);
            }
            else
            {
                if (errorCause == 1)
                    errorMsg.setText(R.string.document_tree_failed_not_root_sdcard);
                else if (errorCause == 2)
                    errorMsg.setText(R.string.document_tree_failed_not_sdcard);
                else if (errorCause == 3)
                    errorMsg.setText(R.string.document_tree_for_operation_sdcard);
            }
        }


        TextView hint_desc = (TextView)v.findViewById(R.id.hint_desc);
        if (isUsbStorage)
            hint_desc.setText(R.string.hint_document_tree_usb);
        else
            hint_desc.setText(R.string.hint_document_tree_sdcard);

        TextView hint_steps_1 = (TextView)v.findViewById(R.id.hint_steps_1);
        hint_steps_1.setText(R.string.hint_document_tree_steps_1);

        TextView hint_steps_2 = (TextView)v.findViewById(R.id.hint_steps_2);
        if (isUsbStorage)
            hint_steps_2.setText(R.string.hint_document_tree_steps_2_usb);
        else
            hint_steps_2.setText(R.string.hint_document_tree_steps_2_sdcard);

        TextView hint_steps_3 = (TextView)v.findViewById(R.id.hint_steps_3);
        hint_steps_3.setText(R.string.hint_document_tree_steps_3);


        ab.setView(v);
        ab.setNegativeButton(android.R.string.cancel, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialogInterface, int i) {
                // Only SD card cancels are counted; cancelling for either USB location records
                // nothing.
                if (location == StorageLocation.SDCARD)
                    AppLaunchState.incrementSdcardCancelCount(getContext());
            }
        });
        ab.setPositiveButton(android.R.string.ok, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialogInterface, int i) {
                // The hosting activity must be a FileListActivity, or the cast throws. A detached
                // fragment skips the request.
                if (getActivity() != null)
                    ((FileListActivity)getActivity()).requestStorageAccess(location);
            }
        });
        AlertDialog ad = ab.create();
        // With the fragment not cancelable and outside touches ignored, neither the back key nor a
        // touch outside closes the dialog, so the user has to press one of the two buttons.
        setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        return ad;
    }
}
