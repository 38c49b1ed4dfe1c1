package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SMB1 client over jcifs. Paths are "/share/dir/name" under the server of the session; "/" is
 * the server itself, whose children are the shares.
 */
public class SmbV1Client {

    private SmbFileSystem fs;

    private NtlmPasswordAuthentication auth;

    private String host;

    public SmbV1Client(SmbFileSystem fs) {
        this.fs = fs;
    }

    /**
     * Takes the credentials and server that the following calls use.
     */
    public void login(NtlmPasswordAuthentication auth, String host) {
        this.auth = auth;
        this.host = host;
    }

    // smb://host/path 형식의 URL을 만든다
    private String toUrl(String path) {
        return StorageLocation.SMB.getKey() + "://" + host + PathUtils.normalizePath(path);
    }

    // jcifs 는 폴더 URL 이 / 로 끝나야 목록을 읽을 수 있다
    private static String toDirectoryUrl(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public SmbFile getFile(String path) throws MalformedURLException {
        return new SmbFile(toUrl(path), auth);
    }

    /**
     * The jcifs handle of an entry, with a trailing "/" for a directory. The handle an SmbEntry
     * already holds is reused unless refresh is set; a new handle is stored in the entry.
     */
    public SmbFile getFile(FileEntry fe, boolean refresh) throws MalformedURLException, SmbException {
        // Write targets pass refresh=true, so they get a handle built from the entry's current
        // path and folder flag rather than one kept from earlier.
        if (!refresh && fe instanceof SmbEntry && ((SmbEntry) fe).getFile() != null) {
            return ((SmbEntry) fe).getFile();
        }
        String url = toUrl(fe.getPath());
        if (fe.isDirectory()) {
            url = toDirectoryUrl(url);
        }
        SmbFile file = new SmbFile(url, auth);
        if (fe instanceof SmbEntry) {
            ((SmbEntry) fe).setFile(file);
        }
        return file;
    }

    public SmbEntry getFileInfo(String path) throws FileException {
        try {
            SmbFile file = getFile(path);
            // exists and isDirectory ask the server; only an existing folder is rebuilt with a
            // trailing "/", so the SmbEntry can list it, and a path that doesn't exist still gives
            // an entry.
            if (!file.getPath().endsWith("/") && file.exists() && file.isDirectory()) {
                file = new SmbFile(toDirectoryUrl(file.getPath()), auth);
            }
            return new SmbEntry(fs, file);
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb getfileinfo", e);
        }
    }

    public List<FileEntry> listChildren(FileEntry fe) throws FileException {
        List<FileEntry> list = new ArrayList<FileEntry>();
        try {
            SmbFile dir = getFile(fe, false);
            // A handle kept in an SmbEntry may lack the trailing "/", and jcifs needs it to list,
            // so the handle is rebuilt.
            if (!dir.getPath().endsWith("/")) {
                dir = new SmbFile(toDirectoryUrl(dir.getPath()), auth);
            }
            for (SmbFile child : dir.listFiles()) {
                list.add(new SmbEntry(fs, child));
            }
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb listfiles", e);
        }
        return list;
    }

    public InputStream openFile(FileEntry fe, long skip) throws FileException {
        String url;
        try {
            url = getFile(fe, false).getPath();
        } catch (IOException e) {
            throw new FileException(e);
        }
        // The stream is opened from the URL string with the session credentials, not from the
        // SmbFile handle.
        InputStream in = SmbFileSystem.SmbInputStream.open(url, auth);
        if (skip > 0) {
            try {
                in.skip(skip);
            } catch (IOException e) {
                // On a failed skip the stream is closed before the error is thrown, so the caller
                // never gets a half-positioned stream.
                try {
                    in.close();
                } catch (IOException e1) {
                    // ignore
                }
                throw ExceptionFactory.convertNetworkException("smb openfile", e);
            }
        }
        return in;
    }

    public OutputStream openOutputStream(FileEntry fe) throws IOException {
        return new SmbFileOutputStream(getFile(fe, true));
    }

    /**
     * Server-side copy.
     */
    public void copyFile(FileEntry src, FileEntry dst) throws FileException {
        try {
            SmbFile to = getFile(dst, true);
            if (src.isDirectory()) {
                // The source decides: copying a folder needs a folder URL at the destination even
                // when the destination entry isn't marked as a folder.
                to = new SmbFile(toDirectoryUrl(to.getPath()), auth);
            }
            getFile(src, false).copyTo(to);
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb copyfile", e);
        }
    }

    /**
     * Server-side rename (move) of a file or folder.
     */
    public void renameFile(FileEntry src, FileEntry dst) throws FileException {
        try {
            // The source handle may be the kept one; the destination is always newly built.
            getFile(src, false).renameTo(getFile(dst, true));
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb rename", e);
        }
    }
}
