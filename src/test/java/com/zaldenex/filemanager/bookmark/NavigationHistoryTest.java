/*
 * Tests NavigationHistory, a per-location and per-slot history shared across the process. Tests
 * push folder entries with a list position and offset, then pop them back newest first. The
 * history keeps only the latest sixteen, and saved visits show up in HistoryAdapter. setUp and
 * tearDown clear the shared history, so no test sees another test's entries.
 */
package com.zaldenex.filemanager.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NavigationHistoryTest {

    /** A pane slot of this test's own; the histories live as long as the process. */
    private static final int SLOT = 77;

    private NavigationHistory history;
    private FileSystem fs;
    private File dir;

    @Before
    public void setUp() {
        // getInstance returns the same object for the same location and slot, as the first test
        // asserts.
        history = NavigationHistory.getInstance(StorageLocation.MAINSTORAGE, SLOT);
        history.clear();
        fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        dir = TestSupportFiles.newFolder("history");
    }

    @After
    public void tearDown() {
        history.clear();
    }

    /**
     * Builds the entry for a child of the test folder by its absolute path.
     */
    private FileEntry entry(String name) throws Exception {
        return fs.getEntry(new File(dir, name).getAbsolutePath());
    }

    @Test
    public void backGoesToThePreviousFolderWithItsScrollPosition() throws Exception {
        assertSame(history, NavigationHistory.getInstance(StorageLocation.MAINSTORAGE, SLOT));
        // The two numbers are the list position and the scroll offset restored on going back.
        history.push(entry("a"), 3, 40);
        // Visiting the folder shown again adds nothing.
        history.push(entry("a"), 5, 0);
        history.push(entry("b"), 7, 12);

        // findByPath locates a folder that is still in the history by its path.
        assertEquals(entry("a").getPath(), history.findByPath(entry("a").getPath()).getPath());
        NavigationHistory.HistoryEntry back = history.pop();
        assertEquals(entry("b").getPath(), back.getFile().getPath());
        assertEquals(7, back.getPosition());
        assertEquals(12, back.getOffset());
        back = history.pop();
        // The repeated push of a added nothing, so a comes back with its first position and
        // offset, 3 and 40, not 5 and 0.
        assertEquals(entry("a").getPath(), back.getFile().getPath());
        assertEquals(3, back.getPosition());
        assertEquals(40, back.getOffset());
        assertNull(history.pop());
    }

    @Test
    public void onlyTheLatestSixteenFoldersAreKept() throws Exception {
        for (int i = 0; i < 17; i++) {
            // 17 pushes, d0 to d16. Only the latest sixteen are kept, so d0 drops out.
            history.push(entry("d" + i), i, 0);
        }
        // Pops return d16 down to d1, after which the history is empty and d0 cannot be found.
        for (int i = 16; i >= 1; i--) {
            assertEquals(entry("d" + i).getPath(), history.pop().getFile().getPath());
        }
        assertNull(history.pop());
        assertNull(history.findByPath(entry("d0").getPath()));
    }

    @Test
    public void savedVisitsAreListedInTheHistoryNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = new File(dir, "first");
        File second = new File(dir, "second");
        // The database is opened here first: the app's worker threads ask for 32 KB stacks,
        // which this JVM (unlike the device's) can't open SQLite in under Robolectric.
        context.getContentResolver().query(BookmarkProvider.CONTENT_URI, null, null, null, null).close();
        // The adapter lists saved visits; it is reloaded in each poll until the new row appears.
        final HistoryAdapter adapter = new HistoryAdapter(context);
        // The save finishes off the test thread, hence the polling until the count reaches 1.
        history.save(context, fs.getEntry(first.getAbsolutePath()));
        TestSupportFiles.idleUntil(() -> {
            adapter.reload();
            return adapter.getCount() == 1;
        });
        // The second visit comes a moment later (visits are dated in milliseconds).
        Thread.sleep(5);
        history.save(context, fs.getEntry(second.getAbsolutePath()));
        TestSupportFiles.idleUntil(() -> {
            adapter.reload();
            return adapter.getCount() == 2;
        });
        assertEquals(2, adapter.getCount());
        // The newest visit comes first, so second is at index 0 and first at index 1.
        Bookmark latest = (Bookmark) adapter.getItem(0);
        assertEquals(second.getAbsolutePath(), latest.getPath());
        assertEquals(StorageLocation.MAINSTORAGE, latest.getLocation());
        // The display path is relative to the main storage root: the test folder's name and then
        // "second".
        assertEquals("/" + dir.getName() + "/second", latest.getDisplayPath());
        assertEquals(first.getAbsolutePath(), ((Bookmark) adapter.getItem(1)).getPath());
        // The location heads only the first of the rows of one location.
        View top = adapter.getView(0, null, null);
        assertEquals("/" + dir.getName() + "/second", ((TextView) top.findViewById(R.id.path)).getText().toString());
        assertEquals(View.VISIBLE, top.findViewById(R.id.location_layout).getVisibility());
        // The second row shares the first row's location, so its location header is hidden.
        assertEquals(View.GONE, adapter.getView(1, null, null).findViewById(R.id.location_layout).getVisibility());
    }
}
