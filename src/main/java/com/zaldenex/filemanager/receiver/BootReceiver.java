/*
 * On every broadcast it receives, calls StorageCheckReceiver.schedule with the given context and
 * ignores the intent's contents.
 */
package com.zaldenex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StorageCheckReceiver.schedule(context);
    }
}
