/*
 * Abstract base fragment that ties a location screen to the shared clipboard and the activity's
 * bottom paste menu. When the view is created and each time the fragment is shown again, it wires
 * the cancel-paste and paste buttons and sets their visibility from canPaste() and CopyPreparer's
 * pending state. pasteClipboard stamps pasteTime and calls the subclass's startPaste, while
 * cancelPaste clears CopyPreparer and stamps cancelTime; both timestamps decide whether a tap on
 * an empty clipboard is reported. It also tracks the current ActionMode and runs Commands by
 * starting and binding CommandService.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.FileListActivity;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.service.CommandService;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

/**
 * 클립보드와 관련된 메뉴,동작을 구현하기 위한 추상 클래스
 */
public abstract class ClipboardFragment extends android.support.v4.app.Fragment implements DialogHost {
    
    
    /**
     * Milliseconds from System.currentTimeMillis, 0 until the first paste or cancel.
     */
    private long pasteTime;
    private long cancelTime;
    
    /**
     * Set by startActionMode and cleared only by clearActionMode.
     */
    private ActionMode actionMode;

    public abstract StorageLocation getLocation();
    
    public abstract String getTitlePath();

    public abstract int getLocationKey();

    public abstract boolean onBackPressed();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPasteButtons();
        updatePasteButtons();
        // The screen is tracked under the location id each time the view is created.
        AnalyticsTracker.getInstance().trackScreen(getLocation().getId());
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            showPasteButtons();
            updatePasteButtons();
        }
    }

    public abstract void loadPath(String path);

    public abstract void reload();
    
    public abstract void onSelectionChanged();
    
    public abstract boolean canPaste();
    
    public abstract void startPaste();

    /**
     * Returns false when getActivity() is null.
     */
    public boolean isSelectionMode() {
        if (getActivity() == null) {
            return false;
        }
        // The cast requires the host to be a FileListActivity.
        return ((FileListActivity) getActivity()).isActive();
    }

    @Override
    public void showFragment(android.support.v4.app.DialogFragment fm, String tag, boolean show) {
        // When isSelectionMode() is false, the dialog is dropped without being shown.
        if (isSelectionMode()) {
            AppUtils.showFragment(getFragmentManager(), fm, tag, show);
        }
    }


    protected void exitLocation(boolean reloadMain, String from) {
        // Casting null yields null, so the null check after the cast still works.
        FileListActivity activity = (FileListActivity) getActivity();
        if (getActivity() != null) {
            activity.finishFragment(reloadMain, from);
        } else {
            // The report records the detached, added and removing flags to show the lifecycle
            // state.
            CrashReporter.getInstance().newReport()
                .setTitle("FINISH SELF NULL ACTIVITY")
                .setExtra("Detached:" + isDetached() + ",Added:" + isAdded() + ",Removing:" + isRemoving())
                .send();
        }
    }
    
    /**
     * Needs an attached activity, because the menu is inflated through its MenuInflater after the
     * old items are cleared.
     */
    public void startActionMode(ActionMode mode, Menu menu, int menuResId) {
        actionMode = mode;
        menu.clear();
        getActivity().getMenuInflater().inflate(menuResId, menu);
    }
    
    public boolean hasActionMode() {
        return (actionMode != null);
    }
    
    /**
     * finish() does not null the field, so hasActionMode stays true until clearActionMode runs.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    
    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }
    
    public void clearActionMode() {
        actionMode = null;
    }

    /**
     * Nothing runs when getActivity() is null. A command not in FILLED state is reported but still executed.
     */
    @Override
    public void executeCommand(final Command command, final boolean waitTillFinished) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (command.getState() != Command.CommandState.FILLED) {
                CrashReporter.getInstance().report("INFO NOT FILLED!!!").setImportant().setExtra(command.getClass().getName() + " : " + command.getState().name()).send();
            }

            // The task is created first; the command is then marked NOT_FILLED, so running it
            // again without refilling hits the report above.
            final CommandTask task = command.createTask();
            command.setState(Command.CommandState.NOT_FILLED);
            Intent i = new Intent(activity, CommandService.class);
            // Starting the service before binding keeps it running after the one-shot unbind
            // below.
            activity.startService(i);
            activity.bindService(i, new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ((CommandService.CommandBinder) service).getService().execute(getActivity(), ClipboardFragment.this, task, waitTillFinished);
                    activity.unbindService(this);
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    public void showPasteButtons() {
        if (getActivity() != null) {
            BottomMenu bottomMenu = ((FileListActivity) getActivity()).getBottomMenu();       

            bottomMenu.setClickListener(R.id.bottom_menu_cancel_paste, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // true marks the cancel as user-initiated for analytics.
                    cancelPaste(true);
                }
            });
            
            bottomMenu.setClickListener(R.id.bottom_menu_paste, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    pasteClipboard();
                }
            });
        }
    }
    

    public void updatePasteButtons() {
        if (getActivity() != null) {
            BottomMenu bottomMenu = ((FileListActivity) getActivity()).getBottomMenu();

            // Pending and pasteable shows the menu with paste enabled; pending but not pasteable
            // shows it with paste disabled; nothing pending hides it.
            if (canPaste() && CopyPreparer.getInstance().hasPending()) {
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.showAnimated();
                bottomMenu.setGroupEnabled(R.id.bottom_menu_paste, true);
            } else if (CopyPreparer.getInstance().hasPending()) {
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.showAnimated();
                bottomMenu.setGroupEnabled(R.id.bottom_menu_paste, false);
            } else {
                bottomMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The clipboard is cleared and cancelTime is set even when getActivity() is null. Only the UI update and
     * the analytics need getActivity().
     */
    public void cancelPaste(boolean byUser) {
        CopyPreparer.getInstance().clear();
        cancelTime = System.currentTimeMillis();
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
            Toast.makeText(getActivity(), R.string.paste_cancelled, Toast.LENGTH_LONG).show();
            updatePasteButtons();

            // The "info" parameter tells a user cancel ("manual") from an app cancel ("byapp").
            String extra = byUser ? "manual" : "byapp";
            AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "cancel_paste").putParam("loc", getLocation().getId()).putParam("info", extra).send();
        }
    }

    public void pasteClipboard() {
        if (!CopyPreparer.getInstance().hasPending()) {
            // A tap on an empty clipboard is reported only when more than 1000 ms have passed
            // since both the last cancel and the last paste; a tap 400 ms after a cancel is not
            // reported.
            if ((System.currentTimeMillis() - cancelTime) > 1000 && (System.currentTimeMillis() - pasteTime) > 1000) {
                CrashReporter.getInstance().report("PASTE").setExtra(
                        (System.currentTimeMillis() - cancelTime) + "," + (System.currentTimeMillis() - pasteTime)).send();
            }
            updatePasteButtons();
            return;
        }

        // pasteTime is stamped before startPaste, so a quick second tap after the clipboard
        // empties is not reported.
        pasteTime = System.currentTimeMillis();
        startPaste();

        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "paste").putParam("loc", getLocation().getId()).send();
    }
}
