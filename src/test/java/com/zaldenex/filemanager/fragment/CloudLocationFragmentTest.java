/*
 * Covers the cloud accounts list against a MockWebServer, set up before each test, that answers
 * Dropbox API v2 calls. Tests add an account through the provider chooser and sign-in page, cancel
 * a sign-in, and remove a checked account after confirmation. Accounts are kept in the
 * "DropboxPrefs" shared preferences as a count plus token_N and name_N entries, which tests seed
 * beforehand or read back afterwards. The server chooses the user by bearer token and answers the
 * account and folder-listing paths.
 */
package com.zaldenex.filemanager.fragment;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud accounts list (CLOUD): adding a Dropbox account through the provider chooser and the
 * sign-in page, and removing accounts. Dropbox is a stand-in of its API v2 on MockWebServer that
 * knows the tokens "tok" and "tok2", reached through the dropbox.api.url system property.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLocationFragmentTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        // The Authorization header picks the display name; an unknown or absent token gets 401
        // before any path is looked at.
        TestSupportRemote.webServer(request -> {
            String user = "Bearer tok".equals(request.getHeader("Authorization")) ? "Alice Doe"
                    : "Bearer tok2".equals(request.getHeader("Authorization")) ? "Bob Roe" : null;
            if (user == null) {
                return json(401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            } else if (request.getPath().equals("/2/users/get_current_account")) {
                return json(200, "{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\",\"name\":{"
                        + "\"given_name\":\"A\",\"surname\":\"D\",\"familiar_name\":\"A\",\"display_name\":\"" + user
                        + "\",\"abbreviated_name\":\"AD\"},\"email\":\"user@example.com\",\"email_verified\":true,"
                        + "\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"https://db.tt/ZITNuhtI\","
                        + "\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\","
                        + "\"root_namespace_id\":\"3235641\",\"home_namespace_id\":\"3235641\"}}");
            } else if (request.getPath().equals("/2/files/list_folder")) {
                // Every folder listing returns the same single file a.txt with has_more false, so
                // one page ends the listing.
                return json(200, "{\"entries\":[{\".tag\":\"file\",\"name\":\"a.txt\",\"id\":\"id:a4ayc_80_OEAAAAAAAAAXw\","
                        + "\"client_modified\":\"2015-05-12T15:50:38Z\",\"server_modified\":\"2015-05-12T15:50:38Z\","
                        + "\"rev\":\"a1c10ce0dd78\",\"size\":9,\"path_lower\":\"/a.txt\",\"path_display\":\"/a.txt\"}],"
                        + "\"cursor\":\"ZtkX9_EHj3x7PMkVuFIhwKYXEpwpLwyxp9vMKomUhllil9q7eWiAu\",\"has_more\":false}");
            }
            // Any other path with a known token gets a 409 path/not_found error.
            return json(409, "{\"error_summary\":\"path/not_found/.\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        }, "dropbox.api.url", "", "dropbox.content.url", "");
        TestSupportRemote.property("dropbox.client.id", "app-key");
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    private static CloudLocationFragment openList(MainActivity activity) {
        // Opens the CLOUD location with no location given to come from; the cast fails if another
        // screen came up.
        return (CloudLocationFragment) TestSupportRemote.open(activity, StorageLocation.CLOUD, null);
    }

    @Test
    public void addedDropboxAccountSignsInOnTheWebPageAndShowsItsFiles() {
        MainActivity activity = TestSupportFragments.launchMain();
        CloudLocationFragment list = openList(activity);
        list.getView().findViewById(R.id.network_footer_bt_add).performClick();
        // The chooser dialog appears asynchronously, so the test idles until it is the latest
        // dialog.
        TestSupportRemote.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView providers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item the adapter offers is collected, so both the set and the order of providers
        // are compared.
        List<Object> offered = new ArrayList<Object>();
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            offered.add(providers.getAdapter().getItem(i));
        }
        // Box is not offered
        assertEquals(java.util.Arrays.asList(StorageLocation.DROPBOX, StorageLocation.GOOGLEDRIVE,
                StorageLocation.ONEDRIVE, StorageLocation.YANDEX), offered);
        // Position 0 is DROPBOX, as the list just asserted shows.
        providers.performItemClick(null, 0, 0);

        // the new account's slot has no token: Dropbox's sign-in page opens
        TestSupportRemote.signIn("https://www.dropbox.com/oauth2/authorize?",
                "https://localhost/dropbox-auth#access_token=tok&token_type=bearer&uid=12345");
        // Once the redirect carries access token tok, the account opens and the server's listing
        // with a.txt is shown.
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.DROPBOX, "a.txt"));

        // back in the list, the account is shown by its name, and a tap opens it again
        activity.onBackPressed();
        // Back in the list, the account appears under the display name the server gave for tok.
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.CLOUD, "Alice Doe"));
        ((ListView) list.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Row 0 is the only account; tapping it reopens DROPBOX with the stored token and no
        // sign-in page.
        TestSupportRemote.idleUntil(() -> TestSupportRemote.shows(activity, StorageLocation.DROPBOX, "a.txt"));
    }

    @Test
    public void cancelledSignInLeavesTheNewAccount() {
        MainActivity activity = TestSupportFragments.launchMain();
        // Choosing DROPBOX on the activity's listener directly skips the chooser dialog.
        activity.getCloudSelectListener().onCloudSelected(StorageLocation.DROPBOX);
        TestSupportRemote.signInPage();
        // Cancelling the sign-in dialog fails the connection: a toast names the provider, the
        // fragment tagged "dropbox:0" goes away and the stored count stays 0.
        ShadowDialog.getLatestDialog().cancel();
        String failed = context.getString(R.string.connection_failed, StorageLocation.DROPBOX);
        TestSupportRemote.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dropbox:0") == null);
        assertEquals(0, context.getSharedPreferences("DropboxPrefs", 0).getInt("count", 0));
    }

    @Test
    public void checkedAccountIsRemovedAfterConfirmation() {
        // The cache instance is taken before the preferences are seeded and checked after removal,
        // where one volume must remain.
        com.zaldenex.filemanager.local.DropboxCache store = com.zaldenex.filemanager.local.DropboxCache.getInstance(context);
        // Two accounts, keys 0 and 1, are written before launch so the list reads both when it
        // opens.
        context.getSharedPreferences("DropboxPrefs", 0).edit().putInt("count", 2)
                .putString("token_0", "tok").putString("name_0", "Alice Doe")
                .putString("token_1", "tok2").putString("name_1", "Bob Roe").commit();
        MainActivity activity = TestSupportFragments.launchMain();
        CloudLocationFragment list = openList(activity);
        assertTrue(TestSupportRemote.shows(activity, StorageLocation.CLOUD, "Bob Roe"));

        // Row 1 is Bob Roe's account; removal runs asynchronously, so the next step waits for the
        // name to vanish.
        TestSupportRemote.deleteRow(list, 1);
        TestSupportRemote.idleUntil(() -> !TestSupportRemote.shows(activity, StorageLocation.CLOUD, "Bob Roe"));
        assertTrue(TestSupportRemote.shows(activity, StorageLocation.CLOUD, "Alice Doe"));
        assertEquals(1, store.getVolumes().size());
        // The removed account's token entry is gone from the preferences, not only hidden from the
        // list.
        assertFalse(context.getSharedPreferences("DropboxPrefs", 0).contains("token_1"));
    }
}
