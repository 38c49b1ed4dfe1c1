/*
 * Keeps Dropbox accounts and serves the files of the connected one. A stored token is checked by
 * ConnectTask, which fetches the account, saves its name and e-mail, and only then installs the
 * client with setClient. update and isConnected compare the token held by the client with the one
 * stored for the slot, so a re-sign-in or removal elsewhere is noticed. Every file operation goes
 * through getClient, which refuses while no client is set; paths are passed to the API as they
 * are, except the root in listChildren.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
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

/**
 * Dropbox accounts and the Dropbox file system of one account (API v2 through the SDK, over
 * DropboxHttpRequestor). getInstance gives the account store: the accounts are kept in the
 * "DropboxPrefs" preferences, one numbered slot per account. FileSystemRegistry makes one provider
 * per account key.
 * The API and content addresses are the system properties dropbox.api.url and dropbox.content.url
 * (the public hosts by default), so that a stand-in server can take their place. Sign-in goes
 * through OAuthDialog (token flow); the app key is the system property dropbox.client.id.
 */
public class DropboxCache extends OAuthAccountProvider {

    static final String API_URL = "https://api.dropboxapi.com";
    static final String CONTENT_URL = "https://content.dropboxapi.com";
    static final String AUTH_URL = "https://www.dropbox.com/oauth2/authorize";
    /**
     * Used with AUTH_URL by signIn for the token flow.
     */
    static final String REDIRECT_URI = "https://localhost/dropbox-auth";

    /**
     * Created once by getInstance and kept for the life of the process, with slot -1.
     */
    private static DropboxCache accountStore;

    private DbxClientV2 client;

    /**
     * The token the current client was built with; update and isConnected compare it with the
     * stored one.
     */
    private String clientToken;

    public static synchronized DropboxCache getInstance(Context context) {
        if (accountStore == null) {
            accountStore = new DropboxCache();
            accountStore.init(context.getApplicationContext(), StorageLocation.DROPBOX, -1);
        }
        return accountStore;
    }

    public DropboxCache() {
        super("DropboxPrefs", "name", "email");
    }

    /**
     * Title = the account's display name, path = its e-mail address.
     */
    public VolumeInfo getItemInfo(int index) {
        SharedPreferences sp = getPrefs();
        // Both values come from saveAccount and stay null until a connect has succeeded for this
        // slot.
        return new VolumeInfo(StorageLocation.DROPBOX, index, sp.getString("name_" + index, null),
                sp.getString("email_" + index, null), null);
    }

    void saveToken(int index, String token) {
        editSlot(index, token).commit();
    }

    void saveAccount(int index, FullAccount account) {
        // Refreshed on each successful connect, so a changed display name or e-mail shows up after
        // the next connect.
        getPrefs().edit().putString("name_" + index, account.getName().getDisplayName())
                .putString("email_" + index, account.getEmail())
                .commit();
    }

    /**
     * Called when the screen comes back: takes the token stored for this account now, since the
     * account may have been signed in again or removed meanwhile.
     */
    public synchronized void update() {
        // Three cases: no stored token drops the client, a new token builds a new client, and an
        // unchanged token keeps the existing one.
        String token = getPrefs().getString("token_" + getFlags(), null);
        if (token == null) {
            client = null;
            clientToken = null;
        } else if (!token.equals(clientToken)) {
            client = createClient(token);
            clientToken = token;
        }
    }

    static DbxClientV2 createClient(String token) {
        // Each client gets its own request config, using the requestor for the configured
        // addresses.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("FileManager")
                .withHttpRequestor(createRequestor())
                .build();
        return new DbxClientV2(config, token);
    }

