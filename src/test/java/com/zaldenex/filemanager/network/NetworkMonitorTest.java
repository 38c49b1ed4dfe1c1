/*
 * Drives the NetworkMonitor singleton through Robolectric's ConnectivityManager shadow. Each step
 * sets the active network, sends CONNECTIVITY_ACTION and idles the main looper so the receiver
 * runs, then counts onNetworkRefresh calls. A listener's name stays with the monitor until
 * removeName; while any name remains, the second test shows a type change brings no refresh. The
 * monitor outlives a single test, so the second test saves its private listeners and names lists
 * by reflection and puts them back in finally.
 */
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

    /**
     * A field, not a local, because the anonymous listener increments it.
     */
    private int refreshes;

    @Test
    public void connectivityBroadcastRefreshesListenersOnlyWhenTheConnectedTypeChanges() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means disconnected, as isConnected confirms right after register.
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
        // The broadcast is delivered on the main looper, so idling it runs the receiver and the
        // listener before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(monitor.isWifiConnected());
        assertEquals(1, refreshes);

        // The same type again: nothing changed, so no refresh.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, refreshes);
    }
    @Test
    public void noRefreshWhileDisconnectedOrWhileARefreshIsPending() {
        final Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkMonitor monitor = NetworkMonitor.getInstance();
        // Both lists are emptied so the listener left by the other test does not count here.
        java.util.List<NetworkStateListener> listeners = org.robolectric.util.ReflectionHelpers.getField(monitor, "listeners");
        java.util.List<String> names = org.robolectric.util.ReflectionHelpers.getField(monitor, "names");
        java.util.List<NetworkStateListener> savedListeners = new java.util.ArrayList<NetworkStateListener>(listeners);
        java.util.List<String> savedNames = new java.util.ArrayList<String>(names);
        listeners.clear();
        names.clear();
        // Single-element arrays let the anonymous listener read and change these values, since a
        // captured local must be effectively final.
        final boolean[] finishesAtOnce = {true};
        final int[] count = {0};
        try {
            shadowOf(manager).setActiveNetworkInfo(null);
            monitor.register(context);
            monitor.addListener(new NetworkStateListener() {
                @Override
                public String getNetworkName() {
                    return "smb-share";
                }

                @Override
                public void onNetworkRefresh() {
                    count[0]++;
                    if (finishesAtOnce[0]) {
                        monitor.removeName("smb-share");
                    }
                }
            });
            // Disconnected: nothing to refresh.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(0, count[0]);
            assertFalse(monitor.isConnected());

            // A refresh that has not finished yet (its name is still there) holds back the next.
            finishesAtOnce[0] = false;
            // Disconnected to mobile is a type change, so one refresh runs; with finishesAtOnce
            // false its name stays.
            connect(manager, ConnectivityManager.TYPE_MOBILE);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, count[0]);
            assertTrue(monitor.hasNames());
            // Mobile to wifi is another change, but the remaining name holds back the refresh:
            // count stays 1 while isWifiConnected shows the state itself moved on.
            connect(manager, ConnectivityManager.TYPE_WIFI);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, count[0]);
            assertTrue(monitor.isWifiConnected());

            // Once it finished, the next change refreshes again.
            monitor.removeName("smb-share");
            // Wifi back to mobile is a change and no name remains, so the count reaches 2.
            connect(manager, ConnectivityManager.TYPE_MOBILE);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(2, count[0]);
        } finally {
            // The contents are restored in place because the monitor keeps these same list
            // objects.
            listeners.clear();
            listeners.addAll(savedListeners);
            names.clear();
            names.addAll(savedNames);
        }
    }

    /**
     * Sets a connected network of the given ConnectivityManager type; the broadcast is left to the
     * caller.
     */
    private static void connect(ConnectivityManager manager, int type) {
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
