/*
 * Shows the home grid of storage locations, each with a file count and size text that are filled
 * in in the background. onViewCreated builds the shared StorageLocationList and its adapter before
 * onActivityCreated calls loadItems. loadItems starts one DesktopLoader per visible location and
 * one disk usage scan for the library locations. onLoadFinished and the scan listener write their
 * numbers back into that list and refresh the adapter, and the progress bar hides once
 * loadingCount reaches zero and no scan is pending. The same fragment also runs the storage
 * permission flow, asks for USB permission before opening USB storage, shows storage-full and
 * recycle bin snackbars, and shows a native or banner ad.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.ApplicationHolder;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.UsbStorageManager;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.CacheDirectories;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.cache.StorageLocationList;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.PermissionUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.PathListener;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.CategoryFile;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.local.TaskExecutor;
import com.zaldenex.filemanager.user.AdGate;
import com.zaldenex.filemanager.user.AdsConfig;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.widget.DesktopAdapter;
import com.zaldenex.filemanager.widget.RefreshProgressBar;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Desktop
 */
public class DesktopFragment extends ClipboardFragment implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        android.support.v4.app.LoaderManager.LoaderCallbacks<Void>, PathListener {
    /**
     * Used only by loadAds, to log when neither ad type is enabled.
     */
    private static final Logger LOGGER = LogUtils.getClassLogger(DesktopFragment.class);
    private SwipeRefreshLayout swipeRefresh;
    private GridView grid;
    private DesktopAdapter adapter;
    /**
     * Shared between the adapter, the loaders and the scan listener: loaders and the scan write
     * names through setLocationNames, and the adapter reads from it. It is created in
     * onViewCreated, so anything that touches it needs the view to exist.
     */
    private StorageLocationList itemBuilder;
    private RefreshProgressBar progressBar;
    /**
     * The host activity, cast in onAttach; attaching to an activity that does not implement
     * BookmarkListener throws ClassCastException there.
     */
    private BookmarkListener callback;
    private BroadcastReceiver storageReceiver;
    /**
     * Number of loaders created since the last loadItems. onCreateLoader increments it and
     * onLoadFinished decrements it, and progress is hidden only at zero or below.
     */
    private int loadingCount;
    /**
     * Set by showAd and by the banner's onAdLoaded, and cleared by hideAd; onConfigurationChanged
     * adjusts the ad container only while it is true.
     */
    private boolean adShown;
    private com.google.android.gms.ads.AdView adView;
    private CoordinatorLayout adContainer;
    /**
     * The running disk usage scan. loadItems starts a new one only when there is none or the last
     * has finished, so repeated refreshes never overlap two scans.
     */
    private TaskExecutor scanTask;
    /**
     * True from scan start until its listener fires. While it is true, onLoadFinished keeps the
     * progress bar up even after every loader has finished.
     */
    private boolean scanning;
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Once the main storage warning is shown, this stops the SD card warning in the same cycle.
     * refresh resets it.
     */
    private boolean storageFullShown;
    /**
     * The three snackbars are kept so that onHiddenChanged can dismiss them when the fragment is
     * hidden.
     */
    private Snackbar storageFullSnackbar;
    private Snackbar recycleBinSnackbar;
    private Snackbar permissionSnackbar;
    /**
     * Sent as the "count" analytics parameter with a post-increment, so the first logged
     * permission result carries 0, the next 1, and so on.
     */
    private int permissionRequestCount;

