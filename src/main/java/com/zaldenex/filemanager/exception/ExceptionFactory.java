/*
 * Turns low-level exceptions into FileException subclasses for a given path. Local file errors are
 * sorted by error names found in the message text. Network errors are sorted by exception type, by
 * direct cause or by SMB root cause. Both methods fall back to a plain FileException that has the
 * path as its message and the original exception as its cause.
 */
package com.zaldenex.filemanager.exception;

import jcifs.smb.SmbException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ExceptionFactory {

    public static FileException convertFileException(String path, Exception e) {

        String message = e.getMessage();

        // A null message skips every check. The checks run in order and match substrings, so a
        // message containing both "EACCES" and "EINVAL" gives PermissionDeniedException.
        if (message != null) {

            if (message.contains("ENOSPC")) {
                // no space left on the disk
                return new NoSpaceException(path, e);
            } else if (message.contains("EACCES")) {
                // permission denied
                return new PermissionDeniedException(path, e);
            } else if (message.contains("EINVAL")) {
                // invalid argument
                return new InvalidArgumentException(path, e);
            } else if (message.contains("EFBIG")) {
                // file too large
                return new FileTooLargeException(path, e);
            } else if (message.contains("unsupported feature encryption used")) {
                // encryption not supported
                return new UnsupportedEncryptionException(path, e);
            }
        }

        return new FileException(path, e);

    }

    public static FileException convertNetworkException(String path, Exception e) {

        // Only the direct cause is tested for ConnectException and UnknownHostException; deeper
        // causes are not.
        if (e instanceof SocketTimeoutException) {
            return new NetworkTimeoutException(path, e);
        } else if (e instanceof SocketException) {
            return new NetworkTimeoutException(path, e);
        } else if (e instanceof com.dropbox.core.NetworkIOException) {
            return new NetworkTimeoutException(path, e);
        } else if (e.getCause()  instanceof ConnectException) {
            return new NetworkTimeoutException(path, e);
        } else if (e.getCause() instanceof UnknownHostException) {
            return new NetworkTimeoutException(path, e);
        } else if (e instanceof SmbException) {
            SmbException smbe = (SmbException)e;
            if (smbe.getRootCause() instanceof jcifs.util.transport.TransportException) {
                Throwable cause = smbe.getRootCause();
                // the wrapped cause reports a response timeout
                if (cause.getMessage() != null && cause.getMessage().contains("timedout waiting for response")) {
                    return new NetworkTimeoutException(path, e);
                }
            }
        }

        return new FileException(path, e);
    }
}
