/*
 * Keeps one classic Bluetooth printer link: a discovery with a timer that cancels it, and one
 * RFCOMM socket whose fields are guarded by the object's monitor. connectDevice opens the socket
 * on its own thread. Only after connect() succeeds does it store the socket, device and callback
 * together. writeData and the stream getters then use that socket. disconnectDevice, or the next
 * connectDevice, clears all three through closeSocket. Connect and disconnect results are posted
 * to the main looper, except the no-adapter failure, which is called at once on the caller's
 * thread.
 */
package com.jalbebex.bluetoothdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classic Bluetooth for receipt printers: discovery, and one RFCOMM serial-port (SPP) socket.
 * Connection results are posted to the main thread.
 */
@SuppressLint("MissingPermission")
public class ClassicBluetoothManager {

    private static final String TAG = "ClassicBluetoothManager";
    /**
     * The standard Serial Port Profile service UUID; createRfcommSocketToServiceRecord looks the
     * printer's RFCOMM channel up by it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper, so the scan timeout and every posted callback run on the main
     * thread, whichever thread posted them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can find and drop a timeout posted by an earlier
     * startScan or cancel it early.
     */
    private final Runnable cancelScanRunnable = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /**
     * These three fields are written together, under this object's lock, by the connect thread and
     * by closeSocket. A non-null socket is therefore always one whose connect() succeeded.
     */
    private BluetoothSocket socket;
    private ClassicDevice connectedDevice;
    private ConnectionCallback connectionCallback;

    public ClassicBluetoothManager() {
        // getDefaultAdapter returns null on hardware without Bluetooth; every method checks for
        // that and then does nothing or reports failure.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothSupported() {
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    public Set<BluetoothDevice> getPairedDevices() {
        // getBondedDevices can return null (for example while the adapter is off), so callers
        // always get a set, empty in that case.
        Set<BluetoothDevice> devices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /**
     * Starts classic discovery and cancels it after timeoutMillis. Found devices arrive as
     * BluetoothDevice.ACTION_FOUND broadcasts.
     */
    public void startScan(long timeoutMillis) {
        if (bluetoothAdapter == null) {
            return;
        }
        // Drops the previous scan's timeout first. Otherwise a scan started 8 s into a 10 s scan
        // would be cut off after 2 s.
        mainHandler.removeCallbacks(cancelScanRunnable);
        // Discovery already running is cancelled so startDiscovery starts a fresh period.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        boolean started = bluetoothAdapter.startDiscovery();
        Log.d(TAG, "startDiscovery: " + started);
        // The timeout is posted even when startDiscovery returned false; cancelScan then just
        // finds nothing discovering.
        mainHandler.postDelayed(cancelScanRunnable, timeoutMillis);
    }

    public void cancelScan() {
        // Removing the pending timeout keeps an early manual cancel from firing again later
        // against a scan started after it.
        mainHandler.removeCallbacks(cancelScanRunnable);
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public ClassicDevice jsonToDevice(JSONObject jsonObject) throws JSONException {
        // Both keys are required: a missing "address" or "name" throws JSONException rather than
        // giving a device with null fields. "address" becomes the MAC.
        return new ClassicDevice(jsonObject.getString("address"), jsonObject.getString("name"));
    }

    /**
     * Opens the SPP socket on a worker thread, closing any socket already open, and answers
     * through the callback on the main thread.
     */
    public void connectDevice(final ClassicDevice device, final ConnectionCallback callback) {
        if (bluetoothAdapter == null) {
            // This failure runs synchronously on the calling thread, unlike the posted results
            // below.
            callback.onConnectionFailed("Bluetooth not supported");
            return;
        }
        // Closes the previous link before the new one starts. Its fields are cleared, but no
        // onDisconnected is sent for it.
        closeSocket();
        // connect() blocks until the link is up or fails, so it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    // Discovery still running during a connect slows it down, so it is cancelled
                    // first even when no scan was started here.
                    bluetoothAdapter.cancelDiscovery();
                    // getRemoteDevice throws IllegalArgumentException for a malformed MAC; the
                    // RuntimeException branch below turns that into onConnectionFailed.
                    BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(device.getMac());
                    newSocket = remote.createRfcommSocketToServiceRecord(SPP_UUID);
                    newSocket.connect();
                    // Published only after connect() returned, under the same lock as
                    // getOutputStream, so writers never see a half-open socket.
                    synchronized (ClassicBluetoothManager.this) {
                        socket = newSocket;
                        connectedDevice = device;
                        connectionCallback = callback;
                    }
                    Log.d(TAG, "connected: " + device.getMac());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnected(device);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    Log.e(TAG, "connect failed: " + device.getMac(), e);
                    // A socket created but not connected is closed here; it was never stored, so
                    // closeSocket would not reach it.
                    if (newSocket != null) {
                        try {
                            newSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into the text "null"
                            // instead of passing null to the callback.
                            callback.onConnectionFailed(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "ClassicConnect").start();
    }

    /**
     * Writes to the open socket; returns false when none is open or the write fails.
     */
    public boolean writeData(byte[] data) {
        // The stream is fetched under the lock, but the write and flush below run without it on
        // the caller's thread and may block.
        OutputStream outputStream = getOutputStream();
        if (outputStream == null) {
            Log.e(TAG, "writeData: no printer connected");
            return false;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeData failed", e);
            return false;
        }
    }

    /**
     * Returns null when no socket is stored, and also when the socket can't give its stream;
     * writeData treats both as "no printer".
     */
    public synchronized OutputStream getOutputStream() {
        try {
            return socket != null ? socket.getOutputStream() : null;
        } catch (IOException e) {
            Log.e(TAG, "getOutputStream failed", e);
            return null;
        }
    }

    public synchronized InputStream getInputStream() {
        try {
            return socket != null ? socket.getInputStream() : null;
        } catch (IOException e) {
            Log.e(TAG, "getInputStream failed", e);
            return null;
        }
    }

    /**
     * Closes the open socket and reports onDisconnected for its device.
     */
    public void disconnectDevice() {
        // The device and callback are copied under the lock first, because closeSocket clears
        // them.
        final ClassicDevice device;
        final ConnectionCallback callback;
        synchronized (this) {
            device = connectedDevice;
            callback = connectionCallback;
        }
        closeSocket();
        // With nothing connected, this closes nothing and reports nothing.
        if (device != null && callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDisconnected(device);
                }
            });
        }
    }

    /**
     * The fields are cleared even when close() throws, so a failed close still leaves the manager
     * disconnected.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        socket = null;
        connectedDevice = null;
        connectionCallback = null;
    }

    /**
     * onConnected and onConnectionFailed answer connectDevice; onDisconnected comes only from an
     * explicit disconnectDevice.
     */
    public interface ConnectionCallback {

        void onConnected(ClassicDevice device);

        void onConnectionFailed(String error);

        void onDisconnected(ClassicDevice device);
    }
}
