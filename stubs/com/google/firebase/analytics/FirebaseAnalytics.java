// Stand-in for Firebase Analytics; not the real library: calls are logged at FINE and sent
// nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.logging.Logger;

/**
 * Each call only logs at FINE: event names are not checked, nothing is sent, and the collection
 * switch changes nothing.
 */
public final class FirebaseAnalytics {

    private static final Logger LOG = Logger.getLogger("Analytics");
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        LOG.fine("user property (not sent): " + name + "=" + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        LOG.fine("collection enabled (nothing is sent): " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        LOG.fine("event (not sent): " + name + " " + params);
    }
}
