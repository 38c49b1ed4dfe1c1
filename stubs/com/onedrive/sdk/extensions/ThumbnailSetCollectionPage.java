// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the page of thumbnail sets of an item.
package com.onedrive.sdk.extensions;

import java.util.List;

public class ThumbnailSetCollectionPage {

    private final List<ThumbnailSet> currentPage;

    public ThumbnailSetCollectionPage(List<ThumbnailSet> currentPage) {
        this.currentPage = currentPage;
    }

    public List<ThumbnailSet> getCurrentPage() {
        return currentPage;
    }
}