    /**
     * Takes the host as the click callback and listens for local storage and license broadcasts
     * for as long as the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (BookmarkListener) activity;

        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent is ignored rather than dereferenced for its action.
                if (intent == null) {
                    return;
                }
                // isAdded is checked because updateGridLayout and refresh touch resources, the
                // grid and the adapter. A storage change refreshes without clearing the usage
                // cache.
                if ("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED".equals(intent.getAction()) &&
                        isAdded()) {
                    updateGridLayout();
                    refresh(false);
                } else if ("local.intent.action.LICENSE_STATUS_CHANGED".equals(intent.getAction())) {
                    // A missing VALID extra counts as valid (the default is true), so it also
                    // hides the ad; an invalid license does not bring the ad back here.
                    boolean valid = intent.getBooleanExtra("VALID", true);
                    if (valid) {
                        hideAd();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        filter.addAction("local.intent.action.LICENSE_STATUS_CHANGED");
        // Registered here and unregistered in onDetach(). Both receivers are nulled once unregistered so
        // a second pass skips them.
        LocalBroadcastManager.getInstance().registerReceiver(filter,
                storageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container; all wiring happens in onViewCreated.
        View v = inflater.inflate(R.layout.fragment_grid, null, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the adapter must exist before updateGridLayout, because that method calls
        // adapter.setViewMode.
        super.onViewCreated(view, savedInstanceState);
        final Context context = getActivity();
        itemBuilder = new StorageLocationList(context);
        progressBar = (RefreshProgressBar) view.findViewById(R.id.progressbar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.gridview_swipe_refresh_layout);
        grid = (GridView) view.findViewById(R.id.grid);

        adContainer = (CoordinatorLayout) view.findViewById(R.id.ad_container);

        adapter = new DesktopAdapter(context, itemBuilder);

        // set view mode.
        updateGridLayout();

        grid.setAdapter(adapter);
        // A USB storage tap with a detected mass-storage device that lacks permission is routed
        // through requestUsbPermission, and the bookmark opens only when the grant arrives. Every
        // other tap, including USB storage with no device found, opens the bookmark at once.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The qualified field is needed because the listener's own adapter parameter
                // shadows the fragment field.
                StorageLocation loc = (StorageLocation) DesktopFragment.this.adapter.getItem(position);
                if (loc == StorageLocation.USBSTORAGE) {

                    // Check usb permission
                    UsbDevice device = UsbStorageManager.getInstance().findMassStorageDevice(getActivity());
                    if (device != null) {
                        if (!UsbStorageManager.getInstance().hasUsbPermission(getActivity(), device)) {
                            requestUsbPermission(device, itemBuilder.getBookmark(loc));
                            return;
                        }
                    }
                }
                callback.onBookmarkSelected(itemBuilder.getBookmark(loc));
            }
        });


        // A swipe refreshes with reloadUsage true, so the disk usage cache is also cleared before
        // reloading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        setHasOptionsMenu(true);

        // Added here and removed in onDestroy(), before the ad view is released.
        ApplicationHolder.getInstance().addListener(this);
        // Ads are requested once per view creation; the banner view this may create is destroyed
        // in onDestroy.
        loadAds();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The permission request is only started here; loadItems runs at once whether or not
        // permission is already held. A later grant reloads through restartApp.
        super.onActivityCreated(savedInstanceState);
        checkStoragePermission();
        loadItems(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_desktop, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Analytics reports the HOME id, because getLocation is fixed to HOME, while the analyzer
        // is opened on main storage.
        switch (item.getItemId()) {
            case R.id.menu_analyze:
                AnalyticsTracker.getInstance()
                        .eventBuilder("menu_actionbar", "analyze")
                        .putParam("loc", this.getLocation().getId())
                        .send();
                openBookmark(StorageLocation.MAINSTORAGE, "desktop_menu");
                break;
        }
        // Every item, handled or not, still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Casts the host to MainActivity, so it throws ClassCastException if the fragment is hosted
     * anywhere else.
     */
    public void openBookmark(StorageLocation loc, String from) {
        MainActivity activity = (MainActivity) getActivity();
        activity.openAnalyzer(loc, from);
    }

