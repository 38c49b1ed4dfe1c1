/*
 * Browses the contents of an archive file as a file list. onAttach resolves the archive from the
 * "path" argument, and getOperator opens the archive file system on first use and keeps it until
 * onDestroy releases it, with a toast if the archive was modified. The extract actions go to
 * chooseDestination: extract-all passes a null path list, and the bottom-menu extract passes the
 * selected entries plus all of their descendants. Whether the archive file is writable decides if
 * the cut, delete and rename groups stay enabled and if paste is allowed.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.ArchiveEntry;
import com.zaldenex.filemanager.local.ArchiveFileSystem;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.LocalFileInfo;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 압축된 파일들을 보여주는 Fragment
 */
public class ArchiveFragment extends FileListFragment {

    /**
     * Set once in onAttach and then read by the menu, location-key, title and operator methods.
     */
    private LocalFileInfo archive;

    /**
     * Open archive file system, created by getOperator and released and cleared in onDestroy.
     */
    private FileSystem operator2;

    /**
     * Taken from the "is_temp_file" argument (false when absent) and passed on to prepareArchive.
     */
    private boolean tempFile;

    private View bottomMenuLayout;

    /**
     * Filled by collectExtractPaths, so it must be assigned a new list before the recursion
     * starts.
     */
    private List<String> extractPaths;

    /**
     * Resolves the archive from the "path" argument before super.onAttach(activity) runs, because the
     * rest of this class reads archive without null checks.
     */
    @Override
    public void onAttach(Activity activity) {
        String path = getArguments().getString("path");
        tempFile = getArguments().getBoolean("is_temp_file", false);
        try {
            archive = (LocalFileInfo) FileSystemRegistry.getForPath(path).getEntry(path);
        } catch (FileException e) {
        }
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomMenuLayout = view.findViewById(R.id.bottom_menu_layout);
        pathBar.setIsArchiveFile(true);
    }

    /**
     * Closes the archive file system once and clears the field, so a later getOperator call
     * reopens it. The "updated" toast is shown only while getActivity() is non-null.
     */
    @Override
    public void onDestroy() {
        if (operator2 != null) {
            // The helper is cast to ArchiveFileSystem to ask whether the archive was changed while
            // open.
            boolean updated = ((ArchiveFileSystem) operator2.getHelper()).isModified();
            if (updated && getActivity() != null) {
                String msg = getString(R.string.dialog_title_zip_update, new Object[]{archive.getName()});
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
            operator2.release();
            operator2 = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_archive, menu);
        setupSearchMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
         super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After the break, super.onOptionsItemSelected still runs for every item, including
        // extract-all, and its result is returned.
        switch (item.getItemId()) {
        case R.id.menu_extract_all:
            AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", "extract_all").putParam("loc", getLocation().getId()).send();
            // A null path list is passed for extract-all, while the bottom-menu extract passes
            // explicit entry paths.
            chooseDestination(archive.getPath(), null);
            break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void updateBottomMenuForSingle(FileEntry entry) {
        // Clearing first means the nothing-selected branch leaves the more-menu empty.
        getMoreMenu().getMenu().clear();
        if (entry == null) {
            // 아무것도 선택하지 않았을 때

        } else {
            // 값이 선택된 상태

            if (archive.canWrite() == false) {
                // On a read-only archive, cut, delete and rename are all disabled before the
                // more-menu is built.
                initState();
            } else {
                // Only rename is enabled here; the cut and delete groups keep whatever state they
                // already had.
                bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, true);
            }
            getMoreMenu().inflate(R.menu.more_archive_single); 

            if (entry.isDirectory()) { // 폴더인 경우
                getMoreMenu().getMenu().findItem(R.id.menu_share).setVisible(false);
            } else {
                getMoreMenu().getMenu().findItem(R.id.menu_share).setVisible(true);
            }

        }
    }

    @Override
    protected void updateBottomMenuForFiles(List<FileEntry> entries) {
        
        // With several entries, rename is always disabled; a read-only archive also disables cut
        // and delete.
        if (archive.canWrite() == false) {
            initState();
        } else {
            bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, false);
        }

        getMoreMenu().getMenu().clear();
        getMoreMenu().inflate(R.menu.more_archive_multi); 

    }


    /**
     * Only disables groups and never re-enables them, so callers that want them enabled must do so
     * themselves.
     */
    private void initState() {
        bottomMenu.setGroupEnabled(R.id.bottom_menu_cut, false);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_delete, false);
        bottomMenu.setGroupEnabled(R.id.bottom_menu_rename, false);
    }

