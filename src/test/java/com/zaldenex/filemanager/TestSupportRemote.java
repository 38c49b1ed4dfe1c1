package com.zaldenex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.local.CloudOperations;
import com.zaldenex.filemanager.local.FileEntry;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.zaldenex.filemanager.local.StorageProvider;
import com.vkkarthiapp.filemanager.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Helpers of the remote and cloud storage tests: a fresh start for the process-wide stores and
 * file systems, waiting for background work, saved server profiles, connecting a FileSystem, the
 * sign-in page of a dialog, the location screens, and FTP, SFTP, WebDAV and cloud API servers on
 * 127.0.0.1, which tearDown stops.
 */
public final class TestSupportRemote {

    private static final String[] STORES = {
            "local.FileLocation.profileStore", "local.SftpFileSystem.profileStore",
            "local.SmbFileSystem.connectionStore", "local.WebDavFileSystem.store",
            "local.DropboxCache.accountStore", "local.DriveUtils.accountStore",
            "local.CloudAccounts.accountStore", "local.RootStorage.accountStore",
            "local.BoxFileHelper.accountStore"};

    private static final List<AutoCloseable> servers = new ArrayList<AutoCloseable>();
    private static final List<String> properties = new ArrayList<String>();

    private TestSupportRemote() {
    }

    /**
     * Drops the file systems, account stores and cached lists earlier tests made (they hold an
     * earlier application), and lets the providers made now use this test's application.
     */
    public static void setUp() throws Exception {
        clear();
        field(FileSystemRegistry.class, "appContext").set(null, RuntimeEnvironment.getApplication());
    }

    /**
     * Drops what the test made, stops the servers started here and clears the system properties
     * set here; the providers take the application from the app's holder again.
     */
    public static void tearDown() throws Exception {
        clear();
        field(FileSystemRegistry.class, "appContext").set(null, null);
        for (AutoCloseable server : servers) {
            server.close();
        }
        servers.clear();
        for (String name : properties) {
            System.clearProperty(name);
        }
        properties.clear();
    }

