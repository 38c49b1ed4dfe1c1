package com.zaldenex.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaldenex.filemanager.cache.FileListCache;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.local.CloudOperations;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;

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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the remote and cloud storage tests: a fresh start for the process-wide stores and
 * file systems, waiting for background work, connecting a FileSystem, the sign-in page of a dialog,
 * and an FTP server on 127.0.0.1.
 */
public final class TestSupportRemote {

    private static final String[] STORES = {
            "local.FileLocation.profileStore", "local.SftpFileSystem.profileStore",
            "local.SmbFileSystem.connectionStore", "local.WebDavFileSystem.store",
            "local.DropboxCache.accountStore", "local.DriveUtils.accountStore",
            "local.CloudAccounts.accountStore", "local.RootStorage.accountStore",
            "local.BoxFileHelper.accountStore"};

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

    /** Drops what the test made; the providers take the application from the app's holder again. */
    public static void tearDown() throws Exception {
        clear();
        field(FileSystemRegistry.class, "appContext").set(null, null);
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
        return server;
    }

    public static int port(FtpServer server) {
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }
}
