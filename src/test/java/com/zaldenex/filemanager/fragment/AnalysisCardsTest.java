/*
 * Robolectric tests of the storage analysis cards and the lists they open. Each test launches the
 * main activity, binds the command service and works in a scratch folder on main storage plus an
 * example app's cache folder. It then opens a card screen through openAnalysis or a bookmark and
 * waits for the background analysis before asserting. Cards are found by scanning the card
 * container's children for one whose texts contain a title, so every card check goes through card
 * or awaitCard. Files get their size from setLength without any content being written.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The storage analysis of main storage as cards (StorageAnalysisHandler on CardFragment), the
 * recycle-bin card screen, and the lists the cards open: large files, large folders, app caches.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisCardsTest {

    private MainActivity activity;
    private File dir;
    private File appCache;

    @Before
    public void setUp() throws Exception {
        activity = TestSupportFragments.launchMain();
        TestSupportFragments.bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("analysis");
        // The package name in this path is what the app caches card is expected to show; mkdirs
        // also creates the package folder that tearDown removes.
        appCache = new File(StorageLocation.MAINSTORAGE.getRootPath(), "Android/data/org.example.app/cache");
        appCache.mkdirs();
    }

    @After
    public void tearDown() {
        TestSupportFragments.closeMain();
        TestSupportFragments.deleteTree(dir);
        TestSupportFragments.deleteTree(new File(StorageLocation.MAINSTORAGE.getRootPath(), "Android/data/org.example.app"));
        // Removing the hidden recycle bin folder at the storage root lets the next test start with
        // an empty bin.
        TestSupportFragments.deleteTree(new File(StorageLocation.MAINSTORAGE.getRootPath(), ".$recycle_bin$"));
    }

    @Test
    public void theOverviewShowsTheCardsAndItsLargeFilesCardOpensTheList() throws Exception {
        // 20 MiB, big enough for the file to appear on the large files card.
        sparse(new File(dir, "movie.mkv"), 20L * 1024 * 1024);
        StorageAnalysisHandler overview = openAnalysis();
        View large = awaitCard(overview, activity.getString(R.string.large_files));
        assertTrue(TestSupportFragments.texts(large).contains("movie.mkv"));
        View type = card(overview, activity.getString(R.string.location_mainstorage));
        assertNotNull(type);
        // free_size is formatted with an empty argument and trimmed, which leaves only its fixed
        // words; the type card must contain them whatever size it shows.
        assertTrue(TestSupportFragments.texts(type).toString().contains(activity.getString(R.string.free_size, "").trim()));

        // Clicking the card replaces the current fragment, so the list is read from current() and
        // waited on because it loads in the background.
        TestSupportFragments.click(large);
        FileListFragment list = (FileListFragment) TestSupportFragments.current(activity);
        assertTrue(list instanceof LargeFilesFragment);
        awaitShown(list, "movie.mkv");
    }

    @Test
    public void theTypeCardOpensMainStorageSortedByAnalysedSize() throws Exception {
        File big = new File(dir, "big");
        big.mkdir();
        // The folder holds 3 MiB and the loose file 1 MiB, so the folder's analysed size is the
        // larger of the two.
        sparse(new File(big, "data.bin"), 3L * 1024 * 1024);
        sparse(new File(dir, "mid.bin"), 1024 * 1024);
        StorageAnalysisHandler overview = openAnalysis();
        View type = awaitCard(overview, activity.getString(R.string.location_mainstorage));
        TestSupportFragments.click(type);
        FileListFragment main = (FileListFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, main.getLocation());
        assertTrue(main.isAnalysisMode());
        // Moving the analysis-mode list into the scratch folder narrows the comparison to the two
        // entries made here.
        main.loadPath(dir.getAbsolutePath());
        TestSupportFragments.awaitNames(main, "big", "mid.bin");
    }

    @Test
    public void theAppCachesCardClearsTheCachesAndItsListShowsThem() throws Exception {
        sparse(new File(appCache, "blob.bin"), 2L * 1024 * 1024);
        StorageAnalysisHandler overview = openAnalysis();
        View caches = awaitCard(overview, activity.getString(R.string.app_caches));
        assertTrue(TestSupportFragments.texts(caches).contains("org.example.app"));

        // The card's list: the cache folders, by size.
        activity.openBookmark(Bookmark.create(activity, StorageLocation.APP_CACHES, 1), "test", StorageLocation.STORAGE_ANALYSIS, false);
        FileListFragment list = (FileListFragment) TestSupportFragments.current(activity);
        assertTrue(list instanceof AppCacheHandler);
        // current() is read on each poll because the list fragment fills in the background.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !TestSupportFragments.shown(TestSupportFragments.current(activity)).isEmpty();
            }
        });
        // The first entry is the cache folder itself, named "cache", not the package folder above
        // it.
        assertEquals("cache", TestSupportFragments.shown(list).get(0));
        activity.onBackPressed();
        TestSupportFragments.idle();

        // Clear, confirmed, deletes them.
        overview = (StorageAnalysisHandler) TestSupportFragments.current(activity);
        caches = awaitCard(overview, activity.getString(R.string.app_caches));
        TestSupportFragments.click(caches.findViewById(R.id.clear));
        confirm("delete");
        // The true flag is used where a file must disappear, as in recycle; false is used where a
        // file must appear.
        TestSupportFragments.awaitFile(new File(appCache, "blob.bin"), true);
    }

    @Test
    public void theRecycleBinCardsEmptyTheBin() throws Exception {
        File file = new File(dir, "old.txt");
        // A small file is enough here, since only its name is checked on the bin cards.
        sparse(file, 1000);
        recycle(file);

        // The overview's recycle-bin card lists the item and empties the bin.
        StorageAnalysisHandler overview = openAnalysis();
        View bin = awaitCard(overview, activity.getString(R.string.recycle_bin));
        assertTrue(TestSupportFragments.texts(bin).contains("old.txt"));
        activity.onBackPressed();
        TestSupportFragments.idle();

        // The recycle-bin card screen does the same, and closes once the bin is empty.
        final RecycleBinFragment card = openBinCard();
        View cardView = awaitCard(card, activity.getString(R.string.recycle_bin));
        assertTrue(TestSupportFragments.texts(cardView).contains("old.txt"));
        // The bin card's clear button is labelled with the empty-bin text, unlike the app caches
        // card.
        Button empty = (Button) cardView.findViewById(R.id.clear);
        assertEquals(activity.getString(R.string.menu_empty), empty.getText().toString());
        TestSupportFragments.click(empty);
        confirm("delete");
        awaitClosed(card);
        assertTrue(TestSupportFragments.current(activity) instanceof DesktopFragment);

        // Opened on an empty bin, it says so and closes.
        ShadowToast.reset();
        awaitClosed(openBinCard());
        assertEquals(activity.getString(R.string.recycle_bin_is_empty), ShadowToast.getTextOfLatestToast());
    }

    private RecycleBinFragment openBinCard() {
        // The bin card is opened with no parent location, unlike the list bookmarks, which use the
        // analysis screen.
        activity.openBookmark(Bookmark.create(activity, StorageLocation.RECYCLE_BIN_CARD, 0), "test", null, false);
        return (RecycleBinFragment) TestSupportFragments.current(activity);
    }

    /**
     * Waits until the current fragment is any other than the card, then checks the same condition
     * as an assertion.
     */
    private void awaitClosed(final CardFragment card) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.current(activity) != card;
            }
        });
        assertTrue(TestSupportFragments.current(activity) != card);
    }

    @Test
    public void pullToRefreshAnalysesAgainAndAStorageWithoutRootShowsTheErrorCard() throws Exception {
        StorageAnalysisHandler overview = openAnalysis();
        awaitCard(overview, activity.getString(R.string.location_mainstorage));
        View before = card(overview, activity.getString(R.string.large_files));
        // Before late.iso exists the large files card may be missing altogether, so null is
        // accepted.
        assertTrue(before == null || !TestSupportFragments.texts(before).contains("late.iso"));

        // 30 MiB added after the first analysis, so only a new analysis can put it on the card.
        sparse(new File(dir, "late.iso"), 30L * 1024 * 1024);
        TestSupportFragments.pull((SwipeRefreshLayout) overview.getView().findViewById(R.id.swipe_refresh_layout));
        // A final copy of the overview for use inside the anonymous Callable.
        final StorageAnalysisHandler shown = overview;
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View large = card(shown, activity.getString(R.string.large_files));
                return large != null && TestSupportFragments.texts(large).contains("late.iso");
            }
        });
        View large = card(overview, activity.getString(R.string.large_files));
        assertNotNull(large);
        assertTrue(TestSupportFragments.texts(large).contains("late.iso"));

        // An SD card that is not there cannot be analysed.
        activity.onBackPressed();
        TestSupportFragments.idle();
        // States the precondition that the test host has no SD card root, which is what makes the
        // error card appear.
        assertNull("this host has no SD card", StorageLocation.SDCARD.getRootPath());
        activity.openAnalyzer(StorageLocation.SDCARD, "test");
        CardFragment sd = (CardFragment) TestSupportFragments.current(activity);
        awaitCard(sd, activity.getString(R.string.loading_error));
    }

    @Test
    public void theLargeFoldersListShowsFoldersHoldingTheMostData() throws Exception {
        File big = new File(dir, "bigdir");
        big.mkdir();
        // 60 MiB inside one folder, enough for the large folders list to show it.
        sparse(new File(big, "part.bin"), 60L * 1024 * 1024);
        activity.openBookmark(Bookmark.create(activity, StorageLocation.LARGE_FOLDERS, 1), "test", StorageLocation.STORAGE_ANALYSIS, false);
        FileListFragment list = (FileListFragment) TestSupportFragments.current(activity);
        assertTrue(list instanceof LargeFoldersFragment);
        awaitShown(list, "bigdir");
    }

    // ---- helpers

    private StorageAnalysisHandler openAnalysis() {
        activity.openAnalyzer(StorageLocation.MAINSTORAGE, "test");
        return (StorageAnalysisHandler) TestSupportFragments.current(activity);
    }

    /** The card whose texts include the title, or null. */
    private static View card(CardFragment fragment, String title) {
        // Only direct children of the card container are searched, and the first match wins.
        ViewGroup cards = (ViewGroup) fragment.getView().findViewById(R.id.card_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (TestSupportFragments.texts(cards.getChildAt(i)).contains(title)) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Polls until a card with the title exists, then asserts with the title as message so a
     * failure names the missing card.
     */
    private static View awaitCard(final CardFragment fragment, final String title) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return card(fragment, title) != null;
            }
        });
        View card = card(fragment, title);
        assertNotNull(title, card);
        return card;
    }

    private void awaitShown(final FileListFragment list, final String name) {
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupportFragments.shown(list).contains(name);
            }
        });
        List<String> shown = TestSupportFragments.shown(list);
        assertTrue(shown.toString(), shown.contains(name));
    }

    /**
     * Confirms the dialog with the given tag by pressing its positive button.
     */
    private void confirm(final String tag) {
        // The bin is listed in the background before the confirmation shows.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        final AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The button is polled until visible, so the click does not reach a button that is still
        // hidden.
        TestSupportFragments.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
            }
        });
        TestSupportFragments.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Deletes the file to the recycle bin from its folder in the file list, then goes home. */
    private void recycle(File file) {
        // With this preference off, the delete below goes through without a confirmation dialog,
        // which this helper never answers.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("recycle_bin_confirmation_2", false).commit();
        activity.openBookmark(Bookmark.create("f", StorageLocation.MAINSTORAGE, 0,
                file.getParent(), null, true), "test", null, false);
        FileListFragment f = (FileListFragment) TestSupportFragments.current(activity);
        TestSupportFragments.awaitNames(f, file.getName());
        // The file is the only entry in its folder, so it sits at position 0.
        f.getActiveView().setItemChecked(0, true);
        TestSupportFragments.click(f.getView().findViewById(R.id.bottom_menu_delete));
        // Waits for the file to leave its folder, i.e. to be moved into the bin.
        TestSupportFragments.awaitFile(file, true);
        // At most five back presses until the desktop shows, so the loop always ends even if it is
        // never reached.
        for (int i = 0; i < 5 && !(TestSupportFragments.current(activity) instanceof DesktopFragment); i++) {
            activity.onBackPressed();
            TestSupportFragments.idle();
        }
    }

    private static void sparse(File file, long size) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(size);
        raf.close();
    }
}
