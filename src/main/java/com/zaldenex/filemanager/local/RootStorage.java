/*
 * Keeps the signed-in disk accounts and gives one account's files as FileEntry objects over the
 * disk's REST API, with every call sent through one shared OkHttp client. Connecting runs
 * ConnectTask, which checks the slot's saved token against the API, stores the user's name and
 * login in the slot and only then sets the token field; until that happens, each file call fails
 * in getToken before any request is sent. Requests go through execute, which adds the token
 * header, and call, which turns the answer into JSON. Copy, move and delete answers that point to
 * a server operation are polled by waitForOperation until it ends.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.oauth.OAuthDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Yandex Disk accounts and the Yandex Disk file system of one account (REST API v1 over OkHttp).
 * getInstance gives the account store: the accounts are kept in the "YandexPrefs" preferences, one
 * numbered slot per account.
 * The API address is the system property yandex.api.url (the public API by default), so that a
 * stand-in server can take its place. Sign-in goes through OAuthDialog (token flow); the client id
 * is the system property yandex.client.id.
 */
public class RootStorage extends OAuthAccountProvider {

    static final String API_URL = "https://cloud-api.yandex.net/v1/disk";
    static final String AUTH_URL = "https://oauth.yandex.ru/authorize";
    static final String REDIRECT_URI = "https://oauth.yandex.ru/verification_code";

    /**
     * One client for all instances and tasks, so connections are pooled across accounts.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Created once by getInstance and bound to the application context, so holding it does not
     * keep an activity alive.
     */
    private static RootStorage accountStore;

    /**
     * Guarded by this object's lock: ConnectTask sets it from a background thread,
     * releaseResources clears it.
     */
    private String token;

    /**
     * Synchronized so that two callers racing on the first use still get the same store.
     */
    public static synchronized RootStorage getInstance(Context context) {
        if (accountStore == null) {
            accountStore = new RootStorage();
            accountStore.init(context.getApplicationContext(), StorageLocation.YANDEX, -1);
        }
        return accountStore;
    }

    public RootStorage() {
        super("YandexPrefs", "name", "login");
    }

    /**
     * A file or folder of the disk.
     */
    static class DiskEntry extends CloudPathEntry {
        private final boolean exists;

        /**
         * Used for a path the API does not know (fromPath on 404): such an entry does not exist,
         * except "/", which is taken as the existing root folder.
         */
        DiskEntry(RootStorage storage, String path) {
            super(storage, path, "/".equals(path));
            this.exists = "/".equals(path);
        }

        /**
         * Size is parsed from the JSON text and is 0 when the API gives none, which it does for
         * folders.
         */
        DiskEntry(RootStorage storage, JsonObject resource) {
            super(storage, toPath(getString(resource, "path")), "dir".equals(getString(resource, "type")));
            this.exists = true;
            String s = getString(resource, "size");
            this.size = s != null ? Long.parseLong(s) : 0;
            this.modified = parseTime(getString(resource, "modified"));
            this.mimeType = getString(resource, "mime_type");
        }

        /**
         * Example: "disk:/dir/name" loses its prefix and becomes "/dir/name" before normalizing.
         */
        private static String toPath(String p) {
            // the API writes paths as "disk:/dir/name"
            if (p.startsWith("disk:")) {
                p = p.substring("disk:".length());
            }
            return PathUtils.normalizePath(p);
        }

        @Override
        public String getFileId() {
            // The disk has no separate ids here, so the path doubles as the id and changes when
            // the entry is moved.
            return getPath();
        }

        @Override
        public boolean exists() {
            return exists;
        }
    }

    /**
     * Title = the user's display name, path = the login.
     */
    public VolumeInfo getItemInfo(int index) {
        return getNamedItemInfo(StorageLocation.YANDEX, index, "login");
    }

    void saveToken(int index, String token) {
        // commit writes at once, so a later read of "token_<index>" already sees the token.
        editSlot(index, token).commit();
    }

    static String getApiUrl() {
        return System.getProperty("yandex.api.url", API_URL);
    }

    synchronized void setToken(String token) {
        this.token = token;
    }

    /**
     * Every file call comes through here, so an unconnected or released account fails before any
     * network use.
     */
    private synchronized String getToken() throws FileException {
        if (token == null) {
            throw new FileException("Not connected to Yandex Disk");
        }
        return token;
    }

    private static class ConnectTask extends TokenConnectTask<RootStorage> {

        ConnectTask(RootStorage helper, String token, Activity activity, CloudOperationCallback callback) {
            super(helper, token, activity, callback);
        }