    private static void clear() throws Exception {
        Map<?, FileSystem> cache = (Map<?, FileSystem>) field(FileSystemRegistry.class, "cache").get(null);
        for (FileSystem fs : cache.values()) {
            fs.disconnect();
        }
        cache.clear();
        for (String store : STORES) {
            int dot = store.lastIndexOf('.');
            field(Class.forName("com.zaldenex.filemanager." + store.substring(0, dot)), store.substring(dot + 1))
                    .set(null, null);
        }
        FileListCache.getInstance().clearLists();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callbacks of one connect. */
    public static class Connect implements CloudOperations.CloudOperationCallback {
        public volatile boolean connecting;
        public volatile Boolean ok;
        public volatile Object result;

        @Override
        public void onConnecting() {
            connecting = true;
        }

        @Override
        public void onResult(boolean ok, Object result) {
            this.result = result;
            this.ok = ok;
        }
    }

    /** What a location store reports after openItem: the key saved, or the failed connection. */
    public static class Saved implements FileActionListener {
        public volatile Integer key;
        public volatile String failedHost;
        public volatile int failedPort = -1;
        public volatile String failedUser;

        @Override
        public void onFileAction(StorageLocation location, int key) {
            this.key = key;
        }

        @Override
        public void onFileResult(StorageLocation location, String host, int port, String user) {
            failedPort = port;
            failedUser = user;
            failedHost = host;
        }

        @Override
        public void onFileClicked(StorageLocation location) {
        }
    }

    /** Connects the file system as a location screen does, and waits for the result. */
    public static Connect connect(FileSystem fs) {
        final Connect callback = new Connect();
        fs.connect(null, null, callback);
        idleUntil(() -> callback.ok != null);
        return callback;
    }

    /** The web view of a dialog (the sign-in page), or null. */
    public static WebView webView(Dialog dialog) {
        return dialog == null ? null : findWebView(dialog.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A started FTP server on 127.0.0.1 (any free port) with the user alice/secret at home. */
    public static FtpServer ftpServer(File home) throws Exception {
        return ftpServer(home, null);
    }

    /** The same, answering SYST with systemType when it is not null. */
    public static FtpServer ftpServer(File home, final String systemType) throws Exception {
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        if (systemType != null) {
            CommandFactoryFactory commands = new CommandFactoryFactory();
            commands.addCommand("SYST", new Command() {
                @Override
                public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
                    session.resetState();
                    session.write(new DefaultFtpReply(215, systemType));
                }
            });
            factory.setCommandFactory(commands.createCommandFactory());
        }
        FtpServer server = factory.createServer();
        server.start();
        servers.add(server::stop);
        return server;
    }

    public static int port(FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** A new temp folder holding a.txt with the text, a server's home. */
    public static File home(String text) throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        Files.write(new File(home, "a.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return home;
    }

    /** A started SFTP server (Apache MINA SSHD) on 127.0.0.1 (any free port) with alice/secret at home. */
    public static SshServer sftpServer(File home) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home.getParentFile(),
                home.getName() + ".hostkey").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
        servers.add(() -> server.stop(true));
        return server;
    }

    /**
     * A started MockWebServer on 127.0.0.1 giving each request the answer of answers; each pair of
     * urls (a system property, a path) sets the property to the server's address and the path.
     */
    public static MockWebServer webServer(Function<RecordedRequest, MockResponse> answers, String... urls)
            throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answers.apply(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        servers.add(server::shutdown);
        for (int i = 0; i < urls.length; i += 2) {
            property(urls[i], "http://127.0.0.1:" + server.getPort() + urls[i + 1]);
        }
        return server;
    }

    /** Sets the system property until tearDown. */
    public static void property(String name, String value) {
        System.setProperty(name, value);
        properties.add(name);
    }

    /** An answer of a cloud API stand-in. */
    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * A WebDAV server on MockWebServer serving home under "/dav" to alice/secret, with the methods
     * the DAV client uses; the paths in forbidden are refused (403).
     */
    public static MockWebServer davServer(File home, Collection<String> forbidden) throws IOException {
        return webServer(request -> {
            try {
                return dav(request, home, forbidden);
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        });
    }

    private static MockResponse dav(RecordedRequest request, File home, Collection<String> forbidden)
            throws IOException {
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
            xml.append(davResponse(path, file));
            if ("1".equals(request.getHeader("Depth")) && file.isDirectory()) {
                for (File child : file.listFiles()) {
                    xml.append(davResponse(path.replaceAll("/$", "") + "/" + child.getName(), child));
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
            TestSupportFragments.deleteTree(file);
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(405);
    }

    private static String davResponse(String href, File file) {
        String props = file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
                : "<D:resourcetype/><D:getcontentlength>" + file.length() + "</D:getcontentlength>";
        return "<D:response><D:href>" + href + (file.isDirectory() && !href.endsWith("/") ? "/" : "")
                + "</D:href><D:propstat><D:prop>" + props
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    /** A server profile as the server dialog makes it: 127.0.0.1 at the port, the user alice. */
    public static StorageInfo profile(int port, String password, String name) {
        StorageInfo info = new StorageInfo();
        info.setName("");
        info.setPath("127.0.0.1");
        info.setIndex(port);
        info.setLabel("alice");
        info.setDescription(password);
        info.setMountPath(name);
        return info;
    }

    /** Saves the profile as the server dialog does, without trying it first. */
    public static Saved save(StorageLocation location, StorageInfo profile) {
        Saved saved = new Saved();
        StorageProvider.getProvider(RuntimeEnvironment.getApplication(), location).openItem(-100, profile, saved, false);
        return saved;
    }

    /** Saves the profile as the server dialog does, without trying it, and connects its file system. */
    public static FileSystem connected(StorageLocation location, StorageInfo profile) {
        FileSystem fs = FileSystemRegistry.getOrCreate(location, save(location, profile).key);
        assertTrue(connect(fs).ok);
        return fs;
    }

    /** Tries a new profile as the server dialog does, and waits until it is saved or refused. */
    private static Saved tryProfile(StorageLocation location, StorageInfo profile) {
        Saved saved = new Saved();
        StorageProvider.getProvider(RuntimeEnvironment.getApplication(), location).openItem(-100, profile, saved, true);
        idleUntil(() -> saved.key != null || saved.failedHost != null);
        return saved;
    }

    /**
     * A new profile with the password secret, tried and saved: under the first key, the password
     * kept enciphered in prefs, and listed under its name.
     */
    public static void assertTriedAndSaved(StorageLocation location, StorageInfo profile, String prefs) {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, tryProfile(location, profile).key.intValue());
        assertNotEquals("secret", context.getSharedPreferences(prefs, 0).getString("password_0", null));
        assertEquals(profile.getMountPath(), StorageProvider.getRemoteStorages(context).get(0).getTitle());
    }

    /** A new profile that the server refuses: the failure names host and user, and nothing is saved. */
    public static Saved assertRefused(StorageLocation location, StorageInfo profile) {
        Saved saved = tryProfile(location, profile);
        assertEquals("127.0.0.1", saved.failedHost);
        assertEquals("alice", saved.failedUser);
        assertEquals(null, saved.key);
        assertTrue(StorageProvider.getRemoteStorages(RuntimeEnvironment.getApplication()).isEmpty());
        return saved;
    }

    /**
     * The root of fs lists only a.txt, which holds the text; it is downloaded into the app's files,
     * and that copy copied back to /up.txt of fs, as opening and saving a remote file does.
     */
    public static void assertListedDownloadedAndUploaded(FileSystem fs, String text) throws Exception {
        List<FileEntry> root = fs.listFiles(fs.getEntry("/"));
        assertEquals(1, root.size());
        assertEquals("a.txt", root.get(0).getName());
        assertEquals("/a.txt", root.get(0).getPath());
        assertEquals(text.length(), root.get(0).getSize());
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.txt");
        assertTrue(fs.download(root.get(0), local, null, null));
        assertEquals(text, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        FileSystem localFs = FileSystemRegistry.getForFile(local);
        assertTrue(localFs.copyTo(localFs.getEntry(local.getAbsolutePath()), fs, fs.getEntry("/up.txt"), null, null));
    }

    /**
     * The same on a server serving home, where up.txt then holds the text; then a folder /d is
     * made, up.txt moved into it as up2.txt and /d deleted, each seen in home.
     */
    public static void assertEditedInHome(FileSystem fs, String text, File home) throws Exception {
        assertListedDownloadedAndUploaded(fs, text);
        assertEquals(text, new String(Files.readAllBytes(new File(home, "up.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(fs.createDirectory("/d", false));
        assertTrue(new File(home, "d").isDirectory());
        fs.renameFile(fs.getEntry("/up.txt"), fs.getEntry("/d/up2.txt"), null, null);
        assertTrue(new File(home, "d/up2.txt").isFile());
        assertFalse(new File(home, "up.txt").exists());
        fs.deleteRecursively(fs.getEntry("/d"));
        assertFalse(new File(home, "d").exists());
    }

    /** One item of a cloud stand-in's account: a file (data) or a folder (data null). */
    public static class Item {
        public final String id;
        public String parent;
        public String name;
        public final byte[] data;
        public boolean trashed;

        public Item(String id, String parent, String name, byte[] data) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.data = data;
        }
    }

    /** The items of a cloud stand-in's account, by id. */
    public static class Items extends LinkedHashMap<String, Item> {

        /** The item of this name that is not trashed, or null. */
        public Item find(String name) {
            for (Item item : values()) {
                if (item.name.equals(name) && !item.trashed) {
                    return item;
                }
            }
            return null;
        }

        /** Removes the item and what it holds. */
        public void removeTree(String id) {
            remove(id);
            for (Item child : new ArrayList<Item>(values())) {
                if (id.equals(child.parent)) {
                    removeTree(child.id);
                }
            }
        }
    }

    /** The web view of the sign-in dialog, once it shows. */
    public static WebView signInPage() {
        idleUntil(() -> webView(ShadowDialog.getLatestDialog()) != null);
        return webView(ShadowDialog.getLatestDialog());
    }

    /** Waits for the sign-in page, checks that its address starts with page, and sends it to redirect. */
    public static void signIn(String page, String redirect) {
        WebView web = signInPage();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    /** Connects the file system from a screen, signing in on the page it opens; asserts that it connected. */
    public static void connectSigningIn(FileSystem fs, String page, String redirect) {
        Connect connect = new Connect();
        fs.connect(Robolectric.buildActivity(Activity.class).setup().get(), null, connect);
        signIn(page, redirect);
        idleUntil(() -> connect.ok != null);
        assertTrue(connect.ok);
    }

    /** Opens key 0 of the location as the home grid does, and gives its screen once it is added. */
    public static Fragment open(MainActivity activity, StorageLocation location, StorageLocation parent) {
        activity.openBookmark(Bookmark.create(activity, location, 0), "test", parent, false);
        String tag = location.getId() + ":0";
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether the screen of key 0 of the location is shown, with the text. */
    public static boolean shows(MainActivity activity, StorageLocation location, String text) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(location.getId() + ":0");
        return fragment != null && fragment.getView() != null && fragment.isVisible()
                && TestSupportFragments.texts(fragment.getView()).contains(text);
    }

    /** Checks the row of a saved-locations list, which starts the selection, and taps the bottom menu item. */
    public static void checkAndTap(Fragment list, int row, int menuItem) {
        ((ListView) list.getView().findViewById(R.id.list)).setItemChecked(row, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getView().findViewById(menuItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deletes the row of a saved-locations list from its bottom menu, confirmed, and waits for the toast. */
    public static void deleteRow(Fragment list, int row) {
        checkAndTap(list, row, R.id.bottom_menu_delete);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = list.getResources().getQuantityString(R.plurals.deleted_items_plurals, 1, 1);
        idleUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
    }
}
