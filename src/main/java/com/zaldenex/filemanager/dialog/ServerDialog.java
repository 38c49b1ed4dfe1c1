/*
 * Collects the settings for a remote server connection (FTP or FTPS, SFTP, WebDAV, SMB) and opens
 * it through that location's StorageProvider. onAttach reads the arguments. A new connection takes
 * its result listener from MainActivity; a changed connection loads the stored StorageInfo for its
 * key. onCreateDialog inflates the form, hides the sections that do not apply to the location
 * type, links radio buttons and the anonymous checkbox to fields, and fills in stored values when
 * editing. onStart attaches the OK handler, which validates and normalizes host, port and path,
 * shows a progress spinner and calls connect. connect packs the values into a StorageInfo and asks
 * the provider to open it; its callback either shows an error toast or forwards the result and
 * closes the dialog.
 */
package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.cache.StorageInfo;
import com.zaldenex.filemanager.fragment.RemoteListFragment;
import com.zaldenex.filemanager.listener.FileActionListener;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.PathUtils;
import com.zaldenex.filemanager.local.StorageProvider;
import com.zaldenex.filemanager.widget.CharsetAdapter;
import com.zaldenex.filemanager.widget.CharsetAdapter.CharsetItem;
import com.vkkarthiapp.filemanager.R;

import java.util.List;

public class ServerDialog extends android.support.v4.app.DialogFragment {

    /**
     * 接続済みサーバーを変更する場合
     */
    private static final int ACTION_CHANGE = 2;
    /**
     * 新しい接続を開く場合
     */
    private static final int ACTION_NEW = 1;
    /**
     * Holds ACTION_NEW or ACTION_CHANGE from the "action" argument; with any other value neither
     * connectionListener nor connectionInfo is set.
     */
    private int action;
    /**
     * Provider key of the connection being edited; set only for ACTION_CHANGE.
     */
    private int locationKey;
    private StorageLocation locationType;
    /**
     * Loaded only for ACTION_CHANGE, and read only on that path.
     */
    private StorageInfo connectionInfo;
    private String initialHost;
    private int initialPort;
    private boolean useFtps;
    private EditText domainEdit;
    private EditText hostEdit;
    private EditText portEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText displayEdit;
    /**
     * activeMode, implicitMode, anonymous and httpsMode are kept current by check listeners and
     * read when OK is pressed.
     */
    private boolean activeMode;
    private boolean implicitMode;
    private boolean anonymous;
    private ProgressDialog progressDialog;
    private boolean httpsMode;
    private RadioButton httpRadio;
    private RadioButton httpsRadio;
    /**
     * For ACTION_NEW the host is expected to be MainActivity, because onFileAction calls this
     * listener directly.
     */
    private FileActionListener connectionListener;
    private Spinner charsetSpinner;

    public ServerDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Every argument is read here, so the fragment must be created with an arguments bundle.
        action = getArguments().getInt("action");
        initialHost = getArguments().getString("host");
        initialPort = getArguments().getInt("port");
        locationType = (StorageLocation) getArguments().getSerializable("location");

