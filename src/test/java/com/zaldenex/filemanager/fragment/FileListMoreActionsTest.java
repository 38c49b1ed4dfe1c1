/*
 * Robolectric tests that drive FileListFragment's "more" actions on files made in a per-test
 * folder of main storage, then check the disk, the list, dialogs and the intents sent. Each test
 * creates its files and opens the folder with open(), which waits until the list shows exactly the
 * expected names. It checks rows by index to start a selection and calls handleMenuAction with the
 * action's menu id. Dialog steps go through alert(), which idles the main looper before looking
 * the dialog fragment up by tag. setUp launches the activity and binds the command service before
 * every test, and tearDown closes the activity again.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.OpenAsActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkProvider;
import com.zaldenex.filemanager.dialog.OpenAsDialog;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The "more" actions of a selection in the file list: extract, compress, favorite, share,
 * home-screen shortcut, open with, and what the popup offers for each selection.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListMoreActionsTest {

    /**
     * Launched anew in setUp; open() and alert() find their fragments through this activity.
     */
    private MainActivity activity;
    /**
     * The folder named "more" under main storage, from the support helper; every test creates its
     * files here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("more");
    }

    @After
    public void tearDown() {
        // Closing the activity after each test means the next test's setUp launches a new one.
        TestSupportFragments.closeMain();
    }

    @Test
    public void extractToAFolderNamedLikeTheArchiveUnpacksIt() throws Exception {
        // The zip helper writes pack.zip with a single entry named inside.txt.
        TestSupportFragments.zip(new File(dir, "pack.zip"), "inside.txt");
        FileListFragment f = open("pack.zip");
        // pack.zip is the only entry in the folder, so row 0 is the archive, and checking it
        // starts the selection that the extract action works on.
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_extract, false);
        AlertDialog dialog = alert("extract");
        ListView items = dialog.getListView();
        // The second choice extracts into "pack/".
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // With false, awaitFile waits until the file exists; the selection tests pass true to wait
        // until a file is gone.
        TestSupportFragments.awaitFile(new File(dir, "pack/inside.txt"), false);
        // The names are given in the list's row order: a folder comes before a file, as in the
        // other tests here.
        TestSupportFragments.awaitNames(f, "pack", "pack.zip");
    }

    @Test
    public void compressPacksTheSelectionIntoTheNamedArchive() throws Exception {
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        FileListFragment f = open("a.txt", "b.txt");
        // Both rows are checked, so the compress action packs the two files together.
        f.getActiveView().setItemChecked(0, true);
        f.getActiveView().setItemChecked(1, true);
        f.handleMenuAction(R.id.menu_compress, false);
        AlertDialog dialog = alert("compressFileName");
        ((EditText) dialog.findViewById(R.id.compress_file_name_et_compress_file_name)).setText("packed");
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        File archive = new File(dir, "packed.zip");
        TestSupportFragments.awaitFile(archive, false);
        TestSupportFragments.awaitNames(f, "a.txt", "b.txt", "packed.zip");
        // The entries are read back and sorted, so the check does not depend on the order in which
        // the archive stores them.
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(archive);
        for (ZipEntry e : Collections.list(zip.entries())) {
            names.add(e.getName());
        }
        zip.close();
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "b.txt"), names);
    }

    @Test
    public void favoriteAddsABookmarkOfTheFile() throws Exception {
        File file = new File(dir, "a.txt");
        file.createNewFile();
        FileListFragment f = open("a.txt");
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_bookmark, false);
        // The success toast is compared with the string resource, so the check holds in any
        // locale.
        assertEquals(activity.getString(R.string.dialog_msg_add_bookmark_success), ShadowToast.getTextOfLatestToast());
        // The query matches the type value "2" and the file's absolute path; a count of exactly
        // one means the action added a single bookmark row for this file.
        Cursor c = activity.getContentResolver().query(BookmarkProvider.CONTENT_URI, null,
                "type=? and path=?", new String[] {"2", file.getAbsolutePath()}, null);
        assertEquals(1, c.getCount());
        c.close();
        // Adding the bookmark also ends the selection's action mode.
        assertFalse(f.hasActionMode());
    }

    @Test
    public void shareHandsTheFileToTheShareChooser() throws Exception {
        File file = new File(dir, "a.txt");
        file.createNewFile();
        FileListFragment f = open("a.txt");
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_share, false);
        // Share does not start a send directly: it starts a chooser that wraps the ACTION_SEND
        // intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The type comes from the ".txt" name, so the expected value is "text/plain".
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void shortcutAsksTheLauncherToInstallOne() throws Exception {
        new File(dir, "a.txt").createNewFile();
        FileListFragment f = open("a.txt");
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_shortcut, false);
        Intent sent = null;
        // The loop keeps the last INSTALL_SHORTCUT broadcast among all that the application has
        // sent.
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                sent = i;
            }
        }
        assertNotNull(sent);
        // The shortcut is named after the file, and its intent uses the app's own OPEN_SHORTCUT
        // action.
        assertEquals("a.txt", sent.getStringExtra("android.intent.extra.shortcut.NAME"));
        Intent open = sent.getParcelableExtra("android.intent.extra.shortcut.INTENT");
        assertEquals("com.zaldenex.filemanager.OPEN_SHORTCUT", open.getAction());
    }

    @Test
    public void openWithShowsTheChooserOrOpenAsWithoutAnApp() throws Exception {
        File file = new File(dir, "a.pdf");
        file.createNewFile();
        FileListFragment f = open("a.pdf");

        // No app takes the type: the "open as" dialog asks for one.
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_open_with, false);
        // Idling lets the dialog fragment's transaction run, so the lookup by the "dialog" tag
        // finds it.
        TestSupportFragments.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof OpenAsDialog);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        TestSupportFragments.idle();

        // A viewer for PDF: the system chooser, with "open as" offered too, for request 1002.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        // A viewer component with an ACTION_VIEW filter for file: URIs of type application/pdf
        // lets the same action resolve an app for a.pdf.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // The row is checked again before the second call.
        f.getActiveView().setItemChecked(0, true);
        f.handleMenuAction(R.id.menu_open_with, false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Uri.fromFile(file), ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // The chooser's initial intents list OpenAsActivity first, so "open as" is offered beside
        // the resolved apps.
        Intent[] extra = (Intent[]) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(OpenAsActivity.class.getName(), extra[0].getComponent().getClassName());
        // Requests started from a fragment carry extra bits above the low 16, so the mask keeps
        // just the fragment's own code; e.g. 0x103EA masks to 0x3EA, which is 1002.
        assertEquals(1002, started.requestCode & 0xffff);
    }

    @Test
    public void theMorePopupOffersWhatFitsTheSelection() throws Exception {
        TestSupportFragments.zip(new File(dir, "pack.zip"), "x");
        new File(dir, "sub").mkdir();
        FileListFragment f = open("sub", "pack.zip");
        // The popup's menu is fetched once; the checks below read its items as the selection
        // changes.
        Menu more = f.getMoreMenu().getMenu();

        // An archive: extract instead of compress, favorite on, home-screen shortcut off by default.
        f.getActiveView().setItemChecked(1, true);
        assertTrue(more.findItem(R.id.menu_extract).isVisible());
        assertFalse(more.findItem(R.id.menu_compress).isVisible());
        assertTrue(more.findItem(R.id.menu_share).isVisible());
        assertTrue(more.findItem(R.id.menu_bookmark).isVisible());
        assertFalse(more.findItem(R.id.menu_shortcut).isVisible());
        // Ending the action mode clears the archive's selection before the folder case is checked.
        f.finishActionMode();
        TestSupportFragments.idle();

        // A folder: no share, no open with; the shortcut shows once the setting allows it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_add_to_home_screen", true).commit();
        f.getActiveView().setItemChecked(0, true);
        assertFalse(more.findItem(R.id.menu_share).isVisible());
        assertFalse(more.findItem(R.id.menu_open_with).isVisible());
        assertTrue(more.findItem(R.id.menu_shortcut).isVisible());

        // Several with a folder among them: compress but no share.
        f.getActiveView().setItemChecked(1, true);
        // Share is checked with findItem returning null: for this selection it is gone from the
        // menu, not just hidden.
        assertNotNull(more.findItem(R.id.menu_compress));
        assertNull(more.findItem(R.id.menu_share));
    }

    // ---- helpers

    private FileListFragment open(String... names) {
        // The folder is opened as a main-storage bookmark, and the fragment then shown is the one
        // returned.
        activity.openBookmark(Bookmark.create(dir.getName(), StorageLocation.MAINSTORAGE, 0,
                dir.getAbsolutePath(), null, true), "test", null, false);
        FileListFragment f = (FileListFragment) TestSupportFragments.current(activity);
        // Waiting for the names here lets callers check rows by index right after open() returns.
        TestSupportFragments.awaitNames(f, names);
        return f;
    }

    private AlertDialog alert(String tag) {
        // Idling first commits pending dialog transactions, so a dialog shown just before is
        // found.
        TestSupportFragments.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message when no fragment has it.
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }
}
