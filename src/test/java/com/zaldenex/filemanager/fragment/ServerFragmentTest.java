/*
 * Tests the FTP server tool screen, opened as the SERVER bookmark under TOOL, with Wi-Fi state
 * faked through the WifiManager shadow. The button either asks for Wi-Fi or starts
 * FtpServerService through a bind. One test blocks the bind to check a repeated start and the
 * unbind on leaving; another answers the bind with a real service so an FTP client can log in at
 * the shown address. tearDown destroys any service built here and waits until FtpServerService
 * reports that it has stopped.
 */
package com.zaldenex.filemanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.StorageUtils;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.TestSupportRemote;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.bookmark.Bookmark;
import com.zaldenex.filemanager.service.FtpServerService;
import com.vkkarthiapp.filemanager.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The FTP server screen (TOOL → SERVER): with Wi-Fi it serves the main storage through
 * FtpServerService on the device's Wi-Fi address, here 127.0.0.1; without Wi-Fi it offers to turn
 * Wi-Fi on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFragmentTest {

    private Application context;
    private WifiManager wifi;
    /**
     * Set only by the test that builds a real service; tearDown treats null as nothing to destroy.
     */
    private ServiceController<FtpServerService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupportRemote.setUp();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupportFragments.closeMain();
        if (service != null) {
            service.destroy();
            // isRunning is read as static state, so teardown waits for it to turn false before the
            // next test starts.
            TestSupportRemote.idleUntil(() -> !FtpServerService.isRunning());
        }
    }

    private ServerFragment openServer(MainActivity activity) {
        activity.openBookmark(Bookmark.create(activity, StorageLocation.SERVER, 0), "tool", StorageLocation.TOOL, false);
        // The fragment tagged "server:0" is polled for because opening the bookmark commits
        // asynchronously.
        TestSupportRemote.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("server:0") != null);
        return (ServerFragment) activity.getSupportFragmentManager().findFragmentByTag("server:0");
    }

    private static void tap(ServerFragment server) {
        // A second is idled before the click so the screen has set its button state. Idling
        // afterwards lets the click's work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.getView().findViewById(R.id.turn_on).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutWifiTheButtonTurnsWifiOn() {
        // With Wi-Fi off, the button offers to connect, and tapping it enables Wi-Fi and shows the
        // connecting toast.
        wifi.setWifiEnabled(false);
        MainActivity activity = TestSupportFragments.launchMain();
        ServerFragment server = openServer(activity);
        Button button = (Button) server.getView().findViewById(R.id.turn_on);
        assertEquals(context.getString(R.string.server_button_connect_to_wifi), button.getText().toString());
        tap(server);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(context.getString(R.string.dialog_msg_connecting_to, context.getString(R.string.wifi)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStartWhileTheServiceIsConnectingIsIgnoredAndLeavingUnbindsIt() {
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A network id of 1 makes Wi-Fi look connected; no address is set, because this service
        // never binds.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // the service never connects
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, FtpServerService.class));
        ServerFragment server = openServer(TestSupportFragments.launchMain());
        tap(server);
        // a Wi-Fi broadcast before it connects shows Start again
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // This second tap comes while the first bind is still pending and must not start another
        // bind.
        tap(server);

        // leaving lets the pending binding go
        TestSupportFragments.closeMain();
        // Exactly one released connection shows that the pending bind was let go once and that the
        // second tap added none.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void startedServerServesTheMainStorageOnTheWifiAddressUntilWifiIsLost() throws Exception {
        Files.write(new File(StorageUtils.getPrimaryPath(), "served.txt").toPath(), new byte[] {1, 2});
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is loopback, so the address the screen shows is one the test's client
        // can reach.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        // the system creates the service for the bind
        service = Robolectric.buildService(FtpServerService.class);
        // A bind to FtpServerService is answered with the built service's binder, standing in for
        // the system creating it.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, FtpServerService.class),
                service.get().onBind(new Intent()));

        MainActivity activity = TestSupportFragments.launchMain();
        ServerFragment server = openServer(activity);
        assertEquals(context.getString(R.string.server_button_start),
                ((Button) server.getView().findViewById(R.id.turn_on)).getText().toString());
        tap(server);
        service.create();
        // The port comes from the "ServerPrefs" preferences; -1 means none was stored, and the
        // address check would then fail.
        int port = context.getSharedPreferences("ServerPrefs", 0).getInt("port", -1);
        String address = "ftp://127.0.0.1:" + port;
        TextView shown = (TextView) server.getView().findViewById(R.id.ip_address);
        TestSupportRemote.idleUntil(() -> address.equals(shown.getText().toString()));
        assertEquals(address, activity.getSupportActionBar().getSubtitle());

        // an FTP client on the network logs in anonymously and sees the main storage
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("anonymous", "guest@example.com"));
        // Passive mode makes the client open the data connection itself, which listFiles needs
        // here.
        client.enterLocalPassiveMode();
        List<String> names = new ArrayList<String>();
        for (FTPFile f : client.listFiles("/")) {
            names.add(f.getName());
        }
        client.disconnect();
        // "served.txt" was written to primary storage at the start, so seeing it under "/" proves
        // that the root maps to main storage.
        assertTrue(names.toString(), names.contains("served.txt"));

        // leaving while it runs asks first
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back while the server runs opens an AlertDialog; cancelling it keeps the screen and the
        // server.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().cancel();

        // Wi-Fi lost: the screen lets the service go and asks for Wi-Fi
        wifi.setWifiEnabled(false);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // One released connection shows the screen unbound the service when Wi-Fi was lost.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        service.destroy();
        // Clearing the field after destroying the service keeps tearDown from destroying it a
        // second time.
        service = null;
        TestSupportRemote.idleUntil(() -> !FtpServerService.isRunning());
        assertFalse(FtpServerService.isRunning());
        // the stopped server's address leaves the toolbar
        TestSupportRemote.idleUntil(() -> activity.getSupportActionBar().getSubtitle() == null);
        // With Wi-Fi gone, the button offers Wi-Fi again.
        assertEquals(context.getString(R.string.server_button_connect_to_wifi),
                ((Button) server.getView().findViewById(R.id.turn_on)).getText().toString());
    }
}