    @Override
    protected boolean dispatchMenuAction(int actionId, List<FileEntry> entries, boolean isMoreMenu) {
        boolean result = true;

        switch (actionId) {
        
        case R.id.menu_extract:
            AnalyticsTracker.getInstance().eventBuilder("menu_bottom", "extract").putParam("loc", getLocation().getId()).send();
            // A new list per action keeps earlier selections from accumulating.
            extractPaths = new ArrayList<String>();
            // Selecting folder "a" that holds "a/b.txt" yields ["a", "a/b.txt"]; selecting both
            // gives "a/b.txt" twice, since duplicates are not filtered.
            for (FileEntry entry : entries) {
                collectExtractPaths((ArchiveEntry) entry);
            }
            
            chooseDestination(archive.getPath(), extractPaths);
            // The action mode is finished once the destination chooser has been started.
            finishActionMode();
            break;
        default:
            result = super.dispatchMenuAction(actionId, entries, isMoreMenu);
        }
        
        return result;
    }

    /**
     * Adds paths in depth-first pre-order, so a parent comes before its children; null entries and
     * null child lists are skipped.
     */
    private void collectExtractPaths(ArchiveEntry entry) {
        if (entry != null) {
            extractPaths.add(entry.getPath());
            final List<ArchiveEntry> children = entry.getChildren();
            if (children != null) {
                for (FileEntry child : children) {
                    collectExtractPaths((ArchiveEntry) child);
                }
            }
        }
    }

    @Override
    protected boolean shouldRecordHistory() {
        // Browsing inside an archive is not recorded in history.
        return false;
    }

    @Override
    public boolean canPaste() {
        // Paste into the archive is allowed only when the archive file itself can be written.
        return archive.canWrite();
    }

    @Override
    protected boolean isDeleteRecycleBin() {
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.ARCHIVE_VIEWER;
    }

    /**
     * The key is the path's String.hashCode, so equal paths give equal keys, and different paths
     * can collide.
     */
    public static int openItem(FileEntry entry) {
        return entry.getPath().hashCode();
    }

    @Override
    public int getLocationKey() {
        // This key is also the one passed to prepareArchive in getOperator.
        return openItem(archive);
    }

    /**
     * Opens the archive lazily and keeps it until onDestroy() closes it. On IOException, the toast is
     * chosen from the exception message, only unrecognised errors are reported, and the fragment
     * then finishes itself, so callers may get null back.
     */
    @Override
    public FileSystem getOperator() {

        if (operator2 == null) {
            try {
                operator2 = FileSystemRegistry.prepareArchive(getLocation(), getLocationKey(), archive, tempFile);
                // acquire is paired with the release call in onDestroy.
                operator2.acquire();
            } catch (IOException e) {
                e.printStackTrace();
                // A message starting with "archive is not a ZIP archive" gives the damaged toast;
                // one containing "ENOENT" gives not-found; any other message, or a null one, is
                // reported.
                if (e.getMessage() != null && e.getMessage().startsWith("archive is not a ZIP archive")) {
                    Toast.makeText(getActivity(), R.string.archive_is_damaged, Toast.LENGTH_LONG).show();
                } else if (e.getMessage() != null && e.getMessage().contains("ENOENT")) {
                    Toast.makeText(getActivity(), R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                } else {
                    // The extra joins the exception's simple class name, its message and the
                    // archive's detail text with colons.
                    CrashReporter.getInstance().report("ARCHIVE LOADING").setExtra(e.getClass().getSimpleName() + ":" + e.getMessage() + ":" +  archive.getDetailText()).send();
                    Toast.makeText(getActivity(), R.string.loading_error, Toast.LENGTH_LONG).show();
                }
                // operator2 stays null after a failure, so this call returns null and the next
                // call tries again.
                exitLocation(true, "archive_get_operator");
            }
        }

        return operator2;
    }


    @Override
    protected String getRootTitle() {
        return archive.getName();
    }


    @Override
    public void onResult(boolean success, Object data) {
    }


    @Override
    public void onConnecting() {
    }

}
