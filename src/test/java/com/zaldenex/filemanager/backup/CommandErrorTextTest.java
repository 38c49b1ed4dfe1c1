/*
 * Robolectric tests of CommandTask's two-step error mapping: toErrorCode turns a FileException
 * into a code, and toErrorResource turns the code into a string resource, with 0 meaning no
 * specific message. Plain IOExceptions carrying Android errno texts are first converted by
 * ExceptionFactory.convertFileException. Under Locale.GERMANY several codes map to 0 while the
 * storage and network messages remain, and under Locale.KOREA the illegal-filename message comes
 * back.
 */
package com.zaldenex.filemanager.backup;

import static org.junit.Assert.assertEquals;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.exception.CauseWrapperException;
import com.zaldenex.filemanager.exception.ExceptionFactory;
import com.zaldenex.filemanager.exception.FileException;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.TextMessageException;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The error text a failed command shows: the exception a file operation raises is turned into an
 * error code, and the code into a message.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandErrorTextTest {

    /**
     * A DownloadTask on the SYSTEM file system with a null first argument and an empty list; the
     * tests only use its two mapping methods.
     */
    private final CommandTask task = new DownloadTask(null,
            FileSystemRegistry.getOrCreate(StorageLocation.SYSTEM, 0), new ArrayList<FileEntry>());

    @Test
    public void fileErrorsBecomeTheirMessages() {
        // errno texts as Android's I/O errors carry them
        assertEquals(R.string.error_not_enough_storage, text(io("write failed: ENOSPC (No space left on device)")));
        // EACCES maps to access denied, EINVAL to an illegal file name, and EFBIG to a file that
        // is too large.
        assertEquals(R.string.access_denied, text(io("open failed: EACCES (Permission denied)")));
        assertEquals(R.string.error_illegal_filename, text(io("open failed: EINVAL (Invalid argument)")));
        assertEquals(R.string.error_file_too_large, text(io("write failed: EFBIG (File too large)")));
        // A message about an unsupported encryption feature maps to the encryption message.
        assertEquals(R.string.error_unsupported_encryption, text(io("unsupported feature encryption used in entry a.txt")));
        // EIO has no message of its own, so the resource is 0.
        assertEquals(0, text(io("read failed: EIO (I/O error)")));
        // the first matching errno wins
        assertEquals(R.string.error_not_enough_storage, text(io("ENOSPC after EACCES")));

        // The other exception types map by type: OtherFileException to file not found, a converted
        // SocketTimeoutException to network, and a CauseWrapperException around an IOException to
        // USB removed.
        assertEquals(R.string.error_file_not_found, text(new OtherFileException("gone")));
        assertEquals(R.string.error_network, text(ExceptionFactory.convertNetworkException("/a", new SocketTimeoutException())));
        assertEquals(R.string.error_usb_removed, text(new CauseWrapperException(new IOException())));
        // This read-only delete text maps to its own message.
        assertEquals(R.string.error_read_only_delete, text(new TextMessageException("Read only system file.delete failed")));
    }

    @Test
    public void languagesOtherThanEnglishJapaneseAndKoreanGetFewerMessages() {
        // The default locale is JVM-wide, so it is saved here and restored in finally for the
        // tests that follow.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // Under German, the EINVAL, EFBIG, encryption and read-only messages all give 0.
            assertEquals(0, text(io("open failed: EINVAL (Invalid argument)")));
            assertEquals(0, text(io("write failed: EFBIG (File too large)")));
            assertEquals(0, text(io("unsupported feature encryption used in entry a.txt")));
            assertEquals(0, text(new TextMessageException("Read only system file.delete failed")));
            // Out of space and a network timeout keep their messages under German.
            assertEquals(R.string.error_not_enough_storage, text(io("write failed: ENOSPC (No space left on device)")));
            assertEquals(R.string.error_network, text(new NetworkTimeoutException("/a", null)));

            Locale.setDefault(Locale.KOREA);
            assertEquals(R.string.error_illegal_filename, text(io("open failed: EINVAL (Invalid argument)")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Wraps an IOException with the given text for path "/a" and converts it as a file operation
     * would.
     */
    private static FileException io(String message) {
        return ExceptionFactory.convertFileException("/a", new IOException(message));
    }

    /**
     * Runs the exception through both mapping steps and returns the resource id.
     */
    private int text(FileException e) {
        return task.toErrorResource(task.toErrorCode(e));
    }
}
