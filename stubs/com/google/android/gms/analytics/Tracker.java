// Stand-in for Google Analytics v4 (play-services-analytics); not the real library: a tracker whose
// hits are logged at FINE and sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.logging.Logger;

public class Tracker {

    private static final Logger LOG = Logger.getLogger("Analytics");

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        LOG.fine("analytics hit (not sent): screen=" + screenName + " " + hit);
    }
}
