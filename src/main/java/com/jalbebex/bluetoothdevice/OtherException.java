/*
 * BleException subtype with fixed code 102 plus the given description.
 */
package com.jalbebex.bluetoothdevice;

class OtherException extends BleException {

    public OtherException(String description) {
        super(102, description);
    }
}
