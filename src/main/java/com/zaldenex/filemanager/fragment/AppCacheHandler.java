/*
 * Lists the app cache entries found by the storage analysis for the location named by
 * getLocationKey(). It reads the analyzer through StorageAnalyzer.getInstance. The analyzer is
 * acquired in onAttach and released in onDetach, and it is reset before each refresh so the list
 * reloads from a new analysis. Rows are picked, not opened: a click toggles a row's checked state,
 * and the bottom menu then acts on the checked rows. Copy, cut, rename and more are hidden, and a
 * properties item is enabled only when one entry is selected.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SortOrder;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class AppCacheHandler extends FileListFragment {

    ListView listView2;

    /**
     * Resolves the analyzer on every call through StorageAnalyzer.getInstance instead of keeping
     * it in a field, so onAttach, onDetach and refresh each look it up again from the location
     * key.
     */
    StorageAnalyzer loadAnalysis() {
        return StorageAnalyzer.getInstance(StorageAnalyzer.locationFromKey(getLocationKey()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach and is matched by the release in onDetach, so every attach has
        // one release.
        loadAnalysis().acquire();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loadAnalysis().release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listAdapter.setViewMode(20);

        // Kept so that onItemClick can read and flip the checked state of rows directly.
        listView2 = (ListView) view.findViewById(R.id.list);
    }

    @Override
    protected void setupBottomMenu(View view) {
        super.setupBottomMenu(view);
        bottomMenu.setChildVisibility(R.id.bottom_menu_copy, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_cut, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_rename, View.GONE);
        bottomMenu.setChildVisibility(R.id.bottom_menu_more, View.GONE);
        // The properties item uses the same bottomClick handler as the inherited items.
        bottomMenu.addItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline, bottomClick);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Inverts the clicked row's checked state instead of opening it, which fits
        // shouldOpenOnClick returning false; the checked rows are the selection the bottom menu
        // works on.
        listView2.setItemChecked(position, !listView2.isItemChecked(position));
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
        return StorageLocation.APP_CACHES;
    }

    @Override
    public void onConnecting() {

    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        super.updateBottomMenuForSingle(entry);
        // Properties is enabled only on the single-entry path; updateBottomMenuForFiles turns it
        // off again once the superclass has set up the other items.
        bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    protected void updateBottomMenuForFiles(List<FileEntry> uncheckedEntries) {
        super.updateBottomMenuForFiles(uncheckedEntries);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    protected boolean shouldRecordHistory() {
        return false;
    }

    @Override
    protected boolean showsFolderSizes() {
        return true;
    }

    @Override
    protected boolean keepsColumns() {
        return false;
    }

    @Override
    public boolean shouldOpenOnClick() {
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
    public void onResult(boolean success, Object error) {

    }

    @Override
    public void refresh() {
        // The reset has to come before super.refresh, or the reload would read the previous
        // analysis results again.
        loadAnalysis().reset();
        super.refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The superclass is not called here, so only the refresh menu is inflated.
        inflater.inflate(R.menu.list_refresh, menu);
    }

    @Override
    protected SortOrder createSortOrder(Context context) {
        return SortOrder.getByName("RecursiveDown");
    }
}
