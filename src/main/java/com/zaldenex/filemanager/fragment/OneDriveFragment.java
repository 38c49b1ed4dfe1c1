/*
 * Browses one OneDrive account, picked by the location key, with the account's title from
 * CloudAccounts as the root title. initState and onAttach share pendingShow, so a title update
 * requested before attachment is applied once the activity arrives. onResult handles the
 * connection outcome: success restores the location, while failure shows a toast and exits. Both
 * outcomes send a network analytics event.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.local.CloudAccounts;
import com.zaldenex.filemanager.local.FileEntry;
import com.vkkarthiapp.filemanager.R;

public class OneDriveFragment extends FileListFragment {


    boolean pendingShow = false;

    /**
     * With no activity yet, the location refresh is deferred through pendingShow until onAttach(Activity)
     * runs.
     */
    public void initState() {
        pathBar.setRootTitle(getRootTitle());
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateLocationTitle(getLocation(), getLocationKey());
        } else {
            pendingShow = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingShow) {
            pendingShow = false;
            ((MainActivity) activity).updateLocationTitle(getLocation(), getLocationKey());
        }
    }

    @Override
    public void onResult(boolean changed, Object hint) {
        // getActivity and getString need an attached fragment, so a detached one ignores the
        // result.
        if (!isAdded()) {
            return;
        }

        String result;
        if (changed) {
            result = "success";
            restoreLocation();
        } else {
            result = "failure";
            // The StorageLocation value itself is the format argument of connection_failed.
            Toast.makeText(getActivity(), getString(R.string.connection_failed, new Object[]{StorageLocation.ONEDRIVE}),
                    Toast.LENGTH_LONG).show();
            exitLocation(true, "on_connect_result");
        }

        AnalyticsTracker.getInstance().eventBuilder("network", "cloud").putParam("loc", getLocation().getKey())
                .putParam("result", result).send();

    }

    @Override
    public void onConnecting() {
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.ONEDRIVE;
    }

    @Override
    protected String getRootTitle() {
        CloudAccounts cloudAccounts = CloudAccounts.getInstance(getAppContext());
        // Looks up the account entry for this fragment's location key.
        return cloudAccounts.getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry f) {
        super.updateBottomMenuForSingle(f);
        // Unlike the library fragments, these items are removed, not hidden.
        getMoreMenu().getMenu().removeItem(R.id.menu_compress);
        getMoreMenu().getMenu().removeItem(R.id.menu_extract);
    }

}
