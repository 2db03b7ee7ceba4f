/*
 * BleException subtype with fixed code 100 plus the given description.
 */
package com.jalbebex.bluetoothdevice;

class TimeoutException extends BleException {

    public TimeoutException(String description) {
        super(100, description);
    }
}
