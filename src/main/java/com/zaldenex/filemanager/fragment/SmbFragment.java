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
    protected String getTitleText() {
        return SmbFileSystem.getInstance(getAppContext()).getServerInfo(getLocationKey()).getTitle();
    }

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    protected void isSpecialFile(FileEntry file) {
        super.isSpecialFile(file);

        Menu menu = getOptionsMenu().getMenu();
        menu.removeItem(R.id.menu_compress);
        menu.removeItem(R.id.menu_extract);
    }

    @Override
    public void onConnect(boolean success, Object arg) {
        // The named network entry is cleared on both outcomes, before the isAdded() check.
        NetworkMonitor.getInstance().removeName(getNetworkName());

        if (isAdded()) {
            SmbFileSystem fs = SmbFileSystem.getInstance(getAppContext());
            onConnectResult(success, arg, fs.getServerInfo(getLocationKey()).getKey());
        }
    }

    @Override
    public void onNetworkRefresh() {
        super.onNetworkRefresh();
        getOperator().disconnect();
        startConnect();
    }

    @Override
    public void onRefresh() {}

    @Override
    public boolean isEditable2() {
        // Editable only when a current file exists and is not the root.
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
