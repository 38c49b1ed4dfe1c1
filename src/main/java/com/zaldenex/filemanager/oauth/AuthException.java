/*
 * Checked error carrying a message and, from the three-argument constructor, a numeric code and a
 * description; OAuthDialog passes a WebView error code and the failing URL this way.
 */
package com.zaldenex.filemanager.oauth;

public class AuthException extends Throwable {

    private int errorCode;
    private String errorDescription;

    public AuthException(String detailMessage) {
        super(detailMessage);
    }

    public AuthException(String detailMessage, int errorCode, String errorDescription) {
        super(detailMessage);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;

    }
}
