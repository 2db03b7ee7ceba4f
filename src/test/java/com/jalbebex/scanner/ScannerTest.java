/*
 * Each test overrides ro.build.product, starts the app, and calls Scanner.singleShoot. It then
 * delivers scans by the route that product's test uses: camera frames decoded by ZXing, or one of
 * three broadcast kinds. The page's messages() are checked for 'scanner.scanCode' events, and
 * count() checks how many of them there are, so dropped scans are proven absent.
 */
package com.jalbebex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.jalbebex.retail.AppBridge;
import com.jalbebex.retail.LastCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Scanner's job: singleShoot, and each scan fired as a 'scanner.scanCode' document event. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The prefix shared by every fired scan event, so the number of its occurrences is the number
     * of scans fired.
     */
    private static final String EVENT = "cordova.fireDocumentEvent('scanner.scanCode',{'value':";

    private static AppBridge startOn(String product) {
        ShadowSystemProperties.override("ro.build.product", product);
        return AppBridge.start();
    }

    /**
     * Pattern.quote keeps the parentheses and braces literal. The -1 limit keeps trailing empty
     * parts, so "xEy" split on E gives 2 parts (count 1), and "xE" gives ["x", ""] (count 1, not
     * 0).
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void singleShootFiresTheEnginesScanOnUnlistedProducts() {
        // Registers camera 0 so the scan can open a camera; LastCamera keeps it so show() can feed
        // it frames.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AppBridge app = startOn("rk3288");
        assertTrue(app.exec("Scanner", "singleShoot", "[]").contains("success"));
        LastCamera.show("6901234567892");
        String events = app.messages();
        assertTrue(events, events.contains(EVENT + "\"6901234567892\"})"));

        // A shot that reads nothing ("Decode is interruptted") fires no event.
        assertTrue(app.exec("Scanner", "singleShoot", "[]").contains("success"));
        // A null text gives an all-white frame with no code in it.
        LastCamera.show(null);
        assertEquals(0, count(app.messages(), EVENT));
    }

    @Test
    public void sunmiBroadcastIsFiredWithoutItsNewlineAndNotWhenEmpty() {
        AppBridge app = startOn("V2_PRO");
        assertTrue(app.exec("Scanner", "singleShoot", "[]").contains("success"));
        String sunmi = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
        // The trailing newline is expected to be stripped. An empty "data" extra and a missing one
        // are each expected to fire nothing.
        app.activity.sendBroadcast(new Intent(sunmi).putExtra("data", "ABC-123\n"));
        app.activity.sendBroadcast(new Intent(sunmi).putExtra("data", ""));
        app.activity.sendBroadcast(new Intent(sunmi));
        String events = app.messages();
        assertTrue(events, events.contains(EVENT + "\"ABC-123\"})"));
        // Only the first of the three broadcasts counts.
        assertEquals(1, count(events, EVENT));
    }

    @Test
    public void scanResultBroadcastIsFiredAfterSingleShootEnablesTheScanner() {
        AppBridge app = startOn("QS-I50P");
        assertTrue(app.exec("Scanner", "singleShoot", "[]").contains("success"));
        // singleShoot is expected to have sent some broadcast carrying the boolean extra
        // BARCODESCAN set to true.
        assertTrue(shadowOf(app.activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getBooleanExtra("android.intent.action.BARCODESCAN", false)));
        app.activity.sendBroadcast(new Intent("android.intent.action.SCANRESULT")
                .putExtra("value", "6901234567892"));
        String events = app.messages();
        assertTrue(events, events.contains(EVENT + "\"6901234567892\"})"));
    }

    @Test
    public void urovoBarcodeBytesAreFiredAndAnEmptyOneIsNot() {
        AppBridge app = startOn("msm8916_32");
        // singleShoot's own ACTION_DECODE_DATA broadcast carries no barcode, so it fires nothing.
        assertTrue(app.exec("Scanner", "singleShoot", "[]").contains("success"));
        // Each byte becomes one character.
        app.activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", "A1\u00e9".getBytes(StandardCharsets.ISO_8859_1)));
        // An empty barcode array must not fire, so the event count below stays at 1. ISO_8859_1
        // encodes each of the three characters as one byte, with é as the single byte 0xE9, so
        // byte-per-char decoding gives back "A1é".
        app.activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", new byte[0]));
        String events = app.messages();
        assertTrue(events, events.contains(EVENT + "\"A1\u00e9\"})"));
        assertEquals(1, count(events, EVENT));
    }
}
