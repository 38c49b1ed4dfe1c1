/*
 * Holds the process-wide application context and runs the app's one-time startup. initialize
 * creates the singleton once and calls initComponents, whose order matters where a step reads
 * earlier state: for example, the analytics context must be set before the tracker and Firebase
 * are created. After that, the holder counts resumed activities through lifecycle callbacks. It
 * also forwards package install, replace and remove broadcasts to the app file provider and to
 * registered PathListeners.
 */
package com.zaldenex.filemanager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.SerialExecutor;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.PathListener;
import com.zaldenex.filemanager.network.NetworkMonitor;
import com.zaldenex.filemanager.receiver.StorageCheckReceiver;
import com.zaldenex.filemanager.user.AdsConfig;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manage application global function
 */
public class ApplicationHolder {
    static ApplicationHolder instance;
    /**
     * Set by markInitialized and not by initialize, so it can differ from hasInstance.
     */
    static boolean initialized = false;

    /**
     * Incremented on resume and decremented on pause, so a value above zero means some activity is
     * currently resumed.
     */
    final AtomicInteger resumedCount = new AtomicInteger(0);
    List<PathListener> listeners = new ArrayList<>();
    private Context appContext;

    /**
     * Before initialize, this reports an error event and still returns null; code that can run
     * earlier can check hasInstance first.
     */
    public static ApplicationHolder getInstance() {
        if (instance == null) {
            ApplicationReporter.init();
            CrashReporter.newEvent().message("ApplicationHolder not initialized").asError().send();
        }
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static void markInitialized() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Later calls do nothing once the instance exists. The crash reporter is set up before
     * construction and before component setup.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            ApplicationReporter.init();
            instance = new ApplicationHolder(context);
            instance.initComponents();
        }
    }

    public ApplicationHolder(Context context) {
        // Keeps the application context instead of the passed one, so a passed Activity is not
        // retained. registerLifecycleCallbacks later casts this context to Application.
        this.appContext = context.getApplicationContext();
    }

    private void initComponents() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        LogUtils.initLogging();
        LocalBroadcastManager.init(appContext);
        LicenseManager.initialize(appContext);
        AppLaunchState.onAppLaunch(appContext);
        SerialExecutor.installAsDefaultExecutor();
        AdsConfig.getInstance().initialize(appContext);
        LocalManager.init(appContext);

        // setContext must come first, because getTracker and initFirebase create their SDK objects
        // from that context. Calling getTracker here also installs the analytics crash handler at
        // startup outside debug builds.
        AnalyticsTracker.getInstance().setContext(appContext);
        AnalyticsTracker.getInstance().getTracker();
        AnalyticsTracker.getInstance().initFirebase();

        registerPackageReceiver(appContext);
        registerLifecycleCallbacks((Application)appContext);

        NetworkMonitor.getInstance().register(appContext);

        StorageCheckReceiver.register(appContext);
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean hasResumedActivity() {
        return resumedCount.get() > 0;
    }

    private void registerLifecycleCallbacks(Application application) {

        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedCount.incrementAndGet();

            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedCount.decrementAndGet();

            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    private void registerPackageReceiver(final Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Each matching broadcast goes to AppFileProvider first; then every non-null
                // listener receives the action string as its path argument.
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                        || action.equals(Intent.ACTION_PACKAGE_REPLACED)
                        || action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    AppFileProvider.getInstance(appContext).handlePackageIntent(intent);
                    if (listeners != null &&  listeners.size() > 0) {
                        for (PathListener l : listeners) {
                            if (l != null) {
                                l.onPathChanged(action);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
    }

    public void addListener(PathListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        // Duplicates are not rejected, so a listener added twice is notified twice, and each
        // removeListener call drops only one occurrence.
        this.listeners.add(listener);
    }

    public void removeListener(PathListener listener) {
       if (this.listeners != null) {
           this.listeners.remove(listener);
       }
    }
}
