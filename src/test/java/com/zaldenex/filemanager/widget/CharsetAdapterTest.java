/*
 * Robolectric tests of the character set spinner in an FTP server's settings dialog, reached the
 * way a user would reach it. edit() saves an FTP server with a given encoding, opens the remote
 * bookmark that lists saved servers, lays that list out, and checks the first row through its
 * icon. It then presses edit in the bottom menu and returns the spinner from the dialog tagged
 * "edit". The profile store's static field is cleared before and after each test so that it is
 * rebuilt with the current context.
 */
package com.zaldenex.filemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.local.FileLocation;
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The character set spinner of an FTP server's settings (CharsetAdapter in ServerDialog), as the
 * saved servers list opens them for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class CharsetAdapterTest {

    /**
     * Set by edit(); the tests use it to resolve strings after the dialog is open.
     */
    private MainActivity activity;

    /** The FTP profile store is process-wide and keeps the context it was first made with. */
    @Before
    @After
    public void forgetStore() throws Exception {
        // Reflection nulls the static field, so the next access creates a store for this test's
        // context.
        Field field = FileLocation.class.getDeclaredField("profileStore");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * openItem needs a listener, but every callback here is empty; the tests only read the saved
     * server back through the list.
     */
    private static final FileActionListener IGNORE = new FileActionListener() {
        @Override
        public void onFileClicked(StorageLocation location) {
        }

        @Override
        public void onFileAction(StorageLocation location, int action) {
        }

        @Override
        public void onFileResult(StorageLocation location, String path, int fileType, String mimeType) {
        }
    };

    /** Opens the settings of an FTP server saved with this encoding, from the servers list. */
    private Spinner edit(String encoding) {
        activity = TestSupportFragments.launchMain();
        // Only the encoding varies between calls. It is stored through setFsType, and null means
        // no saved encoding.
        StorageInfo info = new StorageInfo();
        info.setPath("127.0.0.1");
        info.setIndex(21);
        info.setLabel("anonymous");
        info.setDescription("");
        info.setMountPath("Archive");
        info.setFsType(encoding);
        // The server is saved through the FTP provider before the servers list opens, so the list
        // shows it as its first row.
        StorageProvider.getProvider(activity, StorageLocation.FTP).openItem(-100, info, IGNORE, false);

        activity.openBookmark(Bookmark.create(activity, StorageLocation.REMOTE, 0), "test", null, false);
        TestSupportFragments.idle();
        View fragment = TestSupportFragments.current(activity).getView();
        ListView list = (ListView) fragment.findViewById(R.id.list);
        // An explicit measure and layout creates the child rows, which getChildAt(0) needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Tapping the icon checks the row, which brings up the bottom menu whose edit item opens
        // the dialog.
        list.getChildAt(0).findViewById(R.id.icon).performClick();
        TestSupportFragments.idle();
        fragment.findViewById(R.id.bottom_menu_layout).findViewById(R.id.bottom_menu_edit).performClick();
        TestSupportFragments.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit");
        return (Spinner) dialog.getDialog().findViewById(R.id.server_charset);
    }

    private static String label(Spinner spinner, int position) {
        // The closed spinner's view for a position is built with no recycled view, and its text is
        // read.
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    @Test
    public void theSavedEncodingIsSelectedAmongTheAutomaticAndTheSupportedOnes() {
        // Saved under its canonical name, listed under its common one.
        Spinner spinner = edit("windows-1252");
        // Position 0 is the automatic entry and position 1 is UTF-8.
        assertEquals(activity.getString(R.string.automatic), label(spinner, 0));
        assertEquals("UTF-8", label(spinner, 1));
        // The selected label is upper case, while getCharsetName keeps the saved lower-case name.
        assertEquals("WINDOWS-1252", label(spinner, spinner.getSelectedItemPosition()));
        assertEquals("windows-1252", ((CharsetAdapter.CharsetItem) spinner.getSelectedItem()).getCharsetName());
        // Only the encodings this system supports are offered.
        java.util.List<String> labels = new java.util.ArrayList<String>();
        // The loop starts at 1 to skip the automatic entry, reading the drop-down views instead.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
            labels.add(((TextView) spinner.getAdapter().getDropDownView(i, null, spinner)).getText().toString());
        }
        // Each of these ISO names is expected in the list exactly when this runtime supports it.
        assertEquals(java.nio.charset.Charset.isSupported("ISO-8859-10"), labels.contains("ISO-8859-10"));
        assertEquals(java.nio.charset.Charset.isSupported("ISO-8859-14"), labels.contains("ISO-8859-14"));
        for (String name : labels) {
            assertEquals(name, true, java.nio.charset.Charset.isSupported(name));
        }
        // The four Unicode encodings lead the list in this order.
        assertEquals(java.util.Arrays.asList("UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE"), labels.subList(0, 4));
    }

    @Test
    public void aServerWithoutEncodingShowsAutomatic() {
        Spinner spinner = edit(null);
        // With no saved encoding, position 0 is selected and its charset name is null.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertNull(((CharsetAdapter.CharsetItem) spinner.getSelectedItem()).getCharsetName());
    }
}
