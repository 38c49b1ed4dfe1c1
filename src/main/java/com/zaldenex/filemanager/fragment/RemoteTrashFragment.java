/*
 * Presents the recycle bin contents through the shared file list screen. The standard copy, cut,
 * rename, more and delete actions are hidden and replaced by restore and permanent delete. Taps
 * only toggle selection, folder sizes and hidden files are shown, history is not recorded, and the
 * sort order is fixed. Before a restore or permanent delete is dispatched, the matching analyzer
 * is marked dirty.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SortOrder;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

/**
 * 휴지통 파일 목록
 */

public class RemoteTrashFragment extends FileListFragment {

    /**
     * A location key of 0 selects the recycle bin analyzer; any other key selects the analyzer for
     * the location mapped from that key.
     */
    StorageAnalyzer initState() {

        return getLocationKey() == 0 ? StorageAnalyzer.getRecycleBinAnalyzer() : StorageAnalyzer.getInstance(StorageAnalyzer.locationFromKey(getLocationKey()));

    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupBottomMenu(View root) {
        // The superclass builds the standard menu first, so the items hidden below already exist;
        // restore and permanent delete are then appended and both go through bottomClick.
        super.setupBottomMenu(root);
        bottomMenu.setChildVisibility(R.id.bottom_menu_copy, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_cut, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_rename, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_more, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_delete, View.GONE);

        // 복원
        bottomMenu.addItem(R.id.bottom_menu_restore, R.string.menu_restore,
                R.drawable.ic_restore, bottomClick);

        // 완전삭제
        bottomMenu.addItem(R.id.bottom_menu_permanently_delete,
                R.string.menu_permanently_delete,
                R.drawable.ic_delete_forever, bottomClick);
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.RECYCLE_BIN;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);
        // Restore and permanent delete are enabled for a single selection and, in the method
        // below, for multiple selections.
        bottomMenu.setGroupEnabled(R.id.bottom_menu_restore, true);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected void updateBottomMenuForFiles(List<FileEntry> checkedFileList) {
        super.updateBottomMenuForFiles(checkedFileList);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_restore, true);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected boolean shouldRecordHistory() {
        return false;
    }

    @Override
    protected boolean shouldOpenOnClick() {
        return false;
    }

    @Override
    protected boolean showsHidden() {
        return true;
    }

    @Override
    protected boolean canEditFiles() {
        return true;
    }

    @Override
    protected boolean keepsColumns() {
        return true;
    }

    @Override
    protected boolean showsFolderSizes() {
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_refresh, menu);
    }

    @Override
    protected SortOrder createSortOrder(Context context) {
        // The sort order is fixed and looked up by name, whatever the context.
        return SortOrder.getByName("DateDownNoSeparate");
    }

    @Override
    public void onResult(boolean removed, Object forRunnable) {

    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Since shouldOpenOnClick is false, a tap only flips the row's checked state.
        getActiveView().setItemChecked(position, !getActiveView().isItemChecked(position));
    }

    @Override
    protected boolean dispatchMenuAction(int id, List<FileEntry> fileList, boolean folderChecked) {
        // For restore and permanent delete, the analyzer from initState is marked dirty before the
        // superclass runs the action; every other id is passed straight through.
        switch (id) {
            case R.id.bottom_menu_restore:
            case R.id.bottom_menu_permanently_delete:
                initState().markDirty();
                break;
        }

        boolean result = super.dispatchMenuAction(id, fileList, folderChecked);

        return result;
    }
}
