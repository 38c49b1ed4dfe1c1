/*
 * Checks FileProgressActivity when CommandService has no tasks: the list has an adapter with no
 * rows, the empty-state text is shown and the activity reports itself active. Clicking the
 * toolbar's image button finishes the screen. Stopping it clears isActive, and destroying it
 * leaves exactly one unbound service connection on the application.
 */
package com.zaldenex.filemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.service.CommandService;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The progress screen with no command running: it binds CommandService, says that nothing runs,
 * and lets go of the service when closed. (A running command's row and its question on this
 * screen: service/CommandServiceTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class FileProgressActivityTest {

    @Test
    public void withNothingRunningTheScreenSaysSoAndUnbindsWhenClosed() {
        // The service is created first, so the screen can bind to it during setup.
        CommandService service = TestSupportCommands.commandService();
        ActivityController<FileProgressActivity> controller = Robolectric.buildActivity(FileProgressActivity.class).setup();
        FileProgressActivity activity = controller.get();
        // Binding and the list fill happen through posted work, so the looper is run before the
        // list is read.
        TestSupportCommands.idle();
        ListView list = activity.findViewById(R.id.file_progress_lv_list);
        assertTrue(list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_progress_tv_empty).getVisibility());
        assertTrue(activity.isActive());
        assertEquals(0, service.getTasks().size());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children, which is where the navigation
        // button sits.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        // isActive turns false once the activity is stopped, before it is destroyed.
        controller.pause().stop();
        assertTrue(!activity.isActive());
        controller.destroy();
        // Destroying the activity releases its binding to CommandService, which Robolectric
        // records as one unbound connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
