/*
 * Keeps Google accounts and serves the Drive of the connected one. prepareStorageAccess binds a
 * device account to the current slot; ConnectTask then gets a token, builds the Drive client and
 * checks it with an about call before setDrive installs it. Every file operation goes through
 * getDrive, which refuses while no client is set. Drive addresses items by id, so a
 * path-to-DriveFile map is filled by listChildren and the write operations and trimmed by forget,
 * and fromPath resolves an unknown path by listing its parents from the root down. The client, the
 * account name and that map are shared state guarded by this object's monitor.
 */
package com.zaldenex.filemanager.local;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Google Drive accounts and the Drive file system of one account (Drive API v2). getInstance gives
 * the account store: the Google accounts are kept in the "DrivePrefs" preferences, one numbered
 * slot per account. The access token comes from the AccountManager (the fragment asks for the
 * accounts permission first); when the user must allow the access, the connect result is the
 * Intent to start.
 * Drive is addressed by file id, so the entries met are kept by path. The API address is the system
 * property drive.root.url (the public address by default), so that a stand-in server can take its
 * place.
 */
public class DriveUtils extends CloudAccountProvider {

    static final String ROOT_URL = "https://www.googleapis.com/";
    static final String ACCOUNT_TYPE = "com.google";
    /**
     * The token type handed to AccountManager for Google accounts: full Drive access, in the
     * "oauth2:" scope form.
     */
    static final String SCOPE = "oauth2:" + DriveScopes.DRIVE;
    /**
     * Drive marks folders by this MIME type; makeDirectory creates a folder by inserting metadata
     * with this type and no content.
     */
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static DriveUtils accountStore;

    /**
     * Null until a connect succeeds and again after releaseResources.
     */
    private Drive drive;

    /**
     * The account the current client was built for; isConnected compares it with the account now
     * saved for this slot.
     */
    private String accountName;

    /**
     * The entries met so far, by path.
     */
    private final Map<String, DriveFile> files = new HashMap<String, DriveFile>();

    /**
     * Synchronized so that concurrent first calls build only one store; it keeps the application
     * context, so no Activity is held, and is given slot -1.
     */
    public static synchronized DriveUtils getInstance(Context context) {
        if (accountStore == null) {
            accountStore = new DriveUtils();
            accountStore.init(context.getApplicationContext(), StorageLocation.GOOGLEDRIVE, -1);
        }
        return accountStore;
    }

    public DriveUtils() {
        super("DrivePrefs", "account", "name");
    }

    /**
     * The name of a Drive file in paths. Titles may hold "/", the path separator here.
     */
    public static String getTitle(File file) {
        String title = file.getTitle();
        // A title such as "a/b" becomes "a_b", keeping it one path segment; a missing title
        // becomes "".
        return title == null ? "" : title.replace('/', '_');
    }

    /**
     * Title = the user's name (the account until the first connect), path = the Google account.
     */
    public VolumeInfo getItemInfo(int index) {
        return getNamedItemInfo(StorageLocation.GOOGLEDRIVE, index, "account");
    }

    void saveAccount(int index, String account) {
        // commit writes the preferences synchronously, so the slot is bound before any connect
        // starts.
        editSlot(index, account).commit();
    }

    /**
     * Sends the account's token, and on a 401 takes a new one from the AccountManager and retries.
     */
    class Credential implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler {
        Account account;
        /**
         * Replaced in handleResponse after a refresh, so later requests pick up the new token in
         * initialize.
         */
        String token;

        Credential(Account account, String token) {
            this.account = account;
            this.token = token;
        }

