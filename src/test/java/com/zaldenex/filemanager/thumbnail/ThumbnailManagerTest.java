package com.zaldenex.filemanager.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zaldenex.filemanager.TestSupportDialogs;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileUtils;
import com.vkkarthiapp.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails of image files in a folder of main storage: loaded through the app's image loader
 * (uri loader, decoder, disk and memory caches), turned by their EXIF orientation, renewed when the
 * file changes and kept across a mount change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailManagerTest {

    private MainActivity activity;
    private File dir;

    /**
     * The image loader is process-wide and keeps the application it was first made with; each
     * test starts and ends without one, as a fresh process does.
     */
    @Before
    @After
    public void forgetLoader() throws Exception {
        TestSupportDialogs.forgetImageLoader();
    }

    @Before
    public void setUp() {
        activity = TestSupportFragments.launchMain();
        dir = TestSupportFragments.mainStorageFolder("thumbs");
    }

    /** A JPEG of this size, optionally with an EXIF orientation. */
    private static void image(File file, int width, int height, String orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
    }

    /** The thumbnail bitmap the row of the named file shows, once loaded. */
    private static Bitmap thumbnail(final FileListFragment fragment, final String name) {
        final Bitmap[] shown = new Bitmap[1];
        TestSupportFragments.waitFor(() -> {
            AbsListView list = TestSupportDialogs.list(fragment);
            TestSupportFragments.layOut(list);
            int position = TestSupportFragments.names(list).indexOf(name);
            Drawable icon = ((ImageView) list.getChildAt(position - list.getFirstVisiblePosition())
                    .findViewById(R.id.icon)).getDrawable();
            // The type icon shown until then is a bitmap too; the test images are blue.
            shown[0] = icon instanceof BitmapDrawable && isBlue(((BitmapDrawable) icon).getBitmap())
                    ? ((BitmapDrawable) icon).getBitmap() : null;
            return shown[0] != null;
        });
        assertNotNull("no thumbnail for " + name, shown[0]);
        return shown[0];
    }

    @Test
    public void imageRowsShowThumbnailsTurnedByTheirExifOrientation() throws Exception {
        image(new File(dir, "turned.jpg"), 400, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        image(new File(dir, "wide.jpg"), 400, 200, null);
        FileListFragment fragment = TestSupportDialogs.openFolder(activity, dir);

        Bitmap turned = thumbnail(fragment, "turned.jpg");
        assertTrue(turned.getWidth() + "x" + turned.getHeight(), turned.getHeight() > turned.getWidth());
        Bitmap wide = thumbnail(fragment, "wide.jpg");
        assertTrue(wide.getWidth() + "x" + wide.getHeight(), wide.getWidth() > wide.getHeight());
        // And kept on disk for the next time.
        assertNotNull(ThumbnailManager.getCachedFile(activity, FileUtils.toUri(TestSupportDialogs.entry(fragment, "wide.jpg"))));
    }

    @Test
    public void aChangedImageGetsANewThumbnail() throws Exception {
        File photo = new File(dir, "photo.jpg");
        image(photo, 400, 200, null);
        new File(dir, "other").mkdirs();
        FileListFragment fragment = TestSupportDialogs.openFolder(activity, dir);
        Bitmap before = thumbnail(fragment, "photo.jpg");
        assertTrue(before.getWidth() > before.getHeight());

        // The photo is replaced by a portrait one while another folder is shown.
        fragment.loadPath(new File(dir, "other").getPath());
        TestSupportDialogs.waitShown(fragment, 0);
        image(photo, 200, 400, null);
        photo.setLastModified(System.currentTimeMillis() + 60000);
        fragment.loadPath(dir.getPath());
        TestSupportDialogs.waitShown(fragment, 2);

        TestSupportFragments.waitFor(() -> {
            Bitmap now = thumbnail(fragment, "photo.jpg");
            return now.getHeight() > now.getWidth();
        });
        Bitmap after = thumbnail(fragment, "photo.jpg");
        assertTrue(after.getWidth() + "x" + after.getHeight(), after.getHeight() > after.getWidth());
    }

    @Test
    public void cachedThumbnailsAreStillFoundAfterAMountChange() throws Exception {
        // The disk cache is named after the thumbnail size, the same before and after.
        image(new File(dir, "photo.jpg"), 400, 200, null);
        FileListFragment fragment = TestSupportDialogs.openFolder(activity, dir);
        thumbnail(fragment, "photo.jpg");
        String uri = FileUtils.toUri(TestSupportDialogs.entry(fragment, "photo.jpg"));
        File cached = ThumbnailManager.getCachedFile(activity, uri);
        assertNotNull(cached);

        // As LocalManager announces a storage mounted or removed: the image loader starts afresh.
        LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.MOUNT_CHANGED");
        TestSupportFragments.idle();
        assertEquals(cached, ThumbnailManager.getCachedFile(activity, uri));
    }

    @Test
    public void thePropertiesOfAnImageShowItsThumbnailAsTheIcon() throws Exception {
        image(new File(dir, "photo.jpg"), 400, 200, null);
        FileListFragment fragment = TestSupportDialogs.openFolder(activity, dir);
        TestSupportDialogs.select(fragment, "photo.jpg");
        fragment.getMoreMenu().getMenu().performIdentifierAction(R.id.menu_properties, 0);
        final DialogFragment dialog = TestSupportDialogs.dialog(activity, "properties");
        final ImageView icon = (ImageView) dialog.getDialog().findViewById(android.R.id.icon);
        TestSupportFragments.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && isBlue(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        // Cut to a 32dp square.
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, shown.getWidth());
        assertEquals(size, shown.getHeight());
        assertTrue(isBlue(shown));
    }

    private static boolean isBlue(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50;
    }
}
