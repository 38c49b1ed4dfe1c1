/*
 * Robolectric tests that open a folder of main storage in MainActivity, select entries, press the
 * menus a user would, and check each file dialog's texts, its validation and what it leaves on
 * disk. setUp launches the activity, binds the command service and fills a fresh folder with
 * notes.txt and an empty photos folder. Commands finish after a button press returns, so the tests
 * poll with TestSupportFragments.waitFor for the disk or dialog state and then assert it. The
 * press helper and its wrappers wait out the buttons' click throttle before each click, so every
 * press in a test is answered.
 */
package com.zaldenex.filemanager.dialog;

import static com.zaldenex.filemanager.TestSupportDialogs.bindCommandService;
import static com.zaldenex.filemanager.TestSupportDialogs.bottom;
import static com.zaldenex.filemanager.TestSupportDialogs.dialog;
import static com.zaldenex.filemanager.TestSupportDialogs.onDisk;
import static com.zaldenex.filemanager.TestSupportDialogs.openFolder;
import static com.zaldenex.filemanager.TestSupportDialogs.select;
import static com.zaldenex.filemanager.TestSupportDialogs.waitShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.fragment.SelectionSettingsFragment;
import com.zaldenex.filemanager.fragment.LocationSettingsFragment;
import com.zaldenex.filemanager.texteditor.TextEditorActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The dialogs a folder of main storage shows, driven from MainActivity as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListDialogsTest {

    /**
     * Set again before each test. The dialogs folder starts with notes.txt holding "hello" and an
     * empty photos folder.
     */
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws IOException {
        activity = TestSupportFragments.launchMain();
        bindCommandService();
        dir = TestSupportFragments.mainStorageFolder("dialogs");
        // These five bytes of notes.txt show up in later sums, such as 5 + content.length() in the
        // delete count and 1234 + 5 = 1239 in the properties total.
        write(new File(dir, "notes.txt"), "hello");
        new File(dir, "photos").mkdirs();
    }

    /**
     * Writes the text as UTF-8, replacing any earlier content. The stream is closed even when the
     * write throws.
     */
    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void ok(DialogFragment dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Null while the name is accepted. The name dialogs set the error both as the text changes and
     * on OK, so tests read it after either.
     */
    private static CharSequence error(DialogFragment dialog) {
        return ((TextInputLayout) dialog.getDialog().findViewById(R.id.filename_layout)).getError();
    }

    @Test
    public void renameDialogPreselectsTheNameAndRenamesTheFile() {
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "notes.txt");
        bottom(fragment, R.id.bottom_menu_rename);

        RenameFileDialog dialog = dialog(activity, "rename");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.file_name);
        assertEquals("notes.txt", name.getText().toString());
        // Only the base name is selected, 0 to 5 covering "notes" and leaving ".txt", so typing
        // replaces the name and keeps the extension.
        assertEquals(0, name.getSelectionStart());
        assertEquals(5, name.getSelectionEnd());

        name.setText("todo.txt");
        ok(dialog);
        // The rename completes after OK returns, so the test waits for the new name on disk before
        // checking the listing.
        TestSupportFragments.waitFor(() -> new File(dir, "todo.txt").exists());
        assertArrayEquals(new String[] {"photos", "todo.txt"}, onDisk(dir));
        // After a valid name the dialog has dismissed itself.
        assertNull(dialog(activity, "rename"));
    }

    @Test
    public void newFolderDialogCreatesTheFolder() {
        FileListFragment fragment = openFolder(activity, dir);
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);

        NewFileNameDialog dialog = dialog(activity, "createFileName");
        assertEquals(activity.getString(R.string.dialog_title_new_folder), title(dialog));
        ((EditText) dialog.getDialog().findViewById(R.id.file_name)).setText("music");
        ok(dialog);
        TestSupportFragments.waitFor(() -> new File(dir, "music").isDirectory());
        assertTrue(new File(dir, "music").isDirectory());
        // notes.txt, photos and the new music folder make three shown entries, which proves the
        // list reloaded.
        waitShown(fragment, 3);
    }

    @Test
    public void renameAndNewNameDialogsRejectEmptyInvalidAndTakenNames() {
        FileListFragment fragment = openFolder(activity, dir);
        shadowOf(activity).clickMenuItem(R.id.menu_new_file);
        NewFileNameDialog create = dialog(activity, "createFileName");
        EditText name = (EditText) create.getDialog().findViewById(R.id.file_name);
        // A name of spaces only counts as empty and is refused on OK with the empty-name error.
        name.setText("   ");
        ok(create);
        assertEquals(activity.getString(R.string.file_name_cannot_be_empty), error(create).toString());
        name.setText("a:b");
        // The special-character error appears as soon as the text changes, before any OK press,
        // and OK with the same name keeps it.
        assertEquals(activity.getString(R.string.contains_special_characters), error(create).toString());
        ok(create);
        assertEquals(activity.getString(R.string.contains_special_characters), error(create).toString());
        name.setText("notes.txt");
        ok(create);
        // A name already in the folder keeps the dialog open with the exists error instead of
        // overwriting anything.
        assertEquals(activity.getString(R.string.dialog_msg_file_exists), error(create).toString());
        assertTrue(create.getDialog().isShowing());
        // Cancelling dismisses the new-name dialog so that the rename dialog can open under its
        // own tag.
        create.getDialog().cancel();
        TestSupportFragments.idle();

        select(fragment, "photos");
        bottom(fragment, R.id.bottom_menu_rename);
        RenameFileDialog rename = dialog(activity, "rename");
        name = (EditText) rename.getDialog().findViewById(R.id.file_name);
        // A folder without a dot is selected whole.
        assertEquals(0, name.getSelectionStart());
        // "photos" has six characters, so 0 to 6 covers all of it.
        assertEquals(6, name.getSelectionEnd());
        name.setText("");
        // The empty-name message speaks of a folder because a folder is being renamed.
        assertEquals(activity.getString(R.string.folder_name_cannot_be_empty), error(rename).toString());
        name.setText("notes.txt");
        ok(rename);
        assertEquals(activity.getString(R.string.dialog_msg_file_exists), error(rename).toString());
        // Neither rejected attempt touched the disk: the folder still holds exactly what setUp
        // made.
        assertArrayEquals(new String[] {"notes.txt", "photos"}, onDisk(dir));
    }

    /**
     * Runs an item of the fragment's more menu as if it were tapped, then idles so the dialog it
     * opens is in the fragment manager.
     */
    private static void more(FileListFragment fragment, int id) {
        fragment.getMoreMenu().getMenu().performIdentifierAction(id, 0);
        TestSupportFragments.idle();
    }

    private static String title(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Writes a zip archive with a single entry holding the text as UTF-8.
     */
    private void zip(File file, String entry, String text) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            out.close();
        }
    }

    @Test
    public void compressNameDialogWritesTheArchiveUnderTheEnteredName() throws Exception {
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "notes.txt");
        more(fragment, R.id.menu_compress);

        CompressNameDialog dialog = dialog(activity, "compressFileName");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.compress_file_name_et_compress_file_name);
        // The suggested name is the selected file's name without its extension.
        assertEquals("notes", name.getText().toString());
        name.setText("  ");
        ok(dialog);
        // Unlike the name dialogs, this one reports a rejected name as a toast and stays open.
        assertEquals(activity.getString(R.string.file_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        name.setText("a*b");
        ok(dialog);
        assertEquals(activity.getString(R.string.contains_special_characters), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        // Surrounding spaces are trimmed and .zip is added, so the archive written is backup.zip.
        name.setText(" backup ");
        ok(dialog);
        // Waits both for a non-empty archive and for the progress dialog to be gone, so the
        // archive is finished before ZipFile reads it.
        TestSupportFragments.waitFor(() -> new File(dir, "backup.zip").length() > 0 && dialog(activity, "progress") == null);
        ZipFile zip = new ZipFile(new File(dir, "backup.zip"));
        try {
            // The archive's first entry carries the selected file's name, with no folder prefix.
            assertEquals("notes.txt", zip.entries().nextElement().getName());
        } finally {
            zip.close();
        }
        assertNull(dialog(activity, "compressFileName"));
    }

    @Test
    public void extractDialogOffersTheArchiveFolderAndExtractsIntoIt() throws Exception {
        zip(new File(dir, "pack.zip"), "inner.txt", "zipped");
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "pack.zip");
        more(fragment, R.id.menu_extract);

        ExtractDialog dialog = dialog(activity, "extract");
        assertEquals("pack.zip", title(dialog));
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // Item 1 offers a folder named after the archive without .zip, and picking it extracts
        // there at once.
        assertEquals(activity.getString(R.string.extract_to_file_name, "pack/"), items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        TestSupportFragments.waitFor(() -> new File(dir, "pack/inner.txt").exists());
        // Six bytes, the UTF-8 length of "zipped", so the entry was written out in full.
        assertEquals(6, new File(dir, "pack/inner.txt").length());
    }

    @Test
    public void extractPathDialogBrowsesFromTheStorageBookmarksAndExtractsIntoTheChosenFolder() throws Exception {
        zip(new File(dir, "pack.zip"), "inner.txt", "zipped");
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "pack.zip");
        more(fragment, R.id.menu_extract);
        ((AlertDialog) ((ExtractDialog) dialog(activity, "extract")).getDialog()).getListView().performItemClick(null, 2, 2);

        // Item 2 opened a folder chooser instead of extracting at once.
        ExtractPathDialog dialog = dialog(activity, "directory");
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        final ListView list = (ListView) alert.findViewById(R.id.dialog_choose_extract_path_lv_directory);
        // Bookmarks first: main storage and Download (no SD card here); nothing chosen yet.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(StorageLocation.MAINSTORAGE, ((Bookmark) list.getAdapter().getItem(0)).getLocation());
        assertEquals(StorageLocation.DOWNLOAD, ((Bookmark) list.getAdapter().getItem(1)).getLocation());
        // OK stays disabled until a folder is open.
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Picking the main storage bookmark lists that folder, whose items are FileEntry objects
        // rather than Bookmarks, and enables OK.
        list.performItemClick(null, 0, 0);
        TestSupportFragments.waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof FileEntry
                && alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        TextView path = (TextView) alert.findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        assertEquals(StorageLocation.MAINSTORAGE.getRootPath(), path.getText().toString());
        // The position of the test folder is looked up by name instead of being assumed.
        int position = TestSupportFragments.names(list).indexOf("dialogs");
        list.performItemClick(null, position, position);
        TestSupportFragments.waitFor(() -> dir.getPath().equals(path.getText().toString()));
        // Sorted by name, folders first; files are listed too.
        assertEquals(java.util.Arrays.asList("photos", "notes.txt", "pack.zip"), TestSupportFragments.names(list));

        // Up goes to the parent folder, and from the storage root back to the bookmarks.
        alert.findViewById(R.id.dialog_choose_extract_path_ib_up).performClick();
        TestSupportFragments.waitFor(() -> StorageLocation.MAINSTORAGE.getRootPath().equals(path.getText().toString()));
        position = TestSupportFragments.names(list).indexOf("dialogs");
        list.performItemClick(null, position, position);
        TestSupportFragments.waitFor(() -> dir.getPath().equals(path.getText().toString()));
        // Going down into photos makes it the folder shown in the path view.
        position = TestSupportFragments.names(list).indexOf("photos");
        list.performItemClick(null, position, position);
        TestSupportFragments.waitFor(() -> path.getText().toString().endsWith("/photos"));

        // OK extracts into the folder currently shown, photos, and closes the chooser.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupportFragments.waitFor(() -> new File(dir, "photos/inner.txt").exists());
        assertTrue(new File(dir, "photos/inner.txt").exists());
        assertNull(dialog(activity, "directory"));
    }

    @Test
    public void propertiesDialogShowsOneFolderWithItsCountedContents() throws Exception {
        // Two files of 3 and 4 bytes, so the folder's size line shows 7 bytes.
        write(new File(dir, "photos/a.jpg"), "123");
        write(new File(dir, "photos/b.jpg"), "4567");
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "photos");
        more(fragment, R.id.menu_properties);

        final FilePropertiesDialog dialog = dialog(activity, "properties");
        assertEquals("photos", title(dialog));
        assertEquals(activity.getString(R.string.filetype_folder), text(dialog, R.id.file_type));
        assertEquals(new File(dir, "photos").getPath(), text(dialog, R.id.file_path));
        assertEquals(activity.getString(R.string.hidden_no), text(dialog, R.id.file_hidden));
        final String counted = activity.getString(R.string.file_count, 2, 1);
        // The contents line is filled in only once counting finishes, so the test waits for the
        // expected text.
        TestSupportFragments.waitFor(() -> counted.equals(text(dialog, R.id.file_contents)));
        assertEquals(counted, text(dialog, R.id.file_contents));
        assertEquals(FileUtils.toSizeString(activity, 7), text(dialog, R.id.file_size));
    }

    @Test
    public void propertiesDialogShowsOneFileWithItsExactSizeAndSeveralAsATotal() throws Exception {
        // A string of 1234 NUL characters turned into 'x's, which makes a 1234-byte file.
        write(new File(dir, "big.bin"), new String(new char[1234]).replace('\0', 'x'));
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "big.bin");
        more(fragment, R.id.menu_properties);
        FilePropertiesDialog dialog = dialog(activity, "properties");
        FileEntry entry = TestSupportDialogs.entry(fragment, "big.bin");
        // A single file shows its size text together with the exact byte count, grouped as 1,234.
        assertEquals(activity.getString(R.string.file_size, entry.getSizeText(true), "1,234"), text(dialog, R.id.file_size));
        assertEquals(activity.getString(R.string.filetype_file), text(dialog, R.id.file_type));
        // The contents row belongs to folders and is hidden for a file.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.contents_container).getVisibility());
        dialog.dismiss();
        TestSupportFragments.idle();

        // With two files selected the total is 1234 + 5 = 1239 bytes, the title is a plural count
        // and the path row is hidden.
        select(fragment, "big.bin", "notes.txt");
        more(fragment, R.id.menu_properties);
        final FilePropertiesDialog several = dialog(activity, "properties");
        assertEquals(activity.getResources().getQuantityString(R.plurals.num_items_plurals, 2, 2), title(several));
        assertEquals(View.GONE, several.getDialog().findViewById(R.id.path_container).getVisibility());
        final String counted = activity.getString(R.string.file_count, 2, 0);
        TestSupportFragments.waitFor(() -> counted.equals(text(several, R.id.file_contents)));
        assertEquals(counted, text(several, R.id.file_contents));
        assertEquals(FileUtils.toSizeString(activity, 1239), text(several, R.id.file_size));
    }

    @Test
    public void propertiesDialogShowsTheResolutionOfAnImage() throws Exception {
        // A 40 by 20 PNG drawn with ImageIO, so the resolution row shows 40x20 and the duration
        // row stays hidden.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", new File(dir, "pic.png"));
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "pic.png");
        more(fragment, R.id.menu_properties);
        FilePropertiesDialog dialog = dialog(activity, "properties");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.dialog_file_properties_ll_resolution).getVisibility());
        assertEquals("40x20", text(dialog, R.id.dialog_file_properties_tv_resolution));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.dialog_file_properties_ll_duration).getVisibility());
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** Copies the named entries of dir/photos and pastes them into dir. */
    private FileListFragment pasteFromPhotos(String... names) {
        // The returned fragment is the one opened on photos. The home item takes it up to dir, and
        // waitShown checks this by dir's number of entries.
        FileListFragment fragment = openFolder(activity, new File(dir, "photos"));
        select(fragment, names);
        bottom(fragment, R.id.bottom_menu_copy);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitShown(fragment, dir.list().length);
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // Waits for the command dialog, which here is the conflict question, so each caller must
        // first put a same-named entry in both folders.
        TestSupportFragments.waitFor(() -> dialog(activity, "command") != null);
        return fragment;
    }

    /**
     * Returns one of the dialog's three buttons, by the DialogInterface constant for it.
     */
    private static Button button(DialogFragment dialog, int which) {
        return ((AlertDialog) dialog.getDialog()).getButton(which);
    }

    private static void press(DialogFragment dialog, int which) {
        // A user's taps are more than the buttons' 100 ms throttle apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        button(dialog, which).performClick();
        TestSupportFragments.idle();
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as UTF-8, so it can be compared with the text a test wrote.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void conflictDialogAsksBeforeAPasteOverwritesAFile() throws Exception {
        write(new File(dir, "photos/notes.txt"), "other");
        pasteFromPhotos("notes.txt");

        ConflictDialog conflict = dialog(activity, "command");
        assertEquals(activity.getString(R.string.msg_overwrite_file, "notes.txt"),
                ((TextView) conflict.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_overwrite), button(conflict, DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_skip), button(conflict, DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_rename), button(conflict, DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // With a file on both sides, all three choices and the apply-to-all box are offered.
        assertEquals(View.VISIBLE, conflict.getDialog().findViewById(R.id.overwrite_file_dialog_cb_apply_to_all).getVisibility());
        assertFalse(conflict.isCancelable());
        // Nothing has been written to dir before the question is answered.
        assertEquals("hello", read(new File(dir, "notes.txt")));

        press(conflict, DialogInterface.BUTTON_POSITIVE);
        // Waits for the pasted content and for the progress dialog to be gone, so the command has
        // ended before the final checks.
        TestSupportFragments.waitFor(() -> read(new File(dir, "notes.txt")).equals("other") && dialog(activity, "progress") == null);
        assertEquals("other", read(new File(dir, "notes.txt")));
        assertNull(dialog(activity, "command"));
        assertNull(dialog(activity, "progress"));
    }

    @Test
    public void conflictDialogSkipsOrRenamesAndAsksOnceWhenAppliedToAll() throws Exception {
        write(new File(dir, "photos/notes.txt"), "other");
        write(new File(dir, "photos/todo.txt"), "new todo");
        write(new File(dir, "todo.txt"), "old todo");
        pasteFromPhotos("notes.txt", "todo.txt");

        ConflictDialog conflict = dialog(activity, "command");
        ((CheckBox) conflict.getDialog().findViewById(R.id.overwrite_file_dialog_cb_apply_to_all)).setChecked(true);
        press(conflict, DialogInterface.BUTTON_NEGATIVE);
        TestSupportFragments.waitFor(() -> dialog(activity, "progress") == null);
        // One answer for both conflicts: nothing was overwritten, and no second question came.
        assertNull(dialog(activity, "command"));
        assertEquals("hello", read(new File(dir, "notes.txt")));
        assertEquals("old todo", read(new File(dir, "todo.txt")));

        FileListFragment fragment = (FileListFragment) TestSupportFragments.current(activity);
        waitShown(fragment, 3);
        // Rename keeps both: the pasted copy comes in under another name.
        pasteFromPhotos("notes.txt");
        // Rename keeps the existing notes.txt and brings in the copy as "notes - Copy.txt", which
        // takes dir to four entries.
        press(dialog(activity, "command"), DialogInterface.BUTTON_NEUTRAL);
        TestSupportFragments.waitFor(() -> dir.list().length == 4 && dialog(activity, "progress") == null);
        assertEquals("hello", read(new File(dir, "notes.txt")));
        assertArrayEquals(new String[] {"notes - Copy.txt", "notes.txt", "photos", "todo.txt"}, onDisk(dir));
    }

    @Test
    public void conflictDialogForAFileMeetingAFolderOffersOnlySkip() throws Exception {
        // A file named photos inside photos meets the folder photos in dir.
        write(new File(dir, "photos/photos"), "a file");
        pasteFromPhotos("photos");

        ConflictDialog conflict = dialog(activity, "command");
        assertEquals(activity.getString(R.string.msg_same_folder_name_differnt_type),
                ((TextView) conflict.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Only skip is left: overwrite and rename are hidden, and the layout has no apply-to-all
        // box.
        assertEquals(View.GONE, button(conflict, DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, button(conflict, DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertNull(conflict.getDialog().findViewById(R.id.overwrite_file_dialog_cb_apply_to_all));
        press(conflict, DialogInterface.BUTTON_NEGATIVE);
        TestSupportFragments.waitFor(() -> dialog(activity, "progress") == null);
        // Skipping leaves the folder in place as a folder.
        assertTrue(new File(dir, "photos").isDirectory());
    }

    @Test
    public void progressDialogCancelStopsThePasteAndClosesItsQuestion() throws Exception {
        write(new File(dir, "photos/notes.txt"), "other");
        pasteFromPhotos("notes.txt");
        // The progress dialog is up alongside the conflict question, and its negative button
        // cancels the paste and closes the question too.
        press(dialog(activity, "progress"), DialogInterface.BUTTON_NEGATIVE);
        TestSupportFragments.waitFor(() -> dialog(activity, "command") == null);
        assertNull(dialog(activity, "command"));
        assertNull(dialog(activity, "progress"));
        // Cancelled before any answer, so the file in dir keeps its content.
        assertEquals("hello", read(new File(dir, "notes.txt")));
    }

    @Test
    public void progressDialogFollowsThePasteAndHideLeavesItRunning() throws Exception {
        write(new File(dir, "photos/notes.txt"), "other");
        pasteFromPhotos("notes.txt");

        FileProgressDialog progress = dialog(activity, "progress");
        assertTrue(progress.getDialog().isShowing());
        assertFalse(progress.isCancelable());
        // Its positive button hides the dialog, and hiding leaves the paste running.
        assertEquals(activity.getString(R.string.dialog_button_hide), button(progress, DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Ready after the count: the source and target of the item in work, the counts and the bar.
        assertEquals(java.util.Arrays.asList(activity.getString(R.string.from, new File(dir, "photos/notes.txt").getPath()),
                activity.getString(R.string.to, new File(dir, "notes.txt").getPath())),
                TestSupportFragments.texts(progress.getDialog().findViewById(R.id.file_progress_ll_file_path)).subList(0, 2));
        // One item in the paste, none done while the question waits.
        assertEquals(activity.getString(R.string.progress_count, "0 / 1"), text(progress, R.id.file_progress_tv_progress_count));
        press(progress, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(activity, "progress"));

        // Once the progress dialog is hidden the conflict question is still up, and answering it
        // lets the paste finish.
        press(dialog(activity, "command"), DialogInterface.BUTTON_POSITIVE);
        TestSupportFragments.waitFor(() -> read(new File(dir, "notes.txt")).equals("other"));
        assertEquals("other", read(new File(dir, "notes.txt")));
    }

    /** Whether a file with this content is somewhere in main storage's recycle bin. */
    private static boolean inRecycleBin(File file, String content) throws IOException {
        // A folder matches if any child matches, and a file matches if it exists with exactly this
        // content.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (inRecycleBin(child, content)) {
                    return true;
                }
            }
            return false;
        }
        return file.exists() && read(file).equals(content);
    }

    private static File recycleBin() {
        // The recycle bin is a hidden folder at main storage's root, outside dir, which is why the
        // tests look for the deleted content rather than a name.
        return new File(StorageLocation.MAINSTORAGE.getRootPath(), ".$recycle_bin$");
    }

    @Test
    public void deleteDialogCountsTheItemsThenMovesThemToTheRecycleBin() throws Exception {
        // The nanoTime suffix makes the content unique, so a match in the recycle bin can only be
        // this file.
        String content = "recycled " + System.nanoTime();
        write(new File(dir, "notes.txt"), content);
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "notes.txt");
        bottom(fragment, R.id.bottom_menu_delete);

        final CommandDeleteDialog dialog = dialog(activity, "delete");
        assertEquals(activity.getString(R.string.menu_move_to_recycle_bin), title(dialog));
        // The positive button becomes visible only after the items are counted.
        TestSupportFragments.waitFor(() -> button(dialog, DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.confirm_recyclebin_single_item, "notes.txt"), text(dialog, R.id.delete_tv_info));
        // The count line takes folders, files and short total size: here 0 folders, 1 file and the
        // content's length.
        assertEquals(activity.getString(R.string.delete_file_count, 0, 1, FileUtils.toShortSizeString(activity, content.length())),
                text(dialog, R.id.delete_tv_count));
        CheckBox permanently = (CheckBox) dialog.getDialog().findViewById(R.id.check_permanently_delete);
        assertEquals(View.VISIBLE, permanently.getVisibility());
        assertFalse(permanently.isChecked());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestSupportFragments.waitFor(() -> !new File(dir, "notes.txt").exists());
        assertArrayEquals(new String[] {"photos"}, onDisk(dir));
        assertTrue(inRecycleBin(recycleBin(), content));
    }

    @Test
    public void deleteDialogDeletesPermanentlyWhenTicked() throws Exception {
        String content = "deleted " + System.nanoTime();
        write(new File(dir, "photos/a.jpg"), content);
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "notes.txt", "photos");
        bottom(fragment, R.id.bottom_menu_delete);

        final CommandDeleteDialog dialog = dialog(activity, "delete");
        TestSupportFragments.waitFor(() -> button(dialog, DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(activity.getResources().getQuantityString(R.plurals.confirm_recyclebin_items_plurals, 2, 2),
                text(dialog, R.id.delete_tv_info));
        // notes.txt and photos holding a.jpg make 1 folder and 2 files, with 5 + content.length()
        // bytes in total.
        assertEquals(activity.getString(R.string.delete_file_count, 1, 2, FileUtils.toShortSizeString(activity, 5 + content.length())),
                text(dialog, R.id.delete_tv_count));
        ((CheckBox) dialog.getDialog().findViewById(R.id.check_permanently_delete)).setChecked(true);
        // Ticking the box switches the title and message to a permanent delete at once.
        assertEquals(activity.getString(R.string.dialog_title_delete), title(dialog));
        assertEquals(activity.getResources().getQuantityString(R.plurals.confirm_delete_items_plurals, 2, 2),
                text(dialog, R.id.delete_tv_info));

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Everything leaves dir, and nothing with that content reaches the recycle bin.
        TestSupportFragments.waitFor(() -> dir.list().length == 0);
        assertEquals(0, dir.list().length);
        assertFalse(inRecycleBin(recycleBin(), content));
    }

    @Test
    public void openAsDialogOpensAFileOfUnknownTypeAsTheChosenType() throws Exception {
        // An extension the app doesn't know, so opening the file asks which type to open it as.
        write(new File(dir, "data.qqq"), "plain words");
        FileListFragment fragment = openFolder(activity, dir);
        AbsListView list = TestSupportDialogs.list(fragment);
        int position = TestSupportFragments.names(list).indexOf("data.qqq");
        // The row's view is passed along so the list's click handling sees the tapped row.
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupportFragments.idle();

        OpenAsDialog dialog = dialog(activity, "dialog");
        assertEquals(activity.getString(R.string.open_as), title(dialog));
        ListView items = ((AlertDialog) dialog.getDialog()).getListView();
        // Five types are offered, and item 0 is text.
        assertEquals(5, items.getAdapter().getCount());
        items.performItemClick(null, 0, 0);
        TestSupportFragments.idle();
        // Text opens in the app's own text editor.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("text/plain", started.getType());
        assertEquals(new File(dir, "data.qqq").getPath(), started.getData().getPath());
    }

    @Test
    public void locationDialogChangesTheViewAndReloadsTheList() throws Exception {
        FileListFragment fragment = openFolder(activity, dir);
        shadowOf(activity).clickMenuItem(R.id.menu_view_settings);

        LocationDialog dialog = dialog(activity, "settings");
        // The dialog hosts LocationSettingsFragment in its own child fragment manager.
        assertTrue(dialog.getChildFragmentManager().findFragmentById(R.id.content) instanceof LocationSettingsFragment);
        RadioButton grid = (RadioButton) dialog.getDialog().findViewById(R.id.view_grid);
        // Choosing grid closes the dialog at once and reloads the list as a grid, while the list
        // view's parent is hidden.
        grid.performClick();
        TestSupportFragments.idle();
        assertNull(dialog(activity, "settings"));
        waitShown(fragment, 2);
        assertEquals(R.id.grid, TestSupportDialogs.list(fragment).getId());
        assertEquals(View.GONE, ((View) fragment.getView().findViewById(R.id.list).getParent()).getVisibility());
    }

    @Test
    public void selectionSettingsTurnOffTheRecycleBinForTheNextDelete() throws Exception {
        FileListFragment fragment = openFolder(activity, dir);
        select(fragment, "notes.txt");
        // The selection's "Selection settings" menu item.
        Field field = ClipboardFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(R.id.menu_selection_settings, 0);
        TestSupportFragments.idle();

        LocationDialog settings = dialog(activity, "settings");
        SelectionSettingsFragment child = (SelectionSettingsFragment) settings.getChildFragmentManager().findFragmentById(R.id.content);
        SwitchPreferenceCompat recycle = (SwitchPreferenceCompat) child.findPreference("use_recycle_bin");
        // The recycle bin switch starts enabled and on.
        assertTrue(recycle.isEnabled());
        assertTrue(recycle.isChecked());
        // Turning the switch off applies to the current selection, which stays selected after the
        // settings close.
        recycle.performClick();
        TestSupportFragments.idle();
        assertFalse(recycle.isChecked());
        settings.dismiss();
        TestSupportFragments.idle();

        // Still selected: delete now deletes for good unless the box is cleared.
        bottom(fragment, R.id.bottom_menu_delete);
        final CommandDeleteDialog delete = dialog(activity, "delete");
        TestSupportFragments.waitFor(() -> button(delete, DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.dialog_title_delete), title(delete));
        assertEquals(activity.getString(R.string.confirm_delete_item, "notes.txt"), text(delete, R.id.delete_tv_info));
        // With the recycle bin off, the permanent-delete box comes pre-ticked, and the title and
        // message are those of a permanent delete.
        assertTrue(((CheckBox) delete.getDialog().findViewById(R.id.check_permanently_delete)).isChecked());
    }
}
