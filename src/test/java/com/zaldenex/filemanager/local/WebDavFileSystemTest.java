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
import com.zaldenex.filemanager.exception.OtherFileException;
import com.zaldenex.filemanager.exception.PermissionDeniedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * WebDAV (WebDavFileSystem over the DAV client) against a small WebDAV server made on
 * MockWebServer, serving a temp folder under "/dav" to the user alice: the profile is saved the way
 * the server dialog saves it, then the location is used through FileSystemRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFileSystemTest {

    private Context context;
    private File home;
    private MockWebServer server;
    private final List<String> forbidden = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        home = Files.createTempDirectory("davhome").toFile();
        Files.write(new File(home, "a.txt").toPath(), "hello dav".getBytes(StandardCharsets.UTF_8));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return serve(request);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportRemote.tearDown();
        server.shutdown();
    }

    /** The WebDAV methods the client uses, on the files under home. */
    private MockResponse serve(RecordedRequest request) throws IOException {
        if (!Credentials.basic("alice", "secret").equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        String path = URI.create(request.getPath()).getPath();
        if (!path.startsWith("/dav")) {
            return new MockResponse().setResponseCode(404);
        }
        if (forbidden.contains(path)) {
            return new MockResponse().setResponseCode(403);
        }
        File file = new File(home, path.substring(4));
        String method = request.getMethod();
        if ("PROPFIND".equals(method)) {
            if (!file.exists()) {
                return new MockResponse().setResponseCode(404);
            }
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">");
            xml.append(response(path, file));
            if ("1".equals(request.getHeader("Depth")) && file.isDirectory()) {
                for (File child : file.listFiles()) {
                    xml.append(response(path.replaceAll("/$", "") + "/" + child.getName(), child));
                }
            }
            return new MockResponse().setResponseCode(207).setBody(xml.append("</D:multistatus>").toString());
        } else if ("GET".equals(method)) {
            byte[] data = Files.readAllBytes(file.toPath());
            String range = request.getHeader("Range");
            if (range != null) {
                int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                return new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(data, from, data.length - from));
            }
            return new MockResponse().setBody(new Buffer().write(data));
        } else if ("PUT".equals(method)) {
            Files.write(file.toPath(), request.getBody().readByteArray());
            return new MockResponse().setResponseCode(201);
        } else if ("MKCOL".equals(method)) {
            return new MockResponse().setResponseCode(file.mkdir() ? 201 : 405);
        } else if ("MOVE".equals(method) || "COPY".equals(method)) {
            File target = new File(home, URI.create(request.getHeader("Destination")).getPath().substring(4));
            if ("MOVE".equals(method)) {
                Files.move(file.toPath(), target.toPath());
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
            return new MockResponse().setResponseCode(201);
        } else if ("DELETE".equals(method)) {
            deleteTree(file);
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(405);
    }

    private static String response(String href, File file) {
        String props = file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
                : "<D:resourcetype/><D:getcontentlength>" + file.length() + "</D:getcontentlength>";
        return "<D:response><D:href>" + href + (file.isDirectory() && !href.endsWith("/") ? "/" : "")
                + "</D:href><D:propstat><D:prop>" + props
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private StorageInfo profile(String password) {
        StorageInfo info = new StorageInfo();
        info.setPath("127.0.0.1");
        info.setIndex(server.getPort());
        info.setLabel("alice");
        info.setDescription(password);
        info.setDevicePath("/dav");
        info.setMountPath("my dav");
        info.setMounted(false);
        return info;
    }

    private FileSystem connected() {
        TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.WEBDAV).openItem(-100, profile("secret"), saved, false);
        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.WEBDAV, saved.key);
        assertTrue(TestSupportRemote.connect(fs).ok);
        return fs;
    }

    @Test
    public void newProfileIsVerifiedSavedAndItsServerBrowsedAndEdited() throws Exception {
        final TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.WEBDAV).openItem(-100, profile("secret"), saved, true);
        TestSupportRemote.idleUntil(() -> saved.key != null);
        assertEquals(0, saved.key.intValue());
        assertNotEquals("secret", context.getSharedPreferences("WebDAVPrefs", 0).getString("password_0", null));
        assertEquals("my dav", StorageProvider.getRemoteStorages(context).get(0).getTitle());

        FileSystem fs = FileSystemRegistry.getOrCreate(StorageLocation.WEBDAV, 0);
        assertTrue(TestSupportRemote.connect(fs).ok);

        // the folder itself is left out, and paths are relative to the initial path
        List<FileEntry> root = fs.listFiles(fs.getEntry("/"));
        assertEquals(1, root.size());
        assertEquals("/a.txt", root.get(0).getPath());
        assertEquals(9, root.get(0).getSize());

        File local = new File(context.getFilesDir(), "a.txt");
        assertTrue(fs.download(root.get(0), local, null, null));
        assertEquals("hello dav", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        FileSystem localFs = FileSystemRegistry.getForFile(local);
        assertTrue(localFs.copyTo(localFs.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/up.txt"), null, null));
        assertEquals("hello dav", new String(Files.readAllBytes(new File(home, "up.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(fs.createDirectory("/d", false));
        assertTrue(new File(home, "d").isDirectory());
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertTrue(new File(home, "d/up2.txt").isFile());
        assertFalse(new File(home, "up.txt").exists());

        fs.deleteRecursively(fs.getEntry("/d"));
        assertFalse(new File(home, "d").exists());
    }

    @Test
    public void refusedLoginReportsHostAndUserAndSavesNothing() {
        final TestSupportRemote.Saved saved = new TestSupportRemote.Saved();
        StorageProvider.getProvider(context, StorageLocation.WEBDAV).openItem(-100, profile("wrong"), saved, true);
        TestSupportRemote.idleUntil(() -> saved.failedHost != null);
        assertEquals("127.0.0.1", saved.failedHost);
        assertEquals("alice", saved.failedUser);
        assertEquals(null, saved.key);
        assertTrue(StorageProvider.getRemoteStorages(context).isEmpty());
    }

    @Test
    public void statusCodesMapToMissingEntriesAndFileExceptions() throws Exception {
        FileSystem fs = connected();
        // 404 on a path: an entry that does not exist
        assertFalse(fs.getEntry("/nothing.txt").exists());
        // a partial read asks for a range
        InputStream is = fs.openInputStream(fs.getEntry("/a.txt"), 6);
        byte[] buffer = new byte[16];
        assertEquals("dav", new String(buffer, 0, is.read(buffer), StandardCharsets.UTF_8));
        is.close();
        assertEquals("bytes=6-", lastGetRange());

        new File(home, "locked").mkdir();
        FileEntry locked = fs.getEntry("/locked");
        forbidden.add("/dav/locked");
        try {
            fs.listFiles(locked);
            fail("listed a forbidden folder");
        } catch (PermissionDeniedException e) {
            // 403
        }
        forbidden.clear();
        new File(home, "locked").delete();
        try {
            fs.listFiles(locked);
            fail("listed a deleted folder");
        } catch (OtherFileException e) {
            // 404
        }
    }

    private String lastGetRange() throws InterruptedException {
        String range = null;
        RecordedRequest r;
        while ((r = server.takeRequest(0, TimeUnit.SECONDS)) != null) {
            if ("GET".equals(r.getMethod())) {
                range = r.getHeader("Range");
            }
        }
        return range;
    }
}
