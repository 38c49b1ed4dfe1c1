/*
 * Keeps OneDrive accounts and gives file access to one signed-in account through its REST API.
 * signIn takes a token from the OAuth dialog, saves it in the account's slot, stores the profile
 * name and then runs ConnectTask, which probes the drive and only then sets the shared client.
 * Every file operation needs that client: it builds an item or path URL (itemUrl, pathUrl), sends
 * the request with the bearer token through execute, and reads the answer with readBody.
 * listChildren fills remoteFolders and drivePaths, which pathUrl and getDrivePath read later;
 * client and both maps are guarded by the instance lock.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.oauth.OAuthDialog;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * OneDrive accounts and the OneDrive file system of one account (OneDrive REST API over OkHttp,
 * with the SDK's client and serializer). getInstance gives the account store: the accounts are
 * kept in the "OneDrivePrefs" preferences, one numbered slot per account.
 * The API address is the client's service root (system property onedrive.service.root, the public
 * API by default), so that a stand-in server can take its place. Sign-in goes through OAuthDialog
 * (token flow); the client id is the system property onedrive.client.id.
 */
public class CloudAccounts extends OAuthAccountProvider {

    /**
     * Default sign-in page; signIn uses it unless the system property onedrive.auth.url is set.
     */
    static final String AUTH_URL = "https://login.live.com/oauth20_authorize.srf";
    /**
     * Default redirect URI, replaced by the system property onedrive.redirect.uri when that is
     * set.
     */
    static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    static final String SCOPE = "wl.signin onedrive.readwrite";
    /**
     * Media type of the JSON bodies sent by makeDirectory, renameFile and copyFile.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One OkHttp client for all requests, ConnectTask and copy polling included.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * The single account store created by getInstance.
     */
    private static CloudAccounts accountStore;

    /**
     * Null until ConnectTask's probe succeeds and again after releaseResources; getClient throws
     * while it is null.
     */
    private OneDriveClient client;

    /**
     * Path prefix of the items of other drives (shared folders), by the drive reference their
     * parent references start with.
     */
    private final Map<String, String> drivePaths = new HashMap<String, String>();

    /**
     * Item URL of the shared folders entered, by path. Paths under them are resolved from there.
     */
    private final Map<String, String> remoteFolders = new HashMap<String, String>();

    /**
     * Synchronized so that concurrent callers get the same store; init is given the application
     * context, so no activity is kept.
     */
    public static synchronized CloudAccounts getInstance(Context context) {
        if (accountStore == null) {
            accountStore = new CloudAccounts();
            accountStore.init(context.getApplicationContext(), StorageLocation.ONEDRIVE, -1);
        }
        return accountStore;
    }

    public CloudAccounts() {
        // No extra account keys are passed, so releaseItem removes only "name_<index>".
        super("OneDrivePrefs", "name");
    }

    /**
     * Title and path = the profile name of the account.
     */
    public VolumeInfo getItemInfo(int index) {
        // With pathKey "name", title and path are both read from "name_<index>".
        return getNamedItemInfo(StorageLocation.ONEDRIVE, index, "name");
    }

    void saveToken(int index, String token) {
        // Commits at once, so the slot is counted in "count" and getVolumes lists it from now on.
        editSlot(index, token).commit();
    }

    /**
     * The path prefix of the items whose parent reference starts with driveRef ("/drives/<id>/…"),
     * i.e. the path of the shared folder they were listed from; "" when not known.
     */
    public synchronized String getDrivePath(String driveRef) {
        String path = drivePaths.get(driveRef);
        return path != null ? path : "";
    }

    private synchronized OneDriveClient getClient() throws FileException {
        // Every request path goes through here, so any file operation fails with this error before
        // a network call when no connection was made.
        if (client == null) {
            throw new FileException("Not connected to OneDrive");
        }
        return client;
    }

    synchronized void setClient(OneDriveClient client) {
        this.client = client;
    }

    private static class ConnectTask extends TokenConnectTask<CloudAccounts> {

