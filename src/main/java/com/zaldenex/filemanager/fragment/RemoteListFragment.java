/*
 * Lists the saved remote storage locations as bookmarks in a ListView, with a footer button for
 * adding a new one. Long-press multi-select starts an action mode that shows a bottom menu for
 * edit, rename and delete. Edit and rename act on a single checked bookmark, while delete takes
 * every checked bookmark. The list is refilled from StorageProvider on resume, on location
 * changes, and after a delete that removed items. On attach, the fragment takes MainActivity's
 * location action listener and registers itself as a navigation listener; the navigation listener
 * is removed in onDetach. The path, title, paste and reload hooks do nothing here.
 */
package com.zaldenex.filemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.dialog.DeleteFilesDialog;
import com.zaldenex.filemanager.dialog.RenameItemDialog;
import com.zaldenex.filemanager.dialog.ServerDialog;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.widget.BookmarkAdapter;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 인터넷 클라우드 서버 접속 정보 표시
 * 클라우드 접속 정보 설정 가능
 */

public class RemoteListFragment extends ClipboardFragment implements AdapterView.OnItemClickListener,
        MainActivity.NavigationListener {

    /**
     * Inflated in addFooter and attached to the list as a non-selectable footer.
     */
    private LinearLayout footerLayout;
    private ListView listView;
    /**
     * The footer's add button; hidden while the action mode is open and shown again when it ends.
     */
    private View addButtonView;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Visible only while the multi-select action mode is open.
     */
    private BottomMenu bottomMenu;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Taken from MainActivity on attach; may be null, so every use checks it first.
     */
    private OnLocationActionListener actionListener;

    public interface OnLocationActionListener {
        void onBookmarkSelected(Bookmark bookmark);

        void onLocationUpdated(StorageLocation location, int key);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting activity to be a MainActivity.
        actionListener = ((MainActivity) activity).getLocationActionListener();
        ((MainActivity) activity).addNavigationListener((MainActivity.NavigationListener) this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Inflated with no parent, so the layout params on the layout's root are not applied; the
        // fragment manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_file_list, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 패스바 숨김
        View pathbarView = view.findViewById(R.id.pathbar);
        // Remote locations have no path to show, so the path bar is hidden.
        pathbarView.setVisibility(View.GONE);

        // 새로 고침 비활성화
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        // Swipe refresh is off; the list refreshes from onResume() and on location changes instead.
        refreshLayout.setEnabled(false);

        // 하단 메뉴 설정
        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(), view.findViewById(R.id.bottom_menu_layout));

        // 편집
        bottomMenu.addItem(R.id.bottom_menu_edit, R.string.menu_edit,
                R.drawable.ic_edit, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "edit_location")
                                .putParam("loc", getLocation().getId()).send();
                        // Only the first checked bookmark is edited; onPrepareActionMode enables
                        // this item only when exactly one item is checked.
                        editLocation(getCheckedBookmarks());
                        // The checked bookmarks are read before the action mode ends, because
                        // ending it clears the selection.
                        finishActionMode();
                    }
                });

        // 이름바꾸기
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename,
                R.drawable.ic_rename, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "rename_location")
                                .putParam("loc", getLocation().getId()).send();
                        // Rename also uses only the first checked bookmark and has the same
                        // single-selection rule.
                        renameLocation(getCheckedBookmarks());
                        finishActionMode();
                    }
                });

        // 삭제
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete,
                R.drawable.ic_delete, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "delete_location")
                                .putParam("loc", getLocation().getId()).send();
                        // Delete takes every checked bookmark, so it stays enabled for any
                        // selection count.
                        deleteLocations(getCheckedBookmarks());
                        finishActionMode();
                    }
                });

        listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter; older platform versions accept footers only
        // before an adapter is set.
        addFooter();

        // A long press enters the modal multi-select mode driven by the listener below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Edit and rename are enabled only when exactly one item is checked. Returning
                // false tells the framework the action bar menu was not changed.
                if (listView.getCheckedItemCount() == 1) {
                    // 1개 선택시
                    bottomMenu.setGroupEnabled(
                            R.id.bottom_menu_edit, true);
                    bottomMenu.setGroupEnabled(
                            R.id.bottom_menu_rename, true);
                } else {
                    bottomMenu.setGroupEnabled(
                            R.id.bottom_menu_edit, false);
                    bottomMenu.setGroupEnabled(
                            R.id.bottom_menu_rename, false);
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Restores the normal screen: the bottom menu hides and the footer add button
                // returns.
                clearActionMode();
                bottomMenu.setVisibility(View.GONE);
                addButtonView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // 클립보드 취소 필요하면 취소
                if (CopyPreparer.getInstance().hasPending()) {
                    cancelPaste(false);
                }
                startActionMode(mode, menu, R.menu.action_mode);
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.showAnimated();
                addButtonView.setVisibility(View.GONE);
                // Returning true lets the action mode start.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // When handleSelectAll returns true (the deselect path), the mode is finished here
                // as well.
                if (handleSelectAll(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // The total subtracts one for the footer row that getCount includes. Example: 3
                // bookmarks plus the footer give getCount 4, so 2 checked shows "2/3".
                mode.setTitle(listView.getCheckedItemCount() + "/"
                        + (listView.getCount() - 1));
                // Invalidating reruns onPrepareActionMode, which updates the edit and rename
                // enablement for the new count.
                mode.invalidate();
            }
        });
        listView.requestFocus();

        // Flips the checked state of one row when the adapter reports a toggle on it.
        BookmarkAdapter.ToggleListener t = new BookmarkAdapter.ToggleListener() {
            @Override
            public void onToggle(int position) {
                listView.setItemChecked(position,
                        !listView.isItemChecked(position));
            }
        };
        // The adapter also receives whether the app is the pro version.
        bookmarkAdapter = new BookmarkAdapter(getActivity(), t, AppLaunchState.isProVersion());
        listView.setAdapter(bookmarkAdapter);
        listView.setOnItemClickListener(this);

        setHasOptionsMenu(true);
    }

    /**
     * Collects the bookmarks at the checked positions, in ascending position order. The sparse
     * array can keep false entries for rows that were checked and then unchecked, so only true
     * values are taken.
     */
    public List<Bookmark> getCheckedBookmarks() {
        List<Bookmark> list = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                list.add((Bookmark) bookmarkAdapter.getItem(checked
                        .keyAt(i)));
            }
        }
        return list;
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeNavigationListener(this);
        // Undoes addNavigationListener from onAttach(Activity); the removal above runs before super.onDetach().
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so locations added or changed elsewhere appear.
        refreshList();
    }

    /**
     * 리스트를 새로고침
     */
    public void refreshList() {
        // getActivity() returns null while detached; the refresh is skipped then.
        if (getActivity() != null) {
            // Replaces the adapter's items with the current list of remote storages.
            bookmarkAdapter.setItems(StorageProvider.getRemoteStorages(getActivity()));
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_network, menu);
    }


    /**
     * 목록 상단 메뉴 클릭 처리
     *
     * @param menuItemId 메뉴 아이템 ID
     * @return 액션 모드를 종료해야 하는 경우 true
     */
    private boolean handleSelectAll(int menuItemId) {
        // Only select-all is handled. It returns true only on the deselect path, which tells the
        // caller to finish the action mode.
        switch (menuItemId) {
            case R.id.menu_select_all:
                // 모두 선택
                if (getCheckedBookmarks().size() == bookmarkAdapter.getCount()) {
                    AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "deselect")
                            .putParam("loc", getLocation().getId()).send();
                    finishActionMode();
                    return true;
                } else {
                    AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "select_all")
                            .putParam("loc", getLocation().getId()).send();
                    // Each setItemChecked call fires onItemCheckedStateChanged, so the title
                    // updates as the rows are checked.
                    for (int i = 0; i < bookmarkAdapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Adds a remote location the same way the footer button does, through MainActivity.
            case R.id.menu_add_location:
                // 클라우드 추가
                AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "add_remote")
                        .putParam("loc", getLocation().getId()).send();
                ((MainActivity) getActivity()).addRemoteLocation();
                break;

            default:
                // Any other menu item goes to the superclass, and its return value is passed on.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 클라우드 클릭
        Bookmark bookmark = (Bookmark) bookmarkAdapter.getItem(position);
        // The tapped bookmark goes to the location action listener; the tap is dropped when no
        // listener is set.
        if (actionListener != null) {
            actionListener.onBookmarkSelected(bookmark);
        }
    }

    @Override
    public void updateTitle(String name) {
        // 클라우드 위치는 이름표시를 하지 않음
    }

    @Override
    public void loadPath(String path) {
    }

    @Override
    public String getTitlePath() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open action mode and consumes the press; otherwise it returns false
        // so the press is not consumed here.
        if (hasActionMode()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.REMOTE;
    }

    @Override
    public int getLocationKey() {
        // Remote lists use a fixed key of 0.
        return 0;
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void reload() {
        // Do nothing
    }

    @Override
    public void onLocationsChanged() {
        // Changes to the saved locations reload the list.
        refreshList();
    }

    @Override
    public boolean canPaste() {
        // Pasting is never offered on this screen; startPaste does nothing.
        return false;
    }

    @Override
    public void startPaste() {

    }


    // 푸터 뷰를 추가합니다.
    private void addFooter() {
        // Create footer view
        footerLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.network_list_footer, null);
        // Both the add button and its label live inside the footer layout.
        addButtonView = footerLayout.findViewById(R.id.network_footer_bt_add);
        TextView textView = (TextView) footerLayout
                .findViewById(R.id.network_footer_bt_text);
        textView.setText(R.string.menu_add_remote);

        // 하단에 푸터 뷰 추가
        listView.addFooterView(footerLayout, null, false);

        // The footer was added as non-selectable, so taps on it reach only this listener and never
        // onItemClick or the check state.
        addButtonView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AnalyticsTracker.getInstance().eventBuilder("menu_etc", "add_remote")
                        .putParam("loc", getLocation().getId()).send();
                ((MainActivity) getActivity()).addRemoteLocation();
            }
        });
    }

    /**
     * Opens ServerDialog with an "action" argument of 2, the location and its key, targeting this
     * fragment with request code 0.
     */
    private void editLocation(List<Bookmark> bookmarks) {
        Bookmark bookmark = bookmarks.get(0);
        ServerDialog dialog = new ServerDialog();
        Bundle args = new Bundle();
        args.putInt("action", 2);
        args.putSerializable("location", bookmark.getLocation());
        args.putInt("location_key", bookmark.getLocationKey());
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "edit");
    }

    /**
     * Clears every cached file list before reloading, so no stale remote listings survive a
     * location change.
     */
    public void onLocationChanged(StorageLocation location, int key) {
        FileListCache.getInstance().clearLists();
        refreshList();
    }

    /**
     * RenameItemDialog reads uppercase argument keys, unlike the lowercase keys ServerDialog
     * receives.
     */
    private void renameLocation(List<Bookmark> bookmarks) {
        Bookmark bookmark = bookmarks.get(0);
        RenameItemDialog dialog = new RenameItemDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", bookmark.getLocation());
        args.putInt("LOCATION_KEY", bookmark.getLocationKey());
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "rename");
    }

    /**
     * Builds two parallel lists whose entries at the same index describe the same bookmark.
     */
    private void deleteLocations(List<Bookmark> bookmarks) {
        DeleteFilesDialog dialog = new DeleteFilesDialog();
        Bundle args = new Bundle();
        ArrayList<StorageLocation> locations = new ArrayList<>();
        ArrayList<Integer> keys = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            locations.add(bookmark.getLocation());
            keys.add(bookmark.getLocationKey());
        }
        args.putSerializable("locations", locations);
        args.putIntegerArrayList("keys", keys);
        dialog.setArguments(args);
        final int REQUEST_DELETE = 1001;
        // Targets this fragment with request code 1001.
        dialog.setTargetFragment(this, REQUEST_DELETE);
        dialog.setListener(new DeleteFilesDialog.DeleteFilesListener() {
            @Override
            public void onItemDeleted(StorageLocation location, int key) {
                if (actionListener != null) {
                    // Reports each deleted location to the action listener, one call per item.
                    actionListener.onLocationUpdated(location, key);
                }
            }

            @Override
            public void onItemsDeleted(int deleteCount) {
                // Shows the plural count toast for any count, including zero. The list is reloaded
                // only when at least one item was deleted.
                String text = getActivity().getResources().getQuantityString(R.plurals.deleted_items_plurals, deleteCount, deleteCount);
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                if (deleteCount > 0) {
                    refreshList();
                }
            }
        });
        dialog.show(getFragmentManager(), "delete");
    }
}
