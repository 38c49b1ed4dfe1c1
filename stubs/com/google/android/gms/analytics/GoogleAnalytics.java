// Stand-in for Google Analytics v4 (play-services-analytics); not the real library: hands out
// trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given configuration resource; its hits are only logged (FINE). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
