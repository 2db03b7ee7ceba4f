package com.jalbebex.bluetoothdevice;

/**
 * A classic Bluetooth (serial port) printer: its MAC address and name.
 */
public class ClassicDevice {

    private final String mac;
    private final String name;

    public ClassicDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }
}
