/*
 * Wraps a jcifs SmbFile as a FileEntry, reading its URL, host and attributes once in the
 * constructor and serving them from fields afterwards. resolvePath strips the scheme prefix and
 * host from the SMB path to give a slash-rooted path. That path drives getName, getParentPath and
 * ordering, while the full URL is the file id. A file that does not exist gets fixed default
 * attributes instead of being queried. The path-only constructor leaves the file, URL and
 * attributes at Java defaults, and setFile replaces the wrapped file without refreshing any stored
 * attribute.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;

import com.socialnmobile.commons.reporter.CrashReporter;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.File;

public class SmbEntry extends FileEntry {
    private SmbFile file;
    private long lastModified;
    private String displayName;
    private String path;
    private String url;
    private boolean writable;
    private boolean readable;
    private boolean hidden;
    private long size;
    private boolean directory;
    private String host;
    private boolean available;

    /**
     * Each attribute is queried once here, so later changes on the share are not seen by the
     * getters. Any SmbException from these queries propagates and no entry is built.
     */
    public SmbEntry(SmbFileSystem fs, SmbFile file)  throws SmbException {
        super(fs);
        this.file = file;
        this.path = resolvePath(fs, file);
        this.url = file.getURL().toString();
        this.host = file.getURL().getHost();
        this.available = file.exists();
        // Runs before directory and the other attributes are assigned, so anything the MIME lookup
        // reads from this entry besides path and url still holds Java defaults.
        initDisplayName();
        if (available) {
            this.directory = file.isDirectory();
            this.readable = file.canRead();
            this.writable = file.canWrite();
            this.hidden = file.isHidden();
            this.lastModified = file.lastModified();
            this.size = file.length();
        } else {
            // 접근할 수 없는 항목은 기본 속성으로 채운다
            this.directory = false;
            // A missing entry reports readable and writable true but directory false, so
            // countChildren returns -2 for it.
            this.readable = true;
            this.writable = true;
            this.hidden = false;
            this.lastModified = 0;
            this.size = 0;
        }
    }

    // 경로만 설정하고 나머지 속성은 기본값으로 둔다
    public SmbEntry(SmbFileSystem fs, String path) {
        super(fs);
        this.path = path;
    }

    public SmbFile getFile() {
        return file;
    }

    public void setFile(SmbFile file) {
        this.file = file;
    }

    // SMB 파일경로를 file 구조에 맞춰 변환한다
    // SMB 경로는 SMB:// 로 시작하므로 거기에 대응을 해야한다
    private String resolvePath(SmbFileSystem fs, SmbFile file) {
        String urlPath = file.getPath().replace(StorageLocation.SMB.getKey() + "://", "");

        String resolved;
        if (urlPath.isEmpty()) {
            // 루트의 경우
            resolved = File.separator; // "/"
        } else {
            // 서버 처음에 위치한 /를 찾는다.
            int endHostIndex = urlPath.indexOf("/");
            // host만 들어온 경우 보고한다
            if (endHostIndex == -1) {
                CrashReporter.getInstance().setTag("INVALID SMB PATH").build().addDetail((Object) ("PATH:" + file.getPath())).send();
                if (urlPath.equals(fs.getHost())) {
                    return File.separator;
                }
                return PathUtils.normalizePath(urlPath);
            }
            // host 정보를 제외한 path 정리
            String path = urlPath.substring(endHostIndex);
            resolved = PathUtils.normalizePath(path);
        }
        return resolved;
    }

    private void initDisplayName() {
        displayName = FileUtils.resolveMimeType(this, "");
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getFileId() {
        return url;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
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
        return lastModified;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * The cached flag is ignored. Non-directories, including missing entries, return -2, and
     * directories return FileEntry's stored child count.
     */
    @Override
    public int countChildren(boolean cached) {
        if (!isDirectory()) {
            return -2;
        } else {
            return getChildCount();
        }
    }

    @Override
    public boolean canRead() {
        return readable;
    }

    @Override
    public boolean canWrite() {
        return writable;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String getMimeType() {
        return displayName;
    }

    @Override
    public boolean exists() {
        return available;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        return compareToEntry((FileEntry)another);
    }

    /**
     * Orders by case-sensitive lexicographic path comparison. A FileEntry that is not an SmbEntry
     * fails the cast and yields -1, placing this entry first. An argument that is not a FileEntry
     * at all fails the cast in compareTo, and that exception propagates.
     */
    public int compareToEntry(FileEntry another) {
        try {
            return path.compareTo(((SmbEntry)another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }
}
