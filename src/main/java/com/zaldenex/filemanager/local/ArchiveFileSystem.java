package com.zaldenex.filemanager.local;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.core.Cancellable;
import com.zaldenex.filemanager.core.ZipCharsetDetector;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.LegacyFileException;
import com.zaldenex.filemanager.listener.FileListCallback;
import com.zaldenex.filemanager.listener.ProgressListener;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider of the archive viewer: the contents of one zip file as a file system. Entry names are
 * read with the charset ZipCharsetDetector finds. Unless the archive was opened read-only, changes
 * (new folders and files, copy, rename, delete) write the whole archive anew into a temporary file
 * beside it, which then replaces it; a failed or cancelled change leaves the archive as it was.
 */
public class ArchiveFileSystem extends AbstractRemoteFileProvider {

    private File archiveFile;
    private boolean readOnly;
    private boolean modified;

    private ZipFile zipFile;
    /**
     * Every entry by path, including the root "/" and folders that have no entry of their own.
     */
    private Map<String, ArchiveEntry> entries;

    /**
     * A new entry written after the existing ones: a folder, the data of a stream, or a copy of
     * an existing entry's data.
     */
    private static class Addition {
        String name;
        boolean directory;
        InputStream stream;
        long size;
        ZipArchiveEntry copyOf;
    }

    /**
     * Decides the fate of each existing entry while the archive is written anew.
     */
    private interface Edit {
        /**
         * The entry's new name, or null to leave it out.
         */
        String apply(String name);
    }

    /**
     * Opens the archive; an archive opened before is closed first. A file that is not a zip gives
     * an IOException whose message starts with "archive is not a ZIP archive".
     */
    public synchronized void open(File archive, boolean readOnly) throws IOException {
        closeArchive();
        this.archiveFile = archive;
        this.readOnly = readOnly;
        this.modified = false;
        openArchive();
    }

    /**
     * True once a change has been written into the archive since it was opened.
     */
    public synchronized boolean isModified() {
        return modified;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    private void openArchive() throws IOException {
        String charset = ZipCharsetDetector.detect(archiveFile).name();
        zipFile = new ZipFile(archiveFile, charset);
        long archiveTime = archiveFile.lastModified();
        entries = new HashMap<String, ArchiveEntry>();
        entries.put(PathUtils.SEPARATOR, new ArchiveEntry(this, PathUtils.SEPARATOR, null, true, true, archiveTime));
        Enumeration<ZipArchiveEntry> en = zipFile.getEntries();
        while (en.hasMoreElements()) {
            ZipArchiveEntry ze = en.nextElement();
            String path = toPath(ze.getName());
            if (path == null) {
                continue;
            }
            ArchiveEntry existing = entries.get(path);
            if (existing != null) {
                // A folder met before through its contents gets its own entry now. Later
                // duplicates of a name are ignored.
                if (existing.isDirectory() && existing.getZipEntry() == null && ze.isDirectory()) {
                    existing.setZipEntry(ze);
                }
                continue;
            }
            ArchiveEntry entry = new ArchiveEntry(this, path, ze, ze.isDirectory(), true, archiveTime);
            entries.put(path, entry);
            getParent(path, archiveTime).addChild(entry);
        }
    }

    /**
     * The folder holding path, created (with its own parents) when the archive has no entry for
     * it.
     */
    private ArchiveEntry getParent(String path, long archiveTime) {
        String parentPath = PathUtils.getParentPath(path);
        ArchiveEntry parent = entries.get(parentPath);
        if (parent == null) {
            parent = new ArchiveEntry(this, parentPath, null, true, true, archiveTime);
            entries.put(parentPath, parent);
            getParent(parentPath, archiveTime).addChild(parent);
        }
        return parent;
    }

    /**
     * "docs/a.txt" and "docs/" give "/docs/a.txt" and "/docs"; an empty name gives null.
     */
    private static String toPath(String name) {
        while (name.startsWith(PathUtils.SEPARATOR)) {
            name = name.substring(1);
        }
        while (name.endsWith(PathUtils.SEPARATOR)) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.length() == 0) {
            return null;
        }
        return PathUtils.SEPARATOR + name;
    }

