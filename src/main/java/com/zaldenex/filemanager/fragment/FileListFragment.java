/*
 * Abstract fragment that shows one folder of a storage location as a list or grid, lets the user
 * multi-select entries and run file commands on them, and opens files in internal viewers,
 * external apps or through a local HTTP server. onAttach takes a hold on the location's FileSystem
 * and history, and onResume either connects or restores the last path. Navigation sets currentPath
 * and currentFile and then calls loadLocation, which starts a ScanTask; the task lists, filters
 * and sorts the folder and fills the shared adapter, then a ThumbnailTask loads folder details.
 * Bottom-menu and popup clicks go through handleMenuAction and dispatchMenuAction to command
 * builders, whose listeners refresh the list and report through showCommandResult. ScanTask and
 * ThumbnailTask acquire the file system in onPreExecute and release it once in onPostExecute or
 * onCancelled, and onDetach drops the fragment's own hold.
 */
package com.zaldenex.filemanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageAnalyzer;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.activity.BaseActivity;
import com.zaldenex.filemanager.activity.FileListActivity;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.activity.OpenAsActivity;
import com.zaldenex.filemanager.activity.ResultActivity;
import com.zaldenex.filemanager.activity.SearchActivity;
import com.zaldenex.filemanager.backup.Command;
import com.zaldenex.filemanager.backup.CompressPreparer;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.backup.DeleteOperation;
import com.zaldenex.filemanager.backup.PrepareDownloadTask;
import com.zaldenex.filemanager.backup.PrepareFolderTask;
import com.zaldenex.filemanager.backup.RenameTaskBuilder;
import com.zaldenex.filemanager.backup.RestoreTask;
import com.zaldenex.filemanager.backup.TargetPreparer;
import com.zaldenex.filemanager.backup.UploadTaskBuilder;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.bookmark.BookmarkDatabase;
import com.zaldenex.filemanager.bookmark.NavigationHistory;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.LocalBroadcastManager;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.dialog.CommandResultDialog;
import com.zaldenex.filemanager.dialog.CompressNameDialog;
import com.zaldenex.filemanager.dialog.ExtractDialog;
import com.zaldenex.filemanager.dialog.ExtractPathDialog;
import com.zaldenex.filemanager.dialog.FilePropertiesDialog;
import com.zaldenex.filemanager.dialog.LocationDialog;
import com.zaldenex.filemanager.dialog.NewFileNameDialog;
import com.zaldenex.filemanager.dialog.OpenAsDialog;
import com.zaldenex.filemanager.dialog.RenameFileDialog;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.exception.WrappedFileException;
import com.zaldenex.filemanager.listener.NetworkStateListener;
import com.zaldenex.filemanager.listener.OperationCallback;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.CategoryFile;
import com.zaldenex.filemanager.local.CloudOperations;
import com.zaldenex.filemanager.local.DriveFile;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileType;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.ShareIntents;
import com.zaldenex.filemanager.local.SortOrder;
import com.zaldenex.filemanager.local.ViewIntents;
import com.zaldenex.filemanager.service.FileHttpServer;
import com.zaldenex.filemanager.service.HttpServerService;
import com.zaldenex.filemanager.service.ServerPortStore;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.zaldenex.filemanager.user.AppLaunchState;
import com.zaldenex.filemanager.user.AppPreferences;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.zaldenex.filemanager.widget.FileListAdapter2;
import com.zaldenex.filemanager.widget.PathBar;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Subclasses supply the location, the root title and whether deletes go to a recycle bin, and can
 * override the should/shows/keeps hooks further down. The same fragment also handles item clicks,
 * cloud operation callbacks and network connection results.
 */
