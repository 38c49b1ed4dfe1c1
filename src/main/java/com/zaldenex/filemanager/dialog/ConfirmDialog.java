package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A two-button confirmation whose title, message and button texts are string resource ids stored
 * in the arguments.
 */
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
        f.g(args);
        return f;
    }

    @Override
    public void a(Activity a) {
        super.a(a);

        // Create instances through newInstance so these keys are present. A missing key reads as
        // 0.
        title = k().getInt("TITLE");
        message = k().getInt("MESSAGE");
        positive = k().getInt("POSITIVE");
        negative = k().getInt("NEGATIVE");

        // Only a host implementing ConfirmListener receives the callbacks. Otherwise both buttons
        // report to no one.
        if (a instanceof ConfirmListener) {
            listener = (ConfirmListener) a;
        }
    }

    public Dialog buildDialog(Context ctx) {
        // Use the Builder class for convenient dialog construction
        android.support.v7.app.e_2.a_2 builder = new android.support.v7.app.e_2.a_2(ctx);
        builder.a(title);
        builder.b(message);
        // Both callbacks pass this dialog, so one listener can tell several dialogs apart.
        builder.a(positive, new SingleClickListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        builder.b(negative, new SingleClickListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel(ConfirmDialog.this);
                }
            }
        });
        // Create the AlertDialog object and return it
        android.support.v7.app.e_2 dialog = builder.b();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public Dialog createDialog() {
        return buildDialog(n());
    }
}
