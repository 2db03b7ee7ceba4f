package com.jalbebex.retail;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start: boots MainActivity under Robolectric with the device stand-ins attached, sends
 * each call named in the system property start.calls (SERVICE, ACTION and JSON ARGS, each ended by
 * \u001f, as ./start passes them) through the bridge as cordova.js does, and prints every message
 * the page receives (plugin results and fired events) and what the device stand-ins log. Run with
 * ./start, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long WAIT_MILLIS = 2000;
    private static int logsSeen = 0;

    @Test
    public void run() throws InterruptedException {
        String[] words = System.getProperty("start.calls", "").split("\u001f");
        AppBridge app = AppBridge.start();
        print(app, "start", "");
        for (int i = 0; i + 2 < words.length; i += 3) {
            System.out.println(">> " + words[i] + "." + words[i + 1] + " " + words[i + 2]);
            print(app, "result", app.exec(words[i], words[i + 1], words[i + 2]));
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                print(app, "later", app.messages());
                Thread.sleep(50);
            }
        }
    }

    /** Prints each packed native-to-JS message ("LENGTH MESSAGE ...") and each new event. */
    private static void print(AppBridge app, String when, String packed) {
        int at = 0;
        // A trailing "*" only says that more messages wait for the next poll.
        while (at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            System.out.println("<< " + when + ": " + packed.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
        for (String event : app.newEvents()) {
            System.out.println("<< event: " + event);
        }
        // What the device stand-ins did (a receipt printed, a drawer kicked) is logged at INFO.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.type == Log.INFO) {
                System.out.println("-- log " + item.tag + ": " + item.msg);
            }
        }
    }
}
