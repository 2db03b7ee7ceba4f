/*
 * Wraps the Android Bluetooth Low Energy APIs: it scans for advertising devices, opens GATT
 * connections keyed by MAC address, and writes to or subscribes on characteristics. Scan results
 * flow from a ScanCallback into a per-scan map and out through BleScanCallback, and a timed scan
 * is ended by a main-thread Handler. Each connection gets its own GattCallback, which chains
 * connect, MTU request, service discovery and caching. The same GattCallback routes write,
 * descriptor and change events back to callbacks held in maps keyed by lowercase characteristic
 * UUID. Writes and subscriptions need a GATT created by connectDevice, and getService's fallback
 * needs a completed service discovery.
 */
package com.jalbebex.bluetoothdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires API 21 because BluetoothLeScanner, ScanSettings and ScanFilter first exist at that
 * level.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class NativeBleManager {

    private static final String TAG = "NativeBleManager";

    /**
     * Passed to connectGatt for every connection and kept for the lifetime of the manager.
     */
    private Context context;


    /**
     * Resolved once in the constructor and used for GATT connection-state queries and the
     * connected-device list.
     */
    private final BluetoothManager bluetoothManager;
    /**
     * Null when the device has no Bluetooth hardware; isSupportBle and isBlueEnable test for that.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, so this can be null after
     * construction; scanDevices tries to fetch it again.
     */
    private BluetoothLeScanner bleScanner;



    /**
     * One GATT per MAC address, added when connectGatt returns a handle and removed by disconnect,
     * by the connection timeout and on a STATE_DISCONNECTED event. Write, indicate, notify and
     * stopNotify fail early when the address has no entry here.
     */
    private final Map<String, BluetoothGatt> connectedGatts = Collections.synchronizedMap(new HashMap<>());

    /**
     * Keyed by the characteristic UUID string only. A second write to the same characteristic
     * UUID, on any device, replaces the first callback before its result arrives.
     * handleWriteResult removes the entry after reporting.
     */
    private final Map<String, BleWriteCallback> writeCallbacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Keyed by characteristic UUID. An entry is kept after a successful descriptor write so
     * onCharacteristicChanged can deliver data, and it is removed when that write fails.
     */
    private final Map<String, BleIndicateCallback> indicateCallbacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Keyed by characteristic UUID; notify adds an entry when the local enable succeeds and
     * stopNotify removes it.
     */
    private final Map<String, BleNotifyCallback> notifyCallbacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Service lists from the last successful discovery per MAC. getService searches these when
     * BluetoothGatt.getService does not find the UUID.
     */
    private final Map<String, List<BluetoothGattService>> servicesMap = Collections.synchronizedMap(new HashMap<>());

    // Main-thread handler used to end timed scans
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null from the start of a scan until cancelScan stops it; stopScan needs this same
     * instance to end the scan.
     */
    private ScanCallback scanCallback;
    /**
     * First-seen devices of the current scan, keyed by MAC. Used to report each device once and to
     * build the list for onScanFinished; cleared at scan start and by cancelScan.
     */
    private HashMap<String, BleDevice> scannedDevices = new HashMap<>();
    private static final long SCAN_INTERVAL = 150; // minimum scan interval, 150 ms
    private long lastScanTime = 0;



    /**
     * No scan or connection starts here; if getAdapter returns null, the scanner stays null as
     * well.
     */
    public NativeBleManager(Context context) {
        this.context = context;

        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }



    /**
     * Whether the device has a Bluetooth adapter.
     */

    public boolean isSupportBle() {
        return bluetoothAdapter != null;
    }

    /**
     * Whether Bluetooth is turned on.
     * @return
     */

    @SuppressLint("MissingPermission")
    public boolean isBlueEnable() {
        return bluetoothAdapter!=null && bluetoothAdapter.isEnabled();
    }


    /**
     * Turns Bluetooth on.
     */
    @SuppressLint("MissingPermission")
    public void enableBluetooth() {
          if (bluetoothAdapter != null) {
              bluetoothAdapter.enable();
          }
    }

    /**
     * Builds a device from a JSON object holding "address" and "name".
     * @param jsonObject
     * @return
     * @throws JSONException
     */

    public BleDevice jsonToDevice(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when either key is missing, and getRemoteDevice throws
        // IllegalArgumentException for a malformed address, so a device is built only from a
        // complete object holding a valid MAC.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(jsonObject.getString("address"));

        BleDevice bleDevice = new BleDevice(device);
        bleDevice.setDeviceName(jsonObject.getString("name"));
        return bleDevice;
    }



    /**
     * Starts a BLE scan, optionally limited to one address.
     *
     * @param callback scan callback
     */

    public void scanDevices(BleScanCallback callback, long scanTimeout,String address) {
        // The steps run in this order: stop classic discovery, drop any previous scan and its
        // pending end, reset the found-device map, then start. A previous timed scan interrupted
        // this way never gets onScanFinished.
        Log.e("BluetoothDevicePlugin","scanDevices:"+scanTimeout);
        if (bluetoothAdapter.isDiscovering()) {
            Log.d(TAG, "BluetoothAdapter closed!");
            // Stop classic discovery first, it costs resources and power
            bluetoothAdapter.cancelDiscovery();
        }

        // cancelScan also empties the handler, which removes the delayed finish of an earlier
        // timed scan.
        cancelScan();

        // Cleared here as well because cancelScan clears the map only when a previous scan
        // callback exists.
        scannedDevices.clear();

        if (bleScanner == null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // If the scanner is still null after the retry, no scan can run: the caller gets
        // onScanStarted(false) and no timeout is scheduled.
        if (bleScanner == null) {
            if (callback != null) {
                callback.onScanStarted(false);
            }
            return;
        }


       // Low-power mode scans in long intervals, so devices can take longer to appear than in
       // balanced or low-latency mode.
       ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER) // save power
                .build();


        // An empty filter list reports every advertiser, while an address adds one filter for that
        // MAC only. setDeviceAddress throws IllegalArgumentException for an invalid address.
        List<ScanFilter> filters = new ArrayList<>();
        if(!TextUtils.isEmpty(address)){
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(address) // target one device
                    .build();
            filters.add(scanFilter);
        }


        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Only the first result per MAC is converted and reported. Later advertisements
                // from that device, with newer RSSI or data, are ignored for the rest of this
                // scan.
                String mac = result.getDevice().getAddress();
                if (!scannedDevices.containsKey(mac)) {
                    BleDevice bleDevice = convertBleDevice(result);
                    scannedDevices.put(mac, bleDevice);

                     if (callback != null) {
                        callback.onScanning(bleDevice);
                    }
                }

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

            }
        };

        Log.e("BluetoothDevicePlugin","\u5f00\u59cb\u626b\u63cfBLE");
        // Results arrive through scanCallback until cancelScan runs. onScanStarted(true) is sent
        // right after the request, before any result.
        bleScanner.startScan(filters,scanSettings,scanCallback);

        if(callback != null){
            callback.onScanStarted(true);
        }

        // A timeout of zero or less leaves the scan running until cancelScan or the next
        // scanDevices call. Example: 10000 reports the devices found in the first ten seconds,
        // then stops.
        if(scanTimeout > 0){
            // End the scan after the timeout
            handler.postDelayed(()->{
                if(callback != null){
                    // The list is copied before cancelScan runs because cancelScan clears
                    // scannedDevices; in the reverse order the list would be empty.
                    callback.onScanFinished(new ArrayList<>(this.scannedDevices.values()));
                }
                this.cancelScan();
            }, scanTimeout);
        }

    }

    /**
     * Scans for all BLE devices.
     * @param callback
     * @param scanTimeout
     */

    @SuppressLint("MissingPermission")
    public void scanDevices(BleScanCallback callback, long scanTimeout) {
        // A null address adds no filter, so every advertiser is reported.
        scanDevices(callback, scanTimeout,null);
    }


    /**
     * Returns all devices connected over GATT.
     * @return
     */

    public List<BluetoothDevice> getConnectedDevices() {
        // Queries the system's GATT profile state rather than connectedGatts, so the list can
        // differ from the connections this class opened.
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }



    /**
     * Connects with autoConnect false; this conflicts with scanning, so scanning should be stopped first.
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(String address, BleGattCallback gattCallback,int timeout) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address; a valid one
        // yields a device object even when nothing is in range.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        connectDevice(new BleDevice(device), gattCallback, timeout);
    }


    /**
     * Connects a device with the default timeout.
     * @param bleDevice
     * @param gattCallback
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(BleDevice bleDevice, BleGattCallback gattCallback) {
        // 1_00_000 is 100000 ms, so a connection attempt made without a timeout argument gives up
        // after 100 seconds.
        connectDevice(bleDevice, gattCallback, 1_00_000);
    }

    /**
     * Connects a device.
     * @param bleDevice
     * @param gattCallback
     * @param timeoutMillis
     */
    public void connectDevice(BleDevice bleDevice,BleGattCallback gattCallback, int timeoutMillis) {
        // With autoConnect false, connectGatt makes a direct connection attempt instead of waiting
        // in the background for the device to appear.
        connectDevice(false, bleDevice, gattCallback, timeoutMillis);
    }


    /**
     * Connects a device over GATT.
     * @param autoConnect
     * @param bleDevice
     * @param gattCallback
     * @param timeoutMillis
     */
    public void connectDevice(boolean autoConnect, BleDevice bleDevice, BleGattCallback gattCallback, int timeoutMillis) {

        // A missing device is reported through onConnectTimeout, the same callback this method
        // uses for every failure to start a connection.
        if (bleDevice == null || bleDevice.getDevice() == null) {
            Log.e("BluetoothDevicePlugin","\u8bbe\u5907\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8fde\u63a5");
            if (gattCallback != null) {
                gattCallback.onConnectTimeout(bleDevice);
            }
            return;

        }

        BluetoothDevice device = bleDevice.getDevice();
        String address = bleDevice.getMac();

        // Already connected: report success at once
        if (isConnected(address)) {
             Log.d("BluetoothDevicePlugin","\u8bbe\u5907\u5df2\u8fde\u63a5: " + address);
            if (gattCallback != null) {
                gattCallback.onConnectSuccess(bleDevice);
            }
            return;
        }

        // Clean up an old connection first
        BluetoothGatt existingGatt = connectedGatts.get(address);
        // A handle left from an earlier attempt is closed before a new connectGatt, so the map
        // holds only the new client for this address.
        if (existingGatt != null) {
            Log.d("BluetoothDevicePlugin","\u6e05\u7406\u5df2\u5b58\u5728\u7684GATT\u8fde\u63a5: " + address);
            try {
                existingGatt.disconnect();
                existingGatt.close();
            } catch (Exception e) {
                Log.w("BluetoothDevicePlugin","\u6e05\u7406\u65e7\u8fde\u63a5\u65f6\u51fa\u9519: " + e.getMessage());
            }
            connectedGatts.remove(address);
        }

        // Start the connection timeout timer
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // Runs only if no state change arrived in time. It rechecks the system connection state,
        // closes the stored GATT and reports onConnectTimeout. Example: with 100000 ms and no
        // reply, the callback comes 100 seconds after the call.
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isConnected(bleDevice.getMac())) {
                    Log.e("BluetoothDevicePlugin", bleDevice.getMac()+" \u8fde\u63a5\u8d85\u65f6");
                    BluetoothGatt gatt = connectedGatts.get(address);
                    if (gatt != null) {
                        try {
                            gatt.disconnect();
                            gatt.close();
                        } catch (Exception e) {
                            Log.w("BluetoothDevicePlugin","\u6e05\u7406\u8d85\u65f6\u8fde\u63a5\u65f6\u51fa\u9519: " + e.getMessage());
                        }
                        connectedGatts.remove(address);
                    }
                    if (gattCallback != null) {
                        gattCallback.onConnectTimeout(bleDevice);
                    }
                }
            }
        };

        // Posted before connectGatt so that a state change arriving immediately still finds a
        // runnable to remove; posting it afterwards could leave a timer that fires on a live link.
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);

        // Any state change cancels the timer, including STATE_DISCONNECTED from a failed attempt.
        // A failed attempt is then reported by onDisconnected, not onConnectTimeout.
        final GattCallback bluetoothGattCallback = new GattCallback(bleDevice, gattCallback) {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Connection state changed, stop the timeout timer
                timeoutHandler.removeCallbacks(timeoutRunnable);
                super.onConnectionStateChange(gatt, status, newState);
            }
        };

        try {
            BluetoothGatt bluetoothGatt = null;

            // From API 23 on, the transport is forced to LE, so dual-mode devices are not reached
            // over classic Bluetooth.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                bluetoothGatt = device.connectGatt(context,autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            }else{
                bluetoothGatt = device.connectGatt(context,autoConnect, bluetoothGattCallback);
            }

            if (bluetoothGatt != null) {
                // Stored only once connectGatt returns a handle. The timeout, disconnect and all
                // read and write methods find the connection through this entry.
                connectedGatts.put(address, bluetoothGatt);
                Log.d("BluetoothDevicePlugin","\u5f00\u59cb\u8fde\u63a5\u8bbe\u5907: " + address);
            } else {
                Log.e("BluetoothDevicePlugin","\u521b\u5efaGATT\u8fde\u63a5\u5931\u8d25: " + address);
                // Without a handle no GATT events will come, so the timer is removed and the
                // failure is reported at once.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if (gattCallback != null) {
                    gattCallback.onConnectTimeout(bleDevice);
                }
            }
        } catch (Exception e) {
            Log.e("BluetoothDevicePlugin","\u8fde\u63a5\u8bbe\u5907\u65f6\u53d1\u751f\u5f02\u5e38: " + e.getMessage());
            timeoutHandler.removeCallbacks(timeoutRunnable);
            if (gattCallback != null) {
                gattCallback.onConnectTimeout(bleDevice);
            }
        }

    }

    @SuppressLint("MissingPermission")
    public synchronized boolean disconnect(String address) {
        // Runs in this order: disconnect, refresh the cached attribute table, then close and
        // remove the entry. The refresh must come while the GATT is still open and in the map,
        // because refreshDeviceCache looks it up there. Returns false when the address has no
        // stored GATT. The method is also entered from GattCallback on disconnection, and the lock
        // is reentrant with refreshDeviceCache.
        BluetoothGatt gatt = connectedGatts.get(address);
        if(gatt != null){
            gatt.disconnect();
            this.refreshDeviceCache(address);
            gatt.close();
            // close() stops the callbacks, so no state change will remove the entry
            connectedGatts.remove(address);
            return true;
        }
        Log.e("BluetoothDevicePlugin","\u65ad\u5f00\u8fde\u63a5");
        return false;
    }

    /**
     * Closes the GATT connection.
     * @param device
     * @return
     */
    @SuppressLint("MissingPermission")
    public boolean disconnect(BleDevice device) {
        // Delegates by MAC; the device must be non-null.
        return this.disconnect(device.getMac());
    }


    public void write(BleDevice device, String serviceUuid, String charUuid, byte[] data, BleWriteCallback callback) {
        // Delegates by MAC; the device must be non-null.
        this.write(device.getMac(),serviceUuid,charUuid,data,callback);
    }


    /**
     *
     * @param address MAC
     * @param serviceUuid service
     * @param charUuid characteristic
     * @param data data to write
     * @param callback callback
     */
    @SuppressLint("MissingPermission")
    public void write(String address, String serviceUuid, String charUuid, byte[] data, BleWriteCallback callback) {
        // Checks run in order: stored GATT, then the service through getService (which can fall
        // back to cached services), then the characteristic. Each check fails with its own
        // exception and sends no write.
        BluetoothGatt gatt = this.connectedGatts.get(address);
        if (gatt == null) {
            if (callback != null) {
                callback.onWriteFailure(new OtherException("Device not connected"));
            }
            return;
        }

        BluetoothGattService service = getService(gatt, serviceUuid);
        if (service == null) {
            if (callback != null) {
                callback.onWriteFailure(new GattException("Service not found"));
            }
            return;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed charUuid, and this
        // method does not catch it.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUuid));
        if (characteristic == null) {
            if (callback != null) {
                callback.onWriteFailure(new GattException("Characteristic not found"));
            }
            return;
        }

        // The value is staged on the characteristic object and then sent by writeCharacteristic;
        // the outcome arrives later in onCharacteristicWrite.
        characteristic.setValue(data);
        Log.e("BluetoothDevicePlugin","\u5f00\u59cb\u5199\u5165\u6570\u636e");
        if (callback != null) {
            // Registered before the write starts so that a quick result still finds its callback.
            // The key is the characteristic's own lowercase UUID string, which handleWriteResult
            // reads back.
            writeCallbacks.put(characteristic.getUuid().toString(), callback);
        }

        gatt.writeCharacteristic(characteristic);

    }


    /**
     * @param device
     * @param serviceUuid
     * @param charUuid
     * @param callback
     */

    public void indicate(BleDevice device, String serviceUuid, String charUuid, BleIndicateCallback callback){
        // Delegates by MAC; the device must be non-null.
        this.indicate(device.getMac(),serviceUuid,charUuid,callback);
    }


    /**
     * Stops the running scan and clears the device cache.
     */

    @SuppressLint("MissingPermission")
    public void cancelScan() {
        // A timed scan's pending end is dropped with it.
        handler.removeCallbacksAndMessages(null);
        // Stopping and clearing happen only when a scan was started; otherwise the call just
        // removes the pending timed end. If stopScan throws, scanCallback stays set, so a later
        // call tries to stop the scan again.
        if (bleScanner != null && scanCallback != null) {
            try {
                bleScanner.stopScan(scanCallback);
                scanCallback = null;
                scannedDevices.clear();
            } catch (Exception e) {
                Log.e(TAG, "cancelScan error", e);
            }
        }

    }





    /**
     * Enables indications on a characteristic by writing the client configuration descriptor.
     */
    @SuppressLint("MissingPermission")
    public void indicate(String mac, String serviceUuid, String charUuid, BleIndicateCallback callback) {
        // Makes the same three checks as write, then subscribes in two steps: a local enable, then
        // a descriptor write to the device.
        BluetoothGatt gatt = connectedGatts.get(mac);
        if(gatt == null){
            if(callback != null){
                callback.onIndicateFailure(mac,serviceUuid,charUuid,new OtherException("Device not connected"));
            }
            return;
        }
        BluetoothGattService service = getService(gatt, serviceUuid);
        if (service == null) {
            if (callback != null) {
                callback.onIndicateFailure(mac, serviceUuid, charUuid, new GattException("Service not found"));
            }
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUuid));
        if (characteristic == null) {
            if (callback != null) {
                callback.onIndicateFailure(mac, serviceUuid, charUuid, new GattException("Characteristic not found"));
            }
            return;
        }

        // Enables delivery to onCharacteristicChanged on the phone; the remote device starts
        // sending only after the descriptor write below succeeds.
        gatt.setCharacteristicNotification(characteristic, true);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; onDescriptorWrite
        // matches the same UUID.
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        if (descriptor != null) {
            // A characteristic without indication is switched to notification.
            descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            // Registered after writeDescriptor. Success or failure arrives through
            // onDescriptorWrite and handleIndicateResult, and after success this entry also
            // receives data. A missing descriptor reports failure and registers nothing.
            indicateCallbacks.put(characteristic.getUuid().toString(), callback);
        } else {
            if (callback != null) {
                callback.onIndicateFailure(mac, serviceUuid, charUuid, new GattException("Descriptor not found"));
            }
        }


    }


    @SuppressLint("MissingPermission")
    public void notify(BleDevice device,String serviceUuid, String charUuid, BleNotifyCallback callback){
        // Delegates by MAC; the device must be non-null.
        this.notify(device.getMac(),serviceUuid,charUuid,callback);
    }
    /**
     * Enables notifications (or indications) on a characteristic.
     *
     * @param mac
     * @param serviceUuid
     * @param charUuid
     * @param callback
     */
    @SuppressLint("MissingPermission")
    public void notify(String mac, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        // Unlike indicate, success is judged from the return value of
        // setCharacteristicNotification alone and reported at once, not after the descriptor
        // write. handleIndicateResult looks only in indicateCallbacks, so a notify caller never
        // hears the descriptor-write result.
        BluetoothGatt gatt = connectedGatts.get(mac);
        if (gatt == null) {
            if (callback != null) {
                callback.onNotifyFailure(mac, serviceUuid, charUuid, new OtherException("Device not connected"));
            }
            return;
        }
        BluetoothGattService service = getService(gatt, serviceUuid);
        if (service == null) {
            if (callback != null) {
                callback.onNotifyFailure(mac, serviceUuid, charUuid, new GattException("Service not found"));
            }
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(charUuid));
        if (characteristic == null) {
            if (callback != null) {
                callback.onNotifyFailure(mac, serviceUuid, charUuid, new GattException("Characteristic not found"));
            }
            return;
        }

        boolean success = gatt.setCharacteristicNotification(characteristic, true);
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        // Without a configuration descriptor no descriptor write is made, but success can still be
        // reported based on the local enable alone.
        if (descriptor != null) {
            // Prefer indication when supported, otherwise notification
            byte[] enableValue;
            // Example: properties with both the INDICATE (0x20) and NOTIFY (0x10) bits choose
            // indication. NOTIFY alone chooses notification. Neither bit reports failure without
            // writing the descriptor.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                enableValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                enableValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                callback.onNotifyFailure(mac, serviceUuid, charUuid, new GattException("Characteristic does not support notification or indication."));
                return;
            }
            descriptor.setValue(enableValue);
            gatt.writeDescriptor(descriptor);
        }

        if (!success) {
            callback.onNotifyFailure(mac, serviceUuid, charUuid, new GattException("Could not enable notification"));
        } else {
            callback.onNotifySuccess(mac, serviceUuid, charUuid);
            // Registered only on success, so later values for this characteristic UUID reach the
            // callback.
            notifyCallbacks.put(characteristic.getUuid().toString(), callback);
        }
    }

    // Looks the service up on the GATT, then in the services cached at discovery
    private BluetoothGattService getService(BluetoothGatt gatt, String service) {
        // UUID.fromString throws IllegalArgumentException for malformed input; stopNotify catches
        // it.
        UUID serviceUuid = UUID.fromString(service);
        BluetoothGattService findService = gatt.getService(serviceUuid);
        // The fallback compares strings exactly with UUID.toString(), which is lowercase. An
        // uppercase service argument can therefore match the parsed lookup above but never this
        // loop.
        if (findService == null) {
            String address = gatt.getDevice().getAddress();
            List<BluetoothGattService> allServices = this.servicesMap.get(address);
            if (allServices == null) {
                return null;
            }
            Iterator<BluetoothGattService> iterator = allServices.iterator();

            while(iterator.hasNext()) {
                BluetoothGattService s = iterator.next();
                if (s.getUuid().toString().equals(service)) {
                    findService = s;
                    break;
                }
            }
        }

        return findService;
    }



    /**
     * One instance is created per connectDevice call and holds that call's device and listener.
     * Events run in a chain: STATE_CONNECTED leads to requestMtu, then onMtuChanged, then
     * discoverServices, then onServicesDiscovered, so services are cached only after the MTU
     * exchange ends. Write, descriptor and change events are forwarded to the manager's UUID-keyed
     * maps.
     */
    class GattCallback extends BluetoothGattCallback{

        // MTU requested after connecting
        private int GATT_MTU = 185;
        private BleDevice bleDevice;
        private BleGattCallback callback;


        public GattCallback(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG,"BluetoothDevicePlugin\uff1a"+status+",\u65b0\u72b6\u6001\uff1a"+newState);
            // onConnectSuccess is sent before the MTU exchange and discovery, so services may not
            // be available yet when the listener hears of the connection.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (callback != null) {
                    callback.onConnectSuccess(bleDevice);
                }
                gatt.requestMtu(GATT_MTU);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("BluetoothDevicePlugin", "\u8bbe\u5907\u65ad\u5f00\u8fde\u63a5:" + gatt.getDevice().getAddress());
                String address = gatt.getDevice().getAddress();
                // disconnect closes the handle, so no more events come from it. The listener then
                // gets onDisconnected with the status as the stack reported it.
                NativeBleManager.this.disconnect(address);
                NativeBleManager.this.connectedGatts.remove(address);
                if (callback != null) {
                    callback.onDisconnected(bleDevice, status, newState);
                }
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (callback != null) {
                // Discovery follows whatever the MTU status is, so a rejected MTU request still
                // leads to service discovery.
                callback.onMtuChanged(mtu);
            }
            // Discover services once the MTU is set
            gatt.discoverServices();
        }

        // Services discovered: cache them per device
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is dropped: no cache entry is stored and onServicesDiscovered is
            // not called. The listener receives a fresh BleDevice wrapping the GATT's device, not
            // the instance passed to connectDevice.
            if(status == BluetoothGatt.GATT_SUCCESS){
                List<BluetoothGattService> services = gatt.getServices();
                String address = gatt.getDevice().getAddress();
                NativeBleManager.this.servicesMap.put(address,services);
                if (callback != null) {
                    callback.onServicesDiscovered(new BleDevice(gatt.getDevice()), services);
                }
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            // Only configuration-descriptor writes are forwarded. Both indicate and notify write
            // this descriptor, but handleIndicateResult finds only indicate callbacks.
            if (descriptor.getUuid().equals(uuid)) {
                NativeBleManager.this.handleIndicateResult(gatt.getDevice().getAddress(), status, descriptor);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("BluetoothDevicePlugin","\u5199\u5165\u6570\u636e");
            // Matched by characteristic UUID alone, so the result goes to whichever write callback
            // was registered last for that UUID.
            NativeBleManager.this.handleWriteResult(status, characteristic);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Lookups ignore the address: a change from any connected device on a registered UUID
            // reaches that callback. If both an indicate and a notify callback exist for one UUID,
            // both receive the same bytes.
            String address = gatt.getDevice().getAddress();
            String characteristicUuid = characteristic.getUuid().toString();

            Log.e("BluetoothDevicePlugin","\u5f53\u524d\u6536\u5230\u901a\u77e5\uff1a"+address+",uuid:"+characteristicUuid);

            BleIndicateCallback bleIndicateCallback = NativeBleManager.this.indicateCallbacks.get(characteristicUuid);
            BleNotifyCallback notifyCallback = NativeBleManager.this.notifyCallbacks.get(characteristicUuid);

            byte[] value = characteristic.getValue();
            if(bleIndicateCallback != null){
                bleIndicateCallback.onCharacteristicChanged(value);
            }

            if(notifyCallback != null){
                notifyCallback.onCharacteristicChanged(value);
            }

        }
    }

    /**
     * Lookup keys come from UUID.toString(), which is lowercase; callbacks are registered under
     * the same form, whatever case the caller gave.
     */
    private void handleWriteResult(int status, BluetoothGattCharacteristic characteristic) {
        String characteristicUuid = characteristic.getUuid().toString();
        BleWriteCallback callback = writeCallbacks.get(characteristicUuid);

        // A write made without a callback ends here, as does one whose entry was already consumed
        // by an earlier result.
        if (callback == null) return;

        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        if (success) {
            // current and total are both 1 because each write sends a single value; the bytes
            // reported are the characteristic's value after the write.
            callback.onWriteSuccess(1,1,characteristic!=null?characteristic.getValue():new byte[]{});
        } else {
            callback.onWriteFailure(new GattException("GATT error: " + status));
        }

        // One-shot callback, remove it
        writeCallbacks.remove(characteristicUuid);
    }


    private void handleIndicateResult(String address, int status, BluetoothGattDescriptor descriptor) {
        // The key comes from the descriptor's parent characteristic, in the same lowercase form
        // used when indicate registered the callback.
        String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
        BleIndicateCallback callback = indicateCallbacks.get(characteristicUuid);

        if (callback == null) return;

        String serviceUuid = descriptor.getCharacteristic().getService().getUuid().toString();
        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        // On success the callback stays registered to receive data; on failure it is removed, so
        // no data is delivered to it.
        if (success) {
            callback.onIndicateSuccess(address,serviceUuid,characteristicUuid);
        } else {
            callback.onIndicateFailure(address,serviceUuid,characteristicUuid,new GattException("GATT error: " + status));
            indicateCallbacks.remove(characteristicUuid);
        }
    }





    /**
     * Stops listening on a characteristic.
     */

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        return stopNotify(bleDevice.getMac(), serviceUuid, characteristicUuid);
    }

    public boolean stopNotify(String address, String serviceUuid, String characteristicUuid) {
        // Turns off local delivery only: no descriptor is written to the device, and an indicate
        // callback for the same UUID stays in indicateCallbacks.
        BluetoothGatt gatt = this.connectedGatts.get(address);
        if (gatt == null) {
            return false;
        }

        try {
            BluetoothGattService service = this.getService(gatt, serviceUuid);
            if (service == null) {
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
            if (characteristic == null) {
                return false;
            }

            // Disable notifications on the characteristic
            boolean success = gatt.setCharacteristicNotification(characteristic, false);

            if (success) {
                // Drop the callback once notifications are off
                this.notifyCallbacks.remove(characteristic.getUuid().toString());
            }

            return success;
        } catch (IllegalArgumentException e) {
            return false;
        }


    }


    /**
     * Returns all services of the device.
     */
    @SuppressLint("MissingPermission")
    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice){
        return getBluetoothGattServices(bleDevice.getMac());

    }

    /**
     * Returns all services of the device.
     * @param address
     * @return
     */
    @SuppressLint("MissingPermission")
    public List<BluetoothGattService> getBluetoothGattServices(String address){
        // Reads the live list from the GATT rather than servicesMap. Null means there is no stored
        // connection, and the list is empty until discovery has finished.
        BluetoothGatt gatt = this.connectedGatts.get(address);
        if(gatt != null){
            return gatt.getServices();
        }
        return null;
    }


    /**
     * Returns the device's GATT connection state.
     * @param bleDevice
     * @return
     */

    public int getConnectState(BleDevice bleDevice) {
        // A null device counts as disconnected.
        if(bleDevice == null){
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        BluetoothDevice device = bleDevice.getDevice();
        // When only the MAC is known, the device is resolved from it; getRemoteDevice throws for a
        // malformed MAC.
        if(device == null&&bleDevice.getMac() != null){
            device = this.bluetoothAdapter.getRemoteDevice(bleDevice.getMac());
        }

        // Asks the system, so the result reflects the actual link rather than whether
        // connectedGatts holds an entry.
        return device != null ? this.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT): BluetoothProfile.STATE_DISCONNECTED;

    }

    public boolean isConnected(BleDevice bleDevice){
        // Only STATE_CONNECTED counts; a link that is still connecting returns false.
        return this.getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected(String address) {
        if(address == null){
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, and null is
        // screened out above. connectDevice relies on this check for its early exit and for the
        // timeout decision.
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        return this.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }




    public BleDevice convertBleDevice(ScanResult scanResult) {
        // A null result throws. A missing scan record gives null bytes, and the timestamp is the
        // nanosecond time since boot at which the advertisement was seen.
        if (scanResult == null) {
            throw new IllegalArgumentException("scanResult can not be Null!");
        } else {
            BluetoothDevice device = scanResult.getDevice();
            int rssi = scanResult.getRssi();
            ScanRecord scanRecord = scanResult.getScanRecord();
            byte[] scanRecordBytes = scanRecord != null ? scanRecord.getBytes() : null;
            long timestampNanos = scanResult.getTimestampNanos();
            return new BleDevice(device, rssi, scanRecordBytes, timestampNanos);
        }
    }





    /**
     * Refreshes the device's GATT cache through the hidden refresh method.
     * @param address
     */
    private synchronized void refreshDeviceCache(String address) {
        // Called through reflection because refresh is a hidden method. getMethod throws
        // NoSuchMethodException rather than returning null when the method is absent, and that
        // error, like any failure from invoke, is caught and only printed. The GATT must still be
        // in connectedGatts, which is why disconnect calls this before removing the entry.
        try {
            BluetoothGatt gatt = connectedGatts.get(address);
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null && gatt != null) {
                boolean success = (Boolean) refresh.invoke(gatt);
                Log.e("BluetoothDevicePlugin","refreshDeviceCache, is success:  " + success);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * onScanStarted(false) comes only when no scanner is available. onScanning fires once per MAC
     * per scan, and onScanFinished comes only for scans with a positive timeout.
     */
    public interface BleScanCallback {

        /**
         * Scan started
         */
        public void onScanStarted(boolean success);

        /**
         * New device found
         *
         * @param bleDevice
         */
        public void onScanning(BleDevice bleDevice);

        /**
         * Scan finished
         *
         * @param scanResultList devices found by the scan
         */
        public void onScanFinished(List<BleDevice> scanResultList);
    }



    /**
     * onConnectTimeout also covers a null device, a null handle from connectGatt and an exception
     * thrown by it. onConnectSuccess can come from the already-connected shortcut, in which case
     * no MTU exchange or discovery follows.
     */
    public interface BleGattCallback {



        void onConnectSuccess(BleDevice bleDevice);

        /**
         * Called after the device disconnected
         * @param status
         * @param newState
         */
        void onDisconnected(BleDevice bleDevice, int status, int newState);

        void onConnectTimeout(BleDevice bleDevice);

        void onServicesDiscovered(BleDevice bleDevice, List<BluetoothGattService> service);

        /**
         * MTU set
         * @param mtu
         */
        void onMtuChanged(int mtu);


    }

    /**
     * Writes from the phone to the device.
     */
    public interface BleWriteCallback {
        /**
         * Write succeeded
         *
         * @param current   current packet
         * @param total     total number of packets
         * @param justWrite raw data written
         */
        public void onWriteSuccess(int current, int total, byte[] justWrite);

        /**
         * Write failed
         *
         * @param exception cause of the failure
         */
        public void onWriteFailure(BleException exception);


    }

    /**
     * Success and failure come either from the early checks in indicate or from the descriptor
     * write. onCharacteristicChanged receives the raw bytes for the registered UUID from any
     * connected device.
     */
    public interface BleIndicateCallback {
        /**
         * Enabling indication failed
         *
         * @param address  Bluetooth device address
         * @param exception cause of the failure
         */
        public void onIndicateFailure(String address, String serviceUuid, String characteristicUuid, BleException exception);

        /**
         * Indication enabled
         *
         * @param address
         */
        public void onIndicateSuccess(String address, String serviceUuid, String characteristicUuid);

        /**
         * Called when the characteristic value changes (data received)
         *
         * @param data received data
         */
        public void onCharacteristicChanged(byte[] data);



    }


    /**
     * Data from the device to the phone.
     */
    public interface BleNotifyCallback{

        /**
         * Enabling notify failed
         *
         * @param address     Bluetooth device address
         * @param serviceUuid service uuid
         * @param charUuid    characteristic uuid
         * @param exception   cause of the failure
         */
        public void onNotifyFailure(String address, String serviceUuid, String charUuid, BleException exception);

        /**
         * Notify enabled
         *
         * @param address     Bluetooth device address
         * @param serviceUuid service uuid
         * @param characteristicUuid    characteristic uuid
         */
        public void onNotifySuccess(String address, String serviceUuid, String characteristicUuid);

        /**
         * Called when the characteristic value changes (data received)
         *
         * @param data received data
         */
        public void onCharacteristicChanged(byte[] data);


    }
}
