/*
 * Hosts the app-management screen: a ViewPager of app lists keyed by tab keys ("APPS_DOWNLOADED",
 * "APPS_ALL", "APPS_BACKED_UP"), a TabLayout, a bottom action menu and a search box in the options
 * menu. On resume, on reload and on path change, reloadApps cancels any running LoadAppsTask and
 * starts a new one, which fetches and sorts the downloaded and all-app lists in the background and
 * hands them to AppPagerAdapter. Selecting the backed-up tab starts a LoadBackupTask instead. The
 * tabLoaded map holds per-tab loading flags that both tasks and the UI thread share under its own
 * lock, and these flags drive the swipe-refresh indicator through setRefreshing. Bottom-menu
 * buttons act on the checked items of the page currently shown.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.ApplicationHolder;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.ResultActivity;
import com.zaldenex.filemanager.backup.AppBackupPreparer;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.CommandResultDialog;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.zaldenex.filemanager.listener.PathListener;
import com.zaldenex.filemanager.listener.SelectionListener;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.widget.AppListLayout;
import com.zaldenex.filemanager.widget.AppPagerAdapter;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the pager's page listener, as the selection listener for the pages created
 * by AppPagerAdapter, and as an ApplicationHolder path listener.
 */
public class AppTabsFragment extends ClipboardFragment implements
        ViewPager.OnPageChangeListener, SelectionListener, PathListener {

    /**
     * Application context captured in onAttach; backup-result toasts and the ResultActivity launch
     * use it rather than the activity.
     */
    private Context appContext;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SwipeRefreshLayout refreshLayout;
    private AppPagerAdapter pagerAdapter;

    private BottomMenu bottomMenu;

    /**
     * Indicator state requested while refreshLayout had no window token; the attach listener set
     * up in onViewCreated applies it once.
     */
    private boolean refreshPending = false;

    private EditText searchEdit;
    private MenuItem searchItem;

    /**
     * Most recent app-loading task; reloadApps cancels it before replacing it, so only the latest
     * task is tracked.
     */
    private LoadAppsTask loadTask;

    /**
     * Per-tab flag keyed by pager key, where true means that tab's list is still loading and the
     * refresh indicator should show. Background tasks write it and the UI thread reads it, so
     * every access here synchronizes on the map itself.
     */
    private HashMap<String, Boolean> tabLoaded = new HashMap<>();

    /**
     * Bound to the looper of the thread that constructs the fragment; setRefreshing posts its view
     * changes through it, so calls made from the loading tasks never touch refreshLayout directly.
     */
    private Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();

        // Both keys are seeded with false, so onTabSelected's unboxing of tabLoaded.get(key) never
        // meets null for these two tabs.
        tabLoaded.put("APPS_DOWNLOADED", false);
        tabLoaded.put("APPS_ALL", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_tabs, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.app_list_swipe_refresh_layout);
        // The swipe gesture is off; the layout serves only as a loading indicator driven by
        // setRefreshing.
        refreshLayout.setEnabled(false);

        // Before attachment, setRefreshing can only record refreshPending. This one-shot listener
        // applies the pending state on the first attach and then removes itself.
        if (refreshLayout.getWindowToken() == null) {
            refreshLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (refreshPending) {
                        refreshLayout.setRefreshing(true);
                        refreshPending = false;
                    }
                    refreshLayout.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
        }
        // ViewPager 설정
        viewPager = (ViewPager)view.findViewById(R.id.app_tabs_vp_pager);
        tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);

        // The fragment listens for page events itself; onDestroyView removes this registration.
        viewPager.addOnPageChangeListener(this);
        pagerAdapter = new AppPagerAdapter(getActivity(), this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions map to keys through the adapter. The switch handles only the three
                // known keys, so a tab with any other key does nothing.
                final String key = pagerAdapter.getKey(tab.getPosition());
                switch(key) {
                    case "APPS_ALL":
                    case "APPS_DOWNLOADED":
                        viewPager.setCurrentItem(tab.getPosition(), true);
                        finishActionMode();
                        collapseSearch();
                        setBottomMenuVisible(false);
                        // The indicator is set to match the newly shown tab's flag. For example,
                        // if LoadAppsTask has published APPS_DOWNLOADED but not yet APPS_ALL,
                        // switching to APPS_ALL turns the indicator on.
                        synchronized (tabLoaded) {
                            setRefreshing(tabLoaded.get(key));
                        }
                        break;
                    case "APPS_BACKED_UP":
                        // The backed-up list is reloaded on every selection of this tab. The flag
                        // goes to true, and LoadBackupTask clears it when its background work
                        // ends. The indicator changes here only if the pager is already on this
                        // tab, because setCurrentItem is called afterwards.
                        setTabLoaded("APPS_BACKED_UP", true);
                        new LoadBackupTask(AppTabsFragment.this).executeSerially();
                        viewPager.setCurrentItem(tab.getPosition(), true);
                        finishActionMode();
                        collapseSearch();
                        setBottomMenuVisible(false);
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Keeps the tab strip in step with swipes, and a swipe selects a tab, which runs
        // onTabSelected above.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // 바텀메뉴 설정
        final View menuLayout = view.findViewById(R.id.bottom_menu_layout);
        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(), menuLayout);

        // ViewPager 레이아웃 파라미터 설정
        ViewPager.LayoutParams tablp = (ViewPager.LayoutParams) tabLayout.getLayoutParams();
        // Marking the tab strip and the bottom menu as decor views makes ViewPager lay them out
        // alongside the pages instead of treating them as pages.
        tablp.isDecor = true;
        tabLayout.setLayoutParams(tablp);

        ViewPager.LayoutParams bplp = (ViewPager.LayoutParams) menuLayout.getLayoutParams();
        bplp.isDecor = true;
        menuLayout.setLayoutParams(bplp);

        // One throttled listener serves all three bottom-menu buttons, switching on view id; each
        // action reads the checked items of the page shown at click time.
        final ThrottledClickListener listener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                switch(v.getId()) {
                    case R.id.bottom_menu_backup:
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "app_backup")
                        .send();
                        List<ApkItem> items = getCurrentPageAdapter().getCheckedItems();
                        // Backup runs only for a non-empty selection, but action mode ends either
                        // way.
                        if (items != null && !items.isEmpty()) {
                            backupApps(items);
                        }
                        finishActionMode();
                        break;
                    case R.id.bottom_menu_uninstall:
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "app_uninstall_").send();
                        uninstallApps(getCurrentPageAdapter().getCheckedItems());
                        finishActionMode();
                        break;
                    case R.id.bottom_menu_properties:
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "app_properties")
                                .send();
                        List<ApkItem> items2 = getCurrentPageAdapter().getCheckedItems();
                        if (items2 != null && !items2.isEmpty()) {
                            // Properties opens the system details screen for the first checked app
                            // only; action mode ends only when something was checked.
                            showAppInfo(items2.get(0));
                            finishActionMode();
                        }
                        break;
                }
            }
        };

        // Each button is tied to the shared listener by its id, and setPropertiesEnabled later
        // toggles the properties entry by that same id.
        bottomMenu.addItem(R.id.bottom_menu_backup, R.string.menu_backup, R.drawable.ic_app_backup, listener);
        bottomMenu.addItem(R.id.bottom_menu_uninstall, R.string.menu_uninstall, R.drawable.ic_delete, listener);
        bottomMenu.addItem(R.id.bottom_menu_properties, R.string.menu_properties,
                R.drawable.ic_info_outline, listener);
        setHasOptionsMenu(true);

        // .. 리스너 설정
        ApplicationHolder.getInstance().addListener(this);
    }

    /**
     * Prepares a backup of the given apps through AppBackupPreparer and runs it with
     * executeCommand. The listener refreshes the current page and then reports the outcome.
     * Outside selection mode it uses application-context toasts or a new-task ResultActivity; in
     * selection mode it uses snackbars or a CommandResultDialog.
     */
    void backupApps(List<ApkItem> apps) {
        final AppBackupPreparer preparer = AppBackupPreparer.create();
        preparer.prepare(apps, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String message, String detail, ArrayList<String> arrayList) {
                // This is the page current when the result arrives, which can differ from the page
                // the backup started from.
                AppListLayout adapter = getCurrentPageAdapter();

                adapter.notifyDataChanged();

                switch (result) {
                    case SUCCESS:
                        if (!isSelectionMode()) {
                            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.open), new ThrottledClickListener() {
                                    @Override
                                    public void onThrottledClick(View v) {
                                        if (getActivity() != null) {
                                            // Open jumps to the app storage location in
                                            // MainActivity; the null check covers taps made after
                                            // the fragment has left its activity.
                                            Bookmark bookmark = Bookmark.create(getActivity(), StorageLocation.APP);
                                            ((MainActivity)getActivity()).openBookmark(bookmark, "apps", null, false);
                                        }
                                    }
                                }).show();
                        break;
                    case FAILURE:
                        if (!isSelectionMode()) {
                            Intent intent = new Intent(getAppContext(), ResultActivity.class);
                            intent.putExtra(ResultActivity.EXTRA_RESULT, result);
                            intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                            intent.putExtra(ResultActivity.EXTRA_DETAIL, detail);
                            intent.putExtra(ResultActivity.EXTRA_FAILED_LIST, arrayList);
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getAppContext().startActivity(intent);
                            return;
                        }

                        CommandResultDialog dialog = CommandResultDialog.newInstance(
                                R.string.dialog_title_failure, message, detail, arrayList);

                        showFragment(dialog, "result", false);

                        break;
                    case CANCELLED:
                        if (!isSelectionMode()) {
                            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                                .show();
                        break;
                }
            }

            @Override
            public void onFinished() {

            }
        });

        executeCommand(preparer, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lists are rebuilt on every resume, so package changes made while the fragment was
        // paused are picked up.
        reloadApps();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_app, menu);

        searchItem = menu.findItem(R.id.menu_search);
        View actionView = searchItem.getActionView();

        searchEdit = (EditText)actionView.findViewById(R.id.edit);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    // Showing the keyboard is posted so that it runs after the focus change
                    // settles; hiding happens at once on focus loss.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                } else {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        searchEdit.setFocusable(true);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opening search from position 0 moves the pager to position 1 first. Returning
                // false lets the item's normal expand handling continue.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "search")
                        .putParam("loc", getLocation().getId())
                        .send();
                searchEdit.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires the TextWatcher below with an empty query, so the
                // APPS_ALL filter is reset on collapse.
                searchEdit.clearComposingText();
                searchEdit.setText("");
                searchEdit.clearFocus();
                return true;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every text change and targets the APPS_ALL page whichever tab
                // is shown.
                filterApps(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onViewCreated before the view is torn down.
        ApplicationHolder.getInstance().removeListener(this);
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the page layout at the pager's current position; the bottom-menu actions and the
     * backup callback call methods on it.
     */
    private AppListLayout getCurrentPageAdapter() {
        return pagerAdapter.getPage(viewPager.getCurrentItem());
    }

    private void collapseSearch() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPathChanged(String path) {
        reloadApps();
    }

    @Override
    public void loadPath(String to) {
    }

    @Override
    public String getTitlePath() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back first ends any selection, then collapses an open search; false means the fragment
        // left the press unhandled.
        if (hasActionMode()) {
            finishActionMode();
            return true;
        }
        if (searchEdit != null && searchEdit.isShown()) {
            searchItem.collapseActionView();
            return true;
        }

        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.APP;
    }

    @Override
    public int getLocationKey() {
        return 0;
    }

    @Override
    public void onSelectionChanged() {
        // Opens the view-settings LocationDialog; the view-settings options item reuses this
        // method.
        showFragment(LocationDialog.newInstance(this, false), "settings", true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_view_settings) {
            onSelectionChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reload() {
        reloadApps();

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AppListLayout page = pagerAdapter.getPage(i);
            page.refresh();
        }
    }

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {
    }

    /**
     * Cancels the previous task, resets both flags to false, then starts a new LoadAppsTask in
     * parallel. The task sets a flag back to true only for tabs the provider has not yet loaded,
     * so a reload served from the provider's cache shows no indicator.
     */
    private void reloadApps() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        synchronized (tabLoaded) {
            tabLoaded.put("APPS_DOWNLOADED", false);
            tabLoaded.put("APPS_ALL", false);
        }

        loadTask = new LoadAppsTask(this);
        loadTask.executeParallel();
    }

    /**
     * Stores the flag under the lock and updates the indicator only when key belongs to the tab
     * currently shown. Flags for other tabs take effect later, through onTabSelected. The loading
     * tasks call this from their background work.
     */
    private void setTabLoaded(String key, boolean value) {
        final String cur = pagerAdapter.getKey(viewPager.getCurrentItem());

        synchronized (tabLoaded) {
            tabLoaded.put(key, value);
        }

        if (cur.equals(key)) {
            setRefreshing(value);
        }
    }

    /**
     * Posted to handler. If refreshLayout has no window token yet, the value is only saved in
     * refreshPending for the attach listener; otherwise setRefreshing is called only when the
     * state actually changes.
     */
    private void setRefreshing(final boolean refreshing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.getWindowToken() == null) {
                    refreshPending = refreshing;
                } else {
                    if (refreshLayout.isRefreshing() != refreshing) {
                        refreshLayout.setRefreshing(refreshing);
                    }
                }
            }
        });
    }

    /**
     * Launches the tapped app. A null launch intent is treated like an unknown package and logged
     * as "failure", while an unresolvable activity is logged as "failure2"; the result event is
     * sent in every case.
     */
    @Override
    public void onItemSelected(ApkItem info) {
        PackageManager packageManager = getActivity().getPackageManager();
        String result = "success";
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(info.getPackageName());
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            } else {
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "failure";
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = "failure2";
        }
        AnalyticsTracker.getInstance().eventBuilder("app", "app_open")
                .putParam("result", result).send();
    }

    private void showAppInfo(ApkItem item) {
        Intent intent = new Intent();
        // Opens the platform's per-app details settings screen, addressed by a "package:" URI
        // built from the package name.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        final Uri uri = Uri.fromParts("package", item.getPackageName(), null);
        intent.setData(uri);
        try {
            // A device with no activity for this action gets a snackbar instead; the analytics
            // event is sent either way.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.no_application, Snackbar.LENGTH_LONG)
                    .show();
        }
        AnalyticsTracker.getInstance().eventBuilder("app", "app_info")
                .send();
    }

    @Override
    public void onItemDeselected(ApkItem info) {
        // Deselection also opens the details screen for the given app.
        showAppInfo(info);
    }

    /**
     * Enables the properties button only when asked; onItemsDeselected passes true for exactly one
     * item.
     */
    private void setPropertiesEnabled(boolean enabled) {
        if (enabled) {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, true);
        } else {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_properties, false);
        }
    }

    private void setBottomMenuVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden menu takes no layout space.
        if (visible) {
            bottomMenu.setVisibility(View.VISIBLE);
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as one item is not a user app; a null or empty list gives false.
     */
    private boolean containsSystemApp(List<ApkItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (ApkItem item : items) {
            if (!item.isUserApp()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPrepareActionMenu(ActionMode mode, Menu menu) {
        // A pending clipboard copy is cancelled before selection begins; then the action-mode menu
        // is inflated and the bottom menu animates in.
        if (CopyPreparer.getInstance().hasPending()) {
            cancelPaste(false);
        }
        startActionMode(mode, menu, R.menu.action_mode);
        bottomMenu.showAnimated();
    }

    @Override
    public void onSelectionCleared() {
        setBottomMenuVisible(false);
    }

    /**
     * A null list leaves the menu unchanged. Otherwise properties is enabled only for a single
     * item (two items, for example, disable it) and the bottom menu is shown.
     */
    @Override
    public void onItemsDeselected(List<ApkItem> items) {
        if (items == null) {
            return;
        }

        setPropertiesEnabled(items.size() == 1);

        setBottomMenuVisible(true);
    }

    /**
     * The whole batch is refused with a snackbar if any item is a system app. Otherwise each app
     * gets its own ACTION_DELETE request.
     */
    private void uninstallApps(List<ApkItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        if (containsSystemApp(items)) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.include_system_apps, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        AnalyticsTracker.getInstance().eventBuilder("app", "uninstall")
                .putLongParam("size", items.size())
                .send();
        for (ApkItem item : items) {
            if (item.isUserApp()) {
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri
                        .fromParts("package", item.getPackageName(), null));
                try {
                    // A failed start shows a toast and sends a crash report but does not stop the
                    // loop, so the remaining apps are still offered for uninstall.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();

                    CrashReporter.getInstance().newEvent("APP DELETE ACTIVITY NOT FOUND").report();
                }
            }
        }
    }

    /**
     * True if any created page has active action mode; null pages (not yet created) are skipped.
     * The two methods below walk the pages the same way.
     */
    @Override
    public boolean hasActionMode() {
        boolean hasMode = false;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AppListLayout page = pagerAdapter.getPage(i);
            if (page != null && page.isActionModeActive()) {
                hasMode = true;
                break;
            }
        }

        return hasMode;
    }

    @Override
    public void finishActionMode() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AppListLayout page = pagerAdapter.getPage(i);
            if (page != null && page.isActionModeActive()) {
                page.finishActionMode();
            }
        }
    }

    @Override
    public void invalidateActionMode() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            AppListLayout page = pagerAdapter.getPage(i);
            if (page != null && page.isActionModeActive()) {
                page.invalidateActionMode();
            }
        }
    }

    /**
     * Always acts on the page keyed APPS_ALL, found by key rather than by position; a page that
     * does not exist yet is ignored.
     */
    void filterApps(String query) {
        int index = pagerAdapter.indexOfKey("APPS_ALL");

        AppListLayout page = pagerAdapter.getPage(index);
        if (page != null) {
            page.filterItems(query.toString());
        }
    }

    /**
     * Background loader for the downloaded and all-app tabs, run with HIGHER priority through
     * executeParallel. Its context is the activity at construction time.
     */
    private class LoadAppsTask extends PriorityAsyncTask<Void, Object, Void> {

        AppTabsFragment owner;
        Context context;

        public LoadAppsTask(AppTabsFragment owner) {
            super(Priority.HIGHER);
            this.owner = owner;
            context = owner.getActivity();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground2(Void... params) {

            // The first pass flags each tab the provider has not cached as loading, so the
            // indicator can appear before the slower fetches begin. The second pass then fetches
            // the tabs one at a time, downloaded first, clearing each flag and publishing each
            // list.
            ensureLoaded("APPS_DOWNLOADED");
            ensureLoaded("APPS_ALL");

            loadTabApps("APPS_DOWNLOADED");
            loadTabApps("APPS_ALL");

            return null;
        }

        private void ensureLoaded(String tabKey) {
            AppFileProvider aps = AppFileProvider.getInstance(context);
            if (!aps.isLoaded(tabKey)) {
                owner.setTabLoaded(tabKey, true);
            }
        }

        private List<ApkItem> loadTabApps(String tabKey) {
            AppFileProvider aps = AppFileProvider.getInstance(context);
            List<ApkItem> items = aps.getApps(tabKey);
            if (items != null && !items.isEmpty()) {
                sortApps(context, items);
            }
            // The flag is cleared before publishing; publishProgress hands the key and the list to
            // onProgressUpdate on the UI thread.
            owner.setTabLoaded(tabKey, false);
            publishProgress(tabKey, items);

            return items;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            String tabKey = (String) values[0];
            List<ApkItem> items = (List<ApkItem>) values[1];
            // A null or empty result leaves the page's earlier items in place instead of clearing
            // them.
            if (items != null && !items.isEmpty()) {
                owner.pagerAdapter.setAppInfos2(tabKey, items);
            }
        }

        @Override
        protected void onPostExecute(Void apkItems) {
            // After all lists are published, any non-blank search query is applied again to the
            // APPS_ALL page.
            if (searchEdit != null) {
                String query = searchEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(query)) {
                    filterApps(query);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Loader for the backed-up tab, started serially from onTabSelected each time that tab is
     * selected.
     */
    private class LoadBackupTask extends PriorityAsyncTask<Void, Object, List<ApkItem>> {
        AppTabsFragment owner;
        Context context;

        LoadBackupTask(AppTabsFragment owner) {
            super(Priority.HIGHER);
            this.owner = owner;
            context = owner.getActivity();
        }

        @Override
        protected List<ApkItem> doInBackground2(Void... params) {
            AppFileProvider aps = AppFileProvider.getInstance(context);

            List<ApkItem> items = aps.getBackedUpApps();

            if (items != null && !items.isEmpty()) {
                sortApps(context, items);
            }

            // The flag is cleared in the background before the list is returned to onPostExecute.
            owner.setTabLoaded("APPS_BACKED_UP", false);

            return items;
        }

        @Override
        protected void onPostExecute(List<ApkItem> apkItems) {
            // As with the other tabs, an empty result keeps the page's earlier items.
            if (apkItems != null && !apkItems.isEmpty()) {
                owner.pagerAdapter.setAppInfos2("APPS_BACKED_UP", apkItems);
            }

        }
    }

    /**
     * Gets the comparator for the sort type saved in the view settings for the app location and
     * sorts the list in place. A null comparator leaves the order unchanged. The same list is
     * returned.
     */
    private List<ApkItem> sortApps(Context context, List<ApkItem> apps) {
        Comparator sorter = ApkItem.comparatorFor(
                ViewSettings.getSortType(context, StorageLocation.APP, 0, false));
        if (sorter != null) {
            Collections.sort(apps, sorter);
        }

        return apps;
    }
}
