package com.jalbebex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Which distribution channel this build of the app is for: the application's meta-data value
 * under "CHANNEL" (lakala, fuyou, shengpay or iboxpay). A build without one is of no channel.
 */
public class QSUtility {
    private static final String CHANNEL_KEY = "CHANNEL";

    public static boolean isLakalaChannel(Context context) {
        return isChannel(context, "lakala");
    }

    public static boolean isFuYouChannel(Context context) {
        return isChannel(context, "fuyou");
    }

    public static boolean isShengPayChannel(Context context) {
        return isChannel(context, "shengpay");
    }

    public static boolean isIBoxChannel(Context context) {
        return isChannel(context, "iboxpay");
    }

    private static boolean isChannel(Context context, String channel) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && channel.equals(info.metaData.getString(CHANNEL_KEY));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
