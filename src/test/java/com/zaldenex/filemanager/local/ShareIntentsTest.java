/*
 * Tests how ShareIntents and ViewIntents turn file entries from main storage into intents, read
 * back from the Robolectric activity that started them. setUp builds a plain activity, the main
 * storage file system and a fresh folder; file writes a one-byte file there and returns its entry.
 * Sharing goes through a chooser, which chosen unwraps; opening, shortcuts and the image viewer
 * target the app's own screens, and viewing falls back to a toast when no app can handle the type.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.ShortcutActivity;
import com.zaldenex.filemanager.texteditor.TextEditorActivity;
import com.zaldenex.filemanager.viewer.ImageListHolder;
import com.zaldenex.filemanager.viewer.ImageViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handing files to other apps and to the app's own screens (ShareIntents, ViewIntents).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentsTest {

    private Activity activity;
    private FileSystem fs;
    private File dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        dir = TestSupportFiles.newFolder("share");
    }

    private FileEntry file(String name) throws Exception {
        // Writes a one-byte file in the test folder and looks it up through the main storage file
        // system.
        return fs.getEntry(TestSupportFiles.write(dir, name, 1).getAbsolutePath());
    }

    private Intent chosen() {
        // getNextStartedActivity removes the intent it returns, so successive calls see the
        // started intents in the order they were sent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT; the share and view assertions read
        // that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingSendsTheFilesWithTheirCommonType() throws Exception {
        FileEntry photo = file("a.jpg");
        ShareIntents.share(activity, photo);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type comes from the file's .jpg extension, and the stream is a plain file URI of its
        // path.
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(photo.getPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        ShareIntents.shareMultiple(activity, Arrays.asList(photo, file("b.png")));
        Intent many = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals("image/*", many.getType());
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        ShareIntents.shareMultiple(activity, Arrays.asList(photo, file("c.txt")));
        // A jpeg and a text file have no common top-level type, so the generic binary type is
        // used.
        assertEquals("application/octet-stream", chosen().getType());

        ShareIntents.setAs(activity, photo);
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Setting a file as something sends ATTACH_DATA with the type in the "mimeType" extra.
        assertEquals("image/jpeg", attach.getStringExtra("mimeType"));
    }

    @Test
    public void openingAndShortcutsNameTheFileByItsLocationUri() throws Exception {
        FileEntry folder = fs.getEntry(dir.getAbsolutePath());
        ShareIntents.open(activity, folder);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.zaldenex.filemanager.OPEN_FILE", open.getAction());
        assertEquals("main://0" + dir.getAbsolutePath(), open.getDataString());

        Intent shortcut = ShareIntents.createShortcutIntent(activity, folder);
        assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("main://0" + dir.getAbsolutePath(), shortcut.getDataString());
        // The shortcut marks folders, so it can open them rather than view them as files.
        assertTrue(shortcut.getBooleanExtra("IS_DIRECTORY", false));
    }

    @Test
    public void viewingOffersTheAppsForTheTypeOrTellsThatNoneCan() throws Exception {
        FileEntry text = file("notes.txt");
        Intent view = ViewIntents.createViewIntent(activity, text, null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // A type passed in overrides the one guessed from the .txt extension.
        assertEquals("*/*", ViewIntents.createViewIntent(activity, text, "*/*").getType());
        assertTrue(ViewIntents.startIntent(activity, view, 0, true));
        assertEquals(Intent.ACTION_VIEW, chosen().getAction());

        // From here on, Robolectric throws when no activity resolves an intent, so the unknown
        // type below cannot be started.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent nobody = ViewIntents.createViewIntent(activity, text, "application/x-unknown");
        // With no app for the type, startIntent returns false and shows the toast asserted below.
        assertFalse(ViewIntents.startIntent(activity, nobody, 0, false));
        assertEquals("No app can do this.", ShadowToast.getTextOfLatestToast());

        Intent editor = ViewIntents.createTextEditorIntent(activity, text);
        assertEquals(TextEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("text/plain", editor.getType());

        List<FileEntry> images = new ArrayList<FileEntry>(Arrays.asList(file("a.jpg"), file("b.jpg")));
        // The image list is too large for the intent, so it is kept in ImageListHolder and found
        // again by the request id the intent carries; position 1 selects b.jpg.
        Intent viewer = ViewIntents.createImageViewerIntent(activity, StorageLocation.MAINSTORAGE, 0, images, 1);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ImageListHolder.ImageList list = ImageListHolder.getInstance().get(
                viewer.getStringExtra(ImageViewerActivity.EXTRA_REQUEST_ID));
        assertEquals(images, list.getImages());
        assertEquals(1, list.getPosition());
    }
}
