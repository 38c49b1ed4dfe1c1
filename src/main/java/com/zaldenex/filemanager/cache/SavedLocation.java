/*
 * Pairs a StorageLocation with an index in a Serializable holder; serializing works only if the
 * StorageLocation value is itself serializable. The constructor accepts a null location, which
 * hasLocation reports.
 */
package com.zaldenex.filemanager.cache;

import com.zaldenex.filemanager.StorageLocation;

import java.io.Serializable;

public class SavedLocation implements Serializable {
    // シリアライズ可能なStorageLocationとindexのペアを表すクラス

    public StorageLocation location;
    public int index;

    public SavedLocation(StorageLocation location, int index) {
        super();
        this.location = location;
        this.index = index;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public int getIndex() {
        return index;
    }

}
