/*
 * Serves the new files category, which holds recently modified media and document files.
 * cacheNewFiles walks each visible category root and stores the matches in FileListCache under the
 * NEW_FILES root path. listChildren reads that cached list back after waiting on the load task.
 * Deletes and path-changing renames also drop the entry from the list cached under the file
 * manager's root path.
 */
package com.zaldenex.filemanager.local;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.listener.ProgressListener;
import com.socialnmobile.commons.reporter.CrashReporter;

public class LocalFileSystem extends LibraryFileHelper {



	@Override
	public FileEntry fromPath(String fullPath) {
		// The null location is handed on to the CategoryFile constructor.
		return new LocalFileItem(this,new File(fullPath), null);
	}

	@Override
	public String getUrl(FileEntry file) {
		return file == null ? null : FileUtils.toLocalUri(file);
	}

	@Override
	public List<FileEntry> listChildren(FileEntry libraryPath) {
		List<FileEntry> children = null;
		// Only the category root can be listed; any other path is reported and null is returned.
		if (PathUtils.isRootFile(libraryPath)) {
			try {
				// get2 on the load task can throw the interrupt and execution exceptions caught
				// below, so the cache is read only after that call returns.
				TaskExecutor.getLoadTask(getContext(),null).get2();
				children = FileListCache.getInstance().getList(
						libraryPath);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers up the stack still see the interruption.
				Thread.currentThread().interrupt();
				e.printStackTrace();
				CrashReporter.getInstance().message("NF1L").exception(e).send();
			} catch (ExecutionException e) {
				e.printStackTrace();
				CrashReporter.getInstance().message("NF2L").exception(e).send();
			}
		} else {
			CrashReporter.getInstance().message("NF3L:").extra((Object) libraryPath.getPath()).send();
		}
		return children;
	}

	public void cacheNewFiles(Context context,HashMap<String, CategoryFile> categoryFiles) {
		Calendar startTime = Calendar.getInstance();
		// Midnight six days back, so the window covers today plus the six days before it; on a
		// Wednesday afternoon it starts at Thursday 00:00 of the previous week.
		startTime.add(Calendar.DATE, -6);
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		final long startTimeInMillis = startTime.getTimeInMillis();
		List<FileEntry> children = new ArrayList<FileEntry>();
		for(CategoryFile categoryFile : categoryFiles.values()) {
			if(!categoryFile.isHidden()) {
				collectNewFiles(categoryFile.getFile(), children, startTimeInMillis, categoryFile.getStorageLocation());
			}
		}
		FileEntry dir = fromPath(StorageLocation.NEW_FILES.getRootPath());
		FileListCache.getInstance().putList(dir,children);
	}

	// removes the entry from the cached list of this location
	void findFirstInDirectory(FileEntry libraryPath) {
		FileEntry dir = fromPath(getFileManager().getRootPath());
		List<FileEntry> list = FileListCache.getInstance().getList(dir);
		if(list != null) {
			// The cached list is copied before removal so the stored instance is never changed in
			// place, and it is written back only when an entry was really removed.
			list = new ArrayList<FileEntry>(list);
			if(list.remove(libraryPath))
				FileListCache.getInstance().putList(dir,list);
		}

	}

	@Override
	public void deleteFile(FileEntry file) throws FileException {
		super.deleteFile(file);
		findFirstInDirectory(file);
	}

	@Override
	public void renameFile(FileEntry sourcePath, FileEntry targetPath,
			Cancellable cancellable, ProgressListener progressListener)
					throws FileException {
		super.renameFile(sourcePath, targetPath, cancellable, progressListener);
		// A rename that keeps the same path leaves the cached list untouched.
		if (!sourcePath.getPath().equals(targetPath.getPath())) {
			findFirstInDirectory(sourcePath);
		}
	}

	private void collectNewFiles(File file,List<FileEntry> result, long startTimeInMillis, final StorageLocation location) {
		// A directory must itself be modified within the window before any of its files are
		// checked; a missing file reports lastModified 0 and is never included.
		if(isModifiedSince(file, startTimeInMillis)) {
			if(file.isDirectory()) {
				try {
					File[] files = file.listFiles();
					if(files != null) {
						for(File child : files) {
							// maximum depth is 1 level
							if(!child.isDirectory()) {
								collectNewFiles(child, result, startTimeInMillis, location);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					CrashReporter.getInstance().message("searchNewFile : OutOfMemory").send();
				}
			} else if(FileTypes.isMediaOrDocument(file.getName())) {
				result.add(new LocalFileItem(this,file, location));
			}
		}
	}
	
	private static boolean isModifiedSince(File file, long startTimeInMillis) {
		return file.lastModified() >= startTimeInMillis;
	}

}
