/*
 * Loads bookmarks of type 2 in the background through the bookmark content provider and shows them
 * as list rows. The constructor starts a load right away, so the list is empty until the first
 * background query finishes; reload() can be called again to refresh it. Each load fills a new
 * list and swaps it in on the main thread, so the adapter methods never see a list that is still
 * being filled. A row shows the bookmark icon and name, plus a location icon and name when the
 * location is not main storage, and an account name when there is one.
 */
package com.zaldenex.filemanager.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<Bookmark> items;
	
	public BookmarkAdapter(Context context) {
		this.context = context;
		items = new ArrayList<Bookmark>();
		reload();
	}
	
	/**
	 * Each call starts a separate task, and each finished task replaces the whole list, so when
	 * loads overlap the one that finishes last decides what is shown.
	 */
	public void reload() {
		new LoadBookmarksTask().executeParallel();
	}
	
	class LoadBookmarksTask extends PriorityAsyncTask<Void, Void, List<Bookmark>> {
		
		LoadBookmarksTask() {
			super(Priority.NORMAL);
		}

		@Override
		protected List<Bookmark> doInBackground2(Void... params) {
			// This local list hides the adapter field, so the shown items stay untouched until
			// onPostExecute swaps them in.
			ArrayList<Bookmark> items = new ArrayList<Bookmark>();
			
            Cursor cursor = null;
            try {
                // Only rows with type 2 are selected; rows of other types in the same provider,
                // such as type 4, are left out.
                cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION,
                        "type = 2", null, null);
            } catch(SQLiteException e) {
                // A full database can be thrown directly or wrapped as the cause; either way the
                // storage-full toast is shown. Any SQLiteException is reported and leads to an
                // empty list.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // The toast is shown on the main thread (onProgressUpdate).
                    publishProgress();
                }
                CrashReporter.report().message("Favorite Load Error").detail(e.getMessage()).submit();
                cursor = null;
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(cursor);
                    // The name is set only when the column is not null, so a null column keeps
                    // whatever Bookmark.fromCursor produced.
                    if (!cursor.isNull(cursor.getColumnIndex("display_name"))) {
                        bookmark.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
                    }
                    items.add(bookmark);
                }
                cursor.close();
            }
			
			return items;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(List<Bookmark> items) {
			// Runs on the main thread, so replacing the reference and notifying together keeps the
			// count and items consistent for the list view.
			BookmarkAdapter.this.items = items;
			notifyDataSetChanged();
		}		
		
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
		// The position serves as the id, so ids are not stable across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bookmark item = (Bookmark)getItem(position);

		// Rows are recycled, so every later step sets both text and visibility on each branch;
		// otherwise a row could keep a previous bookmark's sub-icon or labels.
		if (convertView == null) {
		    LayoutInflater inflater =
		        (LayoutInflater)context.getSystemService
		          (Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.nav_bookmarklist_item, null);
		}
		((ImageView)convertView.findViewById(R.id.icon)).
		    setImageDrawable(item.getIcon(context));
		ImageView subicon = (ImageView)convertView.findViewById(R.id.subicon);
		// Main storage bookmarks get no sub-icon; any other location shows its own icon resource.
		if (item.getLocation() == StorageLocation.MAINSTORAGE) {
	        subicon.setVisibility(View.GONE);
		} else {
	        subicon.setVisibility(View.VISIBLE);
	        subicon.setImageResource(item.getLocation().getIconResId());
		}
		((TextView)convertView.findViewById(R.id.filename)).
			setText(item.getDisplayName());
		String loc = StorageLocation.getDisplayName(context, item.getLocation(), item.getLocationKey());
		String accountName = StorageLocation.getAccountName(context, item.getLocation(), item.getLocationKey());

		TextView locationName = (TextView)convertView.findViewById(R.id.location);
        if (item.getLocation() == StorageLocation.MAINSTORAGE) {
            locationName.setText(loc);
            locationName.setVisibility(View.GONE);
        } else {
            locationName.setText(loc);
            locationName.setVisibility(View.VISIBLE);
        }
        // A null account name hides the secondary label; otherwise it is shown in parentheses, for
        // example "(name)".
        if (accountName != null) {
            ((TextView)convertView.findViewById(R.id.secondary_name)).
                    setText("(" + accountName + ")");
            convertView.findViewById(R.id.secondary_name).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.secondary_name).setVisibility(View.GONE);
        }
		return convertView;
	}

}
