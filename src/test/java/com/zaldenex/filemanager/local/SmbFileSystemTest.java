/*
 * Runs the SMB location against a real smbd on the loopback address, started per test from a
 * temporary folder under target holding its config, state, log and share. setUp writes the share
 * with a folder d and the file b.txt, adds the Samba user root with password secret through
 * smbpasswd, then starts smbd and waits until port 445 accepts connections. The test saves a
 * profile, lists the share, renames a file and a folder, and deletes a file, checking each change
 * on the share's disk. tearDown stops smbd and waits for it to end.
 */
package com.zaldenex.filemanager.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFiles;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.cache.StorageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * SMB (SmbFileSystem) against Debian's Samba on 127.0.0.1:445, with its own config, share and
 * password database under target/ (smbd needs root): the profile is saved the way the server
 * dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbFileSystemTest {

    private File share;
    private Process smbd;

    @Before
    public void setUp() throws Exception {
        TestSupportRemote.setUp();
        File dir = Files.createTempDirectory(Paths.get("target"), "samba").toFile().getAbsoluteFile();
        File state = new File(dir, "state");
        share = new File(dir, "share");
        assertTrue(state.mkdir() && new File(share, "d").mkdirs());
        Files.write(new File(share, "b.txt").toPath(), "hello smb".getBytes(StandardCharsets.UTF_8));
        // In Samba's username map the left side is the local user, so a client logging in as alice
        // is treated as root.
        Files.write(new File(dir, "users.map").toPath(), "root = alice\n".getBytes(StandardCharsets.UTF_8));
        // smbpasswd -s reads the new password and its confirmation from standard input, hence the
        // password twice.
        Files.write(new File(dir, "password").toPath(), "secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        StringBuilder conf = new StringBuilder("[global]\nlog file = " + dir + "/log\nusername map = " + dir
                + "/users.map\npassdb backend = tdbsam:" + state + "/passdb.tdb\n");
        // Every directory smbd writes to is pointed at the temporary state folder, so a run
        // touches nothing outside it.
        for (String key : new String[] {"lock directory", "state directory", "cache directory", "private dir",
                "pid directory", "ncalrpc dir"}) {
            conf.append(key).append(" = ").append(state).append('\n');
        }
        conf.append("server role = standalone server\ninterfaces = lo 127.0.0.1\nbind interfaces only = yes\n"
                + "smb ports = 445\ndisable netbios = yes\nserver min protocol = NT1\nntlm auth = yes\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "map to guest = never\nusershare path =\n[share]\npath = " + share
                + "\nread only = no\nvalid users = root\n");
        String confPath = new File(dir, "smb.conf").getPath();
        Files.write(Paths.get(confPath), conf.toString().getBytes(StandardCharsets.UTF_8));

        Process add = new ProcessBuilder("smbpasswd", "-c", confPath, "-s", "-a", "root").inheritIO()
                .redirectInput(new File(dir, "password")).start();
        // Waits at most 30 seconds; a hang or a non-zero exit code stops the test before smbd is
        // started.
        assertTrue("smbpasswd hangs", add.waitFor(30, TimeUnit.SECONDS));
        assertEquals("smbpasswd exit code", 0, add.exitValue());
        // no --no-process-group: a stopping smbd signals its process group, which is then its own, not the JVM's
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", confPath).inheritIO().start();
        // Tries a connection every 100 ms for up to 30 seconds; an accepted connection means smbd
        // is listening, and the socket is closed at once.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket listening = new Socket("127.0.0.1", 445)) {
                break;
            } catch (IOException e) {
                // Gives up early if smbd has already exited, pointing to its log for the reason.
                if (!smbd.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("smbd does not listen on 127.0.0.1:445; its log: " + dir + "/log", e);
                }
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
        if (smbd != null) {
            smbd.destroy();
            // Waits for smbd to end so the next test's smbd can listen on the same port.
            smbd.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static StorageInfo profile(String password) {
        StorageInfo info = TestSupportRemote.profile(0, password, "my lan");
        // The device path names the share the profile opens.
        info.setDevicePath("/share");
        return info;
    }

    @Test
    public void newShareIsVerifiedSavedBrowsedRenamedAndEdited() throws Exception {
        // A wrong password is refused before the right one is saved.
        TestSupportRemote.assertRefused(StorageLocation.SMB, profile("wrong"));
        TestSupportRemote.assertTriedAndSaved(StorageLocation.SMB, profile("secret"), "SMBPrefs");

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.SMB, 0);
        TestSupportRemote.Connect connect = TestSupportRemote.connect(fs);
        assertTrue(connect.ok);
        assertEquals("/share", connect.result);
        // Folders are listed with a trailing slash and files with their size: "hello smb" is 9
        // bytes, hence "b.txt:9".
        assertEquals(Arrays.asList("d/", "b.txt:9"), TestSupportFiles.names(fs.listFiles(fs.getEntry("/share"))));

        // a rename on the server: the source is gone, for a file and for a folder
        fs.renameFile(fs.getEntry("/share/b.txt"), fs.getEntry("/share/b2.txt"), null, null);
        assertFalse(new File(share, "b.txt").exists());
        assertEquals("hello smb", new String(Files.readAllBytes(new File(share, "b2.txt").toPath()), StandardCharsets.UTF_8));
        fs.renameFile(fs.getEntry("/share/d"), fs.getEntry("/share/e"), null, null);
        assertTrue(new File(share, "e").isDirectory());
        assertFalse(new File(share, "d").exists());

        // The delete is checked on the share's disk, like the renames above.
        fs.deleteFile(fs.getEntry("/share/b2.txt"));
        assertFalse(new File(share, "b2.txt").exists());
    }
}
