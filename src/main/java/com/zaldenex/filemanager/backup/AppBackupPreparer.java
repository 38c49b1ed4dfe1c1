/*
 * Holds the apps chosen for backup and a listener, marks the command as filled, and turns them
 * into an AppBackupTask when the task is requested.
 */
package com.zaldenex.filemanager.backup;

import com.zaldenex.filemanager.apps.ApkItem;

import java.util.List;

public class AppBackupPreparer extends Command {

    private List<ApkItem> files;

    public static AppBackupPreparer create() {
        return new AppBackupPreparer();
    }

    public void prepare(List<ApkItem> files, CommandListener listener) {
        this.files = files;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    @Override
    public CommandTask createTask() {
        AppBackupTask task = new AppBackupTask(getListener(), files);
        // The list is dropped once the task holds it, so the preparer keeps no stale selection.
        clear();
        return task;
    }


    public void clear() {
        this.files = null;
    }

}
