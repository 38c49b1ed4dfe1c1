/*
 * Shows a confirmation dialog for one delete command, looked up by the id in the fragment
 * arguments, and counts the command's items before the user may confirm. onSetup reads the
 * arguments and createDialog builds the view and starts the count; in recycle-bin mode,
 * CommandDeleteTask first runs keepExisting in the background. onStart hides both buttons, and
 * when the count finishes the totals are stored on the command, the message is set and the buttons
 * reappear. The checkbox switches the command between recycle bin and permanent deletion, and
 * onDetach cancels a running count.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.DeleteOperation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.local.FileCountTask;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.List;
import java.util.Map;

public class CommandDeleteDialog extends BaseDialogFragment {
    private CommandDeleteListener listener;

    private Button positiveButton;
    private Button negativeButton;

    private List<FileEntry> entries;
    private FileSystem fileSource;
    private boolean moveToRecycleBin;
    private TextView messageView;
    private FileCountTask deleteTask;
    private boolean showRecycleCheck;
    private TextView countView;
    private DeleteOperation command;
    private CheckBox permanentCheck;
    private int customTitle;
    private int customMessage;

    @Override
    public void onSetup() {
        super.onSetup();

        Bundle args = getArguments();

        // The command is found by the long under "command_id"; a null result means no command
        // matches that id.
        command = DeleteOperation.fromId(args.getLong("command_id"));

        // With an unknown id the event is reported and setup stops early. command stays null, and
        // createDialog and onStart() check for that.
        if (command == null) {
            CrashReporter.getInstance().newEvent().setErrorMessage("not existing command id").send();
            // Turning off showsDialog before dismissing means the fragment expects no dialog,
            // which fits the null that createDialog returns in this case.
            setShowsDialog(false);
            dismiss();
            return;
        }

        entries = command.getItems();

        // The file system is fetched or created from the serialized location and the integer key,
        // and the count task later reads from it.
        fileSource = FileSystemRegistry.getOrCreate((StorageLocation) args.getSerializable("location"),
                args.getInt("location_key"));
        // A value of 0 means no custom resource was given, as the checks in createDialog and
        // onFinished test.
        customTitle = args.getInt("custom_title");
        customMessage = args.getInt("custom_message");

        // This is only the starting mode; after that the command's own flag follows the checkbox.
        moveToRecycleBin = args.getBoolean("default_move_to_recycle_bin");
        showRecycleCheck = args.getBoolean("show_recycle_checkbox");
    }

    @Override
    public Dialog createDialog() {
        if (command == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayout = inflater.inflate(R.layout.dialog_delete, null, false);
        messageView = (TextView) dialogLayout.findViewById(R.id.delete_tv_info);
        countView = (TextView) dialogLayout.findViewById(R.id.delete_tv_count);
        permanentCheck = (CheckBox) dialogLayout.findViewById(R.id.check_permanently_delete);

        // When the flag is false the visibility is left as the layout defines it.
        if (showRecycleCheck) {
            permanentCheck.setVisibility(View.VISIBLE);
        }

        // A checked box means permanent deletion, so it is the inverse of the recycle-bin flag;
        // with a default of true the box starts unchecked.
        permanentCheck.setChecked(!moveToRecycleBin);
        permanentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes the new mode to the command and rebuilds the title and
                // message, replacing any custom title or message.
                command.setToRecycleBin(!isChecked);

                messageView.setText(buildMessage(!isChecked));
                getDialog().setTitle(buildTitle(!isChecked));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (customTitle != 0) {
            builder.setTitle(customTitle);
        } else {
            builder.setTitle(buildTitle(moveToRecycleBin));
        }

        // This placeholder stays until the count finishes and onFinished replaces it.
        messageView.setText(R.string.dialog_msg_prepare_delete);

        builder.setCancelable(true);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, null);
        // SingleClickListener passes only the first click on to onConfirm.
        builder.setPositiveButton(android.R.string.ok, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(true);
                }
            }
        });

        // In recycle-bin mode, keepExisting runs on a background thread first and the count starts
        // from its onPostExecute; otherwise the count starts at once.
        if (command.isRecycleBin()) {
            new CommandDeleteTask().executeParallel();
        } else {
            startDeleting();
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        // With no command, setup stopped early, so only the base start runs and there are no
        // buttons to fetch.
        if (command == null) {
            super.onStart();
            return;
        }
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();

        // The buttons stay hidden until the file count has finished.
        if (positiveButton == null) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
        }
        if (negativeButton == null) {
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDetach() {
        // This stops a count still in progress, and the isAdded checks in the callbacks cover
        // results that arrive late.
        if (deleteTask != null) {
            deleteTask.cancel();
        }
        super.onDetach();
    }

    private void startDeleting() {
        // Counting is asynchronous, so each callback checks isAdded() and getActivity() before touching views.
        deleteTask = new FileCountTask(fileSource, command.getItems(), command.isRecycleBin(), new FileCountTask.CountListener() {
            @Override
            public void onProgress(int totalFiles, int totalDirs, long totalSize) {
                if (isAdded() && getActivity() != null) {
                    // The string takes directories first, then files, then the size as a short
                    // readable string.
                    countView.setText(getString(R.string.delete_file_count, totalDirs, totalFiles, FileUtils.toShortSizeString(getActivity(), totalSize)));
                }
            }

            @Override
            public void onFinished(int totalFiles, int totalDirs, long totalSize, Map<String, FileCountTask.CountStats> cache) {
                if (isAdded() && getActivity() != null) {
                    // The totals and the per-path cache are kept on the command for whatever runs
                    // the deletion later.
                    command.setTotal(totalFiles);
                    command.setSize(totalSize);
                    command.setCache(cache);

                    if (customMessage != 0) {
                        messageView.setText(customMessage);
                    } else {
                        // command.isToRecycleBin reflects any checkbox toggles made while the
                        // count was running.
                        messageView.setText(buildMessage(command.isToRecycleBin()));
                    }
                    // This relies on onStart() having already stored both buttons.
                    positiveButton.setVisibility(View.VISIBLE);
                    negativeButton.setVisibility(View.VISIBLE);
                }
            }

        });
        deleteTask.executeParallel();
    }

    /**
     * A single entry is named in the message, while more entries use a plural string. For example,
     * 3 entries pick the plural form for 3 with the number 3 filled in, and an empty list also
     * takes the plural branch, with 0.
     */
    private String buildMessage(boolean toRecycleBin) {
        if (entries.size() == 1) {
            final String name = entries.get(0).getName();

            if (toRecycleBin) {
                return getActivity().getResources().getString(R.string.confirm_recyclebin_single_item, name);
            } else {
                return getActivity().getResources().getString(R.string.confirm_delete_item, name);
            }
        } else {

            final int nfile = entries.size();

            if (toRecycleBin) {
                return getActivity().getResources().getQuantityString(R.plurals.confirm_recyclebin_items_plurals,
                        nfile, nfile);
            } else {
                return getActivity().getResources().getQuantityString(R.plurals.confirm_delete_items_plurals,
                        nfile, nfile);
            }
        }
    }

    /**
     * Returns a string resource id, not text, so it can go straight to setTitle.
     */
    private int buildTitle(boolean toRecycleBin) {
        int title;
        if (toRecycleBin) {
            title = R.string.menu_move_to_recycle_bin;
        } else {
            title = R.string.dialog_title_delete;
        }
        return title;
    }

    /**
     * Receives the user's confirmation from the OK button.
     */
    public static interface CommandDeleteListener {
        void onConfirm(boolean moveToRecycleBin);
    }

    public void setListener(CommandDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class, so it works on the enclosing dialog's command and starts that dialog's count.
     */
    public class CommandDeleteTask extends PriorityAsyncTask<Void, Void, Void> {

        public CommandDeleteTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground2(Void... params) {
            // keepExisting runs off the main thread, before any counting.
            command.keepExisting();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once keepExisting has returned, so the count starts only
            // after it.
            startDeleting();
        }
    }
}
