/*
 * Browse fragment for a Yandex location. The root title comes from the RootStorage item info for
 * the key; the connection key is the location's localized name, the same for every key.
 */
package com.zaldenex.filemanager.fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.RootStorage;

public class YandexHandler extends BrowseFragment {
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.YANDEX;
    }

    @Override
    protected String getRootTitle() {
        return RootStorage.getInstance(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    String getConnectionKey() {
        return getString(getLocation().getNameResId());
    }
}
