/*
 * Keeps Box accounts in numbered preference slots and carries out file operations for the account
 * in the current slot. Each request goes through execute, which adds the access token and, on a
 * 401, refreshes it once and sends the request again. Entries met while listing, uploading,
 * creating, moving or copying are cached by path. fromPath resolves an uncached path by listing
 * its ancestors from the root down, and each change made on Box updates the cache to match. The
 * token must be set by ConnectTask before any file call, or getToken throws.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.oauth.OAuthDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Box accounts and the Box file system of one account (Box REST API 2.0 over OkHttp). getInstance
 * gives the account store: the accounts are kept in the "BoxPrefs" preferences, one numbered slot
 * per account. Box is addressed by item id, so the entries met are kept by path.
 * The API addresses are the system properties box.api.url, box.upload.url and box.token.url (the
 * public addresses by default), so that a stand-in server can take their place. Sign-in goes
 * through OAuthDialog (code flow); the client id and secret are the system properties
 * box.client.id and box.client.secret (none by default).
 */
public class BoxFileHelper extends OAuthAccountProvider {

    /**
     * Default base for API calls; getApiUrl lets box.api.url replace it, read anew on every
     * request.
     */
    static final String API_URL = "https://api.box.com/2.0";
    static final String UPLOAD_URL = "https://upload.box.com/api/2.0";
    static final String AUTH_URL = "https://account.box.com/api/oauth2/authorize";
    static final String TOKEN_URL = "https://api.box.com/oauth2/token";
    static final String REDIRECT_URI = "https://localhost/box-auth";
    /**
     * Requested in listing, move and copy answers so the BoxEntry JSON constructor finds every
     * value it reads.
     */
    static final String ITEM_FIELDS = "id,type,name,size,modified_at";
    /**
     * Media type of the bodies built by json() for create, move and copy.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client shared by all instances and all calls, including token refresh.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Created lazily by getInstance, then reused.
     */
    private static BoxFileHelper accountStore;

    /**
     * Access token in use, null while not connected; isConnected also compares it with the token
     * stored for the slot.
     */
    private String token;

    /**
     * The entries met so far, by path.
     */
    private final Map<String, BoxEntry> entries = new HashMap<String, BoxEntry>();

    /**
     * Synchronized so two threads cannot create two stores; the application context is passed so
     * no Activity is held.
     */
    public static synchronized BoxFileHelper getInstance(Context context) {
        if (accountStore == null) {
            accountStore = new BoxFileHelper();
            accountStore.init(context.getApplicationContext(), StorageLocation.BOX, -1);
        }
        return accountStore;
    }

    public BoxFileHelper() {
        // The key prefixes match those this class writes with "_" and the slot index, such as
        // "refresh_0" and "login_0".
        super("BoxPrefs", "refresh", "name", "login");
    }

    /**
     * A file or folder of the account. The root folder has the id "0".
     */
    static class BoxEntry extends CloudPathEntry {
        /**
         * Null when Box has no such item, which is what exists() reports.
         */
        private final String id;

        /**
         * For the root, or for a path not found on Box: the root gets id "0" and is a directory,
         * and any other path gets a null id so exists() is false.
         */
        BoxEntry(BoxFileHelper helper, String path) {
            super(helper, path, "/".equals(path));
            this.id = "/".equals(path) ? "0" : null;
        }

        BoxEntry(BoxFileHelper helper, String parentPath, JsonObject item) {
            super(helper, PathUtils.joinPath(parentPath, getString(item, "name")),
                    "folder".equals(getString(item, "type")));
            this.id = getString(item, "id");
            String s = getString(item, "size");
            // A missing size gives 0; "1024" parses to 1024.0 and is cast to 1024L.
            this.size = s != null ? (long) Double.parseDouble(s) : 0;
            this.modified = parseTime(getString(item, "modified_at"));
        }

        @Override
        public String getFileId() {
            return id;
        }

        @Override
        public boolean exists() {
            return id != null;
        }
    }

    /**
     * Title = the user's name, path = the login.
     */
    public VolumeInfo getItemInfo(int index) {
        return getNamedItemInfo(StorageLocation.BOX, index, "login");
    }

    /**
     * The refresh token goes under "refresh_" plus the slot index, committed synchronously so
     * refreshTokens can read it at once.
     */
    void saveTokens(int index, String token, String refreshToken) {
        editSlot(index, token).putString("refresh_" + index, refreshToken).commit();
    }

