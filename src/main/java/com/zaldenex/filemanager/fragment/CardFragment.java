/*
 * Abstract base for screens that show analysis results as cards in a vertical container with
 * swipe-to-refresh. Subclasses supply a StorageAnalyzer, which is acquired on attach and released
 * on detach, a Boolean loader and showFileList. loadPath reuses finished results when the analyzer
 * is analyzed and not dirty; otherwise resetAndReload clears the cards and starts loader 0, and
 * onLoadFinished stops the spinner and shows either the list or an error card. Helpers build file
 * rows, file-summary cards and message cards, while the clipboard and navigation hooks are stubbed
 * out.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.FileListActivity;
import com.zaldenex.filemanager.listener.OperationCallback;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.PathUtils;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

/**
 * 카드 형태의 메시지를 보여주기 위한 Fragment
 *
 */
public abstract class CardFragment extends ClipboardFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * Replaced by a newly created analyzer on every attach.
     */
    private StorageAnalyzer adapter;


    /**
     * Holds the cards; it is emptied before a reload and when the error card is shown.
     */
    LinearLayout cardContainer;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * The cast requires the host activity to implement OperationCallback.
     */
    private OperationCallback callback;
    
    /**
     * A value of -1 means the "location_key" argument has not been read yet.
     */
    private int location = -1;

    /**
     * Set when loadPath runs while isAdded() is false; onResume() then clears it and reloads once.
     */
    boolean pendingReload = false;

    /**
     * Called on each onAttach, so it must return an analyzer ready to be acquired.
     */
    protected abstract StorageAnalyzer createAdapter();

    /**
     * Called from onCreateLoader whenever loader 0 is created.
     */
    protected abstract android.support.v4.content.AsyncTaskLoader<Boolean> createLoader();

    /**
     * Called when results are available: on a cache hit, when the fragment is shown again, and
     * after a successful load.
     */
    protected abstract void showFileList();

    /**
     * The adapter is acquired here and released in onDetach(). The callback is kept from the first attach
     * only.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null) {
            callback = (OperationCallback) activity;
        }

        // A new analyzer per attach, released in onDetach, keeps acquire and release paired.
        adapter = createAdapter();
        adapter.acquire();
    }
    

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible re-shows only analyses that have already finished; it never starts a
        // load.
        if (hidden == false && adapter != null
                && adapter.isAnalyzed()) {
            showFileList();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {
            pendingReload = false;
            // The path is ignored by loadPath, so an empty string is passed.
            loadPath("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void loadPath(String path) {
        if (isAdded() == false) {
            pendingReload = true;
            return;
        }
        // Results are reused only when they are both analyzed and not marked dirty.
        if (adapter.isAnalyzed() && !adapter.isDirty()) {
            showFileList();
        } else {
            // Passing false keeps the analyzer's cache, unlike the swipe refresh.
            resetAndReload(false);
        }
    }

    /**
     * boost also deletes the cache, and the swipe refresh passes true. Nothing happens when getContext() is
     * null.
     */
    public void resetAndReload(boolean boost) {
        if (getContext() != null) {
            // The analyzer is reset before the old cards are removed and the loader is restarted.
            adapter.reset();
            if (boost) {
                adapter.deleteCache(getContext());
            }
            // Old cards are removed so that new results are not stacked below them.
            cardContainer.removeAllViews();
            loadCard(true);
        }
    }

    /**
     * Returns early unless isAdded() is true. Both branches use id 0.
     */
    private void loadCard(boolean refresh) {

        if (isAdded() == false) {
            return;
        }
        
        showRefreshing(refresh);
        
        // initLoader is used on the first load; later loads use restartLoader so that the work
        // runs again instead of redelivering the previous result.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // Inflating with a null root means layout attributes on the layout's root are not applied
        // from a parent.
        view = inflater.inflate(R.layout.fragment_card, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardContainer = (LinearLayout) view.findViewById(R.id.card_container);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                resetAndReload(true);
            }
        });
        
        setHasOptionsMenu(true);
    }


    @Override
    public android.support.v4.content.Loader<Boolean> onCreateLoader(int arg0, Bundle arg1) {
        return createLoader();
    }


    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Boolean> arg0) {
    }


    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Boolean> arg0, Boolean success) {
        // showRefreshing itself returns early when the fragment is not added.
        showRefreshing(false);
        if (isAdded()) {
            // A null result is treated like false and shows the error card.
            if (success != null && success) {
                showFileList();
            } else {
                showErrorCard();
            }
        }
    }

    @Override
    public int getLocationKey() {
        // Bundle.getInt returns 0 when the key is missing, so the cache then holds 0; a negative
        // stored value would be read again on every call.
        if (location < 0) {
            location = getArguments().getInt("location_key");
        }
        return location;
    }

    StorageAnalyzer getAdapter() {
        return adapter;
    }


    protected void showRefreshing(final boolean show) {
        if (isAdded() == false) {
            return;
        }
        // Posted to the view's queue, and it only toggles when the current state differs from the
        // requested one.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh.isRefreshing() != show) {
                    swipeRefresh.setRefreshing(show);
                }
            }
        });
    }


    /**
     * Short size text for file rows, while formatSize gives the full form for card totals.
     */
    String formatShortSize(long size) {
        return FileUtils.toShortSizeString(getActivity(), size);
    }

    String formatSize(long size) {
        return FileUtils.toSizeString(getActivity(), size);
    }

    /**
     * Builds one row: a folder icon for directories, an icon chosen by path for files, then the
     * name, parent path and short size.
     */
    protected View createFileView(LayoutInflater inflater,
            ViewGroup parent, StorageAnalyzer analyzer,
            StorageAnalyzer.SizeEntry e) {

        final View item = inflater.inflate(
                R.layout.card_component_file_item, parent, false);
        String path = e.getPath();

        Drawable icon;
        if (e.isDirectory()) {
            icon = FileTypes.getFolderIcon(getContext(), null, true, false);
        } else {
            icon = FileTypes.getIcon(getContext(), path, false);
        }
        ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(icon);

        // The root path is shown literally as "/" instead of going through PathUtils.getFileName.
        if ("/".equals(path)) {
            ((TextView) item.findViewById(R.id.name)).setText("/");
        } else {
            ((TextView) item.findViewById(R.id.name)).setText(PathUtils.getFileName(path));
        }
        ((TextView) item.findViewById(R.id.path)).setText(PathUtils.getParentPath(path));
        String hformat = formatShortSize(e.getSize());
        ((TextView) item.findViewById(R.id.size)).setText(hformat);

        return item;
    }

    protected View createFilesCard(LayoutInflater inflater,
            ViewGroup container, StorageAnalyzer analyzer, int titleId,
            String description, long sum, List<StorageAnalyzer.SizeEntry> files, int maxfiles,
            boolean showEmpty) {

        // Returns null when the sum is 0 and showEmpty is false; addCard ignores null.
        View card = null;
        if (sum != 0 || showEmpty) {
            card = inflater.inflate(R.layout.card_files,
                    container, false);
            ((TextView) card.findViewById(R.id.title)).setText(titleId);
            String size = formatSize(sum);
            ((TextView) card.findViewById(R.id.size_info)).setText(size);
            if (description != null) {
                ((TextView) card.findViewById(R.id.card_description))
                        .setText(description);
            } else {
                ((TextView) card.findViewById(R.id.card_description))
                        .setVisibility(View.GONE);
            }

            LinearLayout filesc = (LinearLayout) card.findViewById(R.id.files_container);
            // Adds at most min(maxfiles, files.size()) rows; for example, maxfiles 5 with 3 files
            // gives 3 rows.
            for (int i = 0; i < maxfiles; i++) {
                if (files.size() > i) {
                    final StorageAnalyzer.SizeEntry e = files.get(i);
                    final View item = createFileView(inflater, filesc, analyzer, e);

                    filesc.addView(item);
                }
            }
        }
        return card;
    }



    View createMessageCard(LayoutInflater inflater, ViewGroup container,
            int message1Id, int message2Id) {
        final View card = inflater.inflate(R.layout.card_message,
                container, false);

        TextView tv = (TextView) card.findViewById(R.id.main_message);
        tv.setText(message1Id);
        tv = (TextView) card.findViewById(R.id.sub_message);
        // A message2Id of 0 hides the sub message.
        if (message2Id != 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message2Id);
        } else {
            tv.setVisibility(View.GONE);
        }
        return card;
    }

    protected void showErrorCard() {
        // The error card replaces all cards and is followed by the bottom padding view.
        cardContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View card = createMessageCard(inflater, cardContainer,
                R.string.loading_error, 0);
        cardContainer.addView(card);
        View padding = inflater.inflate(R.layout.card_last_padding,
                cardContainer, false);
        cardContainer.addView(padding);
    }

    protected void addCard(View card) {
        if (card != null) {
            cardContainer.addView(card);
        }
    }

    /**
     * Clipboard and navigation hooks are stubbed: paste is never allowed, back is not consumed,
     * and there is no title path.
     */
    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {}

    @Override
    public void onSelectionChanged() {}

    @Override
    public void reload() {}

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getTitlePath() {
        return null;
    }

    /**
     * Returns true only for SDCARD when the secondary permission is still needed, after asking the
     * activity for storage access with request code 3.
     */
    protected boolean requestSdcardAccess(StorageLocation storage) {
        if (storage == StorageLocation.SDCARD
                && LocalFileHelper.needsSecondaryPermission(getContext(), StorageLocation.SDCARD)) {
            ((FileListActivity) getActivity()).requestStorageAccess(3, storage,
                    false);
            return true;
        }
        return false;
    }

}
