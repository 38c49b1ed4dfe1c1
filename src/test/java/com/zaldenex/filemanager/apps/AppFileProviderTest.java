package com.zaldenex.filemanager.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The apps location: installed apps from the package manager (all, or the user's own), their
 * order by name, size or date, their icons as thumbnails, and the app folders of a storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFileProviderTest {

    /**
     * Robolectric's application: its cache dir holds the fake APK files and its package manager is
     * the one being shadowed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so a list loaded and cached by one test never answers
     * for the next.
     */
    @Before
    @After
    public void forgetTheLoadedList() {
        ReflectionHelpers.setStaticField(AppFileProvider.class, "instance", null);
    }

    /**
     * Registers a package whose APK is a real file of `size` bytes; the size orderings asserted
     * below follow these lengths.
     */
    private void install(String packageName, String label, int flags, long updated, long size) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        RandomAccessFile file = new RandomAccessFile(apk, "rw");
        // setLength alone gives the file its length without writing any content.
        file.setLength(size);
        file.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel gives the app its label without any string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Keeps only labels of packages under `prefix`, in list order, so packages the test did not
     * install stay out of the comparisons.
     */
    private static List<String> labels(List<ApkItem> items, String prefix) {
        List<String> labels = new ArrayList<String>();
        for (ApkItem item : items) {
            if (item.getPackageName().startsWith(prefix)) {
                labels.add(item.getLabel());
            }
        }
        return labels;
    }

    @Test
    public void installedAppsAreListedAllOrTheUsersOwnInEachOrder() throws Exception {
        // Three apps: Notes is a user app (time 3000, 3000 bytes), Camera a plain system app
        // (1000, 5000), Maps an updated system app (2000, 1000).
        install("com.example.notes", "Notes", 0, 3000, 3000);
        install("com.example.camera", "Camera", ApplicationInfo.FLAG_SYSTEM, 1000, 5000);
        install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 2000, 1000);
        AppFileProvider provider = AppFileProvider.getInstance(app);
        // Nothing is loaded yet, so the provider reports it needs an update; the first getApps
        // call loads the list and clears that.
        assertTrue(provider.needsUpdate());

        List<ApkItem> all = provider.getApps("APPS_ALL");
        assertFalse(provider.needsUpdate());
        assertTrue(provider.isLoaded("APPS_ALL"));
        Collections.sort(all, ApkItem.comparatorFor("NameUp"));
        assertEquals(java.util.Arrays.asList("Camera", "Maps", "Notes"), labels(all, "com.example."));
        // An updated system app counts as the user's.
        List<ApkItem> own = provider.getApps("APPS_DOWNLOADED");
        Collections.sort(own, ApkItem.comparatorFor("NameDown"));
        assertEquals(java.util.Arrays.asList("Notes", "Maps"), labels(own, "com.example."));

        // By size, descending: Camera 5000, Notes 3000, Maps 1000; SizeUp is the reverse.
        Collections.sort(all, ApkItem.comparatorFor("SizeDown"));
        assertEquals(java.util.Arrays.asList("Camera", "Notes", "Maps"), labels(all, "com.example."));
        Collections.sort(all, ApkItem.comparatorFor("SizeUp"));
        assertEquals(java.util.Arrays.asList("Maps", "Notes", "Camera"), labels(all, "com.example."));
        // By update time, descending: Notes 3000, Maps 2000, Camera 1000.
        Collections.sort(all, ApkItem.comparatorFor("DateDown"));
        assertEquals(java.util.Arrays.asList("Notes", "Maps", "Camera"), labels(all, "com.example."));
        Collections.sort(all, ApkItem.comparatorFor("DateUp"));
        assertEquals(java.util.Arrays.asList("Camera", "Maps", "Notes"), labels(all, "com.example."));
        // There is no comparator for "TypeUp": the lookup returns null.
        assertNull(ApkItem.comparatorFor("TypeUp"));

        // The sum runs over every item in `own`, not just the com.example ones, because
        // getTotalSize covers the whole list.
        long ownSize = 0;
        for (ApkItem item : own) {
            ownSize += item.getSize();
        }
        // The boolean picks the list: false counts the user's own apps, true counts all of them.
        assertEquals(own.size(), provider.getAppCount(false));
        assertEquals(all.size(), provider.getAppCount(true));
        assertEquals(ownSize, provider.getTotalSize(false));
    }

    @Test
    public void appIconsAreServedAsThumbnails() throws Exception {
        install("com.example.notes", "Notes", 0, 3000, 10);
        // Gives Notes a plain color drawable as its icon, so there is an icon for the provider to
        // serve.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes",
                new android.graphics.drawable.ColorDrawable(0xff336699));
        AppFileProvider provider = AppFileProvider.getInstance(app);
        ApkItem notes = provider.findByPackage("com.example.notes");
        assertEquals("Notes", notes.getLabel());
        String thumbnail = provider.getThumbnailUri(notes);
        assertEquals("apps://app/com.example.notes", thumbnail);
        InputStream icon = provider.openStream(Uri.parse(thumbnail));
        assertNotNull(icon);
        // At least one byte shows the stream carries icon data.
        assertTrue(icon.read() >= 0);
        icon.close();
        // A URI naming a package that is not installed must raise FileNotFoundException rather
        // than return a stream.
        try {
            provider.openStream(Uri.parse("apps://app/com.example.gone"));
            throw new AssertionError("an icon for an app that is not installed");
        } catch (FileNotFoundException expected) {
            // not installed
        }
        assertNull(provider.findByPackage("com.example.gone"));
    }

    @Test
    public void appCacheFoldersAndTheirPackages() {
        // Only a "cache" folder directly under /Android/data/<package> at the root of the path
        // counts; the package folder itself, other subfolders, deeper paths and a nested
        // Android/data all do not.
        assertTrue(AppFileProvider.isArchiveFolder("/Android/data/com.example.notes/cache"));
        assertFalse(AppFileProvider.isArchiveFolder("/Android/data/com.example.notes"));
        assertFalse(AppFileProvider.isArchiveFolder("/Android/data/com.example.notes/files"));
        assertFalse(AppFileProvider.isArchiveFolder("/Android/data/com.example.notes/cache/img"));
        assertFalse(AppFileProvider.isArchiveFolder("/Download/Android/data/x/cache"));
        // The package is taken from both the package folder and its cache folder; a path outside
        // /Android/data gives null.
        assertEquals("com.example.notes", AppFileProvider.getPackageName("/Android/data/com.example.notes/cache"));
        assertEquals("com.example.notes", AppFileProvider.getPackageName("/Android/data/com.example.notes"));
        assertNull(AppFileProvider.getPackageName("/DCIM/Camera"));
    }
}
