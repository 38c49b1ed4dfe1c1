package com.zaldenex.filemanager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaldenex.filemanager.listener.NetworkStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    private int refreshes;

    @Test
    public void connectivityBroadcastRefreshesListenersOnlyWhenTheConnectedTypeChanges() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.register(context);
        assertFalse(monitor.isConnected());
        monitor.addListener(new NetworkStateListener() {
            @Override
            public String getNetworkName() {
                return "wifi";
            }

            @Override
            public void onNetworkRefresh() {
                refreshes++;
                // The refreshed listener takes its name back, as a finished refresh does.
                NetworkMonitor.getInstance().removeName("wifi");
            }
        });

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(monitor.isWifiConnected());
        assertEquals(1, refreshes);

        // The same type again: nothing changed, so no refresh.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, refreshes);
    }
}
