/*
 * Lists the largest folders of one storage from the StorageAnalyzer chosen by the location key,
 * ordered with the named RecursiveDown sort. The analyzer is held from onAttach to onDetach and
 * reset before each inherited refresh. History and open-on-click are off, folder sizes are shown
 * and columns are kept. Paste is disabled and deletes skip the recycle bin.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SortOrder;
import com.vkkarthiapp.filemanager.R;

public class LargeFoldersFragment extends FileListFragment {

    StorageAnalyzer getAnalyzer() {
        return StorageAnalyzer.getInstance(StorageAnalyzer.locationFromKey(getLocationKey()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each acquire here is paired with the release in onDetach().
        getAnalyzer().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getAnalyzer().release();
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    public void onResult(boolean succeeded, Object result) {
        // No operation
    }

    @Override
    public void onConnecting() {
        // No operation
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.LARGE_FOLDERS;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);

        // For a single entry, compress and extract are hidden but left in the more-menu.
        getMoreMenu().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getMoreMenu().getMenu().findItem(R.id.menu_extract).setVisible(false);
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
    protected boolean keepsColumns() {
        return true;
    }

    @Override
    protected boolean showsFolderSizes() {
        return true;
    }

    @Override
    protected boolean canEditFiles() {
        return true;
    }

    @Override
    public void refresh() {
        getAnalyzer().reset();
        super.refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_refresh, menu);
    }

    @Override
    protected SortOrder createSortOrder(Context context) {
        // A fixed named order is returned whatever the context.
        return SortOrder.getByName("RecursiveDown");
    }

    @Override
    public boolean canPaste() {
        return false;
    }
}
