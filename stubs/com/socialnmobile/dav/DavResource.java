// Stand-in for the vendor's WebDAV client library (com.socialnmobile.dav); not the real library:
// one resource of a PROPFIND multistatus answer.
package com.socialnmobile.dav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DavResource {

    private final String href;
    private final Map<String, String> props;
    private final boolean collection;
    private final boolean locked;

    /**
     * @param props text of the properties found with a 2xx status, by local name
     */
    DavResource(String href, Map<String, String> props, boolean collection, boolean locked) {
        this.href = href;
        this.props = props;
        this.collection = collection
                || "1".equals(props.get("iscollection")) || "true".equalsIgnoreCase(props.get("iscollection"));
        this.locked = locked;
    }

    public String getHref() {
        return href;
    }

    /** getlastmodified (an HTTP date), or null when absent or unreadable. */
    public Date getLastModified() {
        String s = props.get("getlastmodified");
        if (s == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** getcontentlength, or 0 when absent. */
    public long getContentLength() {
        try {
            String s = props.get("getcontentlength");
            return s == null ? 0L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean isCollection() {
        return collection;
    }

    /** "true" or "false". */
    public String getCollectionFlag() {
        return String.valueOf(collection);
    }

    /** "1" when the lock discovery shows an active lock, else "0". */
    public String getLockedFlag() {
        return locked ? "1" : "0";
    }

    /** The server's "readable" property, or null when the server does not report one. */
    public String getReadableFlag() {
        return props.get("readable");
    }
}
