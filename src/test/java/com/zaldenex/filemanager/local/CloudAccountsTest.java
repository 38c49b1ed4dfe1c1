/*
 * Exercises the OneDrive storage against a fake OneDrive API on MockWebServer, where serve keeps a
 * tree of items rooted at ROOT!1 and answers both path-addressed and id-addressed item routes. The
 * tests store a token and a display name through CloudAccounts, get slot 0's FileSystem from
 * FileSystemRegistry, and check what the FileSystem reports against the items map. Copies are
 * asynchronous: the copy route creates the new item at once but points the client to a monitor
 * address that reports completion only from its second poll on, which copyPolls counts.
 */
package com.zaldenex.filemanager.local;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * OneDrive (CloudAccounts over the OneDrive REST API) against a small OneDrive API made on
 * MockWebServer (JSON shaped as the API documents it), reached through the client's service root,
 * the onedrive.service.root system property.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

    private Context context;
    /**
     * Service root read back after webServer sets the property; the copy branch derives the
     * monitor address from it.
     */
    private String root;
    private final TestSupportRemote.Items items = new TestSupportRemote.Items();
    /**
     * New items get ids N!200, N!201 and so on.
     */
    private int nextId = 200;
    /**
     * Number of monitor polls so far; the first poll reports inProgress and every later one
     * completed.
     */
    private int copyPolls;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        // The root's parent is null, which pathOf uses to end its walk and toJson uses to leave
        // out parentReference.
        items.put("ROOT!1", new Item("ROOT!1", null, "root", null));
        items.put("A!101", new Item("A!101", "ROOT!1", "a.txt", "hello onedrive".getBytes(StandardCharsets.UTF_8)));
        TestSupportRemote.webServer(request -> {
            synchronized (items) {
                return serve(request);
            }
        }, "onedrive.service.root", "/v1.0");
        root = System.getProperty("onedrive.service.root");
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
    }

    private MockResponse serve(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = url.encodedPath();
        String method = request.getMethod();
        // The monitor is answered before the auth check, so polls need no Authorization header.
        if (route.equals("/monitor")) {
            return json(202, ++copyPolls < 2 ? "{\"operation\":\"itemCopy\",\"percentageComplete\":50.0,\"status\":\"inProgress\"}"
                    : "{\"operation\":\"itemCopy\",\"percentageComplete\":100.0,\"status\":\"completed\"}");
        }
        // Only the exact value "bearer tok" passes, so connected("expired") fails every call with
        // 401.
        if (!"bearer tok".equals(request.getHeader("Authorization"))) {
            return json(401, "{\"error\":{\"code\":\"unauthenticated\",\"message\":\"Auth token is expired.\"}}");
        }
        // Drive info carries the owner's display name and the quota.
        if (route.equals("/v1.0/drive")) {
            return json(200, "{\"id\":\"d1\",\"driveType\":\"personal\",\"owner\":{\"user\":{\"id\":\"d1\","
                    + "\"displayName\":\"Alice\"}},\"quota\":{\"total\":5368709120,\"used\":14,\"remaining\":5368709106,"
                    + "\"deleted\":0,\"state\":\"normal\"}}");
        }
        Item item;
        String rest;
        // Path addressing walks from the root one child at a time; for
        // /v1.0/drive/root:/d/up2.txt: the substring drops the prefix and the closing ':' to leave
        // /d/up2.txt, and a missing segment leaves item null for the 404 below.
        if (route.startsWith("/v1.0/drive/root")) {
            // addressed by path: /drive/root or /drive/root:/dir/name:
            item = items.get("ROOT!1");
            if (route.startsWith("/v1.0/drive/root:")) {
                String path = route.substring("/v1.0/drive/root:".length(), route.length() - 1);
                for (String name : HttpUrl.parse("http://x" + path).pathSegments()) {
                    item = item == null ? null : child(item.id, name);
                }
            }
            // Path-addressed routes are only used as metadata lookups, so no sub-route is kept.
            rest = "";
        } else {
            // addressed by id: /drive/items/<id>..., /drives/<drive>/items/<id>...
            String after = route.substring(route.indexOf("/items/") + 7);
            String id = after.replaceFirst("[/:].*", "");
            // Decoding through HttpUrl lets an id with '!' match whether or not the client
            // percent-encoded it.
            item = items.get(HttpUrl.parse("http://x/" + id).pathSegments().get(0));
            rest = after.substring(id.length());
        }
        if (item == null) {
            return json(404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}");
        }
        // A GET on children lists the items whose parent is this item; any other method on the
        // same route creates a folder.
        if (rest.equals("/children") && "GET".equals(method)) {
            StringBuilder value = new StringBuilder();
            for (Item child : items.values()) {
                if (item.id.equals(child.parent)) {
                    value.append(value.length() > 0 ? "," : "").append(toJson(child));
                }
            }
            return json(200, "{\"value\":[" + value + "]}");
        } else if (rest.equals("/children")) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            return json(201, toJson(add(item.id, body.get("name").getAsString(), null)));
        } else if (rest.equals("/content")) {
            return new MockResponse().setBody(new Buffer().write(item.data));
        } else if (rest.startsWith(":/") && rest.endsWith(":/content")) {
            String name = HttpUrl.parse("http://x/" + rest.substring(2, rest.length() - ":/content".length())).pathSegments().get(0);
            return json(201, toJson(add(item.id, name, request.getBody().readByteArray())));
        } else if (rest.equals("/action.copy")) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            add(body.getAsJsonObject("parentReference").get("id").getAsString(), body.get("name").getAsString(), item.data);
            return new MockResponse().setResponseCode(202).setHeader("Location", root.replace("/v1.0", "/monitor"));
        } else if ("PATCH".equals(method)) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            item.name = body.get("name").getAsString();
            if (body.has("parentReference")) {
                item.parent = body.getAsJsonObject("parentReference").get("id").getAsString();
            }
            return json(200, toJson(item));
        } else if ("DELETE".equals(method)) {
            items.removeTree(item.id);
            return new MockResponse().setResponseCode(204);
        }
        return json(200, toJson(item));
    }

    /**
     * Returns the first item with this name under parent; names are not checked for uniqueness, so
     * a duplicate resolves to whichever the map yields first.
     */
    private Item child(String parent, String name) {
        for (Item item : items.values()) {
            if (item.name.equals(name) && parent.equals(item.parent)) {
                return item;
            }
        }
        return null;
    }

    private Item add(String parent, String name, byte[] data) {
        Item item = new Item("N!" + nextId++, parent, name, data);
        items.put(item.id, item);
        return item;
    }

    /**
     * Builds an item's path from the root by walking up its parents: the root gives "", and a.txt
     * gives /a.txt.
     */
    private String pathOf(Item item) {
        return item.parent == null ? "" : pathOf(items.get(item.parent)) + "/" + item.name;
    }

    /**
     * Folders get a folder facet and size 0, files a file facet and their length;
     * parentReference.path appends the parent's path to /drive/root:, so a child of the root gets
     * /drive/root: alone.
     */
    private String toJson(Item item) {
        String kind = item.data == null ? "\"folder\":{\"childCount\":0}"
                : "\"file\":{\"mimeType\":\"text/plain\"},\"size\":" + item.data.length;
        String parent = item.parent == null ? "" : ",\"parentReference\":{\"driveId\":\"d1\",\"id\":\"" + item.parent
                + "\",\"path\":\"/drive/root:" + pathOf(items.get(item.parent)) + "\"}";
        return "{\"id\":\"" + item.id + "\",\"name\":\"" + item.name + "\",\"lastModifiedDateTime\":\"2015-06-01T10:20:30Z\","
                + kind + (item.data == null ? ",\"size\":0" : "") + parent + "}";
    }

    /**
     * Saves the token and display name for slot 0 before creating the slot's FileSystem; the saved
     * name matches the one the fake drive reports.
     */
    private FileSystem connected(String token) {
        CloudAccounts store = CloudAccounts.getInstance(context);
        store.saveToken(0, token);
        store.saveName(0, "Alice");
        return FileSystemRegistry.getOrCreate(StorageLocation.ONEDRIVE, 0);
    }

    @Test
    public void signedInDriveIsShownAndItsFilesBrowsedAndEdited() throws Exception {
        FileSystem fs = connected("tok");
        assertTrue(TestSupportRemote.connect(fs).ok);
        // The title equals the name saved in connected(), which is also the owner name in /drive.
        assertEquals("Alice", StorageProvider.getLocalStorages(context).get(0).getTitle());

        TestSupportRemote.assertListedDownloadedAndUploaded(fs, "hello onedrive");
        assertEquals("hello onedrive", new String(items.find("up.txt").data, StandardCharsets.UTF_8));

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(fs.getEntry("/d").isDirectory());
        // The move to /d/up2.txt is a single PATCH carrying both the new name and parentReference.
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertEquals(items.find("d").id, items.find("up2.txt").parent);
        assertEquals(null, items.find("up.txt"));

        // The folder's child goes with it, since the DELETE branch removes the item's whole
        // subtree.
        fs.deleteRecursively(fs.getEntry("/d"));
        assertEquals(null, items.find("d"));
        assertEquals(null, items.find("up2.txt"));
    }

    @Test
    public void copyWaitsForTheServerAndMissingPathsDoNotExist() throws Exception {
        FileSystem fs = connected("tok");
        assertTrue(TestSupportRemote.connect(fs).ok);
        assertFalse(fs.getEntry("/nothing.txt").exists());

        // copyTo returns only after the monitor has reported completed, which takes two polls
        // here.
        assertTrue(fs.copyTo(fs.getEntry("/a.txt"), fs, fs.getEntry("/b.txt"), null, null));
        // the monitor was asked until the copy completed
        assertEquals(2, copyPolls);
        // The copy was placed under the root, the parent of /b.txt.
        assertEquals("ROOT!1", items.find("b.txt").parent);
    }

    @Test
    public void expiredTokenFailsTheConnectAndRemovedAccountIsForgotten() throws Exception {
        // The saved token is refused, and this fake offers no token address to fall back on, so
        // the connect fails.
        FileSystem fs = connected("expired");
        assertFalse(TestSupportRemote.connect(fs).ok);
        assertFalse(fs.isConnected());

        // Releasing the only account leaves no storages to list.
        CloudAccounts.getInstance(context).releaseItem(0);
        assertTrue(StorageProvider.getLocalStorages(context).isEmpty());
    }
}
