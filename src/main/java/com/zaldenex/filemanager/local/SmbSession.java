package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.local.SmbFileSystem.SmbVersion;

/**
 * A logged-on SMB session: the protocol version, the credentials of each client and the server
 * host. SMB1 sessions carry only the jcifs credentials; SMB2 sessions also carry the smbj ones.
 */
public class SmbSession {

    SmbVersion version;

    /**
     * The jcifs credentials. SmbV1Client uses them for both versions.
     */
    jcifs.smb.NtlmPasswordAuthentication auth;

    /**
     * The smbj credentials, null for SMB1.
     */
    com.hierynomus.smbj.auth.AuthenticationContext context;

    /**
     * The server host, without scheme or path.
     */
    String host;

    public SmbSession(jcifs.smb.NtlmPasswordAuthentication auth) {
        this.version = SmbVersion.SMB1;
        this.auth = auth;
    }

    public SmbSession(com.hierynomus.smbj.auth.AuthenticationContext context, String host) {
        this.version = SmbVersion.SMB2;
        this.context = context;
        this.host = host;
    }

    /**
     * Takes the server of an "smb://host" URL as the host of this session.
     */
    public void setUrl(String url) {
        String prefix = StorageLocation.SMB.getKey() + "://";
        String h = url.startsWith(prefix) ? url.substring(prefix.length()) : url;
        int slash = h.indexOf('/');
        if (slash >= 0) {
            h = h.substring(0, slash);
        }
        this.host = h;
    }
}