        @Override
        public void initialize(HttpRequest request) {
            // Each request the client builds passes through here, so each carries the current
            // token and has this object as its failure handler.
            request.getHeaders().setAuthorization("Bearer " + token);
            request.setUnsuccessfulResponseHandler(this);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            // Only a 401 on a retryable request is handled; returning false leaves every other
            // failure to the client's normal error path.
            if (response.getStatusCode() != 401 || !supportsRetry) {
                return false;
            }
            AccountManager am = AccountManager.get(getContext());
            // The stale token must be invalidated first, or AccountManager would hand back the
            // same cached value.
            am.invalidateAuthToken(ACCOUNT_TYPE, token);
            try {
                // Blocks the calling thread, which is the one running the request; any exception
                // makes the request fail with its original response.
                token = am.blockingGetAuthToken(account, SCOPE, true);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (token == null) {
                return false;
            }
            // initialize has already run for this request, so its header is set again here; true
            // tells the library to resend it.
            request.getHeaders().setAuthorization("Bearer " + token);
            return true;
        }
    }

    private static class ConnectTask extends PriorityAsyncTask<Object, Void, Object> {

        DriveUtils helper;
        String accountName;
        CloudOperationCallback callback;

        ConnectTask(DriveUtils helper, String accountName, CloudOperationCallback callback) {
            super(Priority.HIGHER);
            this.helper = helper;
            this.accountName = accountName;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onConnecting();
            }
        }

