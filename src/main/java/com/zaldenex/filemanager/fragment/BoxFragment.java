/*
 * Browse screen for the BOX location: the root title comes from BoxFileHelper's item info for this
 * location key, and the connection key is the location's display-name string.
 */
package com.zaldenex.filemanager.fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.BoxFileHelper;

public class BoxFragment extends BrowseFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.BOX;
    }

    @Override
    protected String getRootTitle() {
        return BoxFileHelper.getInstance(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    String getConnectionKey() {
        return getString(getLocation().getNameResId());
    }

}
