package com.zaldenex.filemanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zaldenex.filemanager.activity.MainActivity;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The project's start test: the manifest's Application and launcher activity come up as the start
 * host launches them, and the home screen lists the storage locations.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndHomeShowsTheStorageLocations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FileManagerApp);

        Activity activity = StartHost.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(!activity.isFinishing());

        List<String> texts = StartHost.texts(activity.getWindow().getDecorView());
        int[] labels = {R.string.location_mainstorage, R.string.location_images, R.string.location_music,
                R.string.location_video, R.string.location_document};
        for (int label : labels) {
            assertTrue(app.getString(label) + " not in " + texts, texts.contains(app.getString(label)));
        }
    }
}
