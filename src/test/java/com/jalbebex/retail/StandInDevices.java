package com.jalbebex.retail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.iboxpay.print.PrintManager;
import com.lkl.cloudpos.mid_service.MidDeviceService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import woyou.aidlservice.jiuiv5.WoyouService;

/**
 * Attaches the stubs/ device stand-ins as the device would offer them.
 */
public class StandInDevices {
    public static void attach(Activity activity) {
        ShadowApplication application = shadowOf(activity.getApplication());
        // Lakala's device service, bound by InnerPrinter.
        Intent lakala = new Intent("lkl_cloudpos_mid_service");
        lakala.setPackage("com.lkl.cloudpos.mid_service");
        bind(application, lakala, new MidDeviceService());
        // The printer service, bound by BluetoothDevicePlugin.openCashDrawerViaAidl with the intent it builds.
        Intent woyou = new Intent();
        woyou.setPackage("");
        woyou.setAction("");
        bind(application, woyou, new WoyouService());
        // iBox's print service, asked of the activity (cordova.getContext()) by InnerPrinter.
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService("iboxpay_print", new PrintManager());
    }

    private static void bind(ShadowApplication application, Intent intent, IBinder service) {
        ComponentName name = new ComponentName(intent.getPackage(), service.getClass().getName());
        application.setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
    }
}
