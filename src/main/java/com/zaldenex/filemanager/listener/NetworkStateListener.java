/*
 * NetworkMonitor.notifyListeners asks each implementer for its name, then calls onNetworkRefresh.
 */
package com.zaldenex.filemanager.listener;

/**
 * ネットワーク状態の変化通知用リスナー
 */
public interface NetworkStateListener {

    String getNetworkName();

    void onNetworkRefresh();
}
