/*
 * Represents an FTP server entry built from an Apache Commons Net FTPFile listing record plus its
 * full path. Without a record only "/" exists. Symbolic links are resolved at construction, using
 * the client to test whether the target is a directory. The MIME type is computed once after that,
 * and identity and ordering use the path.
 */
package com.zaldenex.filemanager.local;

import java.io.IOException;

public class FtpFile extends FileEntry {

    private org.apache.commons.net.ftp.FTPFile ftpFile;
    private String path;
    private Long modifiedTime;
    private String mimeType;
    private boolean symlink;

    public FtpFile(FileLocation location, String path) {
        this(location, null, null, path);
    }

    public FtpFile(FileLocation location, org.apache.commons.net.ftp.FTPClient ftpClient, org.apache.commons.net.ftp.FTPFile ftpFile, String path) {
        super(location);
        this.ftpFile = ftpFile;
        this.path = path;
        // resolveLink must run before loadMimeType, because resolveMimeType checks isDirectory and
        // a link to a directory must already carry the directory type.
        if (ftpFile != null && ftpFile.isSymbolicLink()) {
            symlink = true;
            resolveLink(ftpClient, ftpFile, PathUtils.getParentPath(path));
        }
        loadMimeType();
    }

    // 심볼릭 링크가 디렉토리를 가리키면 디렉토리 타입으로 설정한다.
    private void resolveLink(org.apache.commons.net.ftp.FTPClient ftpClient, org.apache.commons.net.ftp.FTPFile ftpFile, String dirStr) {
        String linkStr = ftpFile.getLink();

        // A trailing slash marks a directory without a server call. Type 1 is the FTPFile
        // directory type, so isDirectory then reports true.
        if (linkStr.endsWith("/")) {
            ftpFile.setType(1);
        } else {
            try {
                // A successful working-directory change means the target is a directory, and the
                // client stays in that directory afterwards. Relative targets are joined to the
                // link's parent directory.
                if (linkStr.startsWith("/")) {
                    if (ftpClient.changeWorkingDirectory(linkStr)) {
                        ftpFile.setType(1);
                    }
                } else {
                    if (ftpClient.changeWorkingDirectory(PathUtils.joinPath(dirStr, linkStr))) {
                        ftpFile.setType(1);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void loadMimeType() {
        // An empty string is the default when the extension is missing or unknown.
        mimeType = FileUtils.resolveMimeType(this, "");
    }


    @Override
    public boolean isDirectory() {
        return "/".equals(path) || (ftpFile != null && ftpFile.isDirectory());
    }

    @Override
    public String getFileId() {
        return this.path;
    }

    @Override
    public String getName() {
        // Listing names are trimmed of surrounding whitespace.
        return ftpFile != null ? ftpFile.getName().trim() : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public Long getLastModified() {
        if (modifiedTime == null) {
            this.modifiedTime = ftpFile != null && ftpFile.getTimestamp() != null ? ftpFile.getTimestamp().getTimeInMillis() : null;
        }
        return this.modifiedTime;
    }

    @Override
    public long getSize() {
        return ftpFile != null ? ftpFile.getSize() : 0;
    }

    @Override
    public int countChildren(boolean ignoreRecycle) {
        if (!isDirectory()) {
            // Non-directories report -2 instead of a child count.
            return -2;
        }
        return getChildCount();
    }

    @Override
    public boolean isHidden() {
        // Hidden is decided by the name alone: a leading dot.
        return getName().startsWith(".");
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    // 사용자 읽기 권한
    @Override
    public boolean canRead() {
        // Without a listing record both permission checks return false.
        return ftpFile != null ? ftpFile.hasPermission(0, 0) : false;
    }

    // 사용자 쓰기 권한
    @Override
    public boolean canWrite() {
        return ftpFile != null ? ftpFile.hasPermission(0, 1) : false;
    }

    @Override
    public boolean exists() {
        // Existence only reflects whether a listing record was supplied; the server is not asked
        // again.
        return "/".equals(path) || ftpFile != null;
    }

    @Override
    public boolean isSymbolicLink() {
        return this.symlink;
    }

    @Override
    public int compareTo(Object another) {
        return compareByPath((FileEntry) another);
    }


    public int compareByPath(FileEntry another) {
        try {
            // Plain lexicographic path order; a non-FtpFile argument gives -1.
            return this.path.compareTo(((FtpFile) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }
}
