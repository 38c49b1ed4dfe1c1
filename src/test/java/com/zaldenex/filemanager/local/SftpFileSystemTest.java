package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.exception.NetworkTimeoutException;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SFTP (SftpFileSystem over JSch) against Apache MINA SSHD on 127.0.0.1: the profile is saved the
 * way the server dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpFileSystemTest {

    private Context context;
    private File home;
    private SshServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        home = Files.createTempDirectory("sftphome").toFile();
        Files.write(new File(home, "a.txt").toPath(), "hello sftp".getBytes(StandardCharsets.UTF_8));

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home.getParentFile(),
                home.getName() + ".hostkey").toPath()));
        server.setPasswordAuthenticator(new PasswordAuthenticator() {
            @Override
            public boolean authenticate(String username, String password, ServerSession session) {
                return "alice".equals(username) && "secret".equals(password);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
        server.stop(true);
    }

    private StorageInfo profile(String password) {
        StorageInfo info = new StorageInfo();
        info.setPath("127.0.0.1");
        info.setIndex(server.getPort());
        info.setLabel("alice");
        info.setDescription(password);
        info.setMountPath("my sftp");
        return info;
    }

    private FileSystem connected() {
        TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.SFTP).openItem(-100, profile("secret"), saved, false);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SFTP, saved.key);
        assertTrue(TestSupportRemote.connect(fs).ok);
        return fs;
    }

    @Test
    public void newProfileIsVerifiedSavedAndItsServerBrowsedAndEdited() throws Exception {
        final TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.SFTP).openItem(-100, profile("secret"), saved, true);
        TestSupportRemote.idleUntil(() -> saved.key != null);
        assertEquals(0, saved.key.intValue());
        assertNotEquals("secret", context.getSharedPreferences("SFTPPrefs", 0).getString("password_0", null));
        assertEquals("my sftp", StorageProvider.getRemoteStorages(context).get(0).getTitle());

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SFTP, 0);
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertTrue(connect.ok);
        // no initial path saved: the server's working directory
        assertEquals("/", connect.result);

        List<FileEntry> root = fs.listFiles(fs.getEntry("/"));
        assertEquals(1, root.size());
        assertEquals("a.txt", root.get(0).getName());
        assertEquals(10, root.get(0).getSize());

        File local = new File(context.getFilesDir(), "a.txt");
        assertTrue(fs.download(root.get(0), local, null, null));
        assertEquals("hello sftp", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        FileSystem localFs = FileSystemRegistry.getForFile(local);
        assertTrue(localFs.copyTo(localFs.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/up.txt"), null, null));
        assertEquals("hello sftp", new String(Files.readAllBytes(new File(home, "up.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(new File(home, "d").isDirectory());
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertTrue(new File(home, "d/up2.txt").isFile());
        assertFalse(new File(home, "up.txt").exists());

        fs.deleteRecursively(fs.getEntry("/d"));
        assertFalse(new File(home, "d").exists());
    }

    @Test
    public void refusedLoginReportsHostPortAndUserAndSavesNothing() {
        final TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.SFTP).openItem(-100, profile("wrong"), saved, true);
        TestSupportRemote.idleUntil(() -> saved.failedHost != null);
        assertEquals("127.0.0.1", saved.failedHost);
        assertEquals(server.getPort(), saved.failedPort);
        assertEquals("alice", saved.failedUser);
        assertEquals(null, saved.key);
        assertTrue(StorageProvider.getRemoteStorages(context).isEmpty());
    }

    @Test
    public void missingPathIsAnEntryThatDoesNotExistAndOpeningItFails() throws Exception {
        FileSystem fs = connected();
        FileEntry missing = fs.getEntry("/nothing.txt");
        assertFalse(missing.exists());
        try {
            fs.openInputStream(missing, 0).read();
            fail("read a missing file");
        } catch (Exception e) {
            // the server has no such file
        }
        // a partial read starts at the offset
        java.io.InputStream is = fs.openInputStream(fs.getEntry("/a.txt"), 6);
        byte[] buffer = new byte[16];
        assertEquals("sftp", new String(buffer, 0, is.read(buffer), StandardCharsets.UTF_8));
        is.close();
    }

    @Test
    public void unreachableServerGivesNetworkTimeoutException() throws Exception {
        FileSystem fs = connected();
        fs.disconnect();
        server.stop(true);
        try {
            fs.getEntry("/a.txt");
            fail("reached a stopped server");
        } catch (NetworkTimeoutException e) {
            // the session is opened again and refused
        }
    }
}
