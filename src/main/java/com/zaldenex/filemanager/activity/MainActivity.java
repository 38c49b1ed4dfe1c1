package com.zaldenex.filemanager.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkManager;
import com.zaldenex.filemanager.bookmark.HistoryAdapter;
import com.zaldenex.filemanager.cache.FileLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.dialog.ChooseSmbDialog;
import com.zaldenex.filemanager.dialog.CloudChooserDialog;
import com.zaldenex.filemanager.dialog.RemoteChooserDialog;
import com.zaldenex.filemanager.dialog.ServerDialog;
import com.zaldenex.filemanager.dialog.SingleClickListener;
import com.zaldenex.filemanager.fragment.BookmarkGridFragment;
import com.zaldenex.filemanager.fragment.CardFragment;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.CloudLocationFragment;
import com.zaldenex.filemanager.fragment.DesktopFragment;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.fragment.RemoteListFragment;
import com.zaldenex.filemanager.fragment.ServerFragment;
import com.zaldenex.filemanager.license.purchase.LicenseManager;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.OperationCallback;
import com.zaldenex.filemanager.local.StorageProvider;
import com.socialnmobile.commons.inapppurchase.billing.helper.BillingHelper;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The launcher screen. HOME (DesktopFragment) is at the bottom of the stack; every other location
 * opens in the fragment its StorageLocation names, above the one it was opened from, under the tag
 * "<location id>:<key>" (plus ":analysis" in analysis mode), so each location is open at most
 * once. It also receives OPEN_FILE (data: the file's uri), OPEN_ANALYSIS (extra "LOCATION") and
 * VIEW of a zip file, runs the add-server and add-cloud flows, and starts the licence check.
 */
public class MainActivity extends FileListActivity implements OperationCallback,
        DesktopFragment.BookmarkListener, ServerFragment.AddressListener {

    private static final Logger LOG = LogUtils.getClassLogger(MainActivity.class);

    private static final String ACTION_OPEN_FILE = "com.zaldenex.filemanager.OPEN_FILE";
    private static final String ACTION_OPEN_ANALYSIS = "com.zaldenex.filemanager.OPEN_ANALYSIS";

    /**
     * Fragments that show the saved locations and the title of the location on screen.
     */
    public interface NavigationListener {
        void updateTitle(String title);

        void onLocationsChanged();
    }

    /**
     * Fragments that reload when the saved locations change.
     */
    public interface RefreshListener {
        void refresh();
    }

    private final List<NavigationListener> navigationListeners = new ArrayList<>();

    private final List<RefreshListener> refreshListeners = new ArrayList<>();

    // The back stack's depth when a location was last shown: a smaller one shows a location again.
    private int shownDepth;

    // Set while showLocation attaches a new location, and when that location exits meanwhile.
    private boolean attaching;
    private boolean exitedWhileAttaching;

    // The locations shown, kept in preferences: the options menu's "Last visited".
    private BookmarkManager lastVisited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastVisited = new BookmarkManager(this);
        lastVisited.load();

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!attaching) {
                    onLocationShown();
                }
            }
        });

        // After recreation the fragments come back by themselves.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, createFragment(StorageLocation.HOME, 0, null, false, null),
                            tagOf(StorageLocation.HOME, 0, false))
                    .commitNow();

            // LicenseManager checks the subscriptions once connected and then unbinds itself
            // through the application context, so it is bound through that context too.
            getApplicationContext().bindService(BillingHelper.getServiceIntent(), LicenseManager.getInstance(),
                    Context.BIND_AUTO_CREATE);
        }
        onLocationShown();
    }

    /**
     * The launch intent opens its location once the fragments have their views; after recreation
     * it was handled already.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * OPEN_FILE opens the file's location at the file: the location's fragment shows a folder or
     * opens a file. OPEN_ANALYSIS opens the storage analysis of the location. VIEW of a file:// zip
     * opens the archive in the archive viewer.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_OPEN_FILE.equals(intent.getAction()) && intent.getData() != null) {
            FileLocation file;
            try {
                file = FileLocation.parse(intent.getData());
            } catch (NumberFormatException e) {
                LOG.warning("OPEN_FILE: " + intent.getData());
                return;
            }
            if (file.getType() != null) {
                showLocation(file.getType(), file.getIndex(), file.getPath(), null, false, "open_file");
            }
        } else if (ACTION_OPEN_ANALYSIS.equals(intent.getAction())) {
            StorageLocation location = (StorageLocation) intent.getSerializableExtra("LOCATION");
            if (location != null) {
                openAnalyzer(location, "notification");
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && "file".equals(intent.getData().getScheme())) {
            String path = intent.getData().getPath();
            showLocation(StorageLocation.ARCHIVE_VIEWER, path.hashCode(), path, null, false, "view");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menu_favorites) {
            showLocation(StorageLocation.TOOL, 0, null, null, false, "menu");
            return true;
        }
        if (item.getItemId() == R.id.menu_history) {
            showHistory();
            return true;
        }
        if (item.getItemId() == R.id.menu_last_visited) {
            showLastVisited();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the parent folder, and from a location's root back to the location below.
            ClipboardFragment current = getCurrentFragment();
            if (current instanceof FileListFragment) {
                ((FileListFragment) current).navigateUp("toolbar_up");
            } else if (current != null) {
                finishFragment(false, "toolbar_up");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The visits saved as history rows, newest first under their locations; a tapped one opens as a
     * favorite does.
     */
    private void showHistory() {
        final HistoryAdapter history = new HistoryAdapter(this);
        new AlertDialog.Builder(this).setTitle(R.string.menu_history)
                .setAdapter(history, new SingleClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        openBookmark((Bookmark) history.getItem(which), "history", null, false);
                    }
                }).show();
    }

    /**
     * The last-visited list, pinned first, then newest: each location with the path it was shown at.
     */
    private void showLastVisited() {
        final List<Bookmark> visited = new ArrayList<>(lastVisited.getBookmarks());
        String[] names = new String[visited.size()];
        for (int i = 0; i < names.length; i++) {
            String path = visited.get(i).getDisplayPath();
            names[i] = visited.get(i).getDisplayName() + (path == null ? "" : "  " + path);
        }
        new AlertDialog.Builder(this).setTitle(R.string.menu_last_visited)
                .setItems(names, new SingleClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        openBookmark(visited.get(which), "last_visited", null, false);
                    }
                }).show();
    }

    // ---- opening and closing locations

    /**
     * Opens a bookmark above the location "from" (key fromKey) it was picked in; that location is
     * shown as its parent. Main storage and the SD card open from the storage analysis in analysis
     * mode.
     */
    public void openBookmark(StorageLocation from, int fromKey, Bookmark bookmark, String src) {
        openBookmark(bookmark, src, from, from == StorageLocation.STORAGE_ANALYSIS);
    }

    /**
     * Opens the bookmark's location at the bookmark's path. parent, if not null, is shown before the
     * location in its path bar; analysis opens primary storage with the analysis sizes.
     */
    public void openBookmark(Bookmark bookmark, String src, StorageLocation parent, boolean analysis) {
        if (bookmark == null) {
            return;
        }
        showLocation(bookmark.getLocation(), bookmark.getLocationKey(), bookmark.getPath(), parent, analysis, src);
    }

    /**
     * The recycle bin of all storages, above the location it was opened from.
     */
    public void openRecycleBin(StorageLocation from, int key, String src) {
        openBookmark(from, key, Bookmark.create(this, StorageLocation.RECYCLE_BIN, 0), src);
    }

    public void openRecycleBin(String src) {
        openBookmark(Bookmark.create(this, StorageLocation.RECYCLE_BIN, 0), src, null, false);
    }

    /**
     * The storage analysis of main storage or the SD card.
     */
    public void openAnalyzer(StorageLocation location, String src) {
        openBookmark(Bookmark.create(this, StorageLocation.STORAGE_ANALYSIS, StorageAnalyzer.locationKey(location)),
                src, null, false);
    }

    /**
     * A location that exits while showLocation attaches it is closed by showLocation, before it
     * makes its view.
     */
    @Override
    public void finishFragment(boolean reloadMain, String from) {
        if (attaching) {
            exitedWhileAttaching = true;
            return;
        }
        super.finishFragment(reloadMain, from);
    }

    /**
     * Closes the location, with every location opened above it, e.g. when its USB storage is gone.
     */
    public void closeLocation(StorageLocation location, int key, String src) {
        closeFragment(tagOf(location, key, false));
    }

    /**
     * Shows the location: HOME closes every other location, ADD_REMOTE and ADD_CLOUD start the add
     * flows, DEBUG opens the developer settings. An open location comes to the top again; any other
     * is created. A path other than the root is then loaded in it.
     */
    private void showLocation(StorageLocation location, int key, String path, StorageLocation parent,
                              boolean analysis, String from) {
        FragmentManager fm = getSupportFragmentManager();
        switch (location) {
            case HOME:
                if (!fm.isStateSaved()) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return;
            case ADD_REMOTE:
                addRemoteLocation();
                return;
            case ADD_CLOUD:
                addCloudLocation();
                return;
            case DEBUG:
                startActivity(new Intent(this, DevSettingsActivity.class));
                return;
            default:
                break;
        }
        // LOCAL, LIBRARY, FAVORITE and LAST group other locations and have no screen of their own.
        if (location.getStorageClass() == null) {
            return;
        }

        String tag = tagOf(location, key, analysis);
        ClipboardFragment fragment = (ClipboardFragment) fm.findFragmentByTag(tag);
        if (fragment != null) {
            if (fragment != getCurrentFragment()) {
                if (fm.isStateSaved()) {
                    return;
                }
                fm.popBackStackImmediate(tag, 0);
            }
        } else {
            fragment = createFragment(location, key, parent, analysis, path);
            if (fragment == null) {
                return;
            }
            // The location below stays, hidden, and shows again when this one closes. The new one
            // is added detached, so that it is attached before it makes its view: one that exits
            // while attaching (a damaged archive) is closed again, and the one below shows. With
            // reordering allowed, that close removes it without attaching it first.
            FragmentTransaction ft = fm.beginTransaction().setReorderingAllowed(true);
            ClipboardFragment current = getCurrentFragment();
            if (current != null) {
                ft.hide(current);
            }
            ft.add(R.id.fragment_container, fragment, tag);
            ft.detach(fragment);
            ft.addToBackStack(tag);
            attaching = true;
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
            attaching = false;
            if (exitedWhileAttaching) {
                exitedWhileAttaching = false;
                closeFragment(tag);
                return;
            }
            fm.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
            onLocationShown();
        }

        // The archive viewer's path is the archive file, given in its arguments. Card screens
        // (the analysis and recycle-bin cards) load only when asked to, whatever the path.
        if (fragment instanceof CardFragment
                || path != null && location != StorageLocation.ARCHIVE_VIEWER && !path.equals(location.getRootPath())) {
            fragment.loadPath(path);
        }

        AnalyticsTracker.getInstance().eventBuilder("navigation", "open_location")
                .putParam("loc", location.getId())
                .putParam("from", from)
                .send();
        addVisited(location, key, path);
    }

    /**
     * The last-visited list keeps the location at the path it is shown at; onStop saves it.
     */
    private void addVisited(StorageLocation location, int key, String path) {
        Bookmark visited = Bookmark.create(this, location, key);
        if (path != null) {
            visited.setPath(path);
        }
        lastVisited.add(visited);
        lastVisited.removeUnavailable();
    }

    /**
     * The last-visited list is written once the screen goes, not at each folder shown.
     */
    @Override
    protected void onStop() {
        lastVisited.save();
        super.onStop();
    }

    /**
     * The arguments every location fragment reads: "location", "location_key", "parent_location",
     * "show_storage_analysis", and "path" for the archive viewer.
     */
    private ClipboardFragment createFragment(StorageLocation location, int key, StorageLocation parent,
                                             boolean analysis, String path) {
        ClipboardFragment fragment;
        try {
            fragment = location.getStorageClass().newInstance();
        } catch (InstantiationException e) {
            LOG.severe("fragment of " + location + ": " + e);
            return null;
        } catch (IllegalAccessException e) {
            LOG.severe("fragment of " + location + ": " + e);
            return null;
        }
        Bundle args = new Bundle();
        args.putSerializable("location", location);
        args.putInt("location_key", key);
        args.putSerializable("parent_location", parent);
        args.putBoolean("show_storage_analysis", analysis);
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    private static String tagOf(StorageLocation location, int key, boolean analysis) {
        return location.getId() + ":" + key + (analysis ? ":analysis" : "");
    }

    // ---- title

    /**
     * The location on screen changed: its title is shown, and Up is offered above HOME.
     */
    private void onLocationShown() {
        ClipboardFragment current = getCurrentFragment();
        if (current == null) {
            return;
        }
        int depth = getSupportFragmentManager().getBackStackEntryCount();
        boolean shownAgain = depth < shownDepth;
        shownDepth = depth;
        getSupportActionBar().setDisplayHomeAsUpEnabled(depth > 0);
        showLocationTitle(current.getLocation(), current.getLocationKey());
        // A list shown again reloads: the location closed above it may have signed in an account,
        // or changed the files of a folder (a restore from the recycle bin).
        if (current instanceof RefreshListener) {
            ((RefreshListener) current).refresh();
        } else if (shownAgain && current instanceof FileListFragment) {
            current.reload();
        }
    }

    /**
     * Called by a location fragment once it knows its name, e.g. a cloud account after connecting.
     * Only the location on screen changes the title.
     */
    public void updateLocationTitle(StorageLocation location, int key) {
        ClipboardFragment current = getCurrentFragment();
        if (current != null && current.getLocation() == location && current.getLocationKey() == key) {
            showLocationTitle(location, key);
        }
    }

    /**
     * The location's name as title, and its account, if it has one, as subtitle.
     */
    private void showLocationTitle(StorageLocation location, int key) {
        String title = StorageLocation.getDisplayName(this, location, key);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setSubtitle(StorageLocation.getAccountName(this, location, key));
        for (NavigationListener listener : new ArrayList<>(navigationListeners)) {
            listener.updateTitle(title);
        }
    }

    /**
     * A folder was loaded (folder true) or a file opened in a location fragment.
     */
    @Override
    public void onFileOperation(StorageLocation location, int key, String path, boolean folder) {
        if (folder) {
            updateLocationTitle(location, key);
            // The folder is visited; the archive viewer is kept at its archive file by showLocation.
            if (location != StorageLocation.ARCHIVE_VIEWER) {
                addVisited(location, key, path);
            }
        }
    }

    /**
     * The FTP server's address, shown while it runs.
     */
    @Override
    public void onAddressChanged(String address) {
        getSupportActionBar().setSubtitle(address);
    }

    // ---- listeners of the location lists

    @Override
    public void onBookmarkSelected(Bookmark bookmark) {
        openBookmark(bookmark, "desktop", null, false);
    }

    private final BookmarkGridFragment.BookmarkSelectListener bookmarkSelectListener = new BookmarkGridFragment.BookmarkSelectListener() {
        @Override
        public void onBookmarkSelected(Bookmark bookmark) {
            openBookmark(StorageLocation.TOOL, 0, bookmark, "tool");
        }
    };

    public BookmarkGridFragment.BookmarkSelectListener getBookmarkSelectListener() {
        return bookmarkSelectListener;
    }

    private final RemoteListFragment.OnLocationActionListener locationActionListener = new RemoteListFragment.OnLocationActionListener() {
        @Override
        public void onBookmarkSelected(Bookmark bookmark) {
            openBookmark(StorageLocation.REMOTE, 0, bookmark, "remote");
        }

        @Override
        public void onLocationUpdated(StorageLocation location, int key) {
            notifyLocationsChanged();
        }
    };

    public RemoteListFragment.OnLocationActionListener getLocationActionListener() {
        return locationActionListener;
    }

    private final CloudLocationFragment.LocationListener locationListener = new CloudLocationFragment.LocationListener() {
        @Override
        public void onLocationSelected(Bookmark bookmark) {
            openBookmark(StorageLocation.CLOUD, 0, bookmark, "cloud");
        }

        @Override
        public void onStorageAction(StorageLocation location, int key) {
            notifyLocationsChanged();
        }
    };

    public CloudLocationFragment.LocationListener getLocationListener() {
        return locationListener;
    }

    public void addNavigationListener(NavigationListener listener) {
        navigationListeners.add(listener);
    }

    public void removeNavigationListener(NavigationListener listener) {
        navigationListeners.remove(listener);
    }

    public void addRefreshListener(RefreshListener listener) {
        refreshListeners.add(listener);
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
    }

    private void notifyLocationsChanged() {
        for (NavigationListener listener : new ArrayList<>(navigationListeners)) {
            listener.onLocationsChanged();
        }
        for (RefreshListener listener : new ArrayList<>(refreshListeners)) {
            listener.refresh();
        }
    }

    // ---- adding a server

    /**
     * Protocol chooser, then (for SMB) the hosts found on the network, then the server dialog.
     */
    public void addRemoteLocation() {
        showDialog(new RemoteChooserDialog(), "chooseRemote");
    }

    private final RemoteChooserDialog.RemoteSelectListener remoteSelectListener = new RemoteChooserDialog.RemoteSelectListener() {
        @Override
        public void onRemoteSelected(StorageLocation location, Boolean isFTPS) {
            if (location == StorageLocation.SMB) {
                showDialog(new ChooseSmbDialog(), "chooseSmb");
            } else {
                showServerDialog(location, null, isFTPS != null && isFTPS);
            }
        }
    };

    public RemoteChooserDialog.RemoteSelectListener getRemoteSelectListener() {
        return remoteSelectListener;
    }

    /**
     * A host picked in the SMB list, or null for manual input. The list stays open until the server
     * is saved.
     */
    private final ChooseSmbDialog.PathSelectListener pathSelectListener = new ChooseSmbDialog.PathSelectListener() {
        @Override
        public void onPathSelected(String host) {
            showServerDialog(StorageLocation.SMB, host, false);
        }
    };

    public ChooseSmbDialog.PathSelectListener getPathSelectListener() {
        return pathSelectListener;
    }

    /**
     * The server dialog for a new server (action 1), with the protocol's usual port.
     */
    private void showServerDialog(StorageLocation location, String host, boolean ftps) {
        int port = 0;
        if (location == StorageLocation.FTP) {
            port = 21;
        } else if (location == StorageLocation.SFTP) {
            port = 22;
        } else if (location == StorageLocation.WEBDAV) {
            // The dialog starts in HTTPS mode.
            port = 443;
        }
        ServerDialog dialog = new ServerDialog();
        Bundle args = new Bundle();
        args.putInt("action", 1);
        args.putSerializable("location", location);
        args.putString("host", host);
        args.putInt("port", port);
        args.putBoolean("is_ftps", ftps);
        dialog.setArguments(args);
        showDialog(dialog, "server");
    }

    /**
     * A new server was saved under key: the location lists reload and the server opens.
     */
    private final FileActionListener fileActionListener = new FileActionListener() {
        @Override
        public void onFileAction(StorageLocation location, int key) {
            notifyLocationsChanged();
            openBookmark(Bookmark.create(MainActivity.this, location, key), "add_remote", StorageLocation.REMOTE, false);
        }

        @Override
        public void onFileResult(StorageLocation location, String path, int resultCode, String extra) {
            // ServerDialog shows the failures itself and forwards only onFileAction.
        }

        @Override
        public void onFileClicked(StorageLocation location) {
        }
    };

    public FileActionListener getFileActionListener() {
        return fileActionListener;
    }

    // ---- adding a cloud account

    public void addCloudLocation() {
        showDialog(new CloudChooserDialog(), "chooseCloud");
    }

    /**
     * The picked service opens under a key no account of it uses yet; connecting the new key signs
     * the account in.
     */
    private final CloudChooserDialog.CloudSelectListener cloudSelectListener = new CloudChooserDialog.CloudSelectListener() {
        @Override
        public void onCloudSelected(StorageLocation location) {
            int key = 0;
            for (VolumeInfo volume : StorageProvider.getLocalStorages(MainActivity.this)) {
                if (volume.getType() == location && volume.getIndex() >= key) {
                    key = volume.getIndex() + 1;
                }
            }
            showLocation(location, key, location.getRootPath(), StorageLocation.CLOUD, false, "add_cloud");
        }
    };

    public CloudChooserDialog.CloudSelectListener getCloudSelectListener() {
        return cloudSelectListener;
    }

    /**
     * Dialogs are shown only while the activity is in the foreground.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        if (isActive()) {
            AppUtils.showFragment(getSupportFragmentManager(), dialog, tag, true);
        }
    }
}
