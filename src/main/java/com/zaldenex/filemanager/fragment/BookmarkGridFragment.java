/*
 * Shows bookmarks in a one-column grid and lets the user open or remove them. onAttach must run
 * first: it takes the selection listener from the host, which must be a MainActivity.
 * onViewCreated then wires the grid to a BookmarkAdapter. A tap hands the tapped Bookmark to that
 * listener. A long press opens a confirm dialog whose OK deletes the entry through
 * BookmarkDatabase and reloads the same adapter. Location, title and back queries return fixed
 * values.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkAdapter;
import com.zaldenex.filemanager.bookmark.BookmarkDatabase;
import com.zaldenex.filemanager.dialog.SingleClickListener;
import com.vkkarthiapp.filemanager.R;

/**
 * Grid of bookmarks whose selection is forwarded to MainActivity's listener; a long press asks to
 * remove the bookmark. Paste, back handling,
 * path loading and reload are all no-ops here.
 */
public class BookmarkGridFragment extends ClipboardFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Found in fragment_grid and switched off in onViewCreated, because reload() here does nothing
     * and so there is nothing to refresh.
     */
    private SwipeRefreshLayout swipeRefresh;
    private GridView gridView2;

    private BookmarkAdapter adapter2;

    /**
     * Set in onAttach and used by onItemClick, so it must be non-null before the first tap reaches
     * the grid.
     */
    private BookmarkSelectListener listener2;

    public interface BookmarkSelectListener {
        void onBookmarkSelected(Bookmark b);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be a MainActivity; any other activity throws
        // ClassCastException during attach.
        listener2 = ((MainActivity) activity).getBookmarkSelectListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null root, so no layout params are taken from container.
        return inflater.inflate(R.layout.fragment_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.gridview_swipe_refresh_layout);
        swipeRefresh.setEnabled(false);
        gridView2 = (GridView)view.findViewById(R.id.grid);
        // Each entry is a whole list row (icon, name, location), so it takes the full width.
        gridView2.setNumColumns(1);
        gridView2.setOnItemClickListener(this);
        gridView2.setOnItemLongClickListener(this);

        adapter2 = new BookmarkAdapter(getActivity());
        gridView2.setAdapter(adapter2);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position indexes the adapter directly, so the cast relies on BookmarkAdapter holding
        // Bookmark objects.
        Bookmark b = (Bookmark)adapter2.getItem(position);
        listener2.onBookmarkSelected(b);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Kept final so the OK callback removes the same bookmark that was long-pressed, even
        // after the dialog has been open a while.
        final Bookmark b = (Bookmark)adapter2.getItem(position);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_favorite)
                .setMessage(getString(R.string.confirm_remove_bookmark, b.getDisplayName()))
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        // The database row is removed first, then reload() rereads the adapter so
                        // the grid drops the entry.
                        BookmarkDatabase.removeBookmark(getActivity(), b);
                        adapter2.reload();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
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
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        // Reported as TOOL with the fixed key 0, since this grid has no per-instance key.
        return StorageLocation.TOOL;
    }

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

    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {

    }
}
