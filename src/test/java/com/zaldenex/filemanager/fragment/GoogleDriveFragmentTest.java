/*
 * Robolectric tests of the Google Drive fragment: the GET_ACCOUNTS request made before it
 * connects, what the screen offers after a refusal, and the account screen shown when the access
 * must be allowed. setUp routes the drive.root.url property to a web server that answers
 * /drive/v2/about with an account name and every other path with a list holding the single file
 * a.txt. It also registers a "com.google" account in the shadow AccountManager and grants storage
 * permissions. Each test launches the activity, opens the drive through openDrive(), and feeds the
 * permission result through answer(), which plays the system permission screen.
 */
package com.zaldenex.filemanager.fragment;

import static com.zaldenex.filemanager.TestSupportRemote.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.local.DriveUtils;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The Google Drive screen: it asks for the accounts permission before connecting, and sends the
 * user to allow the access when the account manager asks for it. Drive is a stand-in of its API v2
 * on MockWebServer, reached through the drive.root.url system property.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFragmentTest {

    /**
     * The Robolectric application, used for the account manager, permissions, strings and stored
     * results.
     */
    private Application context;
    /**
     * A "com.google" account registered in setUp; each test either gives it a token or leaves it
     * without one.
     */
    private final Account alice = new Account("alice@example.com", "com.google");

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        // Paths starting with /drive/v2/about get the account's name; all other requests get the
        // same one-file list.
        TestSupportRemote.webServer(request -> {
            if (request.getPath().startsWith("/drive/v2/about")) {
                return json(200, "{\"kind\":\"drive#about\",\"name\":\"Alice\"}");
            }
            return json(200, "{\"kind\":\"drive#fileList\",\"items\":[{\"kind\":\"drive#file\",\"id\":\"f1\","
                    + "\"title\":\"a.txt\",\"mimeType\":\"text/plain\",\"fileSize\":\"11\","
                    + "\"modifiedDate\":\"2015-06-01T10:20:30.000Z\",\"editable\":true,\"parents\":[{\"id\":\"root\","
                    + "\"isRoot\":true}],\"labels\":{\"starred\":false,\"hidden\":false,\"trashed\":false,"
                    + "\"restricted\":false,\"viewed\":true}}]}");
        }, "drive.root.url", "/");
        // The authenticator is added for the account's own type, "com.google", so the account
        // manager handles it.
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context)).addAccount(alice);
        // storage was allowed before, so that the accounts request is the only one asked
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    private static Fragment openDrive(MainActivity activity) {
        // The drive is opened as GOOGLEDRIVE under the CLOUD location.
        return TestSupportRemote.open(activity, StorageLocation.GOOGLEDRIVE, StorageLocation.CLOUD);
    }

    /** Answers the pending permission request of the activity as the system's permission screen does. */
    private static void answer(Activity activity, int result) {
        // The request must hold only GET_ACCOUNTS, which shows that the storage grant in setUp
        // kept other permissions out of it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(request.requestedPermissions));
        // The request runs as an activity started for result; the result sent back carries the
        // names and results extras that the permission screen returns.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        // Idling lets the activity handle the result before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedAccountsPermissionLetsTheDriveConnectAndShowItsFiles() {
        // A token for the drive scope is set before launch, so the account manager returns it
        // without asking the user.
        AccountManager.get(context).setAuthToken(alice, "oauth2:https://www.googleapis.com/auth/drive", "tok");
        MainActivity activity = TestSupportFragments.launchMain();
        Fragment drive = openDrive(activity);
        // The permission is also granted in the shadow application, so later checks by the code
        // agree with the granted answer.
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // After the grant, the stored account-permission result is 1; the refusal test records 2
        // and then 3.
        assertEquals(1, AppLaunchState.getAccountPermissionResult(context));
        // the connect starts a little later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupportRemote.idleUntil(() -> TestSupportFragments.texts(drive.getView()).contains("a.txt"));
        // The about response's name ends up as the title of item 0 in DriveUtils.
        assertEquals("Alice", DriveUtils.getInstance(context).getItemInfo(0).getTitle());
    }

    @Test
    public void refusedPermissionOffersToAskAgainAndBlockedOneOpensTheAppSettings() {
        MainActivity activity = TestSupportFragments.launchMain();
        openDrive(activity);
        String ask = context.getString(R.string.request_account_permissions);
        String settings = context.getString(R.string.menu_settings);

        // With the rationale flag set, the refusal counts as one that can be asked again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(2, AppLaunchState.getAccountPermissionResult(context));
        View content = activity.findViewById(android.R.id.content);
        assertTrue(TestSupportFragments.texts(content).contains(ask));
        // In this state the settings button asks for the permission again.
        TestSupportFragments.findText(content, settings).performClick();
        // asked again
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, again.requestedPermissions[0]);

        // With the rationale flag cleared, the second refusal counts as blocked, and result 3 is
        // stored.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(3, AppLaunchState.getAccountPermissionResult(context));
        // A second of main-looper time lets delayed work run before the button is looked up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupportFragments.findText(activity.findViewById(android.R.id.content), settings).performClick();
        // Once the permission is blocked, the same button opens the app details settings screen.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
    }

    @Test
    public void accessToAllowOpensTheAccountScreenAndACancelLeavesTheDrive() {
        // the account has no token: the account manager gives the screen to allow the access
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainActivity activity = TestSupportFragments.launchMain();
        openDrive(activity);
        // With no token, the account manager hands back a screen to allow the access; the test
        // waits until it is started for result.
        TestSupportRemote.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult allow = shadowOf(activity).getNextStartedActivityForResult();
        // The mask keeps the low 16 bits of the request code, which must be 11.
        assertEquals(11, allow.requestCode & 0xffff);

        // Cancelling the account screen makes the drive fail to connect.
        shadowOf(activity).receiveResult(allow.intent, Activity.RESULT_CANCELED, null);
        // The expected toast is the connection_failed text formatted with GOOGLEDRIVE.
        String failed = context.getString(R.string.connection_failed, StorageLocation.GOOGLEDRIVE);
        TestSupportRemote.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The drive fragment, tagged "googledrive:0", leaves the fragment manager after the
        // failure.
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("googledrive:0") == null);
    }
}
