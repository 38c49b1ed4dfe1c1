package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The LAN (SMB), SFTP and WebDAV screens opened from a saved server: SFTP on Apache MINA SSHD and
 * WebDAV on MockWebServer, both on 127.0.0.1; no SMB server runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLocationFragmentsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
    }

    private void save(StorageLocation location, int port, String path, String name) {
        StorageInfo info = new StorageInfo();
        info.setName("");
        info.setPath("127.0.0.1");
        info.setIndex(port);
        info.setLabel("alice");
        info.setDescription("secret");
        info.setDevicePath(path);
        info.setMountPath(name);
        StorageProvider.getProvider(context, location).openItem(-100, info, new TestSupportRemote.Saved(), false);
    }

    private static void open(MainActivity activity, StorageLocation location) {
        activity.openBookmark(Bookmark.create(activity, location, 0), "test", StorageLocation.REMOTE, false);
    }

    private static boolean shows(MainActivity activity, String tag, String text) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null && TestSupportFragments.texts(fragment.getView()).contains(text);
    }

    @Test
    public void lanShareWithoutServerShowsTheFailureAndCloses() {
        save(StorageLocation.SMB, 0, "/share", "nas");
        MainActivity activity = TestSupportFragments.launchMain();
        open(activity, StorageLocation.SMB);
        String failed = context.getString(R.string.connection_failed, "nas");
        TestSupportRemote.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("SMB:0") == null);
    }

    @Test
    public void sftpServerShowsItsFilesUnderTheServerName() throws Exception {
        File home = Files.createTempDirectory("sftphome").toFile();
        Files.write(new File(home, "a.txt").toPath(), new byte[] {1});
        SshServer server = SshServer.setUpDefaultServer();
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
        try {
            save(StorageLocation.SFTP, server.getPort(), null, "my sftp");
            MainActivity activity = TestSupportFragments.launchMain();
            open(activity, StorageLocation.SFTP);
            TestSupportRemote.idleUntil(() -> shows(activity, "SFTP:0", "a.txt"));
            assertEquals("my sftp", activity.getSupportActionBar().getTitle());
        } finally {
            server.stop(true);
        }
    }

    @Test
    public void webDavServerShowsItsFilesUnderTheServerName() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String self = "<D:response><D:href>/dav/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/>"
                        + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
                String file = "<D:response><D:href>/dav/a.txt</D:href><D:propstat><D:prop><D:resourcetype/>"
                        + "<D:getcontentlength>1</D:getcontentlength></D:prop><D:status>HTTP/1.1 200 OK</D:status>"
                        + "</D:propstat></D:response>";
                return new MockResponse().setResponseCode(207).setBody("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">"
                        + self + ("1".equals(request.getHeader("Depth")) ? file : "") + "</D:multistatus>");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            save(StorageLocation.WEBDAV, server.getPort(), "/dav", "my dav");
            MainActivity activity = TestSupportFragments.launchMain();
            open(activity, StorageLocation.WEBDAV);
            TestSupportRemote.idleUntil(() -> shows(activity, "webdav:0", "a.txt"));
            assertEquals("my dav", activity.getSupportActionBar().getTitle());
        } finally {
            server.shutdown();
        }
    }
}
