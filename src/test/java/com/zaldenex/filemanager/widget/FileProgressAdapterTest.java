/*
 * Checks the screen that lists running file operations while a paste is held at a name conflict.
 * The test puts notes.txt, with the 5 bytes of "hello", both in a folder and in its photos
 * subfolder. It copies photos/notes.txt and pastes it into the folder, which already holds that
 * name, and waits for the conflict dialog. It then opens FileProgressActivity, lays out its list
 * and checks that the single row shows the copy, both paths, 0.00%, "0 B / 5 B" and "0 / 1".
 */
package com.zaldenex.filemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.FileProgressActivity;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The rows of the running file operations screen (FileProgressAdapter), opened from the
 * notification while a paste waits.
 */
@RunWith(RobolectricTestRunner.class)
public class FileProgressAdapterTest {

    @Test
    public void theRunningPasteIsListedWithItsPathsAndCounts() throws Exception {
        MainActivity activity = TestSupportFragments.launchMain();
        TestSupportDialogs.bindCommandService();
        File dir = TestSupportFragments.mainStorageFolder("progress");
        // The subfolder must exist before the loop, because FileOutputStream cannot create the
        // missing photos parent.
        new File(dir, "photos").mkdirs();
        // Both files have the same name, so pasting photos/notes.txt into dir meets the existing
        // notes.txt and the paste stops for the conflict.
        for (File file : new File[] {new File(dir, "notes.txt"), new File(dir, "photos/notes.txt")}) {
            FileOutputStream out = new FileOutputStream(file);
            // "hello" is 5 bytes in UTF-8, which gives the "5 B" total in the expected row.
            out.write("hello".getBytes("UTF-8"));
            out.close();
        }
        // A paste that waits for the answer to a conflict.
        FileListFragment fragment = TestSupportDialogs.openFolder(activity, new File(dir, "photos"));
        TestSupportDialogs.select(fragment, "notes.txt");
        TestSupportDialogs.bottom(fragment, R.id.bottom_menu_copy);
        // Home leaves photos; the expected "to" path shows that the paste then lands in dir.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestSupportDialogs.waitShown(fragment, 2);
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // With the conflict dialog up, the copy has written nothing, so the row's numbers are
        // still at zero.
        TestSupportFragments.waitFor(() -> TestSupportDialogs.dialog(activity, "command") != null);

        FileProgressActivity screen = Robolectric.buildActivity(FileProgressActivity.class).setup().get();
        TestSupportFragments.idle();
        ListView list = (ListView) screen.findViewById(R.id.file_progress_lv_list);
        // A ListView makes no child rows until it is measured and laid out, so getChildAt(0) would
        // give null without this step.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The single held paste gives exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The operation, the item in work, and nothing copied yet of its 5 bytes.
        assertEquals(Arrays.asList(activity.getString(R.string.progress_copying),
                activity.getString(R.string.from, new File(dir, "photos/notes.txt").getPath()),
                activity.getString(R.string.to, new File(dir, "notes.txt").getPath()),
                "0.00%", "0 B / 5 B", activity.getString(R.string.progress_count, "0 / 1")),
                TestSupportFragments.texts(row));
    }
}
