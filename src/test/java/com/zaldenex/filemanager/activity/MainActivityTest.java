/*
 * Checks MainActivity's fragment back stack and its entry points. Each opened bookmark pushes one
 * ClipboardFragment above the DesktopFragment. Opening a location that is already shown pops what
 * lies above it, and closing a location also closes those above. Other tests cover the OPEN_FILE
 * and OPEN_ANALYSIS intents, the listener calls sent when locations change, and the remote, cloud
 * and server dialogs. Most steps call TestSupportFragments.idle(), because fragment transactions
 * and dialogs are committed later on the main looper.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.ChooseSmbDialog;
import com.zaldenex.filemanager.dialog.CloudChooserDialog;
import com.zaldenex.filemanager.dialog.RemoteChooserDialog;
import com.zaldenex.filemanager.dialog.ServerDialog;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.DesktopFragment;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.fragment.StorageAnalysisHandler;
import com.zaldenex.filemanager.local.ShareIntents;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: locations open one above the other (each at most once), close with the ones
 * above them, come from OPEN_FILE and OPEN_ANALYSIS intents, and the add-server and add-cloud
 * flows; the location lists hear when locations change.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test that launches the screen; close() shuts it down afterwards.
     */
    private MainActivity activity;

    @After
    public void close() {
        TestSupportFragments.closeMain();
    }

    /**
     * The fragment now on top of the stack, cast to ClipboardFragment so its location and tag can
     * be read.
     */
    private ClipboardFragment current() {
        return (ClipboardFragment) TestSupportFragments.current(activity);
    }

    /**
     * The desktop sits below every back stack entry, so the depth counts the locations opened
     * above it.
     */
    private int depth() {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    @Test
    public void theOptionsMenuOfEveryLocationOpensTheSettings() {
        activity = TestSupportFragments.launchMain();
        activity.openBookmark(Bookmark.create(activity, StorageLocation.MAINSTORAGE, 0), "test", null, false);
        TestSupportFragments.idle();
        assertNotNull(TestSupportFragments.menuItem(activity, R.id.menu_settings));
        // The settings item starts SettingsActivity rather than opening a fragment.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationsOpenAboveEachOtherOnceAndCloseWithTheOnesAbove() {
        activity = TestSupportFragments.launchMain();
        assertTrue(current() instanceof DesktopFragment);
        assertEquals(0, depth());

        activity.openBookmark(Bookmark.create(activity, StorageLocation.IMAGE, 0), "test", null, false);
        TestSupportFragments.idle();
        assertEquals(StorageLocation.IMAGE, current().getLocation());
        // Fragment tags join the location key and the id, here "image:0".
        assertEquals("image:0", current().getTag());
        assertEquals(activity.getString(R.string.location_images), activity.getSupportActionBar().getTitle());
        Fragment images = current();

        activity.openBookmark(Bookmark.create(activity, StorageLocation.MAINSTORAGE, 0), "test", null, false);
        TestSupportFragments.idle();
        assertEquals(StorageLocation.MAINSTORAGE, current().getLocation());
        // A second location gives depth 2: images at 1 and main storage at 2.
        assertEquals(2, depth());
        assertEquals(activity.getString(R.string.location_mainstorage), activity.getSupportActionBar().getTitle());

        // An open location comes back to the top, with what was above it closed.
        activity.openBookmark(Bookmark.create(activity, StorageLocation.IMAGE, 0), "test", null, false);
        TestSupportFragments.idle();
        // The same images fragment comes back, not a new one, and depth drops to 1 because main
        // storage was popped.
        assertTrue(images == current());
        assertEquals(1, depth());
        assertEquals(activity.getString(R.string.location_images), activity.getSupportActionBar().getTitle());

        activity.openBookmark(Bookmark.create(activity, StorageLocation.MAINSTORAGE, 0), "test", null, false);
        TestSupportFragments.idle();
        // Closing images, with main storage opened above it again, removes both and returns to the
        // desktop at depth 0.
        activity.closeLocation(StorageLocation.IMAGE, 0, "test");
        TestSupportFragments.idle();
        assertTrue(current() instanceof DesktopFragment);
        assertEquals(0, depth());
        assertEquals(activity.getString(R.string.location_home), activity.getSupportActionBar().getTitle());

        // From the first location, back leaves the app.
        activity.finishFragment(false, "test");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openFileAndOpenAnalysisIntentsOpenTheirLocations() {
        activity = TestSupportFragments.launchMain();
        final File dir = TestSupportFragments.mainStorageFolder("main-open-file");
        new File(dir, "sub").mkdir();

        // The uri host holds the location id, 0, and its path is the folder; the folder's title
        // path then changes to that path after loading, so the test waits for it.
        activity.onNewIntent(new Intent("com.zaldenex.filemanager.OPEN_FILE", Uri.parse("main://0" + dir + "/sub")));
        TestSupportFragments.idle();
        assertEquals("main:0", current().getTag());
        final FileListFragment folder = (FileListFragment) current();
        assertTrue(TestSupportFragments.waitFor(() -> (dir + "/sub").equals(folder.getTitlePath())));

        // A uri that does not name a location key opens nothing.
        activity.onNewIntent(new Intent("com.zaldenex.filemanager.OPEN_FILE", Uri.parse("main://x" + dir)));
        TestSupportFragments.idle();
        assertTrue(folder == current());

        activity.onNewIntent(new Intent("com.zaldenex.filemanager.OPEN_ANALYSIS")
                .putExtra("LOCATION", StorageLocation.MAINSTORAGE));
        TestSupportFragments.idle();
        assertTrue(current() instanceof StorageAnalysisHandler);
        assertEquals("storage_analysis:1", current().getTag());
    }

    @Test
    public void theStorageFullNotificationCreatesTheActivityOnTheStorageAnalysis() {
        // Launching with the analysis intent puts the analysis fragment on top as soon as the
        // activity starts.
        activity = TestSupportFragments.launchMain(true,
                ShareIntents.createAnalysisIntent(RuntimeEnvironment.getApplication(), StorageLocation.MAINSTORAGE));
        assertTrue(current() instanceof StorageAnalysisHandler);
        assertEquals("storage_analysis:1", current().getTag());
    }

    @Test
    public void theLocationListsHearOfChangedLocationsAndTitles() {
        activity = TestSupportFragments.launchMain();
        final List<String> heard = new ArrayList<String>();
        MainActivity.NavigationListener navigation = new MainActivity.NavigationListener() {
            @Override
            public void updateTitle(String title) {
                heard.add("title " + title);
            }

            @Override
            public void onLocationsChanged() {
                heard.add("locations");
            }
        };
        MainActivity.RefreshListener refresh = new MainActivity.RefreshListener() {
            @Override
            public void refresh() {
                heard.add("refresh");
            }
        };
        activity.addNavigationListener(navigation);
        activity.addRefreshListener(refresh);

        // A location update tells navigation listeners that the locations changed and then tells
        // refresh listeners, which gives the first "locations", "refresh" pair.
        activity.getLocationActionListener().onLocationUpdated(StorageLocation.FTP, 1);
        activity.getLocationListener().onStorageAction(StorageLocation.DROPBOX, 0);
        // Opening the video location sends only title updates, once or more depending on when its
        // folder loads.
        activity.openBookmark(Bookmark.create(activity, StorageLocation.VIDEO, 0), "test", null, false);
        TestSupportFragments.idle();
        activity.removeNavigationListener(navigation);
        activity.removeRefreshListener(refresh);
        // After both listeners are removed, this update adds nothing to the recorded list.
        activity.getLocationActionListener().onLocationUpdated(StorageLocation.FTP, 1);

        assertEquals(java.util.Arrays.asList("locations", "refresh", "locations", "refresh"), heard.subList(0, 4));
        // The title of the location shown (once or again after its folder loaded).
        assertTrue(heard.size() > 4);
        for (String title : heard.subList(4, heard.size())) {
            assertEquals("title " + activity.getString(R.string.location_video), title);
        }
    }

    @Test
    public void theAddFlowsShowTheirChoosersAndTheServerDialog() {
        activity = TestSupportFragments.launchMain();
        activity.addRemoteLocation();
        assertTrue(dialog("chooseRemote") instanceof RemoteChooserDialog);
        activity.addCloudLocation();
        assertTrue(dialog("chooseCloud") instanceof CloudChooserDialog);

        // Choosing SMB without an address first shows the SMB chooser; choosing a path from it
        // opens the server dialog with that host.
        activity.getRemoteSelectListener().onRemoteSelected(StorageLocation.SMB, false);
        assertTrue(dialog("chooseSmb") instanceof ChooseSmbDialog);
        activity.getPathSelectListener().onPathSelected("192.168.1.20");
        DialogFragment server = dialog("server");
        assertTrue(server instanceof ServerDialog);
        assertEquals(StorageLocation.SMB, server.getArguments().getSerializable("location"));
        assertEquals("192.168.1.20", server.getArguments().getString("host"));
        assertEquals(1, server.getArguments().getInt("action"));
        server.dismiss();
        TestSupportFragments.idle();

        // SFTP goes straight to the server dialog with no host and the default port 22.
        activity.getRemoteSelectListener().onRemoteSelected(StorageLocation.SFTP, false);
        server = dialog("server");
        assertEquals(StorageLocation.SFTP, server.getArguments().getSerializable("location"));
        assertEquals(22, server.getArguments().getInt("port"));
        assertNull(server.getArguments().getString("host"));

        // The debug entry opens the developer settings.
        activity.openBookmark(Bookmark.create(activity, StorageLocation.DEBUG, 0), "test", null, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(DevSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storageAccessIsAskedWithTheGuideThenThePickerAndMusicGoesToAPlayer() {
        activity = TestSupportFragments.launchMain();
        // With this error cause, the guide dialog is shown and receives the cause and the location
        // as arguments.
        activity.requestStorageAccess(3, StorageLocation.SDCARD, false);
        DialogFragment guide = dialog("storage_guide");
        assertNotNull(guide);
        assertEquals(3, guide.getArguments().getInt("ERROR_CAUSE"));
        assertEquals(StorageLocation.SDCARD, guide.getArguments().getSerializable("LOCATION"));

        // Here the activity starts the system's document tree picker instead of the guide.
        activity.requestStorageAccess(0, StorageLocation.USBVOLUME, true);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker was left without a choice: nothing changes.
        activity.onActivityResult(picker.requestCode, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isActive());

        // Without the app's music service the song goes to the system's player.
        Uri song = Uri.fromFile(new File(TestSupportFragments.mainStorageFolder("main-music"), "song.mp3"));
        // The song has the .mp3 extension, so the started VIEW intent has the type "audio/mpeg".
        activity.playMusic(song, new android.os.Bundle());
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(song, played.getData());
        assertEquals("audio/mpeg", played.getType());
    }

    /**
     * Runs pending transactions first, since showing a dialog is committed later; returns null if
     * no fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        TestSupportFragments.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
