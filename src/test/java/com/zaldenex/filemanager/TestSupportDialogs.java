package com.zaldenex.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;

import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.service.CommandService;
import com.zaldenex.filemanager.thumbnail.ThumbnailManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vkkarthiapp.filemanager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Drives a folder of main storage in MainActivity the way a user does: open it, tap the icons of
 * rows to select them, tap bottom-menu items, and find the dialog the app then shows.
 */
public final class TestSupportDialogs {

    private TestSupportDialogs() {
    }

    /** The app's CommandService, bound as Android binds it when a screen runs a file command. */
    public static void bindCommandService() {
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CommandService.class), service.onBind(null));
    }

    /** Opens the folder of main storage as a bookmark does, and waits until its entries show. */
    public static FileListFragment openFolder(MainActivity activity, final File dir) {
        activity.openBookmark(Bookmark.create(StorageLocation.MAINSTORAGE, 0, dir.getPath(), dir.getName(), true),
                "test", null, false);
        final FileListFragment fragment = (FileListFragment) TestSupportFragments.current(activity);
        awaitLoaded(fragment, dir);
        waitShown(fragment, dir.list().length);
        return fragment;
    }

    /** Waits until the fragment has loaded the folder: an empty one shows no entry to wait for. */
    public static void awaitLoaded(final FileListFragment fragment, final File dir) {
        try {
            final Field loaded = FileListFragment.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            if (!TestSupportFragments.waitFor(() -> dir.getAbsolutePath().equals(fragment.getTitlePath())
                    && loaded.getBoolean(fragment))) {
                throw new AssertionError("not loaded: " + dir + ", shows " + fragment.getTitlePath());
            }
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the fragment's list shows count entries. */
    public static void waitShown(final FileListFragment fragment, final int count) {
        if (!TestSupportFragments.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(fragment).getAdapter().getCount() == count;
            }
        })) {
            throw new AssertionError("shown: " + TestSupportFragments.names(list(fragment)));
        }
    }

    /** The list or grid the fragment shows. */
    public static AbsListView list(FileListFragment fragment) {
        View list = fragment.getView().findViewById(R.id.list);
        // The one whose refresh container is shown.
        boolean shown = ((View) list.getParent()).getVisibility() == View.VISIBLE;
        return (AbsListView) (shown ? list : fragment.getView().findViewById(R.id.grid));
    }

    /** Taps the icons of the named rows, which checks them and starts the selection mode. */
    public static void select(FileListFragment fragment, String... names) {
        AbsListView list = list(fragment);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (String name : names) {
            int position = TestSupportFragments.names(list).indexOf(name);
            if (position < 0) {
                throw new AssertionError(name + " not in " + TestSupportFragments.names(list));
            }
            list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.icon).performClick();
            TestSupportFragments.idle();
        }
    }

    /** Taps the item of the fragment's bottom menu. */
    public static void bottom(FileListFragment fragment, int id) {
        fragment.getView().findViewById(R.id.bottom_menu_layout).findViewById(id).performClick();
        TestSupportFragments.idle();
    }

    /** The dialog fragment shown under the tag, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        TestSupportFragments.idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The entry the list shows under the name. */
    public static FileEntry entry(FileListFragment fragment, String name) {
        AbsListView list = list(fragment);
        return (FileEntry) list.getAdapter().getItem(TestSupportFragments.names(list).indexOf(name));
    }

    /** The sorted names of the folder's files on disk. */
    public static String[] onDisk(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * The image loader of the thumbnails is process-wide and keeps the application it was first
     * made with; this drops it, as a fresh process starts without one.
     */
    public static void forgetImageLoader() throws Exception {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        for (String name : new String[] {"imageLoader", "displayOptions", "mountReceiver"}) {
            Field field = ThumbnailManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[] {"thumbWidth", "thumbHeight"}) {
            Field field = ThumbnailManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
    }
}
