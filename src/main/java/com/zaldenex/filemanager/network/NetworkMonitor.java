/*
 * Keeps one shared record of the active network's type and state, plus a list of
 * NetworkStateListener objects and the names they report. register reads the current active
 * network into that record and registers a StorageStateReceiver for Wi-Fi state and connectivity
 * broadcasts on the application context. The connection queries read only the stored type and
 * state, so they reflect the last updateState call. notifyListeners rebuilds the name list from
 * the listeners, and removeName and hasNames let callers tick names off and check whether any
 * remain.
 */
package com.zaldenex.filemanager.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import com.zaldenex.filemanager.listener.NetworkStateListener;
import com.zaldenex.filemanager.receiver.StorageStateReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * ネットワーク状態監視クラス
 */
public class NetworkMonitor {

    /**
     * Marks that no active network was found; isConnected is false while type holds this value.
     */
    private static int UNKNOWN_TYPE = -1;

    private static NetworkMonitor instance;
    private int type;
    private State state;

    private StorageStateReceiver receiver = new StorageStateReceiver();

    private List<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();
    private List<String> names = new ArrayList<String>();

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public void register(Context context) {
        Context c = context.getApplicationContext();

        NetworkInfo info = getInstance().fetchActiveNetworkInfo(context);
        getInstance().updateState(info);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        c.registerReceiver(receiver, filter);
    }

    public NetworkInfo fetchActiveNetworkInfo(Context context) {
        NetworkInfo active = null;
        try {
            // A SecurityException here is handled as no active network, so updateState records the
            // unknown type.
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            active = mgr.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // treated as no active network
        }
        return active;
    }

    public void updateState(NetworkInfo info) {
        if (info == null) {
            type = UNKNOWN_TYPE;
            state = null;
        } else {
            type = info.getType();
            state = info.getState();
        }
    }

    public int getType() {
        return type;
    }

    public boolean isConnected() {
        // CONNECTING counts as connected, as does CONNECTED.
        return type != UNKNOWN_TYPE && (state == State.CONNECTED || state == State.CONNECTING);
    }

    public boolean isWifiConnected() {
        return (type == ConnectivityManager.TYPE_WIFI &&
                (state == State.CONNECTED || state == State.CONNECTING));
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public void addListener(NetworkStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * ネットワーク状態の変化リスナーへの通知
     */
    public void notifyListeners(Context context) {
        // With no listeners, the names list is left as it was rather than cleared.
        if (listeners.size() > 0) {
            names.clear();
            for (NetworkStateListener listener : listeners) {
                // Each listener's name is added before its refresh runs, in listener order.
                names.add(listener.getNetworkName());
                listener.onNetworkRefresh();
            }
        }
    }

    /**
     * Removes one matching entry; hasNames stays true until every collected name has been removed.
     */
    public void removeName(String name) {
        names.remove(name);
    }

    public boolean hasNames() {
        return names.size() > 0;
    }

}
