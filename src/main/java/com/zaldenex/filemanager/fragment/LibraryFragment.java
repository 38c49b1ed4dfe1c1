/*
 * Shows one media library (audio, video, images or documents), picked by the "location" argument,
 * as a file list. initState maps that category to a public external-storage directory, creates it
 * if needed and returns its path. createNewItem primes the shared TargetPreparer with that path
 * and a listener, then opens a name dialog. The dialog's validator either lists an entry that
 * already exists or stores the name and runs the prepared command. When the command reports back,
 * the listener rebuilds the new path from the name saved in onFinished and adds the entry to the
 * cached root list. Pasting is limited to plain files whose extension fits the category.
 */
package com.zaldenex.filemanager.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zaldenex.filemanager.AnalyticsTracker;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.CopyPreparer;
import com.zaldenex.filemanager.backup.Command.CommandListener;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.backup.TargetPreparer;
import com.zaldenex.filemanager.util.AppUtils;
import com.zaldenex.filemanager.dialog.NewFileNameDialog;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileTypes;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.cache.FileListCache;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

public class LibraryFragment extends FileListFragment {

    StorageLocation location;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTwoDepth(true);
    }

    @Override
    public void onResult(boolean changed, Object hint) {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    protected void updateBottomMenuForSingle(FileEntry f) {
        super.updateBottomMenuForSingle(f);
        // super builds the single-item menu first, so these calls override its visibility.
        // Compress and extract are hidden rather than removed.
        getMoreMenu().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getMoreMenu().getMenu().findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inf) {
        // Only list_library and the search item are set up here. The base class's options menu is
        // not inflated.
        inf.inflate(R.menu.list_library, m);
        setupSearchMenu(m);
    }

    @Override
    public void onPrepareOptionsMenu(Menu m) {
        super.onPrepareOptionsMenu(m);
        MenuItem item = m.findItem(R.id.menu_new_folder);
        if (item != null) {
            // New folder is offered only while the current entry is a library root by
            // PathUtils.isRootFile. Deeper levels and a null current entry hide it.
            if (getCurrentFile() != null && PathUtils.isRootFile(getCurrentFile())) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * Returns the absolute path of the category's directory. For example, AUDIO resolves to the
     * public Music directory and VIDEO to Movies.
     */
    String initState() {
        File initialDir;
        if (getLocation() == StorageLocation.AUDIO) {
            initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else if (getLocation() == StorageLocation.VIDEO) {
            initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else if (getLocation() == StorageLocation.IMAGE) {
            initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (getLocation() == StorageLocation.DOCUMENT) {
            // Without a platform documents directory, a "Documents" folder under the external
            // storage root is used instead.
            if (!AppUtils.supportsDocumentsDirectory()) {
                initialDir = new File(Environment.getExternalStorageDirectory(), "Documents");
            } else {
                initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }
        } else {
            // Any other location falls back to the storage root and reports its key, so the caller
            // still gets a usable path.
            initialDir = Environment.getExternalStorageDirectory();
            CrashReporter.getInstance().event("UNKNOWN LIBRARY LOCATION!!!!!!").attach((Object) getLocation().getKey()).report();
        }
        // The path is returned whether or not mkdirs created the directory.
        if (!initialDir.exists()) {
            initialDir.mkdirs();
        }
        return initialDir.getAbsolutePath();
    }


    /**
     * Prefers the current entry when it is a root. Otherwise it looks up the location's root path
     * through the operator. A FileException is reported and leaves the result null.
     */
    private FileEntry getLibraryRoot() {
        FileEntry root = null;
        if (getCurrentFile() != null && PathUtils.isRootFile(getCurrentFile())) {
            root = getCurrentFile();
        } else {
            try {
                root = getOperator().getEntry(getLocation().getRootPath());
            } catch (FileException e) {
                CrashReporter.getInstance().event("GET LIBRARY ROOT FAILED").report();
            }
        }
        return root;
    }

    // Adds the file to the cached library list; true if it was not listed yet
    private boolean openItem(FileEntry file) {
        FileEntry root = getLibraryRoot();
        // The cache is keyed by the root entry. With no cached list, nothing is added and false is
        // returned.
        List<FileEntry> list = FileListCache.getInstance().getList(root);
        boolean existing = false;

        if (list != null) {
            for (FileEntry f : list) {
                // Entries count as duplicates by equal path strings, not by identity.
                if (f.getPath().equals(file.getPath())) {
                    existing = true;
                    break;
                }
            }
            if (!existing) {
                // The cached list is copied and then replaced, not changed in place.
                List<FileEntry> newList = new ArrayList<>(list);
                newList.add(file);
                FileListCache.getInstance().putList(root, newList);
                return true;
            }
        }
        return false;
    }


    @Override
    protected void createNewItem(boolean isDirectory) {
        // Only folder creation is supported here; false fails the assertion.
        Assert.assertTrue(isDirectory);
        // Carries the chosen name between callbacks. onResult reads what onFinished stored, so it
        // depends on onFinished running first.
        final AtomicReference<String> nameRef = new AtomicReference<>();
        // initState also ensures the directory exists before the command targets it.
        final String libraryPath = initState();
        // The listener is registered before the dialog opens. The validator later sets the name
        // and executes the same singleton command.
        TargetPreparer.getInstance().prepare(getOperator(), libraryPath, isDirectory, new CommandListener() {
            @Override
            public void onFinished() {
                nameRef.set(TargetPreparer.getInstance().getName());
            }

            @Override
            public void onResult(CommandResult result, String path, String action, ArrayList<String> args) {
                String newFilePath = PathUtils.joinPath(libraryPath, nameRef.get());
                FileEntry entry = null;
                try {
                    entry = getOperator().getEntry(newFilePath);
                } catch (FileException e) {
                }
                // If the created entry is newly added to the cached list, the result message is
                // suppressed. A failed lookup, a missing entry or an already listed path all fall
                // through to showCommandResult.
                if (entry != null && entry.exists()) {
                    boolean added = openItem(entry);
                    refreshList();
                    if (added) return;
                }
                showCommandResult(result, path, action, args);
            }
        });
        
        // Must follow prepare, because the validator builds paths from TargetPreparer.getPath().
        showNewItemDialog(isDirectory);
    }

    @Override
    protected void showNewItemDialog(boolean isDirectory) {
        AnalyticsTracker.getInstance().eventBuilder("menu_actionbar", isDirectory ? "new_folder" : "new_file")
                .putParam("loc", getLocation().getKey()).send();
        NewFileNameDialog dialog = new NewFileNameDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isDirectory", isDirectory);
        dialog.setArguments(bundle);
        dialog.setValidator(new NewFileNameDialog.NameValidator() {
            @Override
            public boolean validate(String filename) {
                // An empty name fails the assertion rather than returning false.
                Assert.assertTrue(!TextUtils.isEmpty(filename));

                String newFilePath = PathUtils.joinPath(TargetPreparer.getInstance().getPath(), filename);

                // A name already present in the adapter is rejected, but only while a title path
                // is set.
                if (getTitlePath() != null && adapter.containsName(newFilePath)) {
                    return false;
                }

                FileEntry file = null;
                try {
                    file = getOperator().getEntry(newFilePath);
                } catch (FileException e) {

                }
                
                // An entry already on disk is not recreated. It is added to the cached list and
                // the dialog is accepted without running the command.
                if (file != null && file.exists()) {
                    openItem(file);
                    refreshList();
                    return true;
                }

                // The name must be stored before executeCommand, since the command reads it from
                // the same singleton.
                TargetPreparer.getInstance().setName(filename);

                LibraryFragment.this.executeCommand(TargetPreparer.getInstance(), false);
                return true;
            }
        });

        showFragment(dialog, "createFileName", true);
    }


    @Override
    protected boolean isDeleteRecycleBin() {
        return true;
    }

    @Override
    public StorageLocation getLocation() {
        // Read once from the arguments bundle and cached. This requires the fragment to have been
        // given arguments.
        if (location == null) {
            Bundle args = getArguments();
            location = (StorageLocation) args.getSerializable("location");
        }
        return location;
    }

    @Override
    protected String getRootTitle() {
        return getString(getLocation().getNameResId());
    }


    @Override
    public boolean canPaste() {
        // Pasting is refused with no current entry, and also at the library's root title path.
        if (getCurrentFile() == null || (getTitlePath() != null && getTitlePath().equals(getLocation().getRootPath()))) {
            return false;
        }
        List<FileEntry> nodes = CopyPreparer.getInstance().getNodes();
        if (nodes != null) {
            for (FileEntry n : nodes) {
                // One directory, or one file whose extension is outside this location's category,
                // refuses the whole paste.
                if (n.isDirectory() || !FileTypes.isExtensionInCategory(PathUtils.getExtension(n.getName()), FileTypes.getCategoryName(getLocation()))) {
                    return false;
                }
            }
            return true;
        }
        // Nothing copied (null nodes) means no paste.
        return false;
    }

}
