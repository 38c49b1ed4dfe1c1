/*
 * Starts ShortcutActivity with OPEN_SHORTCUT intents and inspects the one activity it launches
 * before finishing. opened() puts "<location>://<key><path>" in the data with "IS_DIRECTORY",
 * asserts that the activity finished during create, and returns the next started intent.
 * assertMainScreen checks that intent for MainActivity, OPEN_FILE, the unchanged URI and exactly
 * three flags. A folder, a file of an unviewable type, a missing file and an FTP URI all reach the
 * main screen; only the existing text file leaves as ACTION_VIEW.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zaldenex.filemanager.TestSupportFragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A home screen shortcut (OPEN_SHORTCUT, data "<location>://<key><path>"): a local file opens in
 * the app that views its type, anything else in the main screen; then the trampoline closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    private static Intent opened(String uri, boolean directory) {
        Intent intent = new Intent("com.zaldenex.filemanager.OPEN_SHORTCUT", Uri.parse(uri));
        intent.setClass(RuntimeEnvironment.getApplication(), ShortcutActivity.class);
        intent.putExtra("IS_DIRECTORY", directory);
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertMainScreen(Intent started, String uri) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.zaldenex.filemanager.OPEN_FILE", started.getAction());
        assertEquals(uri, started.getDataString());
        // getFlags is compared for equality, so the intent must carry exactly these three flags;
        // any other flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags());
    }

    @Test
    public void aFolderOpensInTheMainScreen() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("shortcut-folder");
        String uri = "main://0" + dir.getPath();
        assertMainScreen(opened(uri, true), uri);
    }

    @Test
    public void aLocalFileOpensInItsViewerAndOtherFilesInTheMainScreen() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("shortcut-file");
        File text = new File(dir, "notes.txt");
        new FileOutputStream(text).close();
        // The app's own text editor views text/plain.
        Intent started = opened("main://0" + text.getPath(), false);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(text), started.getData());
        assertEquals("text/plain", started.getType());

        // No app views this type.
        File unknown = new File(dir, "data.zzq");
        new FileOutputStream(unknown).close();
        // The data string of the fallback is the shortcut URI exactly as given.
        assertMainScreen(opened("main://0" + unknown.getPath(), false), "main://0" + unknown.getPath());
        // A file that is gone, and a file on a server.
        assertMainScreen(opened("main://0" + dir + "/gone.txt", false), "main://0" + dir + "/gone.txt");
        // The server URI keeps its upper-case scheme and key 1 unchanged in the main screen
        // intent.
        assertMainScreen(opened("FTP://1/docs/notes.txt", false), "FTP://1/docs/notes.txt");
    }
}
