package com.jalbebex.plugins.cashdrawer.strategy;

import org.apache.cordova.CallbackContext;

/**
 * 钱箱策略接口
 * 定义所有钱箱操作的通用接口
 */
public interface ICashDrawerStrategy {

    /**
     * 打开钱箱
     * @param callbackContext Cordova回调上下文
     */
    void openCashDrawer(CallbackContext callbackContext);

    /**
     * 关闭钱箱
     * @param callbackContext Cordova回调上下文
     */
    default void closeCashDrawer(CallbackContext callbackContext) {
        callbackContext.error("当前钱箱不支持关闭操作");
    }

    /**
     * 初始化钱箱
     * @return 初始化是否成功
     */
    boolean initialize();

    /**
     * 销毁钱箱资源
     */
    void destroy();

    /**
     * 获取钱箱类型标识
     * @return 钱箱类型名称
     */
    String getType();
}
