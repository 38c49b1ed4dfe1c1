/*
 * Builds a result dialog from arguments packed by newInstance: a title resource, an optional
 * message, an optional error text and an optional list of file names. The error text and file
 * names go into a custom view, which is attached only when at least one of them is present, and a
 * single OK button closes the dialog. On dismissal the host activity is also notified if it
 * implements DialogInterface.OnDismissListener.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.core.AppUtils;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.logging.Logger;

public class CommandResultDialog extends BaseDialogFragment {
    private static final Logger log = LogUtils.getClassLogger(CommandResultDialog.class);

    /**
     * The keys written here must match the ones read in createDialog. title is a string resource
     * id, and any of the other three values may be null.
     */
    public static CommandResultDialog newInstance(int title, String message, String errorMessage,
                                                  ArrayList<String> filenames) {
        CommandResultDialog f = new CommandResultDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putString("MESSAGE", message);
        args.putString("ERROR_MESSAGE", errorMessage);
        args.putStringArrayList("FILENAME_LIST", filenames);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSetup() {
        super.onSetup();

    }

    @Override
    public Dialog createDialog() {
        Bundle args = getArguments();

        // Without arguments no dialog is built and null is returned, so this fragment is meant to
        // be created through newInstance.
        if (args == null) {
            log.severe("NO BUNDLE!!!!!");
            return null;
        }

        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Falls back to the failure title when TITLE is absent from the bundle.
        b.setTitle(args.getInt("TITLE", R.string.dialog_title_failure));
        String message = args.getString("MESSAGE");
        if (message != null) {
            b.setMessage(message);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_command_result, null, false);

        boolean hasContent = false;
        // set error message
        String errorMessage = args.getString("ERROR_MESSAGE");
        if (!TextUtils.isEmpty(errorMessage)) {
            TextView tvErrorMessage = (TextView) contentView.findViewById(R.id.error_message);
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(errorMessage);
            hasContent = true;
        }

        // set filenames if exists
        ArrayList<String> fileNames = args.getStringArrayList("FILENAME_LIST");
        if (fileNames != null && fileNames.size() > 0) {
            View scrollView = contentView.findViewById(R.id.filenames_scroll);
            scrollView.setVisibility(View.VISIBLE);
            LinearLayout fileNameContainer = (LinearLayout) contentView.findViewById(R.id.filenames_container);
            for (String filename : fileNames) {
                TextView textView = (TextView) inflater.inflate(R.layout.dialog_command_result_filename, null, false);
                textView.setText(filename);
                fileNameContainer.addView(textView);
            }
            // More than five names caps the scroll view at 100dp, so the list scrolls instead of
            // growing. With five or fewer names the view keeps its layout height.
            if (fileNames.size() > 5) {
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.height = AppUtils.dpToPx(getContext(), 100);
                scrollView.setLayoutParams(params);
            }
            hasContent = true;
        }


        if (hasContent) {
            b.setView(contentView);
        }
        b.setPositiveButton(android.R.string.ok, null);

        return b.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        android.support.v4.app.FragmentActivity a = getActivity();
        // Runs after super.onDismiss, letting the activity react however the dialog was closed.
        if (a instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) a).onDismiss(dialog);
        }
    }
}
