/*
 * Shows the cloud storage locations as a list that the user can open, add to or delete from.
 * onViewCreated sets up the list for modal multi-selection, a bottom menu whose delete item sends
 * the checked bookmarks to a delete dialog, and a footer button that asks MainActivity to add a
 * cloud location. The list is filled from StorageProvider.getLocalStorages on resume, on a
 * MainActivity refresh, and after a delete that reports at least one removed item. Row taps and
 * per-item deletions go to the LocationListener taken from MainActivity in onAttach, so the
 * fragment must be attached to a MainActivity.
 */
package com.zaldenex.filemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.dialog.DeleteItemsDialog;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.widget.BookmarkAdapter;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class CloudLocationFragment extends ClipboardFragment implements AdapterView.OnItemClickListener,
        MainActivity.RefreshListener {

    private ListView listView;
    private BookmarkAdapter adapter;
    /**
     * Supplied by MainActivity in onAttach; the row click and delete callbacks check it for null
     * before use.
     */
    private LocationListener listener;
    /**
     * Hidden while the selection action mode is active and shown again when that mode ends.
     */
    private View footerAddButton;
    private LinearLayout footerLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the delete action; made visible when the action mode starts and hidden when it ends.
     */
    private BottomMenu bottomMenu;

    /**
     * The casts throw ClassCastException for any activity that is not a MainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = ((MainActivity) activity).getLocationListener();
        ((MainActivity) activity).addRefreshListener(this);
    }

    /**
     * Removes the refresh registration made in onAttach before super.onDetach runs.
     */
    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeRefreshListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the inflater does not apply layout params from a container to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_file_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This list has no path to show, because loadPath does nothing and getTitlePath returns
        // null, so the path bar from the shared layout is hidden.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        // Swipe-to-refresh is off; the list reloads through onResume and refresh() instead.
        refreshLayout.setEnabled(false);

        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(),
                view.findViewById(R.id.bottom_menu_layout));
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete,
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "delete_location").send();
                        // The checked bookmarks are read before finishActionMode, so the dialog
                        // gets the selection as it was when the button was pressed.
                        showDeleteDialog(getCheckedLocations());
                        finishActionMode();
                    }
                });

        listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter below; ListView requires this order before API
        // level 19.
        setupFooter();

        // A long press starts a selection action mode that is handled by the listener below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                // Returning false tells the framework that the menu was not changed here.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearActionMode();
                bottomMenu.setVisibility(View.GONE);
                footerAddButton.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A pending copy is cancelled before selection starts, so selection never begins
                // while a paste is pending.
                if (CopyPreparer.getInstance().hasPending()) {
                    cancelPaste(false);
                }
                startActionMode(mode, menu, R.menu.action_mode);
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.showAnimated();
                footerAddButton.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // handleSelectMenuItem returns true only when select-all finds every item already
                // checked; the mode is then finished.
                if (handleSelectMenuItem(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            // The title shows the checked count out of the real items. Example: 3 locations plus
            // the footer give a count of 4, so checking two rows shows "2/3".
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The footer view is counted by the list but is not selectable
                mode.setTitle(listView.getCheckedItemCount() + "/" + (listView.getCount() - 1));
                mode.invalidate();
            }
        });
        listView.requestFocus();
        // Flips the checked state of one row on request from the adapter; in multiple-modal mode,
        // checking a row starts the action mode if it is not already running.
        BookmarkAdapter.ToggleListener listener = new BookmarkAdapter.ToggleListener() {
            @Override
            public void onToggle(int position) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };
        // The adapter is told whether the app is the pro version when it is created; that flag is
        // not updated later.
        adapter = new BookmarkAdapter(getActivity(), listener,
                AppLaunchState.isProVersion());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Replaces the adapter's items with the current storages from StorageProvider.
     */
    private void refreshList() {
        // Does nothing while getActivity() returns null.
        if (getActivity() != null) {
            adapter.setItems(StorageProvider.getLocalStorages(getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_network, menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_add_location:
                AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "add_cloud").send();
                ((MainActivity) getActivity()).addCloudLocation();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Select-all acts as a toggle. If every adapter item is already checked, it logs a deselect,
     * ends the mode and returns true. Otherwise it checks every position and returns false, so the
     * mode stays open. Example: with 3 locations and 1 checked, positions 0 to 2 become checked;
     * pressed again with 3 of 3 checked, the mode ends. adapter.getCount() comes from the
     * BookmarkAdapter itself, so the footer is not included. Any other id returns false.
     */
    private boolean handleSelectMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_select_all:
                int selected = getCheckedLocations().size();
                if (selected == adapter.getCount()) {
                    AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "deselect")
                            .putParam("loc", getLocation().getId())
                            .send();
                    finishActionMode();
                    return true;
                } else {
                    AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "select_all")
                            .putParam("loc", getLocation().getId())
                            .send();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The sparse array can hold false entries for rows that were unchecked, so only true entries
     * are kept. Because the footer sits after all items, positions map directly to adapter items.
     * The result is an empty list when nothing is checked.
     */
    public List<Bookmark> getCheckedLocations() {
        List<Bookmark> x = new ArrayList<>();
        SparseBooleanArray checkState = listView.getCheckedItemPositions();
        for (int i = 0; i < checkState.size(); i++) {
            int s = checkState.keyAt(i);
            if (checkState.valueAt(i)) {
                Bookmark loc = (Bookmark) adapter.getItem(s);
                x.add(loc);
            }
        }
        return x;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Looks up the bookmark by row position and forwards it; nothing happens if no listener
        // was supplied.
        Bookmark loc = (Bookmark) this.adapter.getItem(position);
        if (listener != null) {
            listener.onLocationSelected(loc);
        }
    }

    /**
     * The inherited path hooks are left empty because this list has no folder path.
     */
    @Override
    public void loadPath(String path) {
    }

    @Override
    public String getTitlePath() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open selection and reports the press as handled. Otherwise it
        // returns false so the caller handles back.
        if (hasActionMode()) {
            finishActionMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.CLOUD;
    }

    /**
     * The cloud list uses a single fixed key of 0.
     */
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

    /**
     * Reached through MainActivity's refresh listeners. reload and onSelectionChanged are empty
     * here, so this is the only outside path that reloads the list.
     */
    @Override
    public void refresh() {
        refreshList();
    }

    /**
     * Pasting is turned off for this list, and startPaste does nothing.
     */
    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {

    }

    /**
     * Builds the add-cloud footer row and adds it as not selectable, so ListView counts it but it
     * cannot be checked. Its button starts the same add flow as the action bar item, but logs it
     * under a different analytics category.
     */
    private void setupFooter() {
        footerLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer, null);
        footerAddButton = footerLayout.findViewById(R.id.network_footer_bt_add);
        TextView label = (TextView) footerLayout.findViewById(R.id.network_footer_bt_text);
        label.setText(R.string.menu_add_cloud);
        listView.addFooterView(footerLayout, null, false);
        footerAddButton.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                AnalyticsTracker.getInstance().eventBuilder("menu_etc", "add_cloud").send();
                ((MainActivity) getActivity()).addCloudLocation();
            }
        });
    }

    /**
     * Splits the bookmarks into two parallel lists, locations and keys, with the same index for
     * each bookmark. The dialog reports each deleted item to the location listener and the total
     * count as a plural toast. The list reloads only when that count is above zero. Example: with
     * 2 bookmarks selected and a reported count of 2, both lists have size 2 and the toast is
     * followed by a reload.
     */
    private void showDeleteDialog(List<Bookmark> locations) {
        DeleteItemsDialog fragment = new DeleteItemsDialog();
        Bundle arg = new Bundle();
        List<StorageLocation> x = new ArrayList<StorageLocation>();
        List<Integer> k = new ArrayList<Integer>();
        for (Bookmark l : locations) {
            x.add(l.getLocation());
            k.add(l.getLocationKey());
        }
        arg.putSerializable("locations", (ArrayList) x);
        arg.putIntegerArrayList("keys", (ArrayList) k);
        fragment.setArguments(arg);
        // The target fragment and request code 1001 are set along with the direct listener below.
        fragment.setTargetFragment(this, 1001);
        fragment.setListener(new DeleteItemsDialog.DeleteItemsListener() {

            @Override
            public void onItemDeleted(StorageLocation location, int key) {
                if (listener != null)
                    listener.onStorageAction(location, key);
            }

            @Override
            public void onItemsDeleted(int count) {
                Resources res = getActivity().getResources();
                String messageText = res.getQuantityString(R.plurals.deleted_items_plurals, count, count);
                Toast.makeText(getActivity(), messageText, Toast.LENGTH_LONG).show();
                if (count > 0) {
                    refreshList();
                }
            }
        });
        fragment.show(getFragmentManager(), "delete");
    }

    /**
     * Implemented by the object that MainActivity returns. onLocationSelected receives the tapped
     * bookmark, and onStorageAction receives each deleted location together with its key.
     */
    public interface LocationListener {
        void onLocationSelected(Bookmark bookmark);

        void onStorageAction(StorageLocation location, int key);
    }
}
