package com.zaldenex.filemanager.local;

import android.net.Uri;

import com.socialnmobile.commons.reporter.CrashReporter;

public class OneDriveFileInfo extends FileEntry {
    private com.onedrive.sdk.d.ag item;
    private String path;

    @Override
    public int compareTo(Object rhs) {
        return compareItemName((FileEntry) rhs);
    }

    public OneDriveFileInfo(CloudAccounts accounts, com.onedrive.sdk.d.ag item) {
        super(accounts);
        this.item = item;
        if (this.item.d == null && item.c.equals("root")) {
            path = "/";
        } else if (this.item.d != null && this.item.d.b != null) {
            if (this.item.d.b.startsWith("/drive/root:")) {
                path = Uri.decode(this.item.d.b.substring("/drive/root:".length())) + "/" + this.item.c;
            } else if (this.item.d.b.startsWith("/drives")) {
                int index = this.item.d.b.indexOf(":");
                String driveid = this.item.d.b.substring(0, index);
                String prefix = accounts.getDrivePath(driveid);
                path = prefix + this.item.d.b.substring(index + 1) + "/" + this.item.c;
            } else {
                CrashReporter.getInstance().urgent().event("OneDrive Invalid parent path").extra(this.item.d.b).send();
                path = "/" + this.item.c;
            }
        } else {
            path = "/" + this.item.c;
        }
    }

    public OneDriveFileInfo(CloudAccounts accounts, String path) {
        super(accounts);
        this.item = null;
        this.path = path;
    }

    public com.onedrive.sdk.d.ag getItem() {
        return item;
    }

    @Override
    public boolean isDirectory() {
        boolean result = false;
        if (item != null) {
            if (item.h != null || item.k != null) {
                result = true;
            } else if (item.g == null && item.j != null
                    && (item.j.h != null || item.j.k != null)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public String getId() {
        return item != null ? item.a : path;
    }

    @Override
    public String getName() {
        return item != null ? item.c : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public Long getLastModified() {
        if (item != null && item.b != null) {
            return item.b.getTime().getTime();
        } else {
            return Long.valueOf(0);
        }
    }

    @Override
    public long getSize() {
        long size = 0;
        if (item == null) {
            size = 0;
        } else if (item.e == null) {
            String r = "";
            if (item.a() != null) {
                r = item.a().toString();
            }
            CrashReporter.getInstance().event("OneDriveFileInfo size == null").extra("DIR:" + isDirectory() + ":EXIST:" + isFile() + ":RAW:" + r).send();
            size = 0;
        } else {
            size = item.e;
        }
        return size;
    }

    @Override
    public int getFlags(boolean canTry) {
        if (item != null) {
            if (item.h != null) {
                return item.h.a;
            } else if (item.j != null && item.j.h != null) {
                return item.j.h.a;
            }
        }
        return -2;
    }

    @Override
    public boolean exists() {
        return item == null ? false : true;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getMimeType() {
        if (item != null && item.g != null) {
            return item.g.a;
        } else {
            return "";
        }
    }

    @Override
    public boolean isFile() {
        return item != null && item.f == null;
    }

    public int compareItemName(FileEntry rhs) {
        try {
            return item.a.compareTo(((OneDriveFileInfo) rhs).item.a);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public boolean hasParentReference() {
        return item.j != null;
    }

    private boolean hasThumbnailUrl() {
        if (item != null
                && item.o != null
                && item.o.b() != null
                && !item.o.b().isEmpty()
                && ((com.onedrive.sdk.d.ax) (item.o.b().get(0))).a != null
                && ((com.onedrive.sdk.d.ax) (item.o.b().get(0))).a.a != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getThumbnailUrl() {
        if (hasThumbnailUrl()) {
            return ((com.onedrive.sdk.d.ax) (item.o.b().get(0))).a.a;
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return item != null ? item.hashCode() : path.hashCode();
    }
}
