/*
 * Drives TextEditorActivity through Robolectric with a view intent for a plain-text file URI, then
 * checks the loaded text, the "*" that marks unsaved edits in the title, saving from the menu and
 * on back, what survives a recreate, and closing with a toast when the file is missing. Helpers
 * build the intent, write and read UTF-8 files, and find the EditText. Loading and saving finish
 * later than the call that starts them, so most checks poll with waitFor.
 */
package com.zaldenex.filemanager.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zaldenex.filemanager.TestSupportFragments;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's text editor: opens a text file, marks unsaved edits in the title, and writes them back
 * with the save button or when leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditorActivityTest {

    /**
     * Runs the editor through Robolectric's setup (created, started, resumed, visible) and returns
     * the activity.
     */
    private static TextEditorActivity open(File file) {
        return editor(file).setup().get();
    }

    /**
     * Returns the controller before anything is created, so a caller can both set it up and later
     * recreate it. The explicit class makes the intent reach the editor no matter how the file URI
     * and "text/plain" type would resolve.
     */
    private static ActivityController<TextEditorActivity> editor(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "text/plain");
        intent.setClass(RuntimeEnvironment.getApplication(), TextEditorActivity.class);
        return Robolectric.buildActivity(TextEditorActivity.class, intent);
    }

    /**
     * Each file gets its own folder, keyed by its name, so tests never share a file. The text is
     * written as UTF-8 so that characters such as "äö" can be compared after loading.
     */
    private static File textFile(String name, String text) throws Exception {
        File file = new File(TestSupportFragments.mainStorageFolder("editor-" + name), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Decoded as UTF-8 as well, so the comparison with the expected string is exact.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void aTextIsOpenedEditedAndSaved() throws Exception {
        File file = textFile("notes.txt", "first line\nzweite Zeile äö");
        final TextEditorActivity activity = open(file);
        final EditText editor = findEditor(activity);
        // The text is read only after the editor is enabled, which the test takes as the load
        // being done.
        assertTrue(TestSupportFragments.waitFor(() -> editor.isEnabled()));
        assertEquals("first line\nzweite Zeile äö", editor.getText().toString());
        assertEquals("notes.txt", activity.getTitle().toString());

        editor.setText("changed text");
        // Editing alone, without saving, adds the leading "*" to the title.
        assertEquals("*notes.txt", activity.getTitle().toString());
        // Menu item 1 saves; the "*" goes only once the write has finished, hence the wait.
        shadowOf(activity).clickMenuItem(1);
        assertTrue(TestSupportFragments.waitFor(() -> "notes.txt".equals(activity.getTitle().toString())));
        assertEquals("changed text", read(file));
        // A save sets RESULT_OK but leaves the editor open.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(!activity.isFinishing());

        // Leaving with unsaved changes saves them first.
        editor.setText("saved on back");
        // Back with unsaved text finishes the activity only after the write, so the file is read
        // once it is finishing.
        activity.onBackPressed();
        assertTrue(TestSupportFragments.waitFor(() -> activity.isFinishing()));
        assertEquals("saved on back", read(file));
    }

    @Test
    public void aRecreatedEditorShowsTheFileAgainAndKeepsUnsavedEdits() throws Exception {
        File file = textFile("turned.txt", "on disk");
        // The controller is kept so the same editor can be recreated twice.
        ActivityController<TextEditorActivity> controller = editor(file).setup();
        assertTrue(TestSupportFragments.waitFor(() -> findEditor(controller.get()).isEnabled()));
        // With nothing unsaved, the recreated editor loads the file again from disk.
        controller.recreate();
        assertTrue(TestSupportFragments.waitFor(() -> findEditor(controller.get()).isEnabled()));
        assertEquals("on disk", findEditor(controller.get()).getText().toString());

        findEditor(controller.get()).setText("unsaved");
        controller.recreate();
        // Checked at once, without waiting: the unsaved text comes back with the recreated
        // activity, and the title keeps its "*".
        assertEquals("unsaved", findEditor(controller.get()).getText().toString());
        assertEquals("*turned.txt", controller.get().getTitle().toString());
    }

    @Test
    public void aFileThatCannotBeReadIsNotOpened() throws Exception {
        // The file is never written, so loading fails; the editor then finishes and shows
        // error_file_load as a toast.
        final TextEditorActivity activity = open(new File(TestSupportFragments.mainStorageFolder("editor-gone"), "gone.txt"));
        assertTrue(TestSupportFragments.waitFor(() -> activity.isFinishing()));
        assertEquals(activity.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
    }

    private static EditText findEditor(Activity activity) {
        // Relies on the EditText being the first child of the content view; any other layout makes
        // the cast fail.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (EditText) content.getChildAt(0);
    }
}