    /**
     * Applies a fixed column width and view mode 2 on every call. It is called on view creation,
     * on every resume and on the storage status broadcast.
     */
    private void updateGridLayout() {
        AppLaunchState.getNavigationType();
        grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.large_icon_grid_column_width));
        adapter.setViewMode(2);
    }

    @Override
    public String getTitlePath() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The desktop reports the fixed HOME location with key 0; the clipboard hooks below do nothing
     * and paste is never offered.
     */
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.HOME;
    }

    @Override
    public int getLocationKey() {
        return 0;
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void reload() {

    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {

    }

    /**
     * Visibility changes are posted to the views' queues, so loader and scan callbacks can call
     * this directly. The swipe spinner is stopped only when hiding and only if it was refreshing
     * when this method ran.
     */
    private void showProgress(final boolean show) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        if (!show && swipeRefresh.isRefreshing()) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

        }
    }

    /**
     * Request code 11 sends the result to the case 11 branch of onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (!PermissionUtils.hasStoragePermissions(getActivity())) {
            PermissionUtils.requestStoragePermissions(this, 11);
        }
    }

    /**
     * false asks again with code 11; true opens app settings with code 33, and that result comes
     * back in onActivityResult. The snackbar is kept so onHiddenChanged can dismiss it.
     */
    private void showPermissionSnackbar(final boolean gotostorage) {
        permissionSnackbar = PermissionUtils.createSettingsSnackbar(getActivity().findViewById(android.R.id.content), R.string.request_storage_permissions, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!gotostorage) {
                    PermissionUtils.requestStoragePermissions(DesktopFragment.this, 11);
                } else {
                    PermissionUtils.openAppSettings(DesktopFragment.this, 33);
                }
            }
        });
    }

    /**
     * If main storage is readable and writable once permission is granted, the grid reloads in
     * place. Otherwise the same launch intent is scheduled for now + 1000 ms through AlarmManager
     * and the process exits, so storage access starts over in a new process. An empty root path
     * does nothing.
     */
    private void restartApp() {
        String path = StorageLocation.MAINSTORAGE.getRootPath();
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.canRead() && f.canWrite()) {
                loadItems(true);
            } else {
                // FLAG_CANCEL_CURRENT replaces any pending intent left over from an earlier
                // scheduled relaunch.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 0,
                        getActivity().getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                System.exit(0);
            }
        }
    }

    /**
     * Code 11 stores 1 when granted, 2 when denied while a rationale may still be shown, and 3
     * when denied without one. The blocked case also shows a snackbar that leads to app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 11:
                String result = null;
                // Received permission result for storage permission.
                if (PermissionUtils.verifyPermissionResults(grantResults)) {
                    AppLaunchState.setStoragePermissionResult(getContext(), 1);
                    result = "granted";
                    restartApp();
                } else {
                    // After a denial, a false rationale check means the system will no longer show
                    // the dialog, so only the settings route remains.
                    if (PermissionUtils.shouldShowStorageRationale(DesktopFragment.this)) {
                        AppLaunchState.setStoragePermissionResult(getContext(), 2);
                        result = "denied";
                        showPermissionSnackbar(false);
                    } else {
                        // When 3 is already stored, result stays null and no analytics event is
                        // sent, but the settings snackbar is still shown.
                        if (AppLaunchState.getStoragePermissionResult(getContext()) != 3) {
                            AppLaunchState.setStoragePermissionResult(getContext(), 3);
                            result = "blocked";
                        }
                        showPermissionSnackbar(true);
                    }
                }
                if (result != null) {
                    AnalyticsTracker.getInstance().eventBuilder("permission", "storage_permission")
                        .putParam("result", result)
                        .putLongParam("count", permissionRequestCount++)
                        .send();
                }
                break;
            default:
        }
    }

    /**
     * Request code 33 comes back from the app settings screen, which returns no grant data, so
     * permission is checked again directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            String result;
            if (PermissionUtils.hasStoragePermissions(getActivity())) {
                result = "details_granted";
                restartApp();
            } else {
                result = "details_denied";
                showPermissionSnackbar(true);
            }
            AnalyticsTracker.getInstance().eventBuilder("permission", "storage_permission_app_details")
                .putParam("result", result)
                .send();
        }
    }

    /**
     * Resetting storageFullShown lets the SD card warning appear again. Cached file lists for
     * every library location and for new files are dropped so the loaders recount from disk.
     * reloadUsage also clears the scan's cache: it is true for a swipe and false for the storage
     * broadcast.
     */
    public void refresh(boolean reloadUsage) {
        storageFullShown = false;
        itemBuilder.loadDefaults();
        adapter.notifyDataSetChanged();

        // Refresh Cache.
        for (StorageLocation loc : StorageLocation.getLibraryLocations()) {
            FileListCache.getInstance().removeListByLocation(loc, 0, loc.getRootPath());
        }
        FileListCache.getInstance().removeListByLocation(StorageLocation.NEW_FILES, 0, StorageLocation.NEW_FILES.getRootPath());
        if (getContext() != null) {
            if (reloadUsage) {
                TaskExecutor.clearCache(getContext());
            }
        }
        loadItems(true);
    }

    /**
     * The first call creates a loader and later calls restart it, so each reload runs computeSize
     * again. Ids are item indexes, plus 10000 for new files.
     */
    private void initLoader(int key) {
        android.support.v4.content.Loader loader = getLoaderManager().getLoader(key);
        if (loader == null) {
            getLoaderManager().initLoader(key, null, this);
        } else {
            getLoaderManager().restartLoader(key, null, this);
        }
    }

    /**
     * Does nothing unless the fragment is added. Loaders start only for visible indexes; for
     * example, with 8 locations of which 6 are visible, 6 loaders are created and loadingCount
     * rises to 6.
     */
    private void loadItems(boolean showProgress) {
        if (isAdded()) {
            loadingCount = 0;
            showProgress(showProgress);
            for (int i = 0; i < itemBuilder.getLocationCount(); i++) {
                if (itemBuilder.isVisibleAt(i)) {
                    initLoader(i);
                }
            }
            if (scanTask == null || scanTask.getStatus() == PriorityAsyncTask.Status.FINISHED) {
                scanning = true;
                // On a result, every library item in the adapter takes its count and sizes from
                // the scan map, and then the new files loader is started. The callback returns
                // early if the fragment has lost its context, after scanning has already been
                // cleared.
                scanTask = TaskExecutor.startScan(getActivity(), new TaskExecutor.DiskUsageListener() {
                    @Override
                    public void onDiskUsageLoaded(HashMap<StorageLocation, TaskExecutor.DiskUsageResult> result) {
                        scanning = false;
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        if (result != null) {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                StorageLocation loc = (StorageLocation) adapter.getItem(i);
                                if (StorageLocation.isLibrary(loc)) {
                                    TaskExecutor.DiskUsageResult res = result.get(loc);
                                    String sizeText = FileUtils.toSizeString(context, res.size);
                                    String longText = FileUtils.toShortSizeString(context, res.size);
                                    itemBuilder.setLocationNames(loc, res.count, sizeText, longText);
                                }
                            }
                            // loader id of the new files item
                            initLoader(10000);
                            adapter.notifyDataSetChanged();
                        }
                        // If loaders are still running, the last onLoadFinished hides the progress
                        // bar instead, now that scanning is false.
                        if (loadingCount <= 0) {
                            showProgress(false);
                        }
                        // clean up the cache
                        CacheDirectories.CacheCleanupTask cleanuptask = new CacheDirectories.CacheCleanupTask(getContext());
                        cleanuptask.executeParallel(new Void[0]);
                    }
                });
                // If no task was started, scanning is cleared at once so the progress bar is not
                // held up by a scan that will never report.
                if (scanTask == null) {
                    scanning = false;
                }
            }
        }
    }

    /**
     * When shown again, it refreshes LocalManager, reloads without the progress bar and checks
     * permission again. When hidden, it dismisses and forgets all three snackbars so none of them
     * stays over another screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            LocalManager.getInstance().refresh();
            loadItems(false);
            checkStoragePermission();
        } else {
            if (storageFullSnackbar != null) {
                storageFullSnackbar.dismiss();
                storageFullSnackbar = null;
            }
            if (recycleBinSnackbar != null) {
                recycleBinSnackbar.dismiss();
                recycleBinSnackbar = null;
            }
            if (permissionSnackbar != null) {
                permissionSnackbar.dismiss();
                permissionSnackbar = null;
            }
        }
    }

    /**
     * The local receiver is removed through LocalBroadcastManager and the USB receiver through the
     * system context; each is registered with the matching mechanism.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (storageReceiver != null) {
            LocalBroadcastManager.getInstance().unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }

        if (usbPermissionReceiver != null) {
            getContext().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
    }

    /**
     * adView is only set on the banner path, so the null check skips resume for native ads and for
     * no ad.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateGridLayout();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The listener is removed and the banner destroyed before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        ApplicationHolder.getInstance().removeListener(this);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void loadPath(String path) {

    }

    /**
     * Computes the grid numbers for one location on a worker thread. The loader's Void result
     * carries nothing: all values live in fields that onLoadFinished reads through the getters
     * once loading is done.
     */
    public static class DesktopLoader extends android.support.v4.content.AsyncTaskLoader {
        private StorageLocationList itemBuilder;
        private StorageLocation storage;
        private int count;
        private String sizeText;
        private String sizeTextLong;
        private boolean full;
        private int usagePercent;
        private long usableSpace;
        private long recycleBinSize;

        public DesktopLoader(Context context, StorageLocationList _builder, StorageLocation _storage) {
            super(context);
            itemBuilder = _builder;
            storage = _storage;
        }

        public int getItemCount() {
            return count;
        }

        public String getSizeText() {
            return sizeText;
        }

        public String getSizeTextLong() {
            return sizeTextLong;
        }

        public StorageLocation getStorage() {
            return storage;
        }

        public boolean isFull() {
            return full;
        }

        public int getUsagePercent() {
            return usagePercent;
        }

        /**
         * Free space of the main storage root, compared against the recycle bin size in
         * onLoadFinished.
         */
        public long getUsableSpace2() {
            return usableSpace;
        }

        public long getRecycleBinSize() {
            return recycleBinSize;
        }

        @Override
        public Object loadInBackground() {
            return computeSize();
        }

        /**
         * Resets count and size texts, then fills them according to the kind of location. The full
         * flag, percent and recycle bin fields are not reset here. Locations backed by a
         * FileSystem fall through to the directory walk at the end.
         */
        public Void computeSize() {
            // Without a context, no values are set and the fields keep what they had.
            if (getContext() == null)
                return null;
            count = 0;
            sizeText = null;
            sizeTextLong = null;
            // Applies the hidden-files setting of the APP location to both the app count and the
            // app total size.
            boolean hidden = ViewSettings.isShowHidden(getContext(), StorageLocation.APP,0,false);
            Context context = getContext().getApplicationContext();

            // Load Item Info.
            Bookmark bookmark = itemBuilder.getBookmark(storage);
            // A location with no bookmark is reported and left with zero count and null texts.
            if (bookmark == null) {
                CrashReporter.newReport().setTitle("DESKFRAG LOAD : BOOKMARK NULL").send();
                return null;
            }
            FileSystem fs = null;
            String path = bookmark.getPath();
            // For storage roots, an unavailable volume shows a not-available string for main
            // storage or SD card and an empty string for USB mount or volume. Other storage roots
            // go to the FileSystem branch below.
            if (StorageLocation.isStorageRoot(storage)) {
                if (storage == StorageLocation.MAINSTORAGE && !StorageUtils.isPrimaryMounted()) {
                    sizeTextLong = getContext().getString(R.string.storage_not_available);
                    sizeText = sizeTextLong;
                } else if (storage == StorageLocation.SDCARD && !LocalManager.getInstance().isSecondaryAvailable()) {
                    sizeTextLong = getContext().getString(R.string.storage_not_available);
                    sizeText = sizeTextLong;
                } else if (storage == StorageLocation.USBMOUNT
                        && !LocalManager.getInstance().isUsbMountAvailable()) {
                    sizeTextLong = "";
                    sizeText = sizeTextLong;
                } else if (storage == StorageLocation.USBVOLUME
                        && !LocalManager.getInstance().isUsbVolumeAvailable()) {
                    sizeTextLong = "";
                    sizeText = sizeTextLong;
                } else if (storage == StorageLocation.MAINSTORAGE || storage == StorageLocation.SDCARD
                        || storage == StorageLocation.USBMOUNT || storage == StorageLocation.USBVOLUME) {
                    // An empty bookmark path on a removable volume falls back to the volume's root
                    // path, and the bookmark itself is updated so later reads see that path.
                    if (TextUtils.isEmpty(path) && (storage == StorageLocation.SDCARD
                            || storage == StorageLocation.USBMOUNT || storage == StorageLocation.USBVOLUME)) {
                        if (!TextUtils.isEmpty(storage.getRootPath())) {
                            bookmark.setPath(storage.getRootPath());
                            path = storage.getRootPath();
                        }
                    }

                    long total = 0;
                    long used = 0;
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        total = file.getTotalSpace();
                        // For example, total 64 GB and usable 16 GB give used = 48 GB, shown as
                        // "48 GB / 64 GB".
                        used = total - file.getUsableSpace();
                    } else {
                        CrashReporter.newReport().setTitle("DF").setDetails(storage.getId() + " " + storage.getRootPath() + " ("
                                + StorageUtils.getSecondaryStatus() + ")").send();
                    }
                    // When total is 0 (empty path, or a path File cannot measure), the texts stay
                    // null and no percent is computed.
                    if (total != 0) {
                        sizeText = String.format("%s / %s", FileUtils.toSizeString(context, used), FileUtils.toSizeString(context, total));
                        sizeTextLong = String.format("%s / %s", FileUtils.toShortSizeString(context, used), FileUtils.toShortSizeString(context, total));
                    }

                    // 사용량을 표시한다.
                    if ((storage == StorageLocation.MAINSTORAGE || storage == StorageLocation.SDCARD) && total != 0) {
                        // The long arithmetic avoids overflow before the division. With 48 GB used
                        // of 64 GB: 48 * 100 / 64 = 75, and integer division truncates any
                        // remainder.
                        usagePercent = (int) (used * 100 / total);
                        if (usagePercent > StorageUtils.getWarningPercent(context)) {
                            full = true;
                        }
                    }
                } else {
                    // acquire is paired with release in the finally block of the walk below.
                    fs = FileSystemRegistry.getOrCreate(storage, 0);
                    fs.acquire();
                }
            } else if (StorageLocation.isLibrary(storage)) {
                // library sizes come from the disk usage scan
            } else if (storage == StorageLocation.APP) {
                // Both the count and the total size honor the hidden-files setting read above.
                count = AppFileProvider.getInstance(context).getAppCount(hidden);
                long totalSize = AppFileProvider.getInstance(context).getTotalSize(hidden);
                sizeText = FileUtils.toSizeString(context, totalSize);
                sizeTextLong = FileUtils.toShortSizeString(context, totalSize);
            } else if (storage == StorageLocation.CLOUD) {
                count = StorageProvider.getLocalStorages(context).size();
            } else if (storage == StorageLocation.REMOTE) {
                count = StorageProvider.getRemoteStorages(context).size();
            } else if (storage == StorageLocation.NEW_FILES) {
                fs = FileSystemRegistry.getOrCreate(storage, 0);
                fs.acquire();
            } else if (storage == StorageLocation.USBSTORAGE) {
                // USB storage always shows a zero count, with used space = capacity - free space.
                // A capacity of 0 leaves the texts null.
                count = 0;
                long totalSpace = UsbStorageManager.getInstance().getCapacity();
                long usedSpace = totalSpace - UsbStorageManager.getInstance().getFreeSpace();
                if (totalSpace != 0) {
                    sizeText = String.format("%s / %s", FileUtils.toSizeString(context, usedSpace), FileUtils.toSizeString(context, totalSpace));
                    sizeTextLong = String.format("%s / %s", FileUtils.toShortSizeString(context, usedSpace), FileUtils.toShortSizeString(context, totalSpace));
                }
            } else if (storage == StorageLocation.RECYCLE_BIN) {
                // No texts are set for the recycle bin; onLoadFinished uses these two sizes to
                // choose a snackbar.
                recycleBinSize = LocalManager.getInstance().getRecycleBinSize(null);
                usableSpace = (new File(StorageLocation.MAINSTORAGE.getRootPath())).getUsableSpace();
            }

            // Only the FileSystem branches set fs, so only they reach the directory walk.
            if (fs != null && path != null) {
                try {
                    FileEntry fileInfo = fs.getEntry(path);

                    if (fileInfo.exists()) {
                        if (fileInfo.isDirectory()) {
                            long totalSize = 0;
                            // Get Directory
                            List<FileEntry> items = FileListCache.getInstance().getList(fileInfo);
                            // A cache miss on a library location returns without touching disk,
                            // and the finally block still releases fs. Other locations list from
                            // the file system.
                            if (items == null) {
                                // library lists are only taken from the cache
                                if (StorageLocation.isLibrary(storage)) {
                                    return null;
                                } else {
                                    items = fs.listFiles(fileInfo);
                                }
                            }

                            // A category entry supplies a filter, so only its matching files are
                            // counted and sized.
                            FilenameFilter filterType = null;
                            if (fileInfo instanceof CategoryFile) {
                                filterType = ((CategoryFile) fileInfo).getFileFilter();
                            }
                            if (items != null) {
                                // The loop walks a copy, so changes made to the cached list during
                                // the walk do not affect it.
                                List<FileEntry> copy = new ArrayList<FileEntry>(items);
                                for (FileEntry file : copy) {
                                    // 존재 하는지 확인한다.
                                    LocalFileInfo localFileInfo = (LocalFileInfo) file;
                                    File localFile = localFileInfo.getFile();
                                    if (localFile.exists()) {
                                        // Counts and sizes add up per top-level entry: for
                                        // example, folders holding 3 and 5 matching files give
                                        // count 8.
                                        int n = FileUtils.countFiles(localFile, filterType);
                                        count += n;
                                        totalSize += FileUtils.getTotalFileSize(localFile, filterType);
                                    }

                                }
                            }
                            sizeText = FileUtils.toSizeString(context, totalSize);
                            sizeTextLong = FileUtils.toShortSizeString(context, totalSize);
                        } else { // if file info
                            // A zero-size file sitting at the Download root is deleted and
                            // reported. A non-empty one is left alone without a report.
                            if (storage == StorageLocation.DOWNLOAD && fileInfo.getSize() == 0) {
                                // 다운로드 홀더가 파일이고 크기가 0 이면 삭제한다.
                                fs.deleteFile(fileInfo);
                                CrashReporter.newReport().setMessage("Download root path file size 0 deleted").send();
                            } else {
                                if (storage != StorageLocation.DOWNLOAD) {
                                    CrashReporter.newReport().asError().setTitle("RootPath is File").withStackTrace().setDetails(storage.getId() + ":" + fileInfo.getSize()).send();
                                }
                            }
                        }
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                } finally {
                    fs.release();
                }
            }
            return null;
        }

        /**
         * Every start forces a fresh computeSize; no earlier result is delivered from cache.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }

    /**
     * Counted here so that loadingCount matches the number of loaders whose onLoadFinished is
     * still to come. Id 10000 maps to new files and any other id indexes into itemBuilder.
     */
    @Override
    public android.support.v4.content.Loader<Void> onCreateLoader(int id, Bundle args) {
        loadingCount++;
        if (id == 10000) {
            return new DesktopLoader(getActivity(), itemBuilder, StorageLocation.NEW_FILES);
        } else {
            return new DesktopLoader(getActivity(), itemBuilder, itemBuilder.getLocationAt(id));
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Void> loader) {

    }

    /**
     * Copies the loader's fields into itemBuilder and refreshes the grid. The APP location may
     * also start a background app storage update, and some locations trigger a warning snackbar,
     * but only while the fragment is added and visible.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Void> loader, Void data) {
        loadingCount--;
        if (loadingCount <= 0 && !scanning) {
            showProgress(false);
        }
        DesktopLoader dloader = (DesktopLoader) loader;
        itemBuilder.setLocationNames(dloader.getStorage(), dloader.getItemCount(), dloader.getSizeText(), dloader.getSizeTextLong());
        adapter.notifyDataSetChanged();

        if (dloader.getStorage() == StorageLocation.APP) {
            if (AppFileProvider.getInstance(getActivity()).needsUpdate()) {
                new AppFileProvider.AppStorageTask(getActivity()).executeParallel(new Void[0]);
            }
        }

        // The full flag comes from the usage percent rising above the warning percent, and only
        // main storage or SD card can set it.
        if ((dloader.getStorage() == StorageLocation.MAINSTORAGE || dloader.getStorage() == StorageLocation.SDCARD)
                && dloader.isFull()) {
            if (isAdded() && !isHidden()) {
                showStorageFullSnackbar(dloader.getStorage(), dloader.getUsagePercent());
            }
        } else if (dloader.getStorage() == StorageLocation.RECYCLE_BIN) {
            if (isAdded() && !isHidden()) {
                long delta = LocalManager.getInstance().getRecycleBinDelta();
                // An over-threshold recycle bin takes precedence; the recently deleted size is
                // shown only when the bin is not over threshold and that delta counts as large.
                if (StorageUtils.isSizeOverThreshold(dloader.getRecycleBinSize(), dloader.getUsableSpace2())) {
                    showRecycleBinFullSnackbar(dloader.getRecycleBinSize());
                } else if (StorageUtils.isLargeSize(delta)) {
                    showRecycleBinDeletedSnackbar(delta);
                }
            }

        }
    }

    /**
     * Only the APP item is updated, with its count read again and null size texts.
     */
    @Override
    public void onPathChanged(String path) {

        Context context = getActivity();
        if (context != null) {
            boolean hidden = ViewSettings.isShowHidden(context, StorageLocation.APP,0,false);
            int appCount = AppFileProvider.getInstance(context).getAppCount(hidden);
            itemBuilder.setLocationNames(StorageLocation.APP, appCount, null, null);
            adapter.notifyDataSetChanged();
        }

    }

    public interface BookmarkListener {
        void onBookmarkSelected(Bookmark info);
    }

    /**
     * Any pending USB receiver is replaced first so that only one is registered. The broadcast
     * action registered here must match the PendingIntent's action, or the grant is never
     * received. If requestPermission throws SecurityException, a toast is shown and the receiver
     * stays registered until onDetach.
     */
    private void requestUsbPermission(UsbDevice device, final Bookmark bm) {

        // The receiver unregisters itself after the first permission broadcast, whether or not
        // access was granted. If it is still pending when the fragment goes away, it is
        // unregistered in onDetach() instead.
        if (usbPermissionReceiver != null) {
            getActivity().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.filemanager.action.USB_PERMISSION".equals(action)) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant that arrives after the isAdded() check fails does not open the
                        // bookmark.
                        if (isAdded()) {
                            callback.onBookmarkSelected(bm);
                        }
                    }
                    if (usbPermissionReceiver != null) {
                        getActivity().unregisterReceiver(usbPermissionReceiver);
                        usbPermissionReceiver = null;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.filemanager.action.USB_PERMISSION");
        getActivity().registerReceiver(usbPermissionReceiver, filter);

        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.filemanager.action.USB_PERMISSION"), 0);
        try {
            usbManager.requestPermission(device, mPermissionIntent);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            CrashReporter.newReport().setTitle("USB permission error").setException(e).send();
        }
    }

    /**
     * The SD card warning is skipped once the main storage warning has been shown in this refresh
     * cycle, but the main storage warning is never skipped by this flag. The percent is wrapped in
     * red font markup inside the message, and the action opens the analyzer on the full location.
     */
    private void showStorageFullSnackbar(final StorageLocation location, int percent) {
        if (location == StorageLocation.SDCARD && storageFullShown) {
            return;
        }
        if (location == StorageLocation.MAINSTORAGE) {
            storageFullShown = true;
        }
        Spanned spannedMessage = Html.fromHtml(getString(R.string.storage_is_full,
                getString(location.getNameResId()),
                "<font color='red'>" + AppUtils.formatPercent(percent) + "</font>"));

        storageFullSnackbar = AppUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container),
                spannedMessage,
                Snackbar.LENGTH_INDEFINITE,
                R.string.analyze, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance()
                                .eventBuilder("menu_snackbar", "analyze")
                                .putParam("loc", getLocation().getId())
                                .send();

                        openBookmark(location, "diskfull");
                    }
                });
        storageFullSnackbar.show();
    }

    /**
     * Indefinite, because an over-threshold bin needs action; the deleted-size notice below uses
     * LENGTH_LONG.
     */
    private void showRecycleBinFullSnackbar(long size) {
        CharSequence spannedMessage = Html.fromHtml(getString(R.string.recycle_bin_full,
                "<font color='red'>" + FileUtils.toShortSizeString(
                        getContext(), size
                ) + "</font>"));

        showSnackbar(spannedMessage,  Snackbar.LENGTH_INDEFINITE);
    }

    private void showRecycleBinDeletedSnackbar(long size) {
        CharSequence spannedMessage = Html.fromHtml(getString(R.string.recycle_bin_deleted_size,
                "<font color='red'>" + FileUtils.toShortSizeString(
                        getContext(), size
                ) + "</font>"));

        showSnackbar(spannedMessage,  Snackbar.LENGTH_LONG);
    }

    /**
     * Both recycle bin snackbars go through here and share recycleBinSnackbar, so a new one
     * replaces the reference to the last. Without a context nothing is shown.
     */
    private void showSnackbar(CharSequence message, int length) {
        if (getContext() == null) {
            return;
        }

        recycleBinSnackbar = AppUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container),
                message,
                length,
                R.string.open, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance()
                                .eventBuilder("menu_snackbar", "open_recycle_bin")
                                .putParam("loc", getLocation().getId())
                                .send();

                        MainActivity activity = (MainActivity) getActivity();
                        activity.openRecycleBin("desktop_snackbar");
                    }
                });
        recycleBinSnackbar.show();
    }

    /**
     * Only acts while an ad is shown: the container is hidden when the screen height in dp is
     * below the configured ad height, and shown again otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adShown) {
            if (AppUtils.getScreenHeightDp(getActivity()) < AdsConfig.getInstance().getAdsScreenHeight()) {
                adContainer.setVisibility(View.GONE);
            } else {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-checks the license, since an ad can arrive after it changes. The view must be added
     * before setupSwipeDismiss, because its layout params come from the container.
     */
    private void showAd(View view) {
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return;
        }
        adContainer.removeAllViews();
        adContainer.addView(view);
        adContainer.setVisibility(View.VISIBLE);
        setupSwipeDismiss(view);
        adShown = true;
    }

    private void hideAd() {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        adShown = false;
    }

    /**
     * Short screens and expired licenses get no ad at all. Native ads are preferred, and a banner
     * is used only when native ads are off.
     */
    private void loadAds() {
        int screenHeight = AppUtils.getScreenHeightDp(getActivity());
        if (screenHeight < AdsConfig.getInstance().getAdsScreenHeight()) {
            return;
        }
        if (LicenseManager.getInstance().isCategoryExpired(LicenseManager.premiumBasicCategory)) {
            return;
        }
        if (AdGate.isDesktopNativeAdEnabled()) {
            loadNativeAds();
        } else if (AdGate.isDesktopBannerAdEnabled()) {
            loadBannerAd();
        } else {
            LOGGER.severe("DESKTOP ADS SKIPPED");
        }
    }

    /**
     * Either ad format is inflated and shown only if the fragment still has an activity. A failed
     * load leaves the container unchanged and does not fall back to a banner.
     */
    private void loadNativeAds() {

        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(getActivity(), "YOUR_AD_UNIT_ID");
        builder.forAppInstallAd(new com.google.android.gms.ads.formats.NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd) {
                Activity activity = getActivity();
                if (activity != null) {
                    final NativeAppInstallAdView adView = (NativeAppInstallAdView) activity.getLayoutInflater().inflate(R.layout.ad_desktop_app_install, null);
                    populateAppInstallAd(appInstallAd, adView);
                    showAd(adView);
                }
            }
        }).forContentAd(new com.google.android.gms.ads.formats.NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(com.google.android.gms.ads.formats.NativeContentAd contentAd) {
                Activity activity = getActivity();
                if (activity != null) {
                    final NativeContentAdView adView = (NativeContentAdView) activity.getLayoutInflater().inflate(R.layout.ad_desktop_content, null);
                    populateContentAd(contentAd, adView);
                    showAd(adView);
                }
            }
        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // do not load banner ad.
            }
        }).withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().build()).build().loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

    }

    /**
     * The asset views are registered before their content is set, and setNativeAd comes last so
     * the ad is bound to views that are already filled.
     */
    private void populateAppInstallAd(com.google.android.gms.ads.formats.NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        adView.setNativeAd(nativeAppInstallAd);
    }

    private void populateContentAd(com.google.android.gms.ads.formats.NativeContentAd contentAd, NativeContentAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());

        // The image is only set when the ad provides one.
        List<com.google.android.gms.ads.formats.NativeAd.Image> imgList = contentAd.getImages();
        if (imgList.size() > 0 ) {
            ((ImageView) adView.getImageView()).setImageDrawable(imgList.get(0).getDrawable());
        }

        adView.setNativeAd(contentAd);
    }


    /**
     * Only CoordinatorLayout params can carry a behavior. A view inflated without a parent gets
     * such params only once it is added to adContainer.
     */
    void setupSwipeDismiss(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {

            SwipeDismissBehavior<ViewGroup> behavior = new SwipeDismissBehavior<ViewGroup>() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return true;
                }
            };
            // Alpha fades between 10% and 60% of the view's width of swipe distance.
            behavior.setStartAlphaSwipeDistance(0.1f);
            behavior.setEndAlphaSwipeDistance(0.6f);
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {

                @Override
                public void onDragStateChanged(int state) {
                }

                @Override
                public void onDismiss(View view) {
                    // Hides and empties the container after a swipe away in any direction.
                    hideAdContainer();
                }
            });

            ((CoordinatorLayout.LayoutParams)lp).setBehavior(behavior);
        }
    }

    void hideAdContainer() {
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();
    }

    /**
     * The banner is added to the container at once, full width with an 8 dp top margin, but the
     * container is made visible only in onAdLoaded.
     */
    private void loadBannerAd() {
        adView = new com.google.android.gms.ads.AdView(getActivity());

        adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();

        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adShown = true;
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(builder.build());

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = AppUtils.dpToPx(getContext(), 8);
        adContainer.addView(adView, lp);
    }
}
