/*
 * Lets a component show a dialog fragment, run a Command with or without undo, and reach a
 * Context.
 */
package com.zaldenex.filemanager.fragment;

import android.content.Context;

import com.zaldenex.filemanager.backup.Command;

public interface DialogHost {
    void showFragment(android.support.v4.app.DialogFragment childFragmentManager, String string, boolean async);

    void executeCommand(Command command, boolean undoable);

    Context getContext();
}
