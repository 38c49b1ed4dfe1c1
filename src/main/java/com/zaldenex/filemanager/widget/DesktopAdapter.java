/*
 * Adapts a StorageLocationList for a grid or list of storage locations, choosing the subset by
 * view mode. setViewMode must run before the adapter is used, because it is what fills items.
 * getView binds an icon, a name and a location label. isEnabled turns off the SD card entry when
 * no secondary storage is available.
 */
package com.zaldenex.filemanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.cache.StorageLocationList;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class DesktopAdapter extends BaseAdapter {

	private Context context;
	private int viewMode;
	List<StorageLocation> items;
	StorageLocationList locations;

	public DesktopAdapter(Context context, StorageLocationList locations) {
		super();
		this.context = context;
		this.locations = locations;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		// Mode 2 uses the navigation locations. Every other mode, including 0 and 1, uses the
		// primary ones.
		if (this.viewMode == 2) {
			items = locations.getNavigationLocations();
		} else {
			items = locations.getPrimaryLocations();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is chosen only when a row is first inflated: mode 1 gets the simple item
			// layout, and any other mode gets the full one.
			if (viewMode == 1) {
				convertView = inflater.inflate(R.layout.desktop_simple_item,
						null);
				} else {
					convertView = inflater.inflate(R.layout.desktop_item, null);
				}
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView info = (TextView) convertView.findViewById(R.id.info);

		StorageLocation location = (StorageLocation) getItem(position);
		if (location != null) {
			// The icon is set only for a positive resource id; otherwise the recycled view's icon
			// is cleared.
			if (location.getIconResId() > 0) {
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				icon.setImageResource(location.getIconResId());
			} else {
				((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(null);
			}
		}

		name.setText(location.getNameResId());
		info.setText(locations.getLocationName(location, false));
		// The label is first set with the flag false. If it then spans more than one line, it is
		// replaced with the form returned for true.
		if (info.getLineCount() > 1) {
			info.setText(locations.getLocationName(location, true));
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {

		StorageLocation item = (StorageLocation) getItem(position);

		// Returning false makes the row unselectable. All other locations fall back to the
		// BaseAdapter default.
		if (item == StorageLocation.SDCARD
				&& !LocalManager.getInstance().isSecondaryAvailable()) {
			return false;
		}
		return super.isEnabled(position);
	}
}
