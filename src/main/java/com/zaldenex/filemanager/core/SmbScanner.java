/*
 * Finds hosts on a /24 subnet that accept TCP connections on port 445, the SMB port. scanSubnet
 * keeps the first three bytes of the given address and probes .1 through .254 in parallel on a
 * 20-thread pool, with a 250 ms connect timeout for each. It then reads the results in address
 * order, calling the listener and adding each reachable host to the returned array. It blocks
 * until every probe has finished.
 */
package com.zaldenex.filemanager.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Can scan SMB/CIFS Shared computer in network
 */
public class SmbScanner {

    public static String[] scanSubnet(byte[] subnet, HostFoundListener listener) {
        List<String> sharingDevices = new ArrayList<>();
        byte[] b = Arrays.copyOf(subnet, subnet.length);
        // With twenty threads and 250 ms each, the 254 probes take at most about 13 rounds of
        // timeouts, roughly 3.3 seconds.
        ExecutorService pool = Executors.newFixedThreadPool(20);
        List<Future<ProbeResult>> probes = new ArrayList<>();
        try {
            System.currentTimeMillis();

            // 0 and 255 are skipped as the network and broadcast addresses of a /24.
            for (int i = 1; i < 255; i++) {
                b[3] = (byte)i;
                InetAddress subnetAddress = InetAddress.getByAddress(b);

                String subnetName = subnetAddress.getHostAddress();
                probes.add(probeHost(pool, subnetName, 445, 250));
            }
            // shutdown only stops new submissions; probes already queued still run, and the loop
            // below waits for each one in turn.
            pool.shutdown();
            for (Future<ProbeResult> probe : probes) {
                try {
                    ProbeResult result = probe.get();
                    // Listener calls happen on the calling thread, in ascending address order
                    // rather than in the order hosts answer.
                    if (result.reachable) {

                        if (listener != null) {
                            listener.onHostFound(result.address);
                        }
                        sharingDevices.add(result.address);
                    }

                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return sharingDevices.toArray(new String[0]);
    }

    public static class ProbeResult {
        public String address;
        public boolean reachable;

        public ProbeResult(String address, boolean reachable) {
            this.address = address;
            this.reachable = reachable;
        }
    }

    public static Future<ProbeResult> probeHost(ExecutorService service, final String host, final int port, final int timeout) {

        return service.submit(new Callable<ProbeResult>() {

            @Override
            public ProbeResult call() throws Exception {
                return connectAndReport();
            }

            private ProbeResult connectAndReport() {

                ProbeResult result;

                try {
                    // Any failure, such as a refused connection, a timeout or an unreachable host,
                    // is reported as not reachable.
                    Socket so = new Socket();
                    so.connect(new InetSocketAddress(host, port), timeout);
                    // Only a successful connect counts, and the socket is closed right away
                    // without sending data.
                    so.close();
                    result = new ProbeResult(host, true);
                }
                catch (Exception ex) {
                    result = new ProbeResult(host, false);
                }

                return result;
            }
        });
    }

    public interface HostFoundListener {
        void onHostFound(String address);
    }
}
