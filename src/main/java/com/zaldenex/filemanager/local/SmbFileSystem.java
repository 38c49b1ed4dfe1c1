/*
 * Exposes SMB shares as a remote file provider. LogonTask resolves the host and, when the feature
 * flag allows, probes for SMB2. It then tries credential sets in turn and hands the first working
 * session to connect. After that, every file operation here goes through the SMB1 client, except
 * openInputStreamAt, which picks the client by session version. SmbConnectionStore keeps numbered
 * connection entries in shared preferences, with per-index keys and a "count" key, and encrypts
 * passwords with the shared cipher. getSmbFileInfo2 throws unless connect has run, apart from
 * returning the cached entry for the current path.
 */
package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.cache.VolumeInfo;
import com.zaldenex.filemanager.config.FeatureFlags;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.zaldenex.filemanager.local.CloudOperations.CloudOperationCallback;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

public class SmbFileSystem extends AbstractRemoteFileProvider {
    private static final Logger log = Logger.getLogger("FileManager.SmbFileHelper");

    /**
     * Created on the first getConnectionStore call and then shared by every instance and by
     * LogonTask.
     */
    static SmbConnectionStore connectionStore;

    /**
     * SmbConnectionStore encrypts the password with this before saving and decrypts it in getItem,
     * so both directions must keep using the same instance settings.
     */
    static TripleDesCipher cipher = new TripleDesCipher("File Manager SFTPHelper Cipher");

    /**
     * Both clients are built with a back-reference to this provider.
     */
    SmbV1Client v1Client;

    SmbV2Client v2Client;

    /**
     * The cache for smb fileinfos.
     */
    SmbEntry cachedInfo;

    /**
     * Stays null until connect is called, so getHost, openInputStreamAt and the crash report in
     * getSmbFileInfo2 all depend on a successful logon having run first.
     */
    private SmbSession session;

    /**
     * True if connected to server
     */
    private boolean connected;

    /**
     * The current path you have browsed.
     */
    private String currentPath;

    /**
     * Wraps the application context rather than the caller's, so the shared store holds no
     * Activity.
     */
    public static SmbConnectionStore getConnectionStore(Context ctx) {
        if (connectionStore == null) {
            connectionStore = new SmbConnectionStore(ctx.getApplicationContext());
        }
        return connectionStore;
    }

    public SmbFileSystem() {
        v1Client = new SmbV1Client(this);
        v2Client = new SmbV2Client(this);
    }

    /**
     * Called by LogonTask after a successful logon. The provider is marked connected before the
     * session is stored, and session.auth and session.host are passed to v1Client.login for either
     * version.
     */
    void connect(SmbSession session) {
        setConnected(true);
        this.session = session;
        if (session.version == SmbVersion.SMB1) {
            v1Client.login(session.auth, session.host);
        } else {
            v1Client.login(session.auth, session.host);
        }
    }

    SmbSession getSession() {
        return session;
    }

