package com.zaldenex.filemanager.local;

/**
 * Kind chosen in the "open as" dialog. Its MIME type replaces the file's own type in the view
 * intent, so the system offers the apps for that kind.
 */
public enum FileType {
    TEXT("text/plain"),
    IMAGE("image/*"),
    AUDIO("audio/*"),
    VIDEO("video/*"),
    OTHER("*/*");

    private final String mimeType;

    FileType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
