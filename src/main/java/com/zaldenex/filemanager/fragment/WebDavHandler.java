/*
 * Browse fragment for a WebDAV location. Both the root title and the connection key are the title
 * of the item stored under the location key, so the two always match.
 */
package com.zaldenex.filemanager.fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.WebDavFileSystem;

public class WebDavHandler extends BrowseFragment {
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.WEBDAV;
    }

    @Override
    protected String getRootTitle() {
        return WebDavFileSystem.getStore(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }

    @Override
    String getConnectionKey() {
        return WebDavFileSystem.getStore(getAppContext()).getItemInfo(getLocationKey()).getTitle();
    }
}
