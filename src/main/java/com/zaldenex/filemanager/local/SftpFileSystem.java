/*
 * Connects to an SFTP server through JSch and serves stat, listing, create, rename, delete,
 * streaming reads and uploads over it. Two sessions are kept, each with its own channel pool:
 * reads, stats and listings borrow from the main one while writeFile uses the second, so copyFile
 * streams from a main-pool channel into a second-pool channel. Either session is reopened on
 * demand from the host, port and credentials that ConnectTask stores after its first login.
 * SftpProfileStore keeps saved server profiles in SharedPreferences and can verify one by
 * connecting before saving it.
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
import com.zaldenex.filemanager.exception.ChainedFileException;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.socialnmobile.commons.reporter.CrashReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import junit.framework.Assert;

public class SftpFileSystem extends AbstractRemoteFileProvider {

	private static final Logger log = Logger.getLogger("FileManager.SftpFileHelper");

	/**
	 * Session and pool are replaced together by setMainSession, so the pool always opens channels
	 * on the current session.
	 */
	private Session mainSession;
	private ChannelPool mainPool;

	private Session secondSession;
	private ChannelPool secondPool;

	static SftpProfileStore profileStore;

	private String host;
	private String username;
	private String password;
	private int port;

	private String initialPath;

	/**
	 * Encrypts passwords in saveProfile and decrypts them in getItem.
	 */
	static TripleDesCipher cipher = new TripleDesCipher("File Manager SFTPHelper Cipher");

	public static SftpProfileStore getProfileStore(Context context) {
		if (profileStore == null) {
			// The application context is stored, so this static store does not hold on to the
			// caller's context.
			profileStore = new SftpProfileStore(context.getApplicationContext());
		}
		return profileStore;
	}

	/**
	 * Opens a session off the main thread and reports to the callback; given a provider it
	 * installs the session there, otherwise the login is only a test and the session is closed at
	 * once.
	 */
	private static class ConnectTask extends PriorityAsyncTask {

		String host;

		int port;

		String username;

		String password;

		String initialPath;

		SftpFileSystem helper;

		CloudOperationCallback callback;

		public ConnectTask(Context context, SftpFileSystem helper, CloudOperationCallback callback,
				int id) {
			super(Priority.HIGHER);
			this.helper = helper;
			this.callback = callback;
			// The id is the saved slot index, which prepareStorageAccess takes from getFlags.
			loadProfile(getProfileStore(context).getItem(id));
		}

		/**
		 * Leaves helper null, so doInBackground2 disconnects the session right after a successful
		 * login.
		 */
		public ConnectTask(StorageInfo profile, CloudOperationCallback callback) {
			super(Priority.HIGHER);
			this.callback = callback;
			loadProfile(profile);
		}

		/**
		 * Profile fields are reused: path holds the host, index the port, label the username,
		 * description the password and device path the starting directory.
		 */
		private void loadProfile(StorageInfo profile) {
			host = profile.getPath();
			port = profile.getIndex();
			username = profile.getLabel();
			password = profile.getDescription();
			initialPath = profile.getDevicePath();
		}

		@Override
		protected Object doInBackground2(Object... params) {

			Session session;
			try {
				// Any JSch failure here, such as rejected credentials or an unreachable host,
				// yields false.
				session = openSession(username, password, host, port);
			} catch (JSchException e) {
				e.printStackTrace();
				return false;
			}

			if (helper != null) {
				// The session must be installed before asking for the working directory, because
				// getWorkingDirectory borrows a channel from the main pool.
				helper.setMainSession(session);
				helper.setConnectionParams(username, password, host, port);
				// With no saved starting directory the server's current one is used; if that fails
				// too, setInitialPath falls back to the root path.
				if (initialPath == null) {
					try {
						initialPath = helper.getWorkingDirectory();
					} catch (FileException e) {
						// ignore
					}
				}
				helper.setInitialPath(initialPath);
			} else {
				session.disconnect();
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (callback != null) {
				callback.onConnecting();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onConnectResult((Boolean) result);
		}

		protected void onConnectResult(Boolean connected) {
			if (callback != null) {
				// Only a non-empty path is normalized; null or empty reaches the callback
				// unchanged.
				if (!TextUtils.isEmpty(initialPath)) {
					initialPath = PathUtils.normalizePath(initialPath);
				}
				callback.onResult(connected, initialPath);
			}
		}
	}

	/**
	 * Keeps its channel out of the pool while the stream is open and returns it to the main pool
	 * on close.
	 */
	class SftpInputStream extends WrappedInputStream {
		ChannelSftp channel;
		boolean closed = false;

		SftpInputStream(ChannelSftp channel, InputStream is) {
			super(is);
			this.channel = channel;
		}

		@Override
		public void close() throws IOException {
			// The flag makes a second close a no-op, so the channel is never released twice.
			if (!closed) {
				super.close();
				mainPool.releaseChannel(channel);
				closed = true;
			}
		}
	}

	/**
	 * Pools channels on one session, replacing any the server has closed and connecting a channel
	 * lazily when it is handed out.
	 */
	static class ChannelPool extends ObjectPool {

		Session session;

		public ChannelPool(Session session) {
			this.session = session;
		}

		public ChannelSftp acquireChannel() throws FileException {
			try {
				ChannelSftp channel = (ChannelSftp) super.acquire();
				if (channel.isClosed()) {
					// 채널이 vanished 된 경우 새로 연결한다.
					channel = openNewChannel();
				}
				// Channels from openNewChannel are not yet connected, so the first acquire
				// connects them.
				if (!channel.isConnected()) {
					channel.connect();
				}
				return channel;
			} catch (JSchException e) {
				CrashReporter.getInstance().newEvent().message("SFTP CHANNEL OPEN ERROR 1").cause(e).send();
				throw new FileException("Could not acquire channel", e);
			}
		}

		protected ChannelSftp openNewChannel() throws FileException {
			try {
				return (ChannelSftp) session.openChannel("sftp");
			} catch (JSchException e) {
				CrashReporter.getInstance().event("SFTP CHANNEL OPEN ERROR 2").cause(e).send();
				throw new FileException("Could not open channel", e);
			}
		}

		protected void disconnectChannel(ChannelSftp channel) {
			channel.disconnect();
		}

		public void releaseChannel(ChannelSftp channel) {
			if (channel == null) {
				log.severe("Null channel object error");
				return;
			}

			// Disconnected channels are dropped instead of pooled; the error paths that disconnect
			// a channel before releasing it rely on this.
			if (channel.isConnected()) {
				super.release(channel);
			}
		}

		@Override
		protected Object create() throws FileException {
			return openNewChannel();
		}

		@Override
		protected void destroy(Object where) {
			ChannelSftp c = (ChannelSftp) where;
			disconnectChannel(c);
		}

		@Override
		public Object acquire() throws FileException {
			// Generic acquire and release go through the channel methods so the reconnect and drop
			// rules apply to every caller.
			return acquireChannel();
		}

		@Override
		public void release(Object where) {
			ChannelSftp c = (ChannelSftp) where;
			releaseChannel(c);
		}
	}

	public SftpFileSystem() {
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	@Override
	public void releaseResources() {
		// Only the sessions are closed; ensureConnected later sees them disconnected and builds
		// new sessions and pools.
		if (mainSession != null && mainSession.isConnected()) {
			mainSession.disconnect();
		}
		if (secondSession != null && secondSession.isConnected()) {
			secondSession.disconnect();
		}
	}

	public static int getDefaultPort() {
		return 22;
	}

	@Override
	public boolean isConnected() {
		if (mainSession == null || !mainSession.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void prepareStorageAccess(Activity activity, android.support.v4.app.Fragment fragment,
			CloudOperationCallback callback) {
		try {
			new ConnectTask(getContext(), this, callback, getFlags()).executeSerially();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setInitialPath(String path) {
		// A null or empty path falls back to the file manager's root path.
		if (TextUtils.isEmpty(path)) {
			this.initialPath = getFileManager().getRootPath();
		} else {
			this.initialPath = path;
		}
	}

	void setMainSession(Session session) {
		this.mainSession = session;
		mainPool = new ChannelPool(mainSession);
	}

	void setSecondSession(Session session) {
		this.secondSession = session;
		secondPool = new ChannelPool(secondSession);
	}

	ChannelPool getMainPool() throws JSchException {
		// Both getters reconnect first, so a dropped session is replaced before a channel is
		// handed out.
		ensureConnected(true);
		return mainPool;
	}

	ChannelPool getSecondPool() throws JSchException {
		ensureConnected(false);
		return secondPool;
	}

	/**
	 * Each call builds a fresh JSch instance and a connected, password-authenticated session;
	 * failures propagate as JSchException.
	 */
	static Session openSession(String username, String password, String host, int port)
			throws JSchException {
		JSch jsch = new JSch();
		com.jcraft.jsch.Session session;
		session = jsch.getSession(username, host, port);

		java.util.Properties config = new java.util.Properties();
		config.put("StrictHostKeyChecking", "no");

		session.setConfig(config);
		session.setPassword(password);
		session.connect();
		return session;
	}

	void setConnectionParams(String username, String password, String host, int port) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.port = port;
	}

	private void ensureConnected(boolean useMain) throws JSchException {

		// Reconnects with the values stored by setConnectionParams; the setter also creates a new
		// pool, so channels from the old pool are not reused.
		Session session = useMain ? mainSession : secondSession;
		if (session == null || !session.isConnected()) {
			session = openSession(username, password, host, port);
			if (useMain) {
				setMainSession(session);
			} else {
				setSecondSession(session);
			}
		}
	}

	@Override
	public String getUrl(FileEntry file) {
		// Only entries whose category is "Image" get a URI; all others yield null.
		if (!"Image".equals(file.getCategory())) {
			return null;
		}
		return FileUtils.toUri(file);
	}

	@Override
	public InputStream openInputStream(String storageRoot, String path) {
		// Returns null when the main session is down rather than reconnecting.
		if (!isConnected()) {
			return null;
		}
		return openInputStream(path);
	}

	@Override
	public int getOrientation(String storageRoot, String path) {
		return -1;
	}

	@Override
	public FileEntry fromPath(String path) throws FileException {
		ChannelSftp channel = null;
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw ExceptionFactory.convertNetworkException("sftp getfileinfo", e);
		}
		try {
			channel = pool.acquireChannel();
			// lstat does not follow links; the SftpFileInfo constructor re-stats a link on this
			// same channel, which is why it runs before the finally block releases it.
			SftpATTRS sattr = channel.lstat(path);
			return new SftpFileInfo(this, channel, sattr, path);
		} catch (SftpException e) {
			e.printStackTrace();
			// Status 2 yields an entry without attributes, whose exists() is false, instead of an
			// error; status 4 disconnects the channel so releaseChannel will not pool it.
			if (e.id == 2) {
				return new SftpFileInfo(this, path);
			} else if (e.id == 4) {
				channel.disconnect();
				throw new FileException(e);
			} else {
				throw new FileException(e);
			}
		} finally {
			if (channel != null) {
				pool.releaseChannel(channel);
			}
		}
	}

	@Override
	public boolean createFile(String path) {
		return createEmptyFile(path);
	}

	@Override
	public boolean makeDirectory(String path) {
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			return false;
		}
		ChannelSftp channel = null;
		boolean ok = false;
		try {
			// Every failure, including pool and channel errors, is reported as false rather than
			// thrown.
			channel = pool.acquireChannel();
			channel.mkdir(path);
			ok = true;
			return ok;
		} catch (SftpException | FileException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (channel != null) {
				pool.releaseChannel(channel);
			}
		}
	}

	@Override
	public void renameFile(FileEntry from, FileEntry to, Cancellable cancellable,
			ProgressListener progressListener) throws FileException {
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw new FileException(e);
		}
		ChannelSftp channel = null;
		// The destination must not exist; junit's Assert throws AssertionFailedError otherwise.
		Assert.assertFalse(to.exists());
		try {
			channel = pool.acquireChannel();
			// Size is read before the rename and reported as one complete progress step, e.g.
			// 5,000 of 5,000.
			long size = from.getSize();
			channel.rename(from.getPath(), to.getPath());
			if (progressListener != null) {
				progressListener.onProgress(size, size);
			}
			return;
		} catch (SftpException | FileException e) {
			e.printStackTrace();
			throw new FileException(e);
		} finally {
			if (channel != null) {
				pool.releaseChannel(channel);
			}
		}
	}

	@Override
	public boolean canWrite(FileEntry file) {
		// Always true, regardless of the entry's permission bits.
		return true;
	}

	@Override
	public void copyFile(FileEntry file, FileEntry destination, Cancellable cancellable,
			ProgressListener listener) throws FileException, LegacyFileException {
		// writeFile closes this stream on every path, which returns its main-pool channel.
		InputStream is = openInputStreamAt(file, 0);
		writeFile(destination, is, file.getMimeType(), file.getSize(), cancellable, listener);
	}

	@Override
	public void deleteFile(FileEntry file) throws FileException {
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw new FileException(e);
		}
		ChannelSftp channel = null;
		try {
			channel = pool.acquireChannel();
			// stat follows links, so a link is handled as its target when choosing rmdir or rm.
			SftpATTRS attrs = channel.stat(file.getPath());
			if (attrs.isDir()) {
				channel.rmdir(file.getPath());
			} else {
				channel.rm(file.getPath());
			}
		} catch (SftpException | FileException e) {
			e.printStackTrace();
			throw new FileException(e);
		} finally {
			if (channel != null) {
				pool.releaseChannel(channel);
			}
		}
	}

	@Override
	public void deleteRecursively(FileEntry file) throws FileException {
		// Always throws; isRecursiveDeleteSupported reports false.
		Assert.fail("not support delete file recursively");
	}

	@Override
	public boolean isRecursiveDeleteSupported() {
		return false;
	}

	@Override
	public InputStream openInputStreamAt(FileEntry file, long offset) throws FileException {
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw new FileException(e);
		}
		ChannelSftp channel = null;
		try {
			channel = pool.acquireChannel();
			if (channel == null) {
				throw new FileException("Can't acquire client from pool");
			}
			// Reading starts at the given byte offset; the channel is released here only on
			// failure, otherwise when the returned stream is closed.
			InputStream is = channel.get(file.getPath(), null, offset);
			return new SftpInputStream(channel, is);
		} catch (SftpException e) {
			if (channel != null) {
				pool.releaseChannel(channel);
			}
			throw ExceptionFactory.convertNetworkException("sftp getinputstream", e);
		}
	}

	@Override
	public void writeFile(FileEntry file, InputStream source, String filename, long size,
			Cancellable cancellable, ProgressListener progressListener) throws FileException,
			LegacyFileException {

		ChannelPool pool;
		try {
			// Uploads draw from the second session, apart from the channels that reads hold on the
			// main one.
			pool = getSecondPool();
		} catch (JSchException e) {
			try {
				// The source is closed even when no session can be opened, so its own resources
				// are freed on this path too.
				if (source != null) {
					source.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			throw ExceptionFactory.convertNetworkException("sftp writefile", e);
		}
		ChannelSftp channel = null;
		OutputStream os = null;
		try {
			// Overwriting is refused: the target must not exist.
			Assert.assertFalse(file.exists());
			channel = pool.acquireChannel();
			// JSch calls count with the bytes of each chunk sent; the running total is reported
			// against the caller's size, e.g. chunks of 4,000 and 1,000 report 4,000 then 5,000.
			// Returning false on cancellation asks JSch to stop the transfer.
			channel.put(source, file.getPath(), new SftpProgressMonitor() {

				long transfered = 0;

				@Override
				public void init(int op, String src, String dest, long max) {
					transfered = 0;
				}

				@Override
				public boolean count(long count) {
					transfered += count;
					if (progressListener != null) {
						progressListener.onProgress(transfered, size);
					}
					return (cancellable == null || !cancellable.isCancelled());
				}

				@Override
				public void end() {
				}
			});

			// Cancellation is checked again after put and reported as LegacyFileException.
			if (cancellable != null && cancellable.isCancelled()) {
				throw new LegacyFileException();
			}
			return;
		} catch (SftpException e) {
			throw ExceptionFactory.convertNetworkException("sftp writefile", e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				// The source is closed on every exit, so the caller hands ownership of the stream
				// to this method.
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (channel != null) {
				pool.releaseChannel(channel);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FileEntry> listChildren(FileEntry file) throws FileException {
		// Only directories may be listed; junit's Assert throws otherwise.
		Assert.assertTrue(file.isDirectory());

		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw new FileException(e);
		}
		String parent = file.getPath();
		List<FileEntry> list = new ArrayList<FileEntry>();
		ChannelSftp channel = null;

		// Acquired outside the try, so a failure here propagates without running the finally
		// block.
		channel = pool.acquireChannel();
		if (channel == null) {
			throw new FileException("Could not acquire Channel");
		}
		try {
			@SuppressWarnings("rawtypes")
			Vector vv = channel.ls(parent);
			for (Object obj : vv) {
				if (obj instanceof ChannelSftp.LsEntry) {
					ChannelSftp.LsEntry lentry = (ChannelSftp.LsEntry) obj;
					String fileName = lentry.getFilename();
					// The server's own "." and ".." entries are left out.
					if (fileName.equals(".") || fileName.equals("..")) {
						continue;
					}
					String path = PathUtils.joinPath(parent, fileName);
					// Link entries are re-stated by the SftpFileInfo constructor on this channel,
					// one extra request per link.
					FileEntry fentry = new SftpFileInfo(this, channel, lentry.getAttrs(), path);
					list.add(fentry);
				}
			}
		} catch (SftpException e) {
			// Status 3 becomes PermissionDeniedException and leaves the channel connected so it
			// goes back to the pool; other statuses disconnect it first so releaseChannel drops
			// it.
			if (e.id == 3) {
				throw new PermissionDeniedException(e);
			} else if (e.id == 4) {
				channel.disconnect();
				throw new ChainedFileException(e);
			} else {
				channel.disconnect();
				throw new FileException(e);
			}
		} finally {
			pool.releaseChannel(channel);
		}
		return list;
	}

	public String getWorkingDirectory() throws FileException {
		ChannelPool pool;
		try {
			pool = getMainPool();
		} catch (JSchException e) {
			throw new FileException(e);
		}
		ChannelSftp channel = null;

		channel = pool.acquireChannel();
		if (channel == null) {
			throw new FileException("Could not acquire Channel");
		}
		try {
			// The channel's current remote directory serves as the default starting path after
			// connecting.
			String cwd = channel.pwd();
			return cwd;
		} catch (SftpException e) {
			throw new FileException(e);
		} finally {
			pool.releaseChannel(channel);
		}
	}

	@Override
	synchronized void listDirectory(FileEntry directory, String path, boolean findHidden,
			FileListCallback callback, Cancellable cancellable) throws FileException {
		// Synchronized, so only one listing runs on this provider at a time.
		listRecursively(directory, path, findHidden, callback, cancellable);
	}

	/**
	 * Stores one key set per slot index, such as "host_0" and "port_0", plus a count one past the
	 * highest saved slot.
	 */
	public static class SftpProfileStore extends StorageProvider {
		Context context;

		public SftpProfileStore(Context context) {
			this.context = context;
		}

		@Override
		public List<VolumeInfo> getVolumes() {
			List<VolumeInfo> list = new ArrayList<VolumeInfo>();
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
			int count = sp.getInt("count", 0);
			for (int i = 0; i < count; i++) {
				// A slot is listed only while its host key exists; releaseItem removes the keys
				// but leaves count unchanged, so removed slots become gaps skipped here.
				boolean available = sp.getString("host_" + i, null) != null;
				if (available) {
					String mountPath = sp.getString("name_" + i, null);
					String label = sp.getString("username_" + i, "anonymous");
					String path = sp.getString("initialPath_" + i, null);
					list.add(new VolumeInfo(StorageLocation.SFTP, i, mountPath, label, path));
				}
			}
			return list;
		}

		@Override
		public VolumeInfo getItemInfo(int position) {
			// Reads without checking presence; a removed slot yields null name and path and the
			// "anonymous" label.
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
			String mountPath = sp.getString("name_" + position, null);
			String label = sp.getString("username_" + position, "anonymous");
			String path = sp.getString("initialPath_" + position, null);
			return new VolumeInfo(StorageLocation.SFTP, position, mountPath, label, path);
		}

		@Override
		public void releaseItem(int position) {
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);

			sp.edit().remove("name_" + position)
					.remove("host_" + position)
					.remove("port_" + position).remove("username_" + position)
					.remove("password_" + position).remove("initialPath_" + position)
					.remove("name_" + position).commit();
		}

		@Override
		public StorageInfo getItem(int position) {
			StorageInfo profile = new StorageInfo();
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);

			profile.setPath(sp.getString("host_" + position, ""));
			profile.setIndex(sp.getInt("port_" + position, 21));
			profile.setLabel(sp.getString("username_" + position, "anonymous"));
			// The stored password is decrypted before being placed in the description field.
			profile.setDescription(cipher.decrypt(sp.getString("password_" + position, "")));

			profile.setDevicePath(sp.getString("initialPath_" + position, null));
			profile.setMountPath(sp.getString("name_" + position, ""));

			return profile;
		}

		void saveProfile(int position, StorageInfo profile) {
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);

			int count = sp.getInt("count", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("host_" + position, profile.getPath())
					.putInt("port_" + position, profile.getIndex())
					.putString("username_" + position, profile.getLabel())
					.putString("password_" + position, cipher.encrypt(profile.getDescription()))
					.putString("initialPath_" + position, profile.getDevicePath())
					.putString("name_" + position, profile.getMountPath());
			// Count only grows: saving slot 4 when count is 2 sets it to 5, while overwriting slot
			// 1 leaves it at 2.
			if (position >= count) {
				editor.putInt("count", position + 1);
			}
			editor.commit();
		}

		int getProfileCount() {
			SharedPreferences sp = context.getSharedPreferences("SFTPPrefs", 0);
			return sp.getInt("count", 0);
		}

		@Override
		public void openItem(int position, final StorageInfo profile,
				final FileActionListener listener, boolean verify) {
			// -100 marks a new profile, appended at the next slot, the current count.
			if (position == -100) {
				position = getProfileCount();
			}
			final int profileIndex = position;
			// With verify the profile is saved only after ConnectTask logs in; on failure the
			// listener gets host, port and username back. Without verify it is saved at once.
			if (verify) {
				ConnectTask task = new ConnectTask(profile, new CloudOperationCallback() {

					@Override
					public void onConnecting() {
						listener.onFileClicked(StorageLocation.SFTP);
					}

					@Override
					public void onResult(boolean success, Object result) {
						if (success) {
							saveProfile(profileIndex, profile);
							listener.onFileAction(StorageLocation.SFTP, profileIndex);
						} else {
							listener.onFileResult(StorageLocation.SFTP, profile.getPath(), profile.getIndex(),
									profile.getLabel());
						}
					}
				});
				task.executeSerially();
			} else {
				saveProfile(profileIndex, profile);
				listener.onFileAction(StorageLocation.SFTP, profileIndex);
			}
		}
	}

}
