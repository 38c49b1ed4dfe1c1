/*
 * Keeps a dialog fragment from being restored after the system recreates it: with saved state,
 * onCreate dismisses it, and onCreateDialog and onCreateView return null. On a fresh creation, the
 * final lifecycle methods forward to overridable hooks in order: onSetup from onCreate, then
 * createDialog and createView, and onCreated once the activity exists. Subclasses override only
 * the hooks, because the lifecycle methods are final.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDialogFragment extends android.support.v7.app.AppCompatDialogFragment {

    public Dialog createDialog() {
        return null;
    }

    /**
     * Called on creation when the fragment is not being restored.
     */
    public void onSetup() {

    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Called after the activity is created when the fragment is not being restored.
     */
    public void onCreated() {

    }

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        try {
            // Passes null so that no saved fragment state is handed to the superclass. An
            // IllegalStateException from that call is ignored.
            super.onCreate((Bundle) null);
        } catch (IllegalStateException e) {
            // ignored
        }
        if (savedInstanceState != null) {
            // dismiss the dialog if it is recreated
            setShowsDialog(false);
            dismiss();
        } else {
            onSetup();
        }
    }

    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        } else {
            return createDialog();
        }
    }

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            return null;
        } else {
            return createView(inflater, container);
        }
    }

    @Override
    final public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            onCreated();
        }
    }
}
