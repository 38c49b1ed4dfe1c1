/*
 * Robolectric tests of how MainActivity shows a main storage folder. They cover row texts, hidden
 * entries, view types, selection with its bottom menu, the path bar, the playing song's marker,
 * search results and the image list handed to the viewer. setUp launches the activity and builds a
 * folder called rows, holding a subfolder with one visible and one hidden file, a text file and a
 * hidden file, all stamped with one modification time. open() opens that folder as a bookmark,
 * waits for the expected number of shown entries and lays the list out. Settings are written
 * before open() so the fragment reads them when it loads, and texts filled in by background loads
 * are polled with awaitEquals.
 */
package com.zaldenex.filemanager.widget;

import static com.zaldenex.filemanager.TestSupportDialogs.list;
import static com.zaldenex.filemanager.TestSupportDialogs.select;
import static com.zaldenex.filemanager.TestSupportDialogs.waitShown;
import static com.zaldenex.filemanager.TestSupportFragments.awaitEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.SearchActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.viewer.ImageListHolder;
import com.zaldenex.filemanager.viewer.ImageViewerActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The rows of a folder of main storage (FileListAdapter2), the bottom menu of a selection and the
 * path bar, as MainActivity shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListRowsTest {

    private MainActivity activity;
    private File dir;
    /**
     * The common modification time, truncated to whole seconds.
     */
    private long may17;

    @Before
    public void setUp() throws IOException {
        activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("rows");
        Calendar time = Calendar.getInstance();
        time.set(2020, Calendar.MAY, 17, 10, 30, 0);
        // The value is truncated to whole seconds, because file modification times can drop
        // milliseconds; for example, 12345 ms becomes 12000.
        may17 = time.getTimeInMillis() / 1000 * 1000;
        new File(dir, "photos").mkdirs();
        write(new File(dir, "photos/a.jpg"), "");
        // The hidden entry inside photos changes photos' item count only when hidden entries are
        // shown.
        write(new File(dir, "photos/.thumbs"), "");
        write(new File(dir, "notes.txt"), "hello");
        write(new File(dir, ".hidden"), "secret");
        // Only the direct children of dir are stamped; the files inside photos keep their own
        // times.
        for (File file : dir.listFiles()) {
            file.setLastModified(may17);
        }
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Waits until shown entries are listed, then lays out the list so that row() finds children.
     */
    private FileListFragment open(int shown) {
        activity.openBookmark(Bookmark.create(StorageLocation.MAINSTORAGE, 0, dir.getPath(), dir.getName(), true),
                "test", null, false);
        FileListFragment fragment = (FileListFragment) TestSupportFragments.current(activity);
        waitShown(fragment, shown);
        layout(list(fragment));
        return fragment;
    }

    private static void layout(AbsListView list) {
        TestSupportFragments.idle();
        TestSupportFragments.layOut(list);
    }

    private static View row(AbsListView list, String name) {
        // indexOf gives the adapter position, and subtracting the first visible position turns it
        // into a child index.
        return list.getChildAt(TestSupportFragments.names(list).indexOf(name) - list.getFirstVisiblePosition());
    }

    /** The row's texts. Sizes, counts and details come from a background load: await them. */
    private static List<String> texts(AbsListView list, String name) {
        return TestSupportFragments.texts(row(list, name));
    }

    private void setting(String key, Object value) {
        // Values go into the same preferences file ViewSettings uses for main storage key 0. A
        // Boolean is stored with putBoolean, and anything else is cast to String; commit writes
        // synchronously, so a following open() reads the value.
        android.content.SharedPreferences.Editor editor = activity.getSharedPreferences(
                ViewSettings.getPrefsName(StorageLocation.MAINSTORAGE, 0, false), 0).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void listRowsShowNameDateAndSizeOrItemCount() throws Exception {
        // The link points at notes.txt. With .hidden left out, three entries are shown: photos,
        // link and notes.txt.
        Files.createSymbolicLink(new File(dir, "link").toPath(), new File(dir, "notes.txt").toPath());
        AbsListView list = list(open(3));
        // Folders first, hidden entries left out.
        assertEquals(Arrays.asList("photos", "link", "notes.txt"), TestSupportFragments.names(list));
        // A folder row shows an item count in place of a size. photos counts 1 item because its
        // hidden file is left out.
        awaitEquals(Arrays.asList("photos", "5/17/20", "1 item"), () -> texts(list, "photos"));
        // The five bytes of "hello" show as 5 B.
        awaitEquals(Arrays.asList("notes.txt", "5/17/20", "5 B"), () -> texts(list, "notes.txt"));
        // A symbolic link carries the shortcut badge; nothing else does.
        assertEquals(View.VISIBLE, row(list, "link").findViewById(R.id.shortcut).getVisibility());
        assertEquals(View.INVISIBLE, row(list, "notes.txt").findViewById(R.id.shortcut).getVisibility());
        // The plain list view hides the details line of each row.
        assertEquals(View.GONE, row(list, "notes.txt").findViewById(R.id.file_details).getVisibility());
    }

    @Test
    public void hiddenEntriesAreShownDimmedWhenTheLocationShowsThem() {
        setting("show_hidden", true);
        AbsListView list = list(open(3));
        assertEquals(Arrays.asList("photos", ".hidden", "notes.txt"), TestSupportFragments.names(list));
        // An icon alpha of 0.5 marks a hidden entry, and other entries keep full opacity.
        assertEquals(0.5f, row(list, ".hidden").findViewById(R.id.icon).getAlpha(), 0f);
        assertEquals(1f, row(list, "notes.txt").findViewById(R.id.icon).getAlpha(), 0f);
        awaitEquals(Arrays.asList(".hidden", "5/17/20", "6 B"), () -> texts(list, ".hidden"));
        // A folder's count takes in its hidden entries too.
        awaitEquals(Arrays.asList("photos", "5/17/20", "2 items"), () -> texts(list, "photos"));
    }

    @Test
    public void detailsViewAddsTimeAndPermissionsAndGridViewShowsOnlyNames() {
        // View type 1 is the details layout, which adds the time and the permissions to each row.
        ViewSettings.setViewType(activity, StorageLocation.MAINSTORAGE, 0, false, 1);
        FileListFragment fragment = open(2);
        final AbsListView list = list(fragment);
        // The expected date text is the short date followed by the time of the same stamp, in the
        // device's time format.
        String dateTime = "5/17/20 " + android.text.format.DateFormat.getTimeFormat(activity).format(new java.util.Date(may17));
        // The permissions are loaded in the background.
        awaitEquals(Arrays.asList("notes.txt", dateTime, "5 B", "-rw"), () -> {
            // The list is laid out again on every poll, so rows rebound after the background load
            // are the ones read.
            layout(list);
            return texts(list, "notes.txt");
        });
        // Permissions show as three characters: d for a folder or - for a file, then r and w.
        awaitEquals(Arrays.asList("photos", dateTime, "1 item", "drw"), () -> texts(list, "photos"));

        // As the view settings switch it.
        ViewSettings.setViewType(activity, StorageLocation.MAINSTORAGE, 0, false, 2);
        // reload() rebuilds the view with the new type, and after waitShown the fragment's list is
        // the grid.
        fragment.reload();
        waitShown(fragment, 2);
        AbsListView grid = list(fragment);
        assertEquals(R.id.grid, grid.getId());
        layout(grid);
        assertEquals(Arrays.asList("notes.txt"), texts(grid, "notes.txt"));
    }

    @Test
    public void selectingRowsChecksThemAndTheBottomMenuFollowsTheCount() {
        FileListFragment fragment = open(2);
        AbsListView list = list(fragment);
        View bar = fragment.getView().findViewById(R.id.bottom_menu_layout);
        assertEquals(View.GONE, bar.getVisibility());

        select(fragment, "notes.txt");
        layout(list);
        // A checked row is shown as activated, while an unchecked one is not.
        assertTrue(row(list, "notes.txt").isActivated());
        assertFalse(row(list, "photos").isActivated());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(Arrays.asList("Copy", "Move", "Rename", "Delete", "More"), TestSupportFragments.texts(bar));
        View rename = bar.findViewById(R.id.bottom_menu_rename);
        assertTrue(rename.isEnabled());
        // An enabled menu item draws its text in opaque white, and a disabled one draws it in
        // grey.
        assertEquals(0xFFFFFFFF, ((TextView) rename.findViewById(R.id.text)).getCurrentTextColor());

        // Rename takes one item: with two it is greyed out.
        select(fragment, "photos");
        assertFalse(rename.isEnabled());
        assertEquals(Color.GRAY, ((TextView) rename.findViewById(R.id.text)).getCurrentTextColor());
        assertTrue(bar.findViewById(R.id.bottom_menu_delete).isEnabled());

        // A long press names the item.
        bar.findViewById(R.id.bottom_menu_copy).performLongClick();
        assertEquals("Copy", ShadowToast.getTextOfLatestToast());

        // Passing both checked names again unchecks them, and with nothing selected the bar is
        // gone.
        select(fragment, "photos", "notes.txt");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pathBarShowsTheFoldersFromTheRootAndOpensTheTappedOne() {
        FileListFragment fragment = open(2);
        AbsListView list = list(fragment);
        int position = TestSupportFragments.names(list).indexOf("photos");
        // Opening photos lists one entry, since its hidden file is left out.
        list.performItemClick(row(list, "photos"), position, position);
        waitShown(fragment, 1);
        View pathBar = fragment.getView().findViewById(R.id.pathbar);
        // The crumbs are the location's name and then each folder from the storage root, separated
        // by the › character.
        assertEquals(Arrays.asList(activity.getString(R.string.location_mainstorage), "\u203A", "rows", "\u203A", "photos"),
                TestSupportFragments.texts(pathBar));
        // Main storage offers its analysis at the end of the bar.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) pathBar).getChildAt(1).getVisibility());

        java.util.ArrayList<View> crumbs = new java.util.ArrayList<View>();
        pathBar.findViewsWithText(crumbs, "rows", View.FIND_VIEWS_WITH_TEXT);
        // Tapping the rows crumb goes back to that folder, which lists its two entries again.
        crumbs.get(0).performClick();
        waitShown(fragment, 2);
        assertEquals(Arrays.asList("photos", "notes.txt"), TestSupportFragments.names(list(fragment)));
        assertEquals(Arrays.asList(activity.getString(R.string.location_mainstorage), "\u203A", "rows"),
                TestSupportFragments.texts(pathBar));
    }

    @Test
    public void theSongInPlayShowsTheRunningEqualizerAndAPausedOneAStillOne() throws Exception {
        write(new File(dir, "song.mp3"), "not really music");
        // The session of the app's music service, connected to this screen as BaseActivity does.
        MediaSessionCompat session = new MediaSessionCompat(activity, "music");
        // The controller is bound to the session and, through its shadow, receives metadata whose
        // media URI is the song file's URI.
        MediaControllerCompat controller = new MediaControllerCompat(activity, session);
        // The system hands the session's item to the controller.
        shadowOf((MediaController) controller.getMediaController()).setMetadata((MediaMetadata) new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, Uri.fromFile(new File(dir, "song.mp3")).toString())
                .build().getMediaMetadata());
        // The controller is set on the activity, so the file list can read the playing item and
        // its state from it.
        MediaControllerCompat.setMediaController(activity, controller);
        play(session, PlaybackStateCompat.STATE_PLAYING);

        // Three entries are shown: photos, notes.txt and song.mp3.
        FileListFragment fragment = open(3);
        AbsListView list = list(fragment);
        ImageView sub = (ImageView) row(list, "song.mp3").findViewById(R.id.subicon);
        assertEquals(View.VISIBLE, sub.getVisibility());
        // The equalizer animation; pausing shows a still frame.
        assertTrue(sub.getDrawable() instanceof AnimationDrawable);
        assertEquals(View.GONE, row(list, "notes.txt").findViewById(R.id.subicon).getVisibility());

        play(session, PlaybackStateCompat.STATE_PAUSED);
        // bind() asks the adapter for a fresh view, so the new playback state shows without
        // another layout.
        assertEquals(View.VISIBLE, bind(list, "song.mp3").getVisibility());
        assertFalse(bind(list, "song.mp3").getDrawable() instanceof AnimationDrawable);

        play(session, PlaybackStateCompat.STATE_STOPPED);
        // When playback is stopped, the sub icon of the song's row is gone.
        assertEquals(View.GONE, bind(list, "song.mp3").getVisibility());
        // Releasing the session ends it once the checks are done.
        session.release();
    }

    /** The sub icon of the row as the list binds it now. */
    private static ImageView bind(AbsListView list, String name) {
        int position = TestSupportFragments.names(list).indexOf(name);
        // getView is called with no recycled view, so the row reflects the adapter's current
        // state.
        return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.subicon);
    }

    private static void play(MediaSessionCompat session, int state) {
        // The state is set at position 0 with speed 1, then idle() runs the listeners that react
        // to it.
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, 0, 1f).build());
        TestSupportFragments.idle();
    }

    @Test
    public void searchRowsShowTheFolderOfEachResult() throws Exception {
        write(new File(dir, "photos/notes-old.txt"), "older");
        // As a folder's search box starts the search screen.
        Intent search = new Intent(activity, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "notes").putExtra("ROOT", dir.getPath())
                .putExtra("LOCATION", StorageLocation.MAINSTORAGE).putExtra("LOCATION_KEY", 0);
        // setup() takes the activity through create, start and resume, which starts the search
        // from the intent.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        final ListView results = (ListView) screen.findViewById(R.id.list);
        // The two results are notes.txt and photos/notes-old.txt, and the wait lasts until the
        // adapter holds both.
        TestSupportFragments.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        layout(results);
        // The folder of each result, from the storage's root.
        assertEquals(Arrays.asList("notes.txt", "/rows/"),
                TestSupportFragments.texts(row(results, "notes.txt")).subList(0, 2));
        // A result's folder is shown from the storage root with slashes on both ends, for example
        // /rows/photos/ for the nested file.
        assertEquals(Arrays.asList("notes-old.txt", "/rows/photos/"),
                TestSupportFragments.texts(row(results, "notes-old.txt")).subList(0, 2));
    }

    @Test
    public void openingAnImageHandsTheViewerTheFoldersImagesOnly() throws Exception {
        write(new File(dir, "b.png"), "");
        write(new File(dir, "c.jpg"), "");
        // Four entries are shown: photos, b.png, c.jpg and notes.txt.
        FileListFragment fragment = open(4);
        AbsListView list = list(fragment);
        int position = TestSupportFragments.names(list).indexOf("c.jpg");
        list.performItemClick(row(list, "c.jpg"), position, position);
        TestSupportFragments.idle();

        // The viewer intent carries only a request id. The image list itself is kept in
        // ImageListHolder under that id.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        ImageListHolder.ImageList images = ImageListHolder.getInstance().get(
                viewer.getStringExtra(ImageViewerActivity.EXTRA_REQUEST_ID));
        List<String> names = new java.util.ArrayList<String>();
        for (com.zaldenex.filemanager.local.FileEntry image : images.getImages()) {
            names.add(image.getName());
        }
        // Only the folder's images are handed over, in list order, and c.jpg, the tapped image,
        // sits at position 1.
        assertEquals(Arrays.asList("b.png", "c.jpg"), names);
        assertEquals(1, images.getPosition());
    }
}
