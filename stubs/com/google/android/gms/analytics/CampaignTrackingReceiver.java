// Stand-in for Google Analytics v4 (play-services-analytics); not the real library: the install-
// referrer receiver; the referrer is only logged.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Logger;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.getLogger("Analytics").fine("install referrer (not sent): "
                + (intent == null ? null : intent.getStringExtra("referrer")));
    }
}
