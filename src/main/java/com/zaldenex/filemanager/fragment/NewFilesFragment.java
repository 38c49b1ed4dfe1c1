/*
 * Lists the NEW_FILES location read-only: it offers only a refresh menu, turns off editing,
 * open-on-click and pasting, and always sorts with the "DateDown" order. Deletes use the recycle
 * bin. For a single selection, compress and extract stay in the menu but are hidden.
 */
package com.zaldenex.filemanager.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.SortOrder;
import com.vkkarthiapp.filemanager.R;

public class NewFilesFragment extends FileListFragment {

    @Override
    public void onResult(boolean changed, Object hint) {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry f) {
        super.updateBottomMenuForSingle(f);
        getMoreMenu().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getMoreMenu().getMenu().findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }

    @Override
    public boolean isEditable2() {
        return false;
    }

    @Override
    protected boolean shouldOpenOnClick() {
        return false;
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inf) {
        inf.inflate(R.menu.list_refresh, m);
    }

    @Override
    public StorageLocation getLocation() {
        // Fixed location, so no "location" argument is read.
        return StorageLocation.NEW_FILES;
    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    protected SortOrder createSortOrder(Context context) {
        // Ignores the context and any saved sort setting.
        return SortOrder.getByName("DateDown");
    }

}
