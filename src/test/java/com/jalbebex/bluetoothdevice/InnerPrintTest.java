/*
 * Tests the BluetoothDevicePlugin actions innerPrint and openCashDrawer under Robolectric, calling
 * them through AppBridge the way the page's cordova.exec would. For each print test, the CHANNEL
 * meta-data is set first, then a receipt JSON is printed. The test then reads back two things: the
 * S01/F09 answers queued by the plugin, and the lines each channel's printer writes to the log
 * under its own tag. Every test gets a freshly started app from setUp.
 */
package com.jalbebex.bluetoothdevice;

import static org.junit.Assert.assertEquals;
import static com.jalbebex.retail.AppBridge.assertAnswer;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.RemoteException;

import com.iboxpay.print.IPrintJobStatusCallback;
import com.iboxpay.print.PrintManager;
import com.iboxpay.print.model.PrintJobInfo;
import com.jalbebex.retail.AppBridge;
import com.landicorp.android.eptapi.device.Printer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Pattern;

/** Jobs 17 (innerPrint on each channel's built-in printer) and 18 (openCashDrawer through the printer service). */
@RunWith(RobolectricTestRunner.class)
public class InnerPrintTest {
    private AppBridge app;

    @Before
    public void setUp() {
        app = AppBridge.start();
    }

    /** Sets the channel meta-data as a build for that channel would have it. */
    private void channel(String name) {
        // Replaces the whole metaData bundle of the app's package info, so CHANNEL is the only
        // meta-data key left afterwards.
        Bundle meta = new Bundle();
        meta.putString("CHANNEL", name);
        shadowOf(app.activity.getPackageManager())
                .getInternalMutablePackageInfo(app.activity.getPackageName()).applicationInfo.metaData = meta;
    }

    private static String receipt(String qrCode) throws Exception {
        // Holds every field a print needs, with an empty printTpl; qrCode is either "" or the JSON
        // text of a QR section.
        return new JSONObject().put("title", "Shop").put("content", "Tea x1").put("total", "Total 9.50")
                .put("footer", "Thanks").put("printTpl", "").put("qrCode", qrCode).toString();
    }

    /** innerPrint on the current channel: the answers queued during the call and after it. */
    private String print(String msg, String times) {
        // Arguments are a two-element array of the receipt JSON and the copy count, both passed as
        // strings.
        String args = new JSONArray().put(msg).put(times).toString();
        // Joins the answer queued synchronously by exec with whatever the main looper posts
        // afterwards, so an answer sent later is still caught.
        return app.exec("BluetoothDevicePlugin", "innerPrint", args) + app.messages();
    }

