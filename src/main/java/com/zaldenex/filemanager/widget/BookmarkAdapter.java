/*
 * Lists saved volumes as file-list rows. setItems copies the volumes and builds a parallel list
 * with one Bookmark per volume at the same index. getItem returns the Bookmark, while getView
 * draws the row from the VolumeInfo. Each row view keeps one ViewHolder, whose click listener
 * reports the holder's current position.
 */
package com.zaldenex.filemanager.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of saved servers or cloud accounts (the volumes of StorageProvider). Each item is the
 * Bookmark of the volume's root. With checkable set, each row shows a check box that toggles the
 * row's check through the ToggleListener.
 */
public class BookmarkAdapter extends BaseAdapter {

    public interface ToggleListener {
        void onToggle(int position);
    }

    private final Context context;
    private final ToggleListener toggleListener;
    private final boolean checkable;
    private List<VolumeInfo> volumes = new ArrayList<>();
    /**
     * Always the same length and order as volumes; setItems replaces both lists together.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();

    public BookmarkAdapter(Context context, ToggleListener toggleListener, boolean checkable) {
        this.context = context;
        this.toggleListener = toggleListener;
        this.checkable = checkable;
    }

    public void setItems(List<VolumeInfo> items) {
        // A copy, so later changes to the caller's list do not reach the adapter until setItems is
        // called again.
        volumes = new ArrayList<>(items);
        bookmarks = new ArrayList<>();
        for (VolumeInfo volume : volumes) {
            bookmarks.add(Bookmark.create(context, volume.getType(), volume.getIndex()));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Reuses the file list's row layout, so the same view ids are looked up in the holder.
            convertView = LayoutInflater.from(context).inflate(R.layout.filelist_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The row is drawn from the volume at this index, although getItem hands out the bookmark
        // at the same index.
        holder.bind(volumes.get(position), position);
        return convertView;
    }

    private class ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView details;
        final View checkBox;
        /**
         * Updated by bind on every getView, so the listener created once per holder reports the
         * row the view shows now, not the row it was inflated for.
         */
        int position;

        ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.filename);
            details = (TextView) v.findViewById(R.id.file_details);
            checkBox = v.findViewById(R.id.checkbox);
            // As in the file lists, the check box is offered only when checkable, and a tap on the
            // icon toggles the check in the standalone app.
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toggleListener != null) {
                        // Reads position at tap time, after any rebinding of a recycled view.
                        toggleListener.onToggle(position);
                    }
                }
            };
            // Only visibility and listener are set here; a non-checkable adapter leaves the check
            // box as the layout has it.
            if (checkable) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnClickListener(toggle);
            }
            // In standalone mode the icon toggles too, whether or not the check box is shown.
            if (AppLaunchState.isStandalone()) {
                icon.setOnClickListener(toggle);
            }
        }

        void bind(VolumeInfo volume, int position) {
            this.position = position;
            icon.setImageResource(volume.getType().getIconResId());
            name.setText(volume.getTitle());
            // The second line is the user or account, when there is one.
            if (TextUtils.isEmpty(volume.getPath())) {
                details.setVisibility(View.GONE);
            } else {
                details.setText(volume.getPath());
                details.setVisibility(View.VISIBLE);
            }
        }
    }
}
