/*
 * Provides WebDAV storage to the file manager. A background connect task builds a DavClient from
 * saved connection settings and probes the server with a depth-0 PROPFIND. On success it stores
 * the base URL, path prefix and client on this provider. Each later file operation maps a logical
 * path to a full URL with toDavUrl, calls the matching DavClient method (PROPFIND, GET, PUT,
 * DELETE, COPY, MOVE, MKCOL) and converts DavException into the app's file exceptions, while
 * decodePath maps returned hrefs back by stripping the prefix. Saved connections live in a private
 * preferences file, keyed by index, and operations need a successful connect first because
 * davClient and basePath stay null until then.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.local.CloudOperations.CloudOperationCallback;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.dav.DavClient;
import com.socialnmobile.dav.DavClientFactory;
import com.socialnmobile.dav.DavResource;
import com.socialnmobile.dav.exception.DavException;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

public class WebDavFileSystem extends AbstractRemoteFileProvider {

    /**
     * Runs the connection check off the main thread. doInBackground2 produces a Boolean that
     * onPostExecute hands to the callback.
     */
    private static class WebDavConnectTask extends PriorityAsyncTask {
        String host;
        int port;
        String username;
        String password;
        String initialPath;
        boolean secure;
        CloudOperationCallback listener;
        WebDavFileSystem fileSystem;
        boolean ignoreCert;
        Context context;

        @Override
        protected Object doInBackground2(Object... params) {
            return connectAndVerify(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyResult((Boolean) result);
        }

        /**
         * Loads the saved connection at connectionIndex and keeps the provider, so that a
         * successful probe can configure it.
         */
        public WebDavConnectTask(Context context, WebDavFileSystem fsProvider,
                int connectionIndex,
                CloudOperationCallback listener) {
            super(Priority.HIGHER);
            this.fileSystem = fsProvider;
            this.listener = listener;
            WebDavConnectionStore store = getStore(context);
            StorageInfo info = store.getItem(connectionIndex);
            this.applyConfig(info);
            this.context = context;
        }

        /**
         * Builds the task from settings that are not yet saved, with no provider attached, so a
         * successful probe only reports its result.
         */
        public WebDavConnectTask(Context context, StorageInfo item,
                CloudOperationCallback listener) {
            super(Priority.HIGHER);
            this.listener = listener;
            this.applyConfig(item);
            this.context = context;
        }

        /**
         * StorageInfo fields carry the WebDAV settings: path is the host, index the port, label
         * the username, description the password, devicePath the initial folder, mounted selects
         * https, and readOnly means certificate errors are ignored.
         */
        private void applyConfig(StorageInfo item) {
            host = item.getPath();
            port = item.getIndex();
            username = item.getLabel();
            password = item.getDescription();
            initialPath = item.getDevicePath();
            secure = item.isMounted();
            ignoreCert = item.isReadOnly();
        }

        protected Boolean connectAndVerify(Object... params) {
            DavClient davClient = DavClientFactory.create(username, password, ignoreCert);

            String host = this.host;
            String url = null;
            if (secure) {
                url = "https://" + host + ":" + port;
            } else {
                url = "http://" + host + ":" + port;
            }
            String path = null;
            // An empty initial path leaves path null, so decodePath later strips no prefix.
            if (!TextUtils.isEmpty(initialPath)) {
                path = PathUtils.normalizePath(initialPath);
                url += path;
            }
            String testUrl = url + "/";
            try {
                // the URL must be parseable before any request is made
                if (okhttp3.HttpUrl.parse(testUrl) == null) {
                    return false;
                }
                // Depth 0 asks only about the target itself. Any DavException makes the check
                // return false.
                davClient.propfind(testUrl, 0);
                // The provider is configured only after the probe succeeds, so a failed check
                // leaves any earlier client and paths in place.
                if (fileSystem != null) {
                    fileSystem.setPaths(url, path);
                    fileSystem.setDavClient(davClient);
                }
            } catch (DavException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onConnecting();
            }
        }

        protected void notifyResult(Boolean result) {
            if (listener != null) {
                listener.onResult(result, null);
            }
        }
    }

    /**
     * Shared by all instances and created lazily by getStore.
     */
    static WebDavConnectionStore store;
    /**
     * Built once when the class loads. The store uses it to encrypt passwords on save and decrypt
     * them on load.
     */
    static TripleDesCipher cipher;

    /**
     * Full URL prefix (scheme, host, port and initial path) that toDavUrl puts in front of logical
     * paths.
     */
    String basePath;
    /**
     * Normalized initial path that decodePath strips from returned hrefs. It is null when no
     * initial path was configured.
     */
    String pathPrefix;
    /**
     * Cached entry for "/", filled on the first lookup of the root that the server answers.
     */
    FileEntry rootFile;
    /**
     * Null until a connect task succeeds, and isConnected checks only this field.
     */
    DavClient davClient;

    protected PriorityAsyncTask currentTask;

    static {
        cipher = new TripleDesCipher("File Manager WebDAV Cipher");
    }

    /**
     * Port used when a saved connection has none stored.
     */
    public static int defaultPort() {
        return 443;
    }

    /**
     * Creates the single store on first use from the application context. Later calls ignore the
     * context they pass.
     */
    public static WebDavConnectionStore getStore(Context context) {
        if (store == null) {
            store = new WebDavConnectionStore(context.getApplicationContext());
        }
        return store;
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        FileEntry entry;
        if (path.equals("/") && rootFile != null) {
            return rootFile;
        }
        try {
            List<DavResource> items = listResources(getDavClient(), path, 0);
            if (items.size() == 0) {
                entry = new WebDavFileItem(this, path);
            } else {
                WebDavFileItem item = new WebDavFileItem(this, items.get(0));
                if (path.equals("/")) {
                    rootFile = item;
                }
                entry = item;
            }
            return entry;
        } catch (DavException e) {
            if (e.getStatusCode() == 404) {
                return new WebDavFileItem(this, path);

            } else {
                throw ExceptionFactory.convertNetworkException("webdav getfileinfo", e);
            }
        }

    }

    protected List<DavResource> listResources(DavClient client, String path, int depth)
            throws DavException {
        return client.propfind(toDavUrl(path), depth, false);
    }

    @Override
    public boolean isConnected() {
        return davClient != null;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void prepareStorageAccess(Activity activity, Fragment fm,
            CloudOperationCallback listener) {
        // Cancels a previous connect task that is not already cancelled, then starts a new one for
        // the connection numbered by getFlags(). Exceptions here are only printed.
        try {
            if (currentTask != null) {
                if (!currentTask.isCancelled()) {
                    currentTask.cancel();
                }
            }
            currentTask = createConnectTask(activity, fm, this, getFlags(), listener);
            currentTask.executeSerially();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook that returns the connect task. This version uses this provider and getFlags() as the
     * connection index.
     */
    protected PriorityAsyncTask createConnectTask(Activity activity, Fragment fm,
            WebDavFileSystem fsProvider, int i, CloudOperationCallback listener) {
        return new WebDavConnectTask(activity, this, this.getFlags(), listener);
    }

    @Override
    public void writeFile(FileEntry item, InputStream is, String name,
            long length, Cancellable task, ProgressListener listener)
            throws FileException, LegacyFileException {
        // The target must not exist yet. junit.framework.Assert throws AssertionFailedError
        // otherwise.
        Assert.assertFalse(item.exists());
        try {
            is = new ProgressInputStream(is, length, task, listener);
            getDavClient().put(toDavUrl(item.getPath()), is, name, true, length);
        } catch (DavException e) {
            // A LegacyFileException carried as the cause is rethrown unchanged. Other errors
            // become network exceptions.
            if (e.getCause() instanceof LegacyFileException) {
                throw (LegacyFileException) e.getCause();
            } else {
                throw ExceptionFactory.convertNetworkException("webdav writefile", e);
            }
        }
    }

    @Override
    public InputStream openInputStreamAt(FileEntry item, long offset)
            throws FileException {
        return openStream(toDavUrl(item.getPath()), offset);
    }

    /**
     * A nonzero offset adds an HTTP Range header. For example, offset 1024 sends "bytes=1024-",
     * asking for everything from byte 1024 to the end. Offset 0 sends a plain GET.
     */
    protected InputStream openStream(String path, long offset) throws FileException {
        HashMap<String, String> headers = null;
        if (offset != 0) {
            headers = new HashMap<>();
            headers.put("Range", "bytes=" + offset + "-");
        }
        DavClient client = getDavClient();
        try {
            if (headers != null) {
                return client.get(path, headers);
            } else {
                return client.get(path);
            }
        } catch (DavException e) {
            throw ExceptionFactory.convertNetworkException("webdav getinputstream", e);
        }
    }

    /**
     * Errors are printed and wrapped in a plain FileException, with no status mapping.
     */
    @Override
    public void deleteFile(FileEntry item) throws FileException {
        try {
            getDavClient().delete(toDavUrl(item.getPath()));
        } catch (DavException e) {
            e.printStackTrace();
            throw new FileException(e);
        }
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        return true;
    }

    @Override
    public void deleteRecursively(FileEntry item) throws FileException {
        // A WebDAV DELETE on a collection also removes its members, so one request serves as the
        // recursive delete.
        deleteFile(item);
    }

    @Override
    public void copyFile(FileEntry oldItem, FileEntry newItem, Cancellable task,
            ProgressListener listener) throws FileException, LegacyFileException {
        // Copies on the server with one COPY request, so progress is reported once as complete.
        // For example, a 5000-byte source gives onProgress(5000, 5000).
        Assert.assertFalse(newItem.exists());
        try {
            long sourceSize = oldItem.getSize();
            this.getDavClient().copy(toDavUrl(oldItem.getPath()),
                    toDavUrl(newItem.getPath()), false);
            if (listener != null) {
                listener.onProgress(sourceSize, sourceSize);
            }
        } catch (DavException e) {
            throw new FileException(e);
        }
    }

    @Override
    void listDirectory(FileEntry item, String filter, boolean includeHiddenFiles,
            FileListCallback cb, Cancellable task) throws FileException {
        listRecursively(item, filter, includeHiddenFiles, cb, task);

    }

    @Override
    public boolean canWrite(FileEntry entry) {
        return true;
    }

    @Override
    public void renameFile(FileEntry oldItem, FileEntry newItem, Cancellable task,
            ProgressListener listener) throws FileException {
        // Renames with a server-side MOVE. As in copyFile, the whole size is reported once on
        // success.
        Assert.assertFalse(newItem.exists());
        try {
            long sourceSize = oldItem.getSize();
            this.getDavClient().move(toDavUrl(oldItem.getPath()),
                    toDavUrl(newItem.getPath()), false);
            if (listener != null) {
                listener.onProgress(sourceSize, sourceSize);
            }
        } catch (DavException e) {
            throw new FileException(e);
        }
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            getDavClient().mkcol(toDavUrl(path));
            return true;
        } catch (DavException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        return this.createEmptyFile(path);
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        // Asserts the entry is a directory. A depth-1 PROPFIND then returns the directory together
        // with its direct members.
        Assert.assertTrue(dir.isDirectory());
        try {
            List<FileEntry> list = new ArrayList<>();
            List<DavResource> resources = listResources(getDavClient(), dir.getPath(), 1);
            for (DavResource resource : resources) {
                String p = decodePath(resource.getHref());
                // The server lists the requested collection itself, found here by its decoded path
                // matching the directory's path.
                if (dir.getPath().equals(p)) {
                    // ignore self
                    continue;
                }
                try {
                    // Members whose href cannot be decoded against the prefix throw here and are
                    // dropped from the list.
                    WebDavFileItem item = new WebDavFileItem(this, resource);
                    list.add(item);
                } catch (FileException e) {
                    // ignore
                }
            }
            return list;
        } catch (DavException e) {
            // Status mapping: 401 to 403 become PermissionDeniedException, 404 becomes
            // OtherFileException, and any other status a plain FileException.
            switch (e.getStatusCode()) {
                case 401:
                case 402:
                case 403: // forbidden
                    throw new PermissionDeniedException(e);
                case 404:
                    throw new OtherFileException(e);
                default:
                    throw new FileException(e);

            }
        }
    }

    @Override
    public int getOrientation(String mountPath, String path) {
        return -1;
    }

    @Override
    public String getUrl(FileEntry path) {
        // Only entries in the Image category get a URL. Every other entry returns null.
        if ("Image".equals(path.getCategory())) {
            return FileUtils.toUri(path);
        }
        return null;
    }

    @Override
    public InputStream openInputStream(String filter, String path) {
        // Returns null while no client is connected.
        return isConnected() ? openInputStream(path) : null;
    }

    private int findPathStart(String url) {
        int index = url.indexOf("://");
        return url.indexOf("/", index + 3);
    }

    protected String toDavUrl(String path) {
        String url = this.basePath + path;
        int idx = findPathStart(url);
        String domain = url.substring(0, idx);
        String p = url.substring(idx);
        Uri uri = Uri.parse(domain);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getEncodedAuthority());
        builder.path(p);
        uri = builder.build();
        return uri.toString();
    }

    /**
     * Reverses toDavUrl for server hrefs. It takes the decoded path through java.net.URI, falling
     * back to Android's Uri when the href does not parse, then strips pathPrefix. For example,
     * with prefix "/dav" the href path "/dav/a/" becomes "/a/" before normalization.
     */
    protected String decodePath(String url) throws FileException {
        String rawPath;
        try {
            URI uri = new URI(url);
            rawPath = uri.getPath();
        } catch (URISyntaxException e) {
            Uri uri = Uri.parse(url);
            rawPath = uri.getPath();
        }
        if (!TextUtils.isEmpty(pathPrefix)) {
            if (rawPath.startsWith(pathPrefix)) {
                rawPath = rawPath.substring(pathPrefix.length());
            } else {
                // An href outside the prefix is reported to the crash reporter with its parts and
                // then rejected.
                CrashReporter
                        .getInstance()
                        .createReport()
                        .setTitle("WEBDAV PATH ERROR")
                        .send((Object) ("url:" + url + ",prefix:" + pathPrefix + ",rawPath:" + rawPath));
                throw new FileException("Unknown URL");
            }
        }
        return PathUtils.normalizePath(rawPath);
    }

    /**
     * Stores connections in the WebDAVPrefs preferences under keys suffixed with the connection
     * index. A "count" key holds one past the highest index saved, and removed slots leave gaps.
     */
    public static class WebDavConnectionStore extends StorageProvider {

        Context context;

        public WebDavConnectionStore(Context context) {
            this.context = context;
        }

        int getConnectionCount() {
            return context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE).getInt("count",
                    0);
        }

        @Override
        public List<VolumeInfo> getVolumes() {
            List<VolumeInfo> list = new ArrayList<>();
            SharedPreferences sp = this.context.getSharedPreferences("WebDAVPrefs",
                    Context.MODE_PRIVATE);
            int count = sp.getInt("count", 0);
            for (int idx = 0; idx < count; idx++) {
                String host = sp.getString("host_" + idx, null);
                // Slots whose host is missing, such as released ones, are skipped.
                if (host == null) {
                    continue;
                }
                String name = sp.getString("name_" + idx, null);
                String username = sp.getString("username_" + idx, "anonymous");
                VolumeInfo info = new VolumeInfo(StorageLocation.WEBDAV, idx, name, username, null);
                list.add(info);
            }
            return list;

        }

        @Override
        public void releaseItem(int idx) {
            // Removes each key for the index but leaves count unchanged, so the slot remains as a
            // gap.
            this.context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE).edit()
                    .remove("name_" + idx)
                    .remove("host_" + idx)
                    .remove("port_" + idx)
                    .remove("username_" + idx)
                    .remove("password_" + idx)
                    .remove("initialPath_" + idx)
                    .remove("encryption_" + idx)
                    .remove("ignorecert_" + idx)
                    .commit();
        }

        @Override
        public VolumeInfo getItemInfo(int idx) {
            SharedPreferences sp = this.context.getSharedPreferences("WebDAVPrefs",
                    Context.MODE_PRIVATE);
            String name = sp.getString("name_" + idx, null);
            String username = sp.getString("username_" + idx, "anonymous");
            VolumeInfo info = new VolumeInfo(StorageLocation.WEBDAV, idx, name, username, null);
            return info;
        }

        @Override
        public StorageInfo getItem(int idx) {
            StorageInfo info = new StorageInfo();
            SharedPreferences sp = this.context.getSharedPreferences("WebDAVPrefs",
                    Context.MODE_PRIVATE);
            info.setPath(sp.getString("host_" + idx, ""));
            // When the values are unset, the port defaults to defaultPort() and encryption to 1,
            // which means https.
            info.setIndex(sp.getInt("port_" + idx, WebDavFileSystem.defaultPort()));
            info.setLabel(sp.getString("username_" + idx, "anonymous"));
            // Passwords are kept encrypted in preferences and decrypted here.
            info.setDescription(cipher.decrypt(sp.getString("password_" + idx, "")));
            info.setDevicePath(sp.getString("initialPath_" + idx, null));
            int enc = sp.getInt("encryption_" + idx, 1);
            if (enc == 1) {
                info.setMounted(true);
            } else {
                info.setMounted(false);
            }
            info.setReadOnly(sp.getBoolean("ignorecert_" + idx, false));
            info.setMountPath(sp.getString("name_" + idx, ""));
            return info;
        }

        /**
         * Writes every field for idx and raises count to idx + 1 only when idx is at or past the
         * current count. For example, count 2 and idx 5 give count 6, while overwriting idx 0
         * leaves count at 2.
         */
        void saveConnection(int idx, StorageInfo info) {
            SharedPreferences sp = this.context.getSharedPreferences("WebDAVPrefs",
                    Context.MODE_PRIVATE);
            int count = sp.getInt("count", 0);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("host_" + idx, info.getPath())
                    .putInt("port_" + idx, info.getIndex())
                    .putString("username_" + idx, info.getLabel())
                    .putString("password_" + idx, cipher.encrypt(info.getDescription()))
                    .putString("name_" + idx, info.getMountPath())
                    .putString("initialPath_" + idx, info.getDevicePath())
                    .putInt("encryption_" + idx, info.isMounted() ? 1 : 0)
                    .putBoolean("ignorecert_" + idx, info.isReadOnly());
            if (idx >= count) {
                edit.putInt("count", idx + 1);
            }
            edit.commit();
        }

        @Override
        public void openItem(final int connectionIdx,
                final StorageInfo info,
                final FileActionListener listener,
                boolean verifyConnection) {
            // -100 requests a new connection, which is placed at the current count.
            final int newIndex = resolveIndex(connectionIdx);

            // With verification, the connection is saved only after the probe succeeds. A failed
            // probe reports the entered host, port and username back without saving.
            if (verifyConnection) {
                connectTask = new WebDavConnectTask(context, info, new CloudOperationCallback() {

                    @Override
                    public void onConnecting() {
                        listener.onFileClicked(StorageLocation.WEBDAV);

                    }

                    @Override
                    public void onResult(boolean result, Object object) {
                        if (result) {
                            saveConnection(newIndex, info);
                            listener.onFileAction(StorageLocation.WEBDAV, newIndex);
                        } else {
                            listener.onFileResult(StorageLocation.WEBDAV, info.getPath(),
                                    info.getIndex(), info.getLabel());
                        }

                    }
                });
                connectTask.executeSerially();
            } else {
                saveConnection(newIndex, info);
                listener.onFileAction(StorageLocation.WEBDAV, newIndex);
            }
        }

        int resolveIndex(int requestedIdx) {
            if (requestedIdx == -100) {
                requestedIdx = getConnectionCount();
            }
            return requestedIdx;
        }

        WebDavConnectTask connectTask;

    }

    void setDavClient(DavClient davClient) {
        this.davClient = davClient;

    }

    /**
     * Set by the connect task after a successful probe. basePath is the full base URL, and path is
     * the prefix that decodePath strips.
     */
    void setPaths(String basePath, String path) {
        this.basePath = basePath;
        this.pathPrefix = path;
    }

    protected DavClient getDavClient() {
        return davClient;
    }
}
