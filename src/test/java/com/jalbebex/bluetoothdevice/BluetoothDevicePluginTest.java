/*
 * Runs BluetoothDevicePlugin actions through AppBridge.exec under Robolectric, with the shadowed
 * adapter, LE scanner, GATT connections and RFCOMM sockets acting as the scanner and printers.
 * Each test issues actions with call(), then drives the shadows with advertise, accept, refuse,
 * notifyValue, broadcast and idleFor. It reads the plugin's answers from app.messages() and its
 * fired events from events(). The calls counter is shared state: cb() and ok() build the expected
 * callback id from it, so they must be evaluated after the call they check. packetSizes and
 * written collect BLE writes once recordWrites is installed.
 */
package com.jalbebex.bluetoothdevice;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.jalbebex.retail.AppBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Every BluetoothDevicePlugin job through cordova.exec, with Robolectric's Bluetooth shadows as the devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDevicePluginTest.RecordingDevice.class)
public class BluetoothDevicePluginTest {
    /**
     * The plugin's service name; callback ids are this name followed by a running number.
     */
    private static final String P = "BluetoothDevicePlugin";
    /**
     * Fixed MACs for the BLE scanner, the BLE printer and the classic printer; the shadow adapter
     * keeps one device per address.
     */
    private static final String SCANNER = "AA:BB:CC:00:00:01";
    private static final String PRINTER = "AA:BB:CC:00:00:02";
    private static final String CLASSIC = "AA:BB:CC:00:00:03";
    /**
     * Must match byte for byte what the plugin stores under last_scanner;
     * connectScannerWaitsForServicesAndRemembersIt compares them with assertEquals.
     */
    private static final String SCANNER_JSON = "{\"address\":\"" + SCANNER + "\",\"name\":\"Scanner-1\"}";
    /**
     * Short UUIDs expanded by uuid(); CCC (0x2902) is the client characteristic configuration
     * descriptor that enables notifications, and SPP is the serial port service.
     */
    private static final UUID SVC = uuid("fff0");
    private static final UUID NOTIFY = uuid("fff1");
    private static final UUID WRITE = uuid("fff2");
    private static final UUID CCC = uuid("2902");
    private static final UUID SPP = uuid("1101");

    /**
     * Arguments for enableNotificationService: device kind, service and characteristic; call()
     * turns the single quotes into JSON double quotes.
     */
    private static final String SCANNER_NOTIFY = "['scanner','" + SVC + "','" + NOTIFY + "']";

