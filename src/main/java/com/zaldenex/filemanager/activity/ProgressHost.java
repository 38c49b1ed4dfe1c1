package com.zaldenex.filemanager.activity;

import android.support.v4.app.FragmentActivity;

import com.zaldenex.filemanager.backup.CommandTask;

/**
 * A screen that CommandService reports task progress to and shows its dialogs on.
 */
public interface ProgressHost {
    FragmentActivity asOwner();
    boolean isActive();

    void updateItem(CommandTask task, int id, boolean isStreaming);

    void refreshList();
}
