/*
 * Browses a Google Drive account through FileListFragment, but holds back every connect until the
 * accounts permission is granted. updateColumns checks the permission when the activity is created
 * and each time the fragment is shown again, and asks for it when it is missing. The permission
 * callback and the return from app settings record the result, log it, and then either schedule a
 * delayed connect through cancelTasks or show a settings snackbar. A failed connect that carries
 * an Intent launches it, and the connect is retried on RESULT_OK. initState sets the root title
 * and defers the activity title to onAttach when no activity is attached yet.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.DriveUtils;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.core.PermissionUtils;
import com.vkkarthiapp.filemanager.R;

public class GoogleDriveFragment extends FileListFragment {

    /**
     * These request codes tell apart the account Intent return, the permission dialog result and
     * the app settings return.
     */
    private static final int REQUEST_GOOGLE_ACCOUNT = 11;
    private static final int MY_PERMISSIONS_REQUEST_ACCOUNT = 22;
    private static final int MY_PERMISSIONS_REQUEST_ACCOUNT_DETAILS = 33;

    /**
     * Set by initState when no activity is attached; onAttach then updates the activity title once
     * and clears the flag.
     */
    boolean pendingLocation = false;
    private Handler handler = new Handler();
    /**
     * Gate for startConnect. It is set only when the permission is found or granted, and nothing
     * here clears it.
     */
    private boolean permissionGranted;
    /**
     * The settings snackbar; it is dismissed and dropped when the fragment is hidden or detached.
     */
    private Snackbar snackbar;
    /**
     * Counts logged permission results. The value before the increment is sent, so the first
     * logged result reports 0.
     */
    private int requestCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingLocation) {
            pendingLocation = false;
            ((MainActivity) activity).updateLocationTitle(getLocation(), getLocationKey());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateColumns();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When shown again, the permission is re-checked. When hidden, any settings snackbar is
        // dismissed.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateColumns();
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    void startConnect() {
        // Connect only after the account permission was granted
        if (permissionGranted) {
            super.startConnect();
        }
    }

    /**
     * If the accounts permission is missing, starts a runtime request that is answered in
     * onRequestPermissionsResult. If it is present, opens the connect gate without connecting.
     */
    private void updateColumns() {

        if (!PermissionUtils.hasAccountsPermission(getAppContext())) {
            // Ask for permission to access accounts
            PermissionUtils.requestAccountsPermission(this, MY_PERMISSIONS_REQUEST_ACCOUNT);
        } else {
            permissionGranted = true;
        }
    }

    /**
     * Opens the connect gate and schedules the connect on the fragment's handler; called after a
     * grant from either the permission dialog or the settings screen.
     */
    private void cancelTasks() {
        permissionGranted = true;
        // Connects after 2500 ms with the refresh indicator on, but only if isAdded() still holds at
        // that point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setRefreshing(true);
                    startConnect();
                }
            }
        }, 2500);
    }

    /**
     * The snackbar's action asks for the permission again when blocked is false. When blocked is
     * true, it opens the app settings screen, whose return is handled in onActivityResult.
     */
    private void showMessage(final boolean blocked) {
        snackbar = PermissionUtils.createSettingsSnackbar(
                getActivity().findViewById(android.R.id.content),
                R.string.request_account_permissions,
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!blocked) {
                            PermissionUtils.requestAccountsPermission(GoogleDriveFragment.this, MY_PERMISSIONS_REQUEST_ACCOUNT);
                        } else {
                            PermissionUtils.openAppSettings(GoogleDriveFragment.this, MY_PERMISSIONS_REQUEST_ACCOUNT_DETAILS);
                        }
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The stored permission result uses 1 for granted, 2 for denied but askable again, and 3
        // for blocked.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCOUNT:
                String result = null;

                if (PermissionUtils.verifyPermissionResults(grantResults)) {
                    // Permission has been granted
                    AppLaunchState.setAccountPermissionResult(getContext(), 1);
                    result = "granted";
                    cancelTasks();

                } else if (PermissionUtils.shouldShowAccountsRationale(this)) {
                    // Permission has been denied but not blocked
                    AppLaunchState.setAccountPermissionResult(getContext(), 2);
                    result = "denied";
                    showMessage(false);
                } else {
                    // A repeated blocked result leaves result null, so no event is logged, but the
                    // settings snackbar is still shown.
                    if (AppLaunchState.getAccountPermissionResult(getContext()) != 3) {
                        AppLaunchState.setAccountPermissionResult(getContext(), 3);
                        result = "blocked";
                    }
                    showMessage(true);
                }
                if (result != null) {
                    AnalyticsTracker.getInstance().eventBuilder("permission", "account_permission")
                            .putParam("result", result)
                            .putLongParam("count", requestCount++)
                            .send();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.GOOGLEDRIVE;
    }

    @Override
    protected String getRootTitle() {
        return DriveUtils.getInstance(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);
        getMoreMenu().getMenu().removeItem(R.id.menu_compress);
        getMoreMenu().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the account Intent launched in onResult. RESULT_OK retries the connect.
        // Anything else is treated as a failed result with no message, which shows the default
        // toast and exits the location.
        if (requestCode == REQUEST_GOOGLE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // Ok result was returned. Start connection again
                startConnect();
            } else {
                onResult(false, null);
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_ACCOUNT_DETAILS) {
            String result;
            if (PermissionUtils.hasAccountsPermission(getAppContext())) {
                // Permission granted
                cancelTasks();
                result = "details_granted";
            } else {
                // Permission not granted. Snackbar will be shown again.
                showMessage(true);
                result = "details_denied";
            }
            AnalyticsTracker.getInstance().eventBuilder("permission", "account_permission_app_details")
                    .putParam("result", result)
                    .send();
        }
    }

    @Override
    public void onConnecting() {

    }

    /**
     * Success restores the location. On failure, an Intent result is launched for the account flow
     * and nothing is logged yet. A String result becomes the toast text, and any other result uses
     * the generic connection-failed message before the location is exited.
     */
    @Override
    public void onResult(boolean succeeded, Object result) {
        if (isAdded()) {
            String state;
            if (succeeded) {
                state = "success";
                restoreLocation();
            } else {
                if (result != null && (result instanceof Intent)) {
                    startActivityForResult((Intent) result, REQUEST_GOOGLE_ACCOUNT);
                    state = null;
                } else {
                    state = "failure";
                    String message;
                    if (result instanceof String) {
                        message = (String) result;
                    } else {
                        message = getString(R.string.connection_failed, StorageLocation.GOOGLEDRIVE);
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    exitLocation(true, "on_connect_result");
                }
            }
            if (state != null) {
                AnalyticsTracker.getInstance().eventBuilder("network", "cloud")
                        .putParam("loc", getLocation().getId())
                        .putParam("result", state)
                        .send();
            }
        }
    }

    public void initState() {
        // The path bar title is set at once. The activity title waits for onAttach when getActivity() is
        // null.
        pathBar.setRootTitle(getRootTitle());
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateLocationTitle(getLocation(), getLocationKey());
        } else {
            pendingLocation = true;
        }
    }
}
