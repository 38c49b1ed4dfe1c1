package com.zaldenex.filemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.zaldenex.filemanager.StorageLocation;
import com.zaldenex.filemanager.TestSupportFragments;
import com.zaldenex.filemanager.local.FileSystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * The local streaming server: files of a location served on 127.0.0.1 to viewer apps, with byte
 * ranges and validators, while the service runs in the foreground; it stops when idle.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {

    /**
     * Set by start. After destroy, HttpServerService.getPort() must return -1 instead of this
     * value.
     */
    private int port;

    private ServiceController<HttpServerService> start(File viewed) {
        Application app = RuntimeEnvironment.getApplication();
        port = ServerPortStore.getMediaPort(app);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + port + "/" + viewed.getName()));
        // startServing only sends a start intent and does not run the service. So the intent is
        // read back from the shadow, checked to target the service, and used to create and start
        // the service by hand.
        HttpServerService.startServing(app, StorageLocation.MAINSTORAGE, 0, port, view);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
    }

    private HttpURLConnection get(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Without this, a kept-alive socket could stay open and the server would never count as
        // idle.
        connection.setRequestProperty("Connection", "close");
        // Headers come as name and value pairs, for example "Range", "bytes=2-5", so the array
        // length must be even.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        // Copies in 256-byte chunks until read reports no more bytes.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void filesAreStreamedWithRangesAndValidators() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("http");
        File clip = new File(dir, "clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write("0123456789".getBytes("UTF-8"));
        out.close();
        final ServiceController<HttpServerService> controller = start(clip);
        try {
            assertEquals(port, HttpServerService.getPort());
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            assertNotNull(notification);
            // The foreground notification shows the viewed file's name.
            assertEquals("clip.mp4", shadowOf(notification).getContentText().toString());

            // The request path is built by FileHttpServer from the file-system entry, so the test
            // asks for it instead of reusing the view uri's path.
            String path = FileHttpServer.buildUriPath(FileSystemRegistry.getOrCreate(StorageLocation.MAINSTORAGE, 0)
                    .getEntry(clip.getPath()));
            HttpURLConnection whole = get(path);
            assertEquals(200, whole.getResponseCode());
            assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
            assertEquals("0123456789", body(whole));
            String etag = whole.getHeaderField("ETag");
            assertNotNull(etag);

            // Range bounds are inclusive. bytes=2-5 of the ten-byte "0123456789" is four bytes,
            // "2345", reported as 2-5/10.
            HttpURLConnection part = get(path, "Range", "bytes=2-5");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
            assertEquals("2345", body(part));
            // An open end runs to the last byte: 7- means bytes 7 to 9, "789".
            HttpURLConnection rest = get(path, "Range", "bytes=7-");
            assertEquals(206, rest.getResponseCode());
            assertEquals("789", body(rest));
            // A range that ends past the file is cut at its last byte.
            HttpURLConnection past = get(path, "Range", "bytes=2-100");
            assertEquals(206, past.getResponseCode());
            assertEquals("bytes 2-9/10", past.getHeaderField("Content-Range"));
            assertEquals("23456789", body(past));

            // Sending back the ETag from the full response says the client already has this
            // version, so the reply is 304 with no body.
            assertEquals(304, get(path, "If-None-Match", etag).getResponseCode());
            HttpURLConnection beyond = get(path, "Range", "bytes=10-20");
            assertEquals(416, beyond.getResponseCode());
            assertEquals("bytes */10", beyond.getHeaderField("Content-Range"));
            // A range asked "if" the file is still the one of another tag: the whole new file.
            assertEquals(200, get(path, "Range", "bytes=2-5", "If-Range", "\"other\"").getResponseCode());

            // A missing file gets 404. The folder's own path, made by cutting the last segment, is
            // refused with 403.
            assertEquals(404, get(path.replace("clip.mp4", "gone.mp4")).getResponseCode());
            assertEquals(403, get(path.substring(0, path.lastIndexOf('/'))).getResponseCode());

            // Done with the viewer: the server stops (at once, or when the last connection has
            // closed).
            HttpServerService.stopIfIdle(RuntimeEnvironment.getApplication());
            // The stop may come either as stopSelf on the service or as a stopService request seen
            // by the application shadow. The array captures that request from inside the lambda.
            final Intent[] stopped = new Intent[1];
            assertTrue(TestSupportFragments.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf()
                    || (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null));
        } finally {
            controller.destroy();
        }
        // After destroy the port is reset. Connecting must then fail with ConnectException, which
        // shows that the listening socket is closed.
        assertEquals(-1, HttpServerService.getPort());
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("still serving");
        } catch (ConnectException expected) {
            // closed
        }
    }

    @Test
    public void aViewerStillConnectedKeepsTheServerUntilItLeaves() throws Exception {
        File dir = TestSupportFragments.mainStorageFolder("http-idle");
        File song = new File(dir, "song.mp3");
        new FileOutputStream(song).close();
        final ServiceController<HttpServerService> controller = start(song);
        try {
            // A raw socket that sends no request plays a viewer still connected. The sleep gives
            // the server time to accept it before the idle check.
            Socket viewer = new Socket("127.0.0.1", port);
            Thread.sleep(200);
            HttpServerService.stopIfIdle(RuntimeEnvironment.getApplication());
            // While a connection is open, stopIfIdle neither requests a stop nor makes the service
            // stop itself. Closing the socket afterwards lets the service stop on its own.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
            assertTrue(!shadowOf(controller.get()).isStoppedBySelf());
            viewer.close();
            assertTrue(TestSupportFragments.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf()));
        } finally {
            controller.destroy();
        }
    }
}