    /**
     * "/docs/a.txt" gives "docs/a.txt", a folder "/docs" gives "docs/".
     */
    private static String toName(String path, boolean directory) {
        String name = path.substring(1);
        return directory ? name + PathUtils.SEPARATOR : name;
    }

    private void closeArchive() {
        if (zipFile != null) {
            ZipFile.closeQuietly(zipFile);
            zipFile = null;
            entries = null;
        }
    }

    /**
     * The archive is closed when its last user lets go, and opened again on the next access.
     */
    private void ensureOpen() throws FileException {
        if (zipFile == null) {
            if (archiveFile == null) {
                throw new FileException("archive not opened");
            }
            try {
                openArchive();
            } catch (IOException e) {
                throw ExceptionFactory.convertFileException("archive open error", e);
            }
        }
    }

    private void checkWritable() throws FileException {
        if (readOnly) {
            throw new FileException("archive is read-only");
        }
    }

    @Override
    public synchronized FileEntry fromPath(String path) throws FileException {
        ensureOpen();
        ArchiveEntry entry = entries.get(path);
        if (entry == null) {
            entry = new ArchiveEntry(this, path, null, false, false, archiveFile.lastModified());
        }
        return entry;
    }

    @Override
    public synchronized List<FileEntry> listChildren(FileEntry dir) throws FileException {
        ensureOpen();
        ArchiveEntry entry = entries.get(dir.getPath());
        if (entry == null || !entry.isDirectory()) {
            throw new FileException("not a folder in the archive: " + dir.getPath());
        }
        return new ArrayList<FileEntry>(entry.getChildren());
    }

    @Override
    void listDirectory(FileEntry entry, String filter, boolean listHidden, FileListCallback listener,
                       Cancellable cancelled) throws FileException {
        listRecursively(entry, filter, listHidden, listener, cancelled);
    }

    /**
     * Reads the entry as the archive holds it now, skipping the first skip bytes.
     */
    @Override
    public synchronized InputStream openInputStreamAt(FileEntry file, long skip) throws FileException {
        ensureOpen();
        ArchiveEntry entry = entries.get(file.getPath());
        if (entry == null || entry.isDirectory() || entry.getZipEntry() == null) {
            throw new FileException("not a file in the archive: " + file.getPath());
        }
        InputStream is = null;
        try {
            is = zipFile.getInputStream(entry.getZipEntry());
            if (is == null) {
                throw new FileException("archive entry cannot be read: " + file.getPath());
            }
            long left = skip;
            while (left > 0) {
                long skipped = is.skip(left);
                if (skipped <= 0) {
                    break;
                }
                left -= skipped;
            }
            return is;
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            throw ExceptionFactory.convertFileException("archive read error", e);
        }
    }