public abstract class FileListFragment extends ClipboardFragment implements AdapterView.OnItemClickListener,
		CloudOperations.CloudOperationCallback, NetworkStateListener {

	private final static Logger LOG = LogUtils.getClassLogger(FileListFragment.class);

    /**
     * Application context captured in onAttach, so toasts, preference reads and the ResultActivity
     * start do not go through the hosting activity.
     */
    private Context appContext;

	protected PathBar pathBar;

    protected BottomMenu bottomMenu;

    protected FileListAdapter2 adapter;

    protected FileListAdapter2 listAdapter;

	protected FileListAdapter2 gridAdapter;

	private PopupMenu moreMenu;

    private PopupMenu deleteMenu;

    /**
     * When true, navigateUp jumps straight to "/" instead of to the parent of the current path.
     */
    private boolean twoDepth;

    private String rootPath = "";

	protected View.OnClickListener bottomClick;

	/**
	 * Null after openPath, and also when ScanTask finds that the path is missing or is not a
	 * directory. Pasting, the New menu and the paste and new-item checks all need it to be
	 * non-null.
	 */
	private FileEntry currentFile; // current dir fileinfo

    /**
     * Set to the location root by initState, written to the saved state in onSaveInstanceState and
     * read back in onViewCreated.
     */
    private String currentPath; // current path, since currentFile can be null

    // file chosen for "open as"
    private FileEntry openAsFile;

    // file waiting for the extract dialog or the app chooser result
    private FileEntry pendingFile;

	// path requested while the fragment was not added
	private String pendingPath;

	// true : pendingPath is waiting to be opened
	private boolean pendingOpen = false;

	// fileinfo for last opened item
	private FileEntry openedFile;
	// last modified time of last opened item
	private long openedFileModified;

	// true  : after scan
	// false : before scan or in middle of scanning
	private boolean loaded;

    /**
     * Latest folder scan. cancelScanTasks cancels it, and the thumbnail task, before a new scan is
     * created, so an older scan does not fill the adapter after a newer one.
     */
    private ScanTask scanTask;

    /**
     * Loads folder details for the scanned entries after a scan finishes. A new scan cancels it in
     * onPreExecute.
     */
    private ThumbnailTask thumbTask;

	/**
	 * -1 marks "not read yet". getLocationKey fills the field from the fragment arguments on first
	 * use.
	 */
	private int locationKey = -1;

	/**
	 * analysisMode decides behaviour: it forces size sorting, per-folder totals and editing.
	 * analysisFlag only records the request and is set even for locations where analysis mode
	 * stays off.
	 */
	private boolean analysisMode = false;
	private boolean analysisFlag = false;

    @Override
    public abstract StorageLocation getLocation();

	/**
	 * Only the most recent path lookup is kept; openNormalizedPath cancels an unfinished one
	 * before it starts another.
	 */
	private OpenFileTask openFileTask;

	/**
	 * Limits the invalid-retain-count report in getOperator to the first time it happens for this
	 * fragment instance.
	 */
	private boolean firstRetainCheck = true;

	/**
	 * Follows the media controller as it appears and disappears, so the playback callback is
	 * attached only while a controller exists. It is registered in onStart and unregistered in
	 * onStop.
	 */
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, which detaches the callback.
			boolean connected = intent.getBooleanExtra("CONNECTED", false);
			if (connected) {
				registerMediaCallback();
			} else {
				unregisterMediaCallback();
			}
		}
	};

	/**
	 * Refreshes the list when an archive inside the shown folder is updated. It is registered in
	 * onAttach with a file-scheme filter and unregistered in onDetach.
	 */
	BroadcastReceiver archiveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = intent.getData();
			if (uri == null) {
				return;
			}
			// Only virtual locations react. For an update to /a/b/x.zip while /a/b is shown, the
			// parent path matches and the list reloads without clearing the adapter first.
			if (StorageLocation.isVirtualLocation(getLocation())) {
				if (currentPath == null) {
					return;
				}
				if (PathUtils.isSamePath(currentPath, PathUtils.getParentPath(uri.getPath()))) {
					refreshList();
				}
			}
		}
	};

	/**
	 * Fills in lazily created state: the shared navigation history for this location and key, and
	 * the root path when no path is set yet. Setting the root also marks the folder as not loaded,
	 * so the next restore scans it.
	 */
	private void initState() {
		if (history == null) {
			history = createHistory();
		}
		if (currentPath == null) {
			currentPath = getLocation().getRootPath();
			loaded = false;
		}
	}

    /**
     * Runs before any view exists. It reads the arguments, may switch on analysis mode, takes a
     * hold on the location's file system and registers the archive receiver. Each of these is
     * undone in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		this.appContext = activity.getApplicationContext();
		// Both arguments come from the creator of the fragment; a missing analysis argument means
		// analysis stays off.
		this.analysisFlag = getArguments().getBoolean("show_storage_analysis", false);
		parentLocation = (StorageLocation) getArguments().getSerializable("parent_location");
		// Analysis mode applies only to primary storage. It forces view type 0 and size-descending
		// sort, and acquires the analyzer. The analyzer is released in onDetach() or when
		// setAnalysisMode(false) turns the mode off.
		if (analysisFlag && StorageLocation.isPrimaryStorage(getLocation())) {
			// The view type and sort written here are stored under the analysis-mode settings
			// keys, so the normal settings of the location are left unchanged.
			this.analysisMode = true;
			ViewSettings.setViewType(getContext(), getLocation(), getLocationKey(), analysisMode, 0);
			ViewSettings.setSortType(getContext(), getLocation(), getLocationKey(), analysisMode, "SizeDown");
			StorageAnalyzer.getInstance(getLocation()).acquire();
			setAnalysisMode(true);
		}

		// A non-null operator at this point means the fragment is attached again while it still
		// holds the previous file system; this is only reported, and a new hold is then taken.
		if (operator != null) {
			CrashReporter.getInstance().newEvent("ATTACHED AGAIN!!!!!").detail((Object) "").send();
		}
		// The file system is retained for the fragment's whole attachment and released in onDetach().
		operator = FileSystemRegistry.getOrCreate(getLocation(), getLocationKey());
		operator.acquire();
		initState();
        // Created once per fragment instance and kept across view recreation. It is bound to the
        // file system obtained above.
        if (thumbCache == null) {
            thumbCache = new ThumbnailManager(appContext, getOperator());
        }
		// The hosting activity must implement OperationCallback; otherwise the cast throws. It is
		// told about every path that is opened.
		if (listener == null) {
			listener = (OperationCallback) activity;
		}
		// Matches only file: URIs with this action, which is the URI form the archive receiver
		// expects.
		IntentFilter filter = new IntentFilter("local.intent.action.ARCHIVE_UPDATED");
		filter.addDataScheme("file");
		LocalBroadcastManager.getInstance().registerReceiver(filter, archiveReceiver);
    }

	/**
	 * Column counts depend on orientation and screen width, so they are computed again after a
	 * configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateColumns();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters come from the fragment container when
        // it adds the view.
        View v = inflater.inflate(R.layout.fragment_file_list, null);
        return v;
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of the list and grid sits in its own SwipeRefreshLayout. updateColumns2 shows only
        // the one for the active view mode.
        listRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        gridRefresh = (SwipeRefreshLayout) view.findViewById(R.id.gridview_swipe_refresh_layout);

        listView = (ListView) view.findViewById(R.id.list);
        gridView = (GridView) view.findViewById(R.id.grid);
        messageView = view.findViewById(R.id.message);
        mainMessage = (TextView) view.findViewById(R.id.main_message);
        subMessage = (TextView) view.findViewById(R.id.sub_message);

        // BottomMenu needs an AppCompatActivity; the hosting activity is cast without a check.
        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(), view.findViewById(R.id.bottom_menu_layout));

        pathBar = (PathBar) view.findViewById(R.id.pathbar);
        pathBar.setParentLocation(parentLocation);
        pathBar.setLocation(getLocation());
        pathBar.setRootTitle(getRootTitle());
        // Every path-bar callback first closes an open selection, so a navigation never leaves
        // stale checked positions on the new folder.
        pathBar.setPathBarListener(new PathBar.PathBarListener() {
			@Override
			public void onPathClick(String path) {
				if (hasActionMode()) {
					finishActionMode();
				}
				loadPath(path);
			}

            @Override
            public void onLocationClick(String path) {
				if (hasActionMode()) {
					finishActionMode();
				}
				// Passing false here and true for a long click lets exitLocation tell a tap on the
				// location from a long press.
				exitLocation(false, path);
            }

            @Override
            public void onLocationLongClick(String path) {
				if (hasActionMode()) {
					finishActionMode();
				}
				exitLocation(true, path);
            }

			@Override
			public void onAnalyzeClick() {
				if (hasActionMode()) {
					finishActionMode();
				}
				AnalyticsTracker.getInstance().eventBuilder("menu_pathbar", "analyze")
						.putParam("loc", getLocation().getId())
						.send();
				openAnalysisFromPathBar();
			}
		});
        setupBottomMenu(view);

		// One listener serves both the list and the grid, because only the active view can enter
		// selection mode; it always reads activeView.
		AbsListView.MultiChoiceModeListener multiListener = new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu) {
				// An empty adapter during selection is unexpected once a folder has resolved, so
				// only then is it reported with counts; the menu is left as it is.
				if (adapter.getCount() == 0) {
					if (currentFile != null) {
						CrashReporter.getInstance().newWarning("AMO STATE").withStackTrace()
								.detail((Object) ("LOADED:" + loaded + ":" + activeView.getCheckedItemCount() + ":" + activeView.getCount()))
								.send();
					}
				} else if (activeView.getCheckedItemCount() != 0) {
                    // With exactly one checked item, the first key whose value is true is its
                    // position. The index stays 0 if none is found.
                    if (activeView.getCheckedItemCount() == 1) {
                        SparseBooleanArray array = activeView.getCheckedItemPositions();
                        int index = 0;
                        for (int i = 0; i < array.size(); i++) {
                            if (array.valueAt(i)) {
                                index = array.keyAt(i);
                                break;
                            }
                        }
						// The checked position can point past the adapter when the list was
						// replaced under the selection; the selection is then ended rather than
						// building a menu for a wrong item.
						try {
							// single
							updateBottomMenuForSingle(adapter.getItem(index));
						} catch (IndexOutOfBoundsException e) {
							CrashReporter.getInstance().newEvent("AMO2:")
									.withStackTrace()
									.detail((Object) (adapter.getCount() + ":" + activeView.getCount() + ":" + index))
									.send();
							mode.finish();
							return false;
						}
                    } else {
                        updateBottomMenuForFiles(getSelectedFiles());
                    }
					// Disables the More button when the rebuilt popup has no entries, for example
					// after updateBottomMenuForFiles removed share and compress and the multi menu
					// had nothing else.
					if (moreMenu.getMenu().size() == 0) {
						bottomMenu.setGroupEnabled(R.id.bottom_menu_more, false);
					} else {
						bottomMenu.setGroupEnabled(R.id.bottom_menu_more, true);
					}
                }
                // Returns false whether or not the bottom menu was rebuilt; all updates go to the
                // bottom menu and popup, not to the action bar menu.
                return false;
            }

            // Runs however the selection ends. It hides the bottom menu and turns pull-to-refresh
            // back on through resetBottomMenu.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
				clearActionMode();
				resetBottomMenu();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode,
                                              Menu menu) {

				// A copy or move still waiting for a paste target is dropped when a new selection
				// starts.
				if (CopyPreparer.getInstance().hasPending()) {
					cancelPaste(false);
				}
				startActionMode(mode, menu, R.menu.action_mode_file_list);
                updateBottomMenu();
                // Pull-to-refresh is off while items are selected; resetBottomMenu turns it back
                // on.
                listRefresh.setEnabled(false);
                gridRefresh.setEnabled(false);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {

				// Action-bar items go through the same handler as bottom-menu taps, with longClick
				// false.
				return handleMenuAction(item.getItemId(), false);

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
				// Shows the checked and total counts, for example "3/20". invalidate then makes
				// onPrepareActionMode rebuild the bottom menu for the new selection.
				mode.setTitle(activeView.getCheckedItemCount() + "/" + activeView.getCount());
                mode.invalidate();
            }
        };

        // The modal multiple choice mode starts the action mode on a long press and calls
        // multiListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiListener);

        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(multiListener);

		// create list adapter for both list and grid
		List<FileEntry> items = new ArrayList<FileEntry>();

		// Shows the fast scroller only while scrolling a long list, and hides it again after the
		// list has been idle for a second.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                Runnable hideFastScrollJob = new Runnable() {
                    @Override
                    public void run() {
                        if (listScrollState == SCROLL_STATE_IDLE) {
                            listView.setFastScrollEnabled(false);
                        }
                    }
                };

				// The adapter is told when the list is flinging, so it can change how it binds
				// rows during fast scrolling.
				listAdapter.setSelectMode(scrollState == SCROLL_STATE_FLING);

				if (scrollState != SCROLL_STATE_IDLE) {
					// enable fastScroller if the number of item is big enough
                    int visibleCount = listView.getChildCount();
                    int totalCount = listAdapter.getCount();
					// Integer division: with 10 rows on screen, 45 items give 4 and turn the
					// scroller on, while 39 items give 3 and leave it off. The visibleCount check
					// avoids dividing by zero.
					if(visibleCount > 0 && totalCount / visibleCount >= 4) {
						listView.setFastScrollEnabled(true);
                    }
                    listView.removeCallbacks(hideFastScrollJob);
				} else {
                    // The posted job hides the scroller only if the state it reads is still idle
                    // when it runs 1000 ms later.
                    listView.postDelayed(hideFastScrollJob, 1000);
                }
				// Stored after the branches, so the delayed job sees the latest state when it
				// runs.
				listScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});

		// Same fast-scroller rule as the list above, using the grid's own state and adapter.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                Runnable hideFastScrollJob = new Runnable() {
                    @Override
                    public void run() {
                        if (gridScrollState == SCROLL_STATE_IDLE) {
                            gridView.setFastScrollEnabled(false);
                        }
                    }
                };

				gridAdapter.setSelectMode(scrollState == SCROLL_STATE_FLING);

				if (scrollState != SCROLL_STATE_IDLE) {
					int visibleCount = gridView.getChildCount();
                    int totalCount = gridAdapter.getCount();
					if(visibleCount > 0 && totalCount / visibleCount >= 4) {
						gridView.setFastScrollEnabled(true);
                    }
                    gridView.removeCallbacks(hideFastScrollJob);
				} else {
                    gridView.postDelayed(hideFastScrollJob, 1000);
                }
				gridScrollState = scrollState;
			}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

		// Toggles the checked state of a row on listView; only the list adapter gets this
		// listener.
		FileListAdapter2.OnItemCheckListener itemCheckListener = new FileListAdapter2.OnItemCheckListener() {
            @Override
            public void onItemCheck(int position) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

		// The adapters survive view recreation; both start on the same empty list object and are
		// filled by ScanTask later.
		if (listAdapter == null) {
			listAdapter = new FileListAdapter2(getActivity(), items,
					getOperator(),
					thumbCache,
					0, itemCheckListener, canEditFiles());
		}
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		if (gridAdapter == null) {
			// The grid adapter starts in view mode 2, without the check listener and with editing
			// off.
			gridAdapter = new FileListAdapter2(getActivity(), items,
				getOperator(),
				thumbCache,
				2, null, false);
		}
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);

		// Pulling to refresh in either view goes through refresh, which also drops the cached
		// listing of the current folder.
		listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});

		// Picks the active view, refresh layout and adapter from the stored view mode before
		// anything loads, then sets the grid columns.
		updateColumns2(computeViewMode());
        updateColumns();

        setHasOptionsMenu(true);

        // After recreation, the saved path replaces the current one and is marked as not loaded,
        // so restoreLocation runs a full loadLocation instead of refreshList.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("path");
            loaded = false;
        }

    }

	/**
	 * Builds the five bottom buttons and the two popups. Every tap ends in handleMenuAction with
	 * the id of the button or popup item.
	 */
	protected void setupBottomMenu(View v) {
        bottomClick = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // A tap that arrives while the bar is not visible is reported and then dropped, so
                // no command runs without a selection on screen.
                if (bottomMenu.getVisibility() != View.VISIBLE) {
                    CrashReporter.getInstance().fatal().newError("BOTTOM MENU IGNORED CALLED TWICE").send();
                } else {
                    handleMenuAction(view.getId(), false);
                }

            }

        };
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy, bottomClick);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_move, R.drawable.ic_content_cut, bottomClick);
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename, bottomClick);
        View bottomMenuDelete = bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, bottomClick);
        View bottomMenuMore = bottomMenu.addItem(R.id.bottom_menu_more, R.string.menu_more, R.drawable.ic_more_vert, bottomClick);

        // A long press on Delete opens the recycle-or-delete popup only for locations with a
        // recycle bin; elsewhere it falls back to the bar's default long-press handling.
        bottomMenuDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isDeleteRecycleBin()) {
                    showDeleteMenu();
                    return true;
                } else {
                    return bottomMenu.getLongClickListener().onLongClick(v);
                }
            }
        });

        // A long press on More goes through handleMenuAction with longClick true.
        bottomMenuMore.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleMenuAction(v.getId(), true);
                return true;
            }
        });

        // The More popup is anchored to a separate view; the Delete popup is anchored to the
        // Delete button itself.
        View anchor = v.findViewById(R.id.more_anchor);
        ActionBar ab = ((FileListActivity) getActivity()).getSupportActionBar();
        // Uses the action bar's themed context so the popups match the toolbar theme. The hosting
        // activity must be a FileListActivity.
        moreMenu = new PopupMenu(ab.getThemedContext(), anchor);
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                moreMenu.dismiss();
                return handleMenuAction(menuItem.getItemId(), false);
            }
        });

        deleteMenu = new PopupMenu(ab.getThemedContext(), bottomMenuDelete);
        deleteMenu.inflate(R.menu.delete_popup);
        deleteMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                deleteMenu.dismiss();
                return handleMenuAction(menuItem.getItemId(), false);
            }
        });
    }


    /**
     * Closes both popups; resetBottomMenu calls it when a selection ends.
     */
    protected void dismissMoreMenu() {
        moreMenu.dismiss();
        deleteMenu.dismiss();
    }

    /**
     * Dismisses and then shows again, so a repeated tap reopens the popup. A BadTokenException
     * from a window that is already gone is reported instead of crashing.
     */
    protected void showMoreMenu() {
        try {
            moreMenu.dismiss();
            moreMenu.show();
        } catch (WindowManager.BadTokenException e) {
            CrashReporter.getInstance().newEvent("BADTOKEN").detail(Boolean.valueOf(isSelectionMode())).send();
        }
    }

    /**
     * Same BadTokenException handling as showMoreMenu, for the delete popup.
     */
    public void showDeleteMenu() {
        // show menu to ask 'move to recycle' or 'delete'
        try {
            deleteMenu.show();
        } catch (WindowManager.BadTokenException e) {
            CrashReporter.getInstance().newEvent("BADTOKEN 2").detail(Boolean.valueOf(isSelectionMode())).send();
        }
    }

    public PopupMenu getMoreMenu() {
        return moreMenu;
    }

    // releases what onAttach acquired
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared history for this location and key, so a later attach starts without
        // back entries.
        history.clear();
        // Stops the scan, the thumbnail load and the path lookup before the file system hold is
        // released below.
        cancelTasks();
		// Releases the hold taken in onAttach; the retain count is logged first to help trace
		// unbalanced holds.
		if (operator != null) {
			int count = operator.getRetainCount();
			LOG.fine(getLocation().getId() + " retain count : " + count);
			operator.release();
		}
		// Balances the acquire done in onAttach or startAnalysis while analysis mode is still on.
		if (analysisMode) {
			StorageAnalyzer.getInstance(getLocation()).release();
		}

		LocalBroadcastManager.getInstance().unregisterReceiver(archiveReceiver);

    }

    /**
     * On being shown again, startConnect reconnects if needed; it does nothing when the location
     * is already connected.
     */
    @Override
    public void onHiddenChanged(boolean value) {
        super.onHiddenChanged(value);
        if (!value) {
            startConnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: the media callback and the controller-change receiver are only
        // active while the fragment is started.
        registerMediaCallback();

        LocalBroadcastManager.getInstance().registerReceiver("local.intent.action.ACTION_MEDIA_CONTROLLER_CHANGED",
                connectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A connected location restores its path right away. Otherwise startConnect begins
        // connecting, and onConnectResult restores the path later.
        if (isConnected()) {
            restoreLocation();
        } else {
            startConnect();
        }
        // openingExternal is set by launchIntent when another app was started; returning here
        // checks whether the opened file has changed and then clears the flag.
        if (openingExternal) {
            afterChooserReturn();
        }

		// Gives the media HTTP server a chance to stop once the fragment is back in front.
		HttpServerService.stopIfIdle(getAppContext());
    }

    @Override
    public void onPause() {
        super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes onStart in the reverse order.
		unregisterMediaCallback();
		LocalBroadcastManager.getInstance().unregisterReceiver(connectionReceiver);
	}

	Context getAppContext() {
		return appContext;
	}

    // view modes: 0, 1 and 10 use the list, 2, 12 and 16 the grid
    private void updateColumns() {
        // Returns early when detached, because the screen-width lookup needs an activity.
        if (getActivity() == null) {
            return;
        }
        // Modes 0, 1 and 10 use the list, so they need no column setup. Only the grid modes are
        // handled here.
        int optViewType = computeViewMode();
        switch (optViewType) {
            case 2:
                gridView.setNumColumns(GridView.AUTO_FIT);
                break;

			case 12:
			case 16:
                // The column count depends on orientation and width in dp. For example, portrait
                // at 360 dp gives 3, and landscape at 800 dp gives 6.
                int orientation = getResources().getConfiguration().orientation;
                int width = AppUtils.getScreenWidthDp(getActivity());
                int columns;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait
                    if (width <= 480) {
                        columns = 3;
                    } else if (width <= 600) {
                        columns = 4;
                    } else {
                        // For portrait above 600 dp the count is width / 150, so 720 dp gives 4
                        // and 900 dp gives 6.
                        columns = width / 150;
                    }
                } else {
                    // Landscape
                    if (width <= 640) {
                        columns = 5;
                    } else if (width <= 960) {
                        columns = 6;
                    } else {
                        // For landscape above 960 dp the count is width / 145, so 1280 dp gives 8.
                        columns = width / 145;
                    }
                }
				// Mode 16 uses one column more than mode 12 at the same width, for example 8
				// against 9 at 1280 dp in landscape.
				if (optViewType == 12) {
					gridView.setNumColumns(columns);
				} else if (optViewType == 16) {
					gridView.setNumColumns(columns+1);
				}
                break;
        }
    }

    /**
     * Unlike refreshList, this also removes the cached listing for the current folder so the file
     * system reads it again, and it clears the adapter before scanning.
     */
    public void refresh() {
		// cache evict
		if (currentFile != null) {
			FileListCache.getInstance().removeListFor(currentFile);
		}
		reloadList(true);
    }

	public void setRootPath(String path) {
		this.rootPath = path;
	}

	protected abstract String getRootTitle();


	/**
	 * Called on resume, after a connection succeeds and by reload. A path deferred by loadPath
	 * while the fragment was not added wins; otherwise a loaded folder is refreshed in place and
	 * an unloaded one is loaded fully.
	 */
	void restoreLocation() {
		if (pendingOpen) {
			openNormalizedPath(pendingPath);
			pendingOpen = false;
        } else {
            if (loaded) {
                refreshList();
            } else {
                loadLocation(0, 0);
            }
        }
		// Paste buttons depend on the clipboard state and the current folder, both of which can
		// have changed while paused.
		updatePasteButtons();
	}

	/**
	 * Resolves a path into an entry in the background and then opens it through openItem; a path
	 * that is not normalized is reported and normalized first.
	 */
	private void openNormalizedPath(String path) {
		if (!PathUtils.isNormalized(path)) {
			CrashReporter.getInstance().newEvent("Open Not Normalized Path").withStackTrace().detail((Object) path).send();
			path = PathUtils.normalizePath(path);
		}
		// Only one lookup is kept at a time: an unfinished earlier request is cancelled, so a
		// quick second navigation wins.
		if (openFileTask != null && !openFileTask.isCancelled()) {
			openFileTask.cancel();
		}

		openFileTask = new OpenFileTask();
		openFileTask.executeParallel(path);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; the entry, list and scroll position are rebuilt from it after
        // recreation.
        outState.putString("path", currentPath);
    }


    /**
     * Cancels the scan, the thumbnail load and the pending path lookup. It is used before
     * navigating, before searching and on detach.
     */
    private void cancelTasks() {
        cancelScanTasks();
		if (openFileTask != null) {
			openFileTask.cancel();
		}
    }

    private void cancelScanTasks() {
        if (scanTask != null) {
            scanTask.cancel();
        }
        if (thumbTask != null) {
            thumbTask.cancel();
        }
    }

    /**
     * Empty or null queries do nothing. Otherwise SearchActivity gets the query together with the
     * current path, location and key, so it can search under this folder.
     */
    private void startSearch(String query) {
        if (query != null && !query.isEmpty()) {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			intent.putExtra("ROOT", getTitlePath());
			intent.putExtra("LOCATION", getLocation());
			intent.putExtra("LOCATION_KEY", getLocationKey());
			getActivity().startActivity(intent);
        }
    }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);

		setupSearchMenu(menu);
		StorageLocation loc = getLocation();
		// Locations that are not editable drop the view-settings entry from the menu.
		if (!loc.isEditable()) {
			menu.removeItem(R.id.menu_view_settings);
		}
	}

	/**
	 * Wires the search field inside the collapsible search item: the keyboard follows focus,
	 * expanding focuses the field, and submitting starts a search and collapses it again.
	 */
	public void setupSearchMenu(Menu menu) {
		searchMenuItem = menu.findItem(R.id.menu_search);
		if (searchMenuItem != null) {
			View actionView = MenuItemCompat.getActionView(searchMenuItem);
			searchEdit = (EditText) actionView.findViewById(R.id.edit);
			searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, boolean hasFocus) {
					if (getActivity() != null) {
						final InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (hasFocus) {
							// Posted so the keyboard is requested after the field has really taken
							// focus.
							v.post(new Runnable() {
								@Override
								public void run() {
									imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
								}
							});
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			});
			searchEdit.setFocusable(true);

			// expand and focus
			MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "search")
							.putParam("loc", getLocation().getId())
							.send();
					searchEdit.requestFocus();
					return true;
				}

				// Collapsing drops the typed and composing text, so the next expand starts with an
				// empty field.
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchEdit.clearComposingText();
					searchEdit.setText("");
					searchEdit.clearFocus();
					return true;
				}
			});
			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// IME_NULL covers Enter from a hardware keyboard; any other IME action bit,
					// such as search or done, submits as well.
					if (actionId == EditorInfo.IME_NULL || (actionId & EditorInfo.IME_MASK_ACTION) != 0) {
						String query = searchEdit.getText().toString();
						if (query != null && !query.isEmpty()) {
							// Running scans are cancelled before SearchActivity starts.
							cancelTasks();
							startSearch(searchEdit.getText().toString());
						}
						// The field is cleared and collapsed even for an empty query, so a blank
						// submit just closes the search.
						searchEdit.setText("");
						searchMenuItem.collapseActionView();
						InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}
					return false;
				}
			});
		}

	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

		MenuItem newMenu = menu.findItem(R.id.menu_new);
		if (newMenu != null) {
			// The New menu needs a resolved folder entry, because TargetPreparer creates items
			// under the current path.
			if (currentFile == null) {
				newMenu.setEnabled(false);
			} else {
				newMenu.setEnabled(true);
			}
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			case R.id.menu_new_file:
            case R.id.menu_new_folder:
				// Creating inside a secondary storage root first needs storage access; the request
				// is sent and the method returns false without calling super.
				if (currentFile != null && LocalFileHelper.isInSecondaryRoot(getAppContext(), currentFile)) {
					requestLocationAccess(3, ((LocalFileInfo) currentFile).getStorageLocation(), false);
					return handled;
				}
				createNewItem(item.getItemId() == R.id.menu_new_folder);
                break;

			case R.id.menu_analyze:
				AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "analyze_path")
						.putParam("loc", getLocation().getId())
						.send();
				startAnalysis();
				break;

			case R.id.menu_view_settings:
				onSelectionChanged();
				break;
        }

		// Every item is also passed on to super, and its answer becomes the return value, even for
		// items already handled above.
		handled = super.onOptionsItemSelected(item);

        return handled;

    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens the tapped entry, which may be a folder or a file. Folder taps are also logged
        // with their path depth.
        FileEntry info = adapter.getItem(position);
        openItem(info);

		if (info.isDirectory()) {
			int level = FileUtils.getPathDepth(info);
			AnalyticsTracker.getInstance().eventBuilder("navigation", "list_item_click")
					.putParam("loc", getLocation().getId())
					.putLongParam("level", level)
					.send();
			// Depth 0 marks a first-level folder, whose name is also logged.
			if (level == 0) {
				String data = PathUtils.getFileName(info.getPath());
				AnalyticsTracker.getInstance().eventBuilder("navigation", "first_level_dir")
						.putParam("loc", getLocation().getId())
						.putParam("info", data)
						.send();
			}
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 1001 comes back from the properties dialog; an OK result means something changed, so
			// the list reloads.
			case 1001:
				if (resultCode == Activity.RESULT_OK) {
					refreshList();
				}
				return;

			// 1002 comes back from the app chooser or the text editor. The result can ask for the
			// Open-as dialog for pendingFile; otherwise the return is treated like coming back
			// from an external app.
			case 1002:
				boolean showOpenAs = data != null
                    && data.getBooleanExtra("SHOW_OPEN_AS", false);
				if (showOpenAs) {
					showOpenAsDialog(pendingFile, true);
                    pendingFile = null;
                } else {
					afterChooserReturn();
				}
				return;
		}

	}

    @Override
    public String getTitlePath() {
        return currentPath;
    }

	protected FileEntry getCurrentFile() {
		return currentFile;
	}

	protected AbsListView getActiveView() {
		return activeView;
	}

	/*
     * Back key handling. Return true if handled by the fragment itself.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled;
		// Order matters: an open selection closes first, then an expanded search, and only then
		// does back go to the previous folder. The method returns false when history is empty, so
		// the activity handles back.
		if (hasActionMode()) {
			finishActionMode();
            handled = true;
		} else if (searchEdit != null && searchEdit.isShown()) {
			searchMenuItem.collapseActionView();
			handled = true;
        } else {
            handled = goBackHistory();
        }
        return handled;
    }

    /**
     * Goes to the parent folder, or to "/" in two-depth mode. At the location root it leaves the
     * location instead, passing info on to exitLocation.
     */
    public void navigateUp(String info) {
        if (currentPath != null
                && !PathUtils.isRootPath(getLocation(), currentPath)) {
            // navigate upper directory
			loadPath(twoDepth ? "/" : PathUtils.getParentPath(currentPath));

			AnalyticsTracker.getInstance().eventBuilder("navigation", "toolbar_up")
					.putParam("loc", getLocation().getId())
					.send();
            return;
        }
        exitLocation(true, info);
    }

    /**
     * Pops the previous folder together with the scroll position and offset that openItem stored
     * for it, and opens it through openPath so the list scrolls back to where it was.
     */
    private boolean goBackHistory() {
        NavigationHistory.HistoryEntry h = null;
        if (history != null) {
            h = history.pop();
        }
        if (h != null) {
            AnalyticsTracker.getInstance().eventBuilder("navigation", "history_back")
                    .putParam("loc", getLocation().getId())
                    .send();
            this.openPath(h.getFile().getPath(), h.getPosition(), h.getOffset());
            return true;
        }
        return false;
    }

    /**
     * History is shared per location and key, which is why onDetach clears it.
     */
    public NavigationHistory createHistory() {
        return NavigationHistory.getInstance(getLocation(), getLocationKey());
    }

    /**
     * Returns the attached file system. The first time it is used with no holds left it logs a
     * stack trace and reports the state, but it still returns the object.
     */
    public FileSystem getOperator() {
        int count = operator.getRetainCount();
        if (count <= 0 && firstRetainCheck) {
            firstRetainCheck = false;
            CrashReporter.getInstance().newEvent("FGFO").withStackTrace()
                    .detail((Object) (isRemoving() + ":" + isAdded() + ":" + getLocation().getId() + ":" + operator.getDebugInfo())).send();
            LOG.severe("Invalid operator retain count: " + count + " location:" + getLocation().getId());
            LOG.severe("------stack trace------");
            new RuntimeException().printStackTrace();
            LOG.severe("-----------------------");
        }
        return operator;
    }

    @Override
    public int getLocationKey() {
		// Read from the arguments and cached. A stored negative key would be read again on every
		// call, because the cache test is locationKey < 0.
		if (locationKey < 0) {
			locationKey = getArguments().getInt("location_key");
		}
		return locationKey;
	}

	public boolean isAnalysisMode() {
		return analysisMode;
	}

	/**
	 * Both the view-settings menu and the selection settings item open LocationDialog, this one
	 * with the analysis flag.
	 */
	@Override
	public void onSelectionChanged() {
		showFragment(LocationDialog.newInstance(this, isAnalysisMode()), "settings", true);
	}

	/**
	 * Passed to the path bar so it can show the location this one was opened from. It is set from
	 * the arguments in onAttach or by setParentLocation.
	 */
	private StorageLocation parentLocation;

	private View messageView;

	private TextView mainMessage;

	private TextView subMessage;

	/**
	 * activeRefresh, activeView and adapter below always point at either the list trio or the grid
	 * trio, chosen by updateColumns2.
	 */
	private SwipeRefreshLayout listRefresh;
	private SwipeRefreshLayout gridRefresh;
	private SwipeRefreshLayout activeRefresh;
	private ListView listView;
	private GridView gridView;
	private AbsListView activeView;
	/**
	 * The file system for this location and key, acquired in onAttach and released in onDetach.
	 * Background tasks take their own holds on it.
	 */
	private FileSystem operator;
	private OperationCallback listener;
	/**
	 * Non-null only while registered with a media controller, which keeps registerMediaCallback
	 * from adding a second one.
	 */
	private MediaControllerCompat.Callback mediaCallback;

    private NavigationHistory history;

	/**
	 * The view mode last applied by updateColumns2. loadFiles compares it with computeViewMode to
	 * decide whether to switch views.
	 */
	private int viewMode;
	/**
	 * The sort name used for the last scan. reload compares it with the stored setting to spot a
	 * sort change on remote providers.
	 */
	private String sortOrder2;
	/**
	 * Read by the delayed fast-scroller jobs to check that scrolling has stopped.
	 */
	private int listScrollState;
	private int gridScrollState;
	private ThumbnailManager thumbCache;
	private EditText searchEdit;
	private MenuItem searchMenuItem;


    /**
     * Hook: when true, openItem saves every opened entry into history.
     */
    protected boolean shouldRecordHistory() {
        return true;
    }

    /**
     * If true, open normal file when not current file in onClick()
     * Otherwise, only opens directory.
     *
     * @return
     */
    protected boolean shouldOpenOnClick() {
        // Hook read by openItem: when true, opening a file whose parent is not the shown folder
        // first opens that parent.
        return true;
    }

    /**
     * Hook: when true and analysis mode is off, ScanTask enables the adapter's progress display
     * after each load.
     */
    protected boolean showsFolderSizes() {
        return false;
    }

    /**
     * Hook passed to the adapter as setShowPath after each scan.
     */
    protected boolean keepsColumns() {
        return false;
    }

    protected boolean showsHidden() {
        return ViewSettings.isShowHidden(getAppContext(), getLocation(), getLocationKey(), analysisMode);
    }

	/**
	 * Editing is allowed for the pro version or while analysis mode is on; the value is given to
	 * the list adapter when it is created.
	 */
	protected boolean canEditFiles() {
		return AppLaunchState.isProVersion() || analysisMode;
    }

    /**
     * Rebuilds the bottom bar and the More popup for a single selected entry.
     */
    protected void updateBottomMenuForSingle(FileEntry target) {
        if (target == null) {
            return;
        }
        // Move, rename and delete follow isEditable2; copy and More stay untouched.
        if (!isEditable2()) {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_cut, false);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, false);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_delete, false);
        } else {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_cut, true);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, true);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_delete, true);
        }

        // The popup is cleared and inflated again on every selection change, so the visibility
        // changes below start from the menu's defaults.
        moreMenu.getMenu().clear();
        moreMenu.inflate(R.menu.more_single);
        // Archives get Extract in place of Compress.
        if (FileTypes.isZip(target)) {
            moreMenu.getMenu().findItem(R.id.menu_extract).setVisible(true);
            moreMenu.getMenu().findItem(R.id.menu_compress).setVisible(false);
        }
        // Share and Open-with only make sense for files, so they are hidden for directories.
        moreMenu.getMenu().findItem(R.id.menu_share).setVisible(!target.isDirectory());
        moreMenu.getMenu().findItem(R.id.menu_open_with).setVisible(!target.isDirectory());
        if (AppPreferences.isShowAddToFavorite(getAppContext())) {
            moreMenu.getMenu().findItem(R.id.menu_bookmark).setVisible(true);
        } else {
            moreMenu.getMenu().findItem(R.id.menu_bookmark).setVisible(false);
        }
        if (AppPreferences.isShowAddToHomeScreen(getAppContext())) {
            moreMenu.getMenu().findItem(R.id.menu_shortcut).setVisible(true);
        } else {
            moreMenu.getMenu().findItem(R.id.menu_shortcut).setVisible(false);
        }
    }

    /**
     * Rebuilds the bottom bar and More popup for several selected entries. Rename stays off even
     * when editing is allowed.
     */
    protected void updateBottomMenuForFiles(List<FileEntry> files) {
        if (!isEditable2()) {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_cut, false);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, false);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_delete, false);
        } else {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_cut, true);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, false);
            bottomMenu.setGroupEnabled(R.id.bottom_menu_delete, true);
        }

        moreMenu.getMenu().clear();
        moreMenu.inflate(R.menu.more_multi);

        // Share is removed when any selected entry is a directory.
        if (FileUtils.containsDirectory(files)) {
            moreMenu.getMenu().removeItem(R.id.menu_share);
        }
		// Compress stays only on storage-root locations.
		if (!StorageLocation.isStorageRoot(getLocation())) {
			moreMenu.getMenu().removeItem(R.id.menu_compress);
		}
    }

    /**
     * Reports a menu action that arrives without an active selection; handleMenuAction calls it
     * before collecting files.
     */
    private void logResumed() {
        if (!isSelectionMode()) {
            CrashReporter.getInstance().newEvent("STATCHK").withStackTrace().detail((Object) ("RESUMED:" + isResumed())).send();
        }
    }

    /**
     * Collects the checked entries in position order. Positions at or past the adapter size, left
     * over from a replaced list, are skipped and reported once.
     */
    private List<FileEntry> getSelectedFiles() {
        List<FileEntry> files = new ArrayList<FileEntry>();
        SparseBooleanArray array = activeView.getCheckedItemPositions();
        boolean outOfIndex = false;
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                if (array.keyAt(i) >= adapter.getCount()) {
                    outOfIndex = true;
                    continue;
                }
                files.add(adapter.getItem(array.keyAt(i)));
            }
        }
        if (outOfIndex) {
            CrashReporter.getInstance().newEvent("GetCurrentSelectedFiles!").tag("OutOfIndex")
                    .detail((Object) (activeView.getCount() + ":" + adapter.getCount())).send();
        }
        return files;
    }

    /**
     * After the base class ends the selection, the bottom bar is expected to be hidden already; if
     * it is not, this is reported and it is hidden here.
     */
    @Override
    public void finishActionMode() {
        super.finishActionMode();

        if (bottomMenu.getVisibility() != View.GONE) {
            CrashReporter.getInstance().fatal().newError("BOTTOM MENU VISIBILITY NOT GONE!!!!").send();
            bottomMenu.setVisibility(View.GONE);
        }

    }

	/**
	 * Entry point for the bottom bar, the popups and the action bar. Without a selection it
	 * returns false and hides a stray bottom bar; an empty selection shows an error toast and ends
	 * the mode.
	 */
	protected boolean handleMenuAction(int actionId, boolean longClick) {
		if (!hasActionMode()) {
			if (bottomMenu.getVisibility() == View.VISIBLE) {
				CrashReporter.getInstance().newEvent("HCM: NOTRECHABLE").send();
				resetBottomMenu();
			}
			return false;
		}

		logResumed();
		List<FileEntry> files = getSelectedFiles();
		// Reached when every checked position was out of range; returns true so the click counts
		// as handled.
		if (files.isEmpty()) {
			CrashReporter.getInstance().newEvent("NOSEL:").withStackTrace()
					.detail((Object) (hasActionMode() + ":" + (getActivity() == null))).send();
			Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
			finishActionMode();
			return true;
		}

		return dispatchMenuAction(actionId, files, longClick);
	}

	/**
	 * Maps an action id onto a command over the given files and returns false for ids it does not
	 * know. Most commands end the selection after starting.
	 */
	protected boolean dispatchMenuAction(int actionId, List<FileEntry> files, boolean longClick) {
		boolean handled = true;

		boolean canUseOtherApp = false;
		StorageLocation sLoc = null;
		// Only virtual locations check whether the selection lies under a secondary storage root;
		// there, actions that change files first need access.
		if (StorageLocation.isVirtualLocation(getLocation())) {
			sLoc = LocalFileHelper.findSecondaryRoot(getAppContext(), files);
			if (sLoc != null) {
				canUseOtherApp = true;
			}
		}

		switch (actionId) {
			case R.id.bottom_menu_cut:
			case R.id.bottom_menu_delete:
			case R.id.bottom_menu_permanently_delete:
			case R.id.bottom_menu_rename:
			case R.id.bottom_menu_restore:
			case R.id.bottom_menu_recycle:
				// With access needed, the edit actions stop after the request. Without it, control
				// falls through to default and runs the action below.
				if (canUseOtherApp) {
					requestLocationAccess(3, sLoc, false);
					break;
				}
			// Non-edit actions, and edit actions that need no extra access, reach this inner
			// switch.
			default:
				switch (actionId) {
					case R.id.bottom_menu_copy:
						cutOrCopy(files, false);
						finishActionMode();
						break;

					case R.id.bottom_menu_more:
						showMoreMenu();
						break;

					case R.id.bottom_menu_recycle:
						deleteFiles(files, 2);
						finishActionMode();
						break;

					case R.id.bottom_menu_cut:
						cutOrCopy(files, true);
						finishActionMode();
						break;

					case R.id.bottom_menu_delete:
						deleteFiles(files, 0);
						finishActionMode();
						break;

					case R.id.bottom_menu_permanently_delete:
						deleteFiles(files, 1);
						finishActionMode();
						break;

					case R.id.bottom_menu_properties:
					case R.id.menu_properties:
						showProperties(files);
						finishActionMode();
						break;

					case R.id.bottom_menu_rename:
						renameFiles(files);
						finishActionMode();
						break;

					case R.id.bottom_menu_restore:
						restoreFiles(files);
						finishActionMode();
						break;

					case R.id.cancel:
						finishActionMode();
						break;

					// Acts as a toggle: when everything is already checked the selection ends;
					// otherwise every position is checked.
					case R.id.menu_select_all:
						if (files.size() == adapter.getCount()) {
							AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "deselect")
									.putParam("loc", getLocation().getId())
									.send();
							finishActionMode();
							return true;
						}
						// select all
						AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "select_all")
								.putParam("loc", getLocation().getId())
								.send();
						// Each setItemChecked call reaches onItemCheckedStateChanged, which
						// updates the title and rebuilds the menu.
						for (int i = 0; i < adapter.getCount(); i++) {
							activeView.setItemChecked(i, true);
						}
						break;

					case R.id.menu_selection_settings:
						AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "selection_settings")
								.send();
						// Unlike the view-settings menu, this dialog is created without the
						// analysis flag.
						showFragment(LocationDialog.newInstance(this), "settings", true);
						break;

					case R.id.menu_extract:
						extractFiles(files);
						finishActionMode();
						break;

					case R.id.menu_compress:
						compressFiles(files);
						finishActionMode();
						break;

					case R.id.menu_bookmark:
						addBookmark(files);
						finishActionMode();
						break;

					case R.id.menu_share:
						shareFiles(files);
						finishActionMode();
						break;

					case R.id.menu_ringtone:
						setRingtone(files);
						finishActionMode();
						break;

					case R.id.menu_shortcut:
						createShortcut(files);
						finishActionMode();
						break;

					case R.id.menu_open_with:
						openWith(files);
						finishActionMode();
						break;

					default:
						handled = false;
						break;
				}
		}
		return handled;
	}


	/**
	 * TargetPreparer is prepared with the current path before the name dialog opens, because the
	 * dialog's validator reads the target path from it.
	 */
	protected void createNewItem(boolean directory) {
		TargetPreparer.getInstance().prepare(getOperator(), currentPath, directory, new Command.CommandListener() {
			@Override
			public void onFinished() {
			}

			@Override
			public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
				// The result listener reloads the list first, so the new item is visible by the
				// time the result is shown.
				refreshList();
				showCommandResult(result, title, summary, detailErrors);
			}
		});
		showNewItemDialog(directory);
	}

	/**
	 * Asks for a name; the validator both checks the name and, when accepted, starts the create
	 * command.
	 */
	protected void showNewItemDialog(boolean directory) {
		AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", directory ? "new_folder" :"new_file")
				.putParam("loc", getLocation().getId())
				.send();
		NewFileNameDialog dialog = new NewFileNameDialog();
		Bundle extras = new Bundle();
		extras.putBoolean("isDirectory", directory);
		dialog.setArguments(extras);
		dialog.setValidator(new NewFileNameDialog.NameValidator() {
			@Override
			public boolean validate(String name) {
				// The dialog must not pass an empty name; the assertion fails on one.
				boolean valid = false;
				Assert.assertTrue(!TextUtils.isEmpty(name));
				if (currentPath != null) {
					String newPath = PathUtils.joinPath(TargetPreparer.getInstance().getPath(), name);
					// A name whose full path already appears in the adapter is rejected, and
					// nothing is run. For example, "a" under /d is rejected while /d/a is listed.
					if (adapter.containsName(newPath)) {
						return false;
					} else {
						valid = true;
					}
				} else {
					valid = true;
				}
				// The command runs from inside the validator, so an accepted name creates the item
				// before the dialog closes.
				TargetPreparer.getInstance().setName(name);
				executeCommand(TargetPreparer.getInstance(), false);
				return valid;
			}
		});
		showFragment(dialog, "createFileName", true);
	}


	private void shareFiles(final List<FileEntry> files) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "share")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		// Several files are shared together; a single file goes through shareOne.
		if (files.size() > 1) {
			shareMultiple(files);
		} else {
			shareOne(files.get(0));
		}
	}

	/**
	 * Only the first selected archive is extracted. It is kept in pendingFile until the dialog
	 * calls extractTo with the user's choice.
	 */
	private void extractFiles(final List<FileEntry> files) {
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "extract")
				.putParam("loc", getLocation().getId())
				.send();

		ExtractDialog dialog = new ExtractDialog();
		Bundle args = new Bundle();
		pendingFile = files.get(0);
		args.putString("filePath", files.get(0).getPath());
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		showFragment(dialog, "extract", true);
	}

	/**
	 * Callback from ExtractDialog. It consumes pendingFile, so a second call without a new dialog
	 * is reported and ignored.
	 */
	public void extractTo(final ExtractDialog.ExtractMode type) {
		if (pendingFile == null) {
			CrashReporter.getInstance().newEvent("EXTRACTTO!!!:NULL").detail((Object) ("type:" + type.name())).send();
			return;
		}

		final FileEntry file = pendingFile;
		pendingFile = null;

		switch (type) {
			case HERE:
				extractArchive(file.getPath(), file.getParentPath(), getOperator(), null);
				break;

			case AUTO:
				// AUTO extracts into a folder named after the archive without its extension:
				// /d/a.zip goes into /d/a, which is created when it does not exist.
				String dest = PathUtils.stripExtension(file.getPath());
				try {
					FileEntry destInfo = operator.getEntry(dest);
					if (!destInfo.exists()) {
						if (operator.createDirectory(dest, false)) {
							extractArchive(file.getPath(), dest, getOperator(), null);
						} else {
							Toast.makeText(getAppContext(), R.string.dialog_msg_create_folder_failure, Toast.LENGTH_LONG).show();
						}
					} else if (!destInfo.isDirectory()) {
						Toast.makeText(getAppContext(), R.string.dialog_msg_create_folder_failure, Toast.LENGTH_LONG).show();
					} else {
						extractArchive(file.getPath(), dest, getOperator(), null);
					}
				} catch (FileException e) {
					Toast.makeText(getAppContext(), R.string.dialog_msg_create_folder_failure, Toast.LENGTH_LONG).show();
				}
				break;

			// The archive path is passed as the title path, and the destination comes from a
			// folder picker.
			case CHOOSE:
				chooseDestination(file.getPath(), null);
				break;

		}
	}


	private void setRingtone(List<FileEntry> files) {
		FileEntry file = files.get(0);

	}

	/**
	 * Shows a folder picker and extracts titlePath into the chosen folder. A null choice does
	 * nothing.
	 */
	protected void chooseDestination(String titlePath, List<String> copiedNames) {
		ExtractPathDialog dialog = new ExtractPathDialog();
		final String title = titlePath;
		final List<String> names = copiedNames;
		dialog.setListener(new ExtractPathDialog.DirectorySelectListener() {
			@Override
			public void onDirectorySelected(FileEntry folder) {
				if (folder != null) {
					// The chosen folder may be on another location, so its own file system is
					// looked up rather than reusing this fragment's.
					FileSystem fs = FileSystemRegistry.getOrCreate(folder.getLocation(), folder.getLocationKey());
					extractArchive(title, folder.getPath(), fs, names);
				}
			}
		});
		showFragment(dialog, "directory", true);
	}


	/**
	 * Returns true when the location needs secondary storage permission, after starting the
	 * request; callers then stop.
	 */
	private boolean launchIfAvailable(StorageLocation location){
		if (LocalFileHelper.needsSecondaryPermission(getActivity(), location)) {
			requestLocationAccess(3, location, false);
			return true;
		}
		return false;
	}

	/**
	 * The compress command is prepared before the name dialog opens; it only runs once a non-empty
	 * archive name is entered.
	 */
	private void compressFiles(final List<FileEntry> files) {
		if (launchIfAvailable(getLocation())) {
			return;
		}

		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "compress")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		// Uses the shared CompressPreparer instance, so preparing a new compression replaces any
		// earlier unfinished preparation.
		CompressPreparer.getInstance().prepare(getOperator(), files,
				new Command.CommandListener() {
					@Override
					public void onFinished() {
					}

					@Override
					public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
						refreshList();
						showCommandResult(result, title, summary, detailErrors);
					}
				});
		CompressNameDialog dialog = new CompressNameDialog();
		dialog.setListener(new CompressNameDialog.NameListener() {
			@Override
			public void onNameEntered(String name) {
				if (TextUtils.isEmpty(name)) {
					return;
				}
				CompressPreparer.getInstance().setArchiveName(name);
				executeCommand(CompressPreparer.getInstance(), true);
			}
		});
		showFragment(dialog, "compressFileName", true);
	}

	/**
	 * Builds a shortcut for the first selected entry and broadcasts the launcher INSTALL_SHORTCUT
	 * action with the intent, name and icon extras.
	 */
	private void createShortcut(List<FileEntry> files) {
		FileEntry file = files.get(0);
		Intent shortCut = ShareIntents.createShortcutIntent(getAppContext(), file);
		Intent addIntent = new Intent();
		addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortCut);
		addIntent.putExtra("android.intent.extra.shortcut.NAME", file.getName());
		addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
				Intent.ShortcutIconResource.fromContext(getAppContext(), file.getIconResId()));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getAppContext().sendBroadcast(addIntent);
	}


	/**
	 * Bookmarks the first selected entry, with its location, key, path and file id.
	 */
	private void addBookmark(List<FileEntry> files) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "bookmark")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		FileEntry file = files.get(0);
		Bookmark bookmark = Bookmark.create(
				file.getName(), getLocation(), getLocationKey(), file.getPath(), file.getFileId(), file.isDirectory());
		// The success toast only appears when the database reports that the bookmark was added.
		boolean added = BookmarkDatabase.addBookmark(getActivity(), bookmark, false);
		if (added) {
			Toast.makeText(getActivity(), R.string.dialog_msg_add_bookmark_success, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the selection on the shared CopyPreparer; nothing is copied until startPaste runs in
	 * a target folder.
	 */
	private void cutOrCopy(List<FileEntry> files, boolean move) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);

		// Only one pending copy or move exists at a time; a new one replaces it.
		if (CopyPreparer.getInstance().hasPending()) {
			CopyPreparer.getInstance().clear();
		}

		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", move ? "cut" : "copy")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		CopyPreparer.getInstance().init(getOperator(), files, move);
		// Options menu and paste buttons are rebuilt so paste becomes available right away.
		getActivity().supportInvalidateOptionsMenu();
		updatePasteButtons();
	}


	private void showProperties(List<FileEntry> files) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "properties")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		FilePropertiesDialog dialog = new FilePropertiesDialog();
		dialog.setFiles(getAppContext(), getOperator(), files);

		Bundle args = new Bundle();
		dialog.setArguments(args);

		// Request code 1001 lets the dialog's result come back through onActivityResult, which
		// refreshes the list on RESULT_OK.
		dialog.setTargetFragment(this, 1001);
		showFragment(dialog, "properties", false);
	}

	/**
	 * Renames only the first selected entry. The rename task is initialized before the dialog so
	 * the validator can start it.
	 */
	private void renameFiles(List<FileEntry> files) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "rename")
				.putParam("loc", getLocation().getId())
				.putParam("type", clsTag)
				.send();
		final FileEntry entry = files.get(0);
		RenameTaskBuilder.getInstance().initialize(getOperator(),  entry,
				new Command.CommandListener() {
					@Override
					public void onFinished() {
					}

					@Override
					public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
						refreshList();
						showCommandResult(result, title, summary, detailErrors);
					}
				});

		RenameFileDialog dialog = new RenameFileDialog();
		Bundle extra = new Bundle();
		extra.putString("FILE_NAME", entry.getName());
		extra.putBoolean("IS_DIRECTORY", entry.isDirectory());
		dialog.setArguments(extra);
		dialog.setValidator(new RenameFileDialog.NameValidator() {
			@Override
			public boolean validate(String name) {
				boolean valid = false;
				Assert.assertTrue(!TextUtils.isEmpty(name));
				// The new name is checked against the entry's own parent folder; a name already
				// listed in the adapter is refused.
				String targetPath = PathUtils.joinPath(entry.getParentPath(), name);
				if (currentPath != null) {
					if (adapter.containsName(targetPath)) {
						return false;
					} else {
						valid = true;
					}
				} else {
					valid = true;
				}
				// As with new items, an accepted name starts the rename from inside the validator.
				RenameTaskBuilder.getInstance().setTargetPath(name);
				executeCommand(RenameTaskBuilder.getInstance(), false);
				return valid;
			}
		});
		showFragment(dialog, "rename", true);
	}



	/**
	 * After deleting into the recycle bin, shows a snackbar whose Open action opens the recycle
	 * bin of this location. It needs a MainActivity host.
	 */
	private void showDeletedSnackbar(CharSequence title, final List<String> files) {
		if (getContext() != null) {
			View container = getView().findViewById(R.id.snackbar_container);
			Snackbar s = AppUtils.makeSnackbar(container, title, Snackbar.LENGTH_LONG, R.string.open, new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					AnalyticsTracker.getInstance().eventBuilder("menu_snackbar", "open_recycle_bin")
							.putParam("loc", getLocation().getId())
							.send();
					((MainActivity) getActivity()).openRecycleBin(getLocation(), getLocationKey(), "delete_snackbar");
				}
			});
			s.show();
		}
	}

	// type: 0 = delete menu, 1 = delete permanently, 2 = move to recycle bin
	private void deleteFiles(List<FileEntry> files, int type) {
		String clsTag = AnalyticsTracker.FileSummary.summarize(files);
		// Delete events from analysis mode are tagged with a separate location label.
		String location = analysisMode ? getLocation().getId() + "-analysis" : getLocation().getId();
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "delete")
				.putParam("loc", location)
				.putParam("type", clsTag)
				.send();

		// Mode 2 is the default. Type 1 always gives mode 1, and type 2 keeps mode 2. Type 0 gives
		// mode 2 on recycle-bin locations with the bin enabled, mode 3 on those with it disabled,
		// and mode 1 on all other locations.
		int mode = 2;
		if (type == 1) {
			mode = 1;
		} else if (type == 2) {
			// selected menu is "Move to recycle"
			Assert.assertTrue(isDeleteRecycleBin());
		} else {
			// selected menu is "Delete"
			// delete mode depends on app preference and location
			if (isDeleteRecycleBin()) {
				if (!AppPreferences.isRecycleBinEnabled(getAppContext())) {
					mode = 3;
				}
			} else {
				mode = 1;
			}
		}

		// Confirmation and deletion both happen inside DeleteOperation; the listener below only
		// reloads and reports.
		DeleteOperation.confirmAndDelete(this, getOperator(), files, mode, true, 0, 0, new Command.CommandListener() {
			@Override
			public void onFinished() {
			}

			@Override
			public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
				refreshList();
				// A successful delete that returns names is shown with the recycle-bin snackbar;
				// every other outcome goes through showCommandResult.
				if (result == Command.CommandResult.SUCCESS && detailErrors != null &&
						detailErrors.size() > 0) {
					showDeletedSnackbar(title, detailErrors);
				} else {
					showCommandResult(result, title, summary, detailErrors);
				}
			}
		});
	}

	/**
	 * Restores recycle-bin entries through the shared RestoreTask, then reloads and reports the
	 * result.
	 */
	private void restoreFiles(List<FileEntry> files) {
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "restore")
				.putParam("loc", getLocation().getId())
				.send();
		RestoreTask.getInstance().setData(getOperator(), files, new Command.CommandListener() {
			@Override
			public void onFinished() {
			}

			@Override
			public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
				refreshList();
				showCommandResult(result, title, summary, detailErrors);
			}
		});
		executeCommand(RestoreTask.getInstance(), true);
	}

	/**
	 * Reports a command result. An empty or null title means there is nothing to show. During a
	 * selection, results stay inside the fragment as a snackbar or a dialog; otherwise a toast or
	 * ResultActivity is used.
	 */
	void showCommandResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
		if (TextUtils.isEmpty(title)) {
			return;
		}

		switch (result) {
			case CANCELLED:
			case SUCCESS:
				// Success and cancel share the same short message.
				if (!isSelectionMode()) {
					Toast.makeText(getAppContext(), title, Toast.LENGTH_LONG).show();
				} else {
					Snackbar s = Snackbar.make(getView().findViewById(R.id.snackbar_container), title, Snackbar.LENGTH_LONG);
					s.show();
				}
				break;

			case FAILURE:
				if (isSelectionMode()) {
					showFragment(CommandResultDialog.newInstance(R.string.dialog_title_failure, title, summary, detailErrors), "result", false);
				} else {
					Intent intent = new Intent(getAppContext(), ResultActivity.class);
					intent.putExtra(ResultActivity.EXTRA_RESULT, result);
					intent.putExtra(ResultActivity.EXTRA_MESSAGE, title);
					intent.putExtra(ResultActivity.EXTRA_DETAIL, summary);
					intent.putExtra(ResultActivity.EXTRA_FAILED_LIST, detailErrors);
					// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getAppContext().startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Extracts titlePath into targetDir on the given file system. The permission check uses the
	 * target's location, which can differ from this fragment's.
	 */
	protected void extractArchive(String titlePath, String targetDir, FileSystem operator, List<String> copiedNames) {
		if (launchIfAvailable(operator.getLocation())) {
			return;
		}

		PrepareFolderTask targetFolder = PrepareFolderTask.create();
		targetFolder.setup(titlePath, operator, targetDir, copiedNames, new Command.CommandListener() {
			@Override
			public void onFinished() {
			}

			@Override
			public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
				refreshList();
				showCommandResult(result, title, summary, detailErrors);
			}
		});
		executeCommand(targetFolder, true);
	}

	/**
	 * Reads the stored view type and remaps it for remote providers, so their root and inner
	 * folders can use different layouts.
	 */
	private int computeViewMode() {
		int viewMode = ViewSettings.getViewType(getAppContext(), getLocation(), getLocationKey(), analysisMode);
		// remote locations use their own list and grid modes, with a separate one for the root path
		if (StorageLocation.isRemoteProvider(getLocation())) {
			String path = (currentFile == null ? currentPath : currentFile.getPath());
			if (PathUtils.isRootPath(getLocation(), path)) {
				// At a remote root, a stored 2 becomes 12 and any other value becomes 10. In inner
				// folders 2 becomes 16, and 0 and 1 stay as they are.
				viewMode = viewMode == 2 ? 12 : 10;
			} else {
				viewMode = viewMode == 2 ? 16 : viewMode;
			}
		}
		return viewMode;
	}

	/**
	 * Points activeView, activeRefresh and adapter at the list or the grid for the given mode.
	 * Unknown modes keep the previous choice.
	 */
	private void updateColumns2(int optViewType) {

		// Both containers are hidden first, so only the one chosen below is visible afterwards.
		listRefresh.setVisibility(View.GONE);
		gridRefresh.setVisibility(View.GONE);

		if (optViewType == 0) {
			activeView = listView;
			activeRefresh = listRefresh;
			adapter = listAdapter;
			adapter.setViewMode(0);
		} else if (optViewType == 1) {
			activeView = listView;
			activeRefresh = listRefresh;
			adapter = listAdapter;
			adapter.setViewMode(1);
		} else if (optViewType == 10) {
			activeView = listView;
			activeRefresh = listRefresh;
			adapter = listAdapter;
			adapter.setViewMode(10);
		} else if (optViewType == 2) {
			activeView = gridView;
			activeRefresh = gridRefresh;
			adapter = gridAdapter;
			adapter.setViewMode(2);
		} else if (optViewType == 12) {
			activeView = gridView;
			activeRefresh = gridRefresh;
			adapter = gridAdapter;
			adapter.setViewMode(12);
       } else if (optViewType == 16) {
           activeView = gridView;
           activeRefresh = gridRefresh;
           adapter = gridAdapter;
           adapter.setViewMode(16);
       }
		activeRefresh.setVisibility(View.VISIBLE);
		activeView.setAdapter(adapter);
		// Recorded so loadFiles only switches views when the computed mode really changes.
		viewMode = optViewType;
		updateColumns();
	}

    /**
     * Load new path, and save previous path to history.
     * Useful when a new fragment loads path outside history control.
     *
     * @param path
     */
    @Override
    public void loadPath(String path) {
        // Loads the root when no path has been set yet.
        if (currentPath == null) {
            initState();
        }
        if (path == null || currentPath == null) {
            return;
        }
		// A different path is opened from history when history has an entry for it, which restores
		// that entry, or otherwise through a background lookup.
		if (!currentPath.equals(path)) {
			if (isAdded()) {
				FileEntry info = history.findByPath(path);
				if (info != null) {
					openItem(info);
				} else {
					cancelTasks();
					openNormalizedPath(path);
				}
			} else {
				// While not added, the path is only stored; restoreLocation opens it on the next
				// resume.
				pendingPath = path;
				pendingOpen = true;
			}
		} else {
			// Asking for the current path reloads it if it has finished loading, and still tells
			// the activity about it.
			if (loaded) {
				reloadList(true);
			}
			if (listener != null) {
				listener.onFileOperation(getLocation(), getLocationKey(), path, true);
			}
		}
	}

    /**
     * Turns analysis mode on for any location and takes a hold on the analyzer, released in
     * onDetach or setAnalysisMode(false). refresh then scans again with size totals.
     */
    public void startAnalysis() {
		if (!analysisMode) {
			StorageAnalyzer.getInstance(getLocation()).acquire();
			analysisMode = true;
			refresh();
		}
    }

	/**
	 * Opens the storage-analysis bookmark in the hosting MainActivity instead of switching this
	 * fragment into analysis mode.
	 */
	public void openAnalysisFromPathBar() {
		MainActivity activity = (MainActivity) getActivity();
		int locKey = StorageAnalyzer.locationKey(getLocation());
		Bookmark bookmark = Bookmark.create(activity, StorageLocation.STORAGE_ANALYSIS, locKey);
		activity.openBookmark(getLocation(), getLocationKey(), bookmark, "pathbar_analyze");
	}

	/**
	 * Reloads without clearing the adapter first, so the old rows stay on screen until the scan
	 * replaces them.
	 */
	public void refreshList() {
		reloadList(false);
	}

	/**
	 * The keepSelect value becomes ScanTask's reset flag; -1 as position means the scroll position
	 * is not changed.
	 */
	public void reloadList(boolean keepSelect) {
        loadFiles(-1, -1, keepSelect);
    }

    /**
     * Load location keeping scroller position.
     */
    public void loadLocation(final int selectPosition, final int selectOffset) {
		// Loads with the given scroll position, clearing the list first, and tells the activity
		// which path is now shown.
		loadFiles(selectPosition, selectOffset, true);
		if (listener != null) {
			listener.onFileOperation(getLocation(), getLocationKey(), currentPath, true);
		}
	}

    /**
     * Load folder
     */
	public void loadFiles(final int selectPosition, final int selectOffset,
						   final boolean reset) {

		// A fragment that is detached or leaving must not start scans that would write into its
		// views.
		if (!isAdded() || isRemoving()) {
			return;
		}

		// cancel running scan tasks
		cancelScanTasks();

		// The view mode can change between folders, for example from a remote root to an inner
		// folder, so it is checked again before every scan.
		int viewMode2 = computeViewMode();
		if (viewMode2 != this.viewMode) {
			updateColumns2(viewMode2);
		}
		pathBar.setPath(getLocation(), currentPath);

		try {
			// For SMB, scanning while disconnected is only reported; any failure of the check
			// itself is ignored.
			if (getLocation() == StorageLocation.SMB) {
				FileSystem o = getOperator();
				if (!o.isConnected()) {
					CrashReporter.getInstance().fatal().newMessage("NOT CONNECT SCANTASK!!!!").withStackTrace().send();
				}
			}
		} catch (Exception ignored) {

		}

		scanTask = new ScanTask(selectPosition, selectOffset, reset);
		scanTask.executeParallel();
	}

    /**
     * Opens an entry: a folder becomes the shown folder, and a file is opened after making sure
     * its parent folder is shown.
     */
    private void openItem(FileEntry target) {
        if (getActivity() == null
				|| !isAdded() || isRemoving()) {
            return;
        }
        // With the hook on, every opened entry is saved into history.
        if (shouldRecordHistory()) {
            history.save(getActivity(), target);
        }
        if (target.isDirectory()) {
            // open folder
            int selectPosition = activeView.getFirstVisiblePosition();
            View childView = activeView.getChildAt(0);
            // The offset is the first visible row's top minus the list padding. For example, a top
            // of 40 with padding 8 gives 32, which goBackHistory uses to scroll back.
            int selectOffset = childView == null ? 0 : childView.getTop()
                    - activeView.getPaddingTop();
            // Pushes the folder being left together with its scroll position, so back returns to
            // the same place.
            history.push(currentFile, selectPosition, selectOffset);
            openFileItem(target, 0, 0);
        } else {
            String parent = target.getParentPath();
            if (shouldOpenOnClick()) {
                // A file from another folder, such as a search or history hit, first brings its
                // parent folder on screen.
                if (!PathUtils.isSamePath(currentPath, parent)) {
                    // if not same, open the parent path
                    openPath(parent, 0, 0);
                } else if (!loaded) {
                    // Reloads the parent only when no scan is running, so an ongoing scan is not
                    // started twice.
                    if (scanTask == null ||
                            scanTask.getStatus() != PriorityAsyncTask.Status.RUNNING) {
                        // currently not loading
                        openPath(parent, 0, 0);
                    }
                }
            }

			// The file itself opens whether or not the parent had to be loaded.
			openItemDefault(target);
        }
    }


    /**
     * The entry is already known, so ScanTask can list it without another lookup.
     */
    private void openFileItem(FileEntry target, final int selectPosition,
							 final int selectOffset) {
		this.currentFile = target;
		this.currentPath = target.getPath();
		loaded = false;
		loadLocation(selectPosition, selectOffset);
		updatePasteButtons();
	}

    /**
     * Only the path is known; currentFile is cleared so ScanTask looks the entry up again.
     */
    protected void openPath(String path, int selectPosition, int selectOffset) {
		currentPath = path;
		currentFile = null;
		loaded = false;
		loadLocation(selectPosition, selectOffset);
		updatePasteButtons();
	}

    /**
     * Returns true when there is no extension, or when no internal viewer applies and either the
     * MIME type is null or generic or no app handles a view intent for it. A true result makes
     * openItemDefault show the Open-as dialog.
     */
    private boolean canOpenDirectly(FileEntry target) {
        if (TextUtils.isEmpty(target.getExtension())) {
            return true;
        }

        // An enabled internal viewer for the file's type means it can be handled, so false is
        // returned.
        if (AppPreferences.isInternalImageViewerEnabled(getAppContext())
                && FileTypes.isImage(target)) {
            return false;
        } else if (AppPreferences.isInternalMusicPlayerEnabled(getAppContext())
                && FileTypes.isAudioItem(target)) {
            return false;
        } else if (AppPreferences.isInternalTextEditorEnabled(getAppContext())
                && FileTypes.isPlainText(target)) {
            return false;
        } else {
            // check content provider
            String mimeType = target.getMimeType();
            // A specific MIME type that some installed app can view also returns false.
            if (!"application/octet-stream".equals(mimeType) && mimeType != null) {
                Uri uri = Uri.fromFile(target.getFileObject());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                if (AppUtils.hasActivityFor(getAppContext(), intent)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Remembers the file for onOpenAsChosen, then shows the type picker, optionally with the app
     * chooser.
     */
    private void showOpenAsDialog(FileEntry target, boolean showChooser) {
        openAsFile = target;
        android.support.v4.app.DialogFragment dialog = new OpenAsDialog();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_CHOOSER", showChooser);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        showFragment(dialog, "dialog", true);
    }

    /**
     * Callback from the Open-as dialog. Local files open at once; remote files are first prepared
     * by runWithConfirm.
     */
    public void onOpenAsChosen(final FileType fileType, final boolean external) {
        final FileEntry target = openAsFile;
        if (target == null) {
            CrashReporter.getInstance().newEvent("OPEN AS FILEINFO == null").send();
            return;
        }
        if (FileUtils.isLocalFile(target)) {
            openWithType(target, fileType, external);
        } else {
            final List<FileEntry> files = new ArrayList<FileEntry>();
            files.add(target);
            runWithConfirm(files, new Action() {
                @Override
                public void run2() {
                    openWithType(target, fileType, external);
                }
            });
        }

    }

    /**
     * Opens a local file through the system app chooser, with OpenAsActivity added as an extra
     * choice.
     */
    private void openWithIntent(final FileEntry target) {
		if (!isAdded() || isRemoving()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = target.getMimeType();
        File file = target.getFileObject();
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // keep open path to check modify later when reopen
        openedFile = target;
        // The modification time is recorded before launching, so afterChooserReturn can tell
        // whether the external app changed the file.
        openedFileModified = file.lastModified();
        // When no app resolves the intent, the Open-as dialog with chooser is shown instead.
        if (intent.resolveActivity(getAppContext().getPackageManager()) == null) {
            showOpenAsDialog(target, true);
        } else {
            // Kept so that a 1002 result asking for Open-as can show it for this file.
            pendingFile = target;
            Intent chooser = Intent.createChooser(intent, getAppContext().getString(R.string.open_with));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(getAppContext(), OpenAsActivity.class)});
            try {
                // The result arrives as request code 1002 in onActivityResult.
                startActivityForResult(chooser, 1002);
            } catch (ActivityNotFoundException e) {
                CrashReporter.getInstance().fatal().newError("OPEN WITH ACTIVITY NOT FOUND").detail((Object) ("mimeType : " + mimeType))
                        .send();
                Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }

    }

	/**
	 * Opens the first selected file with a chosen app. Local files go straight to the chooser,
	 * remote media is streamed, and other remote files are prepared first.
	 */
	private void openWith(final List<FileEntry> files) {
		AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "open_with")
				.putParam("loc", getLocation().getId())
				.send();
		final FileEntry file = files.get(0);
		// check download is necessary
		if (FileUtils.isLocalFile(file)) {
			openWithIntent(file);
		} else {
			if (FileTypes.isVideoOrAudio(file)) {
				openViaHttp(file, true);
			} else {
				List<FileEntry> list = new ArrayList<>();
				list.add(file);
				runWithConfirm(list, new Action() {
					@Override
					public void run2() {
						openWithIntent(file);
					}
				});
			}
		}
	}


	/**
	 * Default open for a tapped file. The checks run in order: Google Docs links, files nothing
	 * can open, local files, remote media, the internal image viewer, and then a prepare-and-open
	 * fallback.
	 */
	private void openItemDefault(final FileEntry target) {
        openedFile = target;
        // Zero turns off the modified-file upload in reopenModifiedFile until openWithType or
        // openWithIntent records a real time.
        openedFileModified = 0;

        if (target instanceof DriveFile && ((DriveFile) target).isGoogleDocs()) {
            openLink((DriveFile) target);

        } else if (canOpenDirectly(target)) {
            // Archives only get the toast; other files also get the Open-as dialog, with the toast
            // shown only when the file has an extension.
            if ("Archive".equals(target.getCategory())) {
                Toast.makeText(getAppContext(), R.string.no_apps_to_open_file, Toast.LENGTH_LONG).show();
            } else {
                if (!TextUtils.isEmpty(target.getExtension())) {
                    Toast.makeText(getAppContext(), R.string.no_apps_to_open_file, Toast.LENGTH_LONG).show();
                }
				showOpenAsDialog(target, false);
			}

        } else if (FileUtils.isLocalFile(target)) {
            // Local files go to openWithType, which picks an internal viewer or a view intent.
            openWithType(target, null, false);

        } else if (FileTypes.isVideoOrAudio(target)) {
            // Remote audio and video are streamed through the local HTTP server instead of being
            // prepared first.
            openViaHttp(target, false);

        } else if (FileTypes.isImage(target) && AppPreferences.isInternalImageViewerEnabled(getAppContext())) {
            openInternal(target);

		} else {
			openAfterConfirm(target, false);
		}

		// The activity is told about every file opened, with false as the last argument, unlike
		// the true used for folders.
		listener.onFileOperation(getLocation(), getLocationKey(), target.getPath(), false);
	}



	/**
	 * Prepares the files for opening through PrepareDownloadTask and runs the action only on
	 * success; failure or cancel are reported instead.
	 */
	private void runWithConfirm(final List<FileEntry> files, final Action action) {
		// check download is necessary
		final PrepareDownloadTask task = PrepareDownloadTask.create();
		task.fill(
				getOperator(), files,
				new Command.CommandListener() {

					@Override
					public void onFinished() {

					}

					@Override
					public void onResult(Command.CommandResult result, String title, String message, ArrayList<String> names) {
						switch (result) {
							case FAILURE:
							case CANCELLED:
								showCommandResult(result, title, message, names);
								break;

							case SUCCESS:
								action.run2();
								break;
						}
					}
				});
		executeCommand(task, true);
	}

	// sends a file edited by an external app back to its location
	private void reopenModifiedFile() {
		// Uploads the local copy of a remote file that an external app changed. The local file
		// must be newer than both the entry's stored time and the time recorded when it was
		// opened.
		File file = openedFile.getFileObject();
		if (openedFileModified != 0 && file.exists() && file.lastModified() > openedFile.getLastModified()
				&& file.lastModified() > openedFileModified) {
			// The upload reads from the local file system that holds the copy and writes back to
			// this fragment's file system over the original entry.
			FileSystem localFs = FileSystemRegistry.getForFile(file);
			UploadTaskBuilder task = UploadTaskBuilder.create();
			task.initialize(localFs, file, getOperator(), openedFile, new Command.CommandListener() {
				@Override
				public void onFinished() {
				}

				@Override
				public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
					refreshList();
					showCommandResult(result, title, summary, detailErrors);
				}
			});
			executeCommand(task, false);
		}
	}

	private void openLink(final DriveFile file) {

		// Google Docs entries open their alternate link in whatever app handles the URL; a missing
		// link shows an error toast.
		String url = file.getDriveFile().getAlternateLink();
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent(intent, file, 0, false);
		} else {
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * After a finished scan, the viewer gets every selectable entry and starts at the target; if
	 * the path appears twice, the last match wins. Before that, it gets just the target at
	 * position 0.
	 */
	private Intent buildViewerIntent(final FileEntry target) {
		int position = 0;
		List<FileEntry> files = null;
		if (loaded) {
			files = adapter.getSelectableItems();
			for (int i = 0; i < files.size(); i++) {
				FileEntry file = files.get(i);
				if (target.getPath().equals(file.getPath())) {
					position = i;
				}
			}
		} else {
			files = new ArrayList<>();
			files.add(target);
		}
		Intent intent = ViewIntents.createImageViewerIntent(getActivity(), getLocation(), getLocationKey(), files, position);
		return intent;
	}

	/**
	 * Open music or video
	 * @param target
	 */
    private boolean startMusicPlayer(final FileEntry target) {
        // Needs a current path and an adapter, because the play folder URI is built from the path.
        if (currentPath == null || adapter == null) {
            return false;
        }
        Bundle extra = new Bundle();
        // Only the AUDIO location passes the names in the list as a playlist, and only when that
        // list is not empty.
        if (getLocation() == StorageLocation.AUDIO) {
            ArrayList<String> list = adapter.getNames();
            if (list.size() != 0) {
                extra.putStringArrayList("PLAY_LIST", list);
            }
        }

		extra.putString("PLAY_FOLDER_URI", FileUtils.buildLocationUri(getLocation(), getLocationKey(), currentPath));
        ((BaseActivity) getActivity()).playMusic(Uri.fromFile(target.getFileObject()), extra);
        AnalyticsTracker.getInstance().eventBuilder("music_player", "open_player")
                .putParam("loc", getLocation().getId())
				.putParam("ext", PathUtils.getExtension(target.getName()))
                .send();
        return true;
    }


	/**
	 * Starts an external or internal activity unless the fragment is detached or hidden, and logs
	 * whether it started.
	 */
	private void launchIntent(Intent intent, final FileEntry file, final int requestCode, final boolean useDefault) {
		if (!isAdded() || isHidden()) {
			return;
		}

		// The launch result is stored so onResume knows to run afterChooserReturn when the user
		// comes back.
		openingExternal = ViewIntents.startIntentFromFragment(this, intent, requestCode, useDefault);
		String result = openingExternal ? "success" : "failure";
		AnalyticsTracker.getInstance().eventBuilder("command", "file_open")
				.putParam("loc", getLocation().getId())
				.putParam("ext", file.getExtension())
				.putParam("result", result)
				.send();

	}

	/**
	 * Used when a file cannot be opened directly: it is prepared first and then opened as usual.
	 */
	private void openAfterConfirm(final FileEntry target, final boolean external) {
		final List<FileEntry> files = new ArrayList<FileEntry>();
		files.add(target);
		runWithConfirm(files, new Action() {
			@Override
			public void run2() {
				openWithType(target, null, external);
			}
		});
	}

	private void openInternal(final FileEntry target) {
		if (!isAdded() || isRemoving()) {
			return;
		}
		Intent intent = buildViewerIntent(target);
		launchIntent(intent, target,0, false);
	}

	/**
	 * Streams a remote file by building a URL on the loopback address that the local HTTP server
	 * answers.
	 */
	private void openViaHttp(final FileEntry target, final boolean mayUseDefault) {
		if (!isAdded() || isRemoving()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A negative value means the server is not running; the stored media port is used instead.
		int port = HttpServerService.getPort();
		if (port < 0) {
			port = ServerPortStore.getMediaPort(getAppContext());
		}

		Uri uri = new Uri.Builder()
				.scheme("http")
				.encodedAuthority("127.0.0.1:"+port)
				.path(FileHttpServer.buildUriPath(target)).build();

		intent.setDataAndType(uri, target.getMimeType());
		// With no app able to play the stream URL, falls back to preparing the file and opening it
		// normally.
		if (!AppUtils.hasActivityFor(getAppContext(), intent)) {
			openAfterConfirm(target, mayUseDefault);

		} else {
			// The server is started for this location and intent before the player is launched.
			HttpServerService.startServing(getAppContext(), getLocation(), getLocationKey(), port, intent);
			launchIntent(intent, target, 0, mayUseDefault);
		}
	}


	/**
	 * Set by launchIntent and cleared by afterChooserReturn; onResume uses it to spot a return
	 * from another app.
	 */
	private boolean openingExternal = false;

	/**
	 * Runs after returning from an external app. Remote files may be uploaded back when changed;
	 * local locations just reload.
	 */
	private void afterChooserReturn() {
		if (openedFile != null) {
			if (!(getOperator().getHelper() instanceof LocalFileHelper)) {
				reopenModifiedFile();
			} else {
				refreshList();
			}
		}
		openingExternal = false;
	}

	/**
	 * Opens a file that is already local. A null type means "pick by content"; a given type
	 * overrides the detected one.
	 */
	private void openWithType(final FileEntry target2, final FileType type, boolean external) {
		if (!isAdded() || isRemoving()) {
			return;
		}
		final File f = target2.getFileObject();

		openedFile = target2;
		// The modification time is recorded before launching, for the later check in
		// reopenModifiedFile.
		openedFileModified = f.lastModified();
		int requestCode = 0;

		FileSystem operator = FileSystemRegistry.getForFile(f);
		FileEntry target;
		try {
			// The entry is read again from the file system that owns the local file, so type
			// checks use the local copy; a read error ends with an error toast.
			target = operator.getEntry(f.getAbsolutePath());

		} catch (FileException e1) {
			Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
			e1.printStackTrace();
			return;
		}

		Intent intent = null;
		// The internal viewer and player are used only when no type was forced.
		if (AppPreferences.isInternalImageViewerEnabled(getAppContext())
				&& FileTypes.isImage(target)
				&& type == null) {
			intent = buildViewerIntent(target2);

		} else if (AppPreferences.isInternalMusicPlayerEnabled(getAppContext())
				&& FileTypes.isAudioItem(target)
				&& type == null) {
			boolean success = startMusicPlayer(target);
			String result = success ? "success" : "failure";
			AnalyticsTracker.getInstance().eventBuilder("command", "file_open")
					.putParam("loc", getLocation().getId())
					.putParam("ext", target2.getExtension())
					.putParam("result", result)
					.send();

		} else if (AppPreferences.isInternalTextEditorEnabled(getAppContext())
				&& (FileTypes.isPlainText(target) && type == null || type == FileType.TEXT)) {
			// Precedence groups this as (plain text and no forced type) or forced TEXT, so
			// choosing TEXT opens the internal editor even for non-text files.
			intent = ViewIntents.createTextEditorIntent(getAppContext(), target);
			// Request code 1002 brings the editor's return through onActivityResult and so into
			// afterChooserReturn.
			requestCode = 1002;

		} else {
			// Any other case uses a view intent, with the forced type's MIME when one was chosen.
			String mime = null;
            if (type != null) {
                mime = type.getMimeType();
            }
            intent = ViewIntents.createViewIntent(getAppContext(), target, mime);
		}

		// The music branch leaves intent null, because the player was already started.
		if (intent != null) {
			launchIntent(intent, target2, requestCode, external);
		}
	}


	/*
	 * set the refresh indicator state
	 */
    void setRefreshing(final boolean refreshing) {
        // Posted to the refresh view, so ScanTask's background step can call it. The state only
        // changes when it differs from the current one.
        if (isAdded()) {
            activeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (activeRefresh.isRefreshing() != refreshing) {
                        activeRefresh.setRefreshing(refreshing);
                    }
                }
            });
        }
    }

    /*
     * show message instead of listview or gridview
     */
    private void showMessage(boolean show) {
        // The message view takes the place of the active refresh container rather than lying on
        // top of it.
        if (show) {
			activeRefresh.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.VISIBLE);
        } else {
			activeRefresh.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the bottom bar with animation while a selection is active and hides it otherwise;
     * paste buttons are updated in both cases.
     */
    private void updateBottomMenu() {
        updatePasteButtons();
        if (hasActionMode()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.showAnimated();
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
	}

	/**
	 * Registers at most one media callback. Any metadata or playback change redraws the list.
	 */
	private void registerMediaCallback() {
		if (mediaCallback == null && getActivity() != null) {

			MediaControllerCompat mcc = MediaControllerCompat.getMediaController(getActivity());
			if (mcc != null) {
				mediaCallback = new MediaControllerCompat.Callback() {
					@Override
					public void onMetadataChanged(MediaMetadataCompat metadata) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				};
				mcc.registerCallback(mediaCallback);
			}
		}
	}

	/**
	 * The field is cleared only after a successful unregister, so a later call can try again while
	 * it is still set.
	 */
	private void unregisterMediaCallback() {
		if (mediaCallback != null && getActivity() != null) {
			MediaControllerCompat mcc = MediaControllerCompat.getMediaController(getActivity());
			if (mcc != null) {
				mcc.unregisterCallback(mediaCallback);
				mediaCallback = null;
			}
		}
	}

	protected void requestLocationAccess(StorageLocation location) {
		requestLocationAccess(0, location, false);
	}

	/**
	 * Requests storage access from the hosting FileListActivity with the given request type.
	 */
	public void requestLocationAccess(int requestType, StorageLocation location, boolean flag) {
		((FileListActivity) getActivity()).requestStorageAccess(requestType, location, flag);
	}

	@Override
	public boolean canPaste() {
		// Paste needs a resolved folder entry and an editable location.
		return getCurrentFile() != null && isEditable2();
	}

	/**
	 * Always true here; updateBottomMenuForSingle, updateBottomMenuForFiles and canPaste read it.
	 */
	public boolean isEditable2() {
		return true;
	}

	/**
	 * Pastes the pending copy or move into the current folder, requests storage access for
	 * secondary roots, or reports that no folder is resolved.
	 */
	@Override
	public void startPaste() {
		// The failure toast appears only after a scan finished without a folder; the report is
		// sent in either case.
		if (currentFile == null) {
			if (loaded) {
				if (CopyPreparer.getInstance().isMove()) {
					Toast.makeText(getAppContext(), R.string.move_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getAppContext(), R.string.copy_failed, Toast.LENGTH_SHORT).show();
				}
			}
			CrashReporter.getInstance().newError("Paste to CURRENT PATH INFO == NULL")
					.detail((Object) ("loaded:" + loaded)).send();
		} else if (LocalFileHelper.isInSecondaryRoot(getActivity(), currentFile)) {
			requestLocationAccess(3, ((LocalFileInfo) currentFile).getStorageLocation(), false);
		} else {
			// The target is this folder on this fragment's file system; the result listener
			// reloads and reports.
			CopyPreparer.getInstance().setSingle(getOperator(), currentFile, new Command.CommandListener() {
				@Override
				public void onFinished() {
				}

				@Override
				public void onResult(Command.CommandResult result, String title, String summary, ArrayList<String> detailErrors) {
					refreshList();
					showCommandResult(result, title, summary, detailErrors);
				}
			});
			executeCommand(CopyPreparer.getInstance(), true);
			// Clipboard state changes when the paste starts, so the menu and paste buttons are
			// rebuilt.
			getActivity().supportInvalidateOptionsMenu();
			updatePasteButtons();
		}
	}

	/**
	 * The path bar mirrors the flag, so its crumbs match what navigateUp does.
	 */
	protected void setTwoDepth(boolean twoDepth) {
		this.twoDepth = twoDepth;
		pathBar.setIsTwoDepth(twoDepth);
	}

	/**
	 * Lists the current folder. It takes its own hold on the file system, resolves currentFile,
	 * filters and sorts the entries, and fills the adapter or shows a message. The hold is
	 * released once in onPostExecute or onCancelled.
	 */
	private class ScanTask extends PriorityAsyncTask<Void, Void, List<FileEntry>> {

		private String releaseReason;
		private boolean showHiddenFlag;
        /**
         * The last listing error, read in onPostExecute to choose the message under the error
         * title.
         */
        FileException error = null;
        /**
         * True: the adapter is cleared and any selection ended before listing. False: the old rows
         * stay until the result replaces them.
         */
        boolean reset;
        private int selectPosition;
        private int selectOffset;
		private FileSystem fileSystem;
		/**
		 * Guards the single release of the hold; a second release attempt is reported.
		 */
		private boolean released;

		/**
		 * Per-folder size and capacity from the analyzer, kept at -1 outside analysis mode.
		 */
		private long totalSize;
		private long totalSpace;

		public ScanTask(int selectPosition, int selectOffset, boolean reset) {
			super(PriorityAsyncTask.Priority.HIGHER);
			this.reset = reset;
			this.selectPosition = selectPosition;
			this.selectOffset = selectOffset;
			// The file system is captured when the task is created, so it always releases what it
			// acquired.
			fileSystem = getOperator();
			released = false;

			totalSize = -1;
			totalSpace = -1;
		}

		@Override
		protected void onPreExecute() {
			// Each scan takes its own hold, so a detach during the scan cannot drop the file
			// system before the listing ends.
			fileSystem.acquire();
			if (thumbTask != null) {
				thumbTask.cancel();
			}
            if (reset) {
                if (hasActionMode()) {
					if (currentFile != null) {
						CrashReporter.getInstance().newEvent("AMOP:PRECLEAR").withStackTrace()
								.detail((Object) ("LOADED:" + loaded + ":" + activeView.getCheckedItemCount() + ":" + activeView.getCount()))
								.send();
					}
                    finishActionMode();
				}
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
        }

		@Override
		protected List<FileEntry> doInBackground2(Void... v) {

			List<FileEntry> sortedFiles = null;

			// A null path yields a null result, which shows the loading-error message.
			if (currentPath == null) {
				return null;
			}

            // currentFile is resolved here when only a path was set, for example after openPath.
            if (currentFile == null) {
				try {
					currentFile = fileSystem.getEntry(currentPath);
				} catch (FileException e) {
					e.printStackTrace();
                    error = e;
                    return null;
                }
            }
			if (currentFile == null) {
                return null;
            }

            // A missing folder or a non-folder clears currentFile, so the New and Paste menus turn
            // off.
            if (!currentFile.exists()) {
                currentFile = null;
				return null;
			}

            if (!currentFile.isDirectory()) {
				CrashReporter.getInstance().newEvent("SCANOTD")
						.detail((Object) (getLocation().getId() + ":" + currentPath)).send();
                currentFile = null;
				return null;
            }

            // Cancellation is checked once more before the costly listing.
            if(isCancelled()) {
                return null;
            }

            try {

                // The spinner only appears for listings that are not cached and that the file
                // system marks as slow.
                if (!fileSystem.isListCached(currentFile)) {
					if (fileSystem.isSlowListing(currentFile)) {
                        setRefreshing(true);
                    }
                }

                List<FileEntry> files = fileSystem.listFiles(currentFile);

                // get files with filter and hidden setting
                showHiddenFlag = showsHidden();
                // Hidden entries are filtered by the location's setting; the flag is kept for the
                // adapter in onPostExecute.
                List<FileEntry> filteredFiles = FileUtils.filterFiles(files, null,
                        showHiddenFlag,
						FileUtils.isLocalFile(currentFile));

                // In analysis mode the whole location is analyzed on first use, which can take
                // long, so the spinner is shown. The totals for this folder are then read.
                if (analysisMode) {
					StorageAnalyzer az = StorageAnalyzer.getInstance(getLocation());
					if (!az.isAnalyzed()) {
						setRefreshing(true);
						az.analyze();
					}
					totalSize = az.getTotalSize(currentFile);
					totalSpace = az.getTotalSpaceOf(currentFile);
                }

                // apply sort
				long t = System.currentTimeMillis();
                // Sort order is read when the scan runs, so a changed sort setting takes effect on
                // the next scan.
                List<FileEntry> sorted = FileUtils.sortFiles(filteredFiles, createSortOrder(getAppContext()));
				LOG.fine("sort files : " + (System.currentTimeMillis() - t));
				sortedFiles = sorted;

            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                error = e;

            } catch (FileException e) {
                e.printStackTrace();
                error = e;
            }
            // After a permission or file error, sortedFiles stays null and error says why.
            return sortedFiles;
        }

        @Override
        protected void onPostExecute(List<FileEntry> result) {

            try {
                // Marked as loaded even for a null result, so restoreLocation refreshes rather
                // than loading fully again.
                loaded = true;
                if (hasActionMode()) {
					finishActionMode();
				}

                // A fragment that left during the scan does not touch its views; finally still
                // releases the hold.
                if (!isAdded() || isRemoving()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
                setRefreshing(false);
                updatePasteButtons();

                if (result != null) {
                    adapter.setBinaryUnits(showHiddenFlag);
                    // With reset, the adapter was cleared in onPreExecute, so the result is only
                    // appended; without reset, the old rows are swapped out here.
                    if (reset) {
                        adapter.addAll(result);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.clear();
                        adapter.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
					// Analysis mode shows each entry against the folder's totals; otherwise
					// progress is on only when showsFolderSizes asks for it.
					if (analysisMode) {
						adapter.setProgress(totalSpace, totalSize);
					} else if (showsFolderSizes()) {
                        adapter.enableProgress();
                    } else {
                        adapter.clearProgress();
                    }

                    adapter.setShowPath(keepsColumns());
                    // The storage icon is shown only in special category folders and in the
                    // recycle bin.
                    if (!StorageLocation.isSpecialFile(currentFile)
                            && getLocation() != StorageLocation.RECYCLE_BIN) {
                        adapter.setShowSdCardIcon(false);
                    } else {
                        adapter.setShowSdCardIcon(true);
                    }

                    adapter.notifyDataSetChanged();
                    // -1 keeps the current scroll position; loadLocation passes real values, for
                    // example those stored in history.
                    if (selectPosition != -1) {
						// From Lollipop, AbsListView has setSelectionFromTop. Earlier, only
						// ListView has it, and GridView gets a posted setSelection without the
						// offset.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							activeView.setSelectionFromTop(selectPosition, selectOffset);
						} else if (activeView instanceof ListView) {
							((ListView) activeView).setSelectionFromTop(selectPosition, selectOffset);
						} else if (activeView instanceof GridView) {
							activeView.post(new Runnable() {
								@Override
								public void run() {
									activeView.setSelection(selectPosition);
								}
							});
						}
					}

                    if (result.size() == 0) {
                        // empty message
                        showMessage(true);
						// An empty root of main storage while primary storage is not mounted shows
						// the storage status instead of "empty folder".
						if (getLocation() == StorageLocation.MAINSTORAGE
								&& PathUtils.isRootFile(currentFile)
								&& !StorageUtils.isPrimaryMounted()) {
							mainMessage.setText(R.string.storage_not_available);
							subMessage.setText(StorageUtils.getPrimaryStatusMessage(getAppContext()));

						} else {
							mainMessage.setText(R.string.empty_folder);
							subMessage.setText("");
						}

                    } else {
                        showMessage(false);
                        // Folder details are loaded only when the location supports a metadata
                        // cache and the result has at least one folder.
                        if (hasDirectory(result)) {
                            thumbTask = new ThumbnailTask(result);
                            thumbTask.executeParallel();
                        }

                        // Category folders list local files; if any of them no longer exists, a
                        // full refresh runs so the category is rebuilt.
                        if (StorageLocation.isSpecialFile(currentFile)) {
                            for (FileEntry entry : result) {
								File localFile = ((CategoryFile) entry).getFileObject();
								if (!localFile.exists()) {
									refresh();
								}
							}
						}
					}

				} else {
					// null result
					showMessage(true);

					mainMessage.setText(R.string.loading_error);
					// Null results choose their sub-message by cause: no SD card, denied access, a
					// wrapped file error, a network location, or nothing.
					if (getLocation() == StorageLocation.SDCARD && currentPath == null) {
						subMessage.setText(R.string.no_sdcard);

					} else if (error instanceof PermissionDeniedException) {
						subMessage.setText(R.string.access_denied);

                    } else if (error instanceof WrappedFileException) {
                        subMessage.setText(R.string.file_corrupted);

                    } else if (StorageLocation.isNetworkProtocol(getLocation())) {
                        subMessage.setText(R.string.check_network);

                    } else {
						subMessage.setText("");
					}
				}

            } finally {
				// finally releases the hold even on the early return above.
				if (!released) {
					fileSystem.release();
					released = true;
					releaseReason = "onPost";
				} else {
					CrashReporter.getInstance().fatal().newError("SCANTASK RELEASE TWICE 1").detail((Object) releaseReason).send();
				}
			}


		}

        /**
         * A cancelled scan releases its hold here instead of in onPostExecute.
         */
        @Override
        protected void onCancelled() {
			if (!released) {
				fileSystem.release();
				released = true;
				releaseReason = "onCancel";
			} else {
				CrashReporter.getInstance().fatal().newError("SCANTASK RELEASE TWICE 2").detail((Object) releaseReason).send();
			}

		}

	}


	/**
	 * Reads the sort name for this location and mode and remembers it for reload. In analysis
	 * mode, size sorts become recursive size sorts, so folders sort by their content size.
	 */
	protected SortOrder createSortOrder(Context context) {
        sortOrder2 = ViewSettings.getSortType(getAppContext(), getLocation(), getLocationKey(), analysisMode);
		if (analysisMode) {
			if ("SizeUp".equals(sortOrder2)) {
				sortOrder2 = "RecursiveUp";
			} else if ("SizeDown".equals(sortOrder2)) {
				sortOrder2 = "RecursiveDown";
			}
		}
        return SortOrder.getByName(sortOrder2);
    }


	/**
	 * Loads details for each folder in the scanned list, rebinding visible rows as it goes. It
	 * holds the file system the same way ScanTask does.
	 */
	private class ThumbnailTask extends PriorityAsyncTask<Void, Integer, Boolean> {
		private String releaseReason;
		List<FileEntry> items;
		FileSystem fileSystem;
		private boolean released;

		public ThumbnailTask(List<FileEntry> items) {
			super(PriorityAsyncTask.Priority.LOW);
			// Works on its own copy, so later changes to the scan result list do not affect the
			// loop.
			this.items = new ArrayList<FileEntry>(items);
			fileSystem = getOperator();
			released = false;
		}

		@Override
		protected void onPreExecute() {
			fileSystem.acquire();
		}

		@Override
		protected Boolean doInBackground2(Void... param) {
			// Cancellation is checked before each entry, so a new scan stops the loop between
			// folders.
			for (int i=0; i<items.size(); i++) {
				if (isCancelled()) {
					return false;
				}
				FileEntry file = items.get(i);
				try {
					// Only folders are loaded; each one reports its index so that row can be
					// redrawn.
					if (file.isDirectory()) {
						fileSystem.loadFolderInfo(file);
						publishProgress(i);
					}
				} catch (PermissionDeniedException e) {
					e.printStackTrace();
				} catch (FileException e) {
					e.printStackTrace();
					// A permission error only skips that folder, while any other file error ends
					// the whole task with false.
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int position = values[0];
			FileEntry item = items.get(position);

            // The reported index is used only while the adapter still holds the very same object
            // at that position; any other case means the list was replaced.
            if (position >= adapter.getCount()) {
                return;
            }
            FileEntry currentItem = adapter.getItem(position);

            if (currentItem != item) {
                // list changed
                return;
            }
            // Turns the adapter position into a child index. For example, position 12 with the
            // first visible at 10 is child 2; a row off screen gives null.
            View view = activeView.getChildAt(position - activeView.getFirstVisiblePosition());
            if (view != null) {
                FileListAdapter2.ViewHolder holder = (FileListAdapter2.ViewHolder) view.getTag();
                // Rebinds only when the row's holder is still bound to this item's URI, because
                // recycled rows may show another entry.
                if (holder.getBoundPath() != null && holder.getBoundPath().equals(item.getUri())) {
                    holder.bind(item, position);
                }
            }
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The hold is released before the added check, so it is released even when the
			// fragment has gone.
			if (!released) {
				fileSystem.release();
				released = true;
				releaseReason = "onPost";
			} else {
				CrashReporter.getInstance().fatal().newError("SCANMORETASK RELEASE TWICE 1").detail((Object) releaseReason).send();
			}

            if (!isAdded() || isRemoving()) {
                return;
            }
			// On success the whole list is redrawn once more.
			if (success) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			if (!released) {
				fileSystem.release();
				released = true;
				releaseReason = "onCancel";
			} else {
				CrashReporter.getInstance().fatal().newError("SCANMORETASK RELEASE TWICE 2").detail((Object) releaseReason).send();
			}
		}
	}

	/**
	 * Local files are shared at once. Remote ones are prepared first and then shared through the
	 * entries for their local copies.
	 */
	private void shareMultiple(final List<FileEntry> files) {
		if (FileUtils.allLocalFiles(files)) {
			ShareIntents.shareMultiple(getActivity(), files);
			return;
		}

		Action ac = new Action() {
			@Override
			public void run2() {
				if (getActivity() != null) {
					ArrayList<FileEntry> fileInfoList = new ArrayList<FileEntry>();
					for (FileEntry entry : files) {
						File f = entry.getFileObject();
						FileSystem fs = FileSystemRegistry.getForFile(f);
						// Files whose local entry cannot be read are left out of the share instead
						// of stopping it.
						try {
							fileInfoList.add(fs.getEntry(f.getAbsolutePath()));
						} catch (FileException e) {
							e.printStackTrace();
						}
					}
					ShareIntents.shareMultiple(getActivity(), fileInfoList);
				}
			}
		};

		runWithConfirm(files, ac);
	}

	/**
	 * A null file does nothing. Local files are shared directly; remote ones are prepared first.
	 */
	private void shareOne(final FileEntry file) {
		if (file == null) {
			return;
		}
		if (FileUtils.isLocalFile(file)) {
			ShareIntents.share(getActivity(), file);
			return;
		}
		List<FileEntry> files = new ArrayList<FileEntry>();
		files.add(file);
		Action ac = new Action() {
			@Override
			public void run2() {
				if (getActivity() != null) {
					ShareIntents.share(getActivity(), file);
				}
			}
		};

		runWithConfirm(files, ac);
	}


	/**
	 * Shows the spinner and starts connecting, with this fragment as both callbacks;
	 * onConnectResult finishes the work.
	 */
	void startConnect() {
		if (!isConnected()) {
			setRefreshing(true);
			getOperator().connect(getActivity(), this, this);
		}
	}

	/**
	 * On success, a String result is taken as the path to open unless loadPath deferred a path,
	 * which restoreLocation then opens. On failure, a toast is shown and the location is left.
	 */
	void onConnectResult(boolean success, Object result, String s) {
		String part = null;
		if (success) {
			if (result != null && result instanceof String) {
				part = (String) result;
			}
			if (part != null && !pendingOpen) {
				openPath(part, 0, 0);
			} else {
				restoreLocation();
			}
			part = "success";
		} else {
			part = "failure";
			Toast.makeText(getActivity(), getString(R.string.connection_failed, s), Toast
					.LENGTH_LONG).show();
			exitLocation(true, "on_connect_result");
		}
		AnalyticsTracker.getInstance().eventBuilder("network", "remote")
				.putParam("loc", getLocation().getId())
				.putParam("result", part).send();
	}

	/**
	 * Delegates to the file system; local locations answer from their own implementation.
	 */
	boolean isConnected() {
		return getOperator().isConnected();
	}



	/**
	 * Used only to decide whether to start a ThumbnailTask after a scan.
	 */
	boolean hasDirectory(List<FileEntry> result) {
		if (!StorageLocation.supportsMetadataCache(getLocation())) {
			return false;
		}
		for (FileEntry entry : result) {
			if (entry.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onNetworkRefresh() {
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onResult(boolean ok, Object result) {
	}

	/**
	 * The id and key joined without a separator, so the same location with different keys gets
	 * different names.
	 */
	@Override
	public String getNetworkName() {
		return getLocation().getId() + getLocationKey();
	}


	/**
	 * Common cleanup after a selection ends: popups closed, bottom bar hidden, pull-to-refresh
	 * enabled again while the fragment is added.
	 */
	private void resetBottomMenu() {
		dismissMoreMenu();
		updateBottomMenu();
		if (isAdded()) {
			listRefresh.setEnabled(true);
			gridRefresh.setEnabled(true);
        }
	}

	/**
	 * Only primary storage changes analysisMode, releasing the analyzer when it is turned off.
	 * analysisFlag follows the request on every location.
	 */
	public void setAnalysisMode(boolean a) {
		if (StorageLocation.isPrimaryStorage(getLocation())) {
			if (analysisMode && !a) {
				StorageAnalyzer.getInstance(getLocation()).release();
			}
			analysisMode = a;
		}
		analysisFlag = a;
	}

	/**
	 * The path bar is updated only if the view already exists; otherwise onViewCreated passes the
	 * stored value.
	 */
	public void setParentLocation(StorageLocation loc) {
		parentLocation = loc;
		if (pathBar != null) {
			pathBar.setParentLocation(loc);
		}
	}

	/**
	 * For remote providers, a sort setting that differs from the one last scanned evicts this
	 * location's thumbnails first. At the root, visible rows also drop their bound entries so they
	 * bind again.
	 */
	@Override
	public void reload() {
		if (StorageLocation.isRemoteProvider(getLocation())) {
			String sort2 = ViewSettings.getSortType(getAppContext(), getLocation(), getLocationKey(), analysisMode);
			if (!sort2.equals(sortOrder2)) {
				thumbCache.evict(getLocation().getPreferenceKey());
				if (currentFile != null && PathUtils.isRootFile(currentFile)) {
					for (int i = 0; i < activeView.getChildCount(); i++) {
						FileListAdapter2.ViewHolder holder = (FileListAdapter2.ViewHolder) activeView.getChildAt(i).getTag();
						holder.clearBound();
					}
				}
			}
		}
		// Reloads through restoreLocation, which runs a pending path if one exists.
		restoreLocation();
	}

	/**
	 * True for locations whose deletes can go to a recycle bin; it selects the delete popup and
	 * the delete modes.
	 */
	protected abstract boolean isDeleteRecycleBin();


	/**
	 * Resolves a path string into an entry on this fragment's file system and opens it, or shows a
	 * not-found or load-error toast.
	 */
	private class OpenFileTask extends PriorityAsyncTask<String, Void, FileEntry> {
		/**
		 * Captured when the task is created, so the acquire and release in onPreExecute and
		 * onPostExecute use the same object.
		 */
		FileSystem operator = FileListFragment.this.getOperator();

		public OpenFileTask() {
			super(PriorityAsyncTask.Priority.HIGHER);
		}

		@Override
		protected FileEntry doInBackground2(String... params) {
			String path = params[0];
			try {
				// A FileException gives a null result, which shows the load-error toast.
				return operator.getEntry(path);
			} catch (FileException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			operator.acquire();
		}

		@Override
		protected void onPostExecute(FileEntry info) {
			operator.release();
			// A resolved but missing path reloads the current list and clears the adapter, so the
			// screen matches the storage again.
			if (info != null) {
				if (info.exists()) {
					openItem(info);
				} else {
					setRefreshing(false);
					Toast.makeText(getAppContext(), R.string.requested_file_not_found, Toast.LENGTH_LONG).show();
					reloadList(true);
				}
			} else {
				setRefreshing(false);
				Toast.makeText(getAppContext(), R.string.error_file_load, Toast.LENGTH_LONG).show();
			}

		}

		/**
		 * The release here goes through getOperator, which returns the fragment's current file
		 * system rather than the captured field.
		 */
		@Override
		protected void onCancelled() {
			getOperator().release();
		}
	}

	/**
	 * Work to run once runWithConfirm has prepared the files; it runs only on success.
	 */
	public interface Action {
		void run2();
	}
}
