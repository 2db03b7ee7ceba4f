/**
 * Stand-in for the Meituan cash box SDK's CashBox: a plain replacement so the project's code runs;
 * the drawer kick is logged.
 */
package com.sankuai.mtcashboxsdk;

import android.util.Log;

public class CashBox {
    private static final String TAG = "MTCashBox";
    private int duration;

    public void openCashBox() {
        Log.i(TAG, "cash box opened (duration " + duration + ")");
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
