package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.backup.TaskProgress;
import com.vkkarthiapp.filemanager.R;

/**
 * Shows the progress of one CommandTask. The content switches between a preparing message and a
 * progress panel, depending on whether markReady has been called since the last setOperation.
 */
public class FileProgressDialog extends DialogFragment {

    private CommandTask operation;

    private boolean ready;

    private long lastUpdateTime;

    private int operationType;

    private LinearLayout pathContainer;
    private TextView prepareText;
    private TextView fromText;
    private TextView toText;
    private TextView percentText;
    private TextView sizeText;
    private TextView countText;

    private ProgressBar totalProgress;

    /**
     * Set when dismiss() could not be called yet. onResume() clears it and calls dismiss() once.
     */
    private boolean pendingShow;

    public static FileProgressDialog newInstance() {
        FileProgressDialog p = new FileProgressDialog();
        return p;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cleared on every dialog creation, so a flag left from an earlier attempt does not make
        // onResume() call dismiss() on this new dialog.
        pendingShow = false;
        setCancelable(false);
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_progress, null, false);

        pathContainer = (LinearLayout) v.findViewById(R.id.file_progress_ll_file_path);
        prepareText = (TextView) v.findViewById(R.id.file_progress_tv_prepare);

        fromText = (TextView) v.findViewById(R.id.file_progress_tv_from);
        toText = (TextView) v.findViewById(R.id.file_progress_tv_to);
        percentText = (TextView) v.findViewById(R.id.file_progress_tv_progress_percent);
        sizeText = (TextView) v.findViewById(R.id.file_progress_tv_progress_size);
        countText = (TextView) v.findViewById(R.id.file_progress_tv_progress_count);

        totalProgress = (ProgressBar) v.findViewById(R.id.file_progress_pb_total_progress);

        ad.setView(v);

        ad.setPositiveButton(R.string.dialog_button_hide, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide passes this dialog and its task to the service instead of cancelling the
                // task.
                operation.getService().hideProgressDialog(operation, FileProgressDialog.this);
            }
        });
        ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only asks the task to stop. The button closes the dialog through the
                // default AlertDialog behaviour.
                operation.cancelTask();
            }
        });

        AlertDialog dialog = ad.create();
        // Touches outside do not close the dialog, so it can only be left through its buttons.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when no operation is set, so no view is returned. pendingShow then lets onResume()
        // call dismiss() later.
        View v = null;
        // no operation yet: show the dialog later
        if (operation == null) {
            pendingShow = true;
        } else {

            // update title
            getDialog().setTitle(operation.getProgressText());
            // update message
            if (!ready) {
                // change to preparing
                showPreparing();
            } else {
                showProgress();
            }

            v = super.onCreateView(inflater, container, savedInstanceState);
        }
        return v;
    }

    /**
     * Kinds 0 and 1 get the paste wording. Every other kind gets the generic preparing text.
     */
    private void showPreparing() {
        pathContainer.setVisibility(View.GONE);
        prepareText.setVisibility(View.VISIBLE);

        switch (operationType) {
            case 0:
            case 1:
                prepareText.setText(R.string.prepare_paste_information);
                break;
            default:
                prepareText.setText(R.string.preparing);
        }

    }

    private void showProgress() {
        // change view to progress
        pathContainer.setVisibility(View.VISIBLE);
        prepareText.setVisibility(View.GONE);

        // hide toText
        switch (operationType) {
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 11:
                toText.setVisibility(View.GONE);
                break;
        }

        // The maximum is set before updateProgress writes the value, because ProgressBar clamps
        // progress to its maximum.
        totalProgress.setMax(operation.getStats().getDisplayTotal());
        updateProgress(operation, true);
    }

    public void setPendingShow(boolean pendingShow) {
        this.pendingShow = pendingShow;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingShow) {
            pendingShow = false;
            dismiss();
        }
    }

    /**
     * Without force, redraws happen at most once per 100 ms. For example, calls at 0, 50 and 120
     * ms redraw at 0 and 120 only. When getActivity() is null it returns before stamping lastUpdateTime, so
     * the next call is not throttled.
     */
    public void updateProgress(final CommandTask operation, boolean force) {
        final TaskProgress progress = operation.getStats();
        final long current = System.currentTimeMillis();
        if (force || current - lastUpdateTime > 100) {
            if (getActivity() == null) {
                return;
            }
            lastUpdateTime = current;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // isAdded() is checked when the Runnable runs, not when it was posted.
                    if (isAdded()) {
                        sizeText.setText(progress.formatProgress(getContext()));
                        percentText.setText(progress.getPercentText());
                        countText.setText(getString(R.string.progress_count, progress.getCountSummary()));
                        totalProgress.setProgress(progress.getDisplayProgressValue());

                        // Kinds 0 and 1 show the path and count text. Kind 2 shows the subtitle
                        // and detail. Kinds not listed leave both path rows unchanged.
                        switch (operationType) {
                            case 0:
                            case 1:
                                fromText.setText(getString(R.string.from, progress.getPath()));
                                toText.setText(getString(R.string.to, progress.getCountText()));
                                break;
                            case 2:
                                fromText.setText(getString(R.string.from, progress.getSubtitle()));
                                toText.setText(getString(R.string.to, progress.getDetailText()));
                                break;
                            case 3:
                            case 4:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                                fromText.setText(progress.getTitle());
                                break;
                        }

                    }

                }
            });
        }

    }

    /**
     * Resets ready, so a view built after this shows the preparing panel until markReady. The
     * operation must not be null, because getKind is called on it.
     */
    public void setOperation(CommandTask operation) {
        ready = false;
        this.operation = operation;
        this.operationType = this.operation.getKind();
    }

    /**
     * The argument is not read. When isAdded() is false, only the flag changes, and a view built later
     * picks showProgress from it.
     */
    public void markReady(CommandTask operation) {
        ready = true;
        if (isAdded()) {
            showProgress();
        }
    }

    /**
     * Forces a redraw. If isResumed() is true, it fills the bar and count to the maximum and then calls
     * dismiss(). Otherwise onResume() calls dismiss() later through pendingShow.
     */
    public void onProgressUpdate(CommandTask operation) {
        updateProgress(operation, true);
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        int max = totalProgress.getMax();
                        // The count shows the maximum itself. For example, a maximum of 250
                        // formats "250" into progress_count.
                        countText.setText(getString(R.string.progress_count, String.valueOf(max)));
                        totalProgress.setProgress(max);
                        dismiss();
                    }
                }

            });
        } else {
            pendingShow = true;
        }
    }

}
