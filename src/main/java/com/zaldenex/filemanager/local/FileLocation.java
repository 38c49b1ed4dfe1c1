/*
 * FTP and FTPS storage for the file manager: it connects with a saved profile, keeps a pool of
 * logged-in clients, and lists, reads, writes, renames, deletes and creates folders on the server.
 * A ConnectTask opens the first client off the main thread and passes it to setConnection, which
 * builds the pool. Each operation then takes a client, uses it, and returns it to the pool, or
 * disconnects it when an IOException leaves its control connection in an unknown state. A read
 * returns an FtpInputStream that keeps its client until the stream is closed. FtpProfileStore
 * keeps each saved connection under numbered preference keys and maps them onto StorageInfo
 * fields.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.ObjectPool;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * FTP and FTPS file system. Each operation takes a logged-in FTPClient from a pool, so a running
 * download does not block listing or upload on the single control connection of a client.
 */
public class FileLocation extends AbstractRemoteFileProvider {

    /**
     * Created on first use by getProfileStore and shared by every instance afterwards.
     */
    static FtpProfileStore profileStore;

    /**
     * Encrypts a password before saveProfile stores it and decrypts it when getItem reads a
     * profile back.
     */
    static TripleDesCipher cipher = new TripleDesCipher("File Manager SFTPHelper Cipher");

    /**
     * Volatile so isConnected and releaseClient can read the current pool without the lock; it is
     * only replaced or cleared inside the synchronized setConnection and releaseResources.
     */
    private volatile ClientPool pool;

    /**
     * Profile of the current connection, set by setConnection; ClientPool.create reads it whenever
     * the pool has to open another client.
     */
    private StorageInfo profile;

    /**
     * The store is built on the application context, so it does not keep the calling activity
     * alive, and every later call reuses it.
     */
    public static FtpProfileStore getProfileStore(Context context) {
        if (profileStore == null) {
            profileStore = new FtpProfileStore(context.getApplicationContext());
        }
        return profileStore;
    }

    public FileLocation() {
    }

    /**
     * Connects and logs in with the profile: host, port, user, password, FTPS (mounted), implicit
     * FTPS (primary), active mode (removable) and the control charset (fsType, null = automatic).
     */
    static FTPClient openClient(StorageInfo profile) throws IOException {
        // isMounted selects FTPS, and isPrimary is passed to the FTPSClient constructor to choose
        // implicit rather than explicit TLS.
        FTPClient client;
        if (profile.isMounted()) {
            client = new FTPSClient(profile.isPrimary());
        } else {
            client = new FTPClient();
        }
        // LIST replies are parsed by FtpSystemParser instead of the library's default parser
        // factory.
        client.setParserFactory(new FtpSystemParser());
        // 숨김 파일도 목록에 포함한다 (LIST -a)
        client.setListHiddenFiles(true);
        // With no stored encoding the client switches to UTF-8 when the server advertises it;
        // otherwise the stored charset is used for commands and file names.
        if (TextUtils.isEmpty(profile.getFsType())) {
            client.setAutodetectUTF8(true);
        } else {
            client.setControlEncoding(profile.getFsType());
        }

        // connect sits outside the try: if it throws, no session exists and the exception goes
        // straight to the caller.
        client.connect(profile.getPath(), profile.getIndex());
        try {
            // The server's greeting must be a 2xx reply; a refusal such as 421 throws here, and
            // the catch below disconnects.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new IOException("FTP connect refused: " + client.getReplyString());
            }
            // login reports a rejected user or password by returning false rather than throwing,
            // so the server's reply text is put into the exception.
            if (!client.login(profile.getLabel(), profile.getDescription())) {
                throw new IOException("FTP login failed: " + client.getReplyString());
            }
            // PBSZ and PROT have to be sent after login and before the first data transfer to take
            // effect.
            if (client instanceof FTPSClient) {
                // 데이터 채널도 암호화한다
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // Binary type keeps the bytes unchanged; ASCII type would rewrite line endings in
            // transferred files.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // Every pooled client is opened here, so all clients of one connection use the same
            // active or passive mode.
            if (profile.isRemovable()) {
                client.enterLocalActiveMode();
            } else {
                client.enterLocalPassiveMode();
            }
        } catch (IOException e) {
            // Any failure after connect closes the socket before rethrowing, so a half-opened
            // client never reaches a caller or the pool.
            closeClient(client);
            throw e;
        }
        return client;
    }

