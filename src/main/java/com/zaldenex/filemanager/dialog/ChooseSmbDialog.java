package com.zaldenex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.activity.MainActivity;
import com.zaldenex.filemanager.core.PriorityAsyncTask;
import com.zaldenex.filemanager.core.SmbScanner;
import com.zaldenex.filemanager.listener.ThrottledClickListener;
import com.zaldenex.filemanager.local.FileSystem;
import com.zaldenex.filemanager.local.FileSystemRegistry;
import com.vkkarthiapp.filemanager.R;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseSmbDialog extends android.support.v4.app.DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Set only in onAttach, and only when the host activity is a MainActivity. The button and row
     * handlers call it directly, so this dialog is meant to be shown from MainActivity.
     */
    private PathSelectListener listener;
    /**
     * Backing list of the adapter. It is only replaced wholesale from foundHosts, in refreshList
     * and onPostExecute, and each replacement is followed by notifyDataSetChanged.
     */
    private List<String> hosts;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private HostAdapter adapter;
    private View progressView;
    private HostScanTask scanTask;
    /**
     * Registry entry for the SMB location. HostScanTask calls acquire when a scan starts and
     * release when it ends or is cancelled.
     */
    private FileSystem progress;

    public interface PathSelectListener {
        public void onPathSelected(String path);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        if (a instanceof MainActivity) {
            listener = ((MainActivity) a).getPathSelectListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.dialog_choose_smb, null);
        listView = (ListView) relativeLayout.findViewById(R.id.dialog_choose_smb_lv_smb);
        progressView = relativeLayout.findViewById(R.id.progressbar);
        emptyView = (TextView) relativeLayout.findViewById(R.id.dialog_choose_smb_tv_empty);
        progressBar = (ProgressBar) relativeLayout.findViewById(R.id.dialog_choose_smb_pb_loading);


        progress = FileSystemRegistry.getOrCreate(StorageLocation.SMB, 0);

        hosts = new ArrayList<String>();
        // ArrayAdapter keeps a reference to the hosts list itself, so later changes to that list
        // appear after notifyDataSetChanged.
        adapter = new HostAdapter(getActivity(), hosts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The null listener here is replaced in onStart() by a handler that calls the listener directly.
        builder.setPositiveButton(R.string.dialog_button_manual_input, null);
        builder.setNeutralButton(R.string.dialog_button_rescan, null);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.setView(relativeLayout);
        builder.setTitle(R.string.dialog_title_choose_local_network);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // overrides positive button listener to prevent dialog from
        // auto dismissing
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)getDialog();
        // getDialog() is null when the fragment is not showing as a dialog. In that case the
        // buttons are not rewired, but the scan below still starts.
        if (dialog != null) {
            Button btManualInput = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btManualInput.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // manual select
                    listener.onPathSelected(null);
                }
            });

            Button btRescan = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            btRescan.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // tells to rescan
                    startScan();
                }
            });
        }
        // Every call to onStart() starts a fresh scan, and startScan cancels any scan still running.
        startScan();
    }

    /**
     * Cancels an unfinished scan, shows the progress view and runs a newly built HostScanTask
     * rather than rerunning the old one. Because every earlier task has cancel called on it,
     * repeated Rescan taps leave at most one task that has not been asked to cancel.
     */
    private void startScan() {

        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }
        showProgress();
        scanTask = new HostScanTask();
        scanTask.executeSerially();
    }

    /**
     * Shows each host string as a row with the SMB small icon. The layout resource passed to super
     * is 0 because getView inflates choose_path_item itself.
     */
    private class HostAdapter extends ArrayAdapter<String> {

        private Context context;

        public HostAdapter(Context ctx, List<String> data) {
            super(ctx, 0, data);
            context = ctx;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String path = getItem(pos);
            View rowView = convertView;
            HostViewHolder holder;
            // A recycled row already carries its HostViewHolder as its tag, so the id lookups
            // happen only when a row is first inflated.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.choose_path_item, parent, false);
                holder = new HostViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (HostViewHolder) rowView.getTag();
            }

            holder.bind(path);
            return rowView;
        }

        class HostViewHolder {
            private ImageView icon;
            private TextView path;

            public HostViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                path = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(String host) {
                icon.setImageResource(StorageLocation.SMB.getSmallIconResId());
                path.setText(host);
            }
        }
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Shows either the list or the empty text, never both at once.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs one scan with HIGHER priority. publishProgress leads to onProgressUpdate, which redraws
     * the list from foundHosts, so hosts appear while the scan is still running.
     */
    private class HostScanTask extends PriorityAsyncTask<Void, Integer, List<String>> {
        /**
         * Wrapped in a synchronized list because scanNetwork adds to it while refreshList copies
         * it. The same object is also returned as the task result.
         */
        List<String> foundHosts = Collections.synchronizedList(new ArrayList<String>());

        public HostScanTask() {
            super(Priority.HIGHER);
        }

        byte[] getLocalIpBytes(Context ctx) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            return BigInteger.valueOf(ipAddress).toByteArray();
        }

        /**
         * Returns at once if the fragment is no longer attached. The activity read here serves
         * both Wi-Fi lookups below.
         */
        private void scanNetwork() {
            android.support.v4.app.FragmentActivity ctx = getActivity();
            if (ctx == null) {
                return;
            }

            try {
                SmbFile smbDir = new SmbFile("smb://");
                SmbFile[] servers = smbDir.listFiles();
                // A failure on one server does not stop the loop. A SmbAuthException falls back to
                // resolveHost, and a SmbException skips that server.
                for (int i = 0; i < servers.length; i++) {
                    try {
                        SmbFile[] shares = servers[i].listFiles();
                        for (int j = 0; j < shares.length; j++) {
                            String host = shares[j].getURL().getHost();
                            if (host != null) {
                                foundHosts.add(host);
                            }
                        }
                    } catch (jcifs.smb.SmbAuthException e) {
                        e.printStackTrace();
                        // fall back to a resolved address of the server
                        String host = resolveHost(servers[i]);
                        if (host != null) {
                            foundHosts.add(host);
                        }
                    } catch (SmbException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SmbException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Shows what the share listing found before the slower subnet sweep begins.
            publishProgress();

            if (getLocalIpBytes(ctx)[0] != 0) {
            /*
             * scan the local subnet only when the IP does not start with 0
             */
                SmbScanner.scanSubnet(getLocalIpBytes(ctx), new SmbScanner.HostFoundListener() {
                    @Override
                    public void onHostFound(String host) {
                        // Converts each reported host to an address with normalizeHost before the
                        // contains check, so the duplicate test compares addresses wherever the
                        // lookup succeeds. The list is refreshed only when something new was
                        // added.
                        host = normalizeHost(host);
                        if (!foundHosts.contains(host)) {
                            foundHosts.add(host);
                            publishProgress();
                        }

                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with release in both onPostExecute and onCancelled, so the SMB entry is
            // released whether the scan finishes or is cancelled.
            progress.acquire();
        }

        @Override
        protected List<String> doInBackground2(Void... params) {
            // Returns the same synchronized list object rather than a copy, so onPostExecute reads
            // exactly what the scan collected.
            foundHosts.clear();
            scanNetwork();
            return foundHosts;
        }

        /**
         * Replaces the rows with a snapshot of foundHosts. The progress values are not used, and
         * nothing is touched when getActivity() is null.
         */
        protected void refreshList(Integer... progress) {
            android.support.v4.app.FragmentActivity ctx = getActivity();
            if (ctx == null) {
                return;
            }
            hosts.clear();
            hosts.addAll(foundHosts);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            // Runs before the getActivity() check, so the operation is closed even when the rest is skipped.
            progress.release();
            android.support.v4.app.FragmentActivity ctx = getActivity();
            if (ctx == null) {
                return;
            }
            // A null result shows the empty text and a check-network toast. An empty list shows
            // only the empty text.
            if (paths != null) {
                hosts.clear();
                hosts.addAll(paths);
                adapter.notifyDataSetChanged();
                // Moves the selection back to the first row after the list has been replaced.
                listView.setSelectionAfterHeaderView();
                if (hosts.size() > 0) {
                    setEmptyVisible(false);
                } else {
                    setEmptyVisible(true);
                }
            } else {
                setEmptyVisible(true);
                Toast.makeText(getActivity(), R.string.check_network, Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            refreshList(progress);
        }

        @Override
        protected void onCancelled(List<String> result) {
            // Only releases the SMB entry. The progress view keeps its current state, and the next
            // startScan shows it again.
            progress.release();
        }
    }

    /**
     * Returns the first address's getHostAddress() for host. It returns host unchanged when the lookup throws
     * UnknownHostException or yields nothing, so it never turns a non-null host into null.
     */
    static String normalizeHost(String host) {
        // converts the host to IP address
        String ip = null;
        try {
            // Queries with type 32 and no scope, and only the first returned address is used.
            NbtAddress addrs[] = NbtAddress.getAllByAddress(host, 32, null);
            if (addrs != null && addrs.length > 0) {
                ip = addrs[0].getHostAddress();
            }
        } catch (UnknownHostException e) {
        }
        if (ip != null) {
            return ip;
        } else {
            return host;
        }
    }

    /**
     * Returns the first address whose getHostAddress() differs from the URL host and whose isGroupAddress() is false. It
     * returns null when there is none or the lookup fails, and callers add only non-null results.
     */
    private String resolveHost(SmbFile file) {
        String host = null;
        try {
            host = file.getURL().getHost();
            for (NbtAddress addr : NbtAddress.getAllByAddress(host)) {
                // Skipping an address equal to the URL host means a host that is already a bare
                // address only yields a different one. Group addresses, which are names shared by
                // several machines, are skipped too.
                if (!addr.getHostAddress().equals(host) &&
                        !addr.isGroupAddress()) {
                    return addr.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels a running scan before the superclass onDestroy() runs.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the tapped host string as the selected path. The dialog itself is not dismissed
        // here.
        String host = adapter.getItem(position);
        listener.onPathSelected(host);
    }
}
