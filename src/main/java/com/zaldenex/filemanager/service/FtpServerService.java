/*
 * Runs an Apache FtpServer whose start and stop both go through one single-thread executor, so
 * they never overlap and run in call order. startServer picks the address, builds an anonymous
 * user rooted at the primary storage path, and installs a file system that wraps every file so
 * listings can drop hidden entries. The server, address and listener are shared between the worker
 * thread and callers and are read and written under the service's monitor. Listener callbacks are
 * made outside that monitor.
 */
package com.zaldenex.filemanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.zaldenex.filemanager.LogUtils;
import com.zaldenex.filemanager.StorageUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * An FTP server (Apache FtpServer) over the main storage that runs while the service is bound.
 * It listens only on this device's Wi-Fi address, or on its hotspot address, at
 * ServerPortStore's port, and takes anonymous logins. Start and stop run on a worker thread;
 * the listener hears about both and gets the address to show, null once stopped.
 */
public class FtpServerService extends Service {
    private static final Logger log = LogUtils.getClassLogger(FtpServerService.class);

    /**
     * Callbacks come on the worker thread from startServer and stopServer, or on the caller's
     * thread from setListener, not necessarily the main thread.
     */
    public interface ServerListener {
        void onServerStarted();

        void onServerStopped();

        void onAddressReady(String address);
    }

    /**
     * Lets a client bound in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public FtpServerService getService() {
            return FtpServerService.this;
        }
    }

    /**
     * Static and volatile so isRunning works without an instance or the lock; it is written only
     * inside synchronized blocks in startServer and stopServer.
     */
    private static volatile FtpServer server;

    private final IBinder binder = new LocalBinder();
    /**
     * One thread, so a stop queued by onDestroy waits for any start still in progress.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private ServerListener listener;
    private String address;
    /**
     * Volatile because LocalFtpFile reads it on FTP server threads while setShowHiddenFiles writes
     * it from the caller.
     */
    private volatile boolean showHiddenFiles;

