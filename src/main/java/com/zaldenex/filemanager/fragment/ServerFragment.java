/*
 * Guides the user from a Wi-Fi or hotspot link to starting and stopping a bound FtpServerService
 * from one screen. refreshStatus reads Wi-Fi, hotspot and service state, sets serverState and
 * shows one of three steps. The Wi-Fi receiver, the service callbacks and stopFtpServer all call
 * it. The single button acts on serverState: turn on Wi-Fi, start, or stop. Starting binds the
 * service through serviceConnection, and stopFtpServer clears serviceConnection, ftpService and
 * serviceBound together. The chosen port lives in ServerPortStore, where a negative value means a
 * random port.
 */
package com.zaldenex.filemanager.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.core.AppUtils;
import com.zaldenex.filemanager.dialog.SingleClickListener;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.network.WifiApManager;
import com.zaldenex.filemanager.service.FtpServerService;
import com.zaldenex.filemanager.service.ServerPortStore;
import com.vkkarthiapp.filemanager.R;

import junit.framework.Assert;

public class ServerFragment extends ClipboardFragment {

    /**
     * These three states pick the button action: no Wi-Fi or hotspot link, linked with the server
     * stopped, and linked with the server running.
     */
    private static final int SERVER_STATE_NOT_CONNECTED = 1;
    private static final int SERVER_STATE_CONNECTED_SERVER_OFF = 2;
    private static final int SERVER_STATE_CONNECTED_SERVER_ON = 3;

    /**
     * Starts as not connected. refreshStatus overwrites it on each pass, and startOrStopServer
     * sets it to ON before binding.
     */
    private int serverState = SERVER_STATE_NOT_CONNECTED;

    /**
     * The application context from onAttach. It registers the receiver and binds the service, and
     * onCreate needs it for WifiManager.
     */
    private Context context;

    /**
     * Non-null only from onServiceConnected until stopFtpServer; refreshStatus reads the address
     * from it only when set.
     */
    private FtpServerService ftpService;
    /**
     * Becomes true at the end of onServiceConnected. While a bind is pending, serviceConnection is
     * already non-null but this is still false.
     */
    private boolean serviceBound;
    /**
     * Non-null from startFtpServer until stopFtpServer. A non-null value blocks another start, and
     * onDestroy uses it to decide whether to unbind.
     */
    private ServiceConnection serviceConnection;

    // WiFi 상태 표시
    private TextView wifiStatusView;

    private TextView instructionView;

    // IP Address 주소 표시
    private TextView ipAddressView;

    // 자동 포트 설정 체크
    private CheckBox randomPortCheck;

    // 숨김 폴더 보여주기 체크
    private CheckBox showHiddenCheck;

    // 포트 입력 창
    private EditText portInput;
    /**
     * The container of portInput, hidden while the random-port box is checked.
     */
    private View portLayout;

    // Server start 버튼
    private Button turnOnButton;

    // 네트웍 전환 안됨 표시 views
    private View wifiStep;

    // 포트 세팅 레이아웃
    private View portSettingStep;

    // 주소 표시 레이아웃
    private View addressStep;

    private WifiManager wifiManager;

    /**
     * Used by refreshStatus only when Wi-Fi is not associated, to detect this device's hotspot and
     * read its SSID.
     */
    private WifiApManager hotspotHelper;

    private BroadcastReceiver wifiReceiver;

    /**
     * Set from the host in onAttach, and receives the server address once the service reports it.
     */
    private AddressListener addressListener;

    // Activity에 Address Listener를 등록한다.

    private void extractTo(AddressListener addressListener) {
        this.addressListener = addressListener;
    }

