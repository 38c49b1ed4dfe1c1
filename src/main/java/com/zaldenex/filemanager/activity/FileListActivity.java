package com.zaldenex.filemanager.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.backup.CommandTask;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.dialog.StorageGuideDialog;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.widget.BottomMenu;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;

/**
 * Hosts location fragments (ClipboardFragment) in R.id.fragment_container, one above the other on
 * the back stack, each under a tag that names it, and the paste bar below them. It also gets the
 * SD card and USB document trees that writing there needs.
 */
public class FileListActivity extends BaseActivity implements ProgressHost {

    /**
     * Activity request code of the document tree picker.
     */
    private static final int REQUEST_DOCUMENT_TREE = 42;

    private BottomMenu bottomMenu;

    private boolean visible;

    /**
     * The location the document tree picker was opened for. It is kept across recreation, because
     * the picker's result can arrive in a new instance.
     */
    private StorageLocation accessLocation;

    /**
     * Tags of fragments whose close came after the state was saved; they close on the next resume.
     */
    private final ArrayList<String> pendingCloses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());

        visible = true;
        // The paste bar keeps its two items for the activity's whole life; the fragments only set
        // their listeners and show or hide the bar.
        bottomMenu = new BottomMenu(this, findViewById(R.id.bottom_menu_layout));
        bottomMenu.addDefaultItems();

        if (savedInstanceState != null) {
            accessLocation = (StorageLocation) savedInstanceState.getSerializable("ACCESS_LOCATION");
        }
    }

    /**
     * The fragment area, and under it the paste bar: bottom_menu_layout holding
     * bottom_menu_container, as BottomMenu expects.
     */
    private View createContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setId(R.id.bottom_menu_layout);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0xFF263238);
        bar.setVisibility(View.GONE);

        LinearLayout items = new LinearLayout(this);
        items.setId(R.id.bottom_menu_container);
        items.setOrientation(LinearLayout.HORIZONTAL);
        bar.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 56)));

        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void onStart() {
        visible = true;
        super.onStart();
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        FragmentManager fm = getSupportFragmentManager();
        for (String tag : pendingCloses) {
            fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        pendingCloses.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        visible = false;
        super.onSaveInstanceState(outState);
        outState.putSerializable("ACCESS_LOCATION", accessLocation);
    }

    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }

    /**
     * True from onStart, onActivityResult or onResume until onSaveInstanceState or onStop, that is
     * while dialogs can be shown.
     */
    public boolean isActive() {
        return visible;
    }

    /**
     * The file commands started here show their progress and conflict dialogs on this screen.
     */
    public FragmentActivity asOwner() {
        return this;
    }

    /**
     * The running tasks are listed by FileProgressActivity; this screen shows only their dialogs.
     */
    public void updateItem(CommandTask task, int id, boolean isStreaming) {
    }

    public void refreshList() {
    }

    public BottomMenu getBottomMenu() {
        return bottomMenu;
    }

    /**
     * The topmost location fragment, the one on screen; null before the first one is added.
     */
    protected ClipboardFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof ClipboardFragment) {
            return (ClipboardFragment) fragment;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The fragment first ends its own selection, search or history; then the location closes.
        ClipboardFragment current = getCurrentFragment();
        if (current != null && current.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Closes the location on screen and shows the one below it, which reloads when reloadMain is
     * set. The first location closes the activity.
     */
    public void finishFragment(boolean reloadMain, String from) {
        ClipboardFragment current = getCurrentFragment();
        if (current == null || getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        if (closeFragment(current.getTag()) && reloadMain) {
            ClipboardFragment main = getCurrentFragment();
            if (main != null) {
                main.reload();
            }
        }
    }

    /**
     * Pops the fragment under tag with every fragment above it. After the state was saved this
     * cannot be done, so it is done on the next resume and false is returned.
     */
    protected boolean closeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            pendingCloses.add(tag);
            return false;
        }
        return fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Asks for write access to the SD card or USB volume. The guide explains which folder to pick
     * and, for errorCause 1 to 3, why it is asked (1 a sub folder was picked, 2 another volume was
     * picked, 3 an operation needs it); its OK opens the picker. With direct set the picker opens
     * at once. Nothing is shown while the activity is in the background.
     */
    public void requestStorageAccess(int errorCause, StorageLocation location, boolean direct) {
        if (direct) {
            requestStorageAccess(location);
            return;
        }
        if (!isActive()) {
            return;
        }
        StorageGuideDialog dialog = new StorageGuideDialog();
        Bundle args = new Bundle();
        args.putInt("ERROR_CAUSE", errorCause);
        args.putSerializable("LOCATION", location);
        dialog.setArguments(args);
        AppUtils.showFragment(getSupportFragmentManager(), dialog, "storage_guide", true);
    }

    /**
     * Opens the system picker of document trees; the picked tree is checked and stored in
     * onActivityResult.
     */
    public void requestStorageAccess(StorageLocation location) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        accessLocation = location;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQUEST_DOCUMENT_TREE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so the flag is set before the return is handled.
        visible = true;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCUMENT_TREE) {
            StorageLocation location = accessLocation;
            accessLocation = null;
            if (location != null && resultCode == RESULT_OK && data != null && data.getData() != null) {
                onDocumentTreePicked(location, data.getData());
            }
        }
    }

    /**
     * A tree of another volume shows the guide again with cause 2, a sub folder of the right
     * volume with cause 1. The root of the volume is kept with a persistable grant, and the
     * location on screen reloads.
     */
    private void onDocumentTreePicked(StorageLocation location, Uri treeUri) {
        if (!LocalFileHelper.isValidTreeUri(this, location, treeUri)) {
            requestStorageAccess(2, location, false);
            return;
        }
        if (!LocalFileHelper.matchesRootUri(this, location, treeUri)) {
            requestStorageAccess(1, location, false);
            return;
        }
        getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        LocalFileHelper.setSecondaryRootUri(this, location, treeUri);

        ClipboardFragment current = getCurrentFragment();
        if (current != null) {
            current.reload();
        }
    }
}
