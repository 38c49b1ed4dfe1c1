/*
 * Tests the transfer commands against an FTP location. setUp creates a home folder holding
 * doc.txt, starts an FTP server over it and saves a profile for the server's port. It then opens
 * the FTP location under the saved key and waits until the file system reports that it is
 * connected. One test downloads the remote file into the entry's local file, and the other uploads
 * an edited local file back. Both run through the fragment's executeCommand and an awaited
 * Outcome. tearDown disconnects and stops the server.
 */
package com.zaldenex.filemanager.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.TestSupportCommands.Outcome;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.backup.Command.CommandResult;
import com.zaldenex.filemanager.fragment.FileListFragment;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Download before opening, and upload of the edited copy, between an FTP location (an Apache
 * FtpServer on 127.0.0.1, saved as the app saves a server profile) and the local cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTransferTest {

    /**
     * Serves home as its root, so the remote "/doc.txt" is home/doc.txt on disk.
     */
    private FtpServer server;
    private File home;
    private FileListFragment fragment;
    private FileSystem ftp;
    private Context context;

    @Before
    public void setUp() throws Exception {
        home = TestSupportCommands.freshDir("e-ftp-home");
        TestSupportCommands.write(new File(home, "doc.txt"), "remote text");
        server = TestSupportRemote.ftpServer(home);

        context = RuntimeEnvironment.getApplication();
        // The profile carries the server's port, the password and a display name. The key it is
        // saved under selects the location opened below.
        TestSupportRemote.Saved saved = TestSupportRemote.save(StorageLocation.FTP,
                TestSupportRemote.profile(TestSupportRemote.port(server), "secret", "test server"));

        TestSupportCommands.commandService();
        fragment = TestSupportCommands.openLocation(StorageLocation.FTP, saved.key);
        ftp = fragment.getOperator();
        // The login finishes off the test thread, so the tests start only once isConnected reports
        // true.
        TestSupportCommands.waitUntil("the FTP login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ftp.isConnected();
            }
        });
    }

    @After
    public void tearDown() {
        // The file system stays cached for the key; the next server listens elsewhere.
        ftp.disconnect();
        server.stop();
    }

    @Test
    public void downloadCopiesTheRemoteFileIntoItsLocalCopy() throws Exception {
        FileEntry doc = ftp.getEntry("/doc.txt");
        // The entry's local copy is deleted first, so the final read proves that the download
        // wrote it.
        File local = doc.getFileObject();
        local.delete();

        Outcome outcome = new Outcome();
        PrepareDownloadTask command = PrepareDownloadTask.create();
        command.fill(ftp, Arrays.asList(doc), outcome);
        fragment.executeCommand(command, true);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.download_complete), outcome.title);
        assertEquals("remote text", TestSupportCommands.read(local));
    }

    @Test
    public void uploadSendsTheEditedLocalCopyBack() throws Exception {
        FileEntry doc = ftp.getEntry("/doc.txt");
        File local = doc.getFileObject();
        // The local copy is overwritten with new text that the server does not have.
        TestSupportCommands.write(local, "edited text");

        // As the location screen does when the edited copy comes back from another app.
        Outcome outcome = new Outcome();
        UploadTaskBuilder command = UploadTaskBuilder.create();
        // The source file system is looked up from the local file; the target is the FTP entry it
        // was made from.
        command.initialize(FileSystemRegistry.getForFile(local), local, ftp, doc, outcome);
        fragment.executeCommand(command, false);
        outcome.await();

        assertEquals(CommandResult.SUCCESS, outcome.result);
        assertEquals(context.getString(R.string.upload_complete), outcome.title);
        // Reads the server's file directly from disk to confirm that the upload reached it.
        assertEquals("edited text", TestSupportCommands.read(new File(home, "doc.txt")));
    }
}