    private AppBridge app;
    private BluetoothAdapter adapter;
    /**
     * Counts call() invocations. cb() assumes the bridge numbers callback ids 1, 2, 3… in the same
     * order within each test.
     */
    private int calls;
    private final List<Integer> packetSizes = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** ShadowBluetoothDevice that also keeps the autoConnect of the latest connectGatt. */
    @Implements(BluetoothDevice.class)
    public static class RecordingDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric makes one shadow per device; it is overwritten by every
         * connectGatt, so it reflects the newest one only.
         */
        static boolean autoConnect;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            RecordingDevice.autoConnect = autoConnect;
            // Delegates so the shadow still creates and records the BluetoothGatt that gattOf
            // later returns.
            return super.connectGatt(context, autoConnect, callback, transport);
        }
    }

    @Before
    public void setUp() {
        app = AppBridge.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Location permissions are granted up front, so scans start without a permission request;
        // scanScannersAsksForLocationThenScansForScanners revokes them to test that path.
        shadowOf(app.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }


    @Test
    public void scanScannersKeepsNamedDevicesUntilStopped() {
        // The answer to the call and the later messages are concatenated, because results may come
        // with either.
        String started = call("scanScanners");
        advertise(device(SCANNER, "Scanner-1"));
        // A device that advertises without a name must not be reported, as the assertFalse below
        // checks.
        advertise(device("AA:BB:CC:00:00:09", null));
        String found = started + app.messages();
        // Results arrive as S11 messages on the first call's callback id, P + "1".
        assertTrue(found.contains("S11 " + P + "1 {") && found.contains(SCANNER));
        assertFalse(found.contains("AA:BB:CC:00:00:09"));
        // call() runs before ok() builds its string, so ok() already names this stop call's id
        // (2).
        assertTrue(call("stopScanScanners").contains(ok() + "s扫码枪已停止扫描"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanPrintersGivesBleThenClassicDiscovery() {
        // A printer scan starts with BLE only: classic discovery is still off right after it.
        String ble = call("scanPrinters");
        advertise(device(PRINTER, "BlePrinter"));
        ble += app.messages();
        assertTrue(ble.contains(PRINTER) && ble.contains("\"deviceType\":\"printer\""));
        assertFalse(adapter.isDiscovering());
        // After 10 seconds the BLE phase gives way to classic discovery.
        idleFor(10);
        assertTrue(adapter.isDiscovering());
        // broadcast() sends the device without a name, so the name is set here first on the same
        // address.
        device(CLASSIC, "ReceiptPrinter");
        broadcast(BluetoothDevice.ACTION_FOUND, CLASSIC);
        String classic = app.messages();
        // Classic finds are answered on the same scan call (id 1) and marked with type "classic".
        assertTrue(classic.contains("S11 " + P + "1 ") && classic.contains(CLASSIC)
                && classic.contains("\"type\":\"classic\""));
        // Another 10 seconds ends classic discovery too.
        idleFor(10);
        assertFalse(adapter.isDiscovering());
        assertTrue(call("stopScanPrinters").contains("Printer scan stopped"));
    }

    @Test
    public void aPrinterScansTimerLeavesALaterScannerScanRunning() {
        call("scanPrinters");
        call("scanScanners");
        // The printer scan's 10-second timer must not stop the scanner's LE scan, and must not
        // start classic discovery.
        idleFor(10);
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void scanScannersAsksForLocationThenScansForScanners() {
        // With location denied, the scan call can only ask for the permission; the scan itself
        // waits for the answer.
        shadowOf(app.activity.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String scan = call("scanScanners");
        shadowOf(app.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is delivered through onRequestPermissionsResult, as the system would after the
        // user accepts.
        grantAskedPermission();
        advertise(device(SCANNER, "Scanner-1"));
        scan += app.messages();
        // The first argument prints the collected messages if the assertion fails; cb() is still
        // call 1, the scan.
        assertTrue(scan, scan.contains("S11 " + cb() + "{") && scan.contains("\"deviceType\":\"scanner\""));
    }

    @Test
    public void autoStartFindsRememberedScannerAndReconnects() {
        // commit() rather than apply() so the remembered scanner is on disk before autoStart reads
        // it.
        prefs().edit().putString("last_scanner", SCANNER_JSON).commit();
        BluetoothDevice scanner = device(SCANNER, "Scanner-1");
        // The scan result is queued ahead, so the scan that autoStart begins finds the scanner at
        // once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(scanner, null, -50, 0L));
        call("autoStart");
        accept(scanner);
        assertTrue(events().contains("自动重连成功") && events().contains("\"isConnected\":true"));
    }


    @Test
    public void connectScannerWaitsForServicesAndRemembersIt() {
        connectScanner();
        // Scanner connections ask for autoConnect, as RecordingDevice captured from connectGatt.
        assertTrue(RecordingDevice.autoConnect);
        assertTrue(events().contains("connectStateChange"));
        assertEquals(SCANNER_JSON, prefs().getString("last_scanner", null));
    }

    @Test
    public void connectScannerRetriesOnStatus133ThreeTimes() {
        BluetoothDevice scanner = device(SCANNER, "Scanner-1");
        call("connectScanner", "[" + SCANNER_JSON + "]");
        // Each of three 133 failures must stay silent and lead to a new connectGatt within
        // `attempt` seconds: 2, 3, then 4 GATT objects in total.
        for (int attempt = 1; attempt <= 3; attempt++) {
            refuse(scanner, 133);
            assertFalse(app.messages().contains("F09"));
            idleFor(attempt);
            assertEquals(attempt + 1, shadowOf(scanner).getBluetoothGatts().size());
        }
        // The fourth 133 failure exhausts the retries and fails the call with the status in its
        // message.
        refuse(scanner, 133);
        assertTrue(app.messages().contains("F09 " + P + "1 s133)"));
        // A fresh connect starts its own retry count: one 133 failure, a retry within a second,
        // then success.
        call("connectScanner", "[" + SCANNER_JSON + "]");
        refuse(scanner, 133);
        idleFor(1);
        accept(scanner);
        assertTrue(app.messages().contains(ok() + "{"));
    }

    @Test
    public void scannerDataIsJoinedUntilCarriageReturn() {
        BluetoothGatt gatt = connectScanner();
        // The scanner's data is answered on this enable call's id (2), which cb() holds until the
        // next call.
        assertTrue(call("enableNotificationService", SCANNER_NOTIFY)
                .contains("S11 " + cb() + "s"));
        notifyValue(gatt, "AB");
        // "AB" has no carriage return yet, so nothing is sent.
        assertEquals("", app.messages());
        notifyValue(gatt, "C\r");
        notifyValue(gatt, "D");
        String data = app.messages();
        // "C\r" completes the line: the joined "ABC\r", carriage return included, arrives
        // Base64-encoded after an "A" marker.
        assertTrue(data.contains("S11 " + cb() + "A" + Base64.encodeToString("ABC\r".getBytes(), Base64.NO_WRAP)));
        // "D" starts a new line and stays buffered.
        assertFalse(data.contains(Base64.encodeToString("D".getBytes(), Base64.NO_WRAP)));
        assertTrue(call("disableNotificationService", "['scanner']").contains(ok() + "s"));
        notifyValue(gatt, "E\r");
        // After disabling, even a completing "E\r" produces no message.
        assertEquals("", app.messages());
    }

    @Test
    public void notificationServiceFindsANotifyOnlyCharacteristicItself() {
        call("connectScanner", "[" + SCANNER_JSON + "]");
        BluetoothGatt gatt = accept(device(SCANNER, "Scanner-1"), service(SVC, NOTIFY, PROPERTY_NOTIFY, WRITE));
        // Empty service and characteristic ids let the plugin pick a notifying characteristic
        // itself.
        call("enableNotificationService", "['scanner','','']");
        // The answer can come after exec returns, so the test waits up to 5 seconds for it.
        assertTrue(app.waitFor("S11 " + cb() + "s", 5000).contains("S11 " + cb() + "s"));
        // The chosen characteristic only notifies, so the descriptor receives the notification
        // value, not the indication one.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectScannerForgetsIt() {
        BluetoothGatt gatt = connectScanner();
        call("disconnectScanner");
        // The disconnect was sent: the answer comes once the link is checked as down.
        idleFor(2);
        assertTrue(app.messages().contains("扫码枪关闭成功"));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(events().contains("\"isConnected\":false"));
        // Disconnecting forgets the remembered scanner, so autoStart would not look for it again.
        assertNull(prefs().getString("last_scanner", null));
        assertTrue(call("getDeviceServices", on(SCANNER, "scanner")).contains("Device not connected"));
    }


    @Test
    public void connectBlePrinterFindsWriteAndNotifyCharacteristics() {
        connectBlePrinter();
        assertTrue(events().contains("\"deviceType\":\"printer\",\"isConnected\":true"));
        // accept() offers a characteristic that both notifies and indicates, and indication is
        // what gets written.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                shadowOf(gattOf(device(PRINTER, null))).getLatestWrittenBytes());
    }

    @Test
    public void aSecondBlePrinterUsesItsOwnCharacteristicsEvenNotifyOnly() {
        connectBlePrinter();
        String second = "AA:BB:CC:00:00:06";
        // An empty type connects the printer over BLE.
        call("connectPrinter", "[{'address':'" + second + "','name':'BlePrinter2','type':''}]");
        BluetoothGatt gatt = accept(device(second, "BlePrinter2"), service(uuid("fee0"), uuid("fee1"), PROPERTY_NOTIFY, uuid("fee2")));
        assertTrue(app.messages().contains(ok() + "s"));
        // This printer's own characteristic only notifies, so it gets the notification value while
        // the first printer keeps indication.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        byte[] data = {0x1b, 0x40};
        assertTrue(call("printInstructions", "[" + printJson(data) + ",1,'']").contains("打印数据发送成功"));
        // The print data goes to the second printer's GATT, which shows the plugin uses the newest
        // printer's write characteristic.
        assertArrayEquals(data, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectClassicPrinterAnswersWhenTheLinkDrops() throws Exception {
        BluetoothSocket socket = connectClassic();
        call("disconnectPrinter");
        // The socket is closed and the event fired at once, but the success answer waits for the
        // ACL disconnect broadcast.
        assertFalse(socket.isConnected());
        assertTrue(events().contains("\"deviceType\":\"printer\",\"isConnected\":false"));
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CLASSIC);
        assertTrue(app.messages().contains(ok() + "s打印机关闭成功"));
        // A second disconnect finds nothing connected.
        assertTrue(call("disconnectPrinter").contains("No printer connected"));
    }

    @Test
    public void printInstructionsCutsBleDataIntoMtuPackets() {
        BluetoothGatt gatt = connectBlePrinter();
        recordWrites(gatt);
        byte[] data = new byte[400];
        // A fixed seed gives the same 400 bytes on every run.
        new java.util.Random(1).nextBytes(data);
        assertTrue(call("printInstructions", "[" + printJson(data) + ",1,'']").contains("打印数据发送成功"));
        // The 400 bytes go out in order as 182 + 182 + 36, each packet written only after the
        // previous write completed.
        assertEquals(Arrays.asList(182, 182, 36), packetSizes);
        assertArrayEquals(data, written.toByteArray());
        // Without the command object nothing is sent and the call fails, not succeeds.
        assertTrue(call("printInstructions", "[{},1,'']").contains("F09 " + cb() + "s"));
    }

    @Test
    public void printInstructionsWritesWholeDataToClassicSocket() throws Exception {
        BluetoothSocket socket = connectClassic();
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x1b);
        // Type "classic" sends the data to the socket; all 300 bytes arrive in one piece.
        assertTrue(call("printInstructions", "[" + printJson(data) + ",1,'classic']").contains("打印数据发送成功"));
        assertArrayEquals(data, sent(socket));
    }

    @Test
    public void getPairedPrintersListsConnectedBleFirstAndSkipsItsDualModeTwin() throws Exception {
        connectBlePrinter();
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                typed(PRINTER, "BlePrinter", BluetoothDevice.DEVICE_TYPE_DUAL),
                typed(CLASSIC, "ReceiptPrinter", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                typed("AA:BB:CC:00:00:04", "DualPrinter", BluetoothDevice.DEVICE_TYPE_DUAL),
                device("AA:BB:CC:00:00:05", null))));
        // Four bonded devices plus the connected BLE printer, which is also bonded as dual-mode,
        // give three entries.
        String answer = call("getPairedPrinters");
        JSONArray list = new JSONArray(answer.substring(answer.indexOf('[')));
        assertEquals(3, list.length());
        // The connected BLE printer comes first, with an empty type; its bonded twin is not listed
        // again.
        assertEquals(PRINTER, list.getJSONObject(0).getString("address"));
        assertEquals("", list.getJSONObject(0).getString("type"));
        assertEquals(CLASSIC, list.getJSONObject(1).getString("address"));
        assertEquals("classic", list.getJSONObject(2).getString("type"));
    }


    @Test
    public void getBluetoothStatusFollowsTheAdapter() {
        assertTrue(call("getBluetoothStatus").contains("sopen"));
        shadowOf(adapter).setEnabled(false);
        assertTrue(call("getBluetoothStatus").contains("sclose"));
    }

    @Test
    public void servicesAndCharacteristicsOfTheConnectedScanner() throws Exception {
        connectScanner();
        assertTrue(call("getDeviceServices", on(SCANNER, "scanner")).contains("\"uuid\":\"" + SVC + "\""));
        String chars = call("getAllCharacteristics", on(SCANNER, "scanner"));
        JSONArray list = new JSONArray(chars.substring(chars.indexOf('[')));
        assertEquals(2, list.length());
        // Characteristics are listed in service order: the notifying one, then the writable one
        // with PROPERTY_WRITE.
        assertEquals(NOTIFY.toString(), list.getJSONObject(0).getString("uuid"));
        assertEquals(PROPERTY_WRITE, list.getJSONObject(1).getInt("properties"));
    }

    @Test
    public void enableAndDisableNotificationOnANamedCharacteristic() {
        BluetoothGatt gatt = connectScanner();
        String args = "['" + SCANNER + "','scanner','" + SVC + "','" + NOTIFY + "']";
        // An empty answer: nothing is sent until a later message.
        assertEquals("", call("enableNotification", args));
        // The characteristic supports both properties, so indication is enabled.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(call("disableNotification", args).contains("sNotification disabled"));
        // The write characteristic neither notifies nor has a CCC descriptor, so enabling it
        // fails.
        assertTrue(call("enableNotification", args.replace(NOTIFY.toString(), WRITE.toString()))
                .contains("Failed to setup notification: Could not enable notification"));
    }

    @Test
    public void printerQueriesAnswerWhatTheBlankChecksGive() throws Exception {
        BluetoothSocket socket = connectClassic();
        // The feeder queues the printer's reply before the query, so the plugin's read finds it
        // waiting.
        shadowOf(socket).getInputStreamFeeder().write("123456SN".getBytes());
        assertTrue(call("readDeviceSn").contains(ok() + "s"));
        // sent() drains the sink, so the second check sees only the MAC query's bytes.
        assertArrayEquals(new byte[] {0x1f, 0x1b, 0x1a, 0x1d, 0x00}, sent(socket));
        shadowOf(socket).getInputStreamFeeder().write("123456MAC".getBytes());
        assertTrue(call("readDeviceMac").contains(ok() + "s"));
        assertArrayEquals(new byte[] {0x1f, 0x1b, 0x1a, 0x1d, 0x01}, sent(socket));
        BluetoothGatt gatt = connectBlePrinter();
        // sendCmd turns the hex text "1F 1B 02" into three bytes and answers only when the printer
        // replies.
        assertEquals("", call("sendCmd", "['1F 1B 02']"));
        assertArrayEquals(new byte[] {0x1f, 0x1b, 0x02}, shadowOf(gatt).getLatestWrittenBytes());
        // The printer's notification is what completes the sendCmd call.
        notifyValue(gatt, "OK");
        assertTrue(app.messages().contains(ok() + "s"));
    }


    @Test
    public void receiversClearStateWhenDevicesDropOrBluetoothGoesOff() {
        connectScanner();
        // An ACL disconnect broadcast for the scanner's address clears the scanner without any
        // call.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, SCANNER);
        app.idle();
        assertTrue(call("getDeviceServices", on(SCANNER, "scanner")).contains("Device not connected"));
        connectBlePrinter();
        // Bluetooth turned off then on: each broadcast fires a state event, and turning off drops
        // both connections.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        String events = events();
        assertTrue(events.contains("\"deviceType\":\"scanner\",\"isConnected\":false")
                && events.contains("\"deviceType\":\"printer\",\"isConnected\":false"));
        // The "close" state event must come before the "open" one.
        assertTrue(events.indexOf("bluetoothStateChange',{\"state\":\"close\"}")
                < events.indexOf("bluetoothStateChange',{\"state\":\"open\"}"));
        assertTrue(call("getDeviceServices", on(PRINTER, "printer")).contains("Device not connected"));
    }

    @Test
    public void callsNeedingADeviceFailWhenNoneIsConnected() {
        // None of these calls can reach a device, so each fails on its own id instead of hanging.
        assertTrue(call("printInstructions", "[{},1,'']").contains("F09 " + cb() + "s"));
        assertTrue(call("sendCmd", "['1F']").contains("F09 " + cb() + "s"));
        assertTrue(call("enableNotificationService", SCANNER_NOTIFY).contains("F09 " + cb()));
        assertTrue(call("getAllCharacteristics", on(SCANNER, "scanner")).contains("F09 " + cb()));
        assertTrue(call("disconnectScanner").contains("No scanner connected"));
        assertTrue(call("disconnectPrinter").contains("No printer connected"));
    }


    /**
     * Expands a 16-bit id with the Bluetooth base UUID: "fff0" gives
     * 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private String call(String action) {
        return call(action, "[]");
    }

    private String call(String action, String args) {
        // Incremented before exec, so cb() evaluated after this call names it.
        calls++;
        // Arguments are written with single quotes and turned into JSON; no argument value can
        // itself hold a quote.
        return app.exec(P, action, args.replace('\'', '"'));
    }

    /** The callback id of the last call, as it starts a message body. */
    private String cb() {
        return P + calls + " ";
    }

    private String ok() {
        return "S01 " + cb();
    }

    /**
     * The [mac, kind] arguments of the per-device queries.
     */
    private static String on(String mac, String type) {
        return "['" + mac + "','" + type + "']";
    }

    private SharedPreferences prefs() {
        // Must be the preferences file the plugin writes last_scanner into.
        return app.activity.getSharedPreferences("BluetoothDevicePrefs", Context.MODE_PRIVATE);
    }

    private String events() {
        return String.join("\n", app.events());
    }

    private void broadcast(String action, String mac) {
        // The intent carries the device without setting a name, so any name set earlier on that
        // address is kept.
        app.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device(mac, null)));
    }

    private void idleFor(int seconds) {
        // Advances the main looper's clock, running every task posted with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private BluetoothDevice device(String mac, String name) {
        // The adapter returns the device for the address; a null name leaves any earlier name in
        // place.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (name != null) {
            shadowOf(device).setName(name);
        }
        return device;
    }

    private BluetoothDevice typed(String mac, String name, int type) {
        BluetoothDevice device = device(mac, name);
        shadowOf(device).setType(type);
        return device;
    }

    private void advertise(BluetoothDevice device) {
        // The callbacks are copied, so one that stops its scan while handling the result doesn't
        // change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, new ScanResult(device, null, -60, 0L));
        }
    }

    private BluetoothGatt gattOf(BluetoothDevice device) {
        // The newest GATT for the device, since every retry or reconnect adds one.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The peripheral accepts the newest connection: it is connected and offers one service. */
    private BluetoothGatt accept(BluetoothDevice device) {
        return accept(device, service(SVC, NOTIFY, PROPERTY_NOTIFY | PROPERTY_INDICATE, WRITE));
    }

    /** A service with a notifying characteristic (its configuration descriptor included) and a writable one. */
    private static BluetoothGattService service(UUID uuid, UUID notifyUuid, int notifyProperties, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid, notifyProperties, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, PROPERTY_WRITE, 0));
        return service;
    }

    private BluetoothGatt accept(BluetoothDevice device, BluetoothGattService service) {
        BluetoothGatt gatt = gattOf(device);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The service, and notification on its first (notifying) characteristic, are set up before
        // the connected state. Whatever the plugin does on connection then finds them.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristics().get(0));
        // The device is also listed as GATT-connected in BluetoothManager, where the plugin can
        // check the link state.
        shadowOf(app.activity.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** Grants the location permission that the plugin asked for last. */
    private void grantAskedPermission() {
        // Replays the last request with every permission granted under its own request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
    }

    private void refuse(BluetoothDevice device, int status) {
        BluetoothGatt gatt = gattOf(device);
        // A disconnected state with a non-success status, for example 133, which the plugin
        // retries.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private BluetoothGatt connectScanner() {
        call("connectScanner", "[" + SCANNER_JSON + "]");
        BluetoothGatt gatt = accept(device(SCANNER, "Scanner-1"));
        // The connect call answers with the scanner's JSON, checked against the connect call's id.
        assertTrue(app.messages().contains(ok() + SCANNER_JSON));
        return gatt;
    }

    private BluetoothGatt connectBlePrinter() {
        call("connectPrinter", "[{'address':'" + PRINTER + "','name':'BlePrinter','type':''}]");
        BluetoothGatt gatt = accept(device(PRINTER, "BlePrinter"));
        assertTrue(app.messages().contains(ok() + "s"));
        return gatt;
    }

    private BluetoothSocket connectClassic() throws Exception {
        // The socket is created before the call; the test then expects this same socket to be the
        // one the plugin connects.
        BluetoothSocket socket = device(CLASSIC, "ReceiptPrinter").createRfcommSocketToServiceRecord(SPP);
        // Without a type key the printer is connected over the classic socket.
        call("connectPrinter", "[{'address':'" + CLASSIC + "','name':'ReceiptPrinter'}]");
        // The connect finishes on a background thread, so the test waits up to 5 seconds for its
        // answer.
        String answer = app.waitFor("打印机连接成功", 5000);
        assertTrue(answer.contains(ok() + "s打印机连接成功"));
        assertTrue(socket.isConnected());
        return socket;
    }

    private void notifyValue(BluetoothGatt gatt, String value) {
        BluetoothGattCharacteristic notify = gatt.getService(SVC).getCharacteristic(NOTIFY);
        // The value is set on the characteristic the plugin reads, then the change is reported.
        notify.setValue(value.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** Keeps a copy of every characteristic the printer receives. */
    private void recordWrites(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The plugin's own callback; the local name hides the app field.
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packetSizes.add(c.getValue().length);
                written.write(c.getValue(), 0, c.getValue().length);
                // Each write is forwarded, so the plugin still learns it completed and can
                // continue with the next packet.
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private static String printJson(byte[] data) {
        // The print command object carries the bytes Base64-encoded under cmdContent.
        return "{'object':{'cmdContent':'" + Base64.encodeToString(data, Base64.NO_WRAP) + "'}}";
    }

    /** What the classic printer has received so far. */
    private static byte[] sent(BluetoothSocket socket) throws Exception {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        // Reads everything sent so far, which empties the sink for the next check.
        byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        return bytes;
    }
}
