package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.apps.AppFileProvider;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.core.TaskExecutors;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.service.CommandService;
import com.vkkarthiapp.filemanager.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Launches MainActivity as StartHost does, with main storage mounted, and waits for the app's
 * background work (real executors) by idling the main looper.
 */
public final class TestSupportFragments {

    private TestSupportFragments() {
    }

    private static ActivityController<MainActivity> controller;

    /**
     * The launcher activity, set up and settled, with the emulated main storage mounted and storage
     * access granted. Close it with closeMain() after the test, so its fragments release what the
     * app's singletons hold.
     */
    public static MainActivity launchMain() {
        return launchMain(true);
    }

    /** As launchMain(), with storage access granted or not (the user has not answered yet). */
    public static MainActivity launchMain(boolean storageGranted) {
        return launchMain(storageGranted, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** As launchMain(storageGranted), started by the intent (a notification's, a shortcut's). */
    public static MainActivity launchMain(boolean storageGranted, Intent intent) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        forgetProcessState(true);
        TestSupportDevice.startMediaStore();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The lifecycle of the activity launchMain() started, for a test that moves it. */
    public static ActivityController<MainActivity> mainController() {
        return controller;
    }

    public static void closeMain() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            idle();
        }
        forgetProcessState(false);
    }

    /**
     * Waits until the app's task pools and the loaders' pool are idle, so that no task of a test
     * ends in the next.
     */
    private static void awaitTasks() throws Exception {
        final List<ThreadPoolExecutor> pools = new ArrayList<ThreadPoolExecutor>();
        for (PriorityAsyncTask.Priority priority : PriorityAsyncTask.Priority.values()) {
            pools.add((ThreadPoolExecutor) TaskExecutors.getThreadPool(priority));
        }
        Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        pools.add((ThreadPoolExecutor) loaders.get(null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (ThreadPoolExecutor pool : pools) {
                    if (pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * The file systems, stores and app list the app keeps for its process hold the application
     * they were made with, and its storage analyses the files of the test that made them; each
     * test has its own, so they are dropped before and after it, once the tasks of the test before
     * have ended.
     */
    private static void forgetProcessState(boolean start) {
        try {
            awaitTasks();
            if (start) {
                TestSupportRemote.setUp();
            } else {
                TestSupportRemote.tearDown();
            }
            Field apps = AppFileProvider.class.getDeclaredField("instance");
            apps.setAccessible(true);
            apps.set(null, null);
            Field analyzers = StorageAnalyzer.class.getDeclaredField("instances");
            analyzers.setAccessible(true);
            ((Map<?, ?>) analyzers.get(null)).clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays Android's part in binding CommandService: a bind to it gets the service's own binder,
     * so the commands the screens start run in the real service.
     */
    public static void bindCommandService() {
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommandService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), CommandService.class), service.onBind(intent));
    }

    /** Idles the main looper with the clock moved on, so a throttled view takes the next click. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays the view out on a 1080 x 1920 screen, so its rows are bound. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Idles the main looper until the condition holds, for at most 10 s; returns whether it did.
     * A condition that throws (a file read while the work replaces it) is asked again, and its
     * last failure is thrown only when the time is up.
     */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 10000000000L;
        while (true) {
            idle();
            Exception failure = null;
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                failure = e;
            }
            if (System.nanoTime() > end) {
                if (failure != null) {
                    throw new AssertionError(failure);
                }
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The item of the options menu that the activity's action bar shows. */
    public static MenuItem menuItem(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        idle();
        Toolbar toolbar = (Toolbar) find(activity.getWindow().getDecorView(), Toolbar.class);
        return toolbar.getMenu().findItem(id);
    }

    /** The first view of the type under view, depth first, or null. */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text view under view showing exactly this text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The location fragment on top of MainActivity's fragment container. */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A fresh, empty folder under main storage's root. */
    public static File mainStorageFolder(String name) {
        File dir = new File(StorageLocation.MAINSTORAGE.getRootPath(), name);
        deleteTree(dir);
        dir.mkdirs();
        return dir;
    }

    /** A zip file whose entries hold their own names; names ending in "/" are folders. */
    public static File zip(File file, String... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : entries) {
            out.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                out.write(name.getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** What a pull on the swipe-refresh layout does: its refresh listener runs. */
    public static void pull(SwipeRefreshLayout layout) {
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The names a file list fragment shows, in order: those of its list or its grid, whichever is
     * not gone.
     */
    public static List<String> shown(Fragment fragment) {
        View listLayout = fragment.getView().findViewById(R.id.listview_swipe_refresh_layout);
        int id = listLayout.getVisibility() != View.GONE ? R.id.list : R.id.grid;
        return names((AbsListView) fragment.getView().findViewById(id));
    }

    /** Waits until the fragment shows exactly these names, and asserts it. */
    public static void awaitNames(final Fragment fragment, String... names) {
        awaitEquals(Arrays.asList(names), new Callable<List<String>>() {
            public List<String> call() {
                return shown(fragment);
            }
        });
    }

    /**
     * Waits until the value is the expected one (a background load sets it), and asserts it. The
     * value is asked anew each time, e.g. the texts of a row.
     */
    public static <T> void awaitEquals(final T expected, final Callable<T> value) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return expected.equals(value.call());
            }
        });
        try {
            assertEquals(expected, value.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the file exists (gone false) or is gone (gone true), and asserts it. */
    public static void awaitFile(final File file, final boolean gone) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return file.exists() != gone;
            }
        });
        assertEquals(file + (gone ? " gone" : " exists"), !gone, file.exists());
    }

    /** The names of the entries an adapter view shows, in order. */
    public static List<String> names(AbsListView view) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((FileEntry) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
