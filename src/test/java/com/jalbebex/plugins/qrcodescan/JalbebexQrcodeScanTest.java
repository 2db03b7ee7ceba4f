/*
 * Tests the JalbebexQrcodeScan plugin's scan modes under Robolectric: scan starts ScanActivity for
 * a result; innerScan lays a scanner view over the WebView until hideScan; and dialogScan shows a
 * dialog. Each test hands a code to the camera with LastCamera.show and reads the JSON answer
 * (text, format, cancelled) from app.messages(). Further tests cover the permission request, a
 * device without a camera, bad innerScan arguments, a second concurrent scan, and the one-second
 * repeat window of continuous scanning.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalbebex.retail.AppBridge;
import com.jalbebex.retail.LastCamera;
import com.jalbebex.retail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalbebex.plugins.qrcodescan")
public class JalbebexQrcodeScanTest {
    private static final String SERVICE = "JalbebexQrcodeScan";
    /**
     * The smallest innerScan argument set that is accepted: width and height only.
     */
    private static final String BOX = "[{\"width\":300,\"height\":200}]";
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppBridge app;

    @Before
    public void setUp() {
        // Registers camera 0 so the device has a camera; noCameraIsAnError removes it again.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        app = AppBridge.start();
    }

    private void grant() {
        shadowOf(app.activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Answers every permission of the latest request with the same result and delivers it to the
     * activity as Android would, then returns the queued messages.
     */
    private String answerPermissions(int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, answer);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        return app.messages();
    }

    private ShadowActivity.IntentForResult startedActivity() throws InterruptedException {
        // The start can happen after exec returns, so this idles and polls up to 500 times, 10 ms
        // apart, which is about five seconds.
        for (int i = 0; i < 500; i++) {
            app.idle();
            ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("ScanActivity not started");
    }

    /** Runs ScanActivity as started by scan(), lets act end it, and hands its result back as Android would. */
    private String scanWith(boolean showCode) throws InterruptedException {
        app.exec(SERVICE, "scan", "[]");
        ShadowActivity.IntentForResult started = startedActivity();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs ScanActivity through create, start and resume with the intent scan() built.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        if (showCode) {
            LastCamera.show("job 20");
        } else {
            scan.get().onBackPressed();
        }
        assertTrue(scan.get().isFinishing());
        // Passes ScanActivity's result code and intent back into MainActivity, which turns them
        // into the plugin's answer.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(scan.get()).getResultCode(),
                shadowOf(scan.get()).getResultIntent());
        return app.messages();
    }

    @Test
    public void scanAnswersTheCodeThatScanActivityReadsOrCancelled() throws InterruptedException {
        grant();
        String read = scanWith(true);
        assertTrue(read, read.contains("\"text\":\"job 20\"") && read.contains("\"format\":\"QR_CODE\"")
                && read.contains("\"cancelled\":false"));
        String back = scanWith(false);
        // A back press answers an empty text with cancelled true.
        assertTrue(back, back.contains("\"text\":\"\"") && back.contains("\"cancelled\":true"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void innerScanShowsAScannerOverTheWebViewUntilHidden() {
        grant();
        app.exec(SERVICE, "innerScan", "[{\"width\":300,\"height\":200,\"top\":50}]");
        // The scanner view is the last child added to the WebView.
        ViewGroup scanView = (ViewGroup) app.webView.getChildAt(app.webView.getChildCount() - 1);
        Resources res = app.activity.getResources();
        assertEquals(600, scanView.getLayoutParams().width);
        assertEquals(400, scanView.getLayoutParams().height);
        // The top is in dp like the sizes, and is measured from below the status bar.
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(100 + statusBar, scanView.getTranslationY(), 0);
        LastCamera.show("job 21");
        String m = app.messages();
        assertTrue(m, m.contains("\"text\":\"job 21\"") && m.contains("\"cancelled\":false"));

        m = app.exec(SERVICE, "hideScan", "[]") + app.messages();
        // hideScan is a known action, and afterwards the scanner view is emptied and the preview
        // stopped; showScan is answered as an invalid action.
        assertFalse(m, m.contains("Invalid action"));
        assertEquals(0, scanView.getChildCount());
        assertFalse(LastCamera.previewing());
        m = app.exec(SERVICE, "showScan", "[]");
        assertTrue(m, m.contains("Invalid action"));
    }

    @Test
    public void dialogScanAnswersTheCodeOrCancelOnItsButton() {
        grant();
        app.exec(SERVICE, "dialogScan", "[]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LastCamera.show("job 22");
        String m = app.messages();
        assertTrue(m, m.contains("\"text\":\"job 22\""));
        assertFalse(dialog.isShowing());

        app.exec(SERVICE, "dialogScan", "[]");
        // The dialog's OK button cancels the scan, answers "取消扫码" and stops the preview.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        m = app.messages();
        assertTrue(m, m.contains("取消扫码"));
        assertFalse(LastCamera.previewing());
    }

    @Test
    public void refusedPermissionsGiveError20AndGrantedOnesStartTheScan() {
        // Without granted permissions, innerScan asks for them first; a refusal answers error 20.
        app.exec(SERVICE, "innerScan", BOX);
        String m = answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(m, m.contains(" n20"));

        app.exec(SERVICE, "innerScan", BOX);
        // Granting the permissions starts the scan that was asked for.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        LastCamera.show("granted");
        m = app.messages();
        assertTrue(m, m.contains("\"text\":\"granted\""));
    }

    @Test
    public void noCameraIsAnError() {
        ShadowCamera.clearCameraInfo();
        String m = app.exec(SERVICE, "scan", "[]");
        assertTrue(m, m.contains("当前设备不支持调用摄像头扫码"));
    }

    @Test
    public void innerScanNeedsItsSizeAndRunsOneAtATime() {
        grant();
        // Without a width, innerScan answers a parameter error.
        String m = app.exec(SERVICE, "innerScan", "[{\"height\":200}]");
        assertTrue(m, m.contains("参数错误"));

        app.exec(SERVICE, "innerScan", BOX);
        // A second innerScan while one is running is refused.
        m = app.exec(SERVICE, "innerScan", BOX);
        assertTrue(m, m.contains("正在扫码中"));

        app.exec(SERVICE, "hideScan", "[]");
        // Once the first scan is hidden, a new innerScan starts and the camera previews again.
        m = app.exec(SERVICE, "innerScan", BOX);
        assertFalse(m, m.contains("正在扫码中"));
        assertTrue(LastCamera.previewing());
    }

    @Test
    public void continuousScanRepeatsACodeAtMostOnceASecond() {
        grant();
        // continue keeps scanning after each code is read.
        app.exec(SERVICE, "innerScan", "[{\"width\":300,\"height\":200,\"continue\":true}]");
        LastCamera.show("A");
        assertTrue(app.messages().contains("\"text\":\"A\""));
        // The same code within a second is not answered again, while a different code is answered
        // at once.
        LastCamera.show("A");
        assertFalse(app.messages().contains("\"text\":\"A\""));
        LastCamera.show("B");
        assertTrue(app.messages().contains("\"text\":\"B\""));
        // Moves the main looper's clock past the one-second window, so "B" is answered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        LastCamera.show("B");
        assertTrue(app.messages().contains("\"text\":\"B\""));
    }
}
