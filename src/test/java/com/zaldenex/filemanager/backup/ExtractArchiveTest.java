/*
 * Robolectric tests of PrepareFolderTask extracting archives that are not plain. Each test goes
 * through extract, which creates the command and sets it up with the zip path, the fragment's
 * operator, the output path, an optional list of picked entries and an Outcome, then executes it
 * and waits for the Outcome. The cases cover entries whose headers are patched to say "encrypted",
 * a text file named .zip, a "../" entry, Shift_JIS names without the UTF-8 flag read under a
 * Japanese default locale, and a pick list that includes a name the archive lacks.
 */
package com.zaldenex.filemanager.backup;

import static com.zaldenex.filemanager.TestSupportCommands.read;
import static com.zaldenex.filemanager.TestSupportCommands.write;
import static com.zaldenex.filemanager.TestSupportCommands.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.TestSupportCommands.Outcome;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.vkkarthiapp.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extraction of archives that are not plain: encrypted entries, a file that is no zip, an entry
 * that points outside the target, and entry names in a legacy charset.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractArchiveTest {

    private FileListFragment fragment;
    private Context context;

    @Before
    public void setUp() {
        TestSupportCommands.commandService();
        fragment = TestSupportCommands.openLocation(StorageLocation.MAINSTORAGE, 0);
        context = fragment.getContext();
    }

    @Test
    public void anEncryptedEntryFailsWithTheEncryptionMessage() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-encrypted");
        File zip = zip(new File(dir, "secret.zip"), "a.txt", "a");
        // The data stays stored as it was; only the flag bit claims encryption, and that alone
        // must fail the extraction.
        setEncryptedFlag(zip);

        Outcome outcome = extract(zip, new File(dir, "out"));

        assertEquals(CommandResult.FAILURE, outcome.result);
        assertEquals(context.getString(R.string.extract_failed, zip.getPath()), outcome.title);
        assertEquals(context.getString(R.string.error_unsupported_encryption), outcome.detail);
        // The Outcome lists the entry that failed.
        assertEquals(Arrays.asList("a.txt"), outcome.names);
    }

    @Test
    public void aFileThatIsNoZipFailsWithoutExtracting() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-damaged");
        File zip = write(new File(dir, "broken.zip"), "this is not a zip archive");
        File out = new File(dir, "out");

        Outcome outcome = extract(zip, out);

        assertEquals(CommandResult.FAILURE, outcome.result);
        assertEquals(context.getString(R.string.extract_failed, zip.getPath()), outcome.title);
        // The output folder is never created when the archive cannot be read.
        assertFalse(out.exists());
    }

    @Test
    public void anEntryPointingOutsideTheTargetIsNotWritten() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-slip");
        // "../evil.txt" would resolve to dir/evil.txt, outside out; it sits before a normal entry.
        File zip = zip(new File(dir, "in.zip"), "../evil.txt", "evil", "good.txt", "good");
        File out = new File(dir, "out");

        Outcome outcome = extract(zip, out);

        assertEquals(CommandResult.FAILURE, outcome.result);
        // The run fails and names only the escaping entry; good.txt is still extracted.
        assertEquals(Arrays.asList("../evil.txt"), outcome.names);
        assertFalse(new File(dir, "evil.txt").exists());
        assertEquals("good", read(new File(out, "good.txt")));
    }

    @Test
    public void unflaggedNamesAreReadInTheLocalesCharset() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-sjis");
        // Legacy Japanese tools write Shift_JIS names without the UTF-8 flag.
        File zip = new File(dir, "jp.zip");
        // ZipOutputStream with a non-UTF-8 charset writes names in that charset and leaves the
        // UTF-8 flag clear.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("Shift_JIS"));
        out.putNextEntry(new ZipEntry("\u65e5\u672c\u8a9e.txt"));
        out.write("jp".getBytes("UTF-8"));
        out.close();

        Locale locale = Locale.getDefault();
        // A Japanese default locale makes the unflagged name decode as Shift_JIS; the old locale
        // is restored in finally.
        Locale.setDefault(Locale.JAPAN);
        try {
            Outcome outcome = extract(zip, new File(dir, "out"));
            assertEquals(CommandResult.SUCCESS, outcome.result);
        } finally {
            Locale.setDefault(locale);
        }
        // The file exists under the original name, so the name was decoded correctly.
        assertEquals("jp", read(new File(dir, "out/\u65e5\u672c\u8a9e.txt")));
    }

    @Test
    public void onlyTheEntriesPickedInTheArchiveViewerAreExtracted() throws Exception {
        File dir = TestSupportCommands.freshDir("e-extract-picked");
        // Pairs of name and content; "x/" is a folder entry with no content.
        File zip = zip(new File(dir, "in.zip"), "x/", "", "x/one.txt", "one", "two.txt", "two", "three.txt", "3");
        File out = new File(dir, "out");

        // Picked names are archive paths with a leading slash; "/missing.txt" is not in the
        // archive and does not fail the run.
        Outcome outcome = extract(zip, out, Arrays.asList("/x/one.txt", "/three.txt", "/missing.txt"));

        assertEquals(CommandResult.SUCCESS, outcome.result);
        // The title counts two extracted items: one.txt and three.txt.
        assertEquals(context.getResources().getQuantityString(R.plurals.extracted_items_plurals, 2, 2, out.getPath()),
                outcome.title);
        assertEquals("one", read(new File(out, "x/one.txt")));
        assertEquals("3", read(new File(out, "three.txt")));
        assertFalse(new File(out, "two.txt").exists());
    }

    private Outcome extract(File zip, File out) throws Exception {
        // A null pick list extracts every entry.
        return extract(zip, out, null);
    }

    private Outcome extract(File zip, File out, List<String> names) throws Exception {
        Outcome outcome = new Outcome();
        PrepareFolderTask command = PrepareFolderTask.create();
        command.setup(zip.getPath(), fragment.getOperator(), out.getPath(), names, outcome);
        fragment.executeCommand(command, true);
        // await blocks until the command reports and returns the filled Outcome.
        return outcome.await();
    }

    /**
     * Sets bit 0 of the general purpose flags ("encrypted") in every local and central header.
     */
    private static void setEncryptedFlag(File zip) throws Exception {
        RandomAccessFile f = new RandomAccessFile(zip, "rw");
        try {
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            // Local file headers ("PK" 3 4) keep the flags at byte 6, central directory headers
            // ("PK" 1 2) at byte 8, and bit 0 of those flags marks encryption.
            for (int i = 0; i + 4 <= b.length; i++) {
                if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 3 && b[i + 3] == 4) {
                    b[i + 6] |= 1;
                } else if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) {
                    b[i + 8] |= 1;
                }
            }
            // The patched bytes are written back over the whole file from the start.
            f.seek(0);
            f.write(b);
        } finally {
            f.close();
        }
        assertTrue(zip.length() > 0);
    }
}
