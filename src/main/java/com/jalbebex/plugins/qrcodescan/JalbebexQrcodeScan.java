/*
 * Exposes a Cordova plugin that scans codes in three ways: it launches ScanActivity for a result,
 * lays a RemoteView camera preview over the web view at a position given in dp, or opens a
 * ScanDialog. execute stores the callback and arguments in fields. callScan then checks camera and
 * storage permissions and either starts the chosen mode or requests the missing permissions under
 * that mode's request code, so onRequestPermissionResult can resume the same mode. Results go back
 * as JSON with text, format and cancelled keys. The overlay's continuous mode keeps the callback
 * open and drops repeats of the same text within one second.
 */
package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.heiko.scan.ScanBoxView;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.retail.R;
import com.jalbebex.tools.CameraProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalbebexQrcodeScan extends CordovaPlugin {

    private static final String ACTION_SCAN_EVENT = "scan"; //调用外部扫码
    /**
     * Each scan mode's request code serves as both the permission request code and, for
     * ScanActivity, the activity request code, so the result handlers can tell the modes apart.
     */
    public static final int REQUEST_CODE_SCAN = 0x0000;

    private static final String ACTION_INNER_SCAN_EVENT = "innerScan"; //App内部扫码
    public static final int REQUEST_CODE_INNER_SCAN = 0x00002;

    private static final String ACTION_DIALOG_SCAN_EVENT = "dialogScan"; //dialog形式扫码直接返回结果
    public static final int REQUEST_CODE_DIALOG_SCAN = 0x00003;

    private static final String ACTION_HIDE_SCAN_EVENT = "hideScan";

    public static final int REQUEST_CODE_REPEAT_SCAN = 0x00001;

    private static final String CANCELLED = "cancelled";
    private static final String TEXT = "text";
    private static final String FORMAT = "format";


    /**
     * All three permissions are requested together only when neither the camera nor the storage
     * check in callScan passes.
     */
    protected static final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Sent as the numeric error payload as soon as any requested permission comes back denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;

    public static final String TAG = JalbebexQrcodeScan.class.getSimpleName();
    /**
     * Replaced on every execute call, so every later result or error from activities, permissions
     * and RemoteView callbacks goes to whichever context was stored last.
     */
    public CallbackContext callbackContext;
    /**
     * Kept so innerScan can read its options even when it runs later, from
     * onRequestPermissionResult.
     */
    private JSONArray args;
    /**
     * Non-null while an overlay is attached; innerScan refuses to start while it is set, and
     * hideScan clears it.
     */
    private FrameLayout scanView;
    /**
     * Set by innerScan or dialogScan; the lifecycle overrides forward to it only when it is
     * non-null.
     */
    private RemoteView remoteView;

    /**
     * Together with lastScanTime, this holds the last text sent in continuous mode, used by
     * continueScan to drop rapid repeats.
     */
    private String lastScanResult = null;
    private long lastScanTime = 0;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.args = args;
        // The three scan actions answer at once with NO_RESULT and keepCallback, so the JavaScript
        // callback stays open for the real result, which arrives later from another method.
        if (action.equals(ACTION_SCAN_EVENT) || action.equals(ACTION_INNER_SCAN_EVENT) || action.equals(ACTION_DIALOG_SCAN_EVENT)) {
            callScan(action);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }else if(action.equals(ACTION_HIDE_SCAN_EVENT)){
            hideScan();
            return true;
        }
        // Returning false tells Cordova that the action is not handled by this plugin.
        return false;
    }


    public void hideScan(){
        if(scanView != null){
            // View removal and RemoteView destruction happen on the UI thread; clearing both
            // fields lets a later innerScan attach a new overlay.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanView.removeAllViews();
                    ((SystemWebView) webView.getView()).removeView(scanView);
                    scanView = null;
                    if(remoteView!=null){
                        remoteView.onDestroy();
                    }
                    remoteView = null;
                }
            });
        }
    }

    // 调起扫码
    public void callScan(String action) {
        // Without a camera, the error is sent before any permission is requested.
        if(!CameraProvider.hasCamera()){
            callbackContext.error("当前设备不支持调用摄像头扫码,请连接蓝牙扫码枪");
            return;
        }
        // Set to 1 only when both read and write storage are granted.
        int storageGranted = 0;
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storageGranted = 1;
        }
        // camera 为 true 表示已授权，或清单中未声明相机权限
        boolean camera = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);
        if (!camera) {
            camera = true;
            // The camera is treated as available unless CAMERA appears in the app's requested
            // permissions; a failed package lookup also leaves it true.
            try {
                PackageManager packageManager = this.cordova.getActivity().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(this.cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.CAMERA)) {
                            camera = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                camera = true;
            }
        }
        // Maps the action string to its request code; execute passes only the three scan actions
        // here.
        int task = 0;
        switch (action) {
            case ACTION_SCAN_EVENT:
                task = REQUEST_CODE_SCAN;
                break;
            case ACTION_INNER_SCAN_EVENT:
                task = REQUEST_CODE_INNER_SCAN;
                break;
            case ACTION_DIALOG_SCAN_EVENT:
                task = REQUEST_CODE_DIALOG_SCAN;
                break;
        }
        // Four cases follow: if both checks pass, the mode starts at once; otherwise only the
        // missing group is requested. For example, with the camera granted but storage missing,
        // only READ and WRITE storage are requested with the mode's code.
        if (camera && storageGranted == 1) {
            if(task == REQUEST_CODE_SCAN){
                scan();
            }else if(task == REQUEST_CODE_INNER_SCAN){
                innerScan();
            }else if(task == REQUEST_CODE_DIALOG_SCAN){
                dialogScan();
            }
        } else if (storageGranted == 1) {
            PermissionHelper.requestPermission(this, task, Manifest.permission.CAMERA);
        } else if (camera) {
            PermissionHelper.requestPermissions(this, task, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            PermissionHelper.requestPermissions(this, task, permissions);
        }
    }

    /**
     * 程序缓存在线程池中，调用 startActivityForResult
     */
    public void scan() {
        final JalbebexQrcodeScan that = this;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Intent intentScan = new Intent(that.cordova.getActivity().getBaseContext(), ScanActivity.class);
                // Passing the plugin routes the activity's result back to this plugin's
                // onActivityResult with REQUEST_CODE_SCAN.
                that.cordova.startActivityForResult(that, intentScan, REQUEST_CODE_SCAN);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if(remoteView != null){
            remoteView.onStart();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(remoteView != null){
            remoteView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(remoteView != null){
            remoteView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // The RemoteView is destroyed with the plugin, and the overlay reference is dropped.
        super.onDestroy();
        if(remoteView != null){
            remoteView.onDestroy();
        }
        scanView = null;
    }

    //处理权限申请结果，检查请求码
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied entry fails the whole request with error 20, and no scan starts.
        for (int r : grantResults) {
            //Permission Denied
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }

        // Resumes the mode whose code was used for the permission request.
        switch(requestCode)
        {
            case REQUEST_CODE_SCAN:
                scan();
                break;
            case REQUEST_CODE_INNER_SCAN:
                innerScan();
                break;
            case REQUEST_CODE_DIALOG_SCAN:
                dialogScan();
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.callbackContext == null) {
            return;
        }

        // Only ScanActivity results are handled here; other request codes are ignored.
        if (requestCode == REQUEST_CODE_SCAN) {
            //等于-1表扫码成功
            if (resultCode == Activity.RESULT_OK) {
                JSONObject obj = new JSONObject();
                try {
                    // Text and format are read from the SCAN_RESULT and SCAN_RESULT_FORMAT extras
                    // of the returned intent.
                    obj.put(TEXT, intent.getStringExtra("SCAN_RESULT"));
                    obj.put(FORMAT, intent.getStringExtra("SCAN_RESULT_FORMAT"));
                    obj.put(CANCELLED, false);
                } catch (JSONException e) {
                    Log.d(TAG, "This should never happen");
                }
                this.callbackContext.success(obj);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel is reported as success with cancelled set to true and empty strings, so
                // callers can tell a user cancel apart from an error.
                JSONObject obj = new JSONObject();
                try {
                    obj.put(TEXT, "");
                    obj.put(FORMAT, "");
                    obj.put(CANCELLED, true);
                } catch (JSONException e) {
                    Log.d(TAG, "This should never happen");
                }
                this.callbackContext.success(obj);

            } else {
                callbackContext.error("Unexpected error");

            }
        }
    }

    private int getStatusBarHeight(Activity activity){
        // Looks up the platform dimen resource by name and returns 0 when it is not found.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resId > 0){
            return activity.getResources().getDimensionPixelSize(resId);
        }else{
            return 0;
        }
    }

    public void innerScan(){
        int width = 0;
        int height = 0;
        int left  = 0;
        int right = 0;
        int top = 0;
        boolean continuous = false;
        try {
            // Width and height are required: getInt throws JSONException when they are missing,
            // and that ends in the parameter error below. Left, right, top and continue default to
            // 0 or false.
            JSONObject options = args.optJSONObject(0);

            width = options.getInt("width");
            height = options.getInt("height");
            left = options.optInt("left", 0);
            right = options.optInt("right", 0);
            top = options.optInt("top", 0);
            continuous = options.optBoolean("continue", false);

            // Added to the top offset so the given top is measured below the status bar. For
            // example, top 50 dp at density 2 gives 100 px, and with a 48 px status bar the top
            // margin becomes 148.
            int statusHeight = getStatusBarHeight(cordova.getActivity());

            int finalWidth = dpToPixel(width);
            int finalHeight = dpToPixel(height);
            int finalLeft = dpToPixel(left);

            int finalRight = dpToPixel(right);

            final SystemWebView systemWebView = (SystemWebView) webView.getView();
            final int finalTop = dpToPixel(top);
            final boolean finalContinuous = continuous;
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
            layoutParams.leftMargin = finalLeft;
            layoutParams.rightMargin = finalRight;
            layoutParams.topMargin = (finalTop + statusHeight);

            // Only one overlay may exist at a time; the check comes before inflating, so a second
            // call leaves the first overlay untouched.
            if(scanView != null){
                callbackContext.error("正在扫码中");
                return;
            }

            scanView = (FrameLayout) cordova.getActivity().getLayoutInflater().inflate(R.layout.scan_view, null);

            ScanBoxView boxView = scanView.findViewById(R.id.scanBoxView);

            // The scan box is a square at 60% of the smaller side, centred vertically. For
            // example, 300×400 dp at density 2 gives 600×800 px, min 600, rect 360, and a top
            // offset of (800−360)/2 = 220.
            int min = Math.min(finalWidth, finalHeight);
            int rectSize = (int)(min * 0.6);
            boxView.setRectHeight(rectSize);
            boxView.setRectWidth(rectSize);
            boxView.setTopOffset((finalHeight - rectSize)/2 );

            remoteView = new RemoteView.Builder()
                    .setContext(cordova.getActivity())
                    .setContinuouslyScan(finalContinuous)
                    .setFormat(0)
                    .build();

            // Errors go through callbackContext.error, which ends the kept callback.
            remoteView.setOnErrorCallback(new OnErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    System.out.println("扫码失败");
                    callbackContext.error("扫码失败");
                }
            });
            // A visible-light report switches the torch on if it is off; this callback never
            // switches it off.
            remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {

                @Override
                public void onVisibleChanged(boolean visible) {
                    // The light is switched on when the callback reports it visible and it is off.
                    if (visible && !remoteView.getLightStatus()) {
                        remoteView.switchLight();
                    }
                }
            });

            remoteView.setOnResultCallback(new OnResultCallback() {
                @Override
                public void onResult(HmsScan[] result) {
                    // Only the first entry is used, and only when its original value is non-empty;
                    // empty or null results are silently ignored.
                    if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                        String scanResult = result[0].getOriginalValue();
                        if(finalContinuous){
                            continueScan(result, scanResult);
                        }else{
                            onceScan(result[0]);
                        }
                    }
                }
            });

            //必须回到UI线程中执行
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // RemoteView needs onCreate before it is attached and onStart once it is in
                    // the view tree.
                    remoteView.onCreate(null);

                    // The preview goes into the rim1 container inside the inflated layout, and
                    // rim1's background is made transparent.
                    FrameLayout rim1 = scanView.findViewById(R.id.rim1);
                    rim1.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    scanView.setLayoutParams(layoutParams);
                    scanView.setTranslationY((finalTop + statusHeight));
                    rim1.addView(remoteView);
                    systemWebView.addView(scanView);
                    remoteView.onStart();
                }
            });
        } catch (JSONException e) {
            callbackContext.error("参数错误");
            return;
        }
    }

    private void dialogScan(){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog's RemoteView is stored so the plugin's lifecycle overrides reach it
                // while the dialog is open.
                ScanDialog scanDialog = ScanDialog.create(cordova.getActivity());
                JalbebexQrcodeScan.this.remoteView = scanDialog.getRemoteView();
                scanDialog.open().forResult(new ScanDialog.OnResultCallbackListener() {

                    @Override
                    public void onResult(HmsScan obj) {
                        onceScan(obj);
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("取消扫码");
                    }

                    @Override
                    public void onError(int errorCode) {
                        callbackContext.error("扫码失败");
                    }
                });
            }
        });
    }

    /**
     * Sends one OK result without keepCallback, so the JavaScript callback closes after this code.
     */
    private void onceScan(HmsScan hmsScan){
        JSONObject obj = new JSONObject();
        try {
            obj.put(TEXT, hmsScan.getOriginalValue());
            obj.put(FORMAT, hmsScan.getScanType());
            obj.put(CANCELLED, false);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.d(TAG, "This should never happen");
        }
    }

    /**
     * A result is sent when its text differs from the last one sent, or when the same text comes
     * more than 1000 ms after the last send. The time is updated only on a send: the same code at
     * 0, 600 and 1200 ms sends at 0 and 1200.
     */
    private void continueScan(HmsScan[] result, String scanResult){
        long nowTime = System.currentTimeMillis();
        boolean send = false;
        if (!scanResult.equals(this.lastScanResult)) {
            this.lastScanResult = scanResult;
            this.lastScanTime = nowTime;
            send = true;
        } else if ((nowTime - this.lastScanTime) > 1000) {
            this.lastScanTime = nowTime;
            send = true;
        }
        if(send){
            remoteView.pauseContinuouslyScan();
            remoteView.resumeContinuouslyScan();
            JSONObject obj = new JSONObject();
            try {
                obj.put(TEXT, result[0].getOriginalValue());
                obj.put(FORMAT, result[0].getScanType());
                obj.put(CANCELLED, false);
                PluginResult r = new PluginResult(PluginResult.Status.OK, obj);
                // The callback is kept open so later codes in the same continuous session can
                // reach it.
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            } catch (JSONException e) {
                Log.d(TAG, "This should never happen");
            }
        }
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest integer; for
     * example, 15 dp at density 1.5 gives 22.5, which rounds to 23.
     */
    private int dpToPixel(int value){
        float density = cordova.getActivity().getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
