/*
 * Drops clicks that come too soon after the previous click on the same view, calling
 * onThrottledClick only when the gap exceeds the interval (100 ms by default).
 */
package com.zaldenex.filemanager.listener;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private Map<View, Long> lastClickTimes;
    private final long intervalMillis;

    public ThrottledClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        this.lastClickTimes = new WeakHashMap<View, Long>();
    }

    public ThrottledClickListener() {
        this(100);
    }

    @Override
    public final void onClick(View v) {
        Long lastClickTime = lastClickTimes.get(v);
        long now = SystemClock.uptimeMillis();
        // The time is recorded even for suppressed clicks: at 100 ms, clicks at 0, 80 and 160 fire
        // only the first, since each gap is 80.
        lastClickTimes.put(v, now);
        if (lastClickTime == null || (now - lastClickTime) > intervalMillis) {
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);

}
