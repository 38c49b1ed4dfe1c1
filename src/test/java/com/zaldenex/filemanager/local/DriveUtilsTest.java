/*
 * Exercises the Google Drive storage with accounts from a shadowed AccountManager against a fake
 * Drive v2 API on MockWebServer. setUp seeds one file under root and registers one Google account,
 * and every request goes through serve, which checks the bearer token, unzips gzipped bodies and
 * keeps files, folders and their trashed flags in items. Tokens come from
 * AccountManager.setAuthToken under DriveUtils.SCOPE, so the tests decide which token the storage
 * receives and, by swapping the dispatcher, what happens when the server refuses one. Uploads take
 * two requests in order, metadata then content, with pendingUpload carrying the metadata from the
 * first to the second.
 */
package com.zaldenex.filemanager.local;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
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
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

/**
 * Google Drive (DriveUtils over the Drive API v2 client) with the device's Google accounts from
 * the AccountManager, against a small Drive API made on MockWebServer (JSON shaped as the API
 * documents it), reached through the drive.root.url system property.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveUtilsTest {

    /**
     * MIME type that marks an item as a folder in the file metadata.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private Context context;
    private MockWebServer server;
    /**
     * Server address without a trailing slash, used to build the absolute upload session Location.
     */
    private String base;
    private final TestSupportRemote.Items items = new TestSupportRemote.Items();
    private final Account alice = new Account("alice@example.com", "com.google");
    /**
     * The token serve accepts; the refused-token test changes it to new.
     */
    private volatile String validToken = "tok";
    /**
     * Metadata of the upload in progress, kept from the first upload request for the session
     * request that follows it.
     */
    private volatile String pendingUpload;
    private int nextId = 300;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        // Drive parents are ids, with root as the id of the top folder.
        items.put("f1", new Item("f1", "root", "a.txt", "hello drive".getBytes(StandardCharsets.UTF_8)));
        server = TestSupportRemote.webServer(request -> {
            synchronized (items) {
                return serve(request);
            }
        }, "drive.root.url", "/");
        base = "http://127.0.0.1:" + server.getPort();
        // Registers the com.google account type and a single account, so a new slot finds exactly
        // one account to take.
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context)).addAccount(alice);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private MockResponse serve(RecordedRequest request) {
        // The auth check comes before every route, so a wrong token always gets a Drive-style 401.
        if (!("Bearer " + validToken).equals(request.getHeader("Authorization"))) {
            return json(401, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"authError\","
                    + "\"message\":\"Invalid Credentials\"}],\"code\":401,\"message\":\"Invalid Credentials\"}}");
        }
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        // A PATCH may arrive as a POST with this override header, so the header takes precedence
        // over the HTTP method.
        String method = request.getHeader("X-HTTP-Method-Override") != null
                ? request.getHeader("X-HTTP-Method-Override") : request.getMethod();
        if (route.equals("/drive/v2/about")) {
            return json(200, "{\"kind\":\"drive#about\",\"name\":\"Alice\",\"quotaBytesTotal\":\"16106127360\"}");
        } else if (route.equals("/drive/v2/files") && "GET".equals(method)) {
            // The regex keeps the quoted parent id only when the query starts with '<id>' in
            // parents; trashed items are left out of the list.
            String parent = url.queryParameter("q").replaceAll("'([^']*)' in parents.*", "$1");
            StringBuilder list = new StringBuilder();
            for (Item item : items.values()) {
                if (item.parent.equals(parent) && !item.trashed) {
                    list.append(list.length() > 0 ? "," : "").append(toJson(item));
                }
            }
            return json(200, "{\"kind\":\"drive#fileList\",\"items\":[" + list + "]}");
        } else if (route.equals("/upload/drive/v2/files")) {
            // a resumable upload: the metadata first, then the content to the session address
            pendingUpload = new String(body(request), StandardCharsets.UTF_8);
            // An absolute Location built from base serves as the resumable upload session address.
            return new MockResponse().setHeader("Location", base + "/upload/session/1");
        } else if (route.equals("/upload/session/1")) {
            // The content request completes the upload: the item is created from the stored
            // metadata with this body as its data.
            return json(200, toJson(add(JsonParser.parseString(pendingUpload).getAsJsonObject(), body(request))));
        } else if (route.equals("/drive/v2/files")) {
            // A POST to files without upload carries metadata only, so the new item is a folder.
            return json(200, toJson(add(JsonParser.parseString(new String(body(request), StandardCharsets.UTF_8)).getAsJsonObject(), null)));
        }
        // files/<id>, files/<id>/trash; media from /download/drive/v2/files/<id>
        Item item = items.get(route.replaceAll(".*/files/([^/]+).*", "$1"));
        if (route.endsWith("/trash")) {
            // Trashing only sets the flag; the item stays in items but is left out of listings.
            item.trashed = true;
            return json(200, toJson(item));
        } else if ("PATCH".equals(method)) {
            item.name = JsonParser.parseString(new String(body(request), StandardCharsets.UTF_8)).getAsJsonObject().get("title").getAsString();
            // A move must name the current parent in removeParents, or the assertion fails the
            // request.
            if (url.queryParameter("addParents") != null) {
                assertEquals(item.parent, url.queryParameter("removeParents"));
                item.parent = url.queryParameter("addParents");
            }
            return json(200, toJson(item));
        } else if ("media".equals(url.queryParameter("alt"))) {
            return new MockResponse().setBody(new Buffer().write(item.data));
        }
        return json(200, toJson(item));
    }

    /** The request body; the client gzips its bodies. */
    private static byte[] body(RecordedRequest request) {
        try {
            // Only a body the client marked as gzip is unzipped.
            if ("gzip".equals(request.getHeader("Content-Encoding"))) {
                return Okio.buffer(new GzipSource(request.getBody())).readByteArray();
            }
            return request.getBody().readByteArray();
        } catch (java.io.IOException e) {
            // An IOException becomes an AssertionError, so serve can call this without a throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates an item from v2 metadata: the first parent's id, the title as name, and the next
     * n-prefixed id.
     */
    private Item add(JsonObject metadata, byte[] data) {
        JsonElement parents = metadata.getAsJsonArray("parents").get(0);
        Item item = new Item("n" + nextId++, parents.getAsJsonObject().get("id").getAsString(),
                metadata.get("title").getAsString(), data);
        // Uploads must not be typed as folders and folder creations must be, or the assertion
        // fails.
        assertEquals(data == null, FOLDER.equals(metadata.get("mimeType").getAsString()));
        items.put(item.id, item);
        return item;
    }

    /**
     * Renders a Drive v2 file resource: only files carry fileSize, given as a JSON string, and
     * labels.trashed mirrors the item's flag.
     */
    private static String toJson(Item item) {
        return "{\"kind\":\"drive#file\",\"id\":\"" + item.id + "\",\"title\":\"" + item.name + "\",\"mimeType\":\""
                + (item.data == null ? FOLDER + "\"" : "text/plain\",\"fileSize\":\"" + item.data.length + "\"")
                + ",\"modifiedDate\":\"2015-06-01T10:20:30.000Z\",\"parents\":[{\"kind\":\"drive#parentReference\",\"id\":\""
                + item.parent + "\"}],\"editable\":true,\"labels\":{\"starred\":false,\"hidden\":false,\"trashed\":"
                + item.trashed + ",\"restricted\":false,\"viewed\":true}}";
    }

    @Test
    public void deviceAccountIsAddedAndItsDriveBrowsedAndEdited() throws Exception {
        // A token is set for the device's only account, so the first connect needs no permission
        // step.
        AccountManager.get(context).setAuthToken(alice, DriveUtils.SCOPE, "tok");
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.GOOGLEDRIVE, 0);
        // the slot has no account yet: the only Google account of the device is taken
        assertTrue(TestSupportRemote.connect(fs).ok);
        assertEquals("Alice", StorageProvider.getLocalStorages(context).get(0).getTitle());
        assertEquals("alice@example.com", StorageLocation.getAccountName(context, StorageLocation.GOOGLEDRIVE, 0));

        TestSupportRemote.assertListedDownloadedAndUploaded(fs, "hello drive");
        assertEquals("hello drive", new String(items.find("up.txt").data, StandardCharsets.UTF_8));
        // Uploads into / name root as their parent.
        assertEquals("root", items.find("up.txt").parent);

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(fs.getEntry("/d").isDirectory());
        // The move into /d is a PATCH with a new title plus addParents and removeParents.
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertEquals(items.find("d").id, items.find("up2.txt").parent);
        assertEquals(null, items.find("up.txt"));

        // deleting moves the folder to the trash
        fs.deleteRecursively(fs.getEntry("/d"));
        assertEquals(null, items.find("d"));
        // The root listing now holds only a.txt, since the trashed folder is left out.
        assertEquals(1, fs.listFiles(fs.getEntry("/")).size());
    }

    @Test
    public void accessToBeAllowedGivesTheIntentAndARefusedTokenIsReplaced() throws Exception {
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.GOOGLEDRIVE, 0);
        // no token yet: the user must allow the access first
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertFalse(connect.ok);
        // With no token for the account, connect fails and hands back an Intent for the user to
        // allow access.
        assertTrue(String.valueOf(connect.result), connect.result instanceof Intent);

        // a token Drive refuses is given back and a new one taken from the account manager
        AccountManager.get(context).setAuthToken(alice, DriveUtils.SCOPE, "old");
        // Only new is accepted now, while the account manager still hands out old.
        validToken = "new";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any request bearing another token first sets the account manager's token to new
                // and then gets its 401 from serve, so a token fetched after that 401 is new.
                if (!"Bearer new".equals(request.getHeader("Authorization"))) {
                    AccountManager.get(context).setAuthToken(alice, DriveUtils.SCOPE, "new");
                }
                // Holds the items lock, like the dispatcher set up in setUp.
                synchronized (items) {
                    return serve(request);
                }
            }
        });
        assertTrue(TestSupportRemote.connect(fs).ok);
        assertEquals(1, fs.listFiles(fs.getEntry("/")).size());
    }

    @Test
    public void newSlotTakesAnAccountNotAddedYetAndFailsWhenNoneIsLeft() throws Exception {
        Account bob = new Account("bob@example.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(bob);
        AccountManager.get(context).setAuthToken(bob, DriveUtils.SCOPE, "tok");
        DriveUtils store = DriveUtils.getInstance(context);
        // Slot 0 already holds the first account, so slot 1 must take the other one.
        store.saveAccount(0, "alice@example.com");

        assertTrue(TestSupportRemote.connect(FileSystemRegistry.getOrCreate(StorageLocation.GOOGLEDRIVE, 1)).ok);
        // A slot's item info gives the slot's account name as its path.
        assertEquals("bob@example.com", store.getItemInfo(1).getPath());

        // Slot 2 finds no account left: connect fails with no Intent, unlike the
        // missing-permission case.
        TestSupportRemote.Connect none = TestSupportRemote.connect(FileSystemRegistry.getOrCreate(StorageLocation.GOOGLEDRIVE, 2));
        assertFalse(none.ok);
        assertEquals(null, none.result);

        // After slot 0 is released, only the second account's volume remains.
        store.releaseItem(0);
        List<String> accounts = new ArrayList<String>();
        for (com.zaldenex.filemanager.cache.VolumeInfo v : store.getVolumes()) {
            accounts.add(v.getPath());
        }
        assertEquals(java.util.Collections.singletonList("bob@example.com"), accounts);
    }
}
