/*
 * Keeps one active cash drawer strategy and a cache of strategies keyed by lowercased type, shared
 * process-wide through a double-checked lazy singleton. openCashDrawer first tries to switch to
 * the requested type, falls back to "meituan" when nothing is active, then delegates to the active
 * strategy; closeCashDrawer only delegates. Switching destroys the active strategy before
 * initializing the new one, so a failed initialize leaves no strategy active. destroyAll destroys
 * every cached strategy and empties both the cache and the active slot.
 */
package com.jalbebex.plugins.cashdrawer.manager;

import android.util.Log;

import com.jalbebex.plugins.cashdrawer.strategy.CashDrawerStrategyFactory;
import com.jalbebex.plugins.cashdrawer.strategy.ICashDrawerStrategy;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;

public class CashDrawerManager {
    private static final String TAG = "CashDrawerManager";

    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile CashDrawerManager instance;

    private ICashDrawerStrategy currentStrategy;
    /**
     * Cached entries may have been destroyed when they stopped being current, which is why both
     * overloads call initialize again before reuse.
     */
    private final Map<String, ICashDrawerStrategy> strategyCache = new HashMap<>();

    private CashDrawerManager() {
    }

    public static CashDrawerManager getInstance() {
        if (instance == null) {
            synchronized (CashDrawerManager.class) {
                if (instance == null) {
                    instance = new CashDrawerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 切换钱箱策略
     */
    public boolean switchStrategy(String type) {
        Log.d(TAG, "切换钱箱类型到: " + type);

        // An unsupported type returns false before anything is destroyed, so the active strategy
        // stays in place.
        if (!CashDrawerStrategyFactory.isSupportedType(type)) {
            Log.e(TAG, "不支持的钱箱类型: " + type);
            return false;
        }

        // 如果当前已经是该类型，直接返回成功
        if (currentStrategy != null && currentStrategy.getType().equalsIgnoreCase(type)) {
            Log.d(TAG, "当前已是该类型钱箱，无需切换");
            return true;
        }

        // 释放旧策略资源
        if (currentStrategy != null) {
            // The old strategy is destroyed even if the new one then fails to initialize. A
            // destroy exception is only logged, so the switch still goes on.
            try {
                currentStrategy.destroy();
                Log.d(TAG, "已销毁旧钱箱策略: " + currentStrategy.getType());
            } catch (Exception e) {
                Log.e(TAG, "销毁钱箱策略时发生错误", e);
            }
            // Cleared before initializing, so a failure below leaves currentStrategy null, which
            // openCashDrawer answers with the meituan fallback.
            currentStrategy = null;
        }

        // 获取或创建新策略
        ICashDrawerStrategy newStrategy = strategyCache.get(type.toLowerCase());
        // On a cache miss the factory builds the strategy; the support check above keeps its
        // exception path unreachable. Only a strategy whose initialize succeeds is cached.
        if (newStrategy == null) {
            newStrategy = CashDrawerStrategyFactory.createStrategy(type);

            // 初始化新策略
            if (!newStrategy.initialize()) {
                Log.e(TAG, "新钱箱策略初始化失败: " + type);
                return false;
            }

            // 缓存策略
            strategyCache.put(type.toLowerCase(), newStrategy);
        } else {
            // 即使从缓存获取，也要确保重新初始化
            if (!newStrategy.initialize()) {
                // A cached instance was destroyed when another type replaced it, so initialize
                // must run again to clear its flags.
                Log.e(TAG, "钱箱策略重新初始化失败: " + type);
                return false;
            }
        }

        // 更新当前策略
        currentStrategy = newStrategy;
        Log.d(TAG, "钱箱切换成功，当前类型: " + currentStrategy.getType());
        return true;
    }

    /**
     * 切换到已配置的钱箱策略
     */
    public boolean switchStrategy(ICashDrawerStrategy strategy) {
        if (strategy == null) {
            Log.e(TAG, "策略不能为空");
            return false;
        }

        String type = strategy.getType();
        Log.d(TAG, "切换到已配置的钱箱策略: " + type);

        // 验证支持性
        if (!CashDrawerStrategyFactory.isSupportedType(type)) {
            Log.e(TAG, "不支持的钱箱类型: " + type);
            return false;
        }

        // 如果当前已是该策略，直接返回成功
        if (currentStrategy == strategy) {
            Log.d(TAG, "当前已是该策略，无需切换");
            return true;
        }

        // 释放旧策略资源
        if (currentStrategy != null) {
            try {
                currentStrategy.destroy();
                Log.d(TAG, "已销毁旧钱箱策略: " + currentStrategy.getType());
            } catch (Exception e) {
                Log.e(TAG, "销毁钱箱策略时发生错误", e);
            }
            currentStrategy = null;
        }

        if (!strategy.initialize()) {
            Log.e(TAG, "新钱箱策略初始化失败: " + type);
            return false;
        }

        // 更新缓存和当前策略
        strategyCache.put(type.toLowerCase(), strategy);
        currentStrategy = strategy;
        Log.d(TAG, "钱箱切换成功，当前类型: " + currentStrategy.getType());
        return true;
    }

    /**
     * 打开钱箱
     */
    public void openCashDrawer(String type, CallbackContext callbackContext) {
        // The switch result is ignored. An unsupported "foo" keeps, say, an active meituan
        // strategy and opens through it. A failed initialize leaves null and triggers the fallback
        // below.
        if (type != null && !type.isEmpty()) {
            // 尝试切换到指定类型
            this.switchStrategy(type);
        }

        if (currentStrategy == null) {
            // 如果没有任何策略，默认使用美团
            Log.w(TAG, "未设置钱箱策略，使用默认美团钱箱");
            // If the meituan fallback also fails, the caller gets an error and no open is
            // attempted.
            if (!this.switchStrategy("meituan")) {
                callbackContext.error("钱箱初始化失败");
                return;
            }
        }

        // 执行当前策略的打开操作
        currentStrategy.openCashDrawer(callbackContext);
    }

    /**
     * 关闭钱箱
     */
    public void closeCashDrawer(CallbackContext callbackContext) {
        // Closing never creates a strategy; with none active it reports an error.
        if (currentStrategy == null) {
            callbackContext.error("未初始化钱箱");
            return;
        }

        // 执行当前策略的关闭操作
        currentStrategy.closeCashDrawer(callbackContext);
    }

    /**
     * 清理所有资源
     */
    public void destroyAll() {
        Log.d(TAG, "释放所有钱箱资源");

        for (ICashDrawerStrategy strategy : strategyCache.values()) {
            // Each destroy is guarded on its own, so one failure does not stop the rest from being
            // released.
            try {
                strategy.destroy();
            } catch (Exception e) {
                Log.e(TAG, "释放钱箱资源时发生错误: " + strategy.getType(), e);
            }
        }

        strategyCache.clear();
        currentStrategy = null;
    }
}
