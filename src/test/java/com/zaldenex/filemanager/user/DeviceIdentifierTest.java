package com.zaldenex.filemanager.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.UUID;

/**
 * The device id: one UUID kept in an internal and an external ".deviceinfo" copy, each restoring
 * the other, the internal one winning.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void theDeviceIdIsKeptInBothCopies() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceIdentifier.getDeviceId(context);
        UUID.fromString(id);
        assertEquals(id, DeviceIdentifier.getDeviceId(context));
        File dir = new File(context.getCacheDir(), "ids");
        dir.mkdirs();
        File internal = new File(dir, "internal");
        File external = new File(dir, "external");

        // Neither copy: a new id in both.
        String created = DeviceIdentifier.resolveDeviceId(context, internal, external);
        assertEquals(created, DeviceIdentifier.readIdFile(internal));
        assertEquals(created, DeviceIdentifier.readIdFile(external));
        assertNotEquals(created, DeviceIdentifier.resolveDeviceId(context, new File(dir, "a"), new File(dir, "b")));

        // Only the external copy (app data cleared): restored inside.
        internal.delete();
        assertEquals(created, DeviceIdentifier.resolveDeviceId(context, internal, external));
        assertEquals(created, DeviceIdentifier.readIdFile(internal));

        // Only the internal copy: restored outside.
        external.delete();
        assertEquals(created, DeviceIdentifier.resolveDeviceId(context, internal, external));
        assertEquals(created, DeviceIdentifier.readIdFile(external));

        // Different copies: the internal one wins and is written outside.
        DeviceIdentifier.writeIdFile(external, "other-id");
        assertEquals(created, DeviceIdentifier.resolveDeviceId(context, internal, external));
        assertEquals(created, DeviceIdentifier.readIdFile(external));
        assertTrue(internal.exists());
    }
}
