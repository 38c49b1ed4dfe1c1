/*
 * Browses a Dropbox location through the shared FileListFragment and takes its root title from the
 * DropboxCache entry for the location key. For single entries, compress and extract are removed
 * from the more-menu, and deletes skip the recycle bin. On each resume the operator's helper is
 * told to update. A connect result restores the location on success; on failure it shows a toast
 * and exits the location. It then logs the outcome, but only while the fragment is added.
 */
package com.zaldenex.filemanager.fragment;

import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.DropboxCache;
import com.zaldenex.filemanager.local.FileEntry;
import com.vkkarthiapp.filemanager.R;

public class DropboxFragment extends FileListFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.DROPBOX;
    }

    @Override
    protected String getRootTitle() {
        return DropboxCache.getInstance(getAppContext()).getItemInfo(getLocationKey()).getTitle();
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
    public void onConnecting() {

    }

    @Override
    public void onResume() {
        super.onResume();
        ((DropboxCache) getOperator().getHelper()).update();
    }

    @Override
    public void onResult(boolean succeeded, Object result) {
        // Unless isAdded() is true, the result is ignored entirely, including the analytics event.
        if (isAdded()) {
            String state;
            if (succeeded) {
                state = "success";
                restoreLocation();
            } else {
                state = "failure";
                Toast.makeText(getActivity(),
                        getString(R.string.connection_failed, StorageLocation.DROPBOX),
                        Toast.LENGTH_LONG).show();
                exitLocation(true, "on_connect_result");
            }
            AnalyticsTracker.getInstance().eventBuilder("network", "cloud")
                    .putParam("loc", getLocation().getId())
                    .putParam("result", state)
                    .send();
        }
    }
}
