/*
 * Splits a URI into storage location, integer index and path: the scheme is looked up as a
 * StorageLocation id, the host must parse as a decimal integer, and the path is kept as given. For
 * host "3" and path "/a/b" this gives index 3 and path "/a/b"; a missing or non-numeric host makes
 * Integer.parseInt throw NumberFormatException.
 */
package com.zaldenex.filemanager.cache;

import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;

public class FileLocation {

    StorageLocation type;
    int index;
    String path;

    public static FileLocation parse(Uri uri) {
        StorageLocation type = StorageLocation.fromId(uri.getScheme());
        int index = Integer.parseInt(uri.getHost());
        String path = uri.getPath();
        return new FileLocation(type, index, path);
    }

    public FileLocation(StorageLocation type, int index, String path) {
        this.type = type;
        this.index = index;
        this.path = path;
    }

    public StorageLocation getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

}