    public interface AddressListener {
        void onAddressChanged(String address);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreate needs this context, and onAttach runs before it in the fragment lifecycle.
        context = activity.getApplicationContext();
        // The cast compiles only because MainActivity is an AddressListener; a host of another
        // class fails at runtime.
        extractTo((MainActivity)activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        hotspotHelper = new WifiApManager(getContext());

        // Paired with the unregisterReceiver call in onDestroy().
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        portSettingStep = view.findViewById(R.id.step_port_setting);
        addressStep = view.findViewById(R.id.step_enter_address);
        wifiStep = view.findViewById(R.id.step_wifi);

        wifiStatusView = (TextView)view.findViewById(R.id.wifi_status);
        instructionView = (TextView)view.findViewById(R.id.instruction);
        ipAddressView = (TextView)view.findViewById(R.id.ip_address);
        randomPortCheck = (CheckBox)view.findViewById(R.id.random_port);
        showHiddenCheck = (CheckBox)view.findViewById(R.id.show_hidden_files);
        portInput = (EditText) view.findViewById(R.id.port);
        portLayout = view.findViewById(R.id.port_layout);

        turnOnButton = (Button)view.findViewById(R.id.turn_on);

        // Checking the box clears and disables the field and saves -1. Unchecking shows the field
        // and, if it is empty, fills it with a free port from AppUtils before saving, so
        // savePortSetting has a number to parse.
        randomPortCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    portLayout.setVisibility(View.GONE);
                    portInput.setEnabled(false);
                    portInput.setText(null);
                    savePortSetting();
                } else {
                    portInput.setEnabled(true);
                    portLayout.setVisibility(View.VISIBLE);
                    if (portInput.getText().length() == 0){
                        portInput.setText(""+ AppUtils.findFreePort());
                        savePortSetting();
                    }
                }
            }
        });

        // The action depends only on serverState as the last refreshStatus or start attempt left
        // it.
        turnOnButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                switch (serverState){
                    case SERVER_STATE_NOT_CONNECTED:
                        turnOnWifi();
                        break;

                    case SERVER_STATE_CONNECTED_SERVER_OFF:
                        startOrStopServer(true);
                        break;

                    case SERVER_STATE_CONNECTED_SERVER_ON:
                        startOrStopServer(false);
                        break;
                }
            }
        });

        // setChecked fires the checkbox listener only when the state actually changes, so loading
        // can also save the port.
        loadPortSetting();

        // Runs after every view is bound, since refreshStatus touches all steps and text views.
        refreshStatus();
    }

    /**
     * Rebuilds the screen from the current Wi-Fi, hotspot and service state. All three steps are
     * hidden first, so exactly one is shown. Does nothing unless isAdded() is true.
     */
    private void refreshStatus() {
        /*
         * WiFi 연결 상태, 서버 시작 상태를 초기화 하고, 상태를 표시하고
         * 필요한 View를 보여준다.
         */
        if (isAdded()) {
            // All three steps are hidden first, so exactly one of the branches below makes a step
            // visible.
            wifiStep.setVisibility(View.GONE);
            portSettingStep.setVisibility(View.GONE);
            addressStep.setVisibility(View.GONE);

            boolean connected = false;
            String address = "";
            String network = "";

            // A network id of -1 means Wi-Fi is on but not associated with a network, so that case
            // falls through to the hotspot check.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                    wifiManager.getConnectionInfo().getNetworkId() != -1) {
                // WiFi 연결 상태
                connected = true;
                if (ftpService != null){
                    address = ftpService.getAddress();
                }
                network = wifiManager.getConnectionInfo().getSSID();
            } else if (hotspotHelper.isEnabled()) {
                // Hotspot 연결 상태
                connected = true;
                if (ftpService != null){
                    address = ftpService.getAddress();
                }
                WifiConfiguration config = hotspotHelper.getConfiguration();
                if (config != null) {
                    network = config.SSID;
                }
            }

            if (connected) {
                // isRunning() is a static check. The server can therefore show as running while
                // this fragment holds no binding, and the address then stays empty.
                if (FtpServerService.isRunning()) {
                    serverState = SERVER_STATE_CONNECTED_SERVER_ON;
                    addressStep.setVisibility(View.VISIBLE);
                    createNewItem(false);
                    showStatus(
                            getString(R.string.dialog_msg_connected, network),
                            address,
                            R.string.server_msg_enter_address,
                            R.string.server_button_stop);
                } else {
                    serverState = SERVER_STATE_CONNECTED_SERVER_OFF;
                    portSettingStep.setVisibility(View.VISIBLE);
                    createNewItem(true);
                    showStatus(
                            getString(R.string.dialog_msg_connected, network),
                            null,
                            R.string.server_msg_start_service,
                            R.string.server_button_start);
                }
            } else {
                // If the link drops while this fragment holds a running, bound server, the server
                // is stopped. stopFtpServer runs refreshStatus again, and that nested pass sees
                // serviceBound false, so it does not recurse further.
                if (serverState == SERVER_STATE_CONNECTED_SERVER_ON && serviceBound) {
                    startOrStopServer(false);
                }
                serverState = SERVER_STATE_NOT_CONNECTED;
                wifiStep.setVisibility(View.VISIBLE);
                createNewItem(true);
                showStatus(
                        getString(R.string.dialog_msg_not_connected),
                        null,
                        R.string.server_msg_connect_to_wifi,
                        R.string.server_button_connect_to_wifi);
            }
        }
    }

    // 주의를 환기하도록 버튼을 바꾼다.
    private void createNewItem(boolean important) {

        // true gives bold red 20sp text for the steps that wait on the user; false gives plain
        // black 16sp while the server runs.
        if (important) {
            turnOnButton.setTypeface(Typeface.DEFAULT_BOLD);
            turnOnButton.setTextColor(Color.RED);
            turnOnButton.setTextSize(20);
        } else {
            turnOnButton.setTypeface(Typeface.DEFAULT);
            turnOnButton.setTextColor(Color.BLACK);
            turnOnButton.setTextSize(16);

        }
    }

    /**
     * A null address clears the IP text; instruction and button are string resource ids.
     */
    private void showStatus(String status, String address, int instruction,  int button) {
        wifiStatusView.setText(status);
        ipAddressView.setText(address);
        instructionView.setText(instruction);
        turnOnButton.setText(button);
    }

    private void registerWifiReceiver() {
        // WiFi 상태가 변할 때 설정이나 on/off 작업이 끝날 때 message를 받도록 한다.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshStatus();
            }
        };

        // All three actions lead to the same full refreshStatus, which checks isAdded() itself.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Registered on the application context in onCreate and removed in onDestroy, so it stays
        // active for the fragment's whole life.
        context.registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed first, then any held service connection, bound or still
        // pending, is released.
        context.unregisterReceiver(wifiReceiver);
        if (serviceConnection != null) {
            stopFtpServer();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void loadPath(String path) {

    }

    @Override
    public String getTitlePath() {
        return null;
    }

    private void showStopServiceDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_msg_service_stop)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        // OK leaves this location through exitLocation. Leaving is what ends the
                        // server, because onDestroy unbinds any held connection.
                        exitLocation(true, "ftp_server_dialog");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    // 서버가 실행 중이면 종료 확인 대화상자를 보여준다.
    @Override
    public boolean onBackPressed() {
        if (FtpServerService.isRunning()) {
            showStopServiceDialog();
            // Returning true consumes the back press while the dialog is shown.
            return true;
        }
        return false;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SERVER;
    }

    @Override
    public int getLocationKey() {
        return 0;
    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void reload() {

    }

    @Override

    public boolean canPaste() {
        return false;
    }

    @Override
    public void startPaste() {

    }


    // Server port 환경을 읽어온다.
    private void loadPortSetting() {
        // Any negative stored value checks the random box; otherwise the saved number goes into
        // the field. For example, 2121 unchecks the box and shows "2121".
        int port = ServerPortStore.getPort(getActivity());
        if (port < 0) {
            randomPortCheck.setChecked(true);
        } else {
            randomPortCheck.setChecked(false);
            portInput.setText(""+port);
        }
    }

    // Server port 환경을 저장한다.
    private void savePortSetting() {
        // -1 is what a random port is stored as, and loadPortSetting reads back any value below 0
        // the same way.
        int port = -1;
        if (!randomPortCheck.isChecked()) {
            port = Integer.parseInt(portInput.getText().toString());
        }
        ServerPortStore.setPort(getActivity(), port);
    }

    /*
     *  WiFi를 켜기 위한 시도
     */
    private void turnOnWifi() {
        try {
            // A false result or an exception sends the user to the Wi-Fi settings screen. The
            // toast appears only when the call returns and getActivity() is not null.
            boolean result = wifiManager.setWifiEnabled(true);
            Context context = getActivity();
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.dialog_msg_connecting_to, context.getString(R.string.wifi)), Toast.LENGTH_LONG).show();
            }
            if (!result) {
                openWifiSettings();
            }
        } catch (Exception e) {
            openWifiSettings();
        }
    }

    /*
     *  WiFi를 켜기 실패하면 WiFi 설정화면으로 이동한다.
     */
    private void openWifiSettings() {
        try {
            // If no app handles the Wi-Fi settings intent, a toast is shown instead.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Server start, Server stop 버튼 클릭 했을 때
     */
    private void startOrStopServer(boolean start) {
        // Start is ignored while already bound or binding. With a fixed port, the port must parse
        // and be free before it is saved; otherwise a toast is shown and nothing starts.
        if (start) {
            if (!serviceBound && serviceConnection == null) {
                if (!randomPortCheck.isChecked()) {
                    int port;
                    try {
                        // A parse failure, such as an empty field, shows a toast and returns
                        // before serverState or the stored port changes.
                        port = Integer.parseInt(portInput.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, getResources().getString(R.string.enter_port_number), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A port that is not available keeps the fragment unbound and moves focus back
                    // to the field for a new number.
                    if (!AppUtils.isPortAvailable(port)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.port_in_use, port), Toast.LENGTH_LONG).show();
                        portInput.requestFocus();
                        return;
                    }

                    savePortSetting();
                }
                // Set before the bind completes. A tap in the meantime reaches the stop branch,
                // which does nothing until serviceBound is true.
                serverState = SERVER_STATE_CONNECTED_SERVER_ON;
                startFtpServer();
            }
        } else {
            if (serviceBound) {
                stopFtpServer();
            }
        }
    }

    // Ftp 서버를 시작한다.
    private void startFtpServer() {
        // Precondition: no connection is held. startOrStopServer checks this before calling.
        Assert.assertNull(serviceConnection);
        Activity activity = getActivity();
        Intent intent = new Intent(activity, FtpServerService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Acts only if this is still the current, bound connection, so a late disconnect
                // after stopFtpServer has cleared the fields is ignored.
                if (serviceBound && serviceConnection == this) {
                    stopFtpServer();
                }
            }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to the service's LocalBinder, so the service must be in this
                // process.
                ftpService = ((FtpServerService.LocalBinder) iBinder).getService();
                // The hidden-files choice is read once here, when the connection is made.
                ftpService.setShowHiddenFiles(showHiddenCheck.isChecked());
                // Each callback posts its work to the UI thread and skips it when the fragment has
                // no activity.
                ftpService.setListener(new FtpServerService.ServerListener() {
                    @Override
                    public void onServerStarted() {
                        // ui thread로 변경한다.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshStatus();
                                }
                            });
                        }
                    }

                    @Override
                    public void onServerStopped() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshStatus();
                                }
                            });
                        }
                    }

                    @Override
                        public void onAddressReady(final String address) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 서버가 시작되면 address를 forward한다.
                                    if (addressListener != null) {
                                        addressListener.onAddressChanged(address);
                                    }
                                }
                            });
                        }
                    }
                });

                // Set only after the listener is installed; refreshStatus then shows the address
                // step if the server is running.
                serviceBound = true;
                refreshStatus();
            }
        };
        // Binding is asynchronous. Until onServiceConnected runs, serviceConnection is non-null
        // while serviceBound and ftpService stay unset.
        context.bindService(intent, serviceConnection, 1);
    }

    // FTP 서버를 중지한다.
    private void stopFtpServer() {
        Assert.assertNotNull(serviceConnection);
        // The binding is released first. The three fields are then cleared so a new start is
        // allowed, and refreshStatus redraws the screen.
        context.unbindService(serviceConnection);
        serviceConnection = null;
        ftpService = null;
        serviceBound = false;

        refreshStatus();
    }
}
