/*
 * Lists the largest files of one storage, taken from the StorageAnalyzer picked by the location
 * key and sorted with the named SizeDown order. It holds the analyzer between onAttach and
 * onDetach, resets it before each inherited refresh, and offers the refresh menu. Visits are kept
 * out of history, a tap does not open the file, paste is disabled and deletes skip the recycle
 * bin. The bottom menu hides rename and more and adds a properties item. The single-entry menu
 * update enables that item, and the multi-file update disables it.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SortOrder;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class LargeFilesFragment extends FileListFragment {

    StorageAnalyzer getAnalyzer() {
        // The analyzer is chosen by location key. Each acquire in onAttach is paired with a
        // release in onDetach().
        return StorageAnalyzer.getInstance(StorageAnalyzer.locationFromKey(getLocationKey()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getAnalyzer().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getAnalyzer().release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomMenu.setChildVisibility(R.id.bottom_menu_rename, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_more, View.GONE);

        // Properties uses the inherited bottomClick handler, the same handler passed in for the
        // other bottom items.
        bottomMenu.addItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline, bottomClick);
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.LARGE_FILES;
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);

        bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    protected void updateBottomMenuForFiles(List<FileEntry> files) {
        super.updateBottomMenuForFiles(files);

        bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, false);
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
    protected boolean showsFolderSizes() {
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
    public void refresh() {
        // The analyzer is reset before super.refresh runs, so the refresh starts from a cleared
        // analyzer.
        getAnalyzer().reset();
        super.refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_refresh, menu);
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
    protected SortOrder createSortOrder(Context context) {
        // A fixed named order is returned; the context argument is not used.
        return SortOrder.getByName("SizeDown");
    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }
}
