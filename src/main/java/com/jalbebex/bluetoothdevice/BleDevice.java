package com.jalbebex.bluetoothdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * A BLE device as found by a scan or built from JSON, with the notification service and
 * characteristic chosen for it.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private long timestampNanos;
    private String deviceName;
    private String notificationServiceUuid;
    private String notificationCharacteristicId;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    /**
     * The name given by setDeviceName, else the device's own (null when it has none).
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        if (deviceName != null) {
            return deviceName;
        }
        return device != null ? device.getName() : null;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getNotificationServiceUuid() {
        return notificationServiceUuid;
    }

    public void setNotificationServiceUuid(String notificationServiceUuid) {
        this.notificationServiceUuid = notificationServiceUuid;
    }

    public String getNotificationCharacteristicId() {
        return notificationCharacteristicId;
    }

    public void setNotificationCharacteristicId(String notificationCharacteristicId) {
        this.notificationCharacteristicId = notificationCharacteristicId;
    }

    /**
     * The same device whenever the MAC is the same, so a reconnected printer is listed once.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && TextUtils.equals(getMac(), ((BleDevice) o).getMac());
    }

    @Override
    public int hashCode() {
        return getMac() != null ? getMac().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "BleDevice{mac=" + getMac() + ", name=" + getName() + ", rssi=" + rssi
                + ", timestampNanos=" + timestampNanos + "}";
    }
}
