/*
 * Checks what the analytics tracker sends by capturing the messages logged under the "Analytics"
 * tag. The capture is opened before each test and closed after it, so each test sees only its own
 * hits. Events are checked for category, action, value and a label built from their params. Screen
 * views are checked for the screen name and the custom dimensions. FileSummary is checked for the
 * single string it makes from a list of file entries.
 */
package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.user.AppLaunchState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screens and events go to the analytics tracker (a stand-in that logs the hits it would send).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * Messages logged under "Analytics" since this test's setup; last() reads the newest one.
     */
    private TestSupportLog hits;

    @Before
    public void collectHits() {
        hits = new TestSupportLog("Analytics");
    }

    @After
    public void stopCollecting() {
        // Closing ends the capture, so one test's hits cannot show up in the next test's log.
        hits.close();
    }

    @Test
    public void eventsCarryCategoryActionParamsAsLabelAndValue() {
        AnalyticsTracker.getInstance().eventBuilder("files", "delete")
                .putParam("loc", "main")
                .putLongParam("count", 3)
                .setValue(5)
                .send();
        // The builder's send() must already have logged the hit, because last() looks at the log
        // straight away.
        String hit = last();
        assertTrue(hit, hit.contains("ec=files") && hit.contains("ea=delete") && hit.contains("ev=5")
                && hit.contains("t=event"));
        // Takes the text after "el=" up to the next comma or closing brace, for example
        // "count:3|loc:main".
        String label = hit.substring(hit.indexOf("el=") + 3).split("[,}]")[0];
        // The params are split on "|" and sorted, so the check holds whatever order the builder
        // joins them in.
        assertEquals(new ArrayList<String>(Arrays.asList("count:3", "loc:main")), sorted(label.split("\\|")));

        // No params and no value: the hit has neither a label nor a value.
        AnalyticsTracker.getInstance().eventBuilder("navigation", "up").send();
        hit = last();
        assertTrue(hit, hit.contains("ea=up") && !hit.contains("el=") && !hit.contains("ev="));
    }

    @Test
    public void screenViewsCarryTheCustomDimensions() {
        AnalyticsTracker.getInstance().trackScreen("SearchActivity#main");
        String hit = last();
        assertTrue(hit, hit.contains("screen=SearchActivity#main") && hit.contains("t=screenview"));
        assertTrue(hit, hit.contains("cd1=" + AppLaunchState.getNavigationTypeString()));
        assertTrue(hit, hit.contains("cd3=2"));
        assertTrue(hit, hit.contains("cd4=" + AppLaunchState.getInstallVersionCode()));
    }

    @Test
    public void fileListsAreSummarizedByKindAndExtension() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("analytics-summary");
        new File(dir, "d1").mkdir();
        new File(dir, "d2").mkdir();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.png"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        FileEntry d1 = fs.getEntry(dir + "/d1");
        FileEntry d2 = fs.getEntry(dir + "/d2");
        FileEntry a = fs.getEntry(dir + "/a.jpg");
        FileEntry b = fs.getEntry(dir + "/b.jpg");
        FileEntry c = fs.getEntry(dir + "/c.png");

        // A single directory gives "dir", and two or more give the plural "dirs".
        assertEquals("dir", AnalyticsTracker.FileSummary.summarize(list(d1)));
        assertEquals("dirs", AnalyticsTracker.FileSummary.summarize(list(d1, d2)));
        // Files are summarized as kind, " : ", extension, and the kind turns plural for two or
        // more files.
        assertEquals("file : jpg", AnalyticsTracker.FileSummary.summarize(list(a)));
        assertEquals("files : jpg", AnalyticsTracker.FileSummary.summarize(list(a, b)));
        // When the files have different extensions, "file_mixed" takes the place of the extension.
        assertEquals("files : file_mixed", AnalyticsTracker.FileSummary.summarize(list(a, b, c)));
        // A mix of directories and files gives "mixed", whatever order they come in.
        assertEquals("mixed", AnalyticsTracker.FileSummary.summarize(list(d1, a)));
        assertEquals("mixed", AnalyticsTracker.FileSummary.summarize(list(a, d1, b)));
        // An empty list gives "unknown" rather than failing.
        assertEquals("unknown", AnalyticsTracker.FileSummary.summarize(new ArrayList<FileEntry>()));
    }

    /**
     * Fails the test when nothing was logged, instead of letting get(-1) throw an index error.
     */
    private String last() {
        List<String> messages = hits.messages();
        assertFalse("no hit sent", messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    /**
     * Returns a sorted copy, so comparing two lists does not depend on their order.
     */
    private static List<String> sorted(String[] parts) {
        List<String> list = new ArrayList<String>(Arrays.asList(parts));
        java.util.Collections.sort(list);
        return list;
    }

    private static List<FileEntry> list(FileEntry... entries) {
        // Wrapped in an ArrayList, so the list can grow, unlike the fixed-size view from
        // Arrays.asList.
        return new ArrayList<FileEntry>(Arrays.asList(entries));
    }
}
