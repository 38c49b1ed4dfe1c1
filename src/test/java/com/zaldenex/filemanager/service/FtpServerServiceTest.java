/*
 * Starts FtpServerService and learns its address through a listener. An Apache Commons Net
 * FTPClient then lists and downloads from a folder of main storage. The setup order matters: Wi-Fi
 * gets a loopback address and a free port is stored before the service is created and bound. The
 * address the listener reports is built from those two values. Two latches carry the server's
 * callbacks over to the test thread: one for the address, one for the stop after destroy.
 */
package com.zaldenex.filemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zaldenex.filemanager.TestSupportFragments;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The FTP server screen's service: while bound it serves main storage over FTP on the device's
 * Wi-Fi address (here the Wi-Fi reports 127.0.0.1) and the port the app keeps; an FTP client
 * lists and downloads, hidden files only when asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerServiceTest {

    @Test
    public void mainStorageIsServedOverFtpWhileTheServiceIsBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // server can take that port, which ServerPortStore keeps for the app.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        ServerPortStore.setPort(app, port);

        File dir = TestSupportFragments.mainStorageFolder("ftp-share");
        FileOutputStream out = new FileOutputStream(new File(dir, "visible.txt"));
        out.write("hello over ftp".getBytes("UTF-8"));
        out.close();
        // An empty dot file that should appear only once hidden files are switched on.
        new FileOutputStream(new File(dir, ".hidden")).close();

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        // A one-element array lets the anonymous listener pass the address back to the test.
        final String[] address = new String[1];
        ServiceController<FtpServerService> controller = Robolectric.buildService(FtpServerService.class).create();
        // onBind is called directly, and the binder is unwrapped to reach the service instance.
        FtpServerService service = ((FtpServerService.LocalBinder) controller.get().onBind(new Intent())).getService();
        FTPClient client = new FTPClient();
        try {
            // onAddressReady releases the latch rather than onServerStarted, because only it
            // carries the address the test needs.
            service.setListener(new FtpServerService.ServerListener() {
                @Override
                public void onServerStarted() {
                }

                @Override
                public void onServerStopped() {
                    stopped.countDown();
                }

                @Override
                public void onAddressReady(String a) {
                    address[0] = a;
                    started.countDown();
                }
            });
            assertTrue("server not started", started.await(10, TimeUnit.SECONDS));
            // The address combines the ftp scheme, the Wi-Fi address and the stored port.
            assertEquals("ftp://127.0.0.1:" + port, address[0]);
            assertEquals(address[0], service.getAddress());
            assertTrue(FtpServerService.isRunning());

            client.setConnectTimeout(5000);
            client.connect("127.0.0.1", port);
            assertTrue(client.login("anonymous", "guest@example.com"));
            // In passive mode the client connects to a port that the server opens for each
            // transfer.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // The client asks for hidden files too (LIST -a); the app's setting decides.
            client.setListHiddenFiles(true);
            // .hidden is left out even though the client asked for hidden files, because the
            // service's setting is still off.
            assertEquals(Arrays.asList("visible.txt"), Arrays.asList(names(client, "/ftp-share")));
            ByteArrayOutputStream download = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("/ftp-share/visible.txt", download));
            assertEquals("hello over ftp", download.toString("UTF-8"));

            // Switching the setting on affects the next listing on the same connection, with no
            // reconnect.
            service.setShowHiddenFiles(true);
            String[] all = names(client, "/ftp-share");
            // Sorted, so that the server's listing order does not matter to the check.
            Arrays.sort(all);
            assertEquals(Arrays.asList(".hidden", "visible.txt"), Arrays.asList(all));
            client.logout();
            client.disconnect();
        } finally {
            // Destroying the controller stops the server. That fires onServerStopped and clears
            // isRunning, both checked after the block.
            controller.destroy();
        }
        assertTrue("server not stopped", stopped.await(10, TimeUnit.SECONDS));
        assertFalse(FtpServerService.isRunning());
    }

    private static String[] names(FTPClient client, String path) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (org.apache.commons.net.ftp.FTPFile file : client.listFiles(path)) {
            // A LIST reply can include . and .., so they are dropped and only real entries are
            // compared.
            if (!file.getName().equals(".") && !file.getName().equals("..")) {
                names.add(file.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