    /**
     * DropboxHttpRequestor.DEFAULT, or one that sends the requests to the configured addresses.
     */
    static DropboxHttpRequestor createRequestor() {
        final String api = System.getProperty("dropbox.api.url", API_URL);
        final String content = System.getProperty("dropbox.content.url", CONTENT_URL);
        // Both properties unset or equal to the defaults: the shared default requestor, with no
        // rewriting.
        if (api.equals(API_URL) && content.equals(CONTENT_URL)) {
            return DropboxHttpRequestor.DEFAULT;
        }
        return new DropboxHttpRequestor(DropboxHttpRequestor.RequestConfig.DEFAULT) {

            String rewrite(String url) {
                // Only the host prefix is swapped and the rest is kept: API_URL followed by
                // "/2/files/list_folder" becomes the configured api prefix followed by the same
                // "/2/files/list_folder". Other URLs pass unchanged.
                if (url.startsWith(API_URL)) {
                    return api + url.substring(API_URL.length());
                } else if (url.startsWith(CONTENT_URL)) {
                    return content + url.substring(CONTENT_URL.length());
                }
                return url;
            }

            @Override
            public com.dropbox.core.http.HttpRequestor.Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                // POST, PUT and GET are the only calls rewritten.
                return super.startPost(rewrite(url), headers);
            }

            @Override
            public com.dropbox.core.http.HttpRequestor.Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return super.startPut(rewrite(url), headers);
            }

            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return super.doGet(rewrite(url), headers);
            }
        };
    }

    private synchronized DbxClientV2 getClient() throws FileException {
        // Not connected: file operations fail with a FileException instead of a null client.
        if (client == null) {
            throw new FileException("Not connected to Dropbox");
        }
        return client;
    }

    synchronized void setClient(DbxClientV2 client, String token) {
        this.client = client;
        this.clientToken = token;
    }

    /**
     * The API names the root "".
     */
    private static String toApiPath(String path) {
        // Only the root is mapped; all other paths are sent unchanged.
        return "/".equals(path) ? "" : path;
    }

    private static class ConnectTask extends TokenConnectTask<DropboxCache> {

        ConnectTask(DropboxCache helper, String token, Activity activity, CloudOperationCallback callback) {
            super(helper, token, activity, callback);
        }

        @Override
        protected Boolean doInBackground2(Object... params) {
            // A fresh client from the candidate token; nothing shared is changed unless the check
            // below succeeds.
            DbxClientV2 c = createClient(token);
            try {
                // checks the token and refreshes the account's name
                helper.saveAccount(helper.getFlags(), c.users().getCurrentAccount());
            } catch (InvalidAccessTokenException e) {
                // A rejected token sets unauthorized and fails; other API errors only fail.
                unauthorized = true;
                return false;
            } catch (DbxException e) {
                e.printStackTrace();
                return false;
            }
            // Installed together with its token, so isConnected holds until the stored token
            // changes.
            helper.setClient(c, token);
            return true;
        }
    }

    void signIn(Activity activity, CloudOperationCallback callback) {
        // The "dropbox" name, authorize URL and redirect URI drive the shared token sign-in.
        signInForToken(activity, "dropbox", AUTH_URL, REDIRECT_URI, callback);
    }

    @Override
    void connect(String token, Activity activity, CloudOperationCallback callback) {
        // Run through the serial executor.
        new ConnectTask(this, token, activity, callback).executeSerially();
    }

    @Override
    public synchronized void releaseResources() {
        client = null;
        clientToken = null;
    }

    /**
     * False as well when the account was removed or signed in again since.
     */
    @Override
    public synchronized boolean isConnected() {
        // A re-signed or removed account changes the stored token, so this turns false even while
        // a client exists.
        return client != null && clientToken.equals(getPrefs().getString("token_" + getFlags(), null));
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        if ("/".equals(path)) {
            // The root is made without a request.
            return new DropboxFileEntry(this, path);
        }
        try {
            return new DropboxFileEntry(this, getClient().files().getMetadata(path));
        } catch (GetMetadataErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                // Only a path-not-found error gives an entry without metadata for the path; any
                // other lookup error becomes a FileException carrying the path.
                return new DropboxFileEntry(this, path);
            }
            throw new FileException(path, e);
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox getmetadata", e);
        }
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        List<FileEntry> list = new ArrayList<FileEntry>();
        try {
            // The root goes out as "".
            ListFolderResult result = getClient().files().listFolder(toApiPath(dir.getPath()));
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    list.add(new DropboxFileEntry(this, metadata));
                }
                if (!result.getHasMore()) {
                    break;
                }
                // Further pages are fetched by cursor until hasMore is false, all collected into
                // one list.
                result = getClient().files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox listfolder", e);
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        try {
            final com.dropbox.core.DbxDownloader<?> downloader;
            if (skip > 0) {
                // A positive skip starts the download at that byte offset, e.g. skip 100 sends the
                // content from byte 100 on.
                downloader = getClient().files().downloadBuilder(file.getPath()).range(skip).start();
            } else {
                downloader = getClient().files().download(file.getPath());
            }
            return new WrappedInputStream(downloader.getInputStream()) {
                @Override
                public void close() throws IOException {
                    // Closing the wrapper closes the downloader.
                    downloader.close();
                }
            };
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox download", e);
        }
    }

    @Override
    public void writeFile(FileEntry file, InputStream is, String contentType, long size,
                          Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException {
        try {
            // WriteMode.ADD does not overwrite a file already at the path; the whole stream goes
            // in one upload call.
            getClient().files().uploadBuilder(file.getPath()).withMode(WriteMode.ADD)
                    .uploadAndFinish(new ProgressInputStream(is, size, cancel, listener));
        } catch (IOException e) {
            if (e.getCause() instanceof LegacyFileException) {
                // A LegacyFileException wrapped in the IOException is rethrown unwrapped; other
                // failures become network errors.
                throw (LegacyFileException) e.getCause();
            }
            throw ExceptionFactory.convertNetworkException("dropbox upload", e);
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox upload", e);
        } finally {
            try {
                // The caller's stream is closed in every case; a close failure is ignored.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            getClient().files().createFolderV2(path);
            return true;
        } catch (FileException | DbxException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        try {
            long size = src.getSize();
            // Moved on the server; progress is reported once as complete.
            getClient().files().moveV2(src.getPath(), dst.getPath());
            if (listener != null) {
                listener.onProgress(size, size);
            }
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox move", e);
        }
    }

    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        try {
            long size = src.getSize();
            // Copied on the server; the size is read before the call and reported as complete
            // progress.
            getClient().files().copyV2(src.getPath(), dst.getPath());
            if (listener != null) {
                listener.onProgress(size, size);
            }
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox copy", e);
        }
    }

    /**
     * Dropbox deletes a folder with its contents.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        try {
            getClient().files().deleteV2(file.getPath());
        } catch (DbxException e) {
            throw ExceptionFactory.convertNetworkException("dropbox delete", e);
        }
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // deleteV2 already removes a folder with its contents, so one call covers the tree.
        deleteFile(file);
    }
}