        if (action == ACTION_NEW) {
            if (activity instanceof MainActivity) {
                connectionListener = ((MainActivity) activity)
                        .getFileActionListener();
            }

            if (locationType == StorageLocation.FTP) {
                // For a new FTP connection, the caller's "is_ftps" flag chooses FTPS.
                useFtps = getArguments().getBoolean("is_ftps");
            }

        } else if (action == ACTION_CHANGE) {
            locationKey = getArguments().getInt("location_key");
            connectionInfo = loadConnection(locationType, locationKey);

            // ロケーションがFTPなら、接続情報からFTPSか判定
            if (locationType == StorageLocation.FTP) {
                // For FTP the stored mounted flag carries the FTPS choice; connect writes it as
                // useFtps.
                useFtps = connectionInfo.isMounted();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    int getLocationTitle() {
        int title = 0;
        switch (locationType) {
            case FTP:
                title = useFtps ? R.string.location_ftps : R.string.location_ftp;
                break;
            case SFTP:
                title = R.string.location_sftp;
                break;
            case WEBDAV:
                title = R.string.location_webdav;
                break;
            case SMB:
                title = R.string.location_lan;
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Falls back to 443 when the field is empty or not a number: "abc" gives 443 and " 21 " gives
     * 21.
     */
    private int parsePort() {
        int port = 443;
        try {
            port = Integer.parseInt(portEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
        }
        return port;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // レイアウト
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View view = inflater.inflate(R.layout.dialog_server, null);


        domainEdit = (EditText) view.findViewById(R.id.server_domain);
        hostEdit = (EditText) view.findViewById(R.id.server_host);
        portEdit = (EditText) view.findViewById(R.id.server_port);
        usernameEdit = (EditText) view.findViewById(R.id.server_username);
        passwordEdit = (EditText) view.findViewById(R.id.server_password);
        displayEdit = (EditText) view.findViewById(R.id.server_display);

        hostEdit.requestFocus();

        // A missing "port" argument reads as 0; when editing, this is overwritten later with the
        // stored port.
        portEdit.setText(String.valueOf(initialPort));

        // サーバー名部分の初期化
        if (locationType == StorageLocation.SMB) {
            if (initialHost == null) {
                view.findViewById(R.id.server_layout_domain).setVisibility(View.VISIBLE);
            } else {
                hostEdit.setText(initialHost);
                usernameEdit.requestFocus();
            }
            view.findViewById(R.id.server_layout_port).setVisibility(View.GONE);
            hostEdit.setHint(R.string.dialog_hint_host_and_root);
        }

        if (locationType == StorageLocation.FTP) {
            RadioButton modeActive = (RadioButton) view.findViewById(R.id.server_mode_active);
            // Active and passive are a radio pair, so whichever listener fires last leaves
            // activeMode correct.
            modeActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activeMode = isChecked;
                }
            });

            RadioButton modePassive = (RadioButton) view.findViewById(R.id.server_mode_passive);
            modePassive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activeMode = !isChecked;
                }
            });

            charsetSpinner = (Spinner) view.findViewById(R.id.server_charset);
            charsetSpinner.setAdapter(new CharsetAdapter(getActivity()));

        }

