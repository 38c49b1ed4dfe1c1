package com.zaldenex.filemanager.listener;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The click throttle of the app's buttons: per view, a tap counts only more than the interval
 * after the previous tap on that view, counted or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ThrottledClickListenerTest {

    @Test
    public void tapsCloserThanTheIntervalAreDroppedPerView() {
        final List<View> taps = new ArrayList<View>();
        ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                taps.add(v);
            }
        };
        View ok = new View(RuntimeEnvironment.getApplication());
        View cancel = new View(RuntimeEnvironment.getApplication());
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);

        ok.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(80));
        ok.performClick();
        // Another view is not held back by the first one's tap.
        cancel.performClick();
        // 90 ms after the dropped tap: still too close, since that tap counts as the last.
        ShadowSystemClock.advanceBy(Duration.ofMillis(90));
        ok.performClick();
        // Exactly the interval is not enough either.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        ok.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(101));
        ok.performClick();

        List<View> expected = new ArrayList<View>();
        expected.add(ok);
        expected.add(cancel);
        expected.add(ok);
        assertEquals(expected, taps);
    }
}