    @Override
    public synchronized void writeFile(FileEntry file, InputStream is, String contentType, long size,
                                       Cancellable cancel, ProgressListener listener) throws FileException, LegacyFileException {
        try {
            checkWritable();
            ensureOpen();
            Addition addition = new Addition();
            addition.name = toName(file.getPath(), false);
            addition.stream = is;
            addition.size = size;
            rewrite(withoutFile(file.getPath()), addition, cancel, listener);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Archive entries have no thumbnails.
     */
    @Override
    public String getUrl(FileEntry file) {
        return null;
    }

    @Override
    public InputStream openInputStream(String scheme, String path) {
        return null;
    }

    @Override
    public int getOrientation(String scheme, String path) {
        return -1;
    }

    /**
     * Adds an empty file. False when it exists or the archive cannot be changed.
     */
    @Override
    public synchronized boolean createFile(String path) {
        return createEmptyFile(path);
    }

    /**
     * Adds a folder entry. False when it exists or the archive cannot be changed.
     */
    @Override
    public synchronized boolean makeDirectory(String path) {
        try {
            checkWritable();
            if (fromPath(path).exists()) {
                return false;
            }
            Addition addition = new Addition();
            addition.name = toName(path, true);
            addition.directory = true;
            rewrite(null, addition, null, null);
            return true;
        } catch (FileException e) {
            return false;
        } catch (LegacyFileException e) {
            return false;
        }
    }

    /**
     * Renames src, and everything inside it when it is a folder, to dst.
     */
    @Override
    public synchronized void renameFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        checkWritable();
        ensureOpen();
        final String srcPrefix = toName(src.getPath(), true);
        final String srcName = toName(src.getPath(), false);
        final String dstName = toName(dst.getPath(), false);
        rewrite(new Edit() {
            @Override
            public String apply(String name) {
                if (name.equals(srcName)) {
                    return dstName;
                } else if (name.startsWith(srcPrefix)) {
                    return dstName + PathUtils.SEPARATOR + name.substring(srcPrefix.length());
                }
                return name;
            }
        }, keepParent(src.getPath()), cancel, listener);
    }

    /**
     * Copies the file src to dst; for a folder only the folder itself is added.
     */
    @Override
    public synchronized void copyFile(FileEntry src, FileEntry dst, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        checkWritable();
        ensureOpen();
        ArchiveEntry source = entries.get(src.getPath());
        if (source == null) {
            throw new FileException("not in the archive: " + src.getPath());
        }
        Addition addition = new Addition();
        addition.directory = source.isDirectory();
        addition.name = toName(dst.getPath(), addition.directory);
        if (!addition.directory) {
            addition.copyOf = source.getZipEntry();
            addition.size = source.getSize();
        }
        rewrite(withoutFile(dst.getPath()), addition, cancel, listener);
    }

    /**
     * Leaves out a file entry at path, so that the addition replaces it instead of adding a
     * second entry that a reopened archive would ignore. Folder entries stay.
     */
    private static Edit withoutFile(final String path) {
        return new Edit() {
            @Override
            public String apply(String name) {
                return path.equals(toPath(name)) && !name.endsWith(PathUtils.SEPARATOR) ? null : name;
            }
        };
    }

    /**
     * Deletes a file or an empty folder.
     */
    @Override
    public synchronized void deleteFile(FileEntry file) throws FileException {
        checkWritable();
        ensureOpen();
        ArchiveEntry entry = entries.get(file.getPath());
        if (entry == null) {
            if (file.isDirectory()) {
                // A folder without an entry of its own went away with its last content.
                return;
            }
            throw new FileException("not in the archive: " + file.getPath());
        }
        if (entry.isDirectory() && !entry.getChildren().isEmpty()) {
            throw new FileException("folder not empty: " + file.getPath());
        }
        final String name = toName(file.getPath(), entry.isDirectory());
        try {
            rewrite(new Edit() {
                @Override
                public String apply(String n) {
                    return n.equals(name) ? null : n;
                }
            }, keepParent(file.getPath()), null, null);
        } catch (LegacyFileException e) {
            // Not cancellable without a Cancellable
        }
    }

    /**
     * Deletes the entry and, for a folder, everything inside it.
     */
    @Override
    public synchronized void deleteRecursively(FileEntry file) throws FileException {
        checkWritable();
        ensureOpen();
        final String fileName = toName(file.getPath(), false);
        final String prefix = toName(file.getPath(), true);
        try {
            rewrite(new Edit() {
                @Override
                public String apply(String n) {
                    return n.equals(fileName) || n.startsWith(prefix) ? null : n;
                }
            }, keepParent(file.getPath()), null, null);
        } catch (LegacyFileException e) {
            // Not cancellable without a Cancellable
        }
    }

    /**
     * A folder entry for the parent of path when path is the only content of a folder that has
     * no entry of its own, so the folder stays when path goes away; otherwise null.
     */
    private Addition keepParent(String path) {
        ArchiveEntry parent = entries.get(PathUtils.getParentPath(path));
        if (parent == null || parent.getPath().equals(PathUtils.SEPARATOR)
                || parent.getZipEntry() != null || parent.getChildren().size() != 1) {
            return null;
        }
        Addition addition = new Addition();
        addition.name = toName(parent.getPath(), true);
        addition.directory = true;
        return addition;
    }

    @Override
    public boolean isRecursiveDeleteSupported() {
        return true;
    }

    /**
     * Entries can be moved inside the archive unless it was opened read-only.
     */
    @Override
    public boolean canWrite(FileEntry file) {
        return !readOnly;
    }

    @Override
    public boolean isDocumentSupported() {
        return false;
    }

    /**
     * Nothing to connect to; the result is reported at once.
     */
    @Override
    public void prepareStorageAccess(Activity activity, Fragment fragment, CloudOperationCallback callback) {
        callback.onConnecting();
        callback.onResult(true, null);
    }

    @Override
    public synchronized void releaseResources() {
        closeArchive();
    }

    @Override
    public synchronized boolean isConnected() {
        return archiveFile != null;
    }

    /**
     * Writes the archive anew: the existing entries as edit decides (all of them when edit is
     * null), then addition, if any. The new archive replaces the old one only when it was written
     * completely; the entries are then read again.
     */
    private void rewrite(Edit edit, Addition addition, Cancellable cancel, ProgressListener listener)
            throws FileException, LegacyFileException {
        File temp;
        try {
            temp = File.createTempFile(archiveFile.getName(), ".tmp", archiveFile.getParentFile());
        } catch (IOException e) {
            throw ExceptionFactory.convertFileException("archive temp file error", e);
        }
        boolean replaced = false;
        ZipArchiveOutputStream out = null;
        try {
            out = new ZipArchiveOutputStream(temp);
            out.setEncoding(zipFile.getEncoding());
            Enumeration<ZipArchiveEntry> en = zipFile.getEntriesInPhysicalOrder();
            while (en.hasMoreElements()) {
                if (cancel != null && cancel.isCancelled()) {
                    throw new LegacyFileException();
                }
                ZipArchiveEntry ze = en.nextElement();
                String name = edit == null ? ze.getName() : edit.apply(ze.getName());
                if (name != null) {
                    writeEntry(out, ze, name, null, null);
                }
            }
            if (addition != null) {
                if (addition.copyOf != null) {
                    writeEntry(out, addition.copyOf, addition.name, cancel, listener);
                } else {
                    ZipArchiveEntry ze = new ZipArchiveEntry(addition.name);
                    ze.setTime(System.currentTimeMillis());
                    if (!addition.directory) {
                        ze.setMethod(ZipArchiveEntry.DEFLATED);
                    }
                    out.putArchiveEntry(ze);
                    if (!addition.directory) {
                        StreamUtils.copyStream(addition.stream, out, addition.size, cancel, listener);
                    }
                    out.closeArchiveEntry();
                }
            }
            out.finish();
            out.close();
            out = null;

            closeArchive();
            replaced = temp.renameTo(archiveFile);
            if (replaced) {
                modified = true;
            }
            openArchive();
            if (!replaced) {
                throw new FileException("archive could not be replaced");
            }
        } catch (IOException e) {
            throw ExceptionFactory.convertFileException("archive write error", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (!replaced) {
                temp.delete();
            }
        }
    }

    /**
     * Writes the data of the existing entry ze under name, keeping its time, attributes and
     * compression method.
     */
    private void writeEntry(ZipArchiveOutputStream out, ZipArchiveEntry ze, String name,
                            Cancellable cancel, ProgressListener listener)
            throws IOException, FileException, LegacyFileException {
        if (!zipFile.canReadEntryData(ze)) {
            throw new FileException("archive entry cannot be read: " + ze.getName());
        }
        ZipArchiveEntry copy = new ZipArchiveEntry(name);
        copy.setTime(ze.getTime());
        copy.setExternalAttributes(ze.getExternalAttributes());
        copy.setInternalAttributes(ze.getInternalAttributes());
        if (ze.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX) {
            copy.setUnixMode(ze.getUnixMode());
        }
        if (ze.getMethod() == ZipArchiveEntry.STORED) {
            copy.setMethod(ZipArchiveEntry.STORED);
            copy.setSize(ze.getSize());
            copy.setCrc(ze.getCrc());
        } else {
            copy.setMethod(ZipArchiveEntry.DEFLATED);
        }
        out.putArchiveEntry(copy);
        if (!ze.isDirectory()) {
            InputStream in = zipFile.getInputStream(ze);
            try {
                StreamUtils.copyStream(in, out, ze.getSize(), cancel, listener);
            } finally {
                in.close();
            }
        }
        out.closeArchiveEntry();
    }
}
