package com.zaldenex.filemanager.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.dialog.CommandResultDialog;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;

/**
 * Shows the failure of a file command that finished while no screen of the app was in front. It is
 * started from the application context with FLAG_ACTIVITY_NEW_TASK, shows nothing of its own, and
 * closes when the dialog is dismissed.
 */
public class ResultActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    /**
     * Command.CommandResult of the command.
     */
    public static final String EXTRA_RESULT = "RESULT";
    /**
     * The result's title text.
     */
    public static final String EXTRA_MESSAGE = "MESSAGE";
    /**
     * The error detail.
     */
    public static final String EXTRA_DETAIL = "DETAIL";
    /**
     * ArrayList of the names of the files that failed.
     */
    public static final String EXTRA_FAILED_LIST = "FAILED_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored dialog dismisses itself (BaseDialogFragment), so a recreated screen has
        // nothing left to show.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Command.CommandResult result = (Command.CommandResult) getIntent().getSerializableExtra(EXTRA_RESULT);
        if (result != Command.CommandResult.FAILURE) {
            finish();
            return;
        }
        ArrayList<String> failedList = getIntent().getStringArrayListExtra(EXTRA_FAILED_LIST);
        CommandResultDialog dialog = CommandResultDialog.newInstance(R.string.dialog_title_failure,
                getIntent().getStringExtra(EXTRA_MESSAGE), getIntent().getStringExtra(EXTRA_DETAIL), failedList);
        dialog.show(getSupportFragmentManager(), "result");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
