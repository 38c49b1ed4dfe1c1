// Stand-in for the OneDrive SDK for Android (onedrive-sdk-android 1.x, not served); not the real
// library: the parent reference of an item.
package com.onedrive.sdk.extensions;

public class ItemReference {

    public String path;
}
