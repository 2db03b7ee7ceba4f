package com.jalbebex.bluetoothdevice;

/**
 * A GATT failure: a bad status, or a service, characteristic or descriptor that is missing.
 */
public class GattException extends BleException {

    public GattException(String description) {
        super(101, description);
    }
}