        /**
         * Asks for the disk information with the token: success proves the token and names the
         * user; a network or parse error simply gives false.
         */
        @Override
        protected Boolean doInBackground2(Object... params) {
            Request request = new Request.Builder().url(getApiUrl())
                    .header("Authorization", "OAuth " + token).build();
            try (Response response = HTTP.newCall(request).execute()) {
                // A 401 sets unauthorized so that onPostExecute asks for a new sign-in; after a
                // sign-in the task runs without an activity, so a second 401 reaches the callback
                // as a failure instead of opening the dialog again.
                if (response.code() == 401) {
                    unauthorized = true;
                    return false;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                // the disk information names the user
                JsonObject user = JsonParser.parseString(response.body().string()).getAsJsonObject()
                        .getAsJsonObject("user");
                // The name and login are written before the token is set, so getItemInfo can show
                // them once the connect succeeds.
                helper.getPrefs().edit()
                        .putString("name_" + helper.getFlags(), getString(user, "display_name"))
                        .putString("login_" + helper.getFlags(), getString(user, "login"))
                        .commit();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return false;
            }
            helper.setToken(token);
            return true;
        }
    }

    void signIn(Activity activity, CloudOperationCallback callback) {
        signInForToken(activity, "yandex", AUTH_URL, REDIRECT_URI, callback);
    }

    @Override
    void connect(String token, Activity activity, CloudOperationCallback callback) {
        // executeSerially queues the connect behind other serial tasks rather than running it in
        // parallel.
        new ConnectTask(this, token, activity, callback).executeSerially();
    }

    @Override
    public synchronized void releaseResources() {
        // Only the token is dropped; the saved token stays, so the next connect needs no new
        // sign-in.
        token = null;
    }

    /**
     * False as well when the account was removed or signed in again since.
     */
    @Override
    public synchronized boolean isConnected() {
        // Comparing with the saved slot token makes an old token count as disconnected once the
        // slot holds a different one or none.
        return token != null && token.equals(getPrefs().getString("token_" + getFlags(), null));
    }

    /**
     * resource = "" for the disk itself, "/resources", "/resources/download"...
     */
    private HttpUrl.Builder apiUrl(String resource) {
        // Example: apiUrl("/resources/download") is getApiUrl() with "/resources/download"
        // appended, ready for query parameters.
        return HttpUrl.parse(getApiUrl() + resource).newBuilder();
    }

    /**
     * The caller owns the returned response and must close it.
     */
    private Response execute(Request.Builder builder, String what) throws FileException {
        builder.header("Authorization", "OAuth " + getToken());
        try {
            return HTTP.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException(what, e);
        }
    }

    /**
     * Sends the request and gives the answer's JSON, an empty object for an empty answer.
     */
    private JsonObject call(Request.Builder builder, String what) throws FileException {
        return toJson(readBody(execute(builder, what), what));
    }

    /**
     * Copy, move and delete of folders may run on the server; their operation is asked until it
     * ends.
     */
    private void waitForOperation(JsonObject answer, Cancellable cancel, String what) throws FileException, LegacyFileException {
        String href = getString(answer, "href");
        // Only an answer whose href points into "/operations/" is a running server operation; any
        // other answer means the work is already done.
        if (href == null || !href.contains("/operations/")) {
            return;
        }
        while (true) {
            // The cancel is checked before each poll, so a cancelled copy or move throws
            // LegacyFileException while the server may go on with the operation.
            if (cancel != null && cancel.isCancelled()) {
                throw new LegacyFileException();
            }
            String status = getString(call(new Request.Builder().url(href), what), "status");
            if ("success".equals(status)) {
                return;
            } else if ("failed".equals(status)) {
                throw new FileException(what);
            }
            try {
                // Polls every 500 ms; an interrupt counts as a cancel.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new LegacyFileException();
            }
        }
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        // limit=0 asks for the resource alone, without its children.
        Response response = execute(new Request.Builder().url(apiUrl("/resources")
                .addQueryParameter("path", path).addQueryParameter("limit", "0").build()), "yandex getresource");
        try {
            String body = response.body() == null ? "" : response.body().string();
            // A missing path is no error: it gives an entry whose exists() is false, which
            // createDirectory and removeExisting rely on.
            if (response.code() == 404) {
                return new DiskEntry(this, path);
            }
            if (!response.isSuccessful()) {
                throw error(response.code(), "yandex getresource", body);
            }
            return new DiskEntry(this, JsonParser.parseString(body).getAsJsonObject());
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("yandex getresource", e);
        } finally {
            response.close();
        }
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        // list.size() serves as the next offset, so each request continues where the last one
        // ended.
        List<FileEntry> list = new ArrayList<FileEntry>();
        int total;
        do {
            JsonObject embedded = call(new Request.Builder().url(apiUrl("/resources")
                    .addQueryParameter("path", dir.getPath())
                    .addQueryParameter("limit", "1000")
                    .addQueryParameter("offset", String.valueOf(list.size())).build()), "yandex list")
                    .getAsJsonObject("_embedded");
            // An empty page ends the loop even when total promises more, so a folder that shrinks
            // during listing cannot loop forever.
            if (embedded == null || !embedded.has("items") || embedded.getAsJsonArray("items").size() == 0) {
                break;
            }
            for (JsonElement item : embedded.getAsJsonArray("items")) {
                list.add(new DiskEntry(this, item.getAsJsonObject()));
            }
            String t = getString(embedded, "total");
            // Example: total 2500 needs three requests, at offsets 0, 1000 and 2000; without a
            // total the loop stops after one page.
            total = t != null ? Integer.parseInt(t) : list.size();
        } while (list.size() < total);
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        // Reading takes two requests: the API first gives a download address, which is then
        // fetched without the token header.
        String href = getString(call(new Request.Builder().url(apiUrl("/resources/download")
                .addQueryParameter("path", file.getPath()).build()), "yandex download"), "href");
        if (href == null) {
            throw new FileException(file.getPath());
        }
        Request.Builder builder = new Request.Builder().url(href);
        // Example: skip 1024 sends "Range: bytes=1024-", so the body starts at byte 1024.
        if (skip > 0) {
            builder.header("Range", "bytes=" + skip + "-");
        }
        Response response;
        try {
            response = HTTP.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("yandex download", e);
        }
        // On failure the response is closed here; on success it stays open and the caller closes
        // it through the returned stream.
        if (!response.isSuccessful() || response.body() == null) {
            int code = response.code();
            response.close();
            throw error(code, "yandex download", "");
        }
        return response.body().byteStream();
    }

