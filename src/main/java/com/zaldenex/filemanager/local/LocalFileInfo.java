/*
 * Describes one file on local storage, reading each attribute from java.io.File on first use and
 * caching it in a nullable field so later calls skip the filesystem. The constructor with
 * precomputed attributes fills those caches up front. Permission and existence checks also consult
 * the document-file URI route when the entry is a document file. Image or video resolution and
 * media duration are read on demand, and getDetailText and isDetailLoaded pick among them by
 * storage location.
 */
package com.zaldenex.filemanager.local;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.LocalManager;
import com.zaldenex.filemanager.compat.DocumentAccess;
import com.zaldenex.filemanager.exception.FileException;
import com.socialnmobile.commons.reporter.CrashReporter;

import junit.framework.Assert;

public class LocalFileInfo extends FileEntry {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger
			.getLogger("FileManager.LocalFileInfo");

	/**
	 * Like the other Boolean and Long fields below, null means the value has not been read yet;
	 * the getters fill it on their first call.
	 */
	private Boolean canRead;

	private Boolean canWrite;

	protected File file;

	File rootFile;

	private Boolean isDirectory;

	private Boolean isSymbolicLink;

	private Long lastModified;

	private Long length;

	// Cache properties
	private String mimeType;

	private String resolution;

	private String duration;

	private boolean hasHiddenChildren;

	private StorageLocation location;

	/**
	 * Null until exists() first runs; it then keeps either the document-file answer or the plain
	 * File answer.
	 */
	private Boolean exists;

	public LocalFileInfo(LocalFileHelper helper, File file,
			StorageLocation location) {
		super(helper);
		Assert.assertNotNull(file);
		this.file = file;
		this.location = location;
		// With no location given, a normalized absolute path is mapped to its storage through
		// PathUtils.getStorageForPath; otherwise a warning is sent and getLocation() is used
		// instead.
		if (this.location == null) {
			if (!PathUtils.isNormalized(file.getAbsolutePath())) {
				CrashReporter.getInstance().message("GLFLFI 2:").warning()
						.extra((Object) ("location:" + getLocation())).send();
				this.location = getLocation();
			} else {
				this.location = PathUtils.getStorageForPath(file
						.getAbsolutePath());
			}
		}

	}

	// constructor with precomputed attributes
	public LocalFileInfo(LocalFileHelper helper, File file,
			StorageLocation location, boolean isDirectory,
			boolean isSymbolicLink, boolean canRead, boolean canWrite,
			long length, long lastModified) {
		// Filling the caches here means later getter calls make no filesystem calls for these
		// attributes.
		this(helper, file, location);
		this.isDirectory = isDirectory;
		this.isSymbolicLink = isSymbolicLink;
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.length = length;
		this.lastModified = lastModified;

	}

	public LocalFileInfo(LocalFileHelper helper, File rootFile, File file,
			StorageLocation location) {
		// rootFile is set only by this constructor and stays null for the other two.
		this(helper, file, location);
		this.rootFile = rootFile;
	}

	public boolean isSdCardLocation() {
		return location == StorageLocation.SDCARD;
	}

	public StorageLocation getStorageLocation() {
		return location;
	}

	@Override
	public boolean isSymbolicLink() {
		if (isSymbolicLink == null)
			checkSymbolicLink(file);
		return isSymbolicLink;
	}

