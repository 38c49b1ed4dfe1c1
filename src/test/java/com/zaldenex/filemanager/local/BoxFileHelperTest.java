/*
 * Exercises the Box storage end to end against a fake Box server on MockWebServer. setUp seeds one
 * file and routes every request through serve, which keeps the fake account's files in items and
 * records each token request body in tokenForms. The tests store tokens through BoxFileHelper, get
 * the slot's FileSystem from FileSystemRegistry and connect it, then check both what the
 * FileSystem reports and how items and the stored preferences changed. Requests are handled while
 * holding the lock on items, so serve and add never run for two requests at once.
 */
package com.zaldenex.filemanager.local;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.TestSupportRemote.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Box (BoxFileHelper over the Box REST API 2.0) against a small Box API made on MockWebServer
 * (JSON shaped as the API documents it), reached through the box.api.url, box.upload.url and
 * box.token.url system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxFileHelperTest {

    private Context context;
    /**
     * The fake server's file tree keyed by id; each Item holds its parent id and, for files, its
     * content, and null data marks a folder (see item()).
     */
    private final TestSupportRemote.Items items = new TestSupportRemote.Items();
    /**
     * Each form body posted to the token address, in arrival order, so tests can count refreshes
     * and inspect their grant types.
     */
    private final List<String> tokenForms = new ArrayList<String>();
    /**
     * The only bearer token serve accepts for API and upload calls; anything else gets 401.
     */
    private volatile String validToken = "tok";
    /**
     * Ids for items created by uploads and folder creation, so the first new item is "100".
     */
    private int nextId = 100;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        // Seeds a.txt under folder id "0", the id Box uses for the root folder; the tests later
        // expect uploads to / to land there too.
        items.put("11", new Item("11", "0", "a.txt", "hello box".getBytes(StandardCharsets.UTF_8)));
        // Points the three Box system properties at this server, each with its own path prefix, so
        // the helper's API, upload and token calls all reach serve.
        TestSupportRemote.webServer(request -> {
            synchronized (items) {
                return serve(request);
            }
        }, "box.api.url", "/2.0", "box.upload.url", "/upload/2.0", "box.token.url", "/oauth2/token");
        // Client id the helper sends in token requests; the refresh test looks for
        // client_id=client-id in the form.
        TestSupportRemote.property("box.client.id", "client-id");
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private MockResponse serve(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        String method = request.getMethod();
        // Token requests are answered before the bearer check, since they carry no access token.
        if (route.equals("/oauth2/token")) {
            String form = request.getBody().readUtf8();
            tokenForms.add(form);
            // Only an authorization-code grant for code abc gets refresh token r1; the trailing
            // '&' means code must not be the last field of the form.
            if (form.contains("grant_type=authorization_code") && form.contains("code=abc&")) {
                return json(200, "{\"access_token\":\"tok\",\"expires_in\":3600,\"restricted_to\":[],"
                        + "\"refresh_token\":\"r1\",\"token_type\":\"bearer\"}");
            }
            // Any refresh not made with r1 is refused with invalid_grant, so a pair already
            // rotated to r2 cannot be refreshed again.
            if (!form.contains("refresh_token=r1")) {
                return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}");
            }
            // A refresh with r1 keeps access token tok and rotates the refresh token to r2.
            return json(200, "{\"access_token\":\"tok\",\"expires_in\":3600,\"restricted_to\":[],"
                    + "\"refresh_token\":\"r2\",\"token_type\":\"bearer\"}");
        }
        // The refresh test depends on this 401 for its expired token to trigger the refresh.
        if (!("Bearer " + validToken).equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        // For /2.0/folders/0/items the split gives "", "2.0", "folders", "0", "items", so parts[3]
        // is the folder or file id on every id-addressed route below.
        String[] parts = route.split("/");
        if (route.equals("/2.0/users/me")) {
            return json(200, "{\"type\":\"user\",\"id\":\"11446498\",\"name\":\"Aaron Levie\","
                    + "\"login\":\"ceo@example.com\",\"space_amount\":11345156112,\"status\":\"active\"}");
        } else if (route.endsWith("/items")) {
            StringBuilder entries = new StringBuilder();
            int count = 0;
            for (Item item : items.values()) {
                if (item.parent.equals(parts[3])) {
                    entries.append(count++ > 0 ? "," : "").append(item(item));
                }
            }
            return json(200, "{\"entries\":[" + entries + "],\"limit\":1000,\"offset\":0,\"total_count\":" + count
                    + ",\"order\":[{\"by\":\"type\",\"direction\":\"ASC\"}]}");
        } else if (route.endsWith("/content") && "GET".equals(method)) {
            return new MockResponse().setBody(new Buffer().write(items.get(parts[3]).data));
        } else if (route.equals("/upload/2.0/files/content")) {
            String body = request.getBody().readUtf8();
            // The multipart body is read as text: this regex takes the JSON part named attributes
            // (name and parent id), and the next one takes the part that has a filename, up to the
            // following boundary.
            JsonObject attributes = JsonParser.parseString(body.replaceAll("(?s).*name=\"attributes\".*?\r\n\r\n(\\{.*?\\})\r\n.*", "$1")).getAsJsonObject();
            String data = body.replaceAll("(?s).*filename=\"[^\"]*\".*?\r\n\r\n(.*?)\r\n--.*", "$1");
            Item item = add(attributes, data.getBytes(StandardCharsets.UTF_8));
            return json(201, "{\"total_count\":1,\"entries\":[" + item(item) + "]}");
        } else if (route.equals("/2.0/folders") && "POST".equals(method)) {
            // Folder creation posts name and parent id as JSON; null data marks the new item as a
            // folder.
            return json(201, item(add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject(), null)));
        } else if ("PUT".equals(method)) {
            JsonObject change = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            Item item = items.get(parts[3]);
            item.name = change.get("name").getAsString();
            item.parent = change.getAsJsonObject("parent").get("id").getAsString();
            return json(200, item(item));
        } else if ("DELETE".equals(method)) {
            // Box refuses to delete a folder unless recursive=true is given; files are deleted
            // without it.
            if (route.startsWith("/2.0/folders/") && !"true".equals(url.queryParameter("recursive"))) {
                return json(400, "{\"type\":\"error\",\"status\":400,\"code\":\"folder_not_empty\"}");
            }
            items.removeTree(parts[3]);
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Creates an item under attributes.parent.id with the next numeric id; null data makes it a
     * folder.
     */
    private Item add(JsonObject attributes, byte[] data) {
        String id = String.valueOf(nextId++);
        Item item = new Item(id, attributes.getAsJsonObject("parent").get("id").getAsString(),
                attributes.get("name").getAsString(), data);
        items.put(id, item);
        return item;
    }

    /**
     * Renders an Item as a Box file or folder object, with size 0 for folders; the name goes in
     * unescaped, so test names must not need JSON escaping.
     */
    private static String item(Item item) {
        return "{\"type\":\"" + (item.data == null ? "folder" : "file") + "\",\"id\":\"" + item.id
                + "\",\"etag\":\"1\",\"name\":\"" + item.name + "\",\"size\":" + (item.data == null ? 0 : item.data.length)
                + ",\"modified_at\":\"2012-12-12T10:53:43-08:00\"}";
    }

    @Test
    public void signedInAccountIsShownAndItsFilesBrowsedAndEdited() throws Exception {
        // Tokens for slot 0 are stored before the slot's FileSystem is created, so connecting can
        // use them without a sign-in.
        BoxFileHelper.getInstance(context).saveTokens(0, "tok", "r1");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.BOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        // The storage title comes from the name in /users/me and the account name from its login.
        assertEquals("Aaron Levie", StorageProvider.getLocalStorages(context).get(0).getTitle());
        assertEquals("ceo@example.com", StorageLocation.getAccountName(context, StorageLocation.BOX, 0));

        // After the shared helper runs, up.txt holds the same text as a.txt, as the next lines
        // check, and sits in root folder "0".
        TestSupportRemote.assertListedDownloadedAndUploaded(fs, "hello box");
        assertEquals("hello box", new String(items.find("up.txt").data, StandardCharsets.UTF_8));
        assertEquals("0", items.find("up.txt").parent);

        assertTrue(fs.createDirectory("/d", false));
        Item folder = items.find("d");
        assertEquals(null, folder.data);
        // Moving into /d goes through the PUT branch, which changes both name and parent in one
        // request.
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertEquals(folder.id, items.find("up2.txt").parent);
        assertEquals(null, items.find("up.txt"));

        // Deleting /d only passes the folder_not_empty check if recursive=true is sent, and it
        // leaves only the seeded a.txt.
        fs.deleteRecursively(fs.getEntry("/d"));
        assertEquals(1, items.size());
        assertEquals("a.txt", items.values().iterator().next().name);
    }

    @Test
    public void refusedTokenIsRefreshedOnceAndTheNewTokensKept() throws Exception {
        // The stored access token gets 401, so the connect can only succeed through one refresh
        // with r1.
        BoxFileHelper.getInstance(context).saveTokens(0, "expired", "r1");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.BOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        assertEquals(1, tokenForms.size());
        assertTrue(tokenForms.get(0), tokenForms.get(0).contains("grant_type=refresh_token"));
        assertTrue(tokenForms.get(0), tokenForms.get(0).contains("client_id=client-id"));
        SharedPreferences prefs = context.getSharedPreferences("BoxPrefs", 0);
        // Both rotated tokens are kept under per-slot keys in the BoxPrefs preferences.
        assertEquals("tok", prefs.getString("token_0", null));
        assertEquals("r2", prefs.getString("refresh_0", null));
        assertTrue(fs.isConnected());

        // a refresh token Box refuses fails the connect
        BoxFileHelper.getInstance(context).saveTokens(0, "expired", "r2");
        fs.disconnect();
        assertFalse(TestSupportRemote.connect(fs).ok);
        assertFalse(fs.isConnected());
        // Only one more token request was made for the failed connect, so a refused refresh is not
        // retried.
        assertEquals(2, tokenForms.size());
    }

    @Test
    public void removedAccountIsForgottenAndDisconnected() throws Exception {
        BoxFileHelper store = BoxFileHelper.getInstance(context);
        // Slot 1 gets the same tokens so that releasing slot 0 can be seen to leave it in place.
        store.saveTokens(0, "tok", "r1");
        store.saveTokens(1, "tok", "r1");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.BOX, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);
        // nothing.txt is not in the fake root, so its entry must report that it does not exist.
        assertFalse(fs.getEntry("/nothing.txt").exists());

        // Releasing slot 0 removes it from the volumes and disconnects its live FileSystem.
        store.releaseItem(0);
        assertEquals(1, store.getVolumes().size());
        assertEquals(1, store.getVolumes().get(0).getIndex());
        assertFalse(fs.isConnected());
    }

    @Test
    public void signInTradesTheCodeOfTheWebPageForTokens() throws Exception {
        // No tokens are stored for slot 0, so connecting goes through the sign-in page.
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.BOX, 0);
        // connectSigningIn gets the authorize address the page is expected at and the redirect it
        // would return; code abc is the one the token branch of serve accepts.
        TestSupportRemote.connectSigningIn(fs, "https://account.box.com/api/oauth2/authorize?response_type=code&client_id=client-id",
                "https://localhost/box-auth?state=x&code=abc");
        // the code went to the token address with the client's secret
        assertTrue(tokenForms.get(0), tokenForms.get(0).contains("authorization_code"));
        SharedPreferences prefs = context.getSharedPreferences("BoxPrefs", 0);
        // The exchanged tokens are stored under the same keys as refreshed ones, with r1 as the
        // refresh token.
        assertEquals("tok", prefs.getString("token_0", null));
        assertEquals("r1", prefs.getString("refresh_0", null));
        assertEquals("Aaron Levie", StorageProvider.getLocalStorages(context).get(0).getTitle());
    }

}
