/*
 * Shows one set of app entries as either a list or a grid, and passes taps, multi-select changes
 * and info-button presses to a SelectionListener. init builds both views, each with its own
 * FileListAdapter, and showView makes one pair current, so every lookup by position goes through
 * currentView and currentAdapter together. While modal selection runs, each check change retitles
 * and invalidates the ActionMode. That re-enters onPrepareActionMode, which hands the listener the
 * checked items. The actionMode field is set on create and cleared on destroy, and the three
 * action-mode helpers test it.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.listener.SelectionListener;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class AppListLayout extends LinearLayout implements View.OnClickListener,
		AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

	private Context context;
	private ListView listView;
	private GridView gridView;

	private AbsListView currentView;
	private FileListAdapter currentAdapter;

	private FileListAdapter listAdapter, gridAdapter;

	private SelectionListener listener;

	private ActionMode actionMode;

	public AppListLayout(Context context, SelectionListener listener) {
		super(context);
		this.context = context;
		init();
		this.listener = listener;
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.app_list_layout, this, false);
		this.addView(v, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		listView = (ListView) v.findViewById(R.id.list);
		gridView = (GridView) v.findViewById(R.id.grid);

		// Toggles the list row at the reported position. It always targets listView, because only
		// listAdapter receives this listener.
		FileListAdapter.ItemCheckListener listener = new FileListAdapter.ItemCheckListener() {

			public void onItemChecked(int position) {
				listView.setItemChecked(position,
						!listView.isItemChecked(position));
			}
		};

		// The list adapter starts in mode 0 and shows row checkboxes only when
		// AppLaunchState.isProVersion() is true. The grid adapter uses mode 2, with no check
		// listener and no checkboxes.
		listAdapter = new FileListAdapter(context, 0, this,
				listener, AppLaunchState.isProVersion());
		gridAdapter = new FileListAdapter(context, 2, this,
				null, false);

		listView.setAdapter(listAdapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		listView.setOnItemClickListener(this);

		gridView.setAdapter(gridAdapter);
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(this);
		gridView.setOnItemClickListener(this);
		
		showView(ViewSettings.getViewType(context, StorageLocation.APP,
				0, false));
	}

	public void refresh() {
		showView(ViewSettings.getViewType(context, StorageLocation.APP,
				0, false));
	}
	
	private void showView(int viewMode) {
		// Modes 0 and 1 both use the list, and the mode is passed on so listAdapter can switch its
		// detail line. Any other value, such as 2, shows the grid.
		if (viewMode == 1 || viewMode == 0) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			currentView = listView;
			currentAdapter = listAdapter;
			listAdapter.setViewMode(viewMode);
		} else {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			currentView = gridView;
			currentAdapter = gridAdapter;
		}
		currentView.requestFocus();
		currentView.setAdapter(currentAdapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// After filterItems, positions index the filtered subset held by the current adapter, not
		// the full list.
		ApkItem info = currentAdapter.getItem(position);
		if (listener != null) {
			listener.onItemSelected(info);
		}
	}

	public void filterItems(String query) {
		if (currentAdapter != null) {
			currentAdapter.getFilter().filter(query);
		}

	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		if (listener != null) {
			listener.onItemsDeselected(getCheckedItems());
		}
		// Returning false tells the framework the menu was not changed. The call only reports the
		// current checked items.
		return false;
	}

	public List<ApkItem> getCheckedItems() {
		List<ApkItem> items = new ArrayList<ApkItem>();
		// The array can keep false entries for rows that were unchecked, so only true values are
		// collected.
		SparseBooleanArray checked = currentView.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				ApkItem info = currentAdapter.getItem(checked.keyAt(i));
				items.add(info);
			}
		}
		return items;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		if (handleActionItem(item.getItemId())) {
			mode.finish();
			return true;
		}
		return false;
	}

	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {

		// Sets a title such as 3/12, then invalidates so that onPrepareActionMode reports the new
		// selection.
		mode.setTitle(currentView.getCheckedItemCount() + "/"
				+ currentView.getCount());
		mode.invalidate();
	}

	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;

		if (listener != null) {
			listener.onSelectionCleared();
		}
	}

	public void setAppInfos(List<ApkItem> apps) {
		listAdapter.setItems(apps);
		gridAdapter.setItems(apps);
		currentAdapter.notifyDataSetChanged();
	}

	public void notifyDataChanged() {
		currentAdapter.notifyDataSetChanged();
	}

	private void onInfoClicked(ApkItem item) {
		if (listener != null) {
			listener.onItemDeselected(item);
		}
	}

	/**
	 * Only the select-all item is handled, and any other id returns false. If every row is already
	 * checked, the item acts as deselect-all: it finishes the action mode and returns true.
	 * Otherwise it checks each row, for example all 12 of 12, and returns false so selection stays
	 * open.
	 */
	private boolean handleActionItem(int itemId) {
		boolean actionDone = false;
		switch (itemId) {
		case R.id.menu_select_all:
			List<ApkItem> items = getCheckedItems();
			if (items.size() == currentAdapter.getCount()) {
				// Deselect all
				AnalyticsTracker
						.getInstance()
						.eventBuilder("menu_actionbar",
								"deselect")
						.putParam("loc",
								StorageLocation.APP.getId()).send();
				finishActionMode();
				actionDone = true;
			} else {
				// Select All
				AnalyticsTracker
						.getInstance()
						.eventBuilder("menu_actionbar",
								"select_all")
						.putParam("loc",
								StorageLocation.APP.getId()).send();
				for (int i = 0; i < currentAdapter.getCount(); i++) {
					currentView.setItemChecked(i, true);
				}
			}
			break;
		}
		return actionDone;
	}

	public void onClick(View view) {
		if (view.getId() == R.id.info) {
			// The tag is the row position that FileListAdapter.ViewHolder.bind stored on this
			// button.
			int position = (Integer) view.getTag();
			ApkItem item = currentAdapter.getItem(position);
			onInfoClicked(item);
		}
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		actionMode = mode;
		if (listener != null) {
			listener.onPrepareActionMenu(mode, menu);
		}
		return true;
	}

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	public void invalidateActionMode() {
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}
}