        /**
         * Gives TRUE, the Intent by which the user allows the access, or an error message.
         */
        @Override
        protected Object doInBackground2(Object... params) {
            Account account = new Account(accountName, ACCOUNT_TYPE);
            try {
                // With notifyAuthFailure false, when the user must still allow the access the
                // result carries KEY_INTENT instead of a token; getResult blocks, which is why
                // this runs in the background.
                Bundle result = AccountManager.get(helper.getContext())
                        .getAuthToken(account, SCOPE, null, false, null, null).getResult();
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    return intent;
                }
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    // Neither an intent nor a token: reported as a plain failure with no message.
                    return Boolean.FALSE;
                }
                Drive d = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                        helper.new Credential(account, token))
                        .setRootUrl(System.getProperty("drive.root.url", ROOT_URL))
                        .setApplicationName("FileManager")
                        .build();
                // The about call proves the token works and fetches the user's name, which is
                // saved under "name_" for this slot so the volume list can show it.
                String name = d.about().get().execute().getName();
                helper.getPrefs().edit().putString("name_" + helper.getFlags(), name).commit();
                // Installed only after the check passed; setDrive also empties the path cache.
                helper.setDrive(d, accountName);
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a network one, comes back as its message, which may be
                // null.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (callback != null) {
                if (Boolean.TRUE.equals(result)) {
                    callback.onResult(true, null);
                } else {
                    // Boolean.FALSE maps to no detail; an Intent or a message string is passed on
                    // unchanged for the caller to act on.
                    callback.onResult(false, result instanceof Boolean ? null : result);
                }
            }
        }
    }

    /**
     * An account slot without an account takes one of the device's Google accounts not yet added,
     * chosen by the user when there are several.
     */
    @Override
    public void prepareStorageAccess(Activity activity, Fragment fragment, final CloudOperationCallback callback) {
        // getFlags() is used as the account slot index here and in the "account_" and "name_"
        // keys.
        final int index = getFlags();
        String accountName = getPrefs().getString("account_" + index, null);
        // A slot already bound to an account connects directly, without asking.
        if (accountName != null) {
            new ConnectTask(this, accountName, callback).executeSerially();
            return;
        }
        // Volume paths are account names, so accounts already added in other slots are left out of
        // the choice.
        List<String> added = new ArrayList<String>();
        for (VolumeInfo info : getVolumes()) {
            added.add(info.getPath());
        }
        final List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(getContext()).getAccountsByType(ACCOUNT_TYPE)) {
            if (!added.contains(account.name)) {
                names.add(account.name);
            }
        }
        if (names.isEmpty()) {
            // No free Google account on the device: fails with no detail.
            callback.onResult(false, null);
        } else if (names.size() == 1) {
            // Saved before connecting, so the slot stays bound to this account even if the connect
            // then fails.
            saveAccount(index, names.get(0));
            new ConnectTask(this, names.get(0), callback).executeSerially();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.location_googledrive)
                    .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAccount(index, names.get(which));
                            new ConnectTask(DriveUtils.this, names.get(which), callback).executeSerially();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the chooser counts as a failed connect.
                            callback.onResult(false, null);
                        }
                    })
                    .show();
        }
    }

    synchronized void setDrive(Drive drive, String accountName) {
        this.drive = drive;
        this.accountName = accountName;
        // Cached paths belong to the previous client, so they are dropped.
        files.clear();
    }

    private synchronized Drive getDrive() throws FileException {
        if (drive == null) {
            throw new FileException("Not connected to Google Drive");
        }
        return drive;
    }

    @Override
    public synchronized void releaseResources() {
        drive = null;
        files.clear();
    }

    /**
     * False as well when the account was removed from this slot since.
     */
    @Override
    public synchronized boolean isConnected() {
        // Also false right after an account switch in this slot, since accountName then differs
        // from the saved one.
        return drive != null && accountName.equals(getPrefs().getString("account_" + getFlags(), null));
    }

    private synchronized DriveFile getKnown(String path) {
        return files.get(path);
    }

    private synchronized void remember(DriveFile file) {
        files.put(file.getPath(), file);
    }

    /**
     * Drops the entry at path and everything under it.
     */
    private synchronized void forget(String path) {
        Iterator<String> it = files.keySet().iterator();
        while (it.hasNext()) {
            String p = it.next();
            // For "/a" this drops "/a" and "/a/b" but keeps "/ab", because of the added "/".
            if (p.equals(path) || p.startsWith(path + "/")) {
                it.remove();
            }
        }
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        if ("/".equals(path)) {
            // The root is made directly and never cached or looked up.
            return new DriveFile(this, path);
        }
        DriveFile file = getKnown(path);
        if (file != null) {
            return file;
        }
        // Recursive walk: for "/a/b", not cached, it resolves "/a" (which lists "/" if needed),
        // then lists "/a" and looks for "/a/b" again. If "/a" is missing, parent.exists() is false
        // and no listing is done.
        DriveFile parent = (DriveFile) fromPath(PathUtils.getParentPath(path));
        if (parent.exists() && parent.isDirectory()) {
            listChildren(parent);
            file = getKnown(path);
            if (file != null) {
                return file;
            }
        }
        // Not found, or the parent is missing or not a folder: an entry without Drive metadata for
        // this path, which is not remembered.
        return new DriveFile(this, parent, null, path);
    }

    @Override
    public List<FileEntry> listChildren(FileEntry dir) throws FileException {
        DriveFile parent = (DriveFile) dir;
        List<FileEntry> list = new ArrayList<FileEntry>();
        try {
            // Asks for the untrashed items whose parents include this folder's id, up to 1000 per
            // page.
            Drive.Files.List request = getDrive().files().list()
                    .setQ("'" + parent.getFileId() + "' in parents and trashed = false")
                    .setMaxResults(1000);
            String pageToken;
            do {
                FileList result = request.execute();
                for (File f : result.getItems()) {
                    // The path is built from the sanitized title, so two items with the same title
                    // get the same path; both are returned, but the cache keeps the later one.
                    list.add(new DriveFile(this, parent, f, PathUtils.joinPath(parent.getPath(), getTitle(f))));
                }
                pageToken = result.getNextPageToken();
                request.setPageToken(pageToken);
            } while (pageToken != null && pageToken.length() > 0);
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("drive list", e);
        }
        // The network listing runs outside the lock; then this folder's cached children are
        // replaced, so items gone on the server disappear from the cache. Deeper entries under a
        // removed child are not touched here.
        synchronized (this) {
            Iterator<DriveFile> it = files.values().iterator();
            while (it.hasNext()) {
                if (parent.getPath().equals(it.next().getParentPath())) {
                    it.remove();
                }
            }
            for (FileEntry e : list) {
                remember((DriveFile) e);
            }
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        try {
            Drive.Files.Get request = getDrive().files().get(file.getFileId());
            if (skip > 0) {
                // Resumes part way, e.g. skip 100 sends "bytes=100-" and the stream starts at byte
                // 100.
                request.getRequestHeaders().setRange("bytes=" + skip + "-");
            }
            // Downloads the file content rather than its metadata.
            return request.executeMediaAsInputStream();
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("drive download", e);
        }
    }

    private File newMetadata(String path, String mimeType) throws FileException {
        // May list the parent folder through fromPath; a parent that is not found makes the write
        // fail with the target path as message.
        FileEntry parent = fromPath(PathUtils.getParentPath(path));
        if (!parent.exists()) {
            throw new FileException(path);
        }
        // The title is the raw last path segment and the only parent is the resolved folder's id.
        return new File().setTitle(PathUtils.getFileName(path)).setMimeType(mimeType)
                .setParents(Collections.singletonList(new ParentReference().setId(parent.getFileId())));
    }

    private void added(String path, File created) throws FileException {
        // Records the new item under the caller's path, so fromPath finds it without a new
        // listing.
        remember(new DriveFile(this, (DriveFile) fromPath(PathUtils.getParentPath(path)), created, path));
    }

    @Override
    public void writeFile(FileEntry file, InputStream is, String contentType, long size,
                          Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException {
        // A null content type falls back to the generic binary type for both the upload and the
        // new file's MIME type.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        try {
            InputStreamContent content = new InputStreamContent(contentType,
                    new ProgressInputStream(is, size, cancel, listener));
            // The declared length is the caller's size, so the stream is expected to yield exactly
            // that many bytes.
            content.setLength(size);
            // insert always creates a new Drive item.
            File created = getDrive().files().insert(newMetadata(file.getPath(), contentType), content).execute();
            added(file.getPath(), created);
        } catch (IOException e) {
            if (e.getCause() instanceof LegacyFileException) {
                // A LegacyFileException wrapped in the IOException is rethrown unwrapped instead
                // of being turned into a network error.
                throw (LegacyFileException) e.getCause();
            }
            throw ExceptionFactory.convertNetworkException("drive upload", e);
        } finally {
            try {
                // The caller's stream is closed in every case, success or failure; a close failure
                // is ignored.
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public boolean makeDirectory(String path) {
        try {
            // Metadata only, with the folder MIME type; a missing parent or no connection gives
            // false.
            File created = getDrive().files().insert(newMetadata(path, FOLDER_TYPE)).execute();
            added(path, created);
            return true;
        } catch (FileException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException {
        try {
            long size = src.getSize();
            // Both parent ids come through fromPath, which may list folders; a move needs them to
            // change the parent reference.
            String oldParent = fromPath(src.getParentPath()).getFileId();
            String newParent = fromPath(PathUtils.getParentPath(dst.getPath())).getFileId();
            Drive.Files.Patch request = getDrive().files().patch(src.getFileId(),
                    new File().setTitle(dst.getName()));
            // Same folder: only the title changes. Otherwise the new parent is added and the old
            // one removed in the same patch.
            if (!oldParent.equals(newParent)) {
                request.setAddParents(newParent).setRemoveParents(oldParent);
            }
            File moved = request.execute();
            // The old path and everything cached under it are dropped, then only the moved item is
            // recorded; a moved folder's contents are listed again on demand.
            forget(src.getPath());
            added(dst.getPath(), moved);
            if (listener != null) {
                // Done server-side in one call, so progress jumps straight from nothing to
                // complete.
                listener.onProgress(size, size);
            }
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("drive move", e);
        }
    }

    @Override
    public void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        try {
            long size = src.getSize();
            // Copied on the server under the target's title and parent, keeping the source's MIME
            // type; no bytes pass through the device.
            File created = getDrive().files().copy(src.getFileId(), newMetadata(dst.getPath(), src.getMimeType()))
                    .execute();
            added(dst.getPath(), created);
            if (listener != null) {
                listener.onProgress(size, size);
            }
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("drive copy", e);
        }
    }

    /**
     * Moves the file or the folder with its contents to the Drive trash.
     */
    @Override
    public void deleteFile(FileEntry file) throws FileException {
        try {
            // Moved to the trash, not erased; listChildren already leaves trashed items out.
            getDrive().files().trash(file.getFileId()).execute();
            forget(file.getPath());
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("drive delete", e);
        }
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // Trashing a folder takes its contents with it, so one call covers the whole tree.
        deleteFile(file);
    }
}