    static String getApiUrl() {
        return System.getProperty("box.api.url", API_URL);
    }

    /**
     * Trades the refresh token of this account for new tokens. False when Box refuses it.
     */
    synchronized boolean refreshTokens() {
        // getFlags gives the slot index used in the preference keys.
        int index = getFlags();
        String refreshToken = getPrefs().getString("refresh_" + index, null);
        if (refreshToken == null) {
            return false;
        }
        // Client id and secret are empty strings when the properties are unset.
        FormBody form = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", System.getProperty("box.client.id", ""))
                .add("client_secret", System.getProperty("box.client.secret", ""))
                .build();
        Request request = new Request.Builder().url(System.getProperty("box.token.url", TOKEN_URL)).post(form).build();
        try (Response response = HTTP.newCall(request).execute()) {
            // A refused or bodiless answer leaves the stored tokens and the token field unchanged.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            String newToken = getString(json, "access_token");
            if (newToken == null) {
                return false;
            }
            // Stored before the field is set, so the new pair is persisted even if the in-memory
            // token is cleared later.
            saveTokens(index, newToken, getString(json, "refresh_token"));
            token = newToken;
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private synchronized String getToken() throws FileException {
        if (token == null) {
            throw new FileException("Not connected to Box");
        }
        return token;
    }

    synchronized void setToken(String token) {
        this.token = token;
        entries.clear();
    }

    private static class ConnectTask extends TokenConnectTask<BoxFileHelper> {

        ConnectTask(BoxFileHelper helper, String token, Activity activity, CloudOperationCallback callback) {
            super(helper, token, activity, callback);
        }

        @Override
        protected Boolean doInBackground2(Object... params) {
            // The token stored for the slot is used, not the one handed to the constructor.
            int index = helper.getFlags();
            helper.setToken(helper.getPrefs().getString("token_" + index, null));
            try {
                // the user's name and login; a refused token is refreshed once
                JsonObject user = helper.call(new Request.Builder().url(getApiUrl() + "/users/me"), "box user");
                // Saved so getItemInfo can show the name and login as title and path.
                helper.getPrefs().edit()
                        .putString("name_" + index, getString(user, "name"))
                        .putString("login_" + index, getString(user, "login"))
                        .commit();
                return true;
            } catch (PermissionDeniedException e) {
                helper.setToken(null);
                unauthorized = true;
                return false;
            } catch (FileException e) {
                helper.setToken(null);
                e.printStackTrace();
                return false;
            }
        }
    }

    void signIn(Activity activity, final CloudOperationCallback callback) {
        // Captured before the dialog opens, so tokens go to the slot that was current when sign-in
        // began.
        final int index = getFlags();
        String clientId = System.getProperty("box.client.id", "");
        String redirectUri = System.getProperty("box.redirect.uri", REDIRECT_URI);
        String authUrl = Uri.parse(System.getProperty("box.auth.url", AUTH_URL)).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .build().toString();
        OAuthDialog.create(activity, authUrl, System.getProperty("box.token.url", TOKEN_URL), clientId,
                System.getProperty("box.client.secret", ""), redirectUri, new SignInCallback(callback) {
                    @Override
                    void signedIn(String token, Bundle bundle) {
                        // Saving must come before connect, since ConnectTask reads the token from
                        // preferences rather than from its argument.
                        saveTokens(index, token, bundle.getString("refresh_token"));
                        connect(token, null, callback);
                    }
                }).show();
    }

    /**
     * The task reads the token stored for the account itself.
     */
    @Override
    void connect(String token, Activity activity, CloudOperationCallback callback) {
        new ConnectTask(this, token, activity, callback).executeSerially();
    }

    @Override
    public synchronized void releaseResources() {
        token = null;
        entries.clear();
    }

    /**
     * False as well when the account was removed or signed in again since.
     */
    @Override
    public synchronized boolean isConnected() {
        return token != null && token.equals(getPrefs().getString("token_" + getFlags(), null));
    }

    /**
     * Sends the request with the access token; a 401 refreshes the token and sends it once more.
     */
    private Response execute(Request.Builder builder, String what) throws FileException {
        try {
            // Remembers which token was sent, to tell whether another thread has replaced it in
            // the meantime.
            String sent = getToken();
            Response response = HTTP.newCall(builder.header("Authorization", "Bearer " + sent).build()).execute();
            // Retries once, either because the token already changed since sending or because a
            // refresh succeeded; a second 401 is returned to the caller as is.
            if (response.code() == 401 && (!sent.equals(getToken()) || refreshTokens())) {
                // The first response is closed before the retry so its connection is released.
                response.close();
                // header() replaces the earlier Authorization value instead of adding a second
                // one.
                response = HTTP.newCall(builder.header("Authorization", "Bearer " + getToken()).build()).execute();
            }
            return response;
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

    private static RequestBody json(JsonObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    /**
     * Builds {"id": id}, the form Box uses for the "parent" of a created, moved or copied item.
     */
    private static JsonObject itemRef(String id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        return ref;
    }

    private String itemUrl(FileEntry file) {
        // A folder with id 123 gives ".../folders/123"; a file gives ".../files/123".
        return getApiUrl() + (file.isDirectory() ? "/folders/" : "/files/") + file.getFileId();
    }

    private synchronized BoxEntry getKnown(String path) {
        return entries.get(path);
    }

    /**
     * Drops the entry at path and everything under it.
     */
    private synchronized void forget(String path) {
        // Matching on path plus "/" keeps siblings apart: forgetting "/a" drops "/a" and "/a/b"
        // but keeps "/ab".
        Iterator<String> it = entries.keySet().iterator();
        while (it.hasNext()) {
            String p = it.next();
            if (p.equals(path) || p.startsWith(path + "/")) {
                it.remove();
            }
        }
    }

    /**
     * Replaces any cached entry at the same path.
     */
    private synchronized void added(String parentPath, JsonObject item) {
        BoxEntry entry = new BoxEntry(this, parentPath, item);
        entries.put(entry.getPath(), entry);
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        // The root is never cached; a fresh entry with id "0" is returned each time.
        if ("/".equals(path)) {
            return new BoxEntry(this, path);
        }
        BoxEntry entry = getKnown(path);
        if (entry != null) {
            return entry;
        }
        // Recurses toward the root, so an unknown "/a/b" resolves the root, lists it to find "/a",
        // then lists "/a" to find "/a/b": one listing per unknown level.
        FileEntry parent = fromPath(PathUtils.getParentPath(path));
        if (parent.exists() && parent.isDirectory()) {
            listChildren(parent);
            entry = getKnown(path);
            if (entry != null) {
                return entry;
            }
        }
        // Not found, or the parent is missing or a file: the result has a null id, so exists() is
        // false.
        return new BoxEntry(this, path);
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        List<FileEntry> list = new ArrayList<FileEntry>();
        int total;
        do {
            // The offset is the count gathered so far; with 2500 items the pages start at 0, 1000
            // and 2000.
            JsonObject page = call(new Request.Builder().url(getApiUrl() + "/folders/" + dir.getFileId()
                    + "/items?fields=" + ITEM_FIELDS + "&limit=1000&offset=" + list.size()), "box list");
            // An empty page ends the loop even if fewer than total_count items came back.
            if (!page.has("entries") || page.getAsJsonArray("entries").size() == 0) {
                break;
            }
            for (JsonElement item : page.getAsJsonArray("entries")) {
                list.add(new BoxEntry(this, dir.getPath(), item.getAsJsonObject()));
            }
            String t = getString(page, "total_count");
            // Without total_count the list size is taken as the total, which ends the loop after
            // this page.
            total = t != null ? Integer.parseInt(t) : list.size();
        } while (list.size() < total);
        // Children of dir cached earlier are dropped first, so items removed on Box disappear from
        // the cache; entries deeper than one level stay.
        synchronized (this) {
            Iterator<BoxEntry> it = entries.values().iterator();
            while (it.hasNext()) {
                if (dir.getPath().equals(it.next().getParentPath())) {
                    it.remove();
                }
            }
            for (FileEntry e : list) {
                entries.put(e.getPath(), (BoxEntry) e);
            }
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        Request.Builder builder = new Request.Builder().url(getApiUrl() + "/files/" + file.getFileId() + "/content");
        // A positive skip resumes with a Range request; 0 downloads the whole file.
        if (skip > 0) {
            builder.header("Range", "bytes=" + skip + "-");
        }
        Response response = execute(builder, "box download");
        // The response is closed before throwing, since no stream will be handed out.
        if (!response.isSuccessful() || response.body() == null) {
            int code = response.code();
            response.close();
            throw error(code, "box download", "");
        }
        // The stream is the open response body; the caller must close it to release the
        // connection.
        return response.body().byteStream();
    }

    @Override
    public void writeFile(FileEntry file, final InputStream is, final String contentType, final long size,
                          final Cancellable cancel, final ProgressListener listener) throws FileException, LegacyFileException {
        try {
            String parentPath = PathUtils.getParentPath(file.getPath());
            FileEntry parent = fromPath(parentPath);
            // The upload needs the parent's id, so a missing parent fails with the parent path as
            // message.
            if (!parent.exists()) {
                throw new FileException(parentPath);
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("name", file.getName());
            attributes.add("parent", itemRef(parent.getFileId()));
            RequestBody content = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(contentType != null ? contentType : "application/octet-stream");
                }

                @Override
                public long contentLength() {
                    // The declared length is the caller's size, which the streamed bytes should
                    // match.
                    return size;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Bytes pass through ProgressInputStream, which is given the cancel token and
                    // the listener for the upload.
                    sink.writeAll(Okio.source(new ProgressInputStream(is, size, cancel, listener)));
                }
            };
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("attributes", attributes.toString())
                    .addFormDataPart("file", file.getName(), content)
                    .build();
            JsonObject answer = call(new Request.Builder()
                    .url(System.getProperty("box.upload.url", UPLOAD_URL) + "/files/content").post(body), "box upload");
            // The first element of entries is the stored file; it is cached under the parent path.
            if (answer.has("entries") && answer.getAsJsonArray("entries").size() > 0) {
                added(parentPath, answer.getAsJsonArray("entries").get(0).getAsJsonObject());
            }
        } catch (FileException e) {
            // An error raised while the body streams arrives as an IOException inside the
            // FileException; the inner LegacyFileException is rethrown so callers see it directly.
            if (e.getCause() instanceof IOException && e.getCause().getCause() instanceof LegacyFileException) {
                throw (LegacyFileException) e.getCause().getCause();
            }
            throw e;
        } finally {
            // The input stream is closed on every outcome, so callers must not reuse it.
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            String parentPath = PathUtils.getParentPath(path);
            FileEntry parent = fromPath(parentPath);
            if (!parent.exists()) {
                // A missing parent, like any failed call below, gives false instead of an
                // exception.
                return false;
            }
            JsonObject json = new JsonObject();
            json.addProperty("name", PathUtils.getFileName(path));
            json.add("parent", itemRef(parent.getFileId()));
            // The answer describes the new folder, which is cached under its parent.
            added(parentPath, call(new Request.Builder().url(getApiUrl() + "/folders").post(json(json)), "box mkdir"));
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        // Size is read before the move, while src still describes the item, for the progress
        // report.
        long size = src.getSize();
        String parentPath = PathUtils.getParentPath(dst.getPath());
        JsonObject json = new JsonObject();
        json.addProperty("name", dst.getName());
        json.add("parent", itemRef(fromPath(parentPath).getFileId()));
        // One PUT both renames and moves; the answer holds the item at its new place.
        JsonObject moved = call(new Request.Builder().url(itemUrl(src) + "?fields=" + ITEM_FIELDS).put(json(json)), "box move");
        // The old path and everything under it are dropped, since their paths no longer hold;
        // children are fetched again on the next listing.
        forget(src.getPath());
        added(parentPath, moved);
        // Progress is reported once, in full, after Box has finished.
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        long size = src.getSize();
        String parentPath = PathUtils.getParentPath(dst.getPath());
        JsonObject json = new JsonObject();
        json.addProperty("name", dst.getName());
        json.add("parent", itemRef(fromPath(parentPath).getFileId()));
        // Box copies on its side; only the copy is cached, and the source entry stays as it was.
        added(parentPath, call(new Request.Builder().url(itemUrl(src) + "/copy?fields=" + ITEM_FIELDS).post(json(json)),
                "box copy"));
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    /**
     * Moves the file, or the empty folder, to the Box trash.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        // forget runs only after Box accepted the delete; a failed call throws first and the cache
        // keeps the entry.
        call(new Request.Builder().url(itemUrl(file)).delete(), "box delete");
        forget(file.getPath());
    }

    /**
     * Moves the folder with its contents to the Box trash.
     */
    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // recursive=true is added only for folders; a file URL gets no query.
        call(new Request.Builder().url(itemUrl(file) + (file.isDirectory() ? "?recursive=true" : "")).delete(),
                "box delete");
        forget(file.getPath());
    }
}