    String getHost() {
        return session.host;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void releaseResources() {
    }

    /**
     * A null or empty path falls back to the file manager's root, so currentPath is never empty
     * afterwards. getSmbFileInfo2 compares against this value to decide whether to use cachedInfo.
     */
    public void setCurrentPath(String currentPath) {
        if (TextUtils.isEmpty(currentPath)) {
            this.currentPath = getFileManager().getRootPath();
        } else {
            this.currentPath = currentPath;
        }
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public InputStream openInputStream(String filePath, String virtualPath) {
        if (!isConnected())
            return null;
        return openInputStream(virtualPath);
    }

    @Override
    public void renameFile(FileEntry src, FileEntry dest, Cancellable cancellable, ProgressListener progressListener)
            throws FileException, LegacyFileException {
        // The cancellable and progress listener are not forwarded. The rename is one call on the
        // SMB1 client.
        v1Client.renameFile(src, dest);
    }

    @Override
    public InputStream openInputStreamAt(FileEntry fe, long skip) throws FileException {
        // The session's negotiated version decides which client opens the stream at the given
        // offset.
        if (session.version == SmbVersion.SMB1) {
            return v1Client.openFile(fe, skip);
        } else {
            return v2Client.openFile(fe, skip);
        }
    }

    /**
     * Wraps a random-access reader and counts bytes read against the length taken at construction.
     * Once the count equals that length, reads return -1 without contacting the server.
     */
    public static class SmbInputStream extends InputStream {

        private SmbRandomAccessFile fileReader;

        private long totalLength;

        private long bytesRead;

        /**
         * Existence is checked first, so a missing file gives a FileException with a message,
         * while any IOException from the library is wrapped into a FileException.
         */
        public static SmbInputStream open(String filePath, jcifs.smb.NtlmPasswordAuthentication auth) throws FileException {
            try {
                SmbFile smbFile = new SmbFile(filePath, auth, 1);
                if (!smbFile.exists()) {
                    throw new FileException("SmbFile does not exist");
                }
                SmbRandomAccessFile reader = new SmbRandomAccessFile(smbFile, "r");
                return new SmbInputStream(reader);
            } catch (IOException e) {
                throw new FileException(e);
            }
        }

        /**
         * The length is read once here, so data appended to the file later is not seen by this
         * stream.
         */
        public SmbInputStream(SmbRandomAccessFile reader) throws IOException {
            fileReader = reader;
            totalLength = fileReader.length();
        }

        public int availableBytes() {
            return (int) (totalLength - bytesRead);
        }

        @Override
        public int read() throws IOException {
            // With totalLength 10 and bytesRead 10, the difference is 0, the reader is not called,
            // and -1 is returned. Otherwise the counter advances only when a byte actually came
            // back.
            int data = -1;
            if (totalLength - bytesRead != 0) {
                try {
                    data = fileReader.read();
                    if (data != -1) {
                        bytesRead++;
                    }
                } catch (SmbException e) {
                    throw e;
                }
            }
            return data;
        }

        @Override
        public int read(byte[]bytes) throws IOException {
            return read(bytes, 0, bytes.length);
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int data = -1;
            try {
                if (totalLength - bytesRead != 0) {
                    data = fileReader.read(bytes, offset, length);
                    if (data > 0) {
                        bytesRead += data;
                    }
                }
            } catch (SmbException e) {
                throw e;
            }
            return data;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Seeks to an absolute position computed from the tracked counter, so bytesRead must
            // match the reader's position. After 100 bytes, skip(50) seeks to 150. The full
            // byteCount is reported without comparing it to the length.
            fileReader.seek(bytesRead + byteCount);
            bytesRead += byteCount;
            return byteCount;
        }

        @Override
        public void close() {
            // An SmbException on close is printed, not rethrown, so callers never see close
            // failures.
            try {
                fileReader.close();
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void prepareStorageAccess(Activity activity, android.support.v4.app.Fragment supportFragmentManager, CloudOperationCallback listener) {
        try {
            // getFlags() is used as the stored connection number, so LogonTask loads that entry
            // from the connection store. The listener receives onConnecting and onResult, while a
            // failure to start the task is only printed.
            new LogonTask(getContext(), this, listener, getFlags()).executeSerially();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUrl(FileEntry fe) {
        // A URL is produced only for entries whose category is "Image". Every other entry gets
        // null.
        if ("Image".equals(fe.getCategory())) {
            return FileUtils.toUri(fe);
        }
        return null;
    }

    @Override
    public FileEntry fromPath(String path) throws FileException {
        return getSmbFileInfo2(path);
    }

    /**
     * A null path is reported to the crash reporter along with the session's version. The cached
     * entry is returned only when the path equals currentPath, and this happens even while
     * disconnected.
     */
    public SmbEntry getSmbFileInfo2(String path) throws FileException {
        if (path == null) {
            CrashReporter.getInstance()
                    .event("SMBGFI!!!:")
                    .withStackTrace()
                    .attach((Object) ("smbtype:" + session.version.name()))
                    .send();
        }
        SmbEntry e;
        // The info of the current path is cached
        boolean isCurrentPath = path.equals(currentPath);
        if (isCurrentPath && cachedInfo != null) {
            return cachedInfo;
        } else {
            if (!isConnected()) {
                CrashReporter.getInstance().error()
                        .message("NOT CONNECT CALL GET FILE INFO")
                        .withStackTrace()
                        .send();
                throw new FileException("Not connected to server");
            }
        }
        // Fresh lookups always go through the SMB1 client. The result replaces the cache only for
        // the current path, so other paths are fetched on every call.
        e = v1Client.getFileInfo(path);
        if (isCurrentPath) {
            cachedInfo = e;
        }
        return e;
    }

    @Override
    public List<FileEntry> listChildren(FileEntry fe) throws FileException {
        // JUnit's Assert throws an AssertionFailedError when the entry is not a directory.
        Assert.assertTrue(fe.isDirectory());
        return v1Client.listChildren(fe);
    }

    @Override
    public boolean canWrite(FileEntry fe) {
        // The server is not asked here, so write permission problems only surface when a write is
        // attempted.
        return true;
    }

    @Override
    public int getOrientation(String path, String name) {
        // not supported
        return -1;
    }

    @Override
    public void writeFile(FileEntry fe, InputStream in, String filename, long totalLength, Cancellable cancellable,
            ProgressListener progressListener) throws FileException, LegacyFileException {
        // The target must not exist yet, which the JUnit assertion enforces.
        Assert.assertFalse(fe.exists());

        OutputStream out = null;
        try {
            out = v1Client.openOutputStream(fe);
            // Copying honours cancellation and reports progress through StreamUtils, and
            // IOExceptions are converted by ExceptionFactory into network exceptions.
            StreamUtils.copyStream(in, out, totalLength, cancellable, progressListener);
        } catch (IOException e) {
            throw ExceptionFactory.convertNetworkException("smb write file", e);
        } finally {
            // Both streams are closed here, including the caller's input stream, so callers must
            // not reuse it. Close errors are only printed.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void copyFile(FileEntry src, FileEntry dest, Cancellable cancellable, ProgressListener progressListener)
            throws FileException {
        // The copy is a single call on the SMB1 client, so progress is reported once at the end. A
        // 5000-byte source gives onProgress(5000, 5000).
        Assert.assertFalse(dest.exists());
        long totalLength = src.getSize();
        v1Client.copyFile(src, dest);

        if (progressListener != null) {
            progressListener.onProgress(totalLength, totalLength);
        }
    }

    @Override
    public boolean createFile(String path) {
        SmbFile smbFile;
        try {
            smbFile = v1Client.getFile(path);
            smbFile.createNewFile();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean makeDirectory(String path) {
        SmbFile smbFile;
        try {
            smbFile = v1Client.getFile(path);
            smbFile.mkdir();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void deleteFile(FileEntry fe) throws FileException {
        try {
            SmbFile smbFile = v1Client.getFile(fe, false);
            if (fe.isDirectory()) {
                SmbFile[] children = smbFile.listFiles();
                if (children.length > 0) {
                    throw new FileException("SMB delete Directory failed : has children");
                }
            }

            smbFile.delete();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new FileException(e);
        } catch (SmbException e) {
            e.printStackTrace();
            throw new FileException(e);
        }
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        // Callers must delete children one by one through deleteFile, because deleteRecursively
        // fails with an assertion.
        return false;
    }

    @Override
    public void deleteRecursively(FileEntry fe) throws FileException {
        Assert.fail("not support delete file recursively");
    }

    @Override
    synchronized void listDirectory(FileEntry fe, String path, boolean listFile, FileListCallback listCallback,
            Cancellable cancellable) throws FileException {
        listRecursively(fe, path, listFile, listCallback, cancellable);
    }

    /**
     * A connection store that stores into sharedpreference.
     *
     */
    public static class SmbConnectionStore extends StorageProvider {
        /**
         * Holds the application context supplied by getConnectionStore.
         */
        Context context;

        public SmbConnectionStore(Context context) {
            this.context = context;
        }

        @Override
        public List<VolumeInfo> getVolumes() {
            List<VolumeInfo> list = new ArrayList<VolumeInfo>();

            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            int count = pref.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = pref.getString("host_" + i, null);
                if (host != null) {
                    String name = pref.getString("name_" + i, null);
                    String username = pref.getString("username_" + i, "anonymous");
                    String initialPath = pref.getString("initialPath_" + i, null);

                    VolumeInfo info = new VolumeInfo(StorageLocation.SMB, i, name, username, initialPath);
                    list.add(info);
                }
            }
            return list;
        }

        @Override
        public VolumeInfo getItemInfo(int number) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            String name = pref.getString("name_" + number, null);
            String username = pref.getString("username_" + number, "anonymous");
            String initialPath = pref.getString("initialPath_" + number, null);

            VolumeInfo info = new VolumeInfo(StorageLocation.SMB, number, name, username, initialPath);
            return info;
        }


        @Override
        public void releaseItem(int number) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            pref.edit().remove("name_" + number)
                .remove("domain_" + number)
                .remove("host_" + number)
                .remove("username_" + number)
                .remove("password_" + number)
                .remove("initialPath_" + number)
                .commit();
        }

        @Override
        public StorageInfo getItem(int number) {
            StorageInfo info = new StorageInfo();
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);

            info.setName(pref.getString("domain_" + number, ""));
            info.setPath(pref.getString("host_" + number, ""));
            info.setLabel(pref.getString("username_" + number, "anonymous"));
            info.setDescription(cipher.decrypt(pref.getString("password_"+number, "")));
            info.setDevicePath(pref.getString("initialPath_"+number, null));
            info.setMountPath(pref.getString("name_" + number, ""));

            return info;
        }

        /**
         * "count" only grows, to one past the highest saved number. With count 2, saving number 2
         * sets count to 3, while overwriting number 0 leaves it at 2.
         */
        void saveConnection(int number, StorageInfo info) {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);

            int current = pref.getInt("count", 0);

            SharedPreferences.Editor edit = pref.edit();
            edit.putString("domain_" + number, info.getName())
                .putString("host_" + number, info.getPath())
                .putString("username_" + number, info.getLabel())
                .putString("password_" + number, cipher.encrypt(info.getDescription()))
                .putString("initialPath_" + number, info.getDevicePath())
                .putString("name_" + number, info.getMountPath());

            if (number >= current) {
                edit.putInt("count", number + 1);
            }
            edit.commit();
        }

        int getConnectionCount() {
            SharedPreferences pref = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
            return pref.getInt("count", 0);
        }

        @Override
        public void openItem(int number, StorageInfo info, FileActionListener listener, boolean ensure) {
            final int numberToSave;
            // -100 marks a new connection
            if (number == -100) {
                numberToSave = getConnectionCount();
            } else {
                numberToSave = number;
            }
            if (ensure) {
                LogonTask loginTask = new LogonTask(info, new CloudOperationCallback() {

                    @Override
                    public void onConnecting() {
                        listener.onFileClicked(StorageLocation.SMB);
                    }

                    @Override
                    public void onResult(boolean result, Object extra) {
                        if (result) {
                            saveConnection(numberToSave, info);
                            listener.onFileAction(StorageLocation.SMB, numberToSave);
                        } else {
                            // On failure the listener receives the host and username so the entry
                            // can be shown again. Nothing is saved.
                            listener.onFileResult(StorageLocation.SMB, info.getPath(), 0, info.getLabel());
                        }
                    }
                });
                loginTask.executeSerially();
            } else {
                saveConnection(numberToSave, info);
                listener.onFileAction(StorageLocation.SMB, numberToSave);
            }
        }
    }

    /**
     * Runs at higher priority. onPreExecute announces the connection attempt, doInBackground2
     * performs resolution, version choice and logon, and onPostExecute reports the result with the
     * normalized initial path.
     */
    private static class LogonTask extends PriorityAsyncTask<String, Void, Boolean> {

        CloudOperationCallback listener;
        SmbFileSystem parentFs;

        String host;
        String domain;
        String username;
        String password;

        String initialPath;

        /**
         * Loads the stored entry with the given number and keeps the provider, so a successful
         * logon connects it.
         */
        public LogonTask(Context context, SmbFileSystem parentFs, CloudOperationCallback listener, int connectionId) {
            super(Priority.HIGHER);
            this.parentFs = parentFs;
            this.listener = listener;
            SmbConnectionStore store = SmbFileSystem.getConnectionStore(context);
            loadConfig(store.getItem(connectionId));
        }

        /**
         * Leaves parentFs null, so a successful logon is reported to the listener but connects no
         * provider.
         */
        public LogonTask(StorageInfo info, CloudOperationCallback listener) {
            super(Priority.HIGHER);
            loadConfig(info);
            this.listener = listener;
        }

        void loadConfig(StorageInfo info) {
            domain = info.getName();
            host = info.getPath();
            username = info.getLabel();
            password = info.getDescription();
            initialPath = info.getDevicePath();
        }

        @Override
        protected Boolean doInBackground2(String... params) {
            Boolean result = null;

            // Allow plain text passwords
            jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");

            // Guest mode applies only when the username is exactly "anonymous" and the password is
            // empty.
            boolean useGuest = "anonymous".equals(username) && TextUtils.isEmpty(password);

            jcifs.UniAddress nbnIp;
            String ip;

            try {
                // An unresolvable host ends the task with false, which onPostExecute passes to the
                // listener.
                nbnIp = jcifs.UniAddress.getByName(host, true);

                ip = nbnIp.getHostAddress();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                return false;
            }

            String resolvedHost = host;
            if (!TextUtils.isEmpty(ip)) {
                // The resolved IP replaces the configured host only when AppUtils.isVersionString
                // accepts it. Otherwise the configured name is used.
                if (AppUtils.isVersionString(ip)) {
                    resolvedHost = ip;
                }
            }

            SmbVersion version;
            com.hierynomus.smbj.SMBClient smb2Base = null;
            com.hierynomus.smbj.connection.Connection smb2Context = null;

            // SMB2 is tried only with the feature flag on and an IP available. If opening the
            // connection throws an IOException, the code falls back to SMB1.
            if (FeatureFlags.isSmb2Enabled() && !TextUtils.isEmpty(ip)) {
                try {
                    smb2Base = new com.hierynomus.smbj.SMBClient();
                    smb2Context = SmbV2Client.openConnection(smb2Base, ip);
                    version = SmbVersion.SMB2;
                    log.fine("SMB2 detected");
                } catch (IOException e) {
                    e.printStackTrace();
                    version = SmbVersion.SMB1;
                    log.fine("Fallback to SMB1");
                }
            } else {
                version = SmbVersion.SMB1;
                log.fine("SMB1 used");
            }

            SmbSession session;
            // Up to three guest attempts are made in order: domain "?" with user "GUEST", then "?"
            // with "guest", then all empty, which logon turns into anonymous authentication.
            if (useGuest) {
                session = logon(version, smb2Base, nbnIp, "?", "GUEST", "");
                if (session == null) {
                    session = logon(version, smb2Base, nbnIp, "?", "guest", "");
                }
                if (session == null) {
                    session = logon(version, smb2Base, nbnIp, "", "", "");
                }
            } else {
                // Empty username and password are passed as null. With no configured domain, the
                // first attempt uses the host as the domain and a second attempt uses a null
                // domain. A configured domain gets a single attempt.
                String username2 = null;
                String password2 = null;
                if (username.length() > 0)
                    username2 = username;
                if (password.length() > 0)
                    password2 = password;
                boolean first;
                String domain2;
                if (domain.length() >0) {
                    domain2 = domain;
                    first = false;
                } else {
                    first = true;
                    domain2 = resolvedHost;
                }
                session = logon(version, smb2Base, nbnIp, domain2, username2, password2);
                if (session == null) {
                    if (first) {
                        session = logon(version, smb2Base, nbnIp, null, username2, password2);
                    }
                }
            }

            // The probe connection is closed after the logon attempts whatever their outcome. SMB2
            // authentication itself goes through smb2Base, not this connection.
            if (smb2Context != null) {
                try {
                    smb2Context.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (session != null) {
                String url = null;
                if (version == SmbVersion.SMB1) {
                    // Use the resolved address only if it is reachable, else the configured host
                    try {
                        SmbFile file = new SmbFile("smb://" + resolvedHost + "/", session.auth);
                        result = file.exists();
                    } catch (Exception e) {
                        resolvedHost = null;
                    }

                    if (result == null || result.booleanValue() == false) {
                        resolvedHost = host;
                    }

                }
                url = String.format("smb://%s", resolvedHost);
                session.setUrl(url);
                if (parentFs != null) {
                    parentFs.connect(session);
                    parentFs.setCurrentPath(initialPath);
                }
                return true;
            } else {
                return false;
            }

        }

        /**
         * Returns null on any handled failure, so callers can chain attempts. All-empty
         * credentials select jcifs' anonymous authentication. The SMB2 branch also stores the NTLM
         * auth on the session, because connect passes session.auth to the SMB1 client for both
         * versions.
         */
        private SmbSession logon(SmbVersion version, com.hierynomus.smbj.SMBClient smb2Base, jcifs.UniAddress nbnIp, String domain2,
                String username2, String password2) {
            SmbSession session = null;
            jcifs.smb.NtlmPasswordAuthentication auth;
            if (TextUtils.isEmpty(domain2) && TextUtils.isEmpty(username2) && TextUtils.isEmpty(password2)) {
                auth = jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS;
            } else {
                auth = new jcifs.smb.NtlmPasswordAuthentication(domain2, username2, password2);
            }

            if (version == SmbVersion.SMB1) {
                try {
                    jcifs.smb.SmbSession.logon(nbnIp, auth);
                    session = new SmbSession(auth);
                    return session;
                } catch (jcifs.smb.SmbAuthException e) {
                    e.printStackTrace();
                } catch (SmbException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // Runtime failures from the library are reported to the crash reporter in
                    // addition to returning null.
                    CrashReporter.getInstance().event("LOGON!!").attach(e).send();
                }
                session = null;
            } else {
                com.hierynomus.smbj.auth.AuthenticationContext smbContext = null;
                try {
                    smbContext = SmbV2Client.createCredentials(domain2, username2, password2);
                    SmbV2Client.authenticate(smb2Base, nbnIp.getHostAddress(), smbContext);
                    session = new SmbSession(smbContext, nbnIp.getHostAddress());
                    session.auth = auth;
                } catch (IOException e) {
                    session = null;
                }
            }
            return session;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onConnecting();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                if (!TextUtils.isEmpty(initialPath)) {
                    initialPath = PathUtils.normalizePath(initialPath);
                }
                listener.onResult(result, initialPath);
            }
        }
    }

    /**
     * Chosen during logon in doInBackground2. It then selects the logon branch and the client that
     * openInputStreamAt uses.
     */
    public enum SmbVersion {
        SMB1,
        SMB2
    }

}
