// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the thumbnails of an item in one set.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {

    public Thumbnail medium;
}
