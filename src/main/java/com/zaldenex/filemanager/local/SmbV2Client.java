/*
 * Reads files from SMB2/3 servers through smbj, opening one Session when first needed from the
 * host and credentials in the file system's SmbSession. The static helpers build credentials and
 * test a logon without keeping the connection. openFile splits the path into a share name and a
 * backslash path, opens the file read-only with shared reading, and wraps it so that closing the
 * stream also closes the remote handle. getSession is synchronized and reconnects when the
 * connection has dropped, so all reads share one session.
 */
package com.zaldenex.filemanager.local;

import android.text.TextUtils;

import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * SMB2/3 client over smbj, for the session the file system logged on with. Paths are
 * "/share/dir/name" under the server of the session.
 */
public class SmbV2Client {

    private SmbFileSystem fs;

    private SMBClient client;

    /**
     * Shared by every openFile call and replaced only when its connection is no longer connected.
     */
    private Session session;

    public SmbV2Client(SmbFileSystem fs) {
        this.fs = fs;
    }

    public static Connection openConnection(SMBClient client, String ip) throws IOException {
        return client.connect(ip);
    }

    /**
     * Empty domain, user and password give anonymous credentials. "?" (jcifs' default domain)
     * gives no domain.
     */
    public static AuthenticationContext createCredentials(String domain, String username, String password) {
        // TextUtils.isEmpty counts null as empty, so three null values also give anonymous
        // credentials.
        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
            return AuthenticationContext.anonymous();
        }
        if ("?".equals(domain)) {
            domain = null;
        }
        // Null user name or password become empty values.
        return new AuthenticationContext(username != null ? username : "",
                password != null ? password.toCharArray() : new char[0], domain);
    }

    /**
     * Logs on to ip with the credentials; a refused logon is thrown as an IOException.
     */
    public static void authenticate(SMBClient client, String ip, AuthenticationContext context) throws IOException {
        try {
            // smbj reports a refused logon as the unchecked SMBRuntimeException; wrapping it lets
            // callers handle one IOException.
            openConnection(client, ip).authenticate(context);
        } catch (SMBRuntimeException e) {
            throw new IOException(e);
        }
    }

    private synchronized Session getSession() throws IOException {
        // The SMBClient is made once and kept; only the connection and session are renewed.
        if (session == null || !session.getConnection().isConnected()) {
            SmbSession s = fs.getSession();
            if (client == null) {
                client = new SMBClient();
            }
            session = openConnection(client, s.host).authenticate(s.context);
        }
        return session;
    }

    public InputStream openFile(FileEntry fe, long skip) throws FileException {
        // "/share/dir/name" → share "share", path "dir\name"
        String path = PathUtils.normalizePath(fe.getPath());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // "/media/pics/a.jpg" gives share "media" and path "pics\a.jpg"; a slash at 0 or none, as
        // in "/media" or "//x", leaves no share or no file and is refused.
        int slash = path.indexOf('/');
        if (slash <= 0) {
            throw new FileException(fe.getPath());
        }
        String shareName = path.substring(0, slash);
        String filePath = path.substring(slash + 1).replace('/', '\\');

        try {
            Share share = getSession().connectShare(shareName);
            if (!(share instanceof DiskShare)) {
                throw new FileException(fe.getPath());
            }
            // Opened for reading only, letting others read it too; FILE_OPEN fails on a missing
            // file instead of creating it.
            File file = ((DiskShare) share).openFile(filePath, EnumSet.of(AccessMask.GENERIC_READ), null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
            InputStream in = new Smb2InputStream(file);
            if (skip > 0) {
                try {
                    in.skip(skip);
                } catch (IOException | SMBRuntimeException e) {
                    try {
                        in.close();
                    } catch (IOException | SMBRuntimeException ignored) {
                    }
                    throw e;
                }
            }
            return in;
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb2 openfile", e);
        } catch (SMBRuntimeException e) {
            // smbj runtime errors carry the entry path in the FileException.
            throw new FileException(fe.getPath(), e);
        }
    }

    /**
     * Closes the remote file handle with the stream.
     */
    static class Smb2InputStream extends WrappedInputStream {
        File file;

        Smb2InputStream(File file) {
            super(file.getInputStream());
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally block closes the remote file even when the wrapped stream fails to
                // close; its SMBRuntimeException is reported as an IOException.
                super.close();
            } finally {
                try {
                    file.close();
                } catch (SMBRuntimeException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
