/*
 * Browses an SFTP location whose profile is chosen by the location key. The profile's stored title
 * is used as the root title. It is a NetworkMonitor listener from onCreate until onDetach, and a
 * network refresh drops the connection and reconnects. A connect result ends the operator's
 * connect state and clears the named network entry on both outcomes, then reports only while the
 * fragment is added.
 */
package com.zaldenex.filemanager.fragment;

import android.os.Bundle;
import android.view.Menu;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SftpFileSystem;
import com.zaldenex.filemanager.network.NetworkMonitor;
import com.vkkarthiapp.filemanager.R;

/**
 * SFTP location. It listens for network changes from onCreate(...) until onDetach().
 */
public class SftpFragment extends FileListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sftp 프로토콜은 네트워크 변경의 영향을 받는다.
        NetworkMonitor.getInstance().addListener(this);
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SFTP;
    }

    @Override
    protected String getRootTitle() {
        // getLocationKey selects the profile in SftpFileSystem's store, and its title is the root
        // title.
        return SftpFileSystem.getProfileStore(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry file) {
        super.updateBottomMenuForSingle(file);

        Menu menu = getMoreMenu().getMenu();
        // Compress and extract are removed from the more menu when one SFTP file is selected.
        menu.removeItem(R.id.menu_compress);
        menu.removeItem(R.id.menu_extract);
    }

    @Override
    public void onResult(boolean success, Object arg) {
        // Sftp 프로토콜은 네트워크 변경의 영향으로 snackbar를 표시하는데,
        // 성공이든 실패든 없애버린다.
        getOperator().finishConnect();
        // named network 등록도 삭제한다.
        NetworkMonitor.getInstance().removeName(getNetworkName());

        if (isAdded()) {
            SftpFileSystem.SftpProfileStore fs = SftpFileSystem.getProfileStore(getAppContext());
            // The result is labelled with the same profile title as the root.
            onConnectResult(success, arg, fs.getItemInfo(getLocationKey()).getTitle());
        }
    }

    // 네트워크 변경이 있은 경우 disconnect 하고 다시 연결 시도한다.
    @Override
    public void onNetworkRefresh() {
        super.onNetworkRefresh();
        // The old session is disconnected before startConnect, so the new attempt runs over the
        // current network.
        getOperator().disconnect();
        startConnect();
    }

    @Override
    public void refresh() {
        // Refresh goes straight to the operator instead of the parent's refresh.
        getOperator().refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NetworkMonitor.getInstance().removeListener(this);
    }
}