    private static String printed(String tag) {
        // Each message is followed by a newline, so a non-empty result always ends in "\n"; a tag
        // that logged nothing gives "".
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    private static int count(String text, String part) {
        // Quoting stops "[CENTER]" being read as a regex class, and limit -1 keeps trailing empty
        // pieces, so "aXbX" split on "X" gives ["a","b",""] and 3-1=2 occurrences.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void lakalaPrintsOnceItsServiceIsConnected() throws Exception {
        channel("lakala");
        // A 150-character string of 'x'; the char array starts filled with '\0', which replace
        // turns into 'x'.
        String content = new String(new char[150]).replace('\0', 'x');
        String msg = new JSONObject(receipt("")).put("content", content).toString();
        assertAnswer(print(msg, "1"), true, "打印成功");
        String log = printed("LklPrinter");
        // The expected body lines are content.substring(50), which is 100 characters, and
        // content.substring(100), which is 50 characters.
        assertTrue(log, log.contains("[CENTER 24 bold] Shop\n[LEFT 16] " + content.substring(50)
                + "\n[LEFT 16] " + content.substring(100) + "\n[LEFT 16 bold] Total 9.50\n[LEFT 16] Thanks"));
    }

    @Test
    public void lakalaErrors() throws Exception {
        channel("lakala");
        assertAnswer(print("{\"title\":\"Shop\"}", "1"), false, "打印出错");
        // Makes binding the service with that action fail, so the next print answers that the
        // print service is not bound.
        shadowOf(app.activity.getApplication()).declareActionUnbindable("lkl_cloudpos_mid_service");
        assertAnswer(print(receipt(""), "1"), false, "未绑定打印服务");
        // Neither the bad receipt nor the unbound call printed anything.
        assertEquals("", printed("LklPrinter"));
    }

    @Test
    public void fuYouPrintsTheReceipt() throws Exception {
        channel("fuyou");
        assertAnswer(print(receipt(""), "1"), true, "打印成功");
        String log = printed("LandiPrinter");
        assertTrue(log, log.contains("format hz 2x2 24x24, asc 2x2 24x12\n[CENTER] Shop\n"));
        assertTrue(log, log.contains("[LEFT] Tea x1\n"));
        assertTrue(log, log.contains("format hz 1x2 24x24, asc 1x2 24x12\n[LEFT] Total 9.50\n"));
        // The footer is followed by an empty line, then a blank line and a feed of 3.
        assertTrue(log, log.endsWith("[LEFT] Thanks\n[LEFT] \n\nfeed 3\n"));
        // The device session is logged out after the print.
        assertTrue(printed("LandiDeviceService").endsWith("logout\n"));
    }

    @Test
    public void shengPayCopyCount() throws Exception {
        channel("shengpay");
        // Pairs of {copies argument, expected title count}: "" and "two" both fall back to one
        // copy, and "0" prints nothing yet still answers success.
        String[][] cases = {{"3", "3"}, {"", "1"}, {"two", "1"}, {"0", "0"}};
        for (String[] c : cases) {
            // count scans the whole tag log, so each case starts from an empty log.
            ShadowLog.clear();
            assertAnswer(print(receipt(""), c[0]), true, "打印成功");
            assertEquals(c[0], Integer.parseInt(c[1]), count(printed("LandiPrinter"), "[CENTER] Shop\n"));
        }
    }

    @Test
    public void fuYouQrSection() throws Exception {
        channel("fuyou");
        // Three texts but only one description, and the empty second text is expected to print no
        // QR.
        JSONObject qr = new JSONObject().put("text", new JSONArray().put("https://a.example").put("").put("C"))
                .put("qrCodedescrip", new JSONArray().put("A")).put("slogan", "Scan us").put("enable", true);
        print(receipt(qr.toString()), "1");
        assertTrue(printed("LandiPrinter").contains("[LEFT] Thanks\n[CENTER] QR(2) https://a.example (248)\n"
                + "[CENTER] A\n\n[CENTER] QR(2) C (248)\n[CENTER] \n\n[CENTER] Scan us\n\n[LEFT] \n"));

        ShadowLog.clear();
        // With enable false, nothing is printed between the footer and the trailing empty line.
        print(receipt(qr.put("enable", false).toString()), "1");
        assertTrue(printed("LandiPrinter").contains("[LEFT] Thanks\n[LEFT] \n"));
    }

    @Test
    public void fuYouFailures() throws Exception {
        channel("fuyou");
        // A field missing: doPrint throws, the session is released and the call fails.
        assertAnswer(print("{\"title\":\"Shop\"}", "1"), false, "打印出错");
        assertTrue(printed("LandiDeviceService").endsWith("logout\n"));
        // The printer ends the job with an error code.
        final int[] status = {240};
        Printer.setInstance(new Printer() {
            @Override
            public int getStatus() {
                return status[0];
            }
        });
        try {
            assertAnswer(print(receipt(""), "1"), false, "Paper-out, the operation is invalid this time");
            status[0] = 250;
            assertAnswer(print(receipt(""), "1"), false, "unknown error (250)");
        } finally {
            // The Printer instance is shared, so the default is put back even when an assertion
            // fails.
            Printer.setInstance(new Printer());
        }
    }

    @Test
    public void iBoxPrintsTheJob() throws Exception {
        channel("iboxpay");
        String msg = new JSONObject(receipt("")).put("pageBottom", "See you").toString();
        assertAnswer(print(msg, "1"), true, "打印成功");
        // The title is printed with gravity 1, and every other line, including pageBottom last,
        // with gravity 0.
        assertTrue(printed("IBoxPrint").startsWith("[gravity 1] Shop\n[gravity 0] Tea x1\n"
                + "[gravity 0] Total 9.50\n[gravity 0] Thanks\n[gravity 0] See you\n"));
    }

    @Test
    public void iBoxFailureStatuses() throws Exception {
        channel("iboxpay");
        final int[] status = {-1};
        ShadowContextImpl context = Shadow.extract(app.activity.getBaseContext());
        // Registers a PrintManager under "iboxpay_print" that reports the chosen status straight
        // back for every job: -1 answers "打印失败" and 4 answers the paper-out text.
        context.setSystemService("iboxpay_print", new PrintManager() {
            @Override
            public void printLocaleJob(PrintJobInfo job, IPrintJobStatusCallback callback) {
                try {
                    callback.onPrintJobStatusChange(status[0], "1");
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertAnswer(print(receipt(""), "1"), false, "打印失败");
        status[0] = 4;
        assertAnswer(print(receipt(""), "1"), false, "打印出现缺纸");
    }

    @Test
    public void noChannelAnswersNothing() throws Exception {
        // Without CHANNEL meta-data, innerPrint queues no answer, either during the call or after
        // it.
        assertEquals("", print(receipt(""), "1"));
    }

    @Test
    public void openCashDrawerThroughThePrinterService() {
        app.exec("BluetoothDevicePlugin", "openCashDrawer", "[]");
        // The answer arrives later, so this polls for "钱箱" for up to five seconds.
        assertAnswer(app.waitFor("钱箱", 5000), true, "钱箱打开成功");
        // The printer service logged exactly one line.
        assertEquals("cash drawer opened\n", printed("WoyouService"));
    }
}
