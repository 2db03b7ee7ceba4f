/*
 * Drives the Meituan cash box SDK through its static helper. initialize calls the SDK's Init once
 * and sets the initialized flag. openCashDrawer calls openCashbox only while initialized and not
 * destroyed. destroy only flips the flags and makes no SDK call. Close falls to the interface
 * default, which reports an error.
 */
package com.jalbebex.plugins.cashdrawer.strategy;

import android.util.Log;

import com.sankuai.mtcashboxsdk.MTCashboxSdkHelper;

import org.apache.cordova.CallbackContext;

/**
 * 美团钱箱策略实现
 */
public class MeituanCashDrawerStrategy implements ICashDrawerStrategy {
    private static final String TAG = "MeituanCashDrawer";
    private static final String TYPE = "meituan";
    
    /**
     * Only initialize() and destroy() change these flags; a successful initialize() revives a
     * destroyed strategy.
     */
    private boolean isInitialized = false;
    private volatile boolean isDestroyed = false;
    
    @Override
    public void openCashDrawer(CallbackContext callbackContext) {
        // After destroy both flags block the open; checking destroyed first makes the message name
        // destruction rather than missing init.
        if (isDestroyed) {
            callbackContext.error("钱箱策略已被销毁");
            return;
        }
        
        if (!isInitialized) {
            callbackContext.error("美团钱箱 SDK 未初始化");
            return;
        }
        
        try {
            MTCashboxSdkHelper.openCashbox();
            // Success is reported only when openCashbox returns without throwing; any exception
            // becomes an error carrying its message.
            callbackContext.success("钱箱打开成功");
        } catch (Exception e) {
            Log.e(TAG, "打开钱箱时发生错误", e);
            callbackContext.error("打开钱箱失败: " + e.getMessage());
        }
    }
    
    @Override
    public boolean initialize() {
        // Repeated calls skip the SDK Init; destroy clears this flag, so Init runs again
        // afterwards.
        if (isInitialized) {
            Log.d(TAG, "美团钱箱 SDK 已经初始化");
            return true;
        }
        
        try {
            MTCashboxSdkHelper.Init();
            // The flags change only after Init returns normally, so an exception leaves the
            // strategy uninitialized and returns false.
            isInitialized = true;
            isDestroyed = false;
            Log.d(TAG, "美团钱箱 SDK 初始化成功");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "美团钱箱 SDK 初始化失败", e);
            return false;
        }
    }
    
    @Override
    public void destroy() {
        // 标记为已销毁
        isDestroyed = true;
        // The SDK is not told; open simply refuses until initialize succeeds again.
        isInitialized = false;
        Log.d(TAG, "美团钱箱资源已释放");
    }
    
    @Override
    public String getType() {
        return TYPE;
    }

}
