// Stand-in for the vendor's WebDAV client library (com.socialnmobile.dav); not the real library:
// a small WebDAV client over OkHttp 3 (PROPFIND, GET, PUT, DELETE, MKCOL, COPY, MOVE) with HTTP
// basic authentication. Any answer other than 2xx (207 for PROPFIND) is thrown as DavException.
package com.socialnmobile.dav;

import com.socialnmobile.dav.exception.DavException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class DavClient {

    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");
    private static final String PROPFIND_ALLPROP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
    private static final String PROPFIND_PROPS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>"
            + "<D:getlastmodified/><D:lockdiscovery/></D:prop></D:propfind>";

    private final OkHttpClient http;
    private final String authorization;

    DavClient(OkHttpClient http, String username, String password) {
        this.http = http;
        this.authorization = username == null || username.isEmpty() ? null
                : Credentials.basic(username, password == null ? "" : password);
    }

    private Request.Builder request(String url) throws DavException {
        try {
            Request.Builder b = new Request.Builder().url(url);
            if (authorization != null) {
                b.header("Authorization", authorization);
            }
            return b;
        } catch (IllegalArgumentException e) {
            throw new DavException("bad URL: " + url, e);
        }
    }

    /** Runs the request; a non-2xx answer is closed and thrown. The caller closes the answer. */
    private Response execute(Request request) throws DavException {
        Response response;
        try {
            response = http.newCall(request).execute();
        } catch (IOException e) {
            // an IOException that only wraps another error (e.g. from the upload stream) passes
            // that error on as the cause
            Throwable cause = e.getClass() == IOException.class && e.getCause() != null ? e.getCause() : e;
            throw new DavException(request.method() + " " + request.url() + ": " + e, cause);
        }
        if (!response.isSuccessful()) {
            response.close();
            throw new DavException(response.code(), request.method() + " " + request.url() + ": "
                    + response.code() + " " + response.message());
        }
        return response;
    }

    private void executeAndClose(Request request) throws DavException {
        execute(request).close();
    }

    public List<DavResource> propfind(String url, int depth) throws DavException {
        return propfind(url, depth, true);
    }

    /**
     * @param depth   0 (the resource), 1 (and its members) or -1 (infinity)
     * @param allProp ask for all properties; otherwise only the ones DavResource reads
     */
    public List<DavResource> propfind(String url, int depth, boolean allProp) throws DavException {
        Request request = request(url)
                .header("Depth", depth < 0 ? "infinity" : String.valueOf(depth))
                .method("PROPFIND", RequestBody.create(XML, allProp ? PROPFIND_ALLPROP : PROPFIND_PROPS))
                .build();
        try (Response response = execute(request)) {
            ResponseBody body = response.body();
            if (response.code() != 207 || body == null) {
                throw new DavException(response.code(), "PROPFIND " + url + ": no multistatus answer");
            }
            return parseMultistatus(body.byteStream());
        } catch (IOException | XmlPullParserException e) {
            throw new DavException("PROPFIND " + url + ": unreadable answer", e);
        }
    }

    public InputStream get(String url) throws DavException {
        return get(url, null);
    }

    public InputStream get(String url, Map<String, String> headers) throws DavException {
        Request.Builder b = request(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
        }
        Response response = execute(b.build());
        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new DavException(response.code(), "GET " + url + ": no body");
        }
        return body.byteStream();
    }

    /**
     * Uploads {@code data} to {@code url}.
     *
     * @param name      file name, used to choose the content type
     * @param overwrite when false, an existing resource is not replaced (If-None-Match: *)
     * @param length    byte count, or -1 when unknown (chunked upload)
     */
    public void put(String url, final InputStream data, String name, boolean overwrite, final long length)
            throws DavException {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        final MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return length >= 0 ? length : -1;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = Okio.source(data);
                sink.writeAll(source);
            }
        };
        Request.Builder b = request(url).put(body);
        if (!overwrite) {
            b.header("If-None-Match", "*");
        }
        executeAndClose(b.build());
    }

    public void delete(String url) throws DavException {
        executeAndClose(request(url).delete().build());
    }

    public void mkcol(String url) throws DavException {
        executeAndClose(request(url).method("MKCOL", null).build());
    }

    public void copy(String sourceUrl, String destinationUrl, boolean overwrite) throws DavException {
        transfer("COPY", sourceUrl, destinationUrl, overwrite);
    }

    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws DavException {
        transfer("MOVE", sourceUrl, destinationUrl, overwrite);
    }

    private void transfer(String method, String sourceUrl, String destinationUrl, boolean overwrite)
            throws DavException {
        executeAndClose(request(sourceUrl)
                .header("Destination", destinationUrl)
                .header("Overwrite", overwrite ? "T" : "F")
                .method(method, null)
                .build());
    }

    /** Reads a DAV multistatus; only properties of 2xx propstats count. Names are matched locally. */
    static List<DavResource> parseMultistatus(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, null);

        List<DavResource> result = new ArrayList<>();
        Deque<String> path = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        String href = null;
        Map<String, String> props = null;
        boolean collection = false;
        boolean locked = false;
        Map<String, String> stateProps = null;
        boolean stateCollection = false;
        boolean stateLocked = false;
        String status = null;

        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String name = p.getName();
                text.setLength(0);
                if ("response".equals(name)) {
                    href = null;
                    props = new HashMap<>();
                    collection = false;
                    locked = false;
                } else if ("propstat".equals(name)) {
                    stateProps = new HashMap<>();
                    stateCollection = false;
                    stateLocked = false;
                    status = null;
                } else if ("collection".equals(name) && "resourcetype".equals(path.peek())) {
                    stateCollection = true;
                } else if ("activelock".equals(name)) {
                    stateLocked = true;
                }
                path.push(name);
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                String name = path.pop();
                String parent = path.peek();
                if ("href".equals(name) && "response".equals(parent)) {
                    href = text.toString().trim();
                } else if ("status".equals(name) && "propstat".equals(parent)) {
                    status = text.toString().trim();
                } else if ("prop".equals(parent) && stateProps != null) {
                    stateProps.put(name, text.toString().trim());
                } else if ("propstat".equals(name) && props != null && stateProps != null) {
                    if (status == null || status.matches("\\S+\\s+2\\d\\d.*")) {
                        props.putAll(stateProps);
                        collection |= stateCollection;
                        locked |= stateLocked;
                    }
                    stateProps = null;
                } else if ("response".equals(name) && props != null && href != null) {
                    result.add(new DavResource(href, props, collection, locked));
                    props = null;
                }
                text.setLength(0);
            }
        }
        return result;
    }
}
