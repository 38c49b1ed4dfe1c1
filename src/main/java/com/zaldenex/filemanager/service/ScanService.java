/*
 * Foreground service that brings MediaStore in line with a list of scan items passed in the start
 * intent. A wake lock is taken in onCreate and released in onDestroy. Each start queues a ScanTask
 * that first removes index rows for deleted items. It then feeds the remaining file paths one at a
 * time through a MediaScannerConnection. It waits on a latch for up to 300 seconds and then calls
 * stopSelf with its start id.
 */
package com.zaldenex.filemanager.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.core.WakeLockManager;
import com.zaldenex.filemanager.local.LocalFileHelper.ScanItem;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ScanService extends Service {
	private static final Logger log = LogUtils.getClassLogger(ScanService.class);

	private static final int NOTI_ID = 401;
	/**
	 * Id returned by WakeLockManager, kept so onDestroy can release the same lock.
	 */
	private int wakeLockId;

	@Override
	public void onCreate() {
		super.onCreate();
		wakeLockId = WakeLockManager.acquireWakeLock(this, 10 * 60 * 1000, ScanService.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or missing list stops the start here, and START_NOT_STICKY keeps the
		// system from restarting the service for it.
		if (intent == null) {
			return Service.START_NOT_STICKY;
		}

		@SuppressWarnings("unchecked")
		ArrayList<ScanItem> items = (ArrayList<ScanItem>) intent
				.getSerializableExtra("PENDING_SCAN_LIST");
		if (items == null) {
			return Service.START_NOT_STICKY;
		}

		startForeground(NOTI_ID, buildNotification());

		new ScanTask(this, items, startId).executeSerially();

		// START_REDELIVER_INTENT makes Android resend this intent if the process dies before
		// stopSelf(startId) runs.
		return Service.START_REDELIVER_INTENT;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		WakeLockManager.releaseWakeLock(wakeLockId);
		super.onDestroy();
	}

	Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.stat_progress_anim0)
				.setContentTitle(getString(R.string.scanning_for_files))
				.setOngoing(false);
		return builder.build();
	}

	class ScanTask extends PriorityAsyncTask<Void, Void, Void> {
		List<ScanItem> items;
		Context context;
		int startId;
		/**
		 * Released either right away when nothing needs scanning or by MediaScanClient after the
		 * last scan; doInBackground2 blocks on it.
		 */
		final CountDownLatch latch = new CountDownLatch(1);

		ScanTask(Context context, List<ScanItem> items, int startId) {
			super(Priority.FILE_SCAN);
			this.context = context;
			this.items = items;
			this.startId = startId;
		}


		@Override
		protected Void doInBackground2(Void... params) {
			for(ScanItem item : items) {
				if (item.isRemoved) {
					// actualDelete is false, so only index rows are removed and the files
					// themselves are left in place.
					removeFromMediaStore(context, item.path, item.isDirectory, false);
				}
			}

			ArrayList<String> paths = new ArrayList<String>();
			for(ScanItem item : items) {
				// Directories and removed items are not scanned; only surviving file paths are
				// passed to the scanner.
				if (item.isRemoved || item.isDirectory) {
					continue;
				}
				paths.add(item.path);
			}
			if (paths.size() > 0) {
				String pa[] = paths.toArray(new String[0]);
				MediaScanClient msc = new MediaScanClient(pa);
				// The connection is stored on the client before connect so the callbacks can reach
				// it.
				msc.connection = new MediaScannerConnection(getApplicationContext(), msc);
				msc.connection.connect();
			} else {
				// With no paths the latch is released at once so the wait below returns
				// immediately.
				latch.countDown();
			}
			try {
				// After 300 seconds the task finishes even if scans are still pending, and
				// onPostExecute then stops the service.
				latch.await(300, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// nothing to do
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// stopSelf(startId) stops the service only if no newer start has arrived since, so a
			// later batch keeps running.
			stopSelf(startId);
		}

		class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
			MediaScannerConnection connection;
			final String[] paths;
			int index;

			MediaScanClient(String[] paths) {
				this.paths = paths;
			}

			@Override
			public void onMediaScannerConnected() {
				scanNext();
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				scanNext();
			}

			/**
			 * Connection and each completion both call this, so the paths are scanned strictly one
			 * after another; after the last one it disconnects and releases the latch.
			 */
			void scanNext() {
				if (index >= paths.length) {
					connection.disconnect();
					latch.countDown();
					return;
				}

				connection.scanFile(paths[index], null);
				index++;
			}
		}
	}

	/**
	 * Deletes MediaStore Files rows for a path; always returns 0, and delete failures are reported
	 * or printed instead of thrown.
	 */
	public static int removeFromMediaStore(Context context, String path, boolean isDirectory, boolean actualDelete) {
		Uri uri = MediaStore.Files.getContentUri("external");
		if (!actualDelete) {
			// The "deletedata=false" parameter is passed to the provider with the delete when
			// actualDelete is false.
			uri = Uri.parse(uri.toString() + "?deletedata=false");
		}

		ContentResolver resolver = context.getContentResolver();

		try {
			if (isDirectory) {
				// Removes rows under the directory by case-insensitive prefix, e.g. "/s/Music"
				// gives prefix "/s/Music/" of length 9, matching "/s/Music/a.mp3"; the substr
				// check narrows what LIKE alone would match.
				String pathcontains = path + "/";
				resolver.delete(uri, MediaStore.Files.FileColumns.DATA + " LIKE ?1 AND " +
						"lower(substr(" + MediaStore.Files.FileColumns.DATA + ",1,?2))=lower(?3)",
						new String[] { pathcontains + "%", Integer.toString(pathcontains.length()),
								pathcontains });
			}

			// Runs for files and directories alike, removing the row for the path itself with a
			// case-insensitive equality check.
			resolver.delete(uri, MediaStore.Files.FileColumns.DATA + " LIKE ?1 AND " +
					"lower(" + MediaStore.Files.FileColumns.DATA + ")=lower(?2)", new String[] { path, path });

		} catch (IllegalStateException e) {
			CrashReporter.getInstance().builder().message("MED0:").add((Object) e.getMessage())
					.report();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			CrashReporter.getInstance().builder().message("MED1:").add((Object) e.getMessage())
					.report();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			CrashReporter.getInstance().builder().message("MED2:").add(e)
					.report();
		} catch (SQLiteException e) {
			e.printStackTrace();
			CrashReporter.getInstance().builder().message("MED3:").add(e)
					.report();
		} catch (SecurityException e) {
			e.printStackTrace();
			CrashReporter.getInstance().builder().message("MED4:").add(e)
					.report();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return 0;
	}
}
