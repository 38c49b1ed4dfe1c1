/*
 * Base class for sources of storage volumes, plus static helpers that pick the provider for a
 * StorageLocation and gather volume lists. Subclasses must supply getItemInfo, getVolumes and
 * releaseItem. getItem and openItem fail an assertion unless overridden, so callers may use them
 * only on providers that override them. getProvider maps FTP, SFTP, SMB and WEBDAV to their
 * stores. The two list helpers concatenate volumes from fixed sets of stores in a fixed order.
 */
package com.zaldenex.filemanager.local;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.listener.FileActionListener;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * 스토리지 구성을 취합한다
 */
public abstract class StorageProvider {
    abstract public VolumeInfo getItemInfo(int index);

    abstract public List<VolumeInfo> getVolumes();

    // 지원하는 하위 클래스만 재정의한다
    public StorageInfo getItem(int index) {
        // Assert.fail throws AssertionFailedError, so the null return is never reached; openItem
        // below fails the same way.
        Assert.fail("NOT REACHABLE");
        return null;
    }

    // 지원하는 하위 클래스만 재정의한다
    public void openItem(int index, StorageInfo storageInfo, FileActionListener listener, boolean showHidden) {
        Assert.fail("NOT REACHABLE");
    }

    abstract public void releaseItem(int index);

    /**
     * Any location other than the four checked returns null, so callers must handle null.
     */
    public static StorageProvider getProvider(Context context, StorageLocation location) {
        if (location == StorageLocation.FTP) {
            return FileLocation.getProfileStore(context);
        } else if (location == StorageLocation.SFTP) {
            return SftpFileSystem.getProfileStore(context);
        } else if (location == StorageLocation.SMB) {
            return SmbFileSystem.getConnectionStore(context);
        } else if (location == StorageLocation.WEBDAV) {
            return WebDavFileSystem.getStore(context);
        }
        return null;
    }

    // 원격 스토리지의 볼륨 목록
    public static List<VolumeInfo> getRemoteStorages(Context context) {
        List<VolumeInfo> list = new ArrayList<>();

        list.addAll(FileLocation.getProfileStore(context).getVolumes());
        list.addAll(SftpFileSystem.getProfileStore(context).getVolumes());
        list.addAll(SmbFileSystem.getConnectionStore(context).getVolumes());
        list.addAll(WebDavFileSystem.getStore(context).getVolumes());
        return list;
    }

    /**
     * Collects volumes in the order DropboxCache, DriveUtils, CloudAccounts, RootStorage,
     * BoxFileHelper, each taken from that helper's singleton for the given context.
     */
    public static List<VolumeInfo> getLocalStorages(Context context) {
        List<VolumeInfo> list = new ArrayList<>();

        list.addAll(DropboxCache.getInstance(context).getVolumes());
        list.addAll(DriveUtils.getInstance(context).getVolumes());
        list.addAll(CloudAccounts.getInstance(context).getVolumes());

        list.addAll(RootStorage.getInstance(context).getVolumes());
        list.addAll(BoxFileHelper.getInstance(context).getVolumes());

        return list;
    }
}
