/*
 * Browses an SMB connection chosen by the location key. The stored connection's title is used as
 * the root title. It is a NetworkMonitor listener from onCreate until onDetach, and a network
 * refresh drops the connection and reconnects. A connect result clears the named network entry and
 * reports with the connection title while the fragment is added. Editing is allowed only below the
 * root.
 */
package com.zaldenex.filemanager.fragment;

import android.os.Bundle;
import android.view.Menu;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SmbFileSystem;
import com.zaldenex.filemanager.network.NetworkMonitor;
import com.vkkarthiapp.filemanager.R;

public class SmbFragment extends FileListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SMB 프로토콜은 네트워크 변경의 영향을 받는다.
        NetworkMonitor.getInstance().addListener(this);
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SMB;
    }

    @Override
    protected String getRootTitle() {
        // getLocationKey selects the entry in SmbFileSystem's connection store.
        return SmbFileSystem.getConnectionStore(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry file) {
        super.updateBottomMenuForSingle(file);

        Menu menu = getMoreMenu().getMenu();
        // Compress and extract are removed from the more menu when one SMB file is selected.
        menu.removeItem(R.id.menu_compress);
        menu.removeItem(R.id.menu_extract);
    }

    @Override
    public void onResult(boolean success, Object arg) {
        // The named network entry is cleared on both outcomes, before the isAdded() check.
        NetworkMonitor.getInstance().removeName(getNetworkName());

        if (isAdded()) {
            SmbFileSystem.SmbConnectionStore fs = SmbFileSystem.getConnectionStore(getAppContext());
            onConnectResult(success, arg, fs.getItemInfo(getLocationKey()).getTitle());
        }
    }

    @Override
    public void onNetworkRefresh() {
        super.onNetworkRefresh();
        // The old session is disconnected before startConnect, so the new attempt uses the current
        // network.
        getOperator().disconnect();
        startConnect();
    }

    @Override
    public void onConnecting() {}

    @Override
    public boolean isEditable2() {
        // Returns false for a null current file or one PathUtils treats as a root; any other file
        // is editable.
        FileEntry entry = getCurrentFile();
        return (entry != null &&  !PathUtils.isRootFile(entry)) ? true : false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with addListener in onCreate(...).
        NetworkMonitor.getInstance().removeListener(this);
    }
}
