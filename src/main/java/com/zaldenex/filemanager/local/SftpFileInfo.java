/*
 * Wraps one remote path and its SFTP attributes as a FileEntry, answering every query from the
 * held attributes. The provider builds it from a listing or lstat result, passing the channel so a
 * link can be re-stated, or from a bare path with no attributes, in which case exists() is false
 * and most queries give false or zero.
 */
package com.zaldenex.filemanager.local;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

public class SftpFileInfo extends FileEntry {

	private String path;

	private String fileName;

	private SftpATTRS attrs;

	private String displayName;

	private Long modifiedTime;

	/**
	 * Set for every link entry and kept true even when re-reading the target fails and the link's
	 * own attributes remain.
	 */
	private boolean resolved = false;

	public SftpFileInfo(SftpFileSystem helper, String path) {
		this(helper, null, null, path);
	}

	public SftpFileInfo(SftpFileSystem helper, ChannelSftp channel, SftpATTRS attrs, String path) {
		super(helper);
		this.attrs = attrs;
		this.path = path;
		fileName = PathUtils.getFileName(path);
		// A link entry is re-read so that the attributes describe its target
		if (attrs != null && attrs.isLink()) {
			resolved = true;
			try {
				this.attrs = channel.stat(path);
			} catch (SftpException e) {
				// ignore
			}
		}
		computeDisplayName();
	}

	private void computeDisplayName() {
		// Computed once here; getMimeType returns this cached value.
		displayName = FileUtils.resolveMimeType(this, "");
	}

	@Override
	public boolean isDirectory() {
		if (attrs == null || !attrs.isDir()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isSymbolicLink() {
		return resolved;
	}

	@Override
	public String getFileId() {
		return path;
	}

	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getParentPath() {
		return PathUtils.getParentPath(path);
	}

	@Override
	public Long getLastModified() {
		if (modifiedTime == null) {
			// Seconds are scaled to milliseconds and cached, e.g. 1,700 becomes 1,700,000; with no
			// attributes it stays null and is recomputed on each call.
			modifiedTime = attrs != null ? (long) (attrs.getMTime() * 1000L) : null;
		}
		return modifiedTime;
	}

	@Override
	public long getSize() {
		return attrs != null ? attrs.getSize() : 0;
	}

	@Override
	public int countChildren(boolean ascending) {
		return getChildCount();
	}

	@Override
	public boolean canRead() {
		// Octal 0400 is the POSIX owner-read bit and 0200 below is owner-write; group and other
		// bits are not consulted.
		return attrs != null && (attrs.getPermissions() & 0400) != 0;
	}

	@Override
	public boolean canWrite() {
		return attrs != null && (attrs.getPermissions() & 0200) != 0;
	}

	@Override
	public boolean isHidden() {
		return fileName == null ? false : fileName.startsWith(".");
	}

	@Override
	public String getMimeType() {
		return displayName;
	}

	@Override
	public boolean exists() {
		return attrs != null;
	}

	@Override
	public int compareTo(Object another) {
		return compareByPath((FileEntry) another);
	}

	public int compareByPath(FileEntry another) {
		// Only two SftpFileInfo entries compare by path; any other entry type yields -1.
		try {
			SftpFileInfo other = (SftpFileInfo) another;
			return path.compareTo(other.path);
		} catch (ClassCastException e) {
			return -1;
		}
	}
}
