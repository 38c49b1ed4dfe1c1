/*
 * Shows a yes/no dialog whose title, message and button labels are string resource ids passed in
 * through newInstance. onAttach copies those ids into fields and takes the activity as
 * ConfirmListener if it implements that interface. The positive button reports onConfirm and the
 * negative button reports onCancel, each passing this dialog.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialog extends BaseDialogFragment {
    int title;
    int message;
    int positive;
    int negative;
    ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirm(ConfirmDialog dialog);

        void onCancel(ConfirmDialog dialog);
    }

    public static ConfirmDialog newInstance(int title, int message, int positive, int negative) {
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE", message);
        args.putInt("POSITIVE", positive);
        args.putInt("NEGATIVE", negative);

        ConfirmDialog f = new ConfirmDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        // getArguments() is read without a check, so the fragment is meant to come from
        // newInstance. A missing key reads as 0.
        title = getArguments().getInt("TITLE");
        message = getArguments().getInt("MESSAGE");
        positive = getArguments().getInt("POSITIVE");
        negative = getArguments().getInt("NEGATIVE");

        if (a instanceof ConfirmListener) {
            listener = (ConfirmListener) a;
        }
    }

    public Dialog buildDialog(Context ctx) {
        // Use the Builder class for convenient dialog construction
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        // Both builder buttons still dismiss the dialog after their handler runs, as AlertDialog
        // buttons do.
        builder.setPositiveButton(positive, new SingleClickListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        builder.setNegativeButton(negative, new SingleClickListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel(ConfirmDialog.this);
                }
            }
        });
        // Create the AlertDialog object and return it
        android.support.v7.app.AlertDialog dialog = builder.create();
        // A touch outside cancels the dialog without calling either listener method, so onCancel
        // reports only the negative button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public Dialog createDialog() {
        return buildDialog(getActivity());
    }
}
