/*
 * Opens ImageViewerActivity on a list of entries put in ImageListHolder under a request id, then
 * checks that non-images are dropped, the tapped image's page and title, which pages decode or
 * show the icon, and that the list is dropped once the viewer is destroyed. A second test starts
 * the viewer with an id the holder lacks. Pages are told apart by scale type and bitmap size in
 * the shown helper.
 */
package com.zaldenex.filemanager.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The app's image viewer: the images of a folder, one per page, from the tapped one on, decoded
 * through the location's file system (real decoding: native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest {

    @Test
    public void theFoldersImagesArePagedFromTheTappedOne() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("viewer");
        png(new File(dir, "a.png"), 30, 10);
        new FileOutputStream(new File(dir, "notes.txt")).close();
        FileOutputStream broken = new FileOutputStream(new File(dir, "broken.jpg"));
        broken.write("not an image".getBytes("UTF-8"));
        broken.close();
        png(new File(dir, "c.png"), 40, 20);
        // The same location and key, main storage and 0, go into the intent extras, so entries
        // come from the file system the viewer decodes through.
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0);
        List<FileEntry> entries = new ArrayList<FileEntry>();
        for (String name : new String[] {"a.png", "notes.txt", "broken.jpg", "c.png"}) {
            entries.add(fs.getEntry(dir + "/" + name));
        }
        // The list is kept in ImageListHolder under the id the intent carries; 3 is the tapped
        // entry's index, c.png.
        ImageListHolder.getInstance().put("request-1", entries, 3);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        intent.putExtra(ImageViewerActivity.EXTRA_REQUEST_ID, "request-1");
        intent.putExtra("location", StorageLocation.MAINSTORAGE);
        intent.putExtra("location_key", 0);
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        final ImageViewerActivity activity = controller.get();
        final ViewPager pager = (ViewPager) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The text file is left out; the tapped image keeps its place among the images.
        assertEquals(3, pager.getAdapter().getCount());
        // Index 3 among four entries becomes 2 among three images: a.png 0, broken.jpg 1, c.png 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("c.png", activity.getTitle().toString());

        // The tapped image and its neighbour are decoded; the broken one shows the image icon.
        assertTrue(TestSupportFragments.waitFor(() -> shown(pager).size() == 2));
        // A set, so size 2 means two different things shown: c.png decoded at 40x20 and the icon
        // for broken.jpg beside it.
        Set<String> shown = shown(pager);
        assertTrue(shown.toString(), shown.contains("40x20") && shown.contains("placeholder"));

        // Jumps to the first page without scrolling; the title follows the current page.
        pager.setCurrentItem(0, false);
        assertEquals("a.png", activity.getTitle().toString());
        assertTrue(TestSupportFragments.waitFor(() -> shown(pager).contains("30x10")));

        // The viewer is paused, stopped, finished and destroyed; after that the holder has no list
        // for the id.
        controller.pause().stop();
        activity.finish();
        controller.destroy();
        assertNull(ImageListHolder.getInstance().get("request-1"));
    }

    @Test
    public void withoutItsListTheViewerCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        intent.putExtra(ImageViewerActivity.EXTRA_REQUEST_ID, "lost-after-restart");
        intent.putExtra("location", StorageLocation.MAINSTORAGE);
        // No list was ever put under this id, so create already finishes the viewer and shows
        // error_file_load.
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
    }

    /** What the pages show: "<w>x<h>" of a decoded image, "placeholder" for the icon. */
    private static Set<String> shown(ViewPager pager) {
        Set<String> shown = new HashSet<String>();
        // Only pages the pager has as children are counted; a page still without a drawable adds
        // nothing.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView view = (ImageView) pager.getChildAt(i);
            Drawable drawable = view.getDrawable();
            // A decoded image is a bitmap at FIT_CENTER and is recorded by its size, e.g. "40x20";
            // the icon is shown at CENTER.
            if (drawable instanceof BitmapDrawable && view.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                shown.add(((BitmapDrawable) drawable).getBitmap().getWidth() + "x"
                        + ((BitmapDrawable) drawable).getBitmap().getHeight());
            } else if (drawable != null && view.getScaleType() == ImageView.ScaleType.CENTER) {
                shown.add("placeholder");
            }
        }
        return shown;
    }

    private static void png(File file, int width, int height) throws Exception {
        // Written with the JVM's ImageIO, a plain image of the given size, so decoding can be
        // checked by size alone.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }
}
