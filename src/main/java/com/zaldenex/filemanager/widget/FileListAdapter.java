/*
 * An ArrayAdapter of ApkItem rows for list or grid display, with a name filter. setItems keeps the
 * full list in items and loads it into the adapter. FileFilter2 then replaces the shown contents
 * with case-insensitive label matches from that full list, so positions refer to the shown subset.
 * Each row view keeps a ViewHolder that binds the icon and name, plus size, date, a detail line
 * and a backup marker in list modes. When a check listener is given, row checkboxes or icons
 * report positions through ItemCheckListener.
 */
package com.zaldenex.filemanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenex.filemanager.apps.ApkItem;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<ApkItem> {

	/**
	 * Modes 0 and 1 use the list row layout and mode 2 the grid one. Mode 1 also shows the version
	 * name.
	 */
	private int viewMode;
	private View.OnClickListener infoListener;
	ThumbnailManager iconLoader;
	Filter filter;
	/**
	 * The unfiltered list passed to setItems. Filtering always starts from it, so an empty query
	 * restores every item.
	 */
	List<ApkItem> items;
	private ItemCheckListener selectionListener;
	private boolean selectable;

	public FileListAdapter(Context context, int viewMode,
			View.OnClickListener infoListener,
			ItemCheckListener selectionListener, boolean selectable) {
		super(context, 0);
		this.viewMode = viewMode;
		iconLoader = new ThumbnailManager(context, null);
		this.infoListener = infoListener;
		this.selectionListener = selectionListener;
		this.selectable = selectable;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new FileFilter2();
		}
		return filter;
	}

	public void setItems(List<ApkItem> items) {
		this.items = items;
		clear();
		if (items != null) {
			addAll(items);
		}
	}

	public class ViewHolder {
		/**
		 * When true, bind skips setting the info button's tag and listener.
		 */
		boolean checkable = false;
		ImageView icon;
		TextView nameView;
		LinearLayout infoPanel;
		ImageButton infoButton;
		TextView sizeView;
		TextView dateView;
		TextView detailsView;
		View checkBox;
		int position;
		private ImageView subIcon;

		public void bind(ApkItem item, int position) {
			// The position is stored so the checkbox and icon listeners, created once per view,
			// report the row that the recycled view now shows.
			this.position = position;
			// App Icon
			icon.setImageDrawable(null);
			iconLoader.displayThumbnail(item, icon);
			// Name
			nameView.setText(item.getLabel());

			if (viewMode == 0
					|| viewMode == 1) {
				if (!checkable) {
					infoPanel.setVisibility(View.VISIBLE);
					infoButton.setTag(position);
					infoButton.setOnClickListener(infoListener);
				}
				sizeView.setText(item.getSizeString(getContext()));
				dateView.setText(item.getDateString(getContext()));
				if (viewMode == 0) {
					detailsView.setText("");
				} else {
					detailsView.setText(item.getVersionName());
				}
				if (subIcon != null) {
					// The save icon appears only when AppFileProvider has an existing backup file
					// for this app.
					boolean download = AppFileProvider.getInstance(getContext()).getBackupFile(item).exists();
					if (download) {
						subIcon.setImageResource(R.drawable.ic_save_black);
						subIcon.setVisibility(View.VISIBLE);
					} else {
						subIcon.setVisibility(View.GONE);
					}
				}
			}
		}

		ViewHolder(View v) {

			icon = (ImageView) v.findViewById(R.id.icon);
			nameView = (TextView) v.findViewById(R.id.filename);
			ViewStub stub = (ViewStub) v.findViewById(R.id.stub_info);
			if (stub != null) {
				infoPanel = (LinearLayout) stub.inflate();
			}
			infoButton = (ImageButton) v.findViewById(R.id.info);
			sizeView = (TextView) v.findViewById(R.id.file_size);
			dateView = (TextView) v.findViewById(R.id.file_date);
			detailsView = (TextView) v.findViewById(R.id.file_details);
			checkBox = v.findViewById(R.id.checkbox);
			subIcon = (ImageView) v.findViewById(R.id.subicon);
			// Without a check listener, as for the grid adapter, nothing is wired. With one,
			// checkboxes also need the selectable flag, and icon taps need
			// AppLaunchState.isStandalone().
			if (selectionListener != null) {
				if (selectable && checkBox != null) {
					checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectionListener.onItemChecked(position);
						}
					});
					checkBox.setVisibility(View.VISIBLE);
					checkable = true;
				}
				if (AppLaunchState.isStandalone()) {
					icon.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							selectionListener.onItemChecked(position);
						}

					});
				}
			}
		}
	}

	public static interface ItemCheckListener {
		void onItemChecked(int position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApkItem item = getItem(position);
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getLayoutId(), null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		viewHolder.bind(item, position);
		return convertView;
	}

	public void setViewMode(int mode) {
		viewMode = mode;
		notifyDataSetChanged();
	}

	private int getLayoutId() {
		// Any mode other than 0, 1 or 2 leaves the id at 0.
		int layoutId = 0;
		switch (viewMode) {
		case 0:
		case 1:
			layoutId = R.layout.filelist_item;
			break;
		case 2:
			layoutId = R.layout.filegrid_item;
			break;
		}

		return layoutId;
	}

	private class FileFilter2 extends Filter {
		@Override
		@SuppressLint("DefaultLocale")
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oResults = new FilterResults();
			// items stays null until setItems is called. The null values then make publishResults
			// keep the current contents.
			if (items == null) {
				oResults.values = null;
				oResults.count = 0;
			} else {
				if (constraint == null || constraint.length() == 0) {
					ArrayList<ApkItem> copy = new ArrayList<ApkItem>(items);
					oResults.values = copy;
					oResults.count = copy.size();
				} else {
					
					// Both sides are lowercased, so a query of "Cal" keeps a label such as
					// "Calculator".
					String query = constraint.toString().toLowerCase();
					ArrayList<ApkItem> copy = new ArrayList<ApkItem>(items);
					final ArrayList<ApkItem> nlist = new ArrayList<ApkItem>();
					
					for(ApkItem pii: copy) {
						
						if (pii.getLabel().toLowerCase().contains(query)) {
							nlist.add(pii);
						}
					}
					
					oResults.values = nlist;
					oResults.count = nlist.size();
				}
			}
			return oResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence contraint,
				FilterResults results) {
			if (results.values != null) {
				clear();
				addAll((ArrayList<ApkItem>) results.values);
			}
		}
	}

}
