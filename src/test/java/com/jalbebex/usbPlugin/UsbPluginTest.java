/*
 * Drives UsbPlugin through AppBridge against a printer built from Robolectric's USB shadows. setUp
 * starts the app, turns on the USB host feature, and builds the device; each test then attaches it
 * with or without permission. The plugin only finds devices returned by an earlier usbDeviceList,
 * so tests call that before openUsbDevice. RecordingConnection records each bulk transfer so
 * sendData's packet split and bytes can be checked.
 */
package com.jalbebex.usbPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Base64;

import com.jalbebex.retail.AppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** UsbPlugin's jobs (usbDeviceList, openUsbDevice, sendData) with Robolectric's USB shadows as the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPluginTest.RecordingConnection.class)
public class UsbPluginTest {
    /**
     * The action that answerPermission broadcasts to stand in for the system's reply to a
     * permission request.
     */
    private static final String PERMISSION = "com.android.usb.USB_PERMISSION";

    private AppBridge app;
    private UsbManager usb;
    private UsbDevice printer;
    /**
     * The device id as a string, in the form openUsbDevice takes it.
     */
    private String id;

    /** ShadowUsbDeviceConnection that also keeps the length of each bulk transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it outlives each test; setUp clears it before the app starts.
         */
        static final List<Integer> transfers = new ArrayList<>();
        /**
         * The connection of the latest bulk transfer, whose outgoing stream the sendData test
         * reads back.
         */
        static RecordingConnection last;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            transfers.add(length);
            last = this;
            // Calling super keeps the bytes in the shadow's outgoing data stream.
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
    }

    @Before
    public void setUp() {
        RecordingConnection.transfers.clear();
        app = AppBridge.start();
        // usbDeviceList answers with an error unless the USB host feature is present.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        usb = (UsbManager) app.activity.getSystemService(Context.USB_SERVICE);
        printer = printer();
        // UsbDevice takes its id from the name natively; Robolectric answers 0.
        id = String.valueOf(printer.getDeviceId());
    }

    /** A receipt printer: one printer-class interface with a bulk OUT and a bulk IN endpoint of 64-byte packets. */
    private static UsbDevice printer() {
        // Arguments are id 0, alternate setting 0, the name, the printer class, subclass 1 and
        // protocol 2.
        UsbInterface printing = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printing.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printing});
        // The serial reader supplies SN-1, which usbDeviceList reports as serialNumber.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "Maker",
                "Receipt Printer", "1.0", new UsbConfiguration[] {configuration}, "SN-1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-1";
                    }
                });
    }

    /**
     * Builds the JSON args array of id and class, both as strings; for example ("0","7") gives
     * ["0","7"].
     */
    private String open(String deviceId, String usbClass) {
        return app.exec("UsbPlugin", "openUsbDevice", "[\"" + deviceId + "\",\"" + usbClass + "\"]");
    }

    private void answerPermission(boolean granted) {
        app.activity.sendBroadcast(new Intent(PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void usbDeviceListGivesTheAttachedDevices() {
        // The false flag attaches the device without permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        String list = app.exec("UsbPlugin", "usbDeviceList", "[]");
        // JSON output escapes "/" as "\/", so the path is matched in that form.
        assertTrue(list, list.contains("\"name\":\"\\/dev\\/bus\\/usb\\/001\\/002\"")
                && list.contains("\"deviceId\":" + id) && list.contains("\"serialNumber\":\"SN-1\"")
                && list.contains("\"productName\":\"Receipt Printer\""));

        // With the host feature gone, the no-USB-support message is expected instead of a list.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertTrue(app.exec("UsbPlugin", "usbDeviceList", "[]").contains("当前设备不支持 USB 打印"));
    }

    @Test
    public void openUsbDeviceWithPermissionHeldConnectsAtOnce() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        app.exec("UsbPlugin", "usbDeviceList", "[]");
        // USB_CLASS_PRINTER is 7, the class that the other tests pass as "7".
        String opened = open(id, String.valueOf(UsbConstants.USB_CLASS_PRINTER));
        assertTrue(opened, opened.contains("设备连接成功"));
    }

    @Test
    public void openUsbDeviceWaitsForThePermissionAnswer() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        app.exec("UsbPlugin", "usbDeviceList", "[]");
        // An empty result means no immediate reply; the answer comes later through messages() once
        // permission is answered.
        assertEquals("", open(id, "7"));
        answerPermission(false);
        assertTrue(app.messages().contains("打印失败,用户拒绝了USB权限"));

        assertEquals("", open(id, "7"));
        // Permission is granted in the manager before the granted answer, and the open is then
        // expected to succeed.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        answerPermission(true);
        assertTrue(app.messages().contains("设备连接成功"));

        // Asked again, then an unknown device opened before the answer comes.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        assertEquals("", open(id, "7"));
        // One past the listed id names no listed device, so the not-found message is expected.
        assertTrue(open(String.valueOf(printer.getDeviceId() + 1), "7").contains("未找到对应设备"));
        answerPermission(true);
        // After the unknown-device open, the pending grant is expected to connect nothing.
        assertFalse(app.messages().contains("设备连接成功"));
    }

    @Test
    public void openUsbDeviceRejectsMissingArgumentsAndUnknownDevices() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        // Not yet listed: openUsbDevice searches only what usbDeviceList returned.
        assertTrue(open(id, "7").contains("未找到对应设备,请尝试刷新列表后重试"));
        app.exec("UsbPlugin", "usbDeviceList", "[]");
        assertTrue(open("", "7").contains("设备id不能为空"));
        // A JSON null id is rejected the same way as an empty one.
        assertTrue(app.exec("UsbPlugin", "openUsbDevice", "[null,\"7\"]").contains("设备id不能为空"));
        assertTrue(open(id, "").contains("设备类型不能为空"));
        assertTrue(open(String.valueOf(printer.getDeviceId() + 1), "7").contains("未找到对应设备"));
        // An interface class the device lacks leaves the endpoints unfound.
        assertTrue(open(id, String.valueOf(UsbConstants.USB_CLASS_HID)).contains("设备连接失败"));
    }

    @Test
    public void sendDataWritesTheBytesInPacketSizedBulkTransfers() throws Exception {
        // With no device opened yet, sendData is expected to fail.
        assertTrue(app.exec("UsbPlugin", "sendData", "[\"AAAA\"]").contains("打印数据发送失败"));
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        app.exec("UsbPlugin", "usbDeviceList", "[]");
        open(id, "7");
        // 150 bytes with values 0 to 149, so their order can be checked.
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String sent = app.exec("UsbPlugin", "sendData",
                "[\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"]");
        assertTrue(sent, sent.contains("打印数据发送成功"));
        // 150 bytes in 64-byte packets split as 64 + 64 + 22.
        assertEquals(Arrays.asList(64, 64, 22), RecordingConnection.transfers);
        // The shadow's outgoing stream holds every transferred byte, so all 150 must come back in
        // order.
        InputStream device = RecordingConnection.last.getOutgoingDataStream();
        assertEquals(data.length, device.available());
        byte[] received = new byte[data.length];
        assertEquals(data.length, device.read(received));
        assertArrayEquals(data, received);
    }
}
