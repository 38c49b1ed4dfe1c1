/*
 * Groups a storage location, its integer index, a title, a path and an extra string, all fixed by
 * the constructor; only getters are offered, though same-package code can still write the
 * package-private fields.
 */
package com.zaldenex.filemanager.cache;

import com.zaldenex.filemanager.StorageLocation;

public class VolumeInfo {

    String title;
    String path;
    String extra;
    StorageLocation type;
    int index;

    public VolumeInfo(StorageLocation type, int index, String title, String path, String extra) {
        this.type = type;
        this.index = index;
        this.title = title;
        this.path = path;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
    
    public StorageLocation getType() {
        return type;
    }
    
    public int getIndex() {
        return index;
    }
    
    public String getExtra() {
        return extra;
    }
}
