package com.jalbebex.bluetoothdevice;

/**
 * Base of the errors NativeBleManager reports through its callbacks: a code and a description.
 */
public class BleException extends Exception {

    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }
}
