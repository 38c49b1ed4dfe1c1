/*
 * Tests the core helpers one at a time under Robolectric. They cover delivery of local broadcasts
 * by action, wake locks tracked by integer id, reuse and destruction in an object pool, free-port
 * selection, and a TCP probe of a host and port run on a caller-supplied executor. The network
 * tests open real sockets on the loopback address and close them in finally blocks.
 */
package com.zaldenex.filemanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zaldenex.filemanager.TestSupportCommands;
import com.zaldenex.filemanager.exception.FileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The small services of core/ other parts rest on: local broadcasts, wake locks by id, the object
 * pool behind the FTP and SFTP connections, free ports for the servers, and the SMB host probe.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    @Test
    public void localBroadcastsReachRegisteredReceiversOnly() {
        final List<String> got = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        };
        // Only the registered action reaches the receiver. The second broadcast has no receiver,
        // so the count stays at 1.
        LocalBroadcastManager.getInstance().registerReceiver("local.intent.action.MOUNT_CHANGED", receiver);
        LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.MOUNT_CHANGED");
        LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        // Idling lets queued deliveries run before the count is checked.
        TestSupportCommands.idle();
        assertEquals(1, got.size());

        LocalBroadcastManager.getInstance().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance().sendBroadcast("local.intent.action.MOUNT_CHANGED");
        TestSupportCommands.idle();
        assertEquals(1, got.size());
    }

    @Test
    public void wakeLocksAreHeldUntilReleasedByTheirId() {
        // Each acquire returns a distinct id, and the wake lock's tag is the given name prefixed
        // with "wake:", here "wake:scan".
        int id = WakeLockManager.acquireWakeLock(RuntimeEnvironment.getApplication(), -1, "scan");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("wake:scan", org.robolectric.Shadows.shadowOf(lock).getTag());
        int other = WakeLockManager.acquireWakeLock(RuntimeEnvironment.getApplication(), -1, "copy");
        assertNotEquals(id, other);

        // Releasing by id frees only that lock: the scan lock is no longer held while the newest
        // lock, for copy, still is. Releasing id 0 returns false here.
        assertTrue(WakeLockManager.releaseWakeLock(id));
        assertFalse(lock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(WakeLockManager.releaseWakeLock(other));
        assertFalse(WakeLockManager.releaseWakeLock(0));
    }

    @Test
    public void pooledObjectsAreReusedAndIdleOnesDestroyed() throws Exception {
        final List<Object> destroyed = new ArrayList<Object>();
        // The anonymous pool creates plain objects and records every object passed to destroy.
        ObjectPool<Object> pool = new ObjectPool<Object>() {
            @Override
            protected void destroy(Object o) {
                destroyed.add(o);
            }

            @Override
            protected Object create() throws FileException {
                return new Object();
            }
        };
        Object a = pool.acquire();
        Object b = pool.acquire();
        pool.release(a);
        // A released object is handed out again by the next acquire instead of a new one being
        // created.
        assertSame(a, pool.acquire());
        pool.release(a);
        // destroyAll destroys only the idle object a. b is still acquired and is never passed to
        // destroy.
        pool.destroyAll();
        assertEquals(1, destroyed.size());
        assertSame(a, destroyed.get(0));
        // b is still in use; a new acquire creates a new object
        Object c = pool.acquire();
        assertFalse(c == a || c == b);
    }

    @Test
    public void portsInUseOrReservedAreNotOffered() throws Exception {
        // Port 0 has the operating system pick a free port, which this socket then holds until it
        // is closed.
        ServerSocket taken = new ServerSocket(0);
        try {
            assertFalse(AppUtils.isPortAvailable(taken.getLocalPort()));
        } finally {
            taken.close();
        }
        // 1025 and 65536 are reported unavailable, and findFreePort is expected to return a port
        // above 1025 and below 30000.
        assertFalse(AppUtils.isPortAvailable(1025));
        assertFalse(AppUtils.isPortAvailable(65536));
        int port = AppUtils.findFreePort();
        assertTrue(port > 1025 && port < 30000);
        assertTrue(AppUtils.isPortAvailable(port));
    }

    @Test
    public void anSmbProbeFindsOnlyAListeningHost() throws Exception {
        ServerSocket server = new ServerSocket(0);
        int open = server.getLocalPort();
        // Binding and then closing a second socket yields a port on which nothing listens.
        ServerSocket probe = new ServerSocket(0);
        int closed = probe.getLocalPort();
        probe.close();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // probeHost returns a future whose result has a reachable flag. With a 250 timeout,
            // the listening port is reachable and the closed one is not.
            assertTrue(SmbScanner.probeHost(pool, "127.0.0.1", open, 250).get().reachable);
            assertFalse(SmbScanner.probeHost(pool, "127.0.0.1", closed, 250).get().reachable);
        } finally {
            // The server socket stays open until both futures have been read.
            pool.shutdown();
            server.close();
        }
    }
}
