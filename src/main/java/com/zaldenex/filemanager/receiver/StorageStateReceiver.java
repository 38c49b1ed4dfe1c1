/*
 * On any broadcast, refreshes the shared NetworkMonitor from the active network info. It notifies
 * listeners only when connected, hasNames() is false and the type differs from the type read
 * before the update.
 */
package com.zaldenex.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldenex.filemanager.network.NetworkMonitor;

public class StorageStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
        // Read before updateState so the later check compares the old type against the refreshed
        // state.
        int oldNwkType = networkMonitor.getType();
        networkMonitor.updateState(networkMonitor.fetchActiveNetworkInfo(context));
        if ((networkMonitor.isConnected()) && (!networkMonitor.hasNames())
                && (!networkMonitor.isType(oldNwkType))) {
            networkMonitor.notifyListeners(context);
        }
    }
}
