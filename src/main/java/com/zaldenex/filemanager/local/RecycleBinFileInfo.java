/*
 * Describes one recycled item from its index file. The file name, shaped
 * type_deletedTime_size_counter, gives the item's kind, deletion time and size, and the file's
 * three lines give its original and recycled paths. When useIndex is true the overridden getters
 * answer from these parsed values, so the item shows its original name and path; otherwise they
 * fall back to the index file itself. Parsing runs in the constructor, which throws FileException
 * for incomplete contents.
 */
package com.zaldenex.filemanager.local;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.FileException;

import java.io.File;
import java.util.logging.Logger;

public class RecycleBinFileInfo extends LocalFileInfo {

    private static final Logger logger = Logger.getLogger("FileManager.RecycleBinFileInfo");
    /**
     * True only when the name's first segment is exactly "D"; any other type letter means a file.
     */
    boolean directory;
    long deletedTime;
    String originalName;
    String originalPath;
    String recyclePath;
    boolean useIndex = false;
    long size;

    /**
     * useIndex is stored before parsing, and because parsing runs here, an object only exists for
     * an index whose three lines were all read.
     */
    public RecycleBinFileInfo(RecycleBinFileSystem helper, File file, StorageLocation account, boolean useIndex) throws FileException {
        super(helper, file, account);
        this.useIndex = useIndex;
        checkSymbolicLink(file);
    }

    /**
     * Splits the name at its first three underscores: "F_1000_2048_0" gives type F, deletedTime
     * 1000 and size 2048, and the last segment is a uniqueness counter. The name needs at least
     * three underscores, which RecycleBinFileSystem checks with isValidIndexFile before
     * constructing.
     */
    private void checkSymbolicLink(File file) throws FileException {
        String fileName = file.getName();
        int fragmentIndex = fileName.indexOf("_");
        String fileType = fileName.substring(0, fragmentIndex);
        String remainPart = fileName.substring(fragmentIndex + 1);

        int i = remainPart.indexOf("_");
        String deletedTimeText = remainPart.substring(0, i);
        String sizeText = remainPart.substring(i + 1);
        sizeText = sizeText.substring(0, sizeText.indexOf("_"));

        try {
            // A non-numeric segment leaves the field at 0 instead of failing.
            deletedTime = Long.valueOf(deletedTimeText);
        } catch (NumberFormatException e) {
            // do nothing
        }

        try {
            size = Long.valueOf(sizeText);
        } catch (NumberFormatException e) {
            // do nothing
        }

        if ("D".equals(fileType)) {
            directory = true;
        } else {
            directory = false;
        }
        // 삭제될 당시의 폴더/파일 정보
        RecycleBinFileSystem.IndexEntry entry = RecycleBinFileSystem.readIndexFile(file, getStorageLocation());
        // readIndexFile returns null fields rather than throwing for short contents;
        // addRecycledFiles matches the message prefix thrown here to decide whether to clean the
        // file up.
        if (!entry.isValid()) {
            logger.fine("INVALID INDEX : " + entry.version + "," + entry.originalPath );
            String reportMessage = (getStorageLocation() != null ? (getStorageLocation().getId() + "," + file.length()) : "" + file.length());
            String exceptionMesg = "Invalid RecycleBin Index File : " + reportMessage;
            throw new FileException(exceptionMesg);
        }
        originalPath = entry.originalPath;
        recyclePath = entry.recyclePath;
        // 삭제될 당시의 파일/폴더 명
        if (originalPath != null) {
            originalName = PathUtils.getFileName(originalPath);
        }

    }

    @Override
    public boolean isDirectory() {
        if (useIndex) {
            return directory;
        }
        return super.isDirectory();
    }

    @Override
    public String getName() {
        if (useIndex) {
            return originalName;
        }
        return super.getName();
    }

    @Override
    public Long getLastModified() {
        if (useIndex) {
            return deletedTime;
        }
        return super.getLastModified();
    }

    @Override
    public String getPath() {
        if (useIndex) {
            return originalPath;
        }
        return super.getPath();
    }

    @Override
    public String getParentPath() {
        if (useIndex) {
            return PathUtils.getParentPath(originalPath);
        }
        return super.getParentPath();
    }

    @Override
    public long getSize() {
        if (useIndex) {
            return size;
        } else {
            return super.getSize();
        }
    }

    /**
     * With the index, reports 1 for a positive size and -1 otherwise, without listing the recycled
     * item.
     */
    @Override
    public int countChildren(boolean countHiddenFiles) {
        if (useIndex) {
            return (size > 0 ? 1 : -1);
        } else {
            return super.countChildren(countHiddenFiles);
        }
    }

    /**
     * Returns useIndex; RecycleBinFileSystem.isRecycledEntry uses this to tell index-backed
     * entries apart.
     */
    public boolean detectMimeType() {
        return useIndex;
    }

    public String getRecyclePath() {
        return recyclePath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * Always the index file's own path, even when getPath returns the original path.
     */
    public String getIndexFilePath() {
        return file.getAbsolutePath();
    }
}
