package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.view.Menu;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.local.FileEntry;
import com.vkkarthiapp.filemanager.R;

/**
 * Base for server-backed locations: single selection only, and no compress or extract in the menu.
 */
public abstract class BrowseFragment extends FileListFragment {

    // 연결에 의하여 Title이 변경되는 과정에서 Activity가 없는 경우 조건을 저장해 두는 변수
    // onAttach() 에서 Title을 업데이트하는데 사용한다.
    boolean pendingLoad = false;

    @Override
    public abstract StorageLocation getLocation();

    @Override
    protected abstract String getRootTitle();

    abstract String getConnectionKey();

    @Override
    protected boolean isDeleteRecycleBin() {

        return false;
    }

    // compress, extract 메뉴를 보여주지 않는다.
    @Override
    protected void updateBottomMenuForSingle(FileEntry file) {
        super.updateBottomMenuForSingle(file);

        Menu menu = getMoreMenu().getMenu();
        menu.removeItem(R.id.menu_compress);
        menu.removeItem(R.id.menu_extract);
    }

    @Override
    public void onConnecting() { }

    public void refreshRootTitle() {
        pathBar.setRootTitle(getRootTitle());
        // If getActivity() is null the location title cannot reach MainActivity yet, so pendingLoad defers
        // it and onAttach replays it.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).updateLocationTitle(getLocation(), getLocationKey());
        } else {
            pendingLoad = true;
        }
    }

    @Override
    public void onResult(boolean success, Object arg) {
        if (isAdded()) {
            onConnectResult(success, arg, getConnectionKey());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The flag is cleared before the update, so a deferred title is delivered once per pending
        // request.
        if (pendingLoad){
            pendingLoad = false;
            ((MainActivity)activity).updateLocationTitle(getLocation(), getLocationKey());
        }
    }


}