        ConnectTask(CloudAccounts helper, String token, Activity activity, CloudOperationCallback callback) {
            super(helper, token, activity, callback);
        }

        @Override
        protected Boolean doInBackground2(Object... params) {
            // The token is checked with a GET on "<service root>/drive" before the client is kept.
            OneDriveClient c = new OneDriveClient(token);
            Request request = new Request.Builder().url(c.getServiceRoot() + "/drive")
                    .header("Authorization", "bearer " + token).build();
            try (Response response = HTTP.newCall(request).execute()) {
                // A 401 sets the inherited unauthorized flag, which tells a rejected token apart
                // from other failures, which just return false.
                if (response.code() == 401) {
                    unauthorized = true;
                    return false;
                }
                if (!response.isSuccessful()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Reached only after a 2xx answer, so a failed probe leaves the previous client as it
            // was.
            helper.setClient(c);
            return true;
        }
    }

    void signIn(Activity activity, final CloudOperationCallback callback) {
        // getFlags() is the slot index the token and name are saved under.
        final int index = getFlags();
        String clientId = System.getProperty("onedrive.client.id", "");
        String redirectUri = System.getProperty("onedrive.redirect.uri", REDIRECT_URI);
        // Builds the token-flow URL: the sign-in page plus client_id, scope, response_type=token
        // and redirect_uri as encoded query parameters.
        String authUrl = Uri.parse(System.getProperty("onedrive.auth.url", AUTH_URL)).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", redirectUri)
                .build().toString();
        OAuthDialog.create(activity, authUrl, null, clientId, "", redirectUri, new SignInCallback(callback) {
            @Override
            void signedIn(final String token, Bundle bundle) {
                // Saved before the profile request, so the slot exists whatever that request does.
                saveToken(index, token);
                // the account is shown by its profile name
                OneDriveApi.createMeRequestBuilder(new OneDriveClient(token)).buildRequest()
                        .get(new ICallback<OneDriveApi.Profile>() {
                            @Override
                            public void success(OneDriveApi.Profile profile) {
                                // Both outcomes save a name (saveName falls back to the localized
                                // OneDrive label) and go on to connect, so a failed profile lookup
                                // does not stop sign-in.
                                saveName(index, profile != null ? profile.name : null);
                                connect(token, null, callback);
                            }

                            @Override
                            public void failure(ClientException ex) {
                                saveName(index, null);
                                connect(token, null, callback);
                            }
                        });
            }
        }).show();
    }

    void saveName(int index, String name) {
        if (name == null) {
            // A null name, from a missing profile or a failed request, becomes the localized
            // location label.
            name = getContext().getString(R.string.location_onedrive);
        }
        getPrefs().edit().putString("name_" + index, name).commit();
    }

    @Override
    void connect(String token, Activity activity, CloudOperationCallback callback) {
        // Connection is checked by ConnectTask; callback gets the outcome.
        new ConnectTask(this, token, activity, callback).executeSerially();
    }

    @Override
    public synchronized void releaseResources() {
        // Later operations fail in getClient until connect runs again.
        client = null;
    }

    /**
     * False as well when the account was removed or signed in again since.
     */
    @Override
    public synchronized boolean isConnected() {
        // Also false until a client is set; the stored value is read under "token_" with the
        // getFlags() index.
        return client != null
                && client.getAccessToken().equals(getPrefs().getString("token_" + getFlags(), null));
    }

    private Item toItem(String json) throws FileException {
        // Uses the client's serializer, so parsing an item also needs a connection.
        return getClient().getSerializer().deserializeObject(json, Item.class);
    }

    private static JsonObject getObject(JsonObject o, String name) {
        // Null-safe: a null object, a missing member or a member that is not an object all give
        // null.
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * The API URL of an item. The contents of a shared folder are on its owner's drive.
     */
    private String itemUrl(OneDriveFileInfo file) throws FileException {
        Item item = file.getItem();
        // A file without an item (from a 404 in fromPath) can only be addressed by its path.
        if (item == null) {
            return pathUrl(file.getPath());
        }
        JsonObject raw = item.getRawObject();
        JsonObject remote = getObject(raw, "remoteItem");
        // For a shared folder the remoteItem holds the owner's item id and drive.
        if (remote != null) {
            raw = remote;
        }
        String id = getString(raw, "id");
        String driveId = getString(getObject(raw, "parentReference"), "driveId");
        String root = getClient().getServiceRoot();
        if (driveId != null) {
            // Example: driveId "abc" and id "123" give "<root>/drives/abc/items/123".
            return root + "/drives/" + driveId + "/items/" + id;
        }
        return root + "/drive/items/" + id;
    }

    /**
     * The API URL of a path, through the shared folder it is in, if any.
     */
    private String pathUrl(String path) throws FileException {
        synchronized (this) {
            for (Map.Entry<String, String> folder : remoteFolders.entrySet()) {
                // The added "/" keeps the folder itself and names like "/Shared/DocsX" from
                // matching "/Shared/Docs". Example: base B for "/Shared/Docs" and path
                // "/Shared/Docs/a b.txt" give "B:/a%20b.txt:".
                if (path.startsWith(folder.getKey() + "/")) {
                    return folder.getValue() + ":" + Uri.encode(path.substring(folder.getKey().length()), "/") + ":";
                }
            }
        }
        String root = getClient().getServiceRoot();
        // The root has its own address; the path form would give "root:/:".
        if ("/".equals(path)) {
            return root + "/drive/root";
        }
        // Example: "/Work/a b.txt" gives "<root>/drive/root:/Work/a%20b.txt:"; Uri.encode leaves
        // "/" as is.
        return root + "/drive/root:" + Uri.encode(path, "/") + ":";
    }

    private String itemId(FileEntry file) {
        // Needs an entry that has an item, i.e. one fromPath found; for a shared item the owner's
        // id is taken.
        Item item = ((OneDriveFileInfo) file).getItem();
        return item.remoteItem != null ? item.remoteItem.id : item.id;
    }

    private Response execute(Request.Builder builder, String what) throws FileException {
        // Adds the current token; the caller owns the returned Response and must close it.
        builder.header("Authorization", "bearer " + getClient().getAccessToken());
        try {
            return HTTP.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException(what, e);
        }
    }

    /**
     * Sends the request and gives the body of a successful answer.
     */
    private String call(Request.Builder builder, String what) throws FileException {
        // readBody closes the answer and turns non-2xx codes into errors, 401 and 403 as
        // PermissionDeniedException.
        return readBody(execute(builder, what), what);
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        // thumbnails are expanded so that getUrl can use the thumbnail the API sends with the
        // item.
        Response response = execute(new Request.Builder().url(pathUrl(path) + "?expand=thumbnails"), "onedrive getitem");
        try {
            // The body is read before the code check so that an error carries the server's
            // message.
            String body = response.body() == null ? "" : response.body().string();
            if (response.code() == 404) {
                // A missing item gives a path-only entry, as fromPath allows entries that do not
                // exist.
                return new OneDriveFileInfo(this, path);
            }
            if (!response.isSuccessful()) {
                throw error(response.code(), "onedrive getitem", body);
            }
            return new OneDriveFileInfo(this, toItem(body));
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("onedrive getitem", e);
        } finally {
            // Closed on every path, the 404 and error ones included.
            response.close();
        }
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        OneDriveFileInfo folder = (OneDriveFileInfo) dir;
        String base = itemUrl(folder);
        // A folder is shared when its item has a remoteItem.
        boolean shared = folder.getItem() != null && folder.getItem().remoteItem != null;
        if (shared) {
            synchronized (this) {
                // Recorded before listing, so pathUrl resolves later paths under this folder on
                // the owner's drive.
                remoteFolders.put(folder.getPath(), base);
            }
        }
        List<FileEntry> list = new ArrayList<FileEntry>();
        String url = base + "/children?expand=thumbnails";
        // Follows @odata.nextLink page by page; getString gives null once a page has none, which
        // ends the loop.
        while (url != null) {
            JsonObject page = JsonParser.parseString(call(new Request.Builder().url(url), "onedrive children"))
                    .getAsJsonObject();
            // A page without "value" adds nothing but its next link is still followed.
            if (page.has("value")) {
                for (JsonElement e : page.getAsJsonArray("value")) {
                    if (shared) {
                        // Each child of a shared folder may teach the path prefix of its owner's
                        // drive.
                        registerDrivePath(folder.getPath(), getString(getObject(e.getAsJsonObject(), "parentReference"), "path"));
                    }
                    list.add(new OneDriveFileInfo(this, toItem(e.toString())));
                }
            }
            url = getString(page, "@odata.nextLink");
        }
        return list;
    }

    /**
     * Children of a shared folder carry the reference of the owner's drive ("/drives/<id>/…:<path>").
     * The prefix given to it makes their paths fall under the folder's path.
     */
    private synchronized void registerDrivePath(String folderPath, String reference) {
        // Only references of another drive ("/drives…") with a ":" path part are used; the rest
        // are ignored.
        if (reference == null || !reference.startsWith("/drives")) {
            return;
        }
        int index = reference.indexOf(":");
        if (index < 0) {
            return;
        }
        String rest = Uri.decode(reference.substring(index + 1));
        // Example: folderPath "/Shared/Docs" and reference "/drives/abc/root:/Docs" give rest
        // "/Docs", so "/drives/abc/root" maps to "/Shared"; when folderPath does not end with
        // rest, nothing is stored.
        if (folderPath.endsWith(rest)) {
            drivePaths.put(reference.substring(0, index), folderPath.substring(0, folderPath.length() - rest.length()));
        }
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        Request.Builder builder = new Request.Builder().url(itemUrl((OneDriveFileInfo) file) + "/content");
        // Example: skip 1000 asks for "bytes=1000-"; skip 0 or less downloads from the start.
        if (skip > 0) {
            builder.header("Range", "bytes=" + skip + "-");
        }
        Response response = execute(builder, "onedrive download");
        // On failure the answer is closed here; on success it stays open until the caller closes
        // the returned stream.
        if (!response.isSuccessful() || response.body() == null) {
            int code = response.code();
            response.close();
            throw error(code, "onedrive download", "");
        }
        return response.body().byteStream();
    }

    @Override
    public void writeFile(FileEntry file, final InputStream is, final String contentType, final long size,
                          final Cancellable cancel, final ProgressListener listener) throws FileException, LegacyFileException {
        try {
            // The parent is looked up so that uploads into a shared folder go to the owner's
            // drive.
            OneDriveFileInfo parent = (OneDriveFileInfo) fromPath(PathUtils.getParentPath(file.getPath()));
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(contentType != null ? contentType : "application/octet-stream");
                }

                @Override
                public long contentLength() {
                    // The declared length is the size the caller passed; the request body has to
                    // match it.
                    return size;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The stream goes through ProgressInputStream with cancel and listener while
                    // OkHttp sends it.
                    sink.writeAll(Okio.source(new ProgressInputStream(is, size, cancel, listener)));
                }
            };
            // Example: name "a b.pdf" gives "<parent URL>:/a%20b.pdf:/content";
            // conflictBehavior=fail makes an existing name an error instead of overwriting it.
            call(new Request.Builder().url(itemUrl(parent) + ":/" + Uri.encode(file.getName()) + ":/content"
                    + "?@name.conflictBehavior=fail").put(body), "onedrive upload");
        } catch (FileException e) {
            // When the IOException that ended the upload was caused by a LegacyFileException, that
            // exception is rethrown in place of the network error.
            if (e.getCause() instanceof IOException && e.getCause().getCause() instanceof LegacyFileException) {
                throw (LegacyFileException) e.getCause().getCause();
            }
            throw e;
        } finally {
            try {
                // The stream is closed whatever happens, as the writeFile contract requires.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * The thumbnail the API gives with the item, else the file itself for images.
     */
    @Override
    public String getUrl(FileEntry file) {
        if (!"Image".equals(file.getCategory())) {
            return null;
        }
        String url = ((OneDriveFileInfo) file).getThumbnailUrl();
        // Falls back to the file's own URI when the item came without a thumbnail.
        return url != null ? url : FileUtils.toUri(file);
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            OneDriveFileInfo parent = (OneDriveFileInfo) fromPath(PathUtils.getParentPath(path));
            JsonObject json = new JsonObject();
            // The body is {"name":"<name>","folder":{}}, posted to the parent's children.
            json.addProperty("name", PathUtils.getFileName(path));
            json.add("folder", new JsonObject());
            call(new Request.Builder().url(itemUrl(parent) + "/children")
                    .post(RequestBody.create(JSON, json.toString())), "onedrive mkdir");
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            // Any failure, a missing parent included, becomes false.
            return false;
        }
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        // The size is read first so that the single progress report covers the whole file.
        long size = src.getSize();
        JsonObject json = new JsonObject();
        json.addProperty("name", dst.getName());
        String dstParent = PathUtils.getParentPath(dst.getPath());
        // parentReference is sent only for a move to another folder; otherwise only the name
        // changes.
        if (!dstParent.equals(src.getParentPath())) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", itemId(fromPath(dstParent)));
            json.add("parentReference", parent);
        }
        call(new Request.Builder().url(itemUrl((OneDriveFileInfo) src))
                .patch(RequestBody.create(JSON, json.toString())), "onedrive move");
        if (listener != null) {
            // The server moves in one request, so progress is reported once, as complete.
            listener.onProgress(size, size);
        }
    }

    /**
     * The server copies in the background; its progress is asked until it is done.
     */
    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        long size = src.getSize();
        JsonObject json = new JsonObject();
        json.addProperty("name", dst.getName());
        JsonObject parent = new JsonObject();
        parent.addProperty("id", itemId(fromPath(PathUtils.getParentPath(dst.getPath()))));
        json.add("parentReference", parent);
        // respond-async asks for a 202 with a Location header to poll instead of a blocking
        // answer.
        Response response = execute(new Request.Builder().url(itemUrl((OneDriveFileInfo) src) + "/action.copy")
                .header("Prefer", "respond-async")
                .post(RequestBody.create(JSON, json.toString())), "onedrive copy");
        String monitor = response.header("Location");
        int code = response.code();
        response.close();
        if (code != 202 || monitor == null) {
            // Any other 2xx answer is taken as a finished copy.
            if (code >= 200 && code < 300) {
                return;
            }
            throw error(code, "onedrive copy", "");
        }
        while (true) {
            // Checked before each wait, so a cancel takes effect within one poll.
            if (cancel != null && cancel.isCancelled()) {
                throw new LegacyFileException();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new LegacyFileException();
            }
            JsonObject status;
            // The monitor URL is requested as is, without an Authorization header.
            try (Response r = HTTP.newCall(new Request.Builder().url(monitor).build()).execute()) {
                String body = r.body() == null ? "" : r.body().string();
                if (!r.isSuccessful()) {
                    throw error(r.code(), "onedrive copy", body);
                }
                status = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            } catch (IOException e) {
                throw ExceptionFactory.convertNetworkException("onedrive copy", e);
            }
            String state = getString(status, "status");
            if ("failed".equals(state)) {
                throw new FileException("onedrive copy", new IOException(status.toString()));
            }
            // Only "failed" and "completed" end the poll; any other status keeps it going, and a
            // missing status is taken as done.
            if (state == null || "completed".equals(state)) {
                break;
            }
        }
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    /**
     * OneDrive deletes a folder with its contents.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        // The server removes a folder with its contents in this one request.
        call(new Request.Builder().url(itemUrl((OneDriveFileInfo) file)).delete(), "onedrive delete");
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // A folder goes with its contents in one request, so deleteFile is enough.
        deleteFile(file);
    }
}
