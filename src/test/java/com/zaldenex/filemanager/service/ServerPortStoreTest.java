package com.zaldenex.filemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/**
 * The servers' ports, kept in "ServerPrefs": picked once, and for the media server picked again
 * when the kept one is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPortStoreTest {

    @Test
    public void portsArePickedOnceAndTheMediaPortAgainWhenTaken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int ftp = ServerPortStore.getPort(context);
        assertTrue(ftp > 0);
        assertEquals(ftp, context.getSharedPreferences("ServerPrefs", 0).getInt("port", -1));
        assertEquals(ftp, ServerPortStore.getPort(context));

        int media = ServerPortStore.getMediaPort(context);
        assertEquals(media, context.getSharedPreferences("ServerPrefs", 0).getInt("media_port", -1));
        assertEquals(media, ServerPortStore.getMediaPort(context));

        // Another program took the media port: a free one is picked and kept.
        ServerSocket taken = new ServerSocket(media);
        try {
            int next = ServerPortStore.getMediaPort(context);
            assertNotEquals(media, next);
            assertEquals(next, context.getSharedPreferences("ServerPrefs", 0).getInt("media_port", -1));
        } finally {
            taken.close();
        }
    }
}
