/*
 * Hands out integer ids for partial wake locks and keeps each lock in a static map keyed by id
 * until it is released by that id. Acquire and release both synchronize on the map, and id
 * generation only runs under that lock.
 */
package com.zaldenex.filemanager.core;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.zaldenex.filemanager.LogUtils;

import java.util.logging.Logger;

public class WakeLockManager {

    private static final Logger logger = LogUtils.getLogger2("filemanager.wakelockmanager");

    /**
     * Ids start at 1 and wrap back to 1 on overflow, so 0 is never issued and acts as "no lock".
     */
    private static int nextLockId = 1;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks =
            new SparseArray<PowerManager.WakeLock>();

    private static int generateLockId() {
        int lockId = nextLockId;
        nextLockId++;
        if (nextLockId <= 0) {
            nextLockId = 1;
        }
        return lockId;
    }

    /**
     * A negative timeout holds the lock until released. An id is returned even when acquisition
     * throws SecurityException; nothing is stored then, and releasing that id only logs an error.
     */
    public static int acquireWakeLock(Context context, long timeout, String tag) {
        synchronized (wakeLocks) {
            int lockId = generateLockId();
            startWakeLock(context, lockId, timeout, tag);
            return lockId;
        }
    }

    /**
     * Returns false only for id 0; any other id returns true whether or not a lock was found.
     */
    public static boolean releaseWakeLock(int id) {
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
            } else {
                logger.severe("No active wake lock id #" + id);
            }
            return true;
        }
    }

    private static void startWakeLock(Context context, int id, long timeout, String tag) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + tag);
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            if (timeout >= 0) {
                wakeLock.acquire(timeout);
            } else {
                wakeLock.acquire();
            }
            wakeLocks.put(id, wakeLock);
        } catch (SecurityException ex) {
        }
    }

}
