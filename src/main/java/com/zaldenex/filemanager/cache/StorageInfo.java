/*
 * Plain data holder for one storage volume's attributes, filled through setters or directly by
 * same-package code, since the fields are package-private. Nothing is checked or derived: strings
 * start null, flags false and index 0 until set.
 */
package com.zaldenex.filemanager.cache;

/**
 * 스토리지의 정보를 저장합니다.
 *
 */
public class StorageInfo {

    /**
     * Each string is stored and returned as given; no code here relates path to mountPath or
     * devicePath.
     */
    String label, name, description, path, devicePath, mountPath, fsType;
    /**
     * Independent flags; setting one, such as readOnly, changes none of the others.
     */
    boolean mounted, readOnly, primary, removable;
    /**
     * Defaults to 0 when never set.
     */
    int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public String getMountPath() {
        return mountPath;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isMounted() {
        return mounted;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getFsType() {
        return fsType;
    }

    public void setFsType(String fsType) {
        this.fsType = fsType;
    }

}
