/*
 * Tests SearchActivity, which takes ACTION_SEARCH with the query in SearchManager.QUERY and the
 * folder, location and key in "ROOT", "LOCATION" and "LOCATION_KEY". It also tests SearchTask,
 * which walks a folder tree and reports through a FileListCallback. folderWithNotes builds the
 * same tree for each test: notes.txt and other.jpg at the top and notes2.txt in sub, so "notes"
 * matches two files in two folders. The screen tests wait on the spinner or the snackbar because
 * results arrive from another thread. The SearchTask tests call search() directly and record the
 * callbacks in the order they ran.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.search.SearchTask;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The search screen (ACTION_SEARCH with the query, the folder and its location) and the search
 * engine under it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void matchesOfTheFolderTreeAreListedAndATapOpensTheFileInTheMainScreen() throws Exception {
        File dir = folderWithNotes("search-screen");
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search(dir.getPath(), "notes"))
                .setup().get();
        final ListView list = activity.findViewById(R.id.list);
        // The search runs off the main thread, so the spinner turning GONE is the sign that the
        // list has been filled.
        assertTrue(TestSupportFragments.waitFor(() ->
                activity.findViewById(R.id.progress_spinner).getVisibility() == View.GONE));
        assertEquals(activity.getString(R.string.search_location, activity.getString(R.string.location_mainstorage)),
                activity.getSupportActionBar().getTitle());
        // The query is shown in quotes, so the query notes appears as "notes".
        assertEquals("\"notes\"", ((android.widget.TextView) activity.findViewById(R.id.query)).getText().toString());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        }
        // Sorting makes the check independent of walk order. The result must include
        // sub/notes2.txt, which proves the search descends into subfolders, and must exclude
        // other.jpg.
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("notes.txt", "notes2.txt"), names);

        // The entry is read before the click because the click finishes the activity. The started
        // intent must carry this entry's URI as its data.
        FileEntry first = (FileEntry) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.zaldenex.filemanager.OPEN_FILE", opened.getAction());
        assertEquals(first.getUri(), opened.getData().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPathThatIsNotAFolderEndsTheSearchWithTheErrorWhichTheScreenShows() throws Exception {
        File dir = folderWithNotes("search-error");
        final List<String> calls = new ArrayList<String>();
        // Each callback appends a fixed label, which records only which callback ran and in what
        // order: onItemsLoaded as "items", onLoadStarted as "cancelled", onLoadFinished as
        // "error".
        FileListCallback callback = new FileListCallback() {
            @Override
            public void onItemsLoaded(List<FileEntry> items) {
                calls.add("items");
            }

            @Override
            public void onLoadStarted() {
                calls.add("cancelled");
            }

            @Override
            public void onLoadFinished() {
                calls.add("error");
            }
        };
        new SearchTask(RuntimeEnvironment.getApplication(), StorageLocation.MAINSTORAGE, 0, callback)
                .search(new File(dir, "notes.txt").getPath(), "notes");
        // Searching from notes.txt, a file rather than a folder, must run onLoadFinished alone,
        // with no items and no onLoadStarted.
        assertEquals(java.util.Arrays.asList("error"), calls);

        // A search from a folder deleted behind the app's back: the screen shows the error the
        // search thread reports, in a yellow snackbar that stays.
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                search(new File(dir, "gone").getPath(), "notes")).setup().get();
        assertTrue(TestSupportFragments.waitFor(() ->
                activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null));
        android.widget.TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.error_file_search), text.getText().toString());
        // The error snackbar's text is YELLOW, and the screen stays open instead of finishing.
        assertEquals(android.graphics.Color.YELLOW, text.getCurrentTextColor());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutALocationTheScreenCloses() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "x");
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // With no "ROOT", "LOCATION" or "LOCATION_KEY" extras, the activity finishes during
        // create.
        assertTrue(Robolectric.buildActivity(SearchActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void aCancelledSearchStopsAtTheNextFolderAndReportsTheCancel() throws Exception {
        File dir = folderWithNotes("search-cancel");
        final List<String> calls = new ArrayList<String>();
        // A one-element array lets the anonymous callback reach the task it is passed to, which is
        // assigned only after the callback exists.
        final SearchTask[] task = new SearchTask[1];
        task[0] = new SearchTask(RuntimeEnvironment.getApplication(), StorageLocation.MAINSTORAGE, 0, new FileListCallback() {
            @Override
            public void onItemsLoaded(List<FileEntry> items) {
                for (FileEntry item : items) {
                    calls.add(item.getName());
                }
                // The cancel is made inside the first onItemsLoaded. The expected sequence is
                // notes.txt and then onLoadStarted, so notes2.txt in sub is never reported.
                task[0].cancel();
            }

            @Override
            public void onLoadStarted() {
                calls.add("cancelled");
            }

            @Override
            public void onLoadFinished() {
                calls.add("error");
            }
        });
        task[0].search(dir.getPath(), "notes");
        // Only the first folder was searched; "sub" was not entered.
        assertEquals(java.util.Arrays.asList("notes.txt", "cancelled"), calls);
    }

    private static File folderWithNotes(String name) throws Exception {
        File dir = TestSupportFragments.mainStorageFolder(name);
        new File(dir, "sub").mkdirs();
        // Empty files are enough because matching is by name. The path "sub/notes2.txt" depends on
        // the mkdirs just above.
        for (String file : new String[] {"notes.txt", "sub/notes2.txt", "other.jpg"}) {
            new FileOutputStream(new File(dir, file)).close();
        }
        return dir;
    }

    private static Intent search(String root, String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("ROOT", root);
        intent.putExtra("LOCATION", StorageLocation.MAINSTORAGE);
        intent.putExtra("LOCATION_KEY", 0);
        return intent;
    }
}
