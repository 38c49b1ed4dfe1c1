/*
 * Opens a signed-in OneDrive, Box or Yandex Disk account from seeded shared preferences and checks
 * the screen. Its listing must show a.txt, the action bar title must be the service name and the
 * subtitle the account's name or login. One MockWebServer, set up before each test, answers all
 * three APIs by request path, each listing a single file a.txt; unknown paths get 404.
 */
package com.zaldenex.filemanager.fragment;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;

/**
 * The OneDrive, Box and Yandex Disk screens of a signed-in account: the files of the account, the
 * service as title and the account as subtitle. The three APIs are stand-ins on one MockWebServer
 * (JSON shaped as each API documents it), reached through the system properties their stores read.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLocationFragmentsTest {

    /**
     * Each FILE_ constant is one file entry in its API's JSON shape, embedded in that API's
     * listing response; all are named a.txt so openAccount waits for the same name.
     */
    private static final String FILE_ONEDRIVE = "{\"id\":\"A!101\",\"name\":\"a.txt\",\"size\":1,"
            + "\"lastModifiedDateTime\":\"2015-06-01T10:20:30Z\",\"file\":{\"mimeType\":\"text/plain\"},"
            + "\"parentReference\":{\"driveId\":\"d1\",\"id\":\"ROOT!1\",\"path\":\"/drive/root:\"}}";
    private static final String FILE_BOX = "{\"type\":\"file\",\"id\":\"11\",\"etag\":\"1\",\"name\":\"a.txt\",\"size\":1,"
            + "\"modified_at\":\"2012-12-12T10:53:43-08:00\"}";
    private static final String FILE_YANDEX = "{\"path\":\"disk:/a.txt\",\"type\":\"file\",\"name\":\"a.txt\",\"size\":1,"
            + "\"created\":\"2014-04-21T14:54:42+04:00\",\"modified\":\"2014-04-22T10:32:49+04:00\",\"mime_type\":\"text/plain\"}";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        TestSupportRemote.webServer(request -> {
            String path = request.getPath();
            // The drive request is matched by equality, so the longer paths below fall through to
            // their own startsWith branches.
            if (path.equals("/v1.0/drive")) {
                // The drive owner's displayName, Alice, is what the OneDrive test expects as
                // subtitle.
                return json(200, "{\"id\":\"d1\",\"driveType\":\"personal\",\"owner\":{\"user\":{\"displayName\":\"Alice\"}}}");
            } else if (path.startsWith("/v1.0/drive/root")) {
                return json(200, "{\"id\":\"ROOT!1\",\"name\":\"root\",\"folder\":{\"childCount\":1},\"size\":1}");
            } else if (path.startsWith("/v1.0/drive/items/ROOT!1/children")) {
                return json(200, "{\"value\":[" + FILE_ONEDRIVE + "]}");
            } else if (path.equals("/2.0/users/me")) {
                return json(200, "{\"type\":\"user\",\"id\":\"11446498\",\"name\":\"Aaron Levie\",\"login\":\"ceo@example.com\"}");
            } else if (path.startsWith("/2.0/folders/0/items")) {
                return json(200, "{\"entries\":[" + FILE_BOX + "],\"limit\":1000,\"offset\":0,\"total_count\":1}");
            } else if (path.equals("/v1/disk")) {
                // The Yandex subtitle is expected to be the user's login, alice, not the display
                // name.
                return json(200, "{\"total_space\":10737418240,\"used_space\":1,\"user\":{\"login\":\"alice\","
                        + "\"display_name\":\"Alice\",\"uid\":\"11153\"}}");
            } else if (path.startsWith("/v1/disk/resources")) {
                return json(200, "{\"path\":\"disk:/\",\"type\":\"dir\",\"name\":\"disk\",\"_embedded\":{\"sort\":\"\","
                        + "\"path\":\"disk:/\",\"items\":[" + FILE_YANDEX + "],\"limit\":1000,\"offset\":0,\"total\":1}}");
            }
            return new MockResponse().setResponseCode(404);
        }, "onedrive.service.root", "/v1.0", "box.api.url", "/2.0", "yandex.api.url", "/v1/disk");
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    /** Opens the account (key 0) as the cloud list does, once it shows the account's file. */
    private MainActivity openAccount(StorageLocation location, String prefs, String name) {
        // Only key 0 is seeded; this server never reads the token. A null name makes putString
        // drop name_0, so for Box and Yandex the subtitle asserted must come from the server.
        context.getSharedPreferences(prefs, 0).edit().putInt("count", 1).putString("token_0", "tok")
                .putString("name_0", name).commit();
        MainActivity activity = TestSupportFragments.launchMain();
        // CLOUD is passed as the location the account is opened from, as the cloud list would open
        // it.
        TestSupportRemote.open(activity, location, StorageLocation.CLOUD);
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, location, "a.txt"));
        // The title is checked here for every service, so each test only asserts the subtitle.
        assertEquals(context.getString(location.getNameResId()), activity.getSupportActionBar().getTitle());
        return activity;
    }

    @Test
    public void oneDriveAccountShowsItsFilesAndItsName() {
        assertEquals("Alice", openAccount(StorageLocation.ONEDRIVE, "OneDrivePrefs", "Alice").getSupportActionBar().getSubtitle());
    }

    @Test
    public void boxAccountShowsItsFilesAndItsLogin() {
        assertEquals("ceo@example.com", openAccount(StorageLocation.BOX, "BoxPrefs", null).getSupportActionBar().getSubtitle());
    }

    @Test
    public void yandexDiskShowsItsFilesAndItsLogin() {
        assertEquals("alice", openAccount(StorageLocation.YANDEX, "YandexPrefs", null).getSupportActionBar().getSubtitle());
    }
}
