package com.jalbebex.retail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric and plays the page's part of cordova.js: the page load, the
 * bridge secret (gap_init), cordova.exec through the _cordovaNative interface and the polling of
 * native-to-JS messages. Shared by the tests and by StartApp.
 */
public class AppBridge {
    private static final String PAGE = "file:///android_asset/www/index.html";

    public final MainActivity activity;
    public final SystemWebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private int callbackId = 0;
    private int eventsSeen = 0;
    private final StringBuilder received = new StringBuilder();

    private AppBridge(MainActivity activity) throws Exception {
        this.activity = activity;
        this.webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        shadow.getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Boots MainActivity with the device stand-ins attached and the bridge open. */
    public static AppBridge start() {
        synchronized (RecordingWebView.loadedUrls) {
            RecordingWebView.loadedUrls.clear();
        }
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandInDevices.attach(activity);
            return new AppBridge(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** cordova.exec(service, action, args): returns the messages queued during the call, or "". */
    public String exec(String service, String action, String argsJson) {
        try {
            String queued = api.exec(secret, service, action, service + (++callbackId), argsJson);
            return queued == null ? "" : queued;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper and returns the messages queued since the last look, or "". */
    public String messages() {
        idle();
        try {
            String queued = api.retrieveJsMessages(secret, false);
            return queued == null ? "" : queued;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the main looper and cordova's thread pool run until the messages received since this
     * method was last satisfied contain needle, or the time is up; returns those messages.
     */
    public String waitFor(String needle, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        String text;
        do {
            received.append(messages());
            text = received.toString();
            if (text.contains(needle)) {
                received.setLength(0);
                return text;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        received.setLength(0);
        return text;
    }

    /** Every "javascript:" URL loaded into the WebView since start, in order. */
    public List<String> events() {
        idle();
        List<String> events = new ArrayList<>();
        synchronized (RecordingWebView.loadedUrls) {
            for (String url : RecordingWebView.loadedUrls) {
                if (url.startsWith("javascript:")) {
                    events.add(url);
                }
            }
        }
        return events;
    }

    /** The events loaded since the last call of newEvents. */
    public List<String> newEvents() {
        List<String> all = events();
        List<String> fresh = new ArrayList<>(all.subList(Math.min(eventsSeen, all.size()), all.size()));
        eventsSeen = all.size();
        return fresh;
    }

    /** The plugin registered under a service name, created on first use as Cordova does. */
    @SuppressWarnings("unchecked")
    public <T> T plugin(String service) {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            PluginManager pluginManager = ((CordovaWebView) appView.get(activity)).getPluginManager();
            return (T) pluginManager.getPlugin(service);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Asserts that the messages hold a final string answer: success (S01) or error (F09) with text. */
    public static void assertAnswer(String messages, boolean ok, String text) {
        assertTrue(messages, messages.matches("(?s).*" + (ok ? "S01" : "F09") + " \\S+ s\\Q" + text + "\\E.*"));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