    @Override
    public void writeFile(FileEntry file, final InputStream is, final String contentType, final long size,
                          final Cancellable cancel, final ProgressListener listener) throws FileException, LegacyFileException {
        try {
            // With overwrite=false the upload address is refused for an existing file;
            // FileSystem.copyTo deletes a file at the target before it gets here.
            String href = getString(call(new Request.Builder().url(apiUrl("/resources/upload")
                    .addQueryParameter("path", file.getPath())
                    .addQueryParameter("overwrite", "false").build()), "yandex upload"), "href");
            if (href == null) {
                throw new FileException(file.getPath());
            }
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(contentType != null ? contentType : "application/octet-stream");
                }

                @Override
                public long contentLength() {
                    // The declared length is the caller's size, so the stream must supply exactly
                    // that many bytes.
                    return size;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // ProgressInputStream reports progress and checks the cancel while OkHttp
                    // reads the content.
                    sink.writeAll(Okio.source(new ProgressInputStream(is, size, cancel, listener)));
                }
            };
            try (Response response = HTTP.newCall(new Request.Builder().url(href).put(body).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw error(response.code(), "yandex upload", "");
                }
            } catch (IOException e) {
                // A cancel raised inside the stream reaches here wrapped in an IOException and is
                // rethrown as LegacyFileException so callers can tell it from a network error.
                if (e.getCause() instanceof LegacyFileException) {
                    throw (LegacyFileException) e.getCause();
                }
                throw ExceptionFactory.convertNetworkException("yandex upload", e);
            }
        } finally {
            try {
                // The source stream is closed in every case, whether the upload worked, failed or
                // was cancelled.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            // A PUT with an empty body on the resource creates the folder; any failure, such as an
            // existing path, gives false.
            call(new Request.Builder().url(apiUrl("/resources").addQueryParameter("path", path).build())
                    .put(RequestBody.create(null, new byte[0])), "yandex mkdir");
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void relocate(String operation, FileEntry src, FileEntry dst, Cancellable cancel,
                          ProgressListener listener) throws FileException, LegacyFileException {
        // Size is read before the request, because afterwards src may no longer exist.
        long size = src.getSize();
        JsonObject answer = call(new Request.Builder().url(apiUrl("/resources/" + operation)
                .addQueryParameter("from", src.getPath())
                .addQueryParameter("path", dst.getPath()).build())
                .post(RequestBody.create(null, new byte[0])), "yandex " + operation);
        waitForOperation(answer, cancel, "yandex " + operation);
        if (listener != null) {
            // The server gives no progress, so completion is reported once as the full size.
            listener.onProgress(size, size);
        }
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        try {
            relocate("move", src, dst, cancel, listener);
        } catch (LegacyFileException e) {
            // A cancelled move comes out as an ordinary FileException holding the cancel as its
            // cause.
            throw new FileException(src.getPath(), e);
        }
    }

    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        relocate("copy", src, dst, cancel, listener);
    }

    /**
     * Moves the file or the folder with its contents to the disk's trash.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        JsonObject answer = call(new Request.Builder().url(apiUrl("/resources")
                .addQueryParameter("path", file.getPath()).build()).delete(), "yandex delete");
        try {
            // No cancel is passed, so a delete waits until the server operation ends or fails.
            waitForOperation(answer, null, "yandex delete");
        } catch (LegacyFileException e) {
            throw new FileException(file.getPath(), e);
        }
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // One delete request removes a folder with its contents, so no child-by-child walk is
        // needed.
        deleteFile(file);
    }
}
