/*
 * Robolectric tests drive the saved-server list and the cloud-account list through their rename
 * and delete dialogs. Each test launches the main activity and seeds data: FTP profiles are saved
 * through the FTP provider, and Dropbox accounts are written straight into shared preferences. The
 * test then opens the list through a bookmark, selects rows by tapping their icons and presses a
 * bottom menu item. It finds the resulting dialog fragment by tag and clicks its buttons. Outcomes
 * are checked in the relaid-out row titles, in toasts, and in the provider or the preferences
 * themselves.
 */
package com.zaldenex.filemanager.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.local.BoxFileHelper;
import com.zaldenex.filemanager.local.CloudAccounts;
import com.zaldenex.filemanager.local.DriveUtils;
import com.zaldenex.filemanager.local.DropboxCache;
import com.zaldenex.filemanager.local.FileLocation;
import com.zaldenex.filemanager.local.RootStorage;
import com.zaldenex.filemanager.local.SftpFileSystem;
import com.zaldenex.filemanager.local.SmbFileSystem;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.local.WebDavFileSystem;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs of the saved servers list and of the cloud accounts list: rename a server, forget
 * servers, remove cloud accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedLocationDialogsTest {

    /**
     * Set by each test from launchMain; open, bottom and dialog all read it, so it must be
     * assigned before any helper runs.
     */
    private MainActivity activity;

    /**
     * The profile and account stores are process-wide and keep the context they were first made
     * with; they start and end each test unmade, so that they use this test's application.
     */
    @Before
    @After
    public void forgetStores() throws Exception {
        // Each row pairs a class with the name of one of its static fields; a wrong name makes
        // getDeclaredField throw, which fails every test in the class.
        Object[][] stores = {{FileLocation.class, "profileStore"}, {SftpFileSystem.class, "profileStore"},
                {SmbFileSystem.class, "connectionStore"}, {WebDavFileSystem.class, "store"},
                {DropboxCache.class, "accountStore"}, {DriveUtils.class, "accountStore"},
                {CloudAccounts.class, "accountStore"}, {RootStorage.class, "accountStore"},
                {BoxFileHelper.class, "accountStore"}};
        for (Object[] store : stores) {
            Field field = ((Class<?>) store[0]).getDeclaredField((String) store[1]);
            field.setAccessible(true);
            // The receiver is null because the fields are static; nulling them makes the next
            // access build a store against the current application.
            field.set(null, null);
        }
    }

    /**
     * Its callbacks do nothing, so saving a server through openItem starts no navigation or other
     * follow-up in the activity.
     */
    private static final FileActionListener IGNORE = new FileActionListener() {
        @Override
        public void onFileClicked(StorageLocation location) {
        }

        @Override
        public void onFileAction(StorageLocation location, int action) {
        }

        @Override
        public void onFileResult(StorageLocation location, String path, int fileType, String mimeType) {
        }
    };

    /** Saves an FTP server as the server dialog does once its connection was verified. */
    private void saveFtp(String name, String host) {
        // Path gets the host, index gets 21 (the usual FTP port), label gets the user name and
        // mount path gets the display name shown as the row title; the rename test later reads
        // path and mount path back to check which one changed.
        StorageInfo info = new StorageInfo();
        info.setPath(host);
        info.setIndex(21);
        info.setLabel("anonymous");
        info.setDescription("");
        info.setMountPath(name);
        StorageProvider.getProvider(activity, StorageLocation.FTP).openItem(-100, info, IGNORE, false);
    }

    /**
     * Opens the bookmark at index 0 for the location. After idling, the current fragment's list is
     * laid out so its child rows exist for titles and select to read.
     */
    private ListView open(StorageLocation location) {
        activity.openBookmark(Bookmark.create(activity, location, 0), "test", null, false);
        TestSupportFragments.idle();
        ListView list = (ListView) TestSupportFragments.current(activity).getView().findViewById(R.id.list);
        TestSupportFragments.layOut(list);
        return list;
    }

    /** The titles of the rows, without the footer. */
    private static List<String> titles(ListView list) {
        // Children without a filename view, such as the footer, are skipped, so the result holds
        // only the server or account names in display order.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.filename);
            if (name != null) {
                titles.add(name.getText().toString());
            }
        }
        return titles;
    }

    private static void select(ListView list, String title) {
        // The title's index in titles is used as a child index, which holds only while every child
        // before it has a filename view. An absent title gives -1, getChildAt returns null and the
        // click throws. Tapping the icon selects the row, and successive calls add to the
        // selection.
        list.getChildAt(titles(list).indexOf(title)).findViewById(R.id.icon).performClick();
        TestSupportFragments.idle();
    }

    private static void relayout(ListView list) {
        // Idling lets the adapter take the changed data; the explicit 1080×1920 layout then
        // rebuilds the child rows so titles reflects the new state.
        TestSupportFragments.idle();
        list.layout(0, 0, 1080, 1920);
    }

    private void bottom(int id) {
        // The bottom menu belongs to the current fragment and is used here only after at least one
        // row is selected.
        TestSupportFragments.current(activity).getView().findViewById(R.id.bottom_menu_layout).findViewById(id).performClick();
        TestSupportFragments.idle();
    }

    private DialogFragment dialog(String tag) {
        // Idling first commits any pending show or dismiss, so a null result reliably means the
        // dialog with that tag is gone.
        TestSupportFragments.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int which) {
        // A user's taps are more than the buttons' 100 ms throttle apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Running the posted work lets the dialog dismiss and any data change reach the list
        // before the test asserts.
        TestSupportFragments.idle();
    }

    /**
     * The typed name " Office " is saved trimmed as "Office", while the host in the path stays
     * unchanged.
     */
    @Test
    public void renameItemDialogRenamesTheSavedServer() {
        activity = TestSupportFragments.launchMain();
        saveFtp("My FTP", "127.0.0.1");
        ListView list = open(StorageLocation.REMOTE);
        assertEquals(java.util.Arrays.asList("My FTP"), titles(list));
        select(list, "My FTP");
        bottom(R.id.bottom_menu_rename);

        DialogFragment dialog = dialog("rename");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.file_name);
        assertEquals("My FTP", name.getText().toString());
        name.setText(" Office ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog("rename"));
        relayout(list);
        assertEquals(java.util.Arrays.asList("Office"), titles(list));
        // Index 0 is the only FTP profile saved in this test.
        StorageInfo saved = StorageProvider.getProvider(activity, StorageLocation.FTP).getItem(0);
        assertEquals("Office", saved.getMountPath());
        assertEquals("127.0.0.1", saved.getPath());
    }

    /**
     * A name made only of spaces trims to empty, so the display name falls back to the host,
     * 10.0.0.7.
     */
    @Test
    public void renameItemDialogWithAnEmptyNameFallsBackToTheHost() {
        activity = TestSupportFragments.launchMain();
        saveFtp("My FTP", "10.0.0.7");
        ListView list = open(StorageLocation.REMOTE);
        select(list, "My FTP");
        bottom(R.id.bottom_menu_rename);
        DialogFragment dialog = dialog("rename");
        ((EditText) dialog.getDialog().findViewById(R.id.file_name)).setText("   ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("10.0.0.7", StorageProvider.getProvider(activity, StorageLocation.FTP).getItem(0).getMountPath());
    }

    /**
     * Selecting Home and Lab out of three servers makes both the confirmation and the result use
     * the plural form for 2, and only Work remains.
     */
    @Test
    public void deleteFilesDialogForgetsTheSelectedServers() {
        activity = TestSupportFragments.launchMain();
        saveFtp("Home", "127.0.0.1");
        saveFtp("Work", "127.0.0.2");
        saveFtp("Lab", "127.0.0.3");
        ListView list = open(StorageLocation.REMOTE);
        select(list, "Home");
        select(list, "Lab");
        bottom(R.id.bottom_menu_delete);

        DialogFragment dialog = dialog("delete");
        assertEquals(activity.getResources().getQuantityString(R.plurals.confirm_delete_items_plurals, 2, 2),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The removal finishes after the dialog closes, so the test waits for the result toast
        // before checking the list.
        TestSupportFragments.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getResources().getQuantityString(R.plurals.deleted_items_plurals, 2, 2),
                ShadowToast.getTextOfLatestToast());
        relayout(list);
        assertEquals(java.util.Arrays.asList("Work"), titles(list));
        // All saved remote profiles are counted here, and only Work is left, giving 1.
        assertEquals(1, StorageProvider.getRemoteStorages(activity).size());
    }

    /**
     * The negative button only closes the dialog; the single saved server is still there
     * afterwards.
     */
    @Test
    public void deleteFilesDialogCancelKeepsTheServers() {
        activity = TestSupportFragments.launchMain();
        saveFtp("Home", "127.0.0.1");
        ListView list = open(StorageLocation.REMOTE);
        select(list, "Home");
        bottom(R.id.bottom_menu_delete);
        press(dialog("delete"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog("delete"));
        assertEquals(1, StorageProvider.getRemoteStorages(activity).size());
    }

    /**
     * Accounts are stored under indexed keys (token_0, token_1) with a count of 2; removing Ann
     * must drop the keys ending in 0 and leave Bob's under 1.
     */
    @Test
    public void deleteItemsDialogRemovesTheSelectedCloudAccount() {
        activity = TestSupportFragments.launchMain();
        // As a finished Dropbox sign-in leaves the account.
        activity.getSharedPreferences("DropboxPrefs", 0).edit().putString("token_0", "t0").putString("name_0", "Ann")
                .putString("email_0", "ann@example.com").putString("token_1", "t1").putString("name_1", "Bob")
                .putInt("count", 2).commit();
        ListView list = open(StorageLocation.CLOUD);
        assertEquals(java.util.Arrays.asList("Ann", "Bob"), titles(list));
        select(list, "Ann");
        bottom(R.id.bottom_menu_delete);

        DialogFragment dialog = dialog("delete");
        assertEquals(activity.getResources().getQuantityString(R.plurals.confirm_delete_items_plurals, 1, 1),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestSupportFragments.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getResources().getQuantityString(R.plurals.deleted_items_plurals, 1, 1),
                ShadowToast.getTextOfLatestToast());
        relayout(list);
        assertEquals(java.util.Arrays.asList("Bob"), titles(list));
        assertFalse(activity.getSharedPreferences("DropboxPrefs", 0).contains("token_0"));
        assertTrue(activity.getSharedPreferences("DropboxPrefs", 0).contains("token_1"));
    }
}
