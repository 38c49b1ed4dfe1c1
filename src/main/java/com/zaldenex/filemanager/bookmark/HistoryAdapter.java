/*
 * List adapter for history rows of type 3, which it loads newest first from the bookmark provider
 * on a background task. The loaded list replaces the shown items on the main thread. Consecutive
 * rows on the same storage location share one visible location header.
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

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Replaced as a whole by onPostExecute; until the first load finishes it is empty, so
     * getCount() is 0.
     */
    private List<Bookmark> items;

    public HistoryAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<Bookmark>();
        reload();
    }

    /**
     * executeParallel lets loads run alongside other tasks; the result is applied in
     * onPostExecute.
     */
    public void reload() {
        new HistoryLoadTask().executeParallel();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids are not stable across reloads.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewgroup) {
        Bookmark bookmark = (Bookmark) getItem(i);
        // Recycled views are reused, so every field below is reset on each call rather than only
        // on inflation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.nav_historylist_item,
                    null);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
        iv.setImageDrawable(bookmark.getIcon(context));
        TextView tv = (TextView) convertView.findViewById(R.id.path);
        tv.setText(bookmark.getDisplayPath());
        // The header is hidden when this row's location equals the previous row's. For locations
        // A, A, B, headers show on rows 0 and 2 only.
        if (i != 0 && bookmark.getLocation() == ((Bookmark) getItem(i - 1)).getLocation()) {
            convertView.findViewById(R.id.location_layout).setVisibility(
                    View.GONE);
        } else {
            convertView.findViewById(R.id.location_layout).setVisibility(
                    View.VISIBLE);

            String locationName = StorageLocation.getDisplayName(context,
                    bookmark.getLocation(), bookmark.getLocationKey());
            String accountName = StorageLocation.getAccountName(context,
                    bookmark.getLocation(), bookmark.getLocationKey());

            tv = (TextView) convertView.findViewById(R.id.location);
            tv.setText(locationName);
            // The secondary name is cleared when there is no account, so a recycled view does not
            // keep text from an earlier row.
            if (accountName != null) {
                tv = (TextView) convertView.findViewById(R.id.secondary_name);
                tv.setText("(" + accountName + ")");
            } else {
                tv = (TextView) convertView.findViewById(R.id.secondary_name);
                tv.setText("");
            }
        }
        return convertView;
    }

    class HistoryLoadTask extends PriorityAsyncTask<Void, Void, List<Bookmark>> {

        HistoryLoadTask() {
            super(Priority.NORMAL);
        }

        /**
         * A failed query leaves the cursor null, and the task then returns an empty list, which
         * clears the adapter.
         */
        @Override
        protected List<Bookmark> doInBackground2(Void... params) {
            List<Bookmark> list = new ArrayList<Bookmark>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION,
                    "type = 3", null, "timestamp desc");
            } catch (SQLiteException  e) {
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // The toast is shown on the main thread (onProgressUpdate).
                    publishProgress();
                }
                CrashReporter.getInstance().event("History Load Error").detail(e.getMessage()).submit();
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(Bookmark.fromCursor(cursor));
                }
                cursor.close();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(List<Bookmark> result) {
            // Assigned on the main thread before notifyDataSetChanged, so the list views read from
            // is not changed in the background.
            items = result;
            notifyDataSetChanged();
        }

    }

}
