/*
 * Browses an FTP profile through FileListFragment and takes its title from the profile store entry
 * for the location key. It listens to NetworkMonitor from onCreate to onDetach. On a network
 * refresh it drops the current connection and connects again. Each connect result first clears the
 * operator's connect state and the network name, then goes to onConnectResult with the profile
 * title.
 */
package com.zaldenex.filemanager.fragment;

import android.os.Bundle;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileLocation;
import com.zaldenex.filemanager.network.NetworkMonitor;
import com.vkkarthiapp.filemanager.R;

public class FtpFragment extends FileListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for network changes. The matching removeListener call is at the end of onDetach().
        NetworkMonitor.getInstance().addListener(this);
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.FTP;
    }

    @Override
    protected String getRootTitle() {
        return FileLocation.getProfileStore(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    /**
     * Deletes on FTP do not go through the recycle bin.
     */
    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);
        // Compress and extract are removed from the more-menu for a single FTP entry.
        getMoreMenu().getMenu().removeItem(R.id.menu_compress);
        getMoreMenu().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    public void onResult(boolean succeeded, Object result) {
        // Connect bookkeeping is cleared before the isAdded() check, so it runs even when the result
        // itself is ignored.
        getOperator().finishConnect();
        NetworkMonitor.getInstance().removeName(getNetworkName());
        if (isAdded()) {
            onConnectResult(succeeded, result,
                    FileLocation.getProfileStore(getAppContext()).getItemInfo(getLocationKey()).getTitle());
        }
    }

    @Override
    public void refresh() {
        getOperator().refresh();
    }

    @Override
    public void onNetworkRefresh() {
        super.onNetworkRefresh();
        // The connection is dropped before startConnect, so the new connect does not start on top
        // of the old one.
        getOperator().disconnect();
        startConnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NetworkMonitor.getInstance().removeListener(this);
    }
}
