/*
 * Runs a file search over one storage location and lists the hits. The launching intent supplies
 * the query, a root path, a StorageLocation and an int key. startSearch takes a FileSystem from
 * the registry, builds a fresh list and adapter, and starts an inner SearchTask that drives the
 * search engine off the UI thread. The engine reports through the task's FileListCallback methods,
 * which pass results on to the activity only while that task has not been superseded by a newer
 * search. Tapping a hit opens it and closes the screen, cancelling any running task first.
 */
package com.zaldenex.filemanager.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.ShareIntents;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.zaldenex.filemanager.widget.FileListAdapter2;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements FileListCallback {

    /**
     * Kept with acquire() while in use and released before a replacement is taken and again in
     * onDestroy, so each acquire is paired with one release.
     */
    private FileSystem fileSearch;

    /**
     * Backing list of the current adapter; a new list is made for each search and it is only
     * appended to on the UI thread.
     */
    private List<FileEntry> results;
    private FileListAdapter2 adapter;

    private ListView listView;
    private View progressSpinner;
    private TextView queryView;

    private ThumbnailManager iconCache;

    private String rootPath;
    private StorageLocation location;
    private int locationKey;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        rootPath = getIntent().getStringExtra("ROOT");
        location = (StorageLocation) getIntent().getSerializableExtra("LOCATION");
        locationKey = getIntent().getIntExtra("LOCATION_KEY",0);

        // Without a location no FileSystem or search can be built, so the screen closes at once,
        // and the return skips the rest of setup.
        if (location == null) {
            finish();
            return;
        }

        progressSpinner = findViewById(R.id.progress_spinner);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results directly because the adapter was built over that
                // same list.
                FileEntry entry = results.get(position);
                ShareIntents.open(SearchActivity.this, entry);
                finishSearch();
            }
        });

        queryView = (TextView) findViewById(R.id.query);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_material);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                finishSearch();
            }
        });

        if (location != null) {
            getSupportActionBar().setTitle(this.getString(R.string.search_location, this.getString(location.getNameResId())));
        }

        startSearch();
    }

    @Override
    protected void onDestroy() {
        // Stops the engine and the task so the search does not keep running after the screen is
        // gone; the FileSystem is then released.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        if (results != null) {
            results.clear();
            adapter.notifyDataSetChanged();
        }
        if (fileSearch != null) {
            fileSearch.release();
            fileSearch = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press only cancels a running search and keeps the screen; once the task
        // is cancelled or gone, back leaves as usual.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen name carries the location id, for example SearchActivity#3 for a location
        // whose id is 3.
        AnalyticsTracker.getInstance().trackScreen(getClass().getSimpleName()+"#"+location.getId());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes startSearch read the new query instead of the one the
        // activity was first launched with.
        setIntent(intent);
        startSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private SearchTask searchTask;

    private void startSearch() {
        String query = getIntent().getStringExtra("query");
        // Shown in quotes, so a query abc is displayed as "abc", and a missing extra shows as
        // "null".
        queryView.setText("\""+query+"\"");
        progressSpinner.setVisibility(View.VISIBLE);
        if (searchTask != null) {
            // The old search no longer reaches this screen; its cancel report would close it.
            searchTask.superseded = true;
            searchTask.cancelSearch();
        }
        // A new list per search keeps the old search's hits out of the new results, since the old
        // adapter keeps the list it was built on.
        results = new ArrayList<>();

        if (fileSearch != null) {
            fileSearch.release();
        }
        fileSearch = FileSystemRegistry.getOrCreate(location, locationKey);
        fileSearch.acquire();

        // The thumbnail manager is made once, with the first FileSystem, and reused by later
        // searches.
        if (iconCache == null) {
            iconCache = new ThumbnailManager(getApplicationContext(), fileSearch);
        }

        adapter = new FileListAdapter2(this, results, fileSearch, iconCache, 3, null, false);
        listView.setAdapter(adapter);

        searchTask = new SearchTask(query, rootPath, location, locationKey);
        searchTask.executeSerially(new Void[0]);
    }

    /**
     * Runs one search in the background and gates each engine callback on superseded before
     * handing it to the activity.
     */
    class SearchTask extends PriorityAsyncTask<Void, Void, Void> implements FileListCallback {

        private String query;
        private String rootPath;
        private StorageLocation location;
        private int locationKey;
        private com.zaldenex.filemanager.search.SearchTask searchEngine;
        /**
         * Volatile because startSearch sets it on the UI thread, while onLoadStarted and
         * onLoadFinished read it on the search thread.
         */
        volatile boolean superseded;

        public SearchTask(String query, String rootPath, StorageLocation location, int locationKey) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.query = query;
            this.rootPath = rootPath;
            this.location = location;
            this.locationKey = locationKey;
        }

        @Override
        protected Void doInBackground2(Void... params) {
            // The engine is created only once the background work starts, so searchEngine can
            // still be null when cancelSearch runs; that method checks for this.
            searchEngine = new com.zaldenex.filemanager.search.SearchTask(SearchActivity.this.getApplicationContext(),
                    location, locationKey, this);
            searchEngine.search(rootPath, query);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clears the field only if no newer task has replaced it, so an old task finishing
            // late cannot drop the reference to the running one.
            if (searchTask == this) {
                searchTask = null;
            }
            progressSpinner.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        public void cancelSearch() {
            if (searchEngine != null) {
                searchEngine.cancel();
            }
            // Cancels both the engine and the task; afterwards isCancelled() is true, so
            // onBackPressed lets back leave the screen.
            cancel();
        }

        @Override
        public void onItemsLoaded(final List<FileEntry> items) {
            // Checked on the UI thread, where a newer search replaces the list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!superseded) {
                        SearchActivity.this.onItemsLoaded(items);
                    }
                }
            });
        }

        @Override
        public void onLoadStarted() {
            if (!superseded) {
                SearchActivity.this.onLoadStarted();
            }
        }

        @Override
        public void onLoadFinished() {
            if (!superseded) {
                SearchActivity.this.onLoadFinished();
            }
        }
    }

    @Override
    public void onLoadStarted() {
        finish();
    }

    @Override
    public void onLoadFinished() {
        // Called from the search thread: the snackbar is made and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSearchError();
            }
        });
    }

    private void showSearchError() {
        // Indefinite, so the message stays until the user taps OK, whose empty handler just lets
        // the snackbar dismiss itself.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.error_file_search, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

        View snackbarContentLayout = snackbar.getView();
        // The message view is looked up by its id inside the snackbar so its text can be coloured
        // yellow.
        TextView text = (TextView)snackbarContentLayout.findViewById(R.id.snackbar_text);
        text.setTextColor(Color.YELLOW);

        snackbar.show();
    }

    private void finishSearch() {
        // Cancelling before finish keeps the search from running on after the screen closes.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
        finish();
    }

    @Override
    public void onItemsLoaded(final List<FileEntry> items) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // results is the list the current adapter was given, so adding and then notifying
                // keeps the list view in step.
                results.addAll(items);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
