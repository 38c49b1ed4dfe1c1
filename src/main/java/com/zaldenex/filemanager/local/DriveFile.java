/*
 * Wraps a Drive API file record as a FileEntry, taking name, size, dates, permissions and
 * existence from that record and falling back to the path when the record is null. A null record
 * counts as the Drive root only when the path is "/". Any other record-less entry reports as
 * missing, unreadable and not writable. Ordering compares Drive file IDs, while hashing uses the
 * record or, without one, the path.
 */
package com.zaldenex.filemanager.local;

import android.graphics.drawable.Drawable;

import com.socialnmobile.commons.reporter.CrashReporter;

import junit.framework.Assert;

public class DriveFile extends FileEntry {

    /**
     * Drive metadata for this entry. Null means no record is attached, which is how the root "/"
     * and entries without a record are represented.
     */
    private com.google.api.services.drive.model.File driveFile;
    /**
     * Filled on the first getLastModified call. It stays null while there is no record, so that
     * lookup is repeated on every call.
     */
    private Long modifiedTime;
    private String path;
    /**
     * Optional parent entry. When set, getParentPath returns its path instead of splitting this
     * entry's own path.
     */
    private DriveFile parent;

    public DriveFile(DriveUtils helper, String path) {
        this(helper, null, null, path);
    }

    public DriveFile(DriveUtils helper, DriveFile parent, com.google.api.services.drive.model.File driveFile, String path) {
        super(helper);
        this.parent = parent;
        this.driveFile = driveFile;
        this.path = path;
    }

    @Override
    protected Drawable loadIcon(boolean thumbnail) {
        // Drive-specific icons are chosen first by MIME type. The superclass icon is used when
        // none matches, for example for the empty MIME type of a record-less entry.
        Drawable icon = FileTypes.getGoogleIcon(getContext(), getMimeType(), thumbnail);
        return icon != null ? icon : super.loadIcon(thumbnail);
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    // 드라이브 파일 ID를 반환한다. 루트는 "root"
    @Override
    public String getFileId() {
        String id;
        // The record's ID wins. Only without a record does "/" map to the literal "root"; any
        // other record-less path is sent to the crash reporter and fails an assertion.
        if (driveFile != null) {
            id = driveFile.getId();
        } else if ("/".equals(path)) {
            id = "root";
        } else {
            CrashReporter.getInstance().setTag("GDID").withSource().send();
            Assert.fail("getFileId called but file is not exists.");
            return null;
        }
        return id;
    }

    @Override
    public String getName() {
        return driveFile != null ? DriveUtils.getTitle(driveFile) : PathUtils.getFileName(path);
    }

    public String getTitle() {
        return driveFile == null ? null : driveFile.getTitle();
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getParentPath() {
        return parent != null ? parent.getPath() : PathUtils.getParentPath(path);
    }

    public DriveFile getParent() {
        return parent;
    }

    @Override
    public Long getLastModified() {
        if (modifiedTime == null) {
            this.modifiedTime = (driveFile != null) ? driveFile.getModifiedDate().getValue() : null;
        }
        return this.modifiedTime;
    }

    @Override
    public long getSize() {
        // A null file size is reported as 0 instead of being unboxed.
        return (driveFile != null && driveFile.getFileSize() != null) ? driveFile.getFileSize().longValue() : 0;
    }

    @Override
    public int countChildren(boolean ignoreRecycle) {
        // Returns getChildCount without a directory check; ignoreRecycle is not used.
        return getChildCount();
    }

    @Override
    public boolean isDirectory() {
        // The root path counts as a folder even without a record. Otherwise only the Drive folder
        // MIME type marks a directory.
        return "/".equals(path) || (driveFile != null && driveFile.getMimeType().equals("application/vnd.google-apps.folder"));
    }


    @Override
    public String getMimeType() {
        return driveFile != null ? driveFile.getMimeType() : "";
    }

    @Override
    public boolean isHidden() {
        return driveFile != null ? driveFile.getLabels().getHidden() : false;
    }

    @Override
    public boolean canRead() {
        return driveFile != null ? !driveFile.getLabels().getRestricted() : false;
    }

    @Override
    public boolean canWrite() {
        return driveFile != null ? driveFile.getEditable() : false;
    }

    @Override
    public boolean exists() {
        // Without a record only "/" exists. With a record, trashed items count as nonexistent.
        return driveFile == null ? "/".equals(path) : !driveFile.getLabels().getTrashed();
    }

    @Override
    public int hashCode() {
        return driveFile != null ? driveFile.hashCode() : path.hashCode();
    }

    @Override
    public int compareTo(Object another) {
        return compareByFileId((FileEntry) another);
    }

    public int compareByFileId(FileEntry another) {
        try {
            // Entries without Drive metadata, including non-Drive entries, sort first.
            String id = driveIdOf(this);
            String anotherId = driveIdOf(another);
            if (id == null || anotherId == null) {
                // Both null gives 0, only this null gives -1, and only the other null gives 1.
                return id == null ? (anotherId == null ? 0 : -1) : 1;
            }
            return id.compareTo(anotherId);
        } catch (Exception e) {
            // Any exception thrown while reading the IDs orders this entry first.
            return -1;
        }
    }

    private static String driveIdOf(FileEntry entry) {
        // Non-Drive entries and Drive entries without a record both yield null, so they compare as
        // equal to each other.
        if (!(entry instanceof DriveFile) || ((DriveFile) entry).driveFile == null) {
            return null;
        }
        return ((DriveFile) entry).driveFile.getId();
    }

    public com.google.api.services.drive.model.File getDriveFile() {
        return driveFile;
    }

    public boolean isGoogleDocs() {
        String mimeType = getMimeType();
        // Every MIME type under this prefix, folders included, counts as a Drive document, so
        // getSizeText shows no size for it.
        return mimeType != null && mimeType.startsWith("application/vnd.google-apps.");
    }

    // 구글 문서타입은 크기를 표시하지 않는다.
    @Override
    public String getSizeText(boolean isAbbrev) {
        return isGoogleDocs() ? "" : super.getSizeText(isAbbrev);
    }


    public String getRevisionId() {
        // Null when no record is attached.
        return driveFile == null ? null : driveFile.getHeadRevisionId();
    }
}
