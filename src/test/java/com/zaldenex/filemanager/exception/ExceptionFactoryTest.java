/*
 * Checks how ExceptionFactory.convertNetworkException sorts failures. Each case passes the path
 * "/share/a.txt" with an exception and expects one of two results, both with the original
 * exception as cause. One is a NetworkTimeoutException whose message is the path, not the
 * exception's text; the other is a plain FileException. The smb helper wraps a root cause in a
 * jcifs SmbException, so the cause's type and text decide the result.
 */
package com.zaldenex.filemanager.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dropbox.core.NetworkIOException;

import jcifs.smb.SmbException;
import jcifs.util.transport.TransportException;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Which network failures count as "network" errors (shown as the network message) and which stay
 * plain file errors.
 */
public class ExceptionFactoryTest {

    @Test
    public void networkFailuresAreToldFromOtherErrors() throws Exception {
        assertNetwork(new SocketTimeoutException("Read timed out"));
        assertNetwork(new SocketException("Connection reset"));
        assertNetwork(new NetworkIOException(new IOException("closed")));
        // A ConnectException or UnknownHostException directly under the thrown IOException counts
        // as network.
        assertNetwork(new IOException("connect", new ConnectException("Connection refused")));
        assertNetwork(new IOException("lookup", new UnknownHostException("nas.local")));
        // jcifs reports a silent SMB server with this text from its transport
        assertNetwork(smb(new TransportException("Transport1 timedout waiting for response to SmbComReadAndX")));

        // These look close to the network cases but stay plain: transport text without the timeout
        // wording, the timeout wording on a plain IOException, an IOException with no network
        // cause, and a ConnectException two causes deep rather than one.
        assertPlain(smb(new TransportException("Connection timeout")));
        assertPlain(smb(new IOException("timedout waiting for response")));
        assertPlain(new IOException("Broken pipe"));
        assertPlain(new IOException("wrapped", new IOException(new ConnectException())));
    }

    private static void assertNetwork(Exception e) {
        FileException f = ExceptionFactory.convertNetworkException("/share/a.txt", e);
        assertEquals(NetworkTimeoutException.class, f.getClass());
        assertEquals("/share/a.txt", f.getMessage());
        assertSame(e, f.getCause());
    }

    private static void assertPlain(Exception e) {
        FileException f = ExceptionFactory.convertNetworkException("/share/a.txt", e);
        // Compares exact classes, so a subclass of FileException would not pass as plain.
        assertEquals(FileException.class, f.getClass());
        assertSame(e, f.getCause());
    }

    /**
     * An SmbException as jcifs builds it around the failure of its transport.
     */
    private static SmbException smb(Throwable rootCause) throws Exception {
        // The constructor taking a message and a cause is looked up by reflection, and
        // setAccessible lets the test call it whatever its access modifier.
        Constructor<SmbException> c = SmbException.class.getDeclaredConstructor(String.class, Throwable.class);
        c.setAccessible(true);
        return c.newInstance("Failed to connect", rootCause);
    }
}
