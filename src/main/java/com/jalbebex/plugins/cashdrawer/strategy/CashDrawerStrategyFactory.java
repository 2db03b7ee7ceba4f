/*
 * Maps a type name to a strategy instance; "meituan" is the only supported type, matched
 * case-insensitively. createStrategy falls back to Meituan for null or blank input and throws
 * IllegalArgumentException for any other unknown name. isSupportedType lets callers check first
 * and returns false for null.
 */
package com.jalbebex.plugins.cashdrawer.strategy;

import android.util.Log;

/**
 * 钱箱策略工厂类
 */
public class CashDrawerStrategyFactory {
    private static final String TAG = "CashDrawerStrategyFactory";

    public static final String TYPE_MEITUAN = "meituan";

    public static ICashDrawerStrategy createStrategy(String type) {
        // trim makes whitespace-only input such as "  " count as blank and take the default.
        if (type == null || type.trim().isEmpty()) {
            Log.e(TAG, "钱箱类型不能为空，使用默认类型: " + TYPE_MEITUAN);
            return new MeituanCashDrawerStrategy();
        }

        switch (type.toLowerCase()) {
            case TYPE_MEITUAN:
                Log.d(TAG, "创建美团钱箱策略");
                return new MeituanCashDrawerStrategy();
            default:
                String errorMsg = "不支持的钱箱类型: " + type + "，支持的类型: " + TYPE_MEITUAN;
                Log.e(TAG, errorMsg);
                throw new IllegalArgumentException(errorMsg);
        }
    }

    public static String[] getSupportedTypes() {
        // A new array on each call, so editing the returned array does not change the supported
        // set.
        return new String[]{TYPE_MEITUAN};
    }

    public static boolean isSupportedType(String type) {
        if (type == null) return false;
        for (String supportedType : getSupportedTypes()) {
            // equalsIgnoreCase lets "MEITUAN" pass, matching the lowercased keys used by the
            // manager.
            if (supportedType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
