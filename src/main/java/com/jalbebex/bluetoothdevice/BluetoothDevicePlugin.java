/*
 * Bridges JavaScript calls from Cordova to Bluetooth hardware: BLE barcode scanners, BLE or
 * classic printers, and a cash drawer reached through a bound AIDL service. execute maps each
 * action string to a handler. Handlers keep their CallbackContext in fields, so asynchronous
 * callbacks from NativeBleManager, ClassicBluetoothManager and the two broadcast receivers can
 * answer later. The fields currentScanner, currentBlePrinter and currentPrinter hold the live
 * connections, and status changes are pushed to the page as document events. A scan goes through
 * the permission check, then the system location check, then startScanImpl. The last connected
 * scanner is kept in SharedPreferences so autoConnectImpl can reconnect after a drop the user did
 * not ask for.
 */
package com.jalbebex.bluetoothdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The plugin instance keeps all connection state in fields that change from the WebView thread,
 * the main-looper handler, the Cordova thread pool and the BLE and receiver callbacks. scannerLock
 * guards only some reads and writes of currentScanner.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BluetoothDevicePlugin extends CordovaPlugin {

    private static final String TAG = "BluetoothDevicePlugin";
    /**
     * SharedPreferences key for the JSON of the last scanner. connectScanner and the auto
     * reconnect path write it, and cleanSaveDevice removes it after a disconnect the user asked
     * for. While it is present, autoConnectImpl will try to reconnect.
     */
    private static final String SCANNER_KEY = "last_scanner";
    private static final String PRINTER_KEY = "last_printer";
    /**
     * Error message execute sends when connectScanner or print arrive without arguments.
     */
    public static final String ERROR_DEVICE_NOT_CONNECTED = "";
    /**
     * Request codes let onRequestPermissionResult tell the fine-location request from the
     * coarse-location request. ACTIVITY_REQUEST_ENABLE_LOCATION is passed along when the system
     * location settings screen is opened.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private static final int ACTIVITY_REQUEST_ENABLE_LOCATION = 2;

    private static final int PERMISSION_REQUEST_FINE_LOCATION = 3;


    /**
     * Private preferences file that holds the saved scanner entry.
     */
    private static final String PREFS_NAME = "BluetoothDevicePrefs";

    /**
     * The activity context. It is used to build both NativeBleManager instances and the location
     * AlertDialog.
     */
    private Context mContext;
    private final Object scannerLock = new Object();
    /**
     * Handles user scans, connections, notify and indicate subscriptions, writes and disconnects
     * for scanners and BLE printers.
     */
    private NativeBleManager bleManager;
    /**
     * Runs only the background scan for auto reconnection; the reconnect itself goes through
     * bleManager. Because it is separate, cancelScan on bleManager in stopScanScanners or
     * stopScanPrinters leaves this scan running.
     */
    private NativeBleManager autoBleManager; // 用于自动重连的BleManager实例
    private ClassicBluetoothManager classicManager; // 经典蓝牙管理器


    /**
     * Callback kept open to stream every named scanner found during a scan. Setting it to null
     * makes later scan results drop silently.
     */
    private CallbackContext mScanScannerCallbackContext = null;
    /**
     * True from scanPrinters until setup fails or the BLE phase of the printer scan finishes.
     */
    private boolean isScanningPrinters = false;
    /**
     * Kept-open callback for printer scans. It gets BLE results from startScanImpl and classic
     * ACTION_FOUND results from BluetoothReceiver.
     */
    private CallbackContext mScanPrinterCallbackContext = null;
    /**
     * Set only by disconnectScanner. handleScannerCloseResult reads its presence to tell a
     * requested disconnect, which clears the saved scanner, from an unexpected drop, which
     * triggers auto reconnect.
     */
    private CallbackContext closeScannerCallbackContext;
    /**
     * Pending disconnectPrinter answer. Whichever path sees the disconnect first answers it: the
     * BLE onDisconnected callback, the ACL receiver, or disconnectPrinter itself when the BLE
     * disconnect call returns true. That path then sets it back to null.
     */
    private CallbackContext closePrinterCallbackContext;
    /**
     * Pending answer for readDeviceSn, readDeviceMac or sendCmd on a BLE printer.
     * BlePrinterIndicateCallback resolves it when the reply arrives, or a write failure rejects
     * it.
     */
    private CallbackContext printerReadCallbackContext;
    /**
     * Handler on the main looper used for every delayed retry and rescan.
     */
    private Handler mainHandler;
    /**
     * Gate for automatic scanner reconnection, checked by autoConnectImpl and by every
     * retryConnect attempt. It is false during a manual connect and after a disconnect the user
     * asked for. It is true after a manual connect fails or when a scanner drops unexpectedly. It
     * is volatile because callbacks and handler runnables flip it from different threads.
     */
    private volatile boolean isReconnect = true;
    /**
     * Characteristics chosen by startBleNotificationService for the current BLE printer.
     * sendPacket and writeBlePrinterCommand write through the write characteristic, and printer
     * replies arrive on the notify characteristic.
     */
    private BluetoothGattCharacteristic printerWriteCharacteristic;//打印写特征值
    private BluetoothGattCharacteristic printerNotifyCharacteristic;//打印机notify特征值
    /**
     * Tells BlePrinterIndicateCallback how to parse the next incoming data. The callback sets it
     * back to INIT after handling one reply, so later unsolicited data is ignored.
     */
    private ReadOperation currentReadOperation = ReadOperation.INIT;
    /**
     * Reset at the start of sendBleBuffer and set by any packet's write failure callback. It is
     * volatile because the callback thread sets it while the sending thread reads it.
     */
    private volatile boolean bleWriteFailed; // 本次打印有数据包写入失败


    /**
     * Kind of BLE printer reply currently expected. The command methods set it before writing, and
     * the indicate callback consumes it.
     */
    enum ReadOperation {
        INIT,  // 初始状态
        DEVICE_SERIAL,    // 读取设备序列号
        DEVICE_INFO,     // 读取设备信息
        SEND_CMD
    }

    /**
     * The live connections: one scanner, and a BLE printer and a classic printer that can both be
     * non-null. Each is set on success and set to null by the disconnect callbacks, the ACL
     * receiver or the adapter-off receiver. disconnectPrinter and readDeviceSn check the BLE
     * printer first.
     */
    private BleDevice currentScanner;
    private BleDevice currentBlePrinter;
    private ClassicDevice currentPrinter;
    /**
     * Registered once in initialize and unregistered in onDestroy.
     */
    private BluetoothStateReceiver bluetoothStatusReceiver;
    private BluetoothReceiver bluetoothReceiver;


    /**
     * BLE printers that connected during this plugin's life. getPairedPrinters lists them ahead of
     * the system bonded devices and uses their addresses to skip duplicate dual-mode entries.
     */
    private List<BleDevice> blePairedPrinterDeviceList = new ArrayList<>();
    private ArrayList<BluetoothDevice> classicPrinterDeviceList=new ArrayList<>();
    private List<BluetoothDevice> blePrinterDeviceList = new ArrayList<>();

    /**
     * Values of deviceType that JavaScript passes in and that the connection events report. Any
     * other value is treated as a printer in the notification methods.
     */
    private static final String DEVICE_TYPE_SCANNER = "scanner";
    private static final String DEVICE_TYPE_PRINTER = "printer";

    //蓝牙类型
    private static final String BLUETOOTH_TYPE_CLASSIC = "classic";
    /**
     * Value of the "type" field that selects the BLE path in connectPrinter and printInstructions.
     * It is also written into BLE device JSON, and any other value means classic.
     */
    private static final String BLUETOOTH_TYPE_BLE = "";


    /**
     * Retries after GATT status 133 for a manual scanner connect. execute resets it before each
     * JavaScript call, not connectScanner, so the delayed retries that call connectScanner
     * directly keep counting up to 3.
     */
    private int retryCount = 0;
    /**
     * Retries after GATT status 133 for the auto reconnect. It starts at 3 and is set to 0 after
     * an auto connection succeeds or finally fails. A retry happens only while it is below 2.
     */
    int autoRetryCount = 3;

    /**
     * Which scan (scanner or printer) is waiting on the permission dialog, so
     * onRequestPermissionResult can resume it or fail the matching callback.
     */
    private  String scanDeviceType;

    // 最大MTU大小(字节)
    private static int maxMtu = 20;

    /**
     * Expected hex form of the six-byte header a classic printer's reply starts with. The code
     * compares it against bytesToHex output of that header after upper-casing.
     */
    private static final String Q6_SN_CHECK_BYTEHEX_STR = "";//q6打印机设备SN
    private static final String Q6_MAC_CHECK_BYTEHEX_STR = "";//q6打印机设备mac

    /**
     * Runs once when Cordova loads the plugin. The managers, the main-looper handler and both
     * receivers must exist before any action in execute runs, because the handlers use them
     * without null checks.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getContext();
        bleManager = new NativeBleManager(mContext);
        autoBleManager = new NativeBleManager(mContext); // 初始化自动重连用的BleManager
        classicManager = new ClassicBluetoothManager();
        mainHandler = new Handler(cordova.getActivity().getMainLooper());
        registerBluetoothStatusReceiver();
        registerBluetoothReceiver();
    }


    /**
     * Returns true for every known action, even after reporting an error through the callback. It
     * returns false only for unknown names, which Cordova reports as an invalid action. A
     * JSONException from a missing or mistyped argument becomes an error result here instead of
     * propagating.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            // Each call is logged and also echoed to the page as an action event before dispatch.
            Log.e(TAG, "当前执行方法:" + action + ",callbackId:" + callbackContext.getCallbackId());
            sendActionStateEvent(action, "执行当前方法");
            switch (action) {
                case "enableNotificationService":
                    enableNotificationService(args.getString(0), args.getString(1), args.getString(2), callbackContext);
                    return true;
                case "scanScanners":
                    scanScanners(callbackContext);
                    return true;
                case "scanPrinters":
                    scanPrinters(callbackContext);
                    return true;
                case "stopScanScanners":
                    stopScanScanners(callbackContext);
                    return true;
                case "stopScanPrinters":
                    stopScanPrinters(callbackContext);
                    return true;
                case "connectScanner":
                    // Resetting here, and not inside connectScanner, lets the delayed 133 retries
                    // accumulate.
                    retryCount = 0;
                    if (args.length() < 1) {
                        callbackContext.error(ERROR_DEVICE_NOT_CONNECTED);
                        return true;
                    }
                    connectScanner(args.getJSONObject(0), callbackContext);
                    return true;
                case "autoStart":
                    autoConnect(callbackContext);
                    return true;
                case "connectPrinter":
                    connectPrinter(args.getJSONObject(0), callbackContext);

                    return true;
                case "disableNotificationService":
                    disableNotificationService(args.getString(0), callbackContext);
                    return true;
                case "disconnectScanner":
                    disconnectScanner(callbackContext);
                    return true;
                case "disconnectPrinter":
                    disconnectPrinter(callbackContext);
                    return true;
                case "print":
                    if (args.length() < 1) {
                        callbackContext.error(ERROR_DEVICE_NOT_CONNECTED);
                        return true;
                    }
                    return true;
                case "getPairedPrinters":
                    getPairedPrinters(callbackContext);
                    return true;
                case "getBluetoothStatus":
                    getBluetoothStatus(callbackContext);
                    return true;
                case "printLabelArray":
                    if (args.length() < 4) {
                        callbackContext.error("Missing labelSetting, labelArray, printTimes or bleType parameter");
                        return true;
                    }
                    return true;
                case "printExpressArray":
                    if (args.length() < 4) {
                        callbackContext.error("Missing expressArray, printTimes or bleType parameter");
                        return true;
                    }
                    return true;
                case "printTMSQRcodeArray":
                    if (args.length() < 4) {
                        callbackContext.error("Missing qrCodeSetting, qrCodeArray, printTimes or bleType parameter");
                        return true;
                    }

                    return true;
                case "innerPrint":
                    if (args.length() < 2) {
                        callbackContext.error("Missing print data or times parameter");
                        return true;
                    }
                    // A new InnerPrinter is built for each call. It reports its own result through
                    // callbackContext.
                    InnerPrinter innerPrinter = new InnerPrinter(cordova.getContext());
                    innerPrinter.print(args.getString(0), args.getString(1), callbackContext);
                    return true;
                case "printInstructions":
                    if (args.length() < 3) {
                        callbackContext.error("Missing print data, times or type parameter");
                        return true;
                    }
                    // Arguments: a JSON object wrapping the Base64 command data, a times count and
                    // the Bluetooth type that picks the BLE or classic path.
                    printInstructions(args.getJSONObject(0), args.getInt(1), args.getString(2), callbackContext);
                    return true;
                case "getDeviceServices": {
                    if (args.length() < 2) {
                        callbackContext.error("Missing device address or type parameter");
                        return true;
                    }
                    String deviceAddress = args.getString(0);
                    String deviceType = args.getString(1);
                    getDeviceServices(deviceAddress, deviceType, callbackContext);
                    return true;
                }
                case "getAllCharacteristics": {
                    if (args.length() < 2) {
                        callbackContext.error("Missing device address or type parameter");
                        return true;
                    }
                    String deviceAddress = args.getString(0);
                    String deviceType = args.getString(1);
                    getAllCharacteristics(deviceAddress, deviceType, callbackContext);
                    return true;
                }
                case "enableNotification": {
                    if (args.length() < 4) {
                        callbackContext.error("Missing required parameters");
                        return true;
                    }
                    String address = args.getString(0);
                    String deviceType = args.getString(1);
                    String serviceUuid = args.getString(2);
                    String characteristicUuid = args.getString(3);
                    enableNotification(address, deviceType, serviceUuid, characteristicUuid, callbackContext);
                    return true;
                }
                case "disableNotification": {
                    if (args.length() < 4) {
                        callbackContext.error("Missing required parameters");
                        return true;
                    }
                    String address = args.getString(0);
                    String deviceType = args.getString(1);
                    String serviceUuid = args.getString(2);
                    String characteristicUuid = args.getString(3);
                    disableNotification(address, deviceType, serviceUuid, characteristicUuid, callbackContext);
                    return true;
                }
                case "readDeviceSn": {
                    readDeviceSn(callbackContext);
                    return true;
                }
                case "readDeviceMac": {
                    readDeviceMac(callbackContext);
                    return true;
                }
                case "sendCmd":
                    sendCmd(args.getString(0), callbackContext);
                    return true;
                case "openCashDrawer": {
                    openCashDrawer(callbackContext);
                    return true;
                }
                default:
                    return false;
            }
        } catch (JSONException e) {
            callbackContext.error("Invalid parameters: " + e.getMessage());
            return true;
        }
    }

    /**
     * On BLE the command is written asynchronously, and BlePrinterIndicateCallback answers when it
     * sees the DEVICE_SERIAL reply. On classic the call is synchronous: it sends a five-byte
     * query, spins on available() for up to 5000 ms, then checks the six-byte header and returns
     * the rest as text. The classic path blocks the calling thread for the whole wait.
     */
    private void readDeviceSn(CallbackContext callbackContext) {
        if (currentBlePrinter != null) {
            currentReadOperation = ReadOperation.DEVICE_SERIAL;
            printerReadCallbackContext = callbackContext;
            // Empty payload; the pending callback and DEVICE_SERIAL operation set above decide how
            // the indicate callback treats the reply.
            writeBlePrinterCommand(new byte[]{});
        } else if(currentPrinter !=null){
            OutputStream outputStream = classicManager.getOutputStream();
            InputStream inputStream = classicManager.getInputStream();
            if (currentPrinter != null && null != outputStream) {
                try {
                    // Five-byte query. It matches readDeviceMac's query except for the last byte,
                    // which is 0x00 here and 0x01 there.
                    outputStream.write(0x1f);
                    outputStream.write(0x1b);
                    outputStream.write(0x1a);
                    outputStream.write(0x1d);
                    outputStream.write(0x00);
                    outputStream.flush();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    byte[] raw = null;
                    long startTime = System.currentTimeMillis();
                    int availableLength = 0;
                    // Busy-waits without sleeping. It exits at the first poll that reports any
                    // bytes, and exactly that many bytes are read below. After 5000 ms with
                    // nothing available the call fails.
                    while (availableLength == 0) {
                        availableLength = inputStream.available();
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - startTime > 5000) {
                            callbackContext.error("");
                            return;
                        }
                    }
                    raw = new byte[availableLength];
                    bufferedInputStream.read(raw);

                    //打印
                    byte[] cmdArr = new byte[6];
                    // A reply shorter than six bytes makes arraycopy throw, which the catch below
                    // turns into an error. For a 14-byte reply, bytes 0–5 form the header and
                    // bytes 6–13 are the serial.
                    System.arraycopy(raw, 0, cmdArr, 0, cmdArr.length);
                    String hexStr = bytesToHex(cmdArr);
                    // bytesToHex returns lower-case digits, so upper-casing is what lets the
                    // comparison match an upper-case constant.
                    if (Q6_SN_CHECK_BYTEHEX_STR.equals(hexStr.trim().toUpperCase())) {
                        byte[] snByte = new byte[availableLength - cmdArr.length];
                        System.arraycopy(raw, cmdArr.length, snByte, 0, snByte.length);
                        String sn = new String(snByte, "");
                        callbackContext.success(sn);
                    } else {
                        // A header mismatch is still reported through success, not error.
                        callbackContext.success("");
                    }
                } catch (Exception e) {
                    callbackContext.error("");
                }
            }
        }
    }

    // 启用通知服务接口
    private void enableNotificationService(String deviceType,String serviceUuid, String notifyUuid,
                                           CallbackContext callbackContext) {

        // Stores the caller's UUIDs on the device before subscribing.
        // handleDisableNotificationService later stops the same characteristic instead of
        // searching for one. With no current device of the requested kind, it fails at once.
        if(DEVICE_TYPE_SCANNER.equals(deviceType)){
            if (currentScanner!= null) {
                currentScanner.setNotificationServiceUuid(serviceUuid);
                currentScanner.setNotificationCharacteristicId(notifyUuid);
                enableNotificationServiceImpl(currentScanner,callbackContext);
            } else {
                callbackContext.error("");
            }
        }else{
            if (currentBlePrinter != null) {
                currentBlePrinter.setNotificationServiceUuid(serviceUuid);
                currentBlePrinter.setNotificationCharacteristicId(notifyUuid);
                enableNotificationServiceImpl(currentBlePrinter,callbackContext);
            } else {
                callbackContext.error("");
            }
        }
    }

    /**
     * Mirrors enableNotificationService: picks the current scanner or BLE printer by deviceType,
     * and fails when that slot is empty.
     */
    private void disableNotificationService(String deviceType,CallbackContext callbackContext) {
        if(DEVICE_TYPE_SCANNER.equals(deviceType)){
            if (currentScanner!= null) {
                disableNotificationServiceImpl(currentScanner,callbackContext);
            } else {
                callbackContext.error("");
            }
        }else{
            if (currentBlePrinter != null) {
                disableNotificationServiceImpl(currentBlePrinter,callbackContext);
            } else {
                callbackContext.error("");
            }
        }
    }


    /**
     * The callback is set to null before cancelling so results arriving during cancellation are
     * dropped. The same bleManager runs BLE printer scans, so this also stops a BLE printer scan
     * in progress.
     */
    private void stopScanScanners(CallbackContext callbackContext) {
        mScanScannerCallbackContext = null;
        if (bleManager != null) {
            bleManager.cancelScan();
        }
        callbackContext.success("扫码枪已停止扫描");
    }

    /**
     * Cancels both phases of a printer scan: the BLE scan on bleManager and the classic discovery
     * that follows it.
     */
    private void stopScanPrinters(CallbackContext callbackContext) {
        mScanPrinterCallbackContext = null;
        if (bleManager != null) {
            bleManager.cancelScan();
        }
        if (classicManager != null) {
            classicManager.cancelScan();
        }
        Log.e(TAG, "" + callbackContext);
        callbackContext.success("Printer scan stopped");
    }

    // 扫描扫码枪实现
    private void scanScanners(CallbackContext callbackContext) {
        // The callback is stored first so the permission and location steps can answer it later.
        // Each early failure sets it back to null. When Bluetooth is off, an enable is requested
        // but this call still fails, and the caller must scan again.
        this.mScanScannerCallbackContext = callbackContext;
        if (!bleManager.isSupportBle()) {
            callbackContext.error("Device not support BLE");
            mScanScannerCallbackContext = null;
            return;
        }
        if (!bleManager.isBlueEnable()) {
            bleManager.enableBluetooth();
            callbackContext.error("Bluetooth is not enabled");
            mScanScannerCallbackContext = null;
            return;
        }
        startScanCheckApplicationLocationPermission(DEVICE_TYPE_SCANNER);
    }

    /**
     * Same checks as scanScanners, also clearing isScanningPrinters on each early failure.
     */
    private void scanPrinters(CallbackContext callbackContext) {
        isScanningPrinters = true;
        this.mScanPrinterCallbackContext = callbackContext;
        if (!bleManager.isSupportBle()) {
            callbackContext.error("Device not support BLE");
            mScanPrinterCallbackContext = null;

            isScanningPrinters = false;
            return;
        }
        if (!bleManager.isBlueEnable()) {
            bleManager.enableBluetooth();
            callbackContext.error("Bluetooth is not enabled");
            mScanPrinterCallbackContext = null;
            isScanningPrinters = false;
            return;
        }
        startScanCheckApplicationLocationPermission(DEVICE_TYPE_PRINTER);
    }

    /**
     * isReconnect is set to false before anything else, so a pending auto reconnect skips its next
     * attempt while the user connects. A scanner that is already connected with the same MAC
     * succeeds at once without a payload. Otherwise any scan is cancelled and a connection starts.
     * Success is reported only after service discovery, with the caller's JSON as the result.
     */
    private void connectScanner(JSONObject deviceJson, CallbackContext callbackContext) {
        try {
            BleDevice device = bleManager.jsonToDevice(deviceJson);

            synchronized (scannerLock) {
                isReconnect=false;
                // 检查是否已经连接到同一设备
                if (currentScanner != null && currentScanner.getMac().equals(device.getMac())) {
                    callbackContext.success();
                    return;
                }
            }

            // 停止当前扫描
            bleManager.cancelScan();

            // 使用NativeBleManager的方式连接设备
            bleManager.connectDevice(true,device, new NativeBleManager.BleGattCallback() {
                @Override
                public void onConnectSuccess(BleDevice device) {
                    Log.d(TAG, "扫描器连接成功，等待服务发现: " + device.getMac());
                }

                // The scanner counts as connected only here. currentScanner is set under
                // scannerLock, the JSON is saved for auto reconnect, and a connected event is
                // fired.
                @Override
                public void onServicesDiscovered(BleDevice device, List<BluetoothGattService> services) {
                    Log.d(TAG, "扫描器服务发现完成: " + device.getMac());

                    synchronized (scannerLock) {
                        currentScanner = device;
                    }

                    retryCount = 0;

                    // 保存设备信息
                    saveDevice(SCANNER_KEY, deviceJson.toString());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, deviceJson);
                    callbackContext.sendPluginResult(result);
                    sendConnectStateEvent(DEVICE_TYPE_SCANNER,deviceJson,true);
                }

                // Timeout re-enables auto reconnect, so a saved scanner can be picked up again
                // later.
                @Override
                public void onConnectTimeout(BleDevice device) {
                    isReconnect=true;
                    Log.e(TAG, "扫描器连接超时: " + device.getMac());
                    callbackContext.error("扫描器连接超时");
                    sendConnectStateEvent(DEVICE_TYPE_SCANNER,deviceJson,false);
                }


                @Override
                public void onDisconnected(BleDevice device, int status, int newState) {
                    Log.e(TAG, "扫描器断开连接: " + device.getMac() + ", status: " + status + ", newState: " + newState);
                    
                    // 检查是否是GATT 133错误，如果是则进行重试
                    if (status == 133 && retryCount < 3) {
                        retryCount++;
                        Log.e(TAG, "" + retryCount + "/3): " + device.getMac());
                        
                        // 延迟重试，避免立即重连
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectScanner(deviceJson, callbackContext);
                            }
                        }, retryCount * 1000); // 1秒、2秒、3秒的递增延迟
                        
                    } else {
                        // 重置重试计数
                        retryCount = 0;
                        // After the retries run out, or for any other status, the call fails.
                        // handleCloseScanner acts only if currentScanner holds this MAC, and can
                        // start auto reconnect from there.
                        callbackContext.error("" + status + ")");
                        handleCloseScanner(device.getMac());
                        sendActionStateEvent("connectScanner", "手动连接扫码枪失败：status为：" + status + ",newState为：" + newState);
                    }
                }

                @Override
                public void onMtuChanged(int status) {
                    // 无需处理MTU变化
                }
            },10000);

        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("" + e.getMessage());
            isReconnect=true;
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("" + e.getMessage());
            isReconnect=true;
        }
    }


    /**
     * The "type" field defaults to classic. A BLE printer counts as connected only after
     * startBleNotificationService finds a write characteristic. A classic printer counts as
     * connected when its ConnectionCallback reports onConnected. In both branches, a printer that
     * is already connected with the same MAC succeeds at once.
     */
    private void connectPrinter(JSONObject deviceJson, CallbackContext callbackContext) {
        try {
            String deviceType = deviceJson.optString("type",BLUETOOTH_TYPE_CLASSIC);
            Log.e(TAG, ""+deviceJson.toString());
            if(BLUETOOTH_TYPE_BLE.equals(deviceType)){
                BleDevice device = bleManager.jsonToDevice(deviceJson);
                if (currentBlePrinter != null && device.getMac().equals(currentBlePrinter.getMac())) {
                    callbackContext.success();
                    return;
                }

                bleManager.connectDevice(device, new NativeBleManager.BleGattCallback() {
                    @Override
                    public void onConnectSuccess(BleDevice device) {
                    }

                    @Override
                    public void onServicesDiscovered(BleDevice device, List<BluetoothGattService> services) {
                        startBleNotificationService(device, callbackContext);

                    }

                    @Override
                    public void onConnectTimeout(BleDevice device) {
                        callbackContext.error("打印机连接超时");
                        sendConnectStateEvent(DEVICE_TYPE_PRINTER,deviceJson,false);
                    }

                    @Override
                    public void onDisconnected(BleDevice device, int status, int newState) {
                        // A pending disconnectPrinter call is answered here when
                        // disconnectPrinter's own disconnect call did not already answer it.
                        if(closePrinterCallbackContext!=null){
                            closePrinterCallbackContext.success("关闭连接成功");
                            closePrinterCallbackContext = null;
                        }
                        Log.e(TAG,"deviceInfo:"+device.toString());
                        // && binds tighter than ||, so this fires when the disconnected device is
                        // the current BLE printer, or whenever no classic printer is connected.
                        if (currentBlePrinter != null && currentBlePrinter.getMac().equals(device.getMac()) || currentPrinter==null) {// 断开后端返回回去
                            callbackContext.error("");
                            currentBlePrinter = null;
                            sendConnectStateEvent(DEVICE_TYPE_PRINTER,deviceJson,false);
                        }
                        sendActionStateEvent("connectPrinter", "" + status + ",newState为：" + newState);
                    }

                    @Override
                    public void onMtuChanged(int i) {
                        // An ATT write carries MTU minus 3 header bytes, so a negotiated MTU of
                        // 185 gives 182-byte packets in sendBleBuffer. maxMtu is static, so the
                        // value carries over to later printers.
                        maxMtu = i - 3;
                    }
                });
            }else{
                // The classic path has no service discovery. currentPrinter is set in onConnected,
                // and a disconnect only fires an event, because the ACL receiver does the
                // clearing.
                ClassicDevice device = classicManager.jsonToDevice(deviceJson);
                if (currentPrinter != null && currentPrinter.getMac().equals(device.getMac())) {
                    callbackContext.success();
                    return;
                }
                classicManager.connectDevice(device, new ClassicBluetoothManager.ConnectionCallback() {
                    @Override
                    public void onConnected(ClassicDevice device) {
                        currentPrinter = device;
                        sendConnectStateEvent(DEVICE_TYPE_PRINTER,deviceJson,true);
                        callbackContext.success("打印机连接成功");
                    }

                    @Override
                    public void onConnectionFailed(String error) {
                        currentPrinter = null;
                        callbackContext.error("");
                    }

                    @Override
                    public void onDisconnected(ClassicDevice device) {
                        sendConnectStateEvent(DEVICE_TYPE_PRINTER,deviceJson,false);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("");
        }
    }


    /**
     * Expects {"object": {"cmdContent": base64}}. The command data is decoded with Base64.DEFAULT,
     * which accepts line breaks. It is then sent in one call: chunked over BLE, or as one classic
     * write. Invalid Base64 throws IllegalArgumentException, which the catch reports as a print
     * error.
     */
    private void printInstructions(JSONObject object, int times, String type, CallbackContext callbackContext) {
        try {
            if(currentBlePrinter == null && currentPrinter == null){
                callbackContext.error("");
                return;
            }

            if (object == null || !object.has("object")) {
                callbackContext.error("");
                return;
            }
            object = object.getJSONObject("object");
            String cmdContent = object.getString("cmdContent");
            // 直接使用Base64解码，因为我们知道数据是Base64格式
            byte[] buffer = Base64.decode(cmdContent, Base64.DEFAULT);
            // sendBleBuffer blocks this thread for up to 2 s per packet while it waits for write
            // callbacks.
            boolean sent;
            if(type !=null && BLUETOOTH_TYPE_BLE.equals(type)){
                sent = sendBleBuffer(buffer);
            }else{
                sent = classicManager.writeData(buffer);
            }
            if (!sent) {
                callbackContext.error("打印过程中出现错误");
                return;
            }
            callbackContext.success("打印数据发送成功");
        } catch (Exception e) {
            Log.e(TAG, "printInstructions error:", e);
            callbackContext.error("打印过程中出现错误");
        }
    }

    /**
     * Reads currentScanner under the lock once and works on that snapshot. Storing
     * closeScannerCallbackContext and clearing isReconnect mark the disconnect as one the user
     * asked for, so the close path clears the saved scanner instead of reconnecting.
     */
    private void disconnectScanner(CallbackContext callbackContext) {
        BleDevice tmpCurrentScanner;
        synchronized (scannerLock) {
            tmpCurrentScanner = currentScanner;
        }

        if (tmpCurrentScanner != null) {
            closeScannerCallbackContext = callbackContext;
            isReconnect=false;

            // Notifications are stopped before the link goes down. After the disconnect the GATT
            // connection and its descriptors are no longer reachable.
            Log.d(TAG, "开始断开扫码枪: " + tmpCurrentScanner.getMac());

            // 先禁用通知服务
            handleDisableNotificationService(tmpCurrentScanner);

            //主动断开蓝牙连接
            boolean result = bleManager.disconnect(tmpCurrentScanner);

            // When the disconnect request is not sent, the state is cleared at once instead of
            // waiting for a callback.
            if (result) {
                Log.d(TAG, "断开指令发送成功: " + tmpCurrentScanner.getMac());
            } else {
                Log.w(TAG, "断开指令发送失败，直接清理连接: " + tmpCurrentScanner.getMac());
                // 如果断开指令发送失败，直接清理连接状态
                handleCloseScanner(tmpCurrentScanner.getMac());
            }

            // 添加备用超时机制，防止disconnect回调延迟
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fallback 1000 ms later in case no disconnect callback arrived.
                    // handleCloseScanner runs again only when the same scanner is still current,
                    // because it compares MACs, so running it twice does no harm. A link that
                    // still reports connected gets a second disconnect and a final cleanup 500 ms
                    // later.
                    BleDevice checkDevice;
                    synchronized (scannerLock) {
                        checkDevice = currentScanner;
                    }

                    if (checkDevice != null && checkDevice.getMac().equals(tmpCurrentScanner.getMac())) {
                        // 检查设备是否真的断开了
                        boolean isStillConnected = bleManager.isConnected(checkDevice);
                        Log.d(TAG, isStillConnected + " for " + tmpCurrentScanner.getMac());

                        if (!isStillConnected) {
                            Log.d(TAG, "确认扫码枪已断开，清理连接状态");
                            handleCloseScanner(tmpCurrentScanner.getMac());
                        } else {
                            Log.w(TAG, "扫码枪仍显示为连接状态，强制断开");
                            bleManager.disconnect(checkDevice);
                            // 再次尝试清理
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleCloseScanner(tmpCurrentScanner.getMac());
                                }
                            }, 500);
                        }
                    }
                }
            }, 1000);

        } else {
            Log.d(TAG, "没有连接的扫码枪需要断开");
            // With nothing to disconnect, auto reconnect stays enabled and the call succeeds.
            isReconnect=true;
            callbackContext.success("No scanner connected");
        }
    }

    /**
     * The BLE path answers at once when the disconnect call returns true. It leaves
     * currentBlePrinter set until the onDisconnected callback or the ACL receiver clears it. The
     * classic path answers only when the ACL receiver sees the printer drop. A BLE disconnect that
     * returns false leaves the callback pending for those same paths.
     */
    private void disconnectPrinter(CallbackContext callbackContext) {
        closePrinterCallbackContext=callbackContext;
        if (currentBlePrinter != null) {
            boolean result = bleManager.disconnect(currentBlePrinter);

            if(result){
                sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBleDeviceJson(currentBlePrinter, DEVICE_TYPE_PRINTER),false);
                closePrinterCallbackContext.success("打印机已关闭");
                closePrinterCallbackContext=null;
            }
        } else if(currentPrinter!=null){
            classicManager.disconnectDevice();
        }else {
            closePrinterCallbackContext = null;
            callbackContext.success("No printer connected");
        }
    }

    /**
     * 获取设备服务列表
     */
    private void getDeviceServices(String address, String type, CallbackContext callbackContext) {
        // Lists the GATT services of a connected scanner or BLE printer. "handle" is the 1-based
        // position in the list, not a GATT attribute handle: three services give handles 1, 2 and
        // 3. "type" is the service type integer, where 0 is primary and 1 is secondary.
        if (bleManager == null) {
            callbackContext.error("BLE manager not initialized");
            return;
        }

        BleDevice device = getConnectedDevice(address, type);
        if (device == null) {
            callbackContext.error("Device not connected");
            return;
        }

        // 获取设备服务
        List<BluetoothGattService> services = bleManager.getBluetoothGattServices(device);
        if (services == null) {
            callbackContext.error("Failed to get services");
            return;
        }

        // 转换为JSON数组
        JSONArray servicesArray = new JSONArray();
        // A service that fails to convert is logged and skipped, so the numbering continues
        // without a gap in the array.
        int handle = 1;
        for (BluetoothGattService service : services) {
            JSONObject serviceObj = new JSONObject();
            try {
                serviceObj.put("handle", handle++);
                serviceObj.put("uuid", service.getUuid().toString());
                serviceObj.put("type", service.getType());
                servicesArray.put(serviceObj);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error", e);
            }
        }

        callbackContext.success(servicesArray);
    }

    /**
     * 获取设备所有服务下的特征值
     */
    private void getAllCharacteristics(String address, String type, CallbackContext callbackContext) {
        // Flattens the characteristics of all services into one array. The handle counter runs
        // across services, so two characteristics in the first service and three in the second
        // give handles 1 to 5. properties, permissions and writeType are the raw Android bit
        // fields.
        if (bleManager == null) {
            callbackContext.error("BLE manager not initialized");
            return;
        }

        try {
            BleDevice device = getConnectedDevice(address, type);
            if (device == null) {
                callbackContext.error("");
                return;
            }

            // 获取所有服务
            List<BluetoothGattService> services = bleManager.getBluetoothGattServices(device);
            if (services == null) {
                callbackContext.error("Failed to get services");
                return;
            }

            // 转换为JSON数组
            JSONArray charArray = new JSONArray();
            int handle = 1;

            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    JSONObject charObj = new JSONObject();
                    charObj.put("handle", handle++);
                    charObj.put("uuid", characteristic.getUuid().toString());
                    charObj.put("properties", characteristic.getProperties());
                    charObj.put("permissions", characteristic.getPermissions());
                    charObj.put("writeType", characteristic.getWriteType());
                    charArray.put(charObj);
                }
            }

            callbackContext.success(charArray);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getMessage());
        }
    }

    /**
     * 启用通知
     */
    private void enableNotification(String address, String type, String serviceUuid, String characteristicUuid, CallbackContext callbackContext) {
        // getConnectedDevice requires the address to equal the current device's MAC exactly.
        // Round-tripping through UUID.fromString checks the format and lower-cases the text before
        // it reaches the manager. Only a setup failure is reported to the caller.
        BleDevice device = getConnectedDevice(address, type);
        if (device == null) {
            callbackContext.error("Device not connected");
            return;
        }

        // 使用 NativeBleManager 的 notify 方法
        UUID service = UUID.fromString(serviceUuid);
        UUID characteristic = UUID.fromString(characteristicUuid);

        bleManager.notify(device, service.toString(), characteristic.toString(),
                new NativeBleManager.BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess(String address, String serviceUuid, String characteristicUuid) {

                    }

                    @Override
                    public void onNotifyFailure(String address, String serviceUuid, String characteristicUuid, BleException error) {
                        callbackContext.error("Failed to setup notification: " + error.getMessage());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                    }

                }
        );
    }

    /**
     * 禁用通知
     */
    private void disableNotification(String address, String type, String serviceUuid, String characteristicUuid,
                                     CallbackContext callbackContext) {
        // 1. 验证设备连接状态
        BleDevice device = getConnectedDevice(address, type);
        // Same device lookup and UUID normalisation as enableNotification. The result follows the
        // boolean from stopNotify.
        if (device == null) {
            callbackContext.error("Device not connected");
            return;
        }

        // 2. 禁用通知
        UUID service = UUID.fromString(serviceUuid);
        UUID characteristic = UUID.fromString(characteristicUuid);
        if (bleManager.stopNotify(device, service.toString(), characteristic.toString())) {
            callbackContext.success("Notification disabled");
        } else {
            callbackContext.error("Notification disabled failed");
        }
    }

    //注册蓝牙状态监听广播
    private void registerBluetoothStatusReceiver() {
        // The null check makes registration happen once. The receiver reports adapter on and off
        // to the page and clears live connections when the adapter turns off.
        if (bluetoothStatusReceiver == null) {
            bluetoothStatusReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            cordova.getActivity().registerReceiver(bluetoothStatusReceiver, filter);

        }
    }

    /**
     * 扫描设备广播注册
     */
    private void registerBluetoothReceiver() {
        // One receiver handles classic discovery results, bond changes and ACL disconnects. Only
        // ACTION_FOUND and ACTION_ACL_DISCONNECTED are acted on.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            cordova.getActivity().registerReceiver(bluetoothReceiver, filter);
        }
    }

    private void unregisterBluetoothReceiver() {
        // The field is set to null only after unregistering succeeds, so a failed attempt can be
        // retried.
        if (bluetoothReceiver != null) {
            try {
                cordova.getActivity().unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering scan bluetooth receiver", e);
            }
        }
    }

    private void unregisterBluetoothStatusReceiver() {
        // Same pattern as unregisterBluetoothReceiver, for the adapter state receiver.
        if (bluetoothStatusReceiver != null) {
            try {
                cordova.getActivity().unregisterReceiver(bluetoothStatusReceiver);
                bluetoothStatusReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering scan bluetooth receiver", e);
            }
        }
    }


    //发送蓝牙开关连接事件
    private void sendBluetoothStateEvent(String state) {
        // Called from BluetoothStateReceiver.onReceive, which runs on the main thread, so loadUrl
        // is called directly instead of posted.
        try {
            JSONObject data = new JSONObject();
            data.put("state", state);
            String jsEvent = String.format("cordova.fireDocumentEvent('bluetoothStateChange',%s)", data.toString());
            webView.loadUrl("javascript:" + jsEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //通知状态事件通知
    private void sendNotificationStateEvent(boolean status, String address, String serviceUuid, String characteristicUuid, String error) {
        // WebView calls must run on the UI thread, and callers here include BLE callbacks. The
        // JSON is built first, and only the loadUrl is posted.
        try {
            JSONObject data = new JSONObject();
            data.put("status", status);
            data.put("address", address);
            data.put("error", error);
            data.put("serviceUuid", serviceUuid);
            data.put("characteristicUuid", characteristicUuid);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsEvent = String.format("cordova.fireDocumentEvent('notificationStateChange',%s)", data.toString());
                    Log.e(TAG, "jsEvent:" + jsEvent);
                    webView.loadUrl("javascript:" + jsEvent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same 'notificationStateChange' event name as sendNotificationStateEvent. Listeners
     * tell the two apart by the fields: action and result here, status and UUIDs there.
     */
    private void sendActionStateEvent(String action, String result) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", action);
            data.put("result", result);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsEvent = String.format("cordova.fireDocumentEvent('notificationStateChange',%s)", data.toString());
                    Log.e(TAG, "jsEvent:" + jsEvent);
                    webView.loadUrl("javascript:" + jsEvent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized keeps events from concurrent callbacks from interleaving while their JSON is
     * built and posted. The order of delivery then follows the order of the UI-thread queue.
     */
    private synchronized void sendConnectStateEvent(String deviceType, JSONObject device,boolean isConnected) {
        try {
            final JSONObject data = new JSONObject();
            data.put("deviceType", deviceType);
            data.put("isConnected", isConnected);
            data.put("device", device);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String jsEvent = String.format("cordova.fireDocumentEvent('connectStateChange',%s)", data.toString());
                    Log.e(TAG, "jsEvent:" + jsEvent);
                    webView.loadUrl("javascript:" + jsEvent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the closed MAC is the current scanner's. That makes repeated calls from the
     * ACL receiver, the disconnect fallback and failed connects harmless after the first. It runs
     * handleScannerCloseResult while holding scannerLock.
     */
    private void handleCloseScanner(String macAddress) {
        synchronized (scannerLock) {
            if (currentScanner != null && currentScanner.getMac().equals(macAddress)) {
                handleScannerCloseResult(macAddress);
            }
        }
    }

    /**
     * Fires a disconnected event. A pending disconnectScanner call means the user asked for it, so
     * the saved scanner is removed and auto reconnect stays off. Otherwise notifications are
     * stopped and auto reconnect starts from the saved entry.
     */
    private void handleScannerCloseResult(String closedMacAddress) {
        sendConnectStateEvent(DEVICE_TYPE_SCANNER, getBleDeviceJson(currentScanner, DEVICE_TYPE_SCANNER), false);
        if (closeScannerCallbackContext != null) {
            currentScanner = null;
            closeScannerCallbackContext.success("扫码枪关闭成功");
            isReconnect=false;
            closeScannerCallbackContext = null;
            cleanSaveDevice(SCANNER_KEY);
        } else {
            // handleDisableNotificationService runs before currentScanner is set to null, because
            // it needs the device for the stop call.
            handleDisableNotificationService(currentScanner);
            currentScanner = null;
            isReconnect=true;
            autoConnectImpl();
        }
    }

    /**
     * JSON shape shared by scan results, events and getPairedPrinters: name, address, type,
     * deviceType, plus an extra key that also holds the MAC. The JSON methods return a partly
     * filled object if a put throws.
     */
    private JSONObject getBleDeviceJson(BleDevice device, String deviceType) {
        JSONObject deviceJson = null;
        try {
            deviceJson = new JSONObject();
            deviceJson.put("name", device.getName());
            deviceJson.put("address", device.getMac());
            deviceJson.put("type", BLUETOOTH_TYPE_BLE);
            deviceJson.put("deviceType", deviceType);
            deviceJson.put("", device.getMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceJson;
    }

    /**
     * Same shape for a raw BluetoothDevice from classic discovery, always typed classic printer.
     */
    private JSONObject getBluetoothDeviceJsonNoType(BluetoothDevice device) {
         JSONObject deviceJson = null;
        try {
            deviceJson = new JSONObject();
            deviceJson.put("name", device.getName());
            deviceJson.put("address", device.getAddress());
            deviceJson.put("type", BLUETOOTH_TYPE_CLASSIC);
            deviceJson.put("deviceType", DEVICE_TYPE_PRINTER);
            deviceJson.put("", device.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceJson;
    }

    /**
     * Same shape for the connected classic printer, used in disconnect events.
     */
    private JSONObject getBluetoothDeviceJson(ClassicDevice device) {
        JSONObject deviceJson = null;
        try {
            deviceJson = new JSONObject();
            deviceJson.put("name", device.getName());
            deviceJson.put("address", device.getMac());

            deviceJson.put("type", BLUETOOTH_TYPE_CLASSIC);
            deviceJson.put("deviceType", DEVICE_TYPE_PRINTER);
            deviceJson.put("", device.getMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceJson;
    }


   /**
    * Splits data into packets of maxMtu bytes and writes them one at a time. Each write waits on a
    * latch for its callback for up to 2 s. With maxMtu 20 and 45 bytes, the packets are bytes
    * 0–19, 20–39 and a 5-byte tail. With exactly 40 bytes the loop sends one packet and the tail
    * sends the second. Empty data sends nothing and returns true.
    */
   boolean sendBleBuffer(byte[] data) {
        if (currentBlePrinter == null) {
            Log.e(TAG, "当前没有连接的蓝牙打印机");
            return false;
        }
        bleWriteFailed = false;

        byte[] packet = new byte[maxMtu];
        int offset = 0;

        // Strictly greater than, so a final chunk of exactly maxMtu bytes goes through the tail
        // branch below, with its own array.
        while (data.length - offset > maxMtu) {
            System.arraycopy(data, offset, packet, 0, maxMtu);
            CountDownLatch latch = new CountDownLatch(1);
            sendPacket(packet,  latch);

            try {
                // A timeout is only logged, and sending goes on with the next packet. Only write
                // failures that are reported change the result.
                if (!latch.await(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "数据包发送超时");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            offset += maxMtu;
        }

        int remaining = data.length - offset;
        if (remaining > 0) {
            byte[] last = new byte[remaining];
            System.arraycopy(data, offset, last, 0, remaining);
            CountDownLatch latch = new CountDownLatch(1);
            sendPacket(last, latch);
            try {
                if (!latch.await(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "最后一个数据包发送超时");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // True unless some packet's write callback reported failure during this call.
        return !bleWriteFailed;
    }

   /**
     * 发送单个数据包的封装方法
     */
    private void sendPacket(byte[] packet,  CountDownLatch latch) {
        // Needs printerWriteCharacteristic from startBleNotificationService. The latch is released
        // on success or failure, so sendBleBuffer never waits past its 2 s timeout per packet.
        bleManager.write(currentBlePrinter, printerWriteCharacteristic.getService().getUuid().toString(),
                printerWriteCharacteristic.getUuid().toString(), packet, new NativeBleManager.BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {


                        try {
                            // The 6 ms pause before releasing the latch spaces consecutive packet
                            // writes.
                            Thread.sleep(6);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        bleWriteFailed = true;
                        latch.countDown();
                    }
                });
    }


    /**
     * Reports the boolean from handleDisableNotificationService to the caller.
     */
    private void disableNotificationServiceImpl(BleDevice device, CallbackContext callbackContext) {
        if (handleDisableNotificationService(device)) {
            callbackContext.success("");
        } else {
            callbackContext.error("");
        }

    }

    /**
     * With stored UUIDs from enableNotificationService, it stops exactly that characteristic.
     * Otherwise it searches the services by MAC and stops the first characteristic that has both
     * the NOTIFY and INDICATE bits. It returns false when nothing was stopped. An exception during
     * the search, for example a null service list, is swallowed and returns false.
     */
    private boolean handleDisableNotificationService(BleDevice device) {
        boolean success = false;
        if (!TextUtils.isEmpty(device.getNotificationServiceUuid()) && !TextUtils.isEmpty(device.getNotificationCharacteristicId())) {
            UUID service = UUID.fromString(device.getNotificationServiceUuid());
            UUID characteristic = UUID.fromString(device.getNotificationCharacteristicId());
            success = bleManager.stopNotify(device, service.toString(), characteristic.toString());
        } else {
            try {
                List<BluetoothGattService> services = bleManager.getBluetoothGattServices(device.getMac());
                boolean needNotify = false;
                for (BluetoothGattService service : services) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                                (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            needNotify = true;
                            success = bleManager.stopNotify(device.getMac(), service.getUuid().toString(), characteristic.getUuid().toString());
                            break;
                        }
                    }
                    if (needNotify) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    /**
     * Builds one list of printer candidates. BLE printers connected this session come first, then
     * the system bonded devices that have a name. Bonded classic and unknown-type devices are
     * typed classic, and LE-only devices are typed BLE. A dual-mode device is skipped when its
     * address is already listed from the BLE list, and is typed classic otherwise. An enable is
     * requested when Bluetooth is off, but the list is read at once.
     */
    @SuppressLint("MissingPermission")
    private void getPairedPrinters(CallbackContext callbackContext) {

        if (!classicManager.isBluetoothSupported()) {
            callbackContext.error("Bluetooth not supported");
            return;
        }
        if (!classicManager.isBluetoothEnabled()) {
            classicManager.enableBluetooth();
        }

        Set<BluetoothDevice>  deviceSet = classicManager.getPairedDevices();

        JSONArray devices = new JSONArray();
        try {
            List<String> addressList=new ArrayList<>();
            for (BleDevice device : blePairedPrinterDeviceList) {
                JSONObject deviceData = new JSONObject();
                deviceData.put("name", device.getName());
                deviceData.put("", device.getMac());
                deviceData.put("address", device.getMac());
                deviceData.put("type", BLUETOOTH_TYPE_BLE);
                deviceData.put("deviceType", DEVICE_TYPE_PRINTER);
                devices.put(deviceData);
                addressList.add(device.getMac());
            }

            for(BluetoothDevice device:deviceSet){
                if (device.getName() != null) {
                    JSONObject deviceData = new JSONObject();
                    deviceData.put("", device.getAddress());
                    deviceData.put("address", device.getAddress());
                    // 按设备类型分别处理经典蓝牙、双模和BLE设备
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                        deviceData.put("name", device.getName());
                        deviceData.put("type", BLUETOOTH_TYPE_CLASSIC);
                        deviceData.put("deviceType", DEVICE_TYPE_PRINTER);
                        devices.put(deviceData);
                    } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        if(!addressList.contains(device.getAddress())) {
                            deviceData.put("name", device.getName());
                            deviceData.put("type", BLUETOOTH_TYPE_CLASSIC);
                            deviceData.put("deviceType", DEVICE_TYPE_PRINTER);
                            devices.put(deviceData);
                        }
                    } else {
                        // BLE设备
                        deviceData.put("name", device.getName());
                        deviceData.put("type", BLUETOOTH_TYPE_BLE);
                        deviceData.put("deviceType", DEVICE_TYPE_PRINTER);
                        devices.put(deviceData);
                    }

                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }

        callbackContext.success(devices);
    }

    private void getBluetoothStatus( CallbackContext callbackContext) {
       // Reports "open" or "close" from the adapter's current enabled state.
       String bluetoothStatus=classicManager.isBluetoothEnabled()?"open":"close";
       callbackContext.success(bluetoothStatus);
    }


    /**
     * Only for BLE printers. Spaces are stripped before parsing, so "1B 40" becomes bytes 0x1B
     * 0x40. The reply comes back as a hex string through BlePrinterIndicateCallback, which treats
     * the next incoming data as the SEND_CMD reply.
     */
    private void sendCmd(String cmdHex, CallbackContext callbackContext) {
        if (currentBlePrinter != null) {
            printerReadCallbackContext = callbackContext;
            currentReadOperation = ReadOperation.SEND_CMD;
            cmdHex = cmdHex.replace(" ", "");
            byte[] sendBuffer = hexToBytes(cmdHex);
            writeBlePrinterCommand(sendBuffer);
        } else {
            callbackContext.error("");
        }
    }

    /**
     * Same two paths as readDeviceSn. The BLE path sets DEVICE_SERIAL, so its reply is parsed
     * exactly like a serial reply. The classic query differs only in its last byte, and its header
     * is checked against Q6_MAC_CHECK_BYTEHEX_STR.
     */
    private void readDeviceMac(CallbackContext callbackContext) {
        if (currentBlePrinter != null) {
            currentReadOperation = ReadOperation.DEVICE_SERIAL;
            printerReadCallbackContext = callbackContext;
            writeBlePrinterCommand(new byte[]{});
        }else if(currentPrinter !=null){
            try {
                OutputStream outputStream = classicManager.getOutputStream();
                InputStream inputStream = classicManager.getInputStream();
                if (currentPrinter != null && null != outputStream) {
                    outputStream.write(0x1f);
                    outputStream.write(0x1b);
                    outputStream.write(0x1a);
                    outputStream.write(0x1d);
                    outputStream.write(0x01);
                    outputStream.flush();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    byte[] raw = null;
                    long startTime = System.currentTimeMillis();
                    int availableLength = 0;
                    while (availableLength == 0) {
                        availableLength = inputStream.available();
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - startTime > 5000) {
                            callbackContext.error("");
                            return;
                        }
                    }
                    raw = new byte[availableLength];
                    bufferedInputStream.read(raw);
                    //打印
                    byte[] cmdArr = new byte[6];
                    System.arraycopy(raw, 0, cmdArr, 0, cmdArr.length);
                    String hexStr = bytesToHex(cmdArr);
                    if (Q6_MAC_CHECK_BYTEHEX_STR.equals(hexStr.trim().toUpperCase())) {
                        byte[] snByte = new byte[availableLength - cmdArr.length];
                        System.arraycopy(raw, cmdArr.length, snByte, 0, snByte.length);
                        String sn = new String(snByte, "");
                        callbackContext.success(sn);
                    } else {
                        callbackContext.success("");
                    }
                }
            } catch (Exception e) {
                callbackContext.error("");
            }
        }
    }

    /**
     * Entry point from JavaScript. It fails only when no scanner is saved. It reports an error
     * when Bluetooth is off, but still calls autoConnectImpl, which then returns because of its
     * own Bluetooth check. On success no result is sent here; progress is reported through events.
     */
    private void autoConnect(  CallbackContext callbackContext) {
        String savedDeviceJson = getSavedDevice(SCANNER_KEY);
        if (savedDeviceJson == null || savedDeviceJson.isEmpty()) {
            if (callbackContext != null) {
                callbackContext.error("初始化自动连接失败");
            }
          return;
        }

        if (!bleManager.isBlueEnable()) {
            callbackContext.error("蓝牙已经关闭");
        }
        autoConnectImpl();
    }
    /**
     * Shared re-entry point for every delayed retry. It silently does nothing when reconnect is
     * disabled, no scanner is saved or Bluetooth is off. Each later failure in the chain schedules
     * this method again, so the loop lasts until one of those conditions holds or a connection
     * succeeds.
     */
    private void autoConnectImpl() {
        Log.e(TAG, "是否自动重连：" + isReconnect);
        if (!isReconnect) {
            return;
        }
        String savedDeviceJson = getSavedDevice(SCANNER_KEY);
        if (savedDeviceJson == null || savedDeviceJson.isEmpty()) {
            return;
        }
        if (!bleManager.isBlueEnable()) {
            return;
        }

        try {
            // The saved JSON is parsed fresh on each pass, so a scanner saved by a later manual
            // connect becomes the target.
            JSONObject deviceJson = new JSONObject(savedDeviceJson);
            BleDevice tempDevice = bleManager.jsonToDevice(deviceJson);

            Log.e(TAG, "开始自动重连：,设备为:" + savedDeviceJson);
            sendActionStateEvent("autoScan", "自动连接开始扫描");
            handleAutoConnectAndRetry(savedDeviceJson, deviceJson, tempDevice);

        } catch (Exception e) {
            Log.e(TAG, "Auto connect interrupted", e);
         }
    }

    /**
     * Returns when the saved scanner is already connected. Otherwise it scans on autoBleManager
     * with the saved MAC passed to scanDevices, and connects to the device that scan reports.
     * Rescans are scheduled after 5 s if the scan fails to start, after 15 s if nothing is found,
     * after 5 s on a connect timeout, and after 10 s on final failure.
     */
    private void handleAutoConnectAndRetry(String lastSavedDevice, JSONObject deviceJson, BleDevice tempDevice) {


        synchronized (scannerLock) {
            if (currentScanner != null && currentScanner.getMac().equals(tempDevice.getMac())) {
                Log.e(TAG, "无需自动重连，设备已连接：" + tempDevice.getMac());
                return;
            }
        }

        NativeBleManager.BleScanCallback scanCallback = new NativeBleManager.BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // A scan that fails to start is retried from the top after 5000 ms.
                if (!success) {
                    Log.e(TAG, "自动扫描启动失败");
                    // 失败后延迟5秒重试
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoConnectImpl();
                        }
                    }, 5000);
                } else {
                    Log.d(TAG, "自动扫描已启动，目标设备: " + tempDevice.getMac());
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                synchronized (scannerLock) {
                    // The saved entry is read again because a disconnect the user asked for may
                    // have removed it since the scan began. In that case the device is ignored.
                    String savedDevice = getSavedDevice(SCANNER_KEY);
                    if (savedDevice == null || savedDevice.isEmpty()) {
                        return;
                    }
                }


                    Log.e(TAG, "扫描到目标设备，开始自动重连：" + device.getMac());
                    // The scan is stopped before connecting, and the device the scan reported is
                    // the one connected, not the parsed tempDevice.
                    autoBleManager.cancelScan();
                    retryConnect(device, deviceJson);

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // A non-empty result only fires an event. Any later rescan then depends on the
                // connection callbacks in retryConnect.
                if (scanResultList.size() > 0) {
                    sendActionStateEvent("autoScan", "自动扫描完成，找到" + scanResultList.size() + "");
                } else {
                    sendActionStateEvent("autoScan", "自动扫描完成，未找到目标设备");
                    // 扫描完成但未找到目标设备，延迟15秒后重新开始扫描
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoConnectImpl();
                        }
                    }, 15000);
                }
            }

            // Checks isReconnect on every attempt, including delayed ones. A manual connect or a
            // disconnect the user asked for in the meantime stops the chain here.
            private void retryConnect(BleDevice finalTempDevice, JSONObject finalDeviceJson) {
                // 检查是否允许重连
                if (!isReconnect) {
                    Log.d(TAG, "自动重连已禁用，跳过重连");
                    return;
                }
                
                bleManager.connectDevice(true, finalTempDevice, new NativeBleManager.BleGattCallback() {
                    @Override
                    public void onConnectSuccess(BleDevice device) {
                        Log.d(TAG, "自动重连成功，等待服务发现: " + device.getMac());
                    }

                    @Override
                    public void onServicesDiscovered(BleDevice device, List<BluetoothGattService> services) {
                        Log.d(TAG, "自动重连服务发现完成: " + device.getMac());

                        synchronized (scannerLock) {
                            currentScanner = device;
                        }
                        // Success resets the 133 retry budget and saves the JSON again.
                        autoRetryCount = 0;

                        saveDevice(SCANNER_KEY, finalDeviceJson.toString());
                        sendConnectStateEvent(DEVICE_TYPE_SCANNER,finalDeviceJson,true);
                        sendActionStateEvent("autoConnect", "自动重连成功");
                    }

                    @Override
                    public void onConnectTimeout(BleDevice device) {
                        // No retry with the same device after a timeout; the whole scan starts
                        // again 5000 ms later.
                        Log.e(TAG, "自动重连超时: " + device.getMac());
                        // 连接超时后延迟5秒重新开始扫描
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autoConnectImpl();
                            }
                        }, 5000);
                    }

                    @Override
                    public void onDisconnected(BleDevice device, int status, int newState) {
                        Log.e(TAG, "自动重连设备断开: " + device.getMac() + ", status: " + status);

                        // 检查是否是GATT 133错误，如果是则进行重试
                        if (status == 133 && autoRetryCount < 2) {
                            // Status 133 retries with delays of autoRetryCount × 2000 ms: count 1
                            // waits 2000 ms and count 2 waits 4000 ms. At 2 the next 133 takes the
                            // failure branch. The same handling also applies when an established
                            // auto-connected scanner drops later.
                            autoRetryCount++;
                            Log.e(TAG, "自动重连重试 (" + autoRetryCount + "/2): " + device.getMac());

                            // 延迟重试，避免立即重连
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryConnect(finalTempDevice, finalDeviceJson);
                                }
                            }, autoRetryCount * 2000); // 2秒、4秒的递增延迟

                        } else {
                            // 重置重试计数
                            autoRetryCount = 0;
                            // Clears the scanner when it is current. Through
                            // handleScannerCloseResult this can start its own autoConnectImpl, in
                            // addition to the 10000 ms rescan scheduled below.
                            handleCloseScanner(device.getMac());
                            sendActionStateEvent("autoConnect", "自动连接失败，将重新扫描：status=" + status);
                            // 自动连接失败后，延迟10秒重新开始扫描
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    autoConnectImpl();
                                }
                            }, 10000);
                        }
                    }

                    @Override
                    public void onMtuChanged(int status) {
                        // 无需处理MTU变化
                    }
                },10000);

            }

        };

        // 开始扫描，持续10秒
        autoBleManager.scanDevices(scanCallback, 10000L, tempDevice.getMac());
    }

    /**
     * The binding and the remote call run on the Cordova thread pool, not the WebView thread. Any
     * exception that escapes is reported as an error.
     */
    private void openCashDrawer(CallbackContext callbackContext) {
        // 在子线程中执行，避免阻塞主线程
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    openCashDrawerViaAidl(callbackContext);
                } catch (Exception e) {
                    Log.e(TAG, "打开钱箱时发生错误", e);
                    callbackContext.error("打开钱箱时发生错误: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 通过AIDL服务打开钱箱
     */
    private void openCashDrawerViaAidl(CallbackContext callbackContext) {
        // Binds the service. Once connected it calls openDrawer with an ICallback and unbinds
        // right after the call is made. The result reaches JavaScript through whichever ICallback
        // method the service invokes.
        try {
            Intent intent = new Intent();
            intent.setPackage("");
            intent.setAction("");
            
            Context context = cordova.getActivity().getApplicationContext();
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    try {
                        IWoyouService woyouService = IWoyouService.Stub.asInterface(iBinder);
                        
                        // onRunResult answers with success or error, and onReturnString also
                        // answers with success. onPrintResult is ignored.
                        woyouService.openDrawer(new ICallback.Stub() {
                            @Override
                            public void onRunResult(final boolean isSuccess) throws RemoteException {
                                if (isSuccess) {
                                    callbackContext.success("钱箱打开成功");
                                } else {
                                    callbackContext.error("钱箱打开失败");
                                }
                            }

                            @Override
                            public void onReturnString(final String result) throws RemoteException {
                                callbackContext.success("钱箱操作结果: " + result);
                            }

                            @Override
                            public void onRaiseException(int code, final String msg) throws RemoteException {
                                callbackContext.error("钱箱操作异常: " + msg + "" + code + ")");
                            }
                            
                            @Override
                            public void onPrintResult(int code, String msg) throws RemoteException {
                                // 钱箱操作不使用此回调
                            }
                        });
                        
                        // 解绑服务
                        context.unbindService(this);
                    } catch (RemoteException e) {
                        Log.e(TAG, "", e);
                        callbackContext.error("" + e.getMessage());
                        context.unbindService(this);
                    } catch (Exception e) {
                        Log.e(TAG, "打开钱箱时发生未知错误", e);
                        callbackContext.error("打开钱箱时发生未知错误: " + e.getMessage());
                        context.unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d(TAG, "");
                }
            };
            
            // 绑定服务
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            
        } catch (Exception e) {
            Log.e(TAG, "", e);
            callbackContext.error("" + e.getMessage());
        }
    }

    /**
     * Closes both printer connections and removes both receivers before Cordova tears the plugin
     * down.
     */
    @Override
    public void onDestroy() {
        // 断开经典蓝牙打印机连接

        if (currentPrinter != null) {
            classicManager.disconnectDevice();
            currentPrinter = null;
        }

        // 断开BLE打印机连接
        if (currentBlePrinter != null) {
            bleManager.disconnect(currentBlePrinter);
            currentBlePrinter = null;
        }

        unregisterBluetoothReceiver();
        unregisterBluetoothStatusReceiver();
        super.onDestroy();
    }

    /**
     * 处理位置权限申请结果
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Continues the permission chain from startScanCheckApplicationLocationPermission. After
        // fine location is granted, coarse is checked and requested if still missing. Once coarse
        // is granted, the system location check follows. A denial at either step fails whichever
        // scan callback scanDeviceType points to, and sets that callback to null.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (PERMISSION_REQUEST_FINE_LOCATION == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //判断是否需要检查位置权限
                if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    startScanCheckSystemLocationSetting(scanDeviceType);
                } else {
                    // A second dialog. Its result comes back into this method under
                    // PERMISSION_REQUEST_COARSE_LOCATION.
                    cordova.requestPermission(this, PERMISSION_REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            } else {
                if(DEVICE_TYPE_SCANNER.equals(scanDeviceType)){
                    if (mScanScannerCallbackContext != null) {
                        mScanScannerCallbackContext.error("精确位置权限没有被授权");
                        mScanScannerCallbackContext = null;
                    }
                }else if(DEVICE_TYPE_PRINTER.equals(scanDeviceType)){
                    if (mScanPrinterCallbackContext != null) {
                        mScanPrinterCallbackContext.error("精确位置权限没有被授权");
                        mScanPrinterCallbackContext = null;
                    }
                }
            }
        } else if (PERMISSION_REQUEST_COARSE_LOCATION == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanCheckSystemLocationSetting(scanDeviceType);
            } else {
                if(DEVICE_TYPE_SCANNER.equals(scanDeviceType)){
                    if (mScanScannerCallbackContext != null) {
                        mScanScannerCallbackContext.error("粗略位置权限没有被授权");
                        mScanScannerCallbackContext = null;
                    }
                }else if(DEVICE_TYPE_PRINTER.equals(scanDeviceType)){
                    if (mScanPrinterCallbackContext != null) {
                        mScanPrinterCallbackContext.error("粗略位置权限没有被授权");
                        mScanPrinterCallbackContext = null;
                    }
                }
            }
        }
    }

    /**
     * Walks every characteristic and keeps the last one seen with NOTIFY and the last with WRITE
     * or WRITE_NO_RESPONSE. It stops at the first characteristic after which both are set. Service
     * A with char1 (notify only) then char2 (write) stops at char2, with notify char1 and write
     * char2. A single characteristic with both bits fills both at once.
     */
    private void startBleNotificationService(BleDevice device, CallbackContext callbackContext) {
        boolean charFound = false;
        // Both are set to null so a printer lacking a characteristic cannot inherit one from the
        // previous printer.
        printerNotifyCharacteristic = null; // 不沿用上一台打印机的特征值
        printerWriteCharacteristic = null;
        for (BluetoothGattService service : bleManager.getBluetoothGattServices(device)) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    printerNotifyCharacteristic = characteristic;
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ||
                        (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    printerWriteCharacteristic = characteristic;
                }
                if (printerNotifyCharacteristic != null && printerWriteCharacteristic != null) {
                    charFound = true;
                    break;
                } else {
                    Log.e(TAG, "当前特征值:服务uuid-" + service.getUuid() + "" + characteristic.getUuid());
                }
            }
            if (charFound) {
                break;
            }
        }

        // A write characteristic is required; without one the connection is reported as failed and
        // currentBlePrinter stays unchanged.
        if (printerWriteCharacteristic == null) {
            callbackContext.error("");
            return;
        }

        // Notify is optional. When present, printer replies are subscribed with indicate and go to
        // BlePrinterIndicateCallback, which the read and command methods depend on.
        if (printerNotifyCharacteristic != null) {
            //监听
            NativeBleManager.BleIndicateCallback bleIndicateCallback = new BlePrinterIndicateCallback();
            bleManager.indicate(device, printerNotifyCharacteristic.getService().getUuid().toString(),
                    printerNotifyCharacteristic.getUuid().toString(), bleIndicateCallback);
        }
        // currentBlePrinter is set only after the characteristics are chosen. sendPacket and
        // writeBlePrinterCommand use both together.
        currentBlePrinter = device;
        // 连接成功通知连接状态
        callbackContext.success("");
        if(!blePairedPrinterDeviceList.contains(currentBlePrinter)){
            blePairedPrinterDeviceList.add(currentBlePrinter);
        }
        sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBleDeviceJson(device, DEVICE_TYPE_PRINTER),true);
    }

    /**
     * Starts the scan after permissions and location pass. Scanner results stream to the scanner
     * callback. A printer scan runs BLE for 10000 ms, and when that finishes starts classic
     * discovery for 10000 ms, whose results arrive through BluetoothReceiver. Only devices with a
     * name are forwarded, each as a kept-open result.
     */
    private void startScanImpl(String deviceType) {
        Log.e(TAG, ""+deviceType);

        if(DEVICE_TYPE_SCANNER.equals(deviceType)){
            bleManager.scanDevices(new NativeBleManager.BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                // 扫描已启动
                }

                @Override
                public void onScanning(BleDevice device) {
                    if (device.getName() != null) {
                        if (mScanScannerCallbackContext != null) {
                            Log.e(TAG, "" + device.getMac() + ",name为:" + device.getName());

                            JSONObject deviceJson = getBleDeviceJson(device, DEVICE_TYPE_SCANNER);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, deviceJson);
                            // Keeping the callback lets one JavaScript call receive a result for
                            // every device found.
                            result.setKeepCallback(true);
                            mScanScannerCallbackContext.sendPluginResult(result);
                        }
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    // 扫描结束
                }
            }, 0);
        }else {
            bleManager.scanDevices(new NativeBleManager.BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    // 扫描已启动
                }

                @Override
                public void onScanning(BleDevice device) {
                    // 发现设备时的处理
                    if (device.getName() != null) {
                        if (mScanPrinterCallbackContext != null) {
                            JSONObject deviceJson = getBleDeviceJson(device, DEVICE_TYPE_PRINTER);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, deviceJson);
                            result.setKeepCallback(true);
                            mScanPrinterCallbackContext.sendPluginResult(result);
                        }
                    }
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    Log.d(TAG, "BLE printer scan finished");
                    isScanningPrinters = false;
                    // The classic phase starts only after the BLE phase reports finished, so the
                    // two scans do not overlap.
                    classicManager.startScan(10000L);
                }
            }, 10000L);
        }


    }

    /**
     * From KITKAT on, it reads LOCATION_MODE, and any mode but off counts as enabled. A missing
     * setting counts as disabled. Earlier versions use the allowed-providers string, where any
     * non-empty value counts as enabled.
     */
    private boolean isSystemLocationEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            @SuppressWarnings("deprecation")
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    //判断应用位置权限，粗略位置和精确位置都需要
    private void startScanCheckApplicationLocationPermission(String deviceType) {
        // Asks for one permission at a time: fine first if missing, else coarse.
        // onRequestPermissionResult carries on from there. The scan starts directly only when both
        // are already granted.
        scanDeviceType = deviceType; // 权限回调据此继续同一种扫描
        if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startScanCheckSystemLocationSetting(deviceType);
        } else if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermission(this, PERMISSION_REQUEST_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            cordova.requestPermission(this, PERMISSION_REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    //检测系统的位置开关是否开启
    private void startScanCheckSystemLocationSetting(String deviceType) {
        // Below Marshmallow the system location switch is not checked. From Marshmallow on, a scan
        // with location off shows a dialog. Its positive button opens the location settings
        // screen, and its negative button fails the pending scan callback.
        scanDeviceType=deviceType;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startScanImpl(deviceType);
        } else {
            if (isSystemLocationEnabled(cordova.getContext())) {
                startScanImpl(deviceType);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("请在系统设置中启用位置");
                builder.setMessage("需要打开位置设置才能进行蓝牙扫描");
                builder.setPositiveButton("打开系统设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        cordova.startActivityForResult(BluetoothDevicePlugin.this, intent, ACTIVITY_REQUEST_ENABLE_LOCATION);
                    }
                });
                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(DEVICE_TYPE_SCANNER.equals(deviceType)){
                            if (mScanScannerCallbackContext != null) {
                                mScanScannerCallbackContext.error("");
                            }
                        }else if(DEVICE_TYPE_PRINTER.equals(deviceType)){
                            if (mScanPrinterCallbackContext != null) {
                                mScanPrinterCallbackContext.error("");
                            }
                        }
                    }
                });
                builder.create().show();
            }
        }

    }

    /**
     * With UUIDs stored by enableNotificationService, it subscribes to that characteristic.
     * Otherwise it waits 1000 ms on the thread pool and subscribes to the first characteristic
     * with NOTIFY, failing if none exists. Each call creates a new ScannerNotifyCallback with its
     * own receive buffer.
     */
    private void enableNotificationServiceImpl(BleDevice device, CallbackContext callbackContext) {
        if (!TextUtils.isEmpty(device.getNotificationServiceUuid()) &&
                !TextUtils.isEmpty(device.getNotificationCharacteristicId())) {

            UUID service = UUID.fromString(device.getNotificationServiceUuid());
            UUID characteristic = UUID.fromString(device.getNotificationCharacteristicId());

            bleManager.notify(
                    device,
                    service.toString(),
                    characteristic.toString(),
                    new ScannerNotifyCallback(callbackContext)
            );

        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait before reading the service list on this path.
                        Thread.sleep(1000);
                        List<BluetoothGattService> services = bleManager.getBluetoothGattServices(device);
                        boolean needNotify = false;
                        for (BluetoothGattService service : services) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                int properties = characteristic.getProperties();
                                // 查找支持通知的特征值
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    needNotify = true;
                                    bleManager.notify(
                                            device,
                                            service.getUuid().toString(),
                                            characteristic.getUuid().toString(),
                                            new ScannerNotifyCallback(callbackContext)
                                    );
                                    break;
                                }
                            }
                            if (needNotify) {
                                break;
                            }
                        }
                        if (!needNotify) {
                            callbackContext.error("启动通知失败");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Auto reconnect interrupted", e);
                        callbackContext.error("启动通知失败");
                    }
                }
            });

        }
    }


    /**
     * Two lower-case hex digits per byte, with no separators: {0x0A, 0xFF} gives "0aff". Without
     * the 0xFF mask, byte 0xFF would widen to -1 and print as "ffffffff".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    //==========================自动重连，保存上次连接的扫描枪

    private void saveDevice(String key, String deviceJson) {
        // commit writes synchronously, so the saved scanner is on disk before the connected event
        // goes out.
        SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, deviceJson);
        editor.commit();
    }

    /**
     * Returns null when nothing is saved under the key. Callers treat null and empty the same way.
     */
    private String getSavedDevice(String key) {
        SharedPreferences prefs = cordova.getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Removes the entry so autoConnectImpl and the auto reconnect scan stop finding a target.
     */
    private void cleanSaveDevice(String key) {
        SharedPreferences prefs = cordova.getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * type picks the current scanner or BLE printer slot, and any other value finds nothing. The
     * address must equal the MAC exactly, including letter case, or null is returned.
     */
    private BleDevice getConnectedDevice(String address, String type) {
        BleDevice device = null;
        if (DEVICE_TYPE_SCANNER.equals(type)) {
            device = currentScanner;
        } else if (DEVICE_TYPE_PRINTER.equals(type)) {
            device = currentBlePrinter;
        }
        if (device == null || !device.getMac().equals(address)) {
            return null;
        }
        return device;
    }

    private void writeBlePrinterCommand(byte[] sendBuffer) {
        // Sends one BLE write without chunking, so the command must fit in a single packet. A
        // successful write only logs, because the answer comes later through
        // BlePrinterIndicateCallback. Any failure, including a missing write characteristic,
        // rejects the pending read callback.
        try {
            // 检查设备连接状态
            if (currentBlePrinter == null || !bleManager.isConnected(currentBlePrinter)) {
                if (printerReadCallbackContext != null) {
                    printerReadCallbackContext.error("");
                }
                return;
            }
            bleManager.write(currentBlePrinter, printerWriteCharacteristic.getService().getUuid().toString(),
                    printerWriteCharacteristic.getUuid().toString(), sendBuffer, new NativeBleManager.BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.e(TAG, "写入数据成功:serviceUuid-" + printerWriteCharacteristic.getService().getUuid()
                                    + " uuid:" + printerWriteCharacteristic.getUuid() +
                                    " properties:" + printerWriteCharacteristic.getProperties());
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.e(TAG, "");
                            if (printerReadCallbackContext != null) {
                                printerReadCallbackContext.error("发送数据失败");
                            }
                        }
                    });
        } catch (Exception e) {
            if (printerReadCallbackContext != null) {
                printerReadCallbackContext.error("发送数据失败");
            }
        }
    }

    /**
     * Reassembles scanner notifications into one message per scan. Chunks are buffered until one
     * ends with '\r', then the joined bytes are sent as a kept-open binary result. For example
     * "AB" then "C\r" delivers "ABC\r" once.
     */
    class ScannerNotifyCallback implements NativeBleManager.BleNotifyCallback {

        List<byte[]> receivedDataList = new ArrayList<>();

        CallbackContext callbackContext;

        ScannerNotifyCallback(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        /**
         * Success keeps the callback open so the same callback can later carry each scan.
         */
        @Override
        public void onNotifySuccess(String address, String serviceUuid, String characteristicUuid) {
            // 通知设置成功
            sendNotificationStateEvent(true, address, serviceUuid, characteristicUuid, "");
            PluginResult result = new PluginResult(PluginResult.Status.OK, "");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }

        @Override
        public void onNotifyFailure(String address, String serviceUuid, String characteristicUuid, BleException error) {
            // 通知设置失败
            sendNotificationStateEvent(false, address, serviceUuid, characteristicUuid, error.getMessage());
            callbackContext.error("启动通知失败");
            Log.e(TAG, "启用通知失败:" + error.getMessage());
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Every chunk, including the final one, is buffered before the check, so the '\r'
            // stays in the delivered bytes.
            receivedDataList.add(data);
            if (isCompletePacketReceived(data)) {
                byte[] rejoinPackage = getCombinedPackage();
                PluginResult result = new PluginResult(PluginResult.Status.OK, rejoinPackage);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                receivedDataList.clear();
            }

        }

        /**
         * Concatenates the buffered chunks in order of arrival. Chunks of 3 and 2 bytes give one
         * 5-byte array, with the second chunk copied from index 3.
         */
        byte[] getCombinedPackage() {
            int totalLength = 0;
            for (byte[] array : receivedDataList) {
                totalLength += array.length;
            }
            byte[] combined = new byte[totalLength];
            int currentIndex = 0;
            for (byte[] array : receivedDataList) {
                System.arraycopy(array, 0, combined, currentIndex, array.length);
                currentIndex += array.length;
            }
            return combined;
        }

        /**
         * Looks only at the last byte. A '\r' inside a chunk does not end a message, and an empty
         * chunk never does.
         */
        boolean isCompletePacketReceived(byte[] data) {
            if (data.length > 0 && data[data.length - 1] == '\r') {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Receives printer replies on the notify characteristic and routes them by
     * currentReadOperation. For DEVICE_SERIAL the first six bytes are skipped and the rest decoded
     * as text. For SEND_CMD the whole reply is returned as hex. Anything that arrives in INIT
     * state is ignored.
     */
    class BlePrinterIndicateCallback implements NativeBleManager.BleIndicateCallback {

        @Override
        public void onIndicateSuccess(String address, String serviceUuid, String characteristicUuid) {
            Log.e(TAG, "设置通知成功:serviceUuid-" + printerNotifyCharacteristic.getService().getUuid()
                    + " uuid:" + printerNotifyCharacteristic.getUuid() +
                    " properties:" + printerNotifyCharacteristic.getProperties());
        }

        @Override
        public void onIndicateFailure(String address, String serviceUuid, String characteristicUuid, BleException error) {
            Log.e(TAG, "" + error.getMessage());
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            Log.e(TAG, "");
            try {
                if (currentReadOperation == ReadOperation.DEVICE_SERIAL) {
                    // The operation goes back to INIT before parsing, so a second incoming chunk
                    // is not taken as another reply.
                    currentReadOperation = ReadOperation.INIT;

                    byte[] snByte = new byte[data.length - 6];
                    System.arraycopy(data, 6, snByte, 0, snByte.length);
                    String value = new String(snByte, "");

                    Log.e(TAG, "" + value);
                    Log.e(TAG, "" + value);
                    // The pending callback is set to null after answering, so a later reply cannot
                    // resolve a stale call.
                    if (printerReadCallbackContext != null) {
                        printerReadCallbackContext.success(value);
                        printerReadCallbackContext = null;
                    }
                } else if (currentReadOperation == ReadOperation.SEND_CMD) {
                    currentReadOperation = ReadOperation.INIT;
                    // Hex is lower-case with no separators, as produced by bytesToHex.
                    String valueStr = bytesToHex(data);
                    Log.e(TAG, "" + valueStr);
                    if (printerReadCallbackContext != null) {
                        printerReadCallbackContext.success(String.format("", valueStr));
                        printerReadCallbackContext = null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * When the adapter turns off, it fires a disconnected event for each live scanner and printer,
     * clears them, then reports "close". It does not start auto reconnect. When the adapter turns
     * on, it only reports "open".
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    if (currentScanner!= null) { // 断开后端返回回去
                        sendConnectStateEvent(DEVICE_TYPE_SCANNER, getBleDeviceJson(currentScanner, DEVICE_TYPE_SCANNER),false);
                        currentScanner= null;
                    }
                    if(currentBlePrinter !=null){
                        sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBleDeviceJson(currentBlePrinter,DEVICE_TYPE_PRINTER),false);
                        currentBlePrinter = null;
                    }
                    if(currentPrinter !=null){
                        sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBluetoothDeviceJson(currentPrinter),false);
                        currentPrinter = null;
                    }
                    sendBluetoothStateEvent("close");
                } else if (blueState == BluetoothAdapter.STATE_ON) {
                    sendBluetoothStateEvent("open");
                }
            }
        }
    }
    /**
     * ACTION_FOUND forwards named classic discovery results to a running printer scan.
     * ACTION_ACL_DISCONNECTED routes the device address to the scanner close logic and clears the
     * printer state.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getName() != null) {
                    if (mScanPrinterCallbackContext != null) {
                        try {
                            // 发送成功回调
                            if(mScanPrinterCallbackContext!= null){
                                JSONObject deviceJson = getBluetoothDeviceJsonNoType(device);
                                if(deviceJson==null){
                                    return;
                                }
                                PluginResult result = new PluginResult(PluginResult.Status.OK, deviceJson);
                                result.setKeepCallback(true);
                                mScanPrinterCallbackContext.sendPluginResult(result);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "发送扫描结果时发生异常: " + e.getMessage());
                            // 回调已失效，清理状态
                            if (mScanPrinterCallbackContext != null) {
                                mScanPrinterCallbackContext = null;
                            }
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // 当蓝牙设备断开连接时接收广播
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e(TAG, "当前断开设备："+System.currentTimeMillis()+"----"+device.getAddress());

                if (device != null) {
                    // 处理设备断开连接事件
                     handleCloseScanner(device.getAddress());

                    // 处理打印机断开
                    if ((currentPrinter != null && device.getAddress().equals(currentPrinter.getMac())) ||
                            (currentBlePrinter != null && device.getAddress().equals(currentBlePrinter.getMac()))) {

                        // If the address matches either printer, both printer slots are cleared
                        // and reported.
                        if (currentPrinter != null) {
                            sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBluetoothDeviceJson(currentPrinter),false);
                            currentPrinter = null;
                        }
                        if(currentBlePrinter!=null){
                            sendConnectStateEvent(DEVICE_TYPE_PRINTER, getBleDeviceJson(currentBlePrinter,DEVICE_TYPE_PRINTER),false);
                            currentBlePrinter = null;
                        }

                        if(closePrinterCallbackContext!=null){
                            closePrinterCallbackContext.success("打印机关闭成功");
                            closePrinterCallbackContext = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pads odd-length input with a leading zero, so "ABC" becomes "0ABC" and gives {0x0A, 0xBC}.
     * Non-hex characters throw NumberFormatException to the caller.
     */
    public byte[] hexToBytes(String hexString) {
        byte[] ret;

        int len = hexString.length();
        if (len % 2 == 1) { //如果是奇数
            ret = new byte[(len + 1) / 2];
            hexString = "0" + hexString;
            len += 1;
        } else {
            ret = new byte[len / 2];
        }

        for (int i = 0; i < len; i += 2) {
            ret[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return ret;
    }

    /**
     * parseInt gives 0–255 for two digits, and the cast keeps the low 8 bits: "FF" gives 255,
     * stored as byte -1.
     */
    public byte hexToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

}