	/**
	 * Canonicalizing only the parent first means symbolic links among the ancestors do not count;
	 * only a link in the last path element makes the canonical and absolute paths differ. On
	 * IOException the result stays false.
	 */
	private void checkSymbolicLink(File file) {
		isSymbolicLink = false;
		try {
			if (file.getParent() != null) {
				File canonDir = file.getParentFile().getCanonicalFile();
				file = new File(canonDir, file.getName());
			}
			isSymbolicLink = !file.getCanonicalFile().equals(
					file.getAbsoluteFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void detectMimeType() {
		mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean isDirectory() {
		if (this.isDirectory == null) {
			this.isDirectory = Boolean.valueOf(file.isDirectory());
		}
		return isDirectory.booleanValue();
	}

	@Override
	public String getFileId() {
		return file.getAbsolutePath();
	}

	@Override
	public File getFileObject() {
		return getFile();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public String getParentPath() {
		return file.getParent();
	}

	@Override
	public Long getLastModified() {
		if (this.lastModified == null) {
			this.lastModified = Long.valueOf(file.lastModified());
		}
		return lastModified;
	}

	@Override
	public long getSize() {
		if (length == null) {
			this.length = Long.valueOf(file.length());
		}
		return length;
	}

	@Override
	public int countChildren(boolean showHiddenFiles) {
		scanChildren(showHiddenFiles);
		return getChildCount();
	}

	public void scanChildren(final boolean showHiddenFiles) {
		// Runs only while getChildCount() reports -1; once a count is stored, later calls leave it
		// alone, even with a different showHiddenFiles.
		if (getChildCount() == -1) {
			String[] list = file.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if (name != null) {
						// hasHiddenChildren is set whenever a dot-name is seen, even when hidden
						// files are being shown and the name is kept.
						boolean hidden = name.startsWith(".");
						if (hidden)
							hasHiddenChildren = true;
						if (showHiddenFiles) {
							// When hidden files are shown, recycle bin names are still left out of
							// the count.
							if (RecycleBinFileSystem.isRecycleBinName(name))
								return false;
						} else {
							if (hidden)
								return false;
						}
					}
					return true;
				}
			});
			// list is null when the directory cannot be listed; -1000 is stored only for SYSTEM
			// storage with the storage flag set, and -2 otherwise.
			if (list == null) {
				if (getLocation() == StorageLocation.SYSTEM
						&& LocalManager.getInstance().getStorageFlag()) {
					setChildCount(-1000);
				} else {
					setChildCount(-2);
				}
			} else {
				setChildCount(list.length);
			}
		}
	}


	@Override
	public boolean canRead() {
		if (canRead == null) {
			canRead = file.canRead();
			// Only a false answer from File is double-checked through DocumentFile; if that check
			// throws, the error is reported and the false result is kept and cached.
			if (!canRead) {
				try {
					if (LocalFileHelper.isDocumentFile(this)) {
						Uri docUri = LocalFileHelper.toDocumentUri(getContext(), this.getStorageLocation(), file);
						canRead = android.support.v4.provider.DocumentFile.fromSingleUri(getContext(), docUri).canRead();
					}
				} catch (Exception e) {
					CrashReporter.getInstance().error().message("DOCUMENT FILE CANREAD").exception(e)
							.extra((Object) getLocation().getId()).send();
				}
			}
		}

		return canRead;
	}

	@Override
	public boolean canWrite() {
		if (canWrite == null) {
			canWrite = file.canWrite();
			// As in canRead, a false File answer is rechecked through DocumentAccess for document
			// files, and on an exception the false result is kept.
			if (!canWrite) {
				try {
					if (LocalFileHelper.isDocumentFile(this)) {
						Uri docUri = LocalFileHelper.toDocumentUri(getContext(), this.getStorageLocation(), file);
						canWrite = DocumentAccess.canWrite(getContext(), docUri);
					}
				} catch (Exception e) {
					CrashReporter.getInstance().error().message("DOCUMENT FILE CANWRITE").exception(e).send();
				}
			}
		}
		return canWrite;
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public String getMimeType() {
		if (mimeType == null) {
			detectMimeType();
		}
		return mimeType;
	}

	/**
	 * Both formatters are shared by every instance; timeFormat is used only for durations over one
	 * hour.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss", Locale.US);
	static SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.US);

	// durations are formatted as dates, so they must not be shifted by the local time zone
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public boolean exists() {
		if (exists == null) {

			try {
				// Any exception on the document route is ignored, leaving exists null so the plain
				// File check below decides.
				if (LocalFileHelper.isDocumentFile(this)) {
					Uri docUri = LocalFileHelper.toDocumentUri(getContext(), this.getStorageLocation(), file);
					exists = android.support.v4.provider.DocumentFile.fromSingleUri(getContext(), docUri).exists();
				}
			} catch (Exception e) {
			}
			if (exists == null) {
				exists = file.exists();
			} else {
				// When the document route says a storage root is missing but the File is on disk,
				// diagnostics are reported and exists is forced true. A directory root with
				// children also has its secondary root URI cleared.
				if (!exists.booleanValue() && PathUtils.isRootFile(this)) {
					// the document file is missing although the root exists on disk
					if (file.exists()) {
						if (file.isDirectory()) {
							String uriStr = "";
							try {
								Uri docUri = LocalFileHelper.toDocumentUri(getContext(), this.getStorageLocation(), file);
								String uriAsString = docUri.toString();
								if (uriAsString.contains(file.getName()))
									uriStr = "URI HAS NAME";
								else
									uriStr = "URI DO NOT HAVE NAME";
							} catch (FileException e) {
								uriStr = "EX:" + e.getMessage();
							}
							String[] children = file.list();
							if (children != null && children.length > 0) {
								LocalFileHelper.clearSecondaryRootUri(getContext(), getStorageLocation());
								CrashReporter.getInstance().message(
										"SDCARD HAS CHANGED. CLEARING ROOT URI").extra((Object) uriStr).send();
							} else {
								CrashReporter.getInstance().message(
										"SDCARD COULD NOT ACCESS ROOT").extra((Object) (uriStr + ",children null:" + (children != null))).send();
							}
						} else {
							CrashReporter.getInstance().message(
									"SDCARD NOT DIRECTORY?!").extra((Object)
									file.getAbsolutePath()).send();
						}
						exists = true;
					}

				}
			}
		}
		return exists.booleanValue();
	}

	@Override
	public int compareTo(Object another) {
		return compareToInfo((FileEntry) another);
	}

	public int compareToInfo(FileEntry file2) {
		int r = -1;
		try {
			// When the other entry is not a LocalFileInfo, the cast fails and -1 is returned, so
			// such entries always sort after this one.
			r = file.compareTo(((LocalFileInfo) file2).file);
		} catch (ClassCastException e) {
		}
		return r;
	}

	public String getImageResolution() {
		// resolution is shared with getVideoResolution, so whichever of the two runs first fixes
		// the value both return.
		if (resolution == null) {
			// calculate image resolution
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is decoded, so no pixel memory is allocated; width and height come
			// back negative when the file cannot be decoded, giving "". A 1920 by 1080 image gives
			// "1920x1080".
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(getPath(), options);
			if ((options.outWidth < 0) || (options.outHeight < 0)) {
				resolution = ""; //$NON-NLS-1$
			} else {
				resolution = options.outWidth + "x" + options.outHeight; //$NON-NLS-1$
			}
		}
		return resolution;
	}

	public String getVideoResolution() {
		if (resolution == null) {
			// calculate video resolution
			MediaMetadataRetriever rt = null;
			try {
				rt = new MediaMetadataRetriever();

				rt.setDataSource(getPath());

				if (rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
					resolution = ""; //$NON-NLS-1$
				} else {
					// A missing or non-numeric width or height makes parseInt throw a
					// RuntimeException, which the catch below turns into "".
					resolution = Integer.parseInt(rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
							+ "x" + Integer.parseInt(rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)); //$NON-NLS-1$
				}
			} catch (RuntimeException e) {

				e.printStackTrace();
				resolution = ""; //$NON-NLS-1$
			} finally {
				try {
					if (rt != null)
						rt.release();
				} catch (Exception e) {
					// release fail
				}
			}
		}
		return resolution;
	}

	public String getMediaDuration() {
		if (duration == null) {
			MediaMetadataRetriever rt = null;
			try {
				rt = new MediaMetadataRetriever();
				rt.setDataSource(getPath());
				// A file with neither an audio nor a video track gets "".
				if (rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null
						&& rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
					duration = ""; //$NON-NLS-1$
				} else {
					long durationValue = Long.parseLong(rt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					// Durations over one hour use kk:mm:ss, others mm:ss; 90000 ms gives "01:30",
					// and 3725000 ms gives "01:02:05".
					SimpleDateFormat format = durationValue > 60 * 60 * 1000 ? timeFormat
							: durationFormat;
					duration = format.format(new Date(durationValue));

				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				duration = ""; //$NON-NLS-1$
			} finally {
				try {
					if (rt != null)
						rt.release();
				} catch (Exception e) {
					// release fail
				}
			}
		}
		return duration;
	}

	public String getDetailText() {
		// Uses getLocation() rather than the location field, and directories always get the
		// default text whatever their location.
		StorageLocation location = getLocation();
		if (isDirectory()) {
			return getDefaultDetailText();
		} else if (location == StorageLocation.IMAGE) {
			return getImageResolution();
		} else if (location == StorageLocation.VIDEO) {
			return getMediaDuration();
		} else if (location == StorageLocation.AUDIO) {
			return getMediaDuration();
		} else {
			return getDefaultDetailText();
		}
	}

	/**
	 * Follows the same branches as getDetailText, so it tells whether the value that method would
	 * return is already cached.
	 */
	public boolean isDetailLoaded() {
		StorageLocation location = getLocation();
		if (isDirectory()) {
			return isDirectory != null && canRead != null && canWrite != null;
		} else if (location == StorageLocation.IMAGE) {
			return resolution != null;
		} else if (location == StorageLocation.VIDEO) {
			return duration != null;
		} else if (location == StorageLocation.AUDIO) {
			return duration != null;
		} else {
			return isDirectory != null && canRead != null && canWrite != null;
		}
	}

	public boolean isSizeLoaded() {
		if (isDirectory()) {
			// For directories the size shown is the child count, which stays -1 until scanChildren
			// has run.
			return getChildCount() != -1;
		} else {
			return length != null;
		}
	}

	public boolean hasHiddenChildren() {
		return hasHiddenChildren;
	}
}
