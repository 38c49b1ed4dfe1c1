/*
 * Passes each broadcast's context and intent unchanged to a newly created Google Analytics
 * CampaignTrackingReceiver, which does all the handling; this class adds nothing.
 */
package com.zaldenex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
