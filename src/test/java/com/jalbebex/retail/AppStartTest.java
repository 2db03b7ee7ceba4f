/*
 * Boots the app through AppBridge on a product named by a system property and checks the page it
 * loads. It then sends a Bluetooth broadcast and a scanner broadcast without any prior plugin
 * call, and expects each to reach the page as a fired document event.
 */
package com.jalbebex.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** Job 0: MainActivity loads config.xml's page, and the onload plugins listen before any call. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsThePageAndTheOnloadPluginsListenWithNoCall() {
        // The product is set before AppBridge.start, so the start already sees it.
        ShadowSystemProperties.override("ro.build.product", "V2_PRO");
        AppBridge app = AppBridge.start();
        assertEquals("file:///android_asset/www/index.html", app.webView.getOriginalUrl());

        // STATE_ON is expected as a "javascript:" URL with state "open". That is why it is looked
        // for in events() rather than messages().
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(app.events().contains(
                "javascript:cordova.fireDocumentEvent('bluetoothStateChange',{\"state\":\"open\"})"));

        // The scanner broadcast arrives as a bridge message instead, and its "data" extra becomes
        // the event's value.
        app.activity.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "42"));
        assertTrue(app.messages().contains("cordova.fireDocumentEvent('scanner.scanCode',{'value':\"42\"})"));
    }
}
