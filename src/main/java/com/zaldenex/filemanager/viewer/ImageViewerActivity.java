/*
 * Shows a folder's images in a swipeable pager and decodes each page off the main thread. onCreate
 * takes the entry list kept under the request id and keeps only the images. It then acquires the
 * file system of the given location and builds the pager. Each page's ImageView is filled by its
 * own LoadTask, which reads the image through that file system, samples it down and, for local
 * files, rotates it by EXIF. onDestroy releases the file system and, only when the activity is
 * really finishing, drops the kept list, so a recreated activity can read it again.
 */
package com.zaldenex.filemanager.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's image viewer: the images of a folder, one per page, starting at the tapped one. The
 * list comes from ImageListHolder under EXTRA_REQUEST_ID; the images are read through the file
 * system of the extras "location" and "location_key", so remote images are shown too.
 */
public class ImageViewerActivity extends AppCompatActivity {

    public static final String EXTRA_REQUEST_ID = "REQUEST_ID";

    private String requestId;
    /**
     * Acquired in onCreate and released once in onDestroy; stays null when onCreate closes early,
     * which onDestroy checks.
     */
    private FileSystem fileSystem;
    /**
     * Only the image entries of the kept list, in their order; page numbers index into it.
     */
    private final List<FileEntry> images = new ArrayList<>();
    private ViewPager pager;
    /**
     * Longest side, in pixels, an image is decoded to: the screen's longest side, give or take a
     * power of two.
     */
    private int maxSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        StorageLocation location = (StorageLocation) getIntent().getSerializableExtra("location");
        int key = getIntent().getIntExtra("location_key", 0);
        // No id, or nothing kept under it, leaves list null, and the activity closes below with an
        // error toast.
        ImageListHolder.ImageList list = requestId != null ? ImageListHolder.getInstance().get(requestId) : null;

        // Only the images of the list are shown; the tapped one keeps its place among them.
        int position = 0;
        if (list != null) {
            List<FileEntry> entries = list.getImages();
            for (int i = 0; i < entries.size(); i++) {
                // Checked before the image test, so a tapped entry that is not an image maps to
                // the next image. Example: entries [a.txt, b.jpg, c.txt, d.jpg] with position 2
                // give images [b.jpg, d.jpg] and position 1, which is d.jpg.
                if (i == list.getPosition()) {
                    position = images.size();
                }
                if (FileTypes.isImage(entries.get(i))) {
                    images.add(entries.get(i));
                }
            }
        }
        if (location == null || images.isEmpty()) {
            Toast.makeText(this, R.string.error_file_load, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A tapped entry after the last image leaves position equal to images.size(); this clamps
        // it to the last page.
        position = Math.min(position, images.size() - 1);

        fileSystem = FileSystemRegistry.getOrCreate(location, key);
        // Paired with release in onDestroy, which skips the release when onCreate returned before
        // this point.
        fileSystem.acquire();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen's longer side; the decode loop lets images stay up to twice this.
        maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter());
        // Keeps the title on the shown image's name as the user swipes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                setTitle(images.get(page).getName());
            }
        });
        setContentView(pager);

        // After recreation the saved page wins over the tapped one, clamped to the last page.
        if (savedInstanceState != null) {
            position = Math.min(savedInstanceState.getInt("position", position), images.size() - 1);
        }
        // false jumps straight to the page without the scroll animation.
        pager.setCurrentItem(position, false);
        // The first title is set directly rather than left to the page listener.
        setTitle(images.get(position).getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            // Read back in onCreate; pager is null when onCreate closed early.
            outState.putInt("position", pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileSystem != null) {
            fileSystem.release();
            fileSystem = null;
        }
        // isFinishing is false when the activity is only being recreated, e.g. on rotation, so the
        // list stays for the new instance.
        if (isFinishing() && requestId != null) {
            ImageListHolder.getInstance().remove(requestId);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(ImageViewerActivity.this);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The task is stored as the view's tag so destroyItem can cancel it when the page
            // leaves the pager.
            LoadTask task = new LoadTask(view, images.get(position));
            view.setTag(task);
            task.executeParallel();
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            ((LoadTask) view.getTag()).cancel();
            container.removeView(view);
        }
    }

    /**
     * Decodes one image, scaled down by a power of two to about the screen's size, and turned
     * upright by its EXIF orientation when it is a local file.
     */
    private class LoadTask extends PriorityAsyncTask<Void, Void, Bitmap> {

        private final ImageView view;
        private final FileEntry entry;
        private final FileSystem source;

        LoadTask(ImageView view, FileEntry entry) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.view = view;
            this.entry = entry;
            // The file system is captured now, so a task still running after onDestroy clears the
            // field keeps its own reference.
            this.source = fileSystem;
        }

        @Override
        protected Bitmap doInBackground2(Void... params) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions; it returns no bitmap but fills outWidth
                // and outHeight. The stream is opened again for the real decode.
                options.inJustDecodeBounds = true;
                decode(options);
                // Unreadable images, or a page already destroyed, stop here before the full
                // decode.
                if (options.outWidth <= 0 || options.outHeight <= 0 || isCancelled()) {
                    return null;
                }
                int sampleSize = 1;
                // Doubles the sample size until the longer side fits within twice maxSize.
                // Example: maxSize 1920 and an 8000-pixel side give 8000 > 3840, then 4000 > 3840,
                // then 2000, so sampleSize is 4.
                while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize * 2) {
                    sampleSize *= 2;
                }
                // Fresh options, so inJustDecodeBounds is off and the real bitmap comes back.
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = decode(options);
                // EXIF is read from the file's path, which only local entries have; remote images
                // are shown as stored.
                if (bitmap != null && FileUtils.isLocalFile(entry)) {
                    bitmap = rotate(bitmap, new ExifInterface(((LocalFileInfo) entry).getFile().getAbsolutePath())
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                }
                return bitmap;
            } catch (FileException e) {
                return null;
            } catch (IOException e) {
                return null;
            } catch (OutOfMemoryError e) {
                // An image too large to decode falls back to the placeholder icon, as a read error
                // does.
                return null;
            }
        }

        private Bitmap decode(BitmapFactory.Options options) throws FileException, IOException {
            // Each call opens a new stream from offset 0 and closes it even when decoding throws.
            InputStream in = source.openInputStream(entry, 0);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }

        private Bitmap rotate(Bitmap bitmap, int orientation) {
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    // Flipped and normal orientations are left as decoded.
                    return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Builds a new bitmap with filtering; for 90 and 270 degrees its width and height are
            // swapped.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                // Null means unreadable, too large or cancelled; the small icon is centred
                // unscaled rather than stretched to fit.
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageResource(R.drawable.icon_file_image);
            }
        }
    }
}