    public static boolean isRunning() {
        // Copied once so the null check and isStopped see the same instance even if stopServer
        // clears the field meanwhile.
        FtpServer s = server;
        return s != null && !s.isStopped();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because it queries interfaces and binds a socket.
                startServer();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Queued behind the start, so a server that is still starting is stopped as well.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopServer();
            }
        });
        // Already queued tasks still run; only new submissions are refused.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * "ftp://address:port", or null while the server is not running.
     */
    public synchronized String getAddress() {
        return address;
    }

    public void setShowHiddenFiles(boolean show) {
        showHiddenFiles = show;
    }

    /**
     * A listener set after the server has started is told so at once.
     */
    public void setListener(ServerListener l) {
        String current;
        synchronized (this) {
            listener = l;
            current = address;
        }
        // Pairs with the synchronized block in startServer: if this runs first, address is still
        // null and startServer notifies the new listener; if it runs after, startServer notified
        // the old one and this notifies the new one, so the new listener hears of the start
        // exactly once.
        if (l != null && current != null && isRunning()) {
            l.onServerStarted();
            l.onAddressReady(current);
        }
    }

    private void startServer() {
        String ip = findDeviceAddress();
        // A listener still hears onServerStopped and a null address, so it is not left waiting for
        // a start.
        if (ip == null) {
            log.warning("FTP server not started: no Wi-Fi or hotspot address");
            notifyStopped();
            return;
        }
        int port = ServerPortStore.getPort(this);
        try {
            ListenerFactory listenerFactory = new ListenerFactory();
            // Binding to this one address keeps the server off every other interface.
            listenerFactory.setServerAddress(ip);
            listenerFactory.setPort(port);

            BaseUser user = new BaseUser();
            user.setName("anonymous");
            user.setHomeDirectory(StorageUtils.getPrimaryPath());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            // Zero is passed for both limits of each permission, which Apache FtpServer treats as
            // unlimited.
            authorities.add(new ConcurrentLoginPermission(0, 0));
            authorities.add(new TransferRatePermission(0, 0));
            user.setAuthorities(authorities);
            UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
            // Registers the user so anonymous logins resolve to it, with its home directory and
            // authorities.
            userManager.save(user);

            FtpServerFactory serverFactory = new FtpServerFactory();
            serverFactory.addListener("default", listenerFactory.createListener());
            serverFactory.setUserManager(userManager);
            // Every login gets its own view, built on the user's home directory.
            serverFactory.setFileSystem(new FileSystemFactory() {
                @Override
                public FileSystemView createFileSystemView(User u) throws FtpException {
                    return new LocalFileSystemView(u);
                }
            });

            FtpServer s = serverFactory.createServer();
            s.start();

            String a = "ftp://" + ip + ":" + port;
            ServerListener l;
            // Server and address become visible together, and the listener is read in the same
            // lock so setListener cannot slip between them.
            synchronized (this) {
                server = s;
                address = a;
                l = listener;
            }
            // Called outside the lock so listener code never runs while holding the service's
            // monitor.
            if (l != null) {
                l.onServerStarted();
                l.onAddressReady(a);
            }
        } catch (FtpException e) {
            log.severe("FTP server start failed: " + e);
            notifyStopped();
        } catch (RuntimeException e) {
            // Apache FtpServer reports a port in use as a RuntimeException.
            log.severe("FTP server start failed: " + e);
            notifyStopped();
        }
    }

    private void stopServer() {
        FtpServer s;
        // Cleared before stopping so isRunning and getAddress report stopped at once, even while
        // stop() is still running.
        synchronized (this) {
            s = server;
            server = null;
            address = null;
        }
        // Null when the start failed or never ran; the listener is still told it stopped.
        if (s != null) {
            s.stop();
        }
        notifyStopped();
    }

    private void notifyStopped() {
        ServerListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onServerStopped();
            l.onAddressReady(null);
        }
    }

    /**
     * The device's address on the joined Wi-Fi network; without one, the address of a Wi-Fi
     * access-point interface (hotspot). Null when neither exists.
     */
    private String findDeviceAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo info = wm.getConnectionInfo();
            // Zero means no Wi-Fi address, which sends the search to the interface list.
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip != 0) {
                // The int holds the address in little-endian order.
                return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
            }
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Null when the device has no interfaces at all.
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                String name = ni.getName();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                // Only interfaces whose names start with these prefixes are taken, so mobile data
                // and other links are skipped.
                if (!(name.startsWith("wlan") || name.startsWith("swlan") || name.startsWith("ap")
                        || name.startsWith("softap"))) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // The first IPv4 address of the first matching interface wins; IPv6 addresses
                    // are passed over.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log.warning("Network interfaces not readable: " + e);
        }
        return null;
    }

    /**
     * The native view over the user's home directory; its files leave hidden entries out of
     * listings unless showHiddenFiles is set.
     */
    class LocalFileSystemView extends NativeFileSystemView {
        private final User user;

        LocalFileSystemView(User user) throws FtpException {
            // false: file names are matched case-sensitively.
            super(user, false);
            this.user = user;
        }

        @Override
        public FtpFile getHomeDirectory() {
            // Every entry point re-wraps, so the server only works with LocalFtpFile and the
            // hidden filter applies wherever a listing starts.
            return wrap(super.getHomeDirectory());
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return wrap(super.getWorkingDirectory());
        }

        @Override
        public FtpFile getFile(String file) {
            return wrap(super.getFile(file));
        }

        private FtpFile wrap(FtpFile f) {
            // A null or non-native file is passed through unwrapped.
            if (f instanceof NativeFtpFile) {
                return new LocalFtpFile(f.getAbsolutePath(), ((NativeFtpFile) f).getPhysicalFile(), user);
            }
            return f;
        }
    }

    /**
     * An inner, non-static class so listFiles reads the current showHiddenFiles; a change takes
     * effect on the next listing without a restart.
     */
    class LocalFtpFile extends NativeFtpFile {
        LocalFtpFile(String fileName, File file, User user) {
            super(fileName, file, user);
        }

        @Override
        public List<FtpFile> listFiles() {
            List<FtpFile> files = super.listFiles();
            // A null result is passed through unchanged.
            if (files == null || showHiddenFiles) {
                return files;
            }
            List<FtpFile> visible = new ArrayList<FtpFile>();
            for (FtpFile f : files) {
                // isHidden comes from the file system, which on Unix means a name starting with a
                // dot.
                if (!f.isHidden()) {
                    visible.add(f);
                }
            }
            return visible;
        }
    }
}
