/*
 * Keeps a static CashBox and looks up the Application by reflection on the hidden AppGlobals
 * class. openCashbox broadcasts an open action through that application and then calls the
 * CashBox; setDuration forwards to it. Init must run first, or both calls do nothing.
 */
package com.sankuai.mtcashboxsdk;

import android.app.Application;
import android.content.Intent;

public class MTCashboxSdkHelper {
    private static Application mApplication = null;

    public static CashBox cashBox = null;
    public static void Init() {
        cashBox = new CashBox();
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            mApplication = (Application) appGlobals.getMethod("getInitialApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openCashbox() {
        if (cashBox == null) return;
        Intent intent = new Intent("sankuai.hardware.intent.action.CASHBOX_OPEN");
        // If the reflection failed, the broadcast is skipped but the CashBox is still called.
        if(mApplication != null) {
            mApplication.sendBroadcast(intent);
        }
        cashBox.openCashBox();
    }

    public static void setDuration(int duration) {
        if (cashBox == null) return;
        cashBox.setDuration(duration);
    }
}
