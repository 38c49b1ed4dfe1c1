/*
 * Catalogues every place the file manager can open: local storages, media libraries, network and
 * cloud services, tools, storage analysis views and menu entries. Each constant bundles an id,
 * string and icon resources, the fragment class that shows it, the provider class that lists its
 * files, a root path, a lookup key, a parent grouping, three flags and a default sort order.
 * Static lists group constants into categories that the is* predicates query by membership. For
 * MAINSTORAGE and SDCARD, the name, icons, root path and mount state are read live from
 * LocalManager rather than taken only from stored fields. The root path is the only mutable state,
 * and because enum constants are process-wide singletons, every caller sees it.
 */
package com.zaldenex.filemanager;

import android.content.Context;
import android.os.Environment;

import com.zaldenex.filemanager.fragment.AppCacheHandler;
import com.zaldenex.filemanager.fragment.AppTabsFragment;
import com.zaldenex.filemanager.fragment.ArchiveFragment;
import com.zaldenex.filemanager.fragment.BookmarkGridFragment;
import com.zaldenex.filemanager.fragment.BoxFragment;
import com.zaldenex.filemanager.fragment.ClipboardFragment;
import com.zaldenex.filemanager.fragment.CloudLocationFragment;
import com.zaldenex.filemanager.fragment.DesktopFragment;
import com.zaldenex.filemanager.fragment.DropboxFragment;
import com.zaldenex.filemanager.fragment.FtpFragment;
import com.zaldenex.filemanager.fragment.GoogleDriveFragment;
import com.zaldenex.filemanager.fragment.LargeFilesFragment;
import com.zaldenex.filemanager.fragment.LargeFoldersFragment;
import com.zaldenex.filemanager.fragment.LibraryFragment;
import com.zaldenex.filemanager.fragment.NewFilesFragment;
import com.zaldenex.filemanager.fragment.OneDriveFragment;
import com.zaldenex.filemanager.fragment.RecycleBinFragment;
import com.zaldenex.filemanager.fragment.RemoteListFragment;
import com.zaldenex.filemanager.fragment.RemoteTrashFragment;
import com.zaldenex.filemanager.fragment.ServerFragment;
import com.zaldenex.filemanager.fragment.SftpFragment;
import com.zaldenex.filemanager.fragment.SmbFragment;
import com.zaldenex.filemanager.fragment.StorageAnalysisHandler;
import com.zaldenex.filemanager.fragment.StorageFragment;
import com.zaldenex.filemanager.fragment.UsbFragment;
import com.zaldenex.filemanager.fragment.WebDavHandler;
import com.zaldenex.filemanager.fragment.YandexHandler;
import com.zaldenex.filemanager.local.AbstractRemoteFileProvider;
import com.zaldenex.filemanager.local.AppFileHelper;
import com.zaldenex.filemanager.local.ArchiveFileSystem;
import com.zaldenex.filemanager.local.BoxFileHelper;
import com.zaldenex.filemanager.local.CacheFileHelper;
import com.zaldenex.filemanager.local.CategoryFile;
import com.zaldenex.filemanager.local.CloudAccounts;
import com.zaldenex.filemanager.local.DriveUtils;
import com.zaldenex.filemanager.local.DropboxCache;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileLocation;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.LibraryFileHelper;
import com.zaldenex.filemanager.local.LocalFileHelper;
import com.zaldenex.filemanager.local.LocalFileSystem;
import com.zaldenex.filemanager.local.ManagedFileHelper;
import com.zaldenex.filemanager.local.RecycleBinFileSystem;
import com.zaldenex.filemanager.local.RootStorage;
import com.zaldenex.filemanager.local.SftpFileSystem;
import com.zaldenex.filemanager.local.SmbFileSystem;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.local.UsbProvider;
import com.zaldenex.filemanager.local.WebDavFileSystem;
import com.socialnmobile.commons.reporter.Reporter;
import com.vkkarthiapp.filemanager.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum StorageLocation {
    /**
     * Arguments follow the constructor's order: id, name string, small icon, large icon, fragment
     * class, provider class, root path, key, parent, home shortcut, editable, show in toolbar,
     * sort order.
     */
    HOME("home", R.string.location_home, R.drawable.icon_home, R.drawable.icon_home, DesktopFragment.class, null, null, null, null, true, false, false, null),
    /**
     * LOCAL has no fragment, provider or key and serves as the parent of the six local constants
     * that follow. All six use the key "local", and only MAINSTORAGE and SDCARD set showInToolbar.
     * MAINSTORAGE and SDCARD start with a null root path that getRootPath fills from LocalManager.
     * DOWNLOAD's path is computed once, when the enum class initializes.
     */
    LOCAL("local", R.string.location_local, R.drawable.icon_local_storage_s, R.drawable.icon_local_storage, null, null, null, null, null, false, false, false, null),
    // Main Storage
    MAINSTORAGE("main", R.string.location_mainstorage, R.drawable.icon_main_storage_s,
            R.drawable.icon_main_storage, StorageFragment.class,
            LocalFileHelper.class, null, "local", LOCAL, false, true, true, "NameUp"),
    // SD Card
    SDCARD("sdcard", R.string.location_sdcard, R.drawable.icon_sd_s, R.drawable.icon_sd, StorageFragment.class,
            LocalFileHelper.class, null, "local", LOCAL, false, true, true, "NameUp"),
    // Downloads
    DOWNLOAD("download", R.string.location_download, R.drawable.icon_folder_download_s, R.drawable.icon_folder_download, StorageFragment.class,
            LocalFileHelper.class, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "local", LOCAL, false, true, false, "DateDown"),
    // File System Root
    SYSTEM("system", R.string.location_system, R.drawable.icon_system_s, R.drawable.icon_system, StorageFragment.class,
            LocalFileHelper.class, "/", "local", LOCAL, false, true, false, "NameUp"),
    /**
     * USBMOUNT and USBVOLUME share name and icons and start with a null root path. getRootPath
     * only refreshes MAINSTORAGE and SDCARD, so these two stay null until setRootPath is called.
     */
    USBMOUNT("usbmount", R.string.location_usbstorage, R.drawable.icon_usb_storage_s, R.drawable.icon_usb_storage, StorageFragment.class,
            LocalFileHelper.class, null, "local", LOCAL, false, true, false, "NameUp"),
    USBVOLUME("usbvolume", R.string.location_usbstorage, R.drawable.icon_usb_storage_s, R.drawable.icon_usb_storage, StorageFragment.class,
            LocalFileHelper.class, null, "local", LOCAL, false, true, false, "NameUp"),
    /**
     * LIBRARY has no fragment or provider and is the parent of the five library constants below,
     * each rooted at "/".
     */
    LIBRARY("library", R.string.location_library, R.drawable.icon_library_s, R.drawable.icon_library, null, null, null, null, null, false, false, false, null),
    //IMAGE
    IMAGE("image", R.string.location_images, R.drawable.icon_folder_image_s, R.drawable.icon_folder_image, LibraryFragment.class,
            LibraryFileHelper.class, "/", "image", LIBRARY, false, true, false, "DateDown"),
    AUDIO("audio", R.string.location_music, R.drawable.icon_folder_music_s, R.drawable.icon_folder_music, LibraryFragment.class,
            LibraryFileHelper.class, "/", "audio", LIBRARY, false, true, false, "DateDown"),
    VIDEO("video", R.string.location_video, R.drawable.icon_folder_video_s, R.drawable.icon_folder_video, LibraryFragment.class,
            LibraryFileHelper.class, "/", "video", LIBRARY, false, true, false, "DateDown"),
    /**
     * DOCUMENT and ARCHIVE use the key "local" rather than their own, so fromKey can never return
     * them; IMAGE, AUDIO and VIDEO have distinct keys.
     */
    DOCUMENT("document", R.string.location_document, R.drawable.icon_folder_document_s, R.drawable.icon_folder_document, LibraryFragment.class,
            LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),
    ARCHIVE("archive", R.string.location_archive, R.drawable.icon_folder_archive_s, R.drawable.icon_folder_archive, LibraryFragment.class,
            LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),
    /**
     * FAVORITE has a null key, so fromKey skips it, and getPreferenceKey would yield "dir_null"
     * for it.
     */
    FAVORITE("favorite", R.string.location_favorite, R.drawable.icon_folder_favorite_s, R.drawable.icon_folder_favorite, null, null, null,
            null, null, false, false, false, "NameUp"),
    /**
     * NEW_FILES has no parent but is a home shortcut, so isAvailableFor accepts it for any file.
     */
    NEW_FILES("new_files", R.string.location_new_files, R.drawable.icon_folder_recent_s, R.drawable.icon_folder_recent, NewFilesFragment.class,
            LocalFileSystem.class, "/", "new_files", null, true, false, false, "TypeUp"),
    /**
     * REMOTE is the grouping parent of the four network protocols below and has no provider of its
     * own.
     */
    REMOTE("remote", R.string.location_remote, R.drawable.icon_folder_network_s, R.drawable.icon_folder_network, RemoteListFragment.class,
            null, null, null, null, false, false, false, null),

    /**
     * FTP, SFTP and SMB use upper-case ids while their keys are lower case. fromId compares
     * case-sensitively, so fromId("ftp") returns null, whereas fromKey("ftp") returns FTP.
     */
    FTP("FTP", R.string.location_ftp, R.drawable.icon_folder_ftp_s, R.drawable.icon_folder_ftp, FtpFragment.class, FileLocation.class,
            "/", "ftp", REMOTE, true, true, false, "NameUp"),
    SFTP("SFTP", R.string.location_sftp, R.drawable.icon_folder_sftp_s, R.drawable.icon_folder_sftp, SftpFragment.class, SftpFileSystem.class,
            "/", "sftp", REMOTE, true, true, false, "NameUp"),
    SMB("SMB", R.string.location_lan, R.drawable.icon_folder_lan_s, R.drawable.icon_folder_lan, SmbFragment.class,
            SmbFileSystem.class, "/", "smb", REMOTE, true, true, false, "NameUp"),
    WEBDAV("webdav", R.string.location_webdav, R.drawable.icon_folder_webdav_s, R.drawable.icon_folder_webdav, WebDavHandler.class,
            WebDavFileSystem.class, "/", "webdav", REMOTE, true, true, false, "NameUp"),
    // Cloud
    CLOUD("cloud", R.string.location_cloud, R.drawable.icon_folder_cloud_s, R.drawable.icon_folder_cloud, CloudLocationFragment.class,
            null, null, null, null, false, false, false, null),
    /**
     * The cloud services pass the same drawable for both icon sizes and have CLOUD as parent; all
     * five are home shortcuts.
     */
    DROPBOX("dropbox", R.string.location_dropbox, R.drawable.dropbox_icon, R.drawable.dropbox_icon, DropboxFragment.class,
            DropboxCache.class, "/", "dropbox", CLOUD, true, true, false, "NameUp"),
    GOOGLEDRIVE("googledrive", R.string.location_googledrive, R.drawable.drive_icon, R.drawable.drive_icon, GoogleDriveFragment.class,
            DriveUtils.class, "/", "googledrive", CLOUD, true, true, false, "NameUp"),
    ONEDRIVE("onedrive", R.string.location_onedrive, R.drawable.onedrive_icon, R.drawable.onedrive_icon, OneDriveFragment.class,
            CloudAccounts.class, "/", "onedrive", CLOUD, true, true, false, "NameUp"),
    /**
     * YANDEX's id "yandexdisk" differs from its key "yandex", so fromId and fromKey take different
     * strings for it.
     */
    YANDEX("yandexdisk", R.string.location_yandex, R.drawable.yandex_icon, R.drawable.yandex_icon, YandexHandler.class,
            RootStorage.class, "/", "yandex", CLOUD, true, true, false, "NameUp"),
    BOX("box", R.string.location_box, R.drawable.box_icon, R.drawable.box_icon, BoxFragment.class,
            BoxFileHelper.class, "/", "box", CLOUD, true, true, false, "NameUp"),

    /**
     * APP has the key "apps" and is editable, yet has no provider class or root path.
     */
    APP("app", R.string.location_app, R.drawable.icon_folder_apps_s, R.drawable.icon_folder_apps, AppTabsFragment.class,
            null, null, "apps", null, false, true, false, "NameUp"),
    /**
     * TOOL and SERVER have no key, so fromKey never returns them; SERVER is grouped under TOOL
     * only through its parent field.
     */
    TOOL("tools", R.string.location_tool, R.drawable.icon_folder_tool_s, R.drawable.icon_folder_tool, BookmarkGridFragment.class, null, null, null, null, false, false, false, null),
    SERVER("server", R.string.location_server, R.drawable.icon_server_s, R.drawable.icon_server, ServerFragment.class, null, null, null, TOOL, false, false, false, null),

    // archive viewer
    ARCHIVE_VIEWER("archiveviewer", R.string.location_archive_viewer, R.drawable.icon_file_archive_s, R.drawable.icon_file_archive, ArchiveFragment.class, ArchiveFileSystem.class, "/", "archiveviewer", null, false, false, false, "NameUp"),

    /**
     * These three menu-style entries carry only an id, a name and an icon; every other field is
     * null or false.
     */
    ADD_REMOTE("add_remote", R.string.menu_add_remote, R.drawable.ic_input_add, R.drawable.ic_input_add, null, null, null, null, null, false, false, false, null),
    ADD_CLOUD("add_cloud", R.string.menu_add_cloud, R.drawable.ic_input_add, R.drawable.ic_input_add, null, null, null, null, null, false, false, false, null),
    DEBUG("debug", R.string.debug, R.drawable.icon_debug, R.drawable.icon_debug, null, null, null, null, null, false, false, false, null),
    /**
     * USBSTORAGE has its own provider and no parent, and it is not in rootStorages, so
     * isStorageRoot and isStorageAnalysis are both false for it, unlike USBMOUNT and USBVOLUME.
     */
    USBSTORAGE("usb", R.string.location_usbstorage, R.drawable.icon_usb_storage_s, R.drawable.icon_usb_storage, UsbFragment.class, UsbProvider.class, "/", "usb", null, false, true, false, "NameUp"),
    STORAGE_ANALYSIS("storage_analysis", R.string.location_analysis, R.drawable.icon_analysis_s, R.drawable.icon_analysis, StorageAnalysisHandler.class, null, null, null, null, false, false, false, null),
    /**
     * The three analysis children pass 0 as the small icon, so getSmallIconResId returns 0 for
     * them. Their STORAGE_ANALYSIS parent is what makes isStorageAnalysis true.
     */
    LARGE_FILES("large_files", R.string.large_files, 0, R.drawable.icon_analysis_s, LargeFilesFragment.class, CacheFileHelper.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    LARGE_FOLDERS("large_folders", R.string.large_folders, 0, R.drawable.icon_analysis_s, LargeFoldersFragment.class, ManagedFileHelper.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    APP_CACHES("app_cache", R.string.app_caches, 0, R.drawable.icon_analysis_s, AppCacheHandler.class, AppFileHelper.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    /**
     * RECYCLE_BIN has no parent, so isStorageAnalysis is false for it even though
     * analysisLocations lists it.
     */
    RECYCLE_BIN("recycle_bin", R.string.recycle_bin, 0, R.drawable.icon_recycle_bin_s, RemoteTrashFragment.class, RecycleBinFileSystem.class, "/", "recyclebin", null, false, false, false, "DateDown"),
    // Non Storage Analysis
    RECYCLE_BIN_CARD("reycle_bin_card", R.string.recycle_bin, R.drawable.icon_recycle_bin_s, R.drawable.icon_recycle_bin, RecycleBinFragment.class, null, null, null, null, false, false, false, null),
    /**
     * LAST carries no resources, classes or key. It stays out of fromKey's map, and getNameResId
     * returns 0 for it.
     */
    LAST("", 0, 0, 0, null, null, null, null, null, false, false, false, null);


    private final String id;
    private final int nameResId;
    private final int smallIconResId;
    private final int iconResId;
    /**
     * rootPath is the only field changed after construction, by setRootPath and by getRootPath's
     * refresh.
     */
    private String rootPath;
    private StorageLocation parent;
    private boolean homeShortcut;
    private boolean editable;
    private String key;
    private String sortOrder;
    /**
     * Holds the fragment class passed as the constructor's fifth argument; getStorageClass returns
     * it unchanged.
     */
    private Class<? extends ClipboardFragment> storageClass;
    private Class<? extends AbstractRemoteFileProvider> providerClass;
    private boolean showInToolbar;

    /**
     * The four network protocols plus the five cloud services. isRemoteProvider and
     * supportsMetadataCache read it.
     */
    static final List<StorageLocation> remoteProviders = Arrays.asList(FTP,
            SFTP,
            SMB,
            WEBDAV,
            DROPBOX,
            GOOGLEDRIVE,
            ONEDRIVE,
            YANDEX,
            BOX
    );

    /**
     * Subset of remoteProviders without the cloud services, read by isNetworkProtocol.
     */
    static final List<StorageLocation> networkProviders = Arrays.asList(
            FTP,
            SFTP,
            SMB,
            WEBDAV
    );

    static final List<StorageLocation> libraryLocations = Arrays.asList(
            IMAGE,
            VIDEO,
            AUDIO,
            DOCUMENT,
            ARCHIVE
    );

    /**
     * Only these six count as storage roots; USBSTORAGE is deliberately absent, as is LOCAL
     * itself.
     */
    static final List<StorageLocation> rootStorages = Arrays.asList(
            MAINSTORAGE,
            SDCARD,
            DOWNLOAD,
            SYSTEM,
            USBMOUNT,
            USBVOLUME
    );

    /**
     * Excludes SYSTEM and the USB entries even though they share MAINSTORAGE's fragment and
     * provider.
     */
    static final List<StorageLocation> browsableLocations = Arrays.asList(
            MAINSTORAGE,
            SDCARD,
            DOWNLOAD,
            NEW_FILES,
            IMAGE,
            VIDEO,
            AUDIO,
            DOCUMENT,
            ARCHIVE
    );

    /**
     * Mixes the REMOTE and CLOUD groupings with STORAGE_ANALYSIS, its children and both recycle
     * bin entries; getAnalysisLocations returns this list in this order.
     */
    static final List<StorageLocation> analysisLocations = Arrays.asList(
            REMOTE,
            CLOUD,
            STORAGE_ANALYSIS,
            LARGE_FILES,
            LARGE_FOLDERS,
            APP_CACHES,
            RECYCLE_BIN_CARD,
            RECYCLE_BIN
    );

    public static boolean isPrimaryStorage(StorageLocation location) {
        return location == MAINSTORAGE
                || location == SDCARD;
    }

    /**
     * Compares the parent only, so STORAGE_ANALYSIS itself returns false, and a null location
     * throws NullPointerException.
     */
    public static boolean isStorageAnalysis(StorageLocation location) {
        return location.getParent() == STORAGE_ANALYSIS;
    }

    /**
     * contains() on these lists returns false for null, because none of them holds a null element.
     */
    public static boolean isRemoteProvider(StorageLocation location) {
        return remoteProviders.contains(location);
    }

    public static boolean isNetworkProtocol(StorageLocation location) {
        return networkProviders.contains(location);
    }

    public static boolean isStorageRoot(StorageLocation location) {
        return rootStorages.contains(location);
    }

    public static boolean isLibrary(StorageLocation location) {
        return libraryLocations.contains(location);
    }

    public static boolean isLocalBrowsable(StorageLocation location) {
        return browsableLocations.contains(location);
    }

    /**
     * Union of storage roots, libraries and five single constants. For example, SYSTEM is true
     * through rootStorages, while USBSTORAGE and RECYCLE_BIN_CARD are false.
     */
    public static boolean isVirtualLocation(StorageLocation location) {
        return isStorageRoot(location) || isLibrary(location) || location == NEW_FILES
                || location == LARGE_FILES || location == LARGE_FOLDERS
                || location == RECYCLE_BIN || location == APP_CACHES;
    }

    /**
     * Returns the shared static list itself. Arrays.asList lists reject add and remove, and set
     * would change the list for every caller.
     */
    public static List<StorageLocation> getLibraryLocations() {
        return libraryLocations;
    }

    public static List<StorageLocation> getAnalysisLocations() {
        return analysisLocations;
    }

    /**
     * Built lazily on the first fromKey call; the method is synchronized, so only one thread
     * builds it.
     */
    static HashMap<String, StorageLocation> keyMap = null;
    /**
     * Maps both the plain key and its "dir_" preference key to the constant. When keys collide,
     * the constant later in declaration order wins.
     */
    public static synchronized StorageLocation fromKey(String key) {
        if (keyMap == null) {
            keyMap = new HashMap<>();
            for (StorageLocation sl : values()) {
                if (sl.getKey() != null) {
                    keyMap.put(sl.getKey(), sl);
                    keyMap.put(sl.getPreferenceKey(), sl);
                }
            }
            // In the loop, "local" ends up mapped to APP_CACHES, the last constant with that key.
            // This line and the next force both "local" and "dir_local" to resolve to SYSTEM
            // instead.
            keyMap.put("local", SYSTEM);
            keyMap.put(SYSTEM.getPreferenceKey(), SYSTEM);
        }
        return keyMap.get(key);
    }

    /**
     * Narrower than isLibrary: DOCUMENT and ARCHIVE are excluded.
     */
    public static boolean isMediaLibrary(StorageLocation sl) {
        return sl == IMAGE || sl == VIDEO || sl == AUDIO;
    }

    /**
     * Linear scan of all constants with a case-sensitive equals. A null or unknown id returns null
     * instead of throwing.
     */
    public static StorageLocation fromId(String id) {
        for (StorageLocation sl : StorageLocation.values()) {
            if (sl.getId().equals(id)) {
                return sl;
            }
        }
        return null;
    }


    /**
     * Prefers the title from the location's StorageProvider item for the given type. With no
     * provider it falls back to the name resource, which for SDCARD depends on mount state.
     */
    public static String getDisplayName(Context context, StorageLocation sl, int type) {
        StorageProvider sp = StorageProvider.getProvider(context, sl);
        if (sp != null) {
            return sp.getItemInfo(type).getTitle();
        } else {
            return context.getString(sl.getNameResId());
        }
    }

    /**
     * Only the five cloud services are handled, each through its provider singleton's item info
     * path for the given type; every other location returns null.
     */
    public static String getAccountName(Context context, StorageLocation sl, int type) {
        if (sl == StorageLocation.DROPBOX) {
            return DropboxCache.getInstance(context).getItemInfo(type).getPath();
        } else if (sl == StorageLocation.GOOGLEDRIVE) {
            return DriveUtils.getInstance(context).getItemInfo(type).getPath();
        } else if (sl == StorageLocation.ONEDRIVE) {
            return CloudAccounts.getInstance(context).getItemInfo(type).getPath();
        } else if (sl == StorageLocation.YANDEX) {
            return RootStorage.getInstance(context).getItemInfo(type).getPath();
        } else if (sl == StorageLocation.BOX) {
            return BoxFileHelper.getInstance(context).getItemInfo(type).getPath();
        }
        return null;
    }

    /**
     * Home-shortcut constants are available for any file; library constants only when the file is
     * a root file. For example, IMAGE qualifies only for a root file, while FTP always qualifies.
     */
    public static boolean isAvailableFor(StorageLocation location, FileEntry file) {
        return location.isHomeShortcut()
                || (PathUtils.isRootFile(file) && isLibrary(location));
    }

    /**
     * A file is special only when it is a CategoryFile and also a root file; any other FileEntry
     * returns false before the path check.
     */
    public static boolean isSpecialFile(FileEntry file) {
        if (!(file instanceof CategoryFile)) {
            return false;
        }
        return PathUtils.isRootFile(file);
    }

    StorageLocation(String id, int nameResId, int smallIconResId, int iconResId,
                    Class<? extends ClipboardFragment> fraimentClass,
                    Class<? extends AbstractRemoteFileProvider> providerClass,
                    String rootPath,
                    String key,
                    StorageLocation parent,
                    boolean homeShortcut,
                    boolean editable,
                    boolean showInToolbar,
                    String sortOrder) {
        this.id = id;
        this.nameResId = nameResId;
        this.smallIconResId = smallIconResId;
        this.iconResId = iconResId;
        this.rootPath = rootPath;
        this.parent = parent;
        this.homeShortcut = homeShortcut;
        this.editable = editable;
        this.key = key;
        this.sortOrder = sortOrder;
        this.storageClass = fraimentClass;
        this.providerClass = providerClass;
        this.showInToolbar = showInToolbar;
    }

    public String getId() {
        return id;
    }

    /**
     * Only SDCARD's name depends on mount state. When isMounted is false it is labelled as
     * internal storage; every other constant returns its constructor value.
     */
    public int getNameResId() {
        if (StorageLocation.SDCARD == this) {
            if (isMounted()) {
                return R.string.location_sdcard;
            } else {
                return R.string.location_internal_storage;
            }
        }
        return nameResId;
    }

    /**
     * MAINSTORAGE keeps the fallback while writable and uses the main-storage icon otherwise.
     * SDCARD picks among four cases: mounted without a secondary volume gives icon_sd_no_s,
     * mounted with one keeps the fallback, unmounted without one gives icon_main_storage_no_s, and
     * unmounted with one gives icon_main_storage_s. All other constants return their own small
     * icon.
     */
    public int getSmallIconResId() {
        int resid = R.drawable.icon_sd_s; //Fall back
        if (StorageLocation.MAINSTORAGE == this) {
            if (!isMounted()) {
                resid = R.drawable.icon_main_storage_s;
            }
        } else if (StorageLocation.SDCARD == this) {
            if (isMounted()) {
                if (!com.zaldenex.filemanager.cache.LocalManager.getInstance().isSecondaryAvailable()) {
                    resid = R.drawable.icon_sd_no_s;
                }
            } else {
                if (!com.zaldenex.filemanager.cache.LocalManager.getInstance().isSecondaryAvailable()) {
                    resid = R.drawable.icon_main_storage_no_s;
                } else {
                    resid = R.drawable.icon_main_storage_s;
                }
            }
        } else {
            resid = smallIconResId;
        }
        return resid;
    }

    /**
     * Mirrors getSmallIconResId case by case with the large drawables, so changes to one should be
     * made to the other.
     */
    public int getIconResId() {
        int resid = R.drawable.icon_sd; //Fall back
        if (StorageLocation.MAINSTORAGE == this) {
            if (!isMounted()) {
                resid = R.drawable.icon_main_storage;
            }
        } else if (StorageLocation.SDCARD == this) {
            if (isMounted()) {
                if (!com.zaldenex.filemanager.cache.LocalManager.getInstance().isSecondaryAvailable()) {
                    resid = R.drawable.icon_sd_no;
                }
            } else {
                if (!com.zaldenex.filemanager.cache.LocalManager.getInstance().isSecondaryAvailable()) {
                    resid = R.drawable.icon_main_storage_no;
                } else {
                    resid = R.drawable.icon_main_storage;
                }
            }
        } else {
            resid = iconResId;
        }
        return resid;
    }

    public Class<? extends ClipboardFragment> getStorageClass() {
        return storageClass;
    }

    public Class<? extends AbstractRemoteFileProvider> getProviderClass() {
        return providerClass;
    }

    /**
     * Reports an event only for SDCARD, and only when both old and new paths are non-null and
     * differ. The title changes when the new path contains "usb" in any case. The assignment runs
     * even for null.
     */
    public void setRootPath(String path) {
        if (SDCARD == this && path != null && this.rootPath != null) {
            if (!path.equals(this.rootPath)) {
                if (path.toLowerCase().contains("usb")) {
                    Reporter.getInstance().createEvent().setTitle("!!SDCARD ROOT CHANGE USB?!?").setDetail("old:" + this.rootPath + ", new:" + path).send();
                } else {
                    Reporter.getInstance().createEvent().setTitle("SDCARD ROOT CHANGE").setDetail("old:" + this.rootPath + ", new:" + path).send();
                }
            }
        }
        this.rootPath = path;
    }

    /**
     * For MAINSTORAGE and SDCARD, it overwrites the cached field with LocalManager's current path.
     * When LocalManager returns null, the last known path is kept. Other constants return whatever
     * was set.
     */
    public String getRootPath() {
        if (MAINSTORAGE == this) {
            String path = com.zaldenex.filemanager.cache.LocalManager.getInstance().getPrimaryPath();
            if (path != null) {
                this.rootPath = path;
            }
        } else if (SDCARD == this) {
            String path = com.zaldenex.filemanager.cache.LocalManager.getInstance().getSecondaryPath();
            if (path != null) {
                this.rootPath = path;
            }
        }
        return rootPath;
    }

    public StorageLocation getParent() {
        return parent;
    }

    public String getKey() {
        return key;
    }

    /**
     * Prefixes the key, e.g. FTP gives "dir_ftp"; fromKey accepts this form too.
     */
    public String getPreferenceKey() {
        return "dir_" + key;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns the id rather than the constant name, so string concatenation shows "main" or "FTP";
     * name() still gives MAINSTORAGE.
     */
    @Override
    public String toString() {
        return id;
    }

    private boolean isHomeShortcut() {
        return homeShortcut;
    }


    /**
     * MAINSTORAGE counts as mounted when writable, SDCARD when LocalManager reports it mounted.
     * Every other constant, including the USB ones, returns false.
     */
    public boolean isMounted() {
        if (this == MAINSTORAGE) {
            return com.zaldenex.filemanager.cache.LocalManager.getInstance().isPrimaryWritable();
        } else if (this == SDCARD) {
            return com.zaldenex.filemanager.cache.LocalManager.getInstance().isSecondaryMounted();
        } else {
            return false;
        }
    }

    /**
     * True for all nine remote providers except ONEDRIVE; for example FTP and BOX return true,
     * while local constants return false.
     */
    public static boolean supportsMetadataCache(StorageLocation location) {
        return StorageLocation.isRemoteProvider(location)
                && location != StorageLocation.ONEDRIVE;
    }

    /**
     * Identity comparison, equivalent to checking location == DROPBOX.
     */
    public boolean isDropbox() {
        return this == DROPBOX;
    }
}