        // 暗黙的FTPS or 明示的FTPS
        if (locationType == StorageLocation.FTP && useFtps) {

            RadioButton modeImplicit = (RadioButton) view.findViewById(R.id.server_mode_implicit);
            modeImplicit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    implicitMode = isChecked;
                }
            });

            RadioButton modeExplicit = (RadioButton) view.findViewById(R.id.server_mode_explicit);
            modeExplicit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    implicitMode = !isChecked;
                }
            });

        }

        // WEBDAV
        if (locationType == StorageLocation.WEBDAV) {
            httpRadio = (RadioButton) view.findViewById(R.id.server_encryption_http);
            httpsRadio = (RadioButton) view.findViewById(R.id.server_encryption_https);
            // HTTPS is assumed until a radio button says otherwise.
            httpsMode = true;

            // Switching to HTTP changes only the default port: 443 becomes 80, while a custom port
            // such as 8443 stays.
            httpRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    httpsMode = !isChecked;
                    if (!httpsMode && parsePort() == 443) {
                        portEdit.setText("80");
                    }
                }
            });

            // Switching to HTTPS changes 80 back to 443 and leaves other ports alone.
            httpsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    httpsMode = isChecked;
                    if (httpsMode && parsePort() == 80) {
                        portEdit.setText("443");
                    }
                }
            });

            // The anonymous row is hidden for WebDAV; every other type hides the encryption row
            // instead.
            view.findViewById(R.id.server_layout_anonymous).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.server_layout_encryption).setVisibility(View.GONE);
        }

        CheckBox chkAnonymous = (CheckBox) view.findViewById(R.id.server_anonymous);
        // While checked, the username and password fields are disabled and ignored; OK then sends
        // "anonymous" as the user.
        chkAnonymous.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                anonymous = isChecked;
                usernameEdit.setEnabled(!isChecked);
                passwordEdit.setEnabled(!isChecked);
            }
        });

        // 接続情報の編集の場合、既存情報を実際の接続情報に入力する
        if (action == ACTION_CHANGE) {
            // Stored fields map back to the form: name to domain, path plus devicePath to host,
            // label to username, description to password, mountPath to display name, index to
            // port.
            domainEdit.setText(connectionInfo.getName());

            String host;

            if (!TextUtils.isEmpty(connectionInfo.getDevicePath())) {
                // For example, path "nas" and devicePath "/share" show as "nas/share"; OK splits
                // them again at the first slash.
                host = connectionInfo.getPath() + connectionInfo.getDevicePath();
            } else {
                host = connectionInfo.getPath();
            }
            hostEdit.setText(host);

            usernameEdit.setText(connectionInfo.getLabel());
            passwordEdit.setText(connectionInfo.getDescription());
            // 表示名がない場合もあり
            if (!TextUtils.isEmpty(connectionInfo.getMountPath())
                    && !connectionInfo.getMountPath().equals(host)) {
                displayEdit.setText(connectionInfo.getMountPath());
            }
            portEdit.setText(String.valueOf(connectionInfo.getIndex()));

            // 以前の接続が匿名だったか判定
            if (locationType != StorageLocation.WEBDAV) {
                // A stored anonymous login is user "anonymous" with an empty password; checking
                // the box also disables the cleared fields through its listener.
                if ("anonymous".equals(connectionInfo.getLabel())
                        && TextUtils.isEmpty(connectionInfo.getDescription())) {
                    usernameEdit.setText("");
                    passwordEdit.setText("");
                    chkAnonymous.setChecked(true);
                }
            }

            if (locationType == StorageLocation.FTP) {

                RadioButton modeActive = (RadioButton) view.findViewById(R.id.server_mode_active);
                // For FTP, removable holds active mode, primary holds implicit FTPS and fsType
                // holds the charset name, matching what connect writes.
                modeActive.setChecked(connectionInfo.isRemovable());

                RadioButton modePassive = (RadioButton) view.findViewById(R.id.server_mode_passive);
                modePassive.setChecked(!connectionInfo.isRemovable());

                RadioButton modeImplicit = (RadioButton) view.findViewById(R.id.server_mode_implicit);
                modeImplicit.setChecked(connectionInfo.isPrimary());

                RadioButton modeExplicit = (RadioButton) view.findViewById(R.id.server_mode_explicit);
                modeExplicit.setChecked(!connectionInfo.isPrimary());

                selectCharset(charsetSpinner, connectionInfo.getFsType());

            } else if (locationType == StorageLocation.WEBDAV) {
                // For WebDAV, mounted holds the HTTPS choice.
                httpsRadio.setChecked(connectionInfo.isMounted());
                httpRadio.setChecked(!connectionInfo.isMounted());
            }

        }

        int title = getLocationTitle();

        // The buttons get no listeners here; onStart replaces the OK and More handlers so that a
        // failed check keeps the dialog open.
        return builder
                .setView(view)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.menu_more, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog in super.onStart, so the buttons exist by this point.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
        if (dialog != null) {
            Button addButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            addButton.setOnClickListener(new ThrottledClickListener() {
                // The host is required. Unless the login is anonymous, a username is required too.
                // An empty password is accepted only for the user "guest" (any letter case) or for
                // SMB.
                private boolean validateCredentials(String host, String username,
                        String password, boolean anonymous) {
                    // ホストの検証
                    if (TextUtils.isEmpty(host)) {
                        Toast.makeText(getContext(), R.string.enter_host, Toast.LENGTH_LONG).show();
                        return false;
                    }

                    // ユーザーの検証
                    if (!anonymous) {
                        if (TextUtils.isEmpty(username)) {
                            Toast
                                    .makeText(getContext(), R.string.invalid_username_password,
                                            Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (TextUtils.isEmpty(password) && !"guest".equalsIgnoreCase(username)
                                && locationType != StorageLocation.SMB) {
                            Toast
                                    .makeText(getContext(), R.string.invalid_username_password,
                                            Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public void onThrottledClick(View view) {

                    String domain = domainEdit.getText().toString().trim();
                    String host = hostEdit.getText().toString().trim();
                    String display = displayEdit.getText().toString().trim();
                    String user = usernameEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();

                    // Replaced before validation; the username checks are skipped for anonymous
                    // logins anyway.
                    if (anonymous) {
                        user = "anonymous";
                    }

                    if (!validateCredentials(host, user, password, anonymous)) {
                        return;
                    }

                    // Stays 0 when the port field is empty; otherwise parsePort applies, including
                    // its 443 fallback.
                    int port = 0;

                    String selectedCharset = null;

                    if (!TextUtils.isEmpty(portEdit.getText().toString().trim())) {
                        port = parsePort();
                    }

                    if (locationType == StorageLocation.WEBDAV && host.startsWith("http")) {
                        boolean fixed = false;
                        // 入力がURL形式の場合
                        Uri uri = Uri.parse(host);
                        String scheme = uri.getScheme();
                        int uriPort = uri.getPort();
                        if ("http".equals(scheme)) {
                            if (port == 443) {
                                port = 80;
                            }
                            httpsMode = false;
                            fixed = true;
                        } else if ("https".equals(scheme)) {
                            if (port == 80) {
                                port = 443;
                            }
                            httpsMode = true;
                            fixed = true;
                        }
                        // URL内ポートがない場合はデフォルトポートを使う
                        if (uriPort == -1) {
                            uriPort = port;
                        }
                        port = uriPort;
                        // Writes the normalized values back into the form, so a retry after a
                        // failure starts from them.
                        if (fixed) {
                            host = uri.getHost() + uri.getPath();
                            hostEdit.setText(host);
                            httpRadio.setChecked(!httpsMode);
                            httpsRadio.setChecked(httpsMode);
                            portEdit.setText(String.valueOf(uriPort));
                        }

                    }

                    // FTPの場合、文字コードを取得
                    if (locationType == StorageLocation.FTP) {
                        selectedCharset = selectedCharset();
                    }

                    // 表示名がない場合は、ホストと同じ名前にする
                    if (TextUtils.isEmpty(display)) {
                        display = host;
                    }

                    String devicePath = null;

                    // "//nas/share" becomes "nas/share", then host "nas" and devicePath "/share"
                    // (normalized); without a slash, devicePath stays null.
                    host = stripLeadingSlashes(host);

                    if (host.contains("/")) {
                        int index = host.indexOf("/");
                        devicePath = host.substring(index);
                        host = host.substring(0, index);
                        if (devicePath != null) {
                            devicePath = PathUtils.normalizePath(devicePath);
                        }

                    }

                    // The spinner is closed by dismissProgress in either connect callback.
                    showProgress();
                    connect(domain, host, port, user, password, devicePath, display,
                            activeMode, implicitMode, httpsMode, selectedCharset);

                }
            });

            // "More" reveals the optional rows once and then hides itself.
            final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    showOptionalFields();
                    neutralButton.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * The spinner exists only for FTP, which is the only case that calls this.
     */
    private String selectedCharset() {
        CharsetItem item = (CharsetItem) charsetSpinner.getSelectedItem();
        return item.getCharsetName();
    }

    /**
     * A null name, or one not found in the adapter's list, selects the first entry.
     */
    private void selectCharset(Spinner charsetSpinner2, String charsetName) {
        int index = 0;
        if (charsetName != null) {
            CharsetItem item = CharsetItem.fromCharsetName(charsetName);
            List<CharsetItem> chars = CharsetAdapter.buildCharsetList(getContext());
            index = chars.indexOf(item);
            if (index < 0) index = 0;
        }
        charsetSpinner2.setSelection(index);
    }

    /**
     * FTP shows the transfer mode and encoding rows, plus the security row when FTPS is in use;
     * every type shows the display-name row.
     */
    private void showOptionalFields() {
        if (locationType == StorageLocation.FTP) {
            getDialog().findViewById(R.id.server_layout_mode).setVisibility(View.VISIBLE);
            if (useFtps) {
                getDialog().findViewById(R.id.server_layout_security).setVisibility(View.VISIBLE);
            }
            getDialog().findViewById(R.id.server_layout_encoding).setVisibility(View.VISIBLE);
        }
        getDialog().findViewById(R.id.server_layout_diaplay).setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_msg_connecting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * The field is cleared only when dismiss returns normally; an IllegalArgumentException from
     * dismiss is dropped.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (IllegalArgumentException e) {
                // ignore exception
            }
        }
    }

    /**
     * Removes one leading "//" pair only, so "///x" becomes "/x".
     */
    private String stripLeadingSlashes(String host) {
        if (host != null && host.startsWith("//")) {
            host = host.substring(2);
        }
        return host;
    }

    private void connect(String domain, String host, int port, String username,
            String password, String path, String displayName, boolean activeMode,
            boolean implicitMode, boolean isHttps, String charset) {

        FileActionListener listener = new FileActionListener() {

            @Override
            public void onFileResult(StorageLocation location, String host, int status,
                    String err) {
                dismissProgress();

                // onFileActionよりも後にダイアログが終了してる場合は、
                // エラーを表示してはダメ。
                if (isAdded()) {
                    String message;
                    // A positive status is appended to the host after a colon in the error text.
                    if (status > 0) {
                        host = host + ":" + status;
                    }
                    message = getString(R.string.connection_failed_with_user, host, err);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFileAction(StorageLocation location, int action) {
                dismissProgress();
                // ServerDialog.this.action is the dialog's mode; the plain name here is the
                // callback's own action parameter.
                if (ServerDialog.this.action == ACTION_NEW) {
                    connectionListener.onFileAction(location, action);

                    if (locationType == StorageLocation.SMB) {
                        // Smbダイアログの終了
                        android.support.v4.app.FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            android.support.v4.app.Fragment prev = fm.findFragmentByTag("chooseSmb");
                            if (prev != null) {
                                ((android.support.v4.app.DialogFragment) prev).dismissAllowingStateLoss();
                            }
                        }
                    }
                } else if (ServerDialog.this.action == ACTION_CHANGE) {
                    android.support.v4.app.Fragment fragment = getTargetFragment();
                    if (fragment instanceof RemoteListFragment) {
                        ((RemoteListFragment) fragment).onLocationChanged(location, action);
                    }
                }
                // Uses the state-loss variant because the result can arrive after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFileClicked(StorageLocation location) {
            }
        };

        // New connections use key -100; -1 remains only if action is neither known value.
        int locationKey = -1;

        if (action == ACTION_NEW) {
            // 新規接続用のキー
            locationKey = -100;
        } else if (action == ACTION_CHANGE) {
            locationKey = this.locationKey;
        }

        // StorageInfo fields carry the form values: name for domain, path for host, index for
        // port, label for username, description for password, mountPath for display name.
        StorageInfo info = new StorageInfo();
        info.setName(domain);
        info.setPath(host);
        info.setIndex(port);
        info.setLabel(username);
        info.setDescription(password);
        info.setDevicePath(path);
        info.setMountPath(displayName);

        if (locationType == StorageLocation.SMB) {

            if (TextUtils.isEmpty(domain)) {
                // ドメインが未入力の場合、「ドメイン\ユーザー名」形式かどうかを判定
                int backslashIndex = username.indexOf('\\');
                if (backslashIndex > 0) {
                    info.setName(username.substring(0, backslashIndex));
                    info.setLabel(username.substring(backslashIndex + 1));
                }
            }

        } else if (locationType == StorageLocation.FTP) {

            info.setRemovable(activeMode);
            info.setPrimary(implicitMode);
            info.setFsType(charset);
            // The mounted flag records FTPS here and is read back as useFtps in onAttach when
            // editing.
            if (useFtps) {
                info.setMounted(true);
            } else {
                info.setMounted(false);
            }

        } else if (locationType == StorageLocation.SFTP) {

        } else if (locationType == StorageLocation.WEBDAV) {
            // For WebDAV, mounted and readOnly both carry the HTTPS choice.
            info.setMounted(isHttps);
            if (isHttps) {
                info.setReadOnly(true);
            } else {
                info.setReadOnly(false);
            }
        }

        // The outcome comes back asynchronously through the listener's onFileResult or
        // onFileAction.
        StorageProvider.getProvider(getActivity(), locationType).openItem(locationKey, info, listener, true);
    }

    /**
     * Uses getActivity(), so it works only while the fragment is attached, as it is in onAttach.
     */
    StorageInfo loadConnection(StorageLocation location, int locationKey) {
        return StorageProvider.getProvider(getActivity(), location).getItem(locationKey);
    }

}
