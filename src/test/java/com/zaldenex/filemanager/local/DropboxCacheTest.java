/*
 * Tests the Dropbox store end to end against a fake Dropbox API v2 on MockWebServer, where serve
 * answers every request from the in-memory files map after checking the bearer token against
 * validToken. Each test saves a token through DropboxCache and takes the file system for key 0
 * from FileSystemRegistry. It then connects through TestSupportRemote and checks either what the
 * store did to the map or what it reports back. setUp must run first because it seeds /a.txt,
 * points the API and content URL properties at the server and sets the app key. MockWebServer
 * calls serve on its own threads, so serve takes the map's lock while it reads or changes it.
 */
package com.zaldenex.filemanager.local;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Dropbox (DropboxCache over the Dropbox SDK) against a small Dropbox API v2 made on
 * MockWebServer (JSON shaped as the API documents it), which the store reaches through the
 * dropbox.api.url and dropbox.content.url system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxCacheTest {

    /**
     * An empty array used only as a marker: metadata compares by identity, so an uploaded
     * zero-length file, which is a different array, still reports as a file.
     */
    private static final byte[] FOLDER = new byte[0];

    private Context context;
    private MockWebServer server;
    /** The account's files by path; FOLDER marks a folder. */
    private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
    /**
     * The test thread changes this and the server threads read it, hence volatile; a request whose
     * Authorization header is not "Bearer " plus this value gets 401 invalid_access_token before
     * any route is looked at.
     */
    private volatile String validToken = "tok";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        files.put("/a.txt", "hello dropbox".getBytes(StandardCharsets.UTF_8));
        // Both the API and the content properties lead to this one server, so serve tells requests
        // apart by route path alone.
        server = TestSupportRemote.webServer(this::serve, "dropbox.api.url", "", "dropbox.content.url", "");
        // This is the client_id that the sign-in URL in the refused-token test must carry.
        TestSupportRemote.property("dropbox.client.id", "app-key");
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    /**
     * Fake Dropbox endpoint: token check, then the JSON argument, then a dispatch on route; routes
     * that match nothing fall through to a 404.
     */
    private MockResponse serve(RecordedRequest request) {
        if (!("Bearer " + validToken).equals(request.getHeader("Authorization"))) {
            return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        String route = request.getPath();
        // Download and upload carry their argument in the Dropbox-API-Arg header because the body
        // holds file content; the other routes send it as the JSON body.
        String argText = request.getHeader("Dropbox-API-Arg") != null ? request.getHeader("Dropbox-API-Arg")
                : request.getBody().readUtf8();
        // The literal body null leaves arg null, which only the account route can take, since
        // every later route reads arg.
        JsonObject arg = "null".equals(argText) ? null : JsonParser.parseString(argText).getAsJsonObject();
        synchronized (files) {
            if (route.equals("/2/users/get_current_account")) {
                return json(200, "{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\","
                        + "\"name\":{\"given_name\":\"Alice\",\"surname\":\"Doe\",\"familiar_name\":\"Alice\","
                        + "\"display_name\":\"Alice Doe\",\"abbreviated_name\":\"AD\"},"
                        + "\"email\":\"alice@example.com\",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
                        + "\"referral_link\":\"https://db.tt/ZITNuhtI\",\"is_paired\":false,"
                        + "\"account_type\":{\".tag\":\"basic\"},"
                        + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"3235641\",\"home_namespace_id\":\"3235641\"}}");
            } else if (route.equals("/2/files/list_folder")) {
                String dir = arg.get("path").getAsString();
                StringBuilder entries = new StringBuilder();
                for (String path : files.keySet()) {
                    // Only direct children match: the parent is everything before the last slash,
                    // so "/a.txt" has parent "" and matches a root request for "", while
                    // "/d/up2.txt" has parent "/d" and matches only a request for "/d".
                    if (path.substring(0, path.lastIndexOf('/')).equals(dir)) {
                        entries.append(entries.length() > 0 ? "," : "").append(metadata(path));
                    }
                }
                // has_more is false, so one page carries the whole listing and the cursor is never
                // followed.
                return json(200, "{\"entries\":[" + entries + "],\"cursor\":\"ZtkX9_EHj3x7PMkVuFIhwKYXEpwpLwyxp9vMKomUhllil9q7eWiAu\",\"has_more\":false}");
            }
            // move_v2 names its source as from_path rather than path.
            String path = arg.has("path") ? arg.get("path").getAsString() : arg.get("from_path").getAsString();
            // A missing path gets the API's 409 path/not_found, except for upload and
            // create_folder_v2, which create the path.
            if (!files.containsKey(path) && !route.equals("/2/files/upload") && !route.equals("/2/files/create_folder_v2")) {
                return json(409, "{\"error_summary\":\"path/not_found/.\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            }
            if (route.equals("/2/files/get_metadata")) {
                return json(200, metadata(path));
            } else if (route.equals("/2/files/download")) {
                byte[] data = files.get(path);
                // Only an open-ended range "bytes=N-" is read: for "bytes=5-" on the 13-byte
                // "hello dropbox", from is 5 and the reply is 206 with the last 8 bytes.
                int from = request.getHeader("Range") == null ? 0
                        : Integer.parseInt(request.getHeader("Range").replaceAll("bytes=(\\d+)-", "$1"));
                // The content endpoint returns the file's metadata in the Dropbox-API-Result
                // header, not in the body.
                return new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setHeader("Dropbox-API-Result", metadata(path))
                        .setBody(new Buffer().write(data, from, data.length - from));
            } else if (route.equals("/2/files/upload")) {
                // An upload replaces whatever the path held, the FOLDER marker included.
                files.put(path, request.getBody().readByteArray());
                return json(200, metadata(path));
            } else if (route.equals("/2/files/create_folder_v2")) {
                files.put(path, FOLDER);
                return json(200, "{\"metadata\":" + metadata(path) + "}");
            } else if (route.equals("/2/files/move_v2")) {
                String to = arg.get("to_path").getAsString();
                // The moved value keeps its bytes or its FOLDER marker, so the target reports the
                // same kind of entry.
                files.put(to, files.remove(path));
                return json(200, "{\"metadata\":" + metadata(to) + "}");
            } else if (route.equals("/2/files/delete_v2")) {
                // The reply is built before the removal because metadata reads the entry from the
                // map.
                String answer = "{\"metadata\":" + metadata(path) + "}";
                // Matching on path plus "/" removes the entry and everything under it, while "/d"
                // spares a sibling such as "/dx".
                files.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
                return json(200, answer);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Builds Dropbox file or folder metadata JSON for a path that must be in the map; size is the
     * stored byte count, and the id varies only with the path's length.
     */
    private String metadata(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String common = "\"name\":\"" + name + "\",\"id\":\"id:a4ayc_80_OEAAAAAAAAAX" + path.length()
                + "\",\"path_lower\":\"" + path.toLowerCase() + "\",\"path_display\":\"" + path + "\"";
        if (files.get(path) == FOLDER) {
            return "{\".tag\":\"folder\"," + common + "}";
        }
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":\"2015-05-12T15:50:38Z\","
                + "\"server_modified\":\"2015-05-12T15:50:38Z\",\"rev\":\"a1c10ce0dd78\",\"size\":"
                + files.get(path).length + "}";
    }

    @Test
    public void signedInAccountIsShownAndItsFilesBrowsedAndEdited() throws Exception {
        // The token goes in under key 0 before the registry builds the file system for that key.
        DropboxCache.getInstance(context).saveToken(0, "tok");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.DROPBOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        // the account's name and e-mail address are kept for the cloud list
        List<VolumeInfo> accounts = StorageProvider.getLocalStorages(context);
        // One signed-in account gives exactly one entry; its title comes from display_name and the
        // account name from the email field.
        assertEquals(1, accounts.size());
        assertEquals("Alice Doe", accounts.get(0).getTitle());
        assertEquals("alice@example.com", StorageLocation.getAccountName(context, StorageLocation.DROPBOX, 0));

        TestSupportRemote.assertListedDownloadedAndUploaded(fs, "hello dropbox");
        // The upload helper's file must reach the map unchanged through the upload route.
        assertEquals("hello dropbox", new String(files.get("/up.txt"), StandardCharsets.UTF_8));

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(fs.getEntry("/d").isDirectory());
        // The rename is expected to become a move_v2 from /up.txt to /d/up2.txt.
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertTrue(files.containsKey("/d/up2.txt"));
        assertFalse(files.containsKey("/up.txt"));

        fs.deleteRecursively(fs.getEntry("/d"));
        // Deleting /d also removes /d/up2.txt through the prefix match, leaving only the file
        // seeded in setUp.
        assertEquals(Collections.singleton("/a.txt"), files.keySet());
    }

    @Test
    public void refusedTokenAsksToSignInAgainAndTheNewTokenIsKept() throws Exception {
        // "old" never equals validToken, so every request gets 401 until the sign-in delivers
        // "tok".
        DropboxCache.getInstance(context).saveToken(0, "old");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.DROPBOX, 0);
        // without a screen to sign in on, the connect just fails
        assertFalse(TestSupportRemote.connect(fs).ok);

        // Dropbox sends the browser back with the new token
        TestSupportRemote.connectSigningIn(fs, "https://www.dropbox.com/oauth2/authorize?response_type=token&client_id=app-key",
                "https://localhost/dropbox-auth#access_token=tok&token_type=bearer&uid=12345");
        assertTrue(fs.isConnected());
        // The new token is stored in the DropboxPrefs preferences under token_ plus the key.
        assertEquals("tok", context.getSharedPreferences("DropboxPrefs", 0).getString("token_0", null));
    }

    @Test
    public void removedAccountDisconnectsAndMissingPathsDoNotExist() throws Exception {
        DropboxCache store = DropboxCache.getInstance(context);
        store.saveToken(0, "tok");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.DROPBOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        // 409 path/not_found: an entry that does not exist
        assertFalse(fs.getEntry("/nothing.txt").exists());

        // Releasing key 0 is expected both to drop the account from the volume list and to
        // disconnect the open file system.
        store.releaseItem(0);
        assertTrue(store.getVolumes().isEmpty());
        assertFalse(fs.isConnected());
    }

    @Test
    public void unreachableApiGivesNetworkTimeoutException() throws Exception {
        DropboxCache.getInstance(context).saveToken(0, "tok");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.DROPBOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        // The server goes down only after a good connect, so the listing fails at the network
        // level.
        server.shutdown();
        try {
            fs.listFiles(fs.getEntry("/"));
            fail("listed without a server");
        } catch (NetworkTimeoutException e) {
            // the SDK's network error
        }
    }

    @Test
    public void screenComingBackTakesUpTheTokenStoredMeanwhile() throws Exception {
        DropboxCache store = DropboxCache.getInstance(context);
        store.saveToken(0, "tok");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.DROPBOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);

        // the account was signed in again, with a new token
        store.saveToken(0, "tok2");
        // From here the server accepts only tok2.
        validToken = "tok2";
        // Storing a new token is expected to leave the file system disconnected until update picks
        // the token up.
        assertFalse(fs.isConnected());
        ((DropboxCache) fs.getHelper()).update();
        assertTrue(fs.isConnected());
        // The root holds only the seeded /a.txt.
        assertEquals(1, fs.listFiles(fs.getEntry("/")).size());

        // the account was removed
        store.releaseItem(0);
        ((DropboxCache) fs.getHelper()).update();
        assertFalse(fs.isConnected());
    }
}