    /**
     * Used when a client's state is unknown: it skips logout and only drops the socket, and it
     * swallows the disconnect error so the original failure is what propagates.
     */
    static void closeClient(FTPClient client) {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Pool of logged-in clients for the current profile. It is an inner class so that create can
     * read the enclosing profile field.
     */
    class ClientPool extends ObjectPool<FTPClient> {

        @Override
        public FTPClient acquire() throws FileException {
            FTPClient client = super.acquire();
            // 끊어진 연결은 버리고 새로 연결한다
            try {
                // A client that has been idle may have been dropped by the server. A false NOOP
                // reply, a closed socket or an IOException all lead to a new connection; if that
                // connection fails, create throws a FileException to the caller.
                if (!client.isConnected() || !client.sendNoOp()) {
                    closeClient(client);
                    client = create();
                }
            } catch (IOException e) {
                closeClient(client);
                client = create();
            }
            return client;
        }

        @Override
        protected FTPClient create() throws FileException {
            if (profile == null) {
                throw new FileException("Not connected to server");
            }
            // Connection errors become FileExceptions through ExceptionFactory, so callers handle
            // a single exception type.
            try {
                return openClient(profile);
            } catch (IOException e) {
                throw ExceptionFactory.convertNetworkException("ftp connect", e);
            }
        }

        @Override
        protected void destroy(FTPClient client) {
            // A connected client is logged out before its socket is closed; a logout error is
            // ignored because closeClient drops the connection either way.
            try {
                if (client.isConnected()) {
                    client.logout();
                }
            } catch (IOException e) {
                // ignore
            }
            closeClient(client);
        }
    }

    /**
     * Ends the transfer and returns the client to the pool when closed.
     */
    class FtpInputStream extends WrappedInputStream {
        /**
         * Client carrying the open data transfer; it cannot serve other commands until close has
         * read the transfer's final reply.
         */
        FTPClient client;
        /**
         * Prevents a second close from reading the final reply again and returning the same client
         * to the pool twice.
         */
        boolean closed = false;

        FtpInputStream(FTPClient client, InputStream is) {
            super(is);
            this.client = client;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                // Order matters: closing the data stream first makes the server end the transfer
                // and send its final reply, which completePendingCommand reads. Only after that is
                // the control connection free for reuse.
                try {
                    super.close();
                    client.completePendingCommand();
                    releaseClient(client);
                } catch (IOException e) {
                    // On failure the client is disconnected instead of being pooled, because an
                    // unread reply could still be waiting on its control channel.
                    closeClient(client);
                    throw e;
                }
            }
        }
    }

    /**
     * Opens one client on a background thread. With a helper, the client becomes that provider's
     * first pooled connection; without one, the task only tests that the profile can connect and
     * log in, then disconnects.
     */
    private static class ConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {

        StorageInfo profile;

        String initialPath;

        FileLocation helper;

        CloudOperationCallback callback;

        /**
         * Used by prepareStorageAccess: the profile is read from the store by slot number, and its
         * saved initial path may be null.
         */
        public ConnectTask(Context context, FileLocation helper, CloudOperationCallback callback, int id) {
            super(Priority.HIGHER);
            this.helper = helper;
            this.callback = callback;
            this.profile = getProfileStore(context).getItem(id);
            this.initialPath = profile.getDevicePath();
        }

        /**
         * Used by openItem to check a profile that may not be saved yet; helper stays null, so the
         * test connection is closed after login.
         */
        public ConnectTask(StorageInfo profile, CloudOperationCallback callback) {
            super(Priority.HIGHER);
            this.callback = callback;
            this.profile = profile;
            this.initialPath = profile.getDevicePath();
        }

