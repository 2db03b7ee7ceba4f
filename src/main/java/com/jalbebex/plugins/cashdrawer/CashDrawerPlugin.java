/*
 * Bridges JavaScript calls to the shared cash drawer manager. execute maps the action name to a
 * handler, and each handler moves the drawer call onto Cordova's thread pool, off the WebView
 * thread. The result then reaches JavaScript through the callback context. pluginInitialize
 * fetches the manager up front, and onDestroy releases every strategy the manager holds.
 */
package com.jalbebex.plugins.cashdrawer;

import android.util.Log;

import com.jalbebex.plugins.cashdrawer.manager.CashDrawerManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CashDrawerPlugin extends CordovaPlugin {
    private static final String TAG = "CashDrawerPlugin";
    
    // 动作常量
    private static final String ACTION_OPEN_CASH_DRAWER = "openCashDrawer";
    private static final String ACTION_CLOSE_CASH_DRAWER = "closeCashDrawer";
    
    /**
     * Points at the process-wide singleton. execute also sets it lazily in case it runs before
     * pluginInitialize.
     */
    private CashDrawerManager manager;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 延迟初始化管理器
        if (manager == null) {
            manager = CashDrawerManager.getInstance();
        }

        // Returning false lets Cordova report an invalid action to the caller. Both known actions
        // return true at once, and their outcome arrives later through the callback.
        switch (action) {
            case ACTION_OPEN_CASH_DRAWER:
                handleOpenCashDrawer(args, callbackContext);
                return true;
            case ACTION_CLOSE_CASH_DRAWER:
                handleCloseCashDrawer(callbackContext);
                return true;
            default:
                return false;
        }
    }

    /**
     * 处理打开钱箱请求
     */
    private void handleOpenCashDrawer(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 获取钱箱类型参数（可选）
        final String cashDrawerType = args.length() > 0 && !args.isNull(0) ? args.getString(0).toLowerCase() : null;
        
        // 在线程池中执行
        cordova.getThreadPool().execute(() -> {
            // The first argument, when present and not null, arrives lowercased, so "Meituan"
            // becomes "meituan". Otherwise null lets the manager keep its active strategy or fall
            // back to its default.
            manager.openCashDrawer(cashDrawerType, callbackContext);
        });
    }

    /**
     * 处理关闭钱箱请求
     */
    private void handleCloseCashDrawer(CallbackContext callbackContext) {
        // 在线程池中执行
        cordova.getThreadPool().execute(() -> {
            manager.closeCashDrawer(callbackContext);
        });
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // 初始化管理器
        manager = CashDrawerManager.getInstance();
        
        Log.d(TAG, "CashDrawerPlugin 初始化完成");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            // destroyAll empties the singleton, so a later execute rebuilds a strategy through
            // switchStrategy.
            manager.destroyAll();
        }
        
        Log.d(TAG, "CashDrawerPlugin 已销毁");
    }
}
