/*
 * Drives RootStorage, the YANDEX location, against an HTTP server that keeps the disk as a map of
 * paths to bytes. setUp seeds /a.txt and starts the server through TestSupportRemote. Each request
 * then goes through serve, which picks a route from the path and the HTTP method. Metadata and
 * change calls return JSON and links (href and method) that point back to the same server, and the
 * client follows them for uploads, downloads and operation status. Tests sign in with a saved
 * token, then browse, edit, delete a folder asynchronously, and check refused tokens and timeouts.
 */
package com.zaldenex.filemanager.local;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Yandex Disk (RootStorage over the REST API v1) against a small Yandex Disk API made on
 * MockWebServer (JSON shaped as the API documents it), reached through the yandex.api.url system
 * property.
 */
@RunWith(RobolectricTestRunner.class)
public class RootStorageTest {

    /**
     * Folders are recognised by identity (==) with this one array, so a real file with no bytes is
     * never taken for a folder.
     */
    private static final byte[] FOLDER = new byte[0];

    private Context context;
    private String base;
    /** The disk's files by path; FOLDER marks a folder. */
    private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
    /**
     * Both fields are shared between the server's thread and the test: hang is set by the test,
     * operationPolls is counted by the server and checked afterwards.
     */
    private volatile boolean hang;
    private volatile int operationPolls;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        files.put("/a.txt", "hello yandex".getBytes(StandardCharsets.UTF_8));
        MockWebServer server = TestSupportRemote.webServer(request -> {
            // With NO_RESPONSE the request is never answered, so the client's read times out.
            if (hang) {
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
            // Requests are served one at a time under the map's lock, since serve changes the map.
            synchronized (files) {
                return serve(request);
            }
        }, "yandex.api.url", "/v1/disk");
        // base is the server's own address; the links handed to the client are built from it.
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private MockResponse serve(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        String path = url.queryParameter("path");
        // The upload and download links are answered before the Authorization check, so the client
        // can follow them without the OAuth header.
        if (route.equals("/upload")) {
            files.put(path, request.getBody().readByteArray());
            return new MockResponse().setResponseCode(201);
        } else if (route.equals("/download")) {
            return new MockResponse().setBody(new Buffer().write(files.get(path)));
        }
        // Every other route needs exactly "OAuth tok", and anything else gets a 401 error body.
        if (!"OAuth tok".equals(request.getHeader("Authorization"))) {
            return json(401, "{\"message\":\"Не авторизован.\",\"description\":\"Unauthorized\",\"error\":\"UnauthorizedError\"}");
        }
        String method = request.getMethod();
        if (route.equals("/v1/disk")) {
            // The disk info carries the user's login and display name, which the first test reads
            // back as "alice" and "Alice".
            return json(200, "{\"total_space\":10737418240,\"used_space\":12,\"user\":{\"country\":\"ru\","
                    + "\"login\":\"alice\",\"display_name\":\"Alice\",\"uid\":\"11153\"}}");
        } else if (route.startsWith("/v1/disk/operations/")) {
            // The first poll reports in-progress and the second success, so a client that waits
            // for the operation polls twice.
            return json(200, ++operationPolls < 2 ? "{\"status\":\"in-progress\"}" : "{\"status\":\"success\"}");
        } else if (route.equals("/v1/disk/resources/upload")) {
            // Upload and download hand back a link to this server's /upload or /download route,
            // with the path encoded again for the query string.
            return json(200, link(base + "/upload?path=" + encode(path), "PUT"));
        } else if (route.equals("/v1/disk/resources/download")) {
            return json(200, link(base + "/download?path=" + encode(path), "GET"));
        } else if (route.equals("/v1/disk/resources/move")) {
            // A move renames the key from "from" to "path" and answers 201 with a link to the new
            // resource.
            files.put(path, files.remove(url.queryParameter("from")));
            return json(201, link(base + "/v1/disk/resources?path=" + encode("disk:" + path), "GET"));
        } else if (route.equals("/v1/disk/resources") && "PUT".equals(method)) {
            files.put(path, FOLDER);
            return json(201, link(base + "/v1/disk/resources?path=" + encode("disk:" + path), "GET"));
        } else if (route.equals("/v1/disk/resources") && "DELETE".equals(method)) {
            // The folder check must come before the removal, which drops the key; matching on path
            // plus "/" removes "/d/x" but not "/dx".
            boolean folder = files.get(path) == FOLDER;
            files.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
            // a folder is deleted by an operation that runs on the server
            return folder ? json(202, link(base + "/v1/disk/operations/d5b0e2a3", "GET"))
                    : new MockResponse().setResponseCode(204);
        } else if (route.equals("/v1/disk/resources")) {
            // Every path except the root must exist, otherwise the answer is a 404.
            if (!path.equals("/") && !files.containsKey(path)) {
                return json(404, "{\"message\":\"Не удалось найти запрошенный ресурс.\","
                        + "\"description\":\"Resource not found.\",\"error\":\"DiskNotFoundError\"}");
            }
            StringBuilder items = new StringBuilder();
            for (String p : files.keySet()) {
                // A key is a child when its text before the last slash equals the folder path,
                // with the root written as ""; "/d/up2.txt" gives "/d", so it lists under "/d".
                if (p.substring(0, p.lastIndexOf('/')).equals(path.equals("/") ? "" : path)) {
                    items.append(items.length() > 0 ? "," : "").append(resource(p));
                }
            }
            String self = path.equals("/") ? "{\"path\":\"disk:/\",\"type\":\"dir\",\"name\":\"disk\"" : resource(path);
            // The closing brace is cut so that more fields can be added; the root's text has none
            // to cut.
            self = self.substring(0, self.length() - (self.endsWith("}") ? 1 : 0));
            // Each item holds one "path" key, so splitting gives one more part than there are
            // items: two items give three parts, so count is 2.
            int count = items.length() == 0 ? 0 : items.toString().split("\"path\"").length - 1;
            // limit=0 asks for the resource's own metadata without the _embedded list of children.
            if ("0".equals(url.queryParameter("limit"))) {
                return json(200, self + "}");
            }
            // All children are returned as one page, with offset 0 and total set to the count.
            return json(200, self + ",\"_embedded\":{\"sort\":\"\",\"path\":\"disk:" + path + "\",\"items\":["
                    + items + "],\"limit\":1000,\"offset\":0,\"total\":" + count + "}}");
        }
        return new MockResponse().setResponseCode(404);
    }

    private String resource(String path) {
        String common = "\"path\":\"disk:" + path + "\",\"name\":\"" + path.substring(path.lastIndexOf('/') + 1)
                + "\",\"created\":\"2014-04-21T14:54:42+04:00\",\"modified\":\"2014-04-22T10:32:49+04:00\"";
        if (files.get(path) == FOLDER) {
            return "{\"type\":\"dir\"," + common + "}";
        }
        // A file's size is its byte length in the map.
        return "{\"type\":\"file\"," + common + ",\"size\":" + files.get(path).length
                + ",\"mime_type\":\"text/plain\",\"md5\":\"4334dc6379c8f95ddf11b9508cfea271\"}";
    }

    private static String link(String href, String method) {
        return "{\"href\":\"" + href + "\",\"method\":\"" + method + "\",\"templated\":false}";
    }

    private static String encode(String s) {
        try {
            // URLEncoder escapes the path, so slashes and spaces survive as one query value; UTF-8
            // is always supported, so the catch cannot be reached.
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private FileSystem connected(String token) {
        // The token is saved for account 0 before the file system is fetched, and the connect must
        // succeed.
        RootStorage.getInstance(context).saveToken(0, token);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.YANDEX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        return fs;
    }

    @Test
    public void signedInDiskIsShownAndItsFilesBrowsedAndEdited() throws Exception {
        FileSystem fs = connected("tok");
        // the user's name and login are kept for the cloud list
        assertEquals("Alice", StorageProvider.getLocalStorages(context).get(0).getTitle());
        assertEquals("alice", StorageLocation.getAccountName(context, StorageLocation.YANDEX, 0));

        // The shared helper lists the disk, downloads a.txt, and uploads its text as up.txt, which
        // then shows up in the map.
        TestSupportRemote.assertListedDownloadedAndUploaded(fs, "hello yandex");
        assertEquals("hello yandex", new String(files.get("/up.txt"), StandardCharsets.UTF_8));

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(fs.getEntry("/d").isDirectory());
        // Moving into another folder goes through the move route, which rekeys the entry.
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertTrue(files.containsKey("/d/up2.txt"));
        assertFalse(files.containsKey("/up.txt"));

        // the folder's delete runs as an operation, asked after until it succeeds
        fs.deleteRecursively(fs.getEntry("/d"));
        // Two polls show that the delete waited for the operation to report success.
        assertEquals(2, operationPolls);
        assertEquals(java.util.Collections.singleton("/a.txt"), files.keySet());
    }

    @Test
    public void refusedTokenFailsTheConnectAndItsRequestsAreDenied() throws Exception {
        RootStorage.getInstance(context).saveToken(0, "expired");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.YANDEX, 0);
        // The server refuses "expired" with a 401, so connecting fails and the file system stays
        // disconnected.
        assertFalse(TestSupportRemote.connect(fs).ok);
        assertFalse(fs.isConnected());

        FileSystem ok = connected("tok");
        // A 404 for a missing path gives an entry that does not exist rather than an exception.
        assertFalse(ok.getEntry("/nothing.txt").exists());
        // the token is revoked meanwhile
        ((RootStorage) ok.getHelper()).setToken("revoked");
        try {
            ok.listFiles(ok.getEntry("/"));
            fail("listed with a refused token");
        } catch (PermissionDeniedException e) {
            // 401
        }
    }

    @Test
    public void unansweredRequestTimesOutAsNetworkTimeoutException() throws Exception {
        FileSystem fs = connected("tok");
        // From here on every request goes unanswered, so the metadata call ends in
        // NetworkTimeoutException.
        hang = true;
        try {
            fs.getEntry("/a.txt");
            fail("an answer without a server answer");
        } catch (NetworkTimeoutException e) {
            // the read timed out
        }
    }
}
