// DEVICE STAND-IN. Stand-in for libaums (USB mass storage); not the real library and no USB access:
// the drive could not be set up. Served libaums versions have no such class; the app's patched
// fork threw one from init() (obfuscated there as libaums.b_2); this name is the stand-in's.
package com.github.mjdev.libaums;

import java.io.IOException;

public class UsbMassStorageException extends IOException {

    public UsbMassStorageException(String message) {
        super(message);
    }
}
