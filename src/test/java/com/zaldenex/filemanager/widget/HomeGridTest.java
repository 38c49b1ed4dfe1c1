package com.zaldenex.filemanager.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's storage grid (DesktopAdapter) and its refresh strip (RefreshProgressBar).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeGridTest {

    private static GridView grid(MainActivity activity) {
        GridView grid = (GridView) TestSupportFragments.current(activity).getView().findViewById(R.id.grid);
        TestSupportFragments.layOut(grid);
        return grid;
    }

    private static List<StorageLocation> locations(GridView grid) {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            locations.add((StorageLocation) grid.getAdapter().getItem(i));
        }
        return locations;
    }

    @Test
    public void theHomeGridShowsTheStoragesAndOpensTheTappedOne() {
        MainActivity activity = TestSupportFragments.launchMain();
        GridView grid = grid(activity);
        List<StorageLocation> locations = locations(grid);
        // The navigation set: storages first, then the libraries.
        assertEquals(StorageLocation.MAINSTORAGE, locations.get(0));
        assertEquals(StorageLocation.SDCARD, locations.get(1));
        assertTrue(locations.contains(StorageLocation.DOWNLOAD));
        assertTrue(locations.contains(StorageLocation.IMAGE));

        View main = grid.getChildAt(0);
        assertEquals(activity.getString(R.string.location_mainstorage),
                TestSupportFragments.texts(main.findViewById(R.id.name)).get(0));
        assertTrue(grid.getAdapter().isEnabled(0));
        // No SD card in this device: its tile says so and cannot be opened.
        assertFalse(grid.getAdapter().isEnabled(1));
        // Its loader says so in the background.
        TestSupportFragments.awaitEquals(Arrays.asList(activity.getString(R.string.storage_not_available)),
                () -> TestSupportFragments.texts(grid(activity).getChildAt(1).findViewById(R.id.info)));

        grid.performItemClick(main, 0, 0);
        TestSupportFragments.idle();
        ClipboardFragment shown = (ClipboardFragment) TestSupportFragments.current(activity);
        assertEquals(StorageLocation.MAINSTORAGE, shown.getLocation());
    }

    @Test
    public void theRefreshStripDrawsItsAccentBarsOnlyWhileShown() {
        MainActivity activity = TestSupportFragments.launchMain();
        RefreshProgressBar bar = (RefreshProgressBar) TestSupportFragments.current(activity).getView().findViewById(R.id.progressbar);
        float density = activity.getResources().getDisplayMetrics().density;
        int width = 320;
        int barHeight = Math.round(4 * density);
        bar.setVisibility(View.GONE);
        // As the home screen shows it while it loads. (This host runs an endless animation to its
        // end when idle, so the strip is looked at right away.)
        bar.setVisibility(View.VISIBLE);
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(8 * density), View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, width, Math.round(8 * density));
        Bitmap shown = drawn(bar);
        // The first bar runs from the middle to the right edge in the app's accent color
        // (colorAccent), barHeight (4dp) high, over a faint tint.
        assertEquals(0xFFFF6F00, shown.getPixel(width - 2, 1));
        assertEquals(0xFFFF6F00, shown.getPixel(width - 2, barHeight - 1));
        assertEquals(0xFFFF6F00, shown.getPixel(width / 2 + 3, 1));
        assertTrue(Color.alpha(shown.getPixel(width - 2, barHeight + 1)) < 0x40);

        // Hidden, it stops: nothing is drawn even where it still has room.
        bar.setVisibility(View.INVISIBLE);
        assertEquals(0, drawn(bar).getPixel(width - 2, 1));
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
