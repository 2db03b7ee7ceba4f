/**
 * Stand-in for the Landi terminal's device service (FuYou/ShengPay): a plain replacement so the
 * project's code runs; a session is opened and closed.
 */
package com.landicorp.android.eptapi;

import android.content.Context;
import android.util.Log;

import com.landicorp.android.eptapi.exception.ServiceOccupiedException;

public class DeviceService {
    private static final String TAG = "LandiDeviceService";

    public static void login(Context context) throws ServiceOccupiedException {
        Log.i(TAG, "login " + context.getPackageName());
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }
}
