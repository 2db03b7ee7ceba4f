/*
 * Tests CashDrawerPlugin's openCashDrawer and closeCashDrawer through AppBridge. Each test checks
 * the answers, the broadcast sent to the Meituan cash box, and the logs written under the
 * MTCashBox and CashDrawerManager tags.
 */
package com.jalbebex.plugins.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.jalbebex.retail.AppBridge.assertAnswer;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalbebex.plugins.cashdrawer.manager.CashDrawerManager;
import com.jalbebex.retail.AppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Jobs 1 (openCashDrawer, the Meituan box) and 2 (closeCashDrawer). */
@RunWith(RobolectricTestRunner.class)
public class CashDrawerPluginTest {
    private AppBridge app;

    @Before
    public void setUp() {
        // The manager is a process singleton: start each test with no drawer chosen.
        CashDrawerManager.getInstance().destroyAll();
        app = AppBridge.start();
    }

    /**
     * needle is text every answer of the action contains; if it never appears within five seconds,
     * the collected messages are returned and assertAnswer fails showing them.
     */
    private String call(String action, String args, String needle) {
        // The thread pool may answer before exec returns, in which case exec gives the answer.
        String queued = app.exec("CashDrawerPlugin", action, args);
        return queued.contains(needle) ? queued : app.waitFor(needle, 5000);
    }

    @Test
    public void openCashDrawerKicksTheMeituanBox() {
        assertAnswer(call("openCashDrawer", "[\"MEITUAN\"]", "钱箱"), true, "钱箱打开成功");
        List<Intent> sent = shadowOf(app.activity.getApplication()).getBroadcastIntents();
        // The last broadcast is the one the open just sent.
        assertEquals("sankuai.hardware.intent.action.CASHBOX_OPEN", sent.get(sent.size() - 1).getAction());
        assertEquals(1, ShadowLog.getLogsForTag("MTCashBox").size());
    }

    @Test
    public void unsupportedTypeFallsBackToMeituan() {
        // An unknown type still opens the drawer through the Meituan box.
        assertAnswer(call("openCashDrawer", "[\"acme\"]", "钱箱"), true, "钱箱打开成功");
        assertEquals(1, ShadowLog.getLogsForTag("MTCashBox").size());
    }

    @Test
    public void aNullTypeIsNoTypeAtAll() {
        // A JSON null argument must not reach the manager's log as the word "null".
        assertAnswer(call("openCashDrawer", "[null]", "钱箱"), true, "钱箱打开成功");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CashDrawerManager")) {
            assertFalse(item.msg, item.msg.contains("null"));
        }
    }

    @Test
    public void closeCashDrawerBeforeAndAfterAnOpen() {
        // Before any open, no drawer is chosen; after an open with no type, a drawer exists but
        // closing it is answered as unsupported.
        assertAnswer(call("closeCashDrawer", "[]", "钱箱"), false, "未初始化钱箱");
        call("openCashDrawer", "[]", "钱箱");
        assertAnswer(call("closeCashDrawer", "[]", "钱箱"), false, "当前钱箱不支持关闭操作");
    }
}
