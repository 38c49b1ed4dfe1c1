/*
 * Process-wide singleton that forwards broadcasts and receiver registration to the support
 * library's local broadcast manager, always using the application context captured by init. init
 * must run before getInstance, or getInstance files a crash report and returns null.
 */
package com.zaldenex.filemanager.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.socialnmobile.commons.reporter.CrashReporter;

/**
 * Simple Wrapper for Support Local Broadcast Manager
 */
public class LocalBroadcastManager {
    /**
     * The application context is kept rather than the caller's, so the static singleton does not
     * hold on to an Activity.
     */
    Context appContext;
    private static LocalBroadcastManager instance;

    public static LocalBroadcastManager getInstance() {
        if (instance == null) {
            // Only reports the problem; no instance is created, so null is still returned.
            CrashReporter.newReport().event("LocalBroadcast not initialized").withStackTrace().submit();
        }
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces any previous instance.
        instance = new LocalBroadcastManager(context);
    }
    
    LocalBroadcastManager(Context context) {
        appContext = context.getApplicationContext();
    }
    
    public void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
    
    public void sendBroadcast(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
    
    public void registerReceiver(IntentFilter filter, BroadcastReceiver receiver) {
        // The support API takes the receiver first and the filter second, the reverse of this
        // method's parameters.
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
    }
    
    public void registerReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(action);
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
    }
    
    public void unregisterReceiver(BroadcastReceiver receiver) {
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }
}
