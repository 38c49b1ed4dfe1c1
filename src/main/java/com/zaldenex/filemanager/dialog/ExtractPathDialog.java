/*
 * Lets the user browse to a folder and choose it as the destination for extraction. The dialog
 * opens on a short list of local bookmarks. Tapping one switches to that location's FileSystem and
 * resolves its root path with ResolvePathTask, which hands the entry to loadDirectory.
 * ListDirectoryTask then lists, filters and sorts the folder's entries and fills the list. The up
 * button walks to the parent the same way or, at a root, returns to the bookmarks; the positive
 * button is enabled only for a listed folder backed by a writable File and passes currentDirectory
 * to the DirectorySelectListener.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.ViewSettings;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.FileUtils;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.zaldenex.filemanager.local.SortOrder;
import com.zaldenex.filemanager.cache.LocalManager;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtractPathDialog extends BaseDialogFragment implements
        AdapterView.OnItemClickListener {

    private RelativeLayout currentPathLayout;

    private TextView currentPathText;

    private ImageButton upButton;

    private TextView emptyText;

    private ProgressBar loadingBar;

    /**
     * Supplied through setListener and called with currentDirectory when the extract button is
     * pressed.
     */
    private DirectorySelectListener directorySelectListener;

    private ListView directoryList;

    /**
     * Backing list shared with directoryAdapter. ListDirectoryTask replaces its contents, and
     * setLocation clears it when returning to the bookmarks.
     */
    private List<FileEntry> directoryEntries;

    /**
     * Latest path lookup, kept so that a new lookup or onDestroy can cancel it.
     */
    private ResolvePathTask resolveTask;

    private BookmarkAdapter bookmarkAdapter;

    private List<Bookmark> bookmarks;

    private DirectoryAdapter directoryAdapter;

    /**
     * Folder whose contents are on screen; null while the bookmarks are shown.
     */
    private FileEntry currentDirectory;

    /**
     * LOCAL here marks the bookmark view rather than a browsable file system; setLocation clears
     * currentFileSystem for it.
     */
    private StorageLocation currentLocation;

    private FileSystem currentFileSystem;

    /**
     * Together with currentLocation, this selects the FileSystem from FileSystemRegistry and the
     * show-hidden setting used when listing.
     */
    private int currentLocationKey;

    /**
     * Latest listing job, kept so it can be cancelled.
     */
    private ListDirectoryTask listTask;

    @Override
    public void onSetup() {
        super.onSetup();
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_choose_extract_path, null);

        currentPathLayout = (RelativeLayout)v.findViewById(R.id.dialog_choose_extract_path_rl_current_path);
        directoryList = (ListView) v.findViewById(R.id.dialog_choose_extract_path_lv_directory);
        upButton = (ImageButton)v.findViewById(R.id.dialog_choose_extract_path_ib_up);
        currentPathText = (TextView)v.findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        emptyText = (TextView)v.findViewById(R.id.dialog_choose_extract_path_tv_empty);
        loadingBar = (ProgressBar)v.findViewById(R.id.dialog_choose_extract_path_pb_loading);

        // Starts on the bookmark view; onStart applies this through setLocation once the dialog is
        // shown.
        currentLocation = StorageLocation.LOCAL;
        currentLocationKey = 0;
        directoryEntries = new ArrayList<>();
        directoryAdapter = new DirectoryAdapter(getActivity(), directoryEntries);
        // One click listener serves both adapters, and onItemClick tells them apart by
        // currentLocation.
        directoryList.setOnItemClickListener(this);

        // The path bar is hidden because the dialog opens on the bookmarks.
        currentPathLayout.setVisibility(View.GONE);

        bookmarks = loadBookmarks();

        bookmarkAdapter = new BookmarkAdapter(getActivity(), bookmarks);


        ab.setPositiveButton(R.string.dialog_button_extract_here, new SingleClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // The button can only be pressed after updateExtractButton enabled it, which
                // happens only for a listed folder whose File is writable.
                directorySelectListener.onDirectorySelected(currentDirectory);
                dismissAllowingStateLoss();
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Three cases send the user back to the bookmarks: nothing listed yet, a location
                // without a root path, or the listed folder already being the root. Otherwise the
                // parent path is looked up and then listed.
                if (currentDirectory == null || currentLocation.getRootPath() == null || currentLocation.getRootPath().equals(currentDirectory.getPath())) {
                    setLocation(StorageLocation.LOCAL, 0);
                    // A bookmark list is not an extraction target, so the button is disabled.
                    updateExtractButton(null);
                } else {
                    resolvePath(currentDirectory.getParentPath());
                }
            }
        });

        ab.setNegativeButton(android.R.string.cancel, null);
        ab.setView(v);
        ab.setTitle(R.string.dialog_title_choose_extract_path);
        Dialog d = ab.create();
        return d;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, which is why its positive button can be looked up after
        // this call. The stored location is then re-applied and the extract button disabled.
        super.onStart();
        if (getDialog() != null) {
            setLocation(currentLocation, currentLocationKey);
            updateExtractButton(null);
        }
    }

    private void resolvePath(String path) {
        if (path != null) {
            // Any running lookup is cancelled first, so only the latest request stays live.
            if (resolveTask != null && !resolveTask.isCancelled()) {

                resolveTask.cancel();
            }
            resolveTask = new ResolvePathTask(currentFileSystem, path);
            resolveTask.executeSerially();
        }
    }

    private void loadDirectory(FileEntry dir) {
        // Entries that are not directories are ignored, so tapping a file in the list does
        // nothing.
        if (dir.isDirectory()) {
            if (listTask != null && !listTask.isCancelled()) {
                listTask.cancel();
            }
            showLoading();
            listTask = new ListDirectoryTask(currentFileSystem, dir);
            listTask.executeSerially();
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    public void setListener(DirectorySelectListener listener) {
        directorySelectListener = listener;
    }

    private void setLocation(StorageLocation location, int key) {
        currentLocation = location;
        currentLocationKey = key;
        // For the bookmark view, the file system is dropped, the path bar is hidden and cleared,
        // and stale entries are removed. The list is shown instead of the empty message.
        if (location == StorageLocation.LOCAL) {
            currentFileSystem = null;
            directoryList.setAdapter(bookmarkAdapter);
            currentPathLayout.setVisibility(View.GONE);
            currentPathText.setText("");
            directoryEntries.clear();
            setEmptyVisible(false);
        } else {
            // Registry lookup keyed by location and key; the list itself is filled later by the
            // resolve and list tasks.
            currentFileSystem = FileSystemRegistry.getOrCreate(location, key);
            directoryList.setAdapter(directoryAdapter);
            currentPathLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button is disabled for null, for an entry without a File, or for a File whose canWrite()
     * returns false, and enabled otherwise. Before the dialog exists nothing changes.
     */
    private void updateExtractButton(LocalFileInfo parent) {
        if (getDialog() != null) {
            if (parent == null) {
                ((android.support.v7.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            } else {
                File file = parent.getFile();
                if (file == null || !file.canWrite()) {
                    ((android.support.v7.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    ((android.support.v7.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

        }
    }

    /**
     * Swaps the list and the empty message so that exactly one of them is visible.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            directoryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            directoryList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Stops outstanding background jobs when the fragment is destroyed.
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }
        if (resolveTask != null && !resolveTask.isCancelled()) {
            resolveTask.cancel();
        }
        super.onDestroy();
    }

    public static interface DirectorySelectListener {
        public void onDirectorySelected(FileEntry entry);
    }

    /**
     * Lists one directory off the main thread. onPreExecute acquires the file system, and both
     * onPostExecute and onCancelled release it, so the acquire is balanced on either ending.
     */
    private class ListDirectoryTask extends PriorityAsyncTask<Void, Void, List<FileEntry>> {

        /**
         * Last listing failure; onPostExecute checks its type to choose the toast message.
         */
        private FileException error;

        private FileEntry directory;
        private FileSystem fileSystem;

        public ListDirectoryTask(FileSystem fileSystem, FileEntry dir) {
            super(Priority.HIGHER);
            this.directory = dir;
            this.fileSystem = fileSystem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileSystem.acquire();
        }

        @Override
        protected List<FileEntry> doInBackground2(Void... params) {

            List<FileEntry> list = null;

            try {
                // If the user went back to the bookmarks before this ran, nothing is listed and
                // null is returned.
                if (currentLocation != StorageLocation.LOCAL && directory != null) {
                    list = fileSystem.listFiles(directory);

                    // Applies the location's show-hidden setting, then sorts by the order named
                    // "NameUp".
                    list = FileUtils.filterFiles(list, null, ViewSettings.isShowHidden(getActivity(), currentLocation, currentLocationKey, false), true);
                    list = FileUtils.sortFiles(list, SortOrder.getByName("NameUp"));
                }
            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                error = e;
            } catch (FileException e) {
                e.printStackTrace();
                error = e;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileEntry> result) {
            fileSystem.release();
            // A switch back to the bookmarks while loading wins: the result is dropped and the
            // bookmarks are shown.
            if (currentLocation == StorageLocation.LOCAL) {
                currentDirectory = null;
                directoryList.setAdapter(bookmarkAdapter);
            } else {
                // Set even when listing failed, so the up button still works from the directory
                // that was asked for.
                currentDirectory = directory;
                if (result != null) {
                    directoryEntries.clear();
                    directoryEntries.addAll(result);
                    directoryAdapter.notifyDataSetChanged();
                    // Scrolls back to the top for the newly listed folder.
                    directoryList.setSelectionAfterHeaderView();
                    currentPathText.setText(currentDirectory.getPath());
                    if (directoryEntries.size() > 0) {
                        setEmptyVisible(false);
                    } else {
                        setEmptyVisible(true);
                    }

                } else {
                    setEmptyVisible(true);
                    // Failure toasts appear only for remote providers. An access error gets its
                    // own message, and any other failure is reported as a network problem.
                    if (StorageLocation.isRemoteProvider(currentLocation)) {
                        if (error instanceof PermissionDeniedException) {
                            Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // Re-evaluates the extract button for the folder just listed.
            updateExtractButton((LocalFileInfo) currentDirectory);
            hideLoading();
        }

        @Override
        protected void onCancelled(List<FileEntry> result) {
            fileSystem.release();
        }
    }

    private class DirectoryAdapter extends ArrayAdapter<FileEntry> {

        private Context context;

        public DirectoryAdapter(Context context, List<FileEntry> directory) {
            super(context, 0, directory);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FileEntry file = getItem(position);
            DirectoryViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false
                        );
                holder = new DirectoryViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (DirectoryViewHolder) convertView.getTag();
            }

            holder.bind(file);
            return convertView;
        }

        /**
         * Holds one row's views, and lastPath remembers the file id last bound to that row.
         */
        class DirectoryViewHolder {

            private ImageView icon;

            private TextView pathText;

            private String lastPath;

            public DirectoryViewHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                pathText = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(FileEntry file) {
                if (file == null) {
                    return;
                }
                // The same id as last time means the row already shows this entry, so the icon and
                // name are not reset. For example, a refresh that leaves an entry on the same
                // recycled row does no rebinding.
                if (lastPath != null && lastPath.equals(file.getFileId())) {
                    return;
                }

                lastPath = file.getFileId();
                icon.setImageDrawable(file.getListIcon());
                pathText.setText(file.getName());
                setDimmed(icon, file.isHidden());
            }

            private void setDimmed(ImageView imageView, boolean dimmed) {
                // Hidden entries are drawn at half opacity (0.5); all others are drawn fully
                // opaque (1).
                float alpha = dimmed == true ? 0.5f : 1f;
                imageView.setAlpha(alpha);
            }
        }
    }

    /**
     * Turns a path into a FileEntry off the main thread and passes it to loadDirectory if found. A
     * FileException leaves the entry null, and then nothing is loaded. The file system is acquired
     * and released the same way as in ListDirectoryTask.
     */
    private class ResolvePathTask extends PriorityAsyncTask<Void, Void, FileEntry> {

        FileSystem fileSystem;

        private String path;

        public ResolvePathTask(FileSystem fileSystem, String path) {
            super(Priority.HIGHER);
            this.fileSystem = fileSystem;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileSystem.acquire();
        }

        @Override
        protected FileEntry doInBackground2(Void... params) {
            FileEntry entry = null;
            try {
                entry = fileSystem.getEntry(path);
            } catch (FileException e) {

            }
            return entry;
        }

        @Override
        protected void onPostExecute(FileEntry entry) {
            fileSystem.release();
            if (entry != null) {
                loadDirectory(entry);
            }
        }

        @Override
        protected void onCancelled(FileEntry entry) {
            fileSystem.release();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In the bookmark view the position indexes bookmarks. The location is switched first so
        // that resolvePath uses that location's file system, and only then is its root path
        // resolved.
        if (currentLocation == StorageLocation.LOCAL) {
            StorageLocation location = bookmarkAdapter.getItem(position).getLocation();
            setLocation(location, bookmarkAdapter.getItem(position).getLocationKey());
            resolvePath(location.getRootPath());
        } else {
            // Inside a folder the position indexes its entries, and loadDirectory ignores entries
            // that are files.
            loadDirectory(directoryAdapter.getItem(position));
        }
    }

    /**
     * Main storage and Download are always added. The SD card is added between them only when
     * LocalManager, freshly refreshed, reports secondary storage, so the list holds two or three
     * bookmarks.
     */
    private List<Bookmark> loadBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
        bookmarks.add(Bookmark.create(getActivity(), StorageLocation.MAINSTORAGE));
        LocalManager.getInstance().refresh();
        if (LocalManager.getInstance().isSecondaryAvailable()) {
            bookmarks.add(Bookmark.create(getActivity(), StorageLocation.SDCARD));
        }
        bookmarks.add(Bookmark.create(getActivity(), StorageLocation.DOWNLOAD));

        return bookmarks;
    }

    /**
     * Uses the same row layout as DirectoryAdapter but shows the bookmark's path and its
     * location's small icon.
     */
    private class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        private Context context;

        public BookmarkAdapter(Context context, List<Bookmark> directory) {
            super(context, 0, directory);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Bookmark bkm = getItem(position);
            BookmarkViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false
                );
                holder = new BookmarkViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (BookmarkViewHolder) convertView.getTag();
            }

            holder.bind(bkm);
            return convertView;
        }

        class BookmarkViewHolder {

            private ImageView icon;

            private TextView pathText;

            public BookmarkViewHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                pathText = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(Bookmark bkm) {
                if (bkm == null) {
                    return;
                }

                icon.setImageResource(bkm.getLocation().getSmallIconResId());
                pathText.setText(bkm.getPath());
            }
        }
    }
}