        @Override
        protected Boolean doInBackground2(Object... params) {
            FTPClient client;
            try {
                // A failed connect or login makes the result false, and the callback still
                // receives the stored initial path.
                client = openClient(profile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (helper != null) {
                // When the profile has no initial path, the working directory right after login
                // becomes the start folder; if PWD fails it stays null.
                if (initialPath == null) {
                    try {
                        initialPath = client.printWorkingDirectory();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                // The client is handed over inside the background work, so the pool already exists
                // by the time onPostExecute reports success.
                helper.setConnection(profile, client);
            } else {
                try {
                    client.logout();
                } catch (IOException e) {
                    // ignore
                }
                closeClient(client);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so onConnecting can show a
            // progress state.
            super.onPreExecute();
            if (callback != null) {
                callback.onConnecting();
            }
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (callback != null) {
                // The path is normalized before it is reported; an empty or null path is passed on
                // unchanged.
                if (!TextUtils.isEmpty(initialPath)) {
                    initialPath = PathUtils.normalizePath(initialPath);
                }
                callback.onResult(connected, initialPath);
            }
        }
    }

    /**
     * An existing pool is destroyed, closing its clients, before the new profile and pool take its
     * place. The client that was just opened seeds the new pool, so the first operation reuses it
     * instead of connecting again.
     */
    synchronized void setConnection(StorageInfo profile, FTPClient client) {
        if (pool != null) {
            pool.destroyAll();
        }
        this.profile = profile;
        this.pool = new ClientPool();
        pool.release(client);
    }

    /**
     * Throws before the connect task has finished and after releaseResources; it shares the
     * instance lock with setConnection.
     */
    private synchronized ClientPool getPool() throws FileException {
        if (pool == null) {
            throw new FileException("Not connected to server");
        }
        return pool;
    }

    private FTPClient acquireClient() throws FileException {
        return getPool().acquire();
    }

    /**
     * The field is read once into a local because releaseResources may clear it at the same time;
     * a client that finishes after the pool is gone is disconnected instead of pooled.
     */
    private void releaseClient(FTPClient client) {
        ClientPool p = pool;
        if (p != null) {
            p.release(client);
        } else {
            closeClient(client);
        }
    }

    @Override
    public void releaseResources() {
        // The field is cleared under the lock, while destroyAll runs outside it so that slow
        // logouts do not block the synchronized methods.
        ClientPool p;
        synchronized (this) {
            p = pool;
            pool = null;
        }
        if (p != null) {
            p.destroyAll();
        }
    }

    @Override
    public boolean isConnected() {
        // True from setConnection until releaseResources; it does not tell whether the pooled
        // sockets are still alive, which acquire checks.
        return pool != null;
    }

    @Override
    public void prepareStorageAccess(Activity activity, android.support.v4.app.Fragment fragment,
            CloudOperationCallback callback) {
        try {
            // getFlags serves as the profile's slot number in the store. The outcome reaches
            // callback.onResult on the main thread; an exception thrown while starting the task is
            // only printed.
            new ConnectTask(getContext(), this, callback, getFlags()).executeSerially();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl(FileEntry file) {
        // Only entries in the "Image" category get a URL; for every other entry the result is
        // null.
        if (!"Image".equals(file.getCategory())) {
            return null;
        }
        return FileUtils.toUri(file);
    }

    @Override
    public InputStream openInputStream(String storageRoot, String path) {
        // With no pool, the caller gets null here instead of an exception.
        if (!isConnected()) {
            return null;
        }
        return openInputStream(path);
    }

    @Override
    public int getOrientation(String storageRoot, String path) {
        // No orientation is read over FTP, so -1 is returned for every path.
        return -1;
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        // The root has no parent listing to search, so its entry is built without contacting the
        // server.
        if ("/".equals(path)) {
            return new FtpFile(this, path);
        }
        // 상위 폴더 목록에서 이름이 같은 항목을 찾는다
        String parent = PathUtils.getParentPath(path);
        String name = PathUtils.getFileName(path);
        FTPClient client = acquireClient();
        try {
            // The parent is listed and searched by exact name: "/pub/a.txt" lists "/pub" and looks
            // for "a.txt". When nothing matches, an entry built from the path alone is returned
            // instead of an exception.
            FTPFile[] files = client.listFiles(parent);
            for (FTPFile f : files) {
                if (f != null && name.equals(f.getName())) {
                    return new FtpFile(this, client, f, path);
                }
            }
            return new FtpFile(this, path);
        } catch (IOException e) {
            // Clearing the local keeps the finally block from returning a broken client to the
            // pool.
            closeClient(client);
            client = null;
            throw ExceptionFactory.convertNetworkException("ftp getfileinfo", e);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    @Override
    public List<FileEntry> listChildren(FileEntry file) throws FileException {
        // Callers must pass a directory; otherwise the assertion throws an AssertionFailedError.
        Assert.assertTrue(file.isDirectory());

        String parent = file.getPath();
        List<FileEntry> list = new ArrayList<FileEntry>();
        FTPClient client = acquireClient();
        try {
            FTPFile[] files = client.listFiles(parent);
            // The reply code is checked after listing: 550 (FILE_UNAVAILABLE) is reported as a
            // PermissionDeniedException and any other non-2xx reply as a FileException carrying
            // the server's text.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                if (client.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                    throw new PermissionDeniedException(parent, new IOException(client.getReplyString()));
                }
                throw new FileException(parent, new IOException(client.getReplyString()));
            }
            for (FTPFile f : files) {
                if (f == null) {
                    continue;
                }
                String fileName = f.getName();
                // Hidden listing can return the "." and ".." entries, which are not children and
                // are skipped.
                if (fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }
                // A child's path is the parent path joined with its name, e.g. "/pub" and "a.txt"
                // give "/pub/a.txt".
                list.add(new FtpFile(this, client, f, PathUtils.joinPath(parent, fileName)));
            }
        } catch (IOException e) {
            closeClient(client);
            client = null;
            throw ExceptionFactory.convertNetworkException("ftp listfiles", e);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileEntry file, long offset) throws FileException {
        // The client stays checked out until the returned stream is closed, so callers must close
        // it to give the client back. The restart offset makes the download begin at that byte; an
        // offset of 0 reads the whole file.
        FTPClient client = acquireClient();
        try {
            client.setRestartOffset(offset);
            InputStream is = client.retrieveFileStream(file.getPath());
            // A null stream means the server refused the download, but the control connection is
            // still in order, so the client goes back to the pool.
            if (is == null) {
                String reply = client.getReplyString();
                releaseClient(client);
                throw new FileException(file.getPath(), new IOException(reply));
            }
            return new FtpInputStream(client, is);
        } catch (IOException e) {
            closeClient(client);
            throw ExceptionFactory.convertNetworkException("ftp getinputstream", e);
        }
    }

    @Override
    public void writeFile(FileEntry file, InputStream source, String contentType, long size,
            Cancellable cancellable, ProgressListener progressListener) throws FileException,
            LegacyFileException {
        // The destination must not exist yet; the assertion throws an AssertionFailedError
        // otherwise.
        Assert.assertFalse(file.exists());

        FTPClient client = null;
        OutputStream os = null;
        try {
            client = acquireClient();
            // A null stream means the server refused the upload; its reply text is put into the
            // exception.
            os = client.storeFileStream(file.getPath());
            if (os == null) {
                throw new FileException(file.getPath(), new IOException(client.getReplyString()));
            }
            try {
                // The size drives progress reporting, and the cancellable lets the copy stop
                // early.
                StreamUtils.copyStream(source, os, size, cancellable, progressListener);
            } finally {
                // This inner finally also runs when the copy fails or is cancelled, so the data
                // connection is always closed and the server's transfer reply read.
                os.close();
                os = null;
                // 전송이 끝나면 서버 응답을 받아야 다음 명령을 보낼 수 있다
                if (!client.completePendingCommand()) {
                    throw new FileException(file.getPath(), new IOException(client.getReplyString()));
                }
            }
        } catch (IOException e) {
            // client stays null until acquireClient returns, hence the check before disconnecting.
            if (client != null) {
                closeClient(client);
                client = null;
            }
            throw ExceptionFactory.convertNetworkException("ftp writefile", e);
        } finally {
            // The source is closed here on every path, so the caller hands ownership of the stream
            // to this method.
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A client that hit an IOException was set to null above, so only intact clients reach
            // the pool.
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    @Override
    public boolean createFile(String path) {
        return createEmptyFile(path);
    }

    @Override
    public boolean makeDirectory(String path) {
        // No connection, a server refusal and an IOException all end in false instead of an
        // exception; only after an IOException is the client discarded.
        FTPClient client;
        try {
            client = acquireClient();
        } catch (FileException e) {
            return false;
        }
        try {
            return client.makeDirectory(path);
        } catch (IOException e) {
            e.printStackTrace();
            closeClient(client);
            client = null;
            return false;
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    @Override
    public void renameFile(FileEntry from, FileEntry to, Cancellable cancellable,
            ProgressListener progressListener) throws FileException {
        // The target must not exist. The rename runs on the server and moves no data, so progress
        // goes straight to complete using the source size read before the rename: a 5000-byte file
        // reports onProgress(5000, 5000) once.
        Assert.assertFalse(to.exists());
        FTPClient client = acquireClient();
        try {
            long size = from.getSize();
            if (!client.rename(from.getPath(), to.getPath())) {
                throw new FileException(from.getPath(), new IOException(client.getReplyString()));
            }
            if (progressListener != null) {
                progressListener.onProgress(size, size);
            }
        } catch (IOException e) {
            closeClient(client);
            client = null;
            throw ExceptionFactory.convertNetworkException("ftp rename", e);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    @Override
    public boolean canWrite(FileEntry file) {
        // Every entry is reported as writable without asking the server; a refusal shows up only
        // when the write itself fails.
        return true;
    }

    @Override
    public void copyFile(FileEntry file, FileEntry destination, Cancellable cancellable,
            ProgressListener listener) throws FileException, LegacyFileException {
        // FTP has no server-side copy: download and upload through two pooled clients.
        InputStream is = openInputStreamAt(file, 0);
        // The download stream keeps one pooled client while writeFile takes a second. writeFile
        // closes the source, which completes the download and returns that client to the pool.
        writeFile(destination, is, file.getMimeType(), file.getSize(), cancellable, listener);
    }

    @Override
    public void deleteFile(FileEntry file) throws FileException {
        FTPClient client = acquireClient();
        try {
            boolean ok;
            // Folders are removed with RMD and files with DELE; since recursive delete is reported
            // as unsupported, callers remove a folder's contents first.
            if (file.isDirectory()) {
                ok = client.removeDirectory(file.getPath());
            } else {
                ok = client.deleteFile(file.getPath());
            }
            if (!ok) {
                throw new FileException(file.getPath(), new IOException(client.getReplyString()));
            }
        } catch (IOException e) {
            closeClient(client);
            client = null;
            throw ExceptionFactory.convertNetworkException("ftp delete", e);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    @Override
    public void deleteRecursively(FileEntry file) throws FileException {
        // Assert.fail throws an AssertionFailedError; isRecursiveDeleteSupported returns false so
        // callers delete item by item instead.
        Assert.fail("not support delete file recursively");
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        return false;
    }

    @Override
    void listDirectory(FileEntry directory, String path, boolean findHidden,
            FileListCallback callback, Cancellable cancellable) throws FileException {
        listRecursively(directory, path, findHidden, callback, cancellable);
    }

    /**
     * FTP profiles in the "FTPPrefs" preferences, one numbered slot per connection.
     */
    public static class FtpProfileStore extends StorageProvider {
        Context context;

        public FtpProfileStore(Context context) {
            this.context = context;
        }

        /**
         * Slots 0 to count-1 are scanned, and a slot without a host key is skipped. With count 3
         * and slot 1 released, the list holds slots 0 and 2 with their original indices.
         */
        @Override
        public List<VolumeInfo> getVolumes() {
            List<VolumeInfo> list = new ArrayList<VolumeInfo>();
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);
            int count = sp.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                boolean available = sp.getString("host_" + i, null) != null;
                if (available) {
                    String name = sp.getString("name_" + i, null);
                    String username = sp.getString("username_" + i, "anonymous");
                    String path = sp.getString("initialPath_" + i, null);
                    list.add(new VolumeInfo(StorageLocation.FTP, i, name, username, path));
                }
            }
            return list;
        }

        @Override
        public VolumeInfo getItemInfo(int position) {
            // The slot is read without checking its host key, so a released slot gives null name
            // and path and the default "anonymous" user.
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);
            String name = sp.getString("name_" + position, null);
            String username = sp.getString("username_" + position, "anonymous");
            String path = sp.getString("initialPath_" + position, null);
            return new VolumeInfo(StorageLocation.FTP, position, name, username, path);
        }

        @Override
        public void releaseItem(int position) {
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);

            // All ten keys of the slot are removed, but count is left unchanged, so later slots
            // keep their numbers.
            sp.edit().remove("name_" + position)
                    .remove("host_" + position)
                    .remove("port_" + position)
                    .remove("username_" + position)
                    .remove("password_" + position)
                    .remove("initialPath_" + position)
                    .remove("active_" + position)
                    .remove("implicit_" + position)
                    .remove("encoding_" + position)
                    .remove("ftps_" + position)
                    .commit();
        }

        @Override
        public StorageInfo getItem(int position) {
            // Maps the slot's keys onto the StorageInfo fields that openClient reads: host to
            // path, port to index (21 when unset), user to label, password to description, initial
            // path to device path, name to mount path, active to removable, implicit to primary,
            // encoding to fsType and FTPS to mounted.
            StorageInfo profile = new StorageInfo();
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);

            profile.setPath(sp.getString("host_" + position, ""));
            profile.setIndex(sp.getInt("port_" + position, 21));
            profile.setLabel(sp.getString("username_" + position, "anonymous"));
            profile.setDescription(cipher.decrypt(sp.getString("password_" + position, "")));
            profile.setDevicePath(sp.getString("initialPath_" + position, null));
            profile.setMountPath(sp.getString("name_" + position, ""));
            profile.setRemovable(sp.getBoolean("active_" + position, false));
            profile.setPrimary(sp.getBoolean("implicit_" + position, false));
            profile.setFsType(sp.getString("encoding_" + position, null));
            profile.setMounted(sp.getBoolean("ftps_" + position, false));

            return profile;
        }

        void saveProfile(int position, StorageInfo profile) {
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);

            // count is the number of slots ever used, not the number of saved profiles.
            int count = sp.getInt("count", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("host_" + position, profile.getPath())
                    .putInt("port_" + position, profile.getIndex())
                    .putString("username_" + position, profile.getLabel())
                    .putString("password_" + position, cipher.encrypt(profile.getDescription()))
                    .putString("initialPath_" + position, profile.getDevicePath())
                    .putString("name_" + position, profile.getMountPath())
                    .putBoolean("active_" + position, profile.isRemovable())
                    .putBoolean("implicit_" + position, profile.isPrimary())
                    .putString("encoding_" + position, profile.getFsType())
                    .putBoolean("ftps_" + position, profile.isMounted());
            // count only grows: saving slot 4 while count is 2 sets count to 5, and slots 2 and 3
            // have no host key, so getVolumes skips them.
            if (position >= count) {
                editor.putInt("count", position + 1);
            }
            // commit writes synchronously, so the profile is stored before the listener is
            // notified.
            editor.commit();
        }

        /**
         * Also the index that openItem gives to a new connection.
         */
        int getProfileCount() {
            SharedPreferences sp = context.getSharedPreferences("FTPPrefs", 0);
            return sp.getInt("count", 0);
        }

        @Override
        public void openItem(int position, final StorageInfo profile,
                final FileActionListener listener, boolean verify) {
            // -100 marks a new connection
            if (position == -100) {
                // A new connection takes the next slot: with count 3 it is saved as slot 3.
                position = getProfileCount();
            }
            final int profileIndex = position;
            // With verify, a test connection must succeed before anything is saved; without it,
            // the profile is saved and reported at once.
            if (verify) {
                ConnectTask task = new ConnectTask(profile, new CloudOperationCallback() {

                    @Override
                    public void onConnecting() {
                        // Tells the listener that the check has started, via onFileClicked.
                        listener.onFileClicked(StorageLocation.FTP);
                    }

                    @Override
                    public void onResult(boolean success, Object result) {
                        // Runs on the main thread after the check. On success the profile is saved
                        // and its slot reported through onFileAction; on failure nothing is saved
                        // and the host, port and user go to onFileResult.
                        if (success) {
                            saveProfile(profileIndex, profile);
                            listener.onFileAction(StorageLocation.FTP, profileIndex);
                        } else {
                            listener.onFileResult(StorageLocation.FTP, profile.getPath(), profile.getIndex(),
                                    profile.getLabel());
                        }
                    }
                });
                task.executeSerially();
            } else {
                saveProfile(profileIndex, profile);
                listener.onFileAction(StorageLocation.FTP, profileIndex);
            }
        }
    }
}
