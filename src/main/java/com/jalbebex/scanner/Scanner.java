/*
 * Forwards barcodes from the device's built-in scanner to the web page as 'scanner.scanCode'
 * document events in a Cordova plugin. At initialize it reads the ro.build.product property and
 * chooses a path. For listed product names it registers a broadcast receiver for that device's
 * scan action; every other device connects to the DecoderManager service and listens for decode
 * results. The same product lists decide the behaviour of onResume, onPause, onDestroy and the
 * singleShoot action. Broadcast devices skip the decoder lifecycle and only unregister their
 * receiver on destroy, while decoder devices reconnect on resume and disconnect on pause. Decoder
 * results reach the page through mHandler, while the broadcast receivers call the web view
 * directly.
 */
package com.jalbebex.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.zltd.decoder.DecoderManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scanner extends CordovaPlugin implements DecoderManager.IDecoderStatusListener {

    private static final String TAG = "jalbebexScanner";

    /**
     * Set true when a decode result reports an interrupted decode, and false for a real barcode.
     */
    protected boolean isScanTimeOut = false;

    private static final int OPENLIGHT = 1;
    private static final int CLOSELIGHT = 2;

    /**
     * Assigned only on the decoder path in initialize; the broadcast paths leave it null.
     */
    protected DecoderManager mDecoderMgr = null;

    protected boolean isOnResume = false;
    protected int scanCase = 0;

    private String product;
    private BroadcastReceiver vendorReceiver; // 厂商扫码广播接收器，销毁时注销

    private int mPressType = 0;
    private boolean isSingleScanning = false;
    protected final static int DECODE_TIMEOUT = 2100;
    /**
     * mElapsedTime is computed on each decode result as the result time minus mStartTime.
     */
    private long mStartTime, mEndTime, mElapsedTime;
    private boolean mContinue;

    public static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";
    public static final String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";
    public static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
    public static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";
    public static final String KEY_CHARSET_ACTION = "android.intent.actionCHARSET";
    public static final String KEY_BARCODE_UROVO_ACTION = "android.intent.ACTION_DECODE_DATA";

    protected static LightControlHandler lightControlHandler;
    protected static int RETURN_CAMERA_CONN_ERR = 259;

    /**
     * A Handler created without a looper binds to the looper of the thread that constructs the
     * plugin, so decode results are dispatched from there rather than from the decoder callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 在这里处理消息
            String msgStr = (String)msg.obj;
            // Interrupted decodes post an empty string, which sendDataToSubscriber drops, so only
            // real barcodes reach the page.
            Log.d(TAG, msgStr);
            sendDataToSubscriber(msgStr);
        }
    };
    private void sendDataToSubscriber(String data)
    {
        if (data != null && data!="") {
            // JSONObject.quote escapes the barcode into a double-quoted string literal; for
            // example, abc becomes {'value':"abc"} inside the fireDocumentEvent call.
            String jsonData = "{'value':" + JSONObject.quote(data) + "}";
            String jsString = String.format("cordova.fireDocumentEvent('scanner.scanCode',%s)", jsonData);
            webView.sendJavascript(jsString);
        }
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "onCreate ..");

        // The product name is read once here, and each later lifecycle method compares against the
        // same name lists to pick its path.
        product = SystemProperties.get("ro.build.product");
        if(product.equals("QS-I50P")) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCANRESULT");
            // The receiver is kept in vendorReceiver so that onDestroy can unregister it.
            cordova.getActivity().registerReceiver(vendorReceiver = scannerBroadcastReceiver, filter);
        } else if (product.equals("L2") || product.equals("V2_PRO") || product.equals("D2_d_2nd") || product.equals("d2d") || product.equals("D2_d") || product.equals("D2_2nd") || product.equals("T2") || product.equals("d2") || product.equals("T2s") || product.equals("D2")  || product.equals("D3")  || product.equals("D3_PRO")) {
            final scannerBroadcastReceiverL2 receiver=new scannerBroadcastReceiverL2();
            final IntentFilter filter=new IntentFilter();
            filter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
            cordova.getActivity().registerReceiver(vendorReceiver = receiver,filter);
        } else if(product.equals("msm8916_32")) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(KEY_BARCODE_UROVO_ACTION);
            cordova.getActivity().registerReceiver(vendorReceiver = scannerBroadcastReceiverUROVO, filter);
        } else {
            // The light handler is static, so it is created once and shared by every plugin
            // instance.
            if (lightControlHandler == null) {
                lightControlHandler = new LightControlHandler();
            }

            mDecoderMgr = DecoderManager.getInstance();
            connectDecoderSRV();
        }
    }

    /**
     * Maps each byte to the char with the same unsigned value, 0 to 255; for example, byte -61
     * becomes 195, or U+00C3. Null or empty input returns null, which the receiver that uses this
     * method skips.
     */
    public static String bytesToString(byte[] b) {

        StringBuilder sb = new StringBuilder("");
        if(b == null || b.length <= 0){
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            sb.append((char)v);
        }
        return sb.toString();
    }

    private BroadcastReceiver scannerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data=intent.getStringExtra("value");

            String jsonData = "{'value':" + JSONObject.quote(String.valueOf(data)) + "}";
            String jsString = String.format("cordova.fireDocumentEvent('scanner.scanCode',%s)", jsonData);
            webView.sendJavascript(jsString);
        }
    };

    public class scannerBroadcastReceiverL2 extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String data=intent.getStringExtra("data");
            if(data != null && !data.isEmpty()) {
                // Character 10 is the line feed; when one is found after the first position, every
                // line feed is removed before the data is sent.
                if (data.indexOf(10) > 0){
                    data = data.replace("\n", "");
                }
                String jsonData = "{'value':" + JSONObject.quote(data) + "}";
                String jsString = String.format("cordova.fireDocumentEvent('scanner.scanCode',%s)", jsonData);
                webView.sendJavascript(jsString);
            }
        }
    }

    private BroadcastReceiver scannerBroadcastReceiverUROVO = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barcode = intent.getByteArrayExtra("barcode");
            String data=bytesToString(barcode);
            if(data != null && !data.isEmpty()) {
                String jsonData = "{'value':" + JSONObject.quote(data) + "}";
                String jsString = String.format("cordova.fireDocumentEvent('scanner.scanCode',%s)", jsonData);
                webView.sendJavascript(jsString);
            }
        }
    };

    /**
     * Sends the decode-data action with its own name as a true extra; used by singleShoot for the
     * msm8916_32 product.
     */
    public void openUROVO(){
        Intent scannerService = new Intent(KEY_BARCODE_UROVO_ACTION);
        scannerService.putExtra("android.intent.ACTION_DECODE_DATA",true);
        cordova.getActivity().sendBroadcast(scannerService);
    }

    /**
     * Enables the scanner by broadcast; singleShoot pairs it with setOutputMode(1) for QS-I50P.
     */
    public void open() {
        Intent scannerService = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
        scannerService.putExtra("android.intent.action.BARCODESCAN", true);
        cordova.getActivity().sendBroadcast(scannerService);
    }

    public void scan_start() {
        //send broadcast
        Intent scannerService = new Intent(KEY_BARCODE_STARTSCAN_ACTION);
        cordova.getActivity().sendBroadcast(scannerService);
    }

    public void setOutputMode(int value) {
        Intent scannerService=new Intent(KEY_OUTPUT_ACTION);
        scannerService.putExtra("android.intent.action.BARCODEOUTPUT",value);
        cordova.getActivity().sendBroadcast(scannerService);
    }

    /**
     * OPENLIGHT and CLOSELIGHT switch light 3 on or off, and also lights 1 and 2 when the
     * decoder's flash mode is 1.
     */
    public class LightControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "lightControlHandler msg.what = " + msg.what + " mDecoderMgr = " + mDecoderMgr);
            if (mDecoderMgr != null) {
                Log.d(TAG, "FlashMode = " + mDecoderMgr.getFlashMode());
            }
            switch (msg.what) {
                case OPENLIGHT:
                    if (mDecoderMgr != null) {
                        mDecoderMgr.enableLight(3, true);
                        if (mDecoderMgr.getFlashMode() == 1) {
                            mDecoderMgr.enableLight(1, true);
                            mDecoderMgr.enableLight(2, true);
                        }
                    }
                    break;

                case CLOSELIGHT:
                    if (mDecoderMgr != null) {
                        mDecoderMgr.enableLight(3, false);
                        if (mDecoderMgr.getFlashMode() == 1) {
                            mDecoderMgr.enableLight(1, false);
                            mDecoderMgr.enableLight(2, false);
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.d(TAG, "onResume this=" + this);
        // This list matches the broadcast products from initialize, so those devices keep their
        // receiver and skip the decoder reconnect.
        if (product.equals("QS-I50P") || product.equals("L2") || product.equals("msm8916_32") || product.equals("V2_PRO") || product.equals("D2_d_2nd") || product.equals("d2d") || product.equals("D2_d") || product.equals("D2_2nd") || product.equals("T2") || product.equals("d2") || product.equals("T2s") || product.equals("D2")  || product.equals("D3")  || product.equals("D3_PRO") ){
            return;
        }
        isOnResume = true;
        scanCase = 0;
        // Reconnecting re-adds this plugin as a status listener, undoing the removal done in
        // onPause.
        connectDecoderSRV();
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "onPause this=" + this);
        super.onPause(true);
        if (product.equals("QS-I50P") || product.equals("L2") || product.equals("msm8916_32") || product.equals("V2_PRO") || product.equals("D2_d_2nd") || product.equals("d2d") || product.equals("D2_d") || product.equals("D2_2nd") || product.equals("T2") || product.equals("d2") || product.equals("T2s") || product.equals("D2") || product.equals("D3")  || product.equals("D3_PRO" )){
            return;
        }
        isOnResume = false;
        // Teardown order: stop receiving callbacks, stop any running decode, then release the
        // service connection.
        mDecoderMgr.removeDecoderStatusListener(this);
        mDecoderMgr.stopDecode();
        mDecoderMgr.disconnectDecoderSRV();
    }

    protected boolean isScanTimeOut() {
        return isScanTimeOut;
    }

    @Override
    public void onDecoderStatusChanage(int status) {
    }

    @Override
    public void onDecoderResultChanage(String barcodeStr, String codeType) {
        isScanTimeOut = false;
        mEndTime = System.currentTimeMillis();
        mElapsedTime = mEndTime - mStartTime;
        // Results starting with the interrupted marker are treated as timeouts and send an empty
        // string; any other text is forwarded as the barcode.
        if(barcodeStr.startsWith("Decode is interruptted")) {
            isScanTimeOut = true;
            Message msg = mHandler.obtainMessage(0);
            msg.obj = "";
            mHandler.sendMessage(msg);
        } else {
            isScanTimeOut = false;
            Message msg = mHandler.obtainMessage(1);
            msg.obj = barcodeStr;
            mHandler.sendMessage(msg);
        }
        // A completed decode ends a single scan when the press type is 0.
        if (mPressType == 0 && isSingleScanning == true) {
            isSingleScanning = false;
        }
        if (mContinue) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Broadcast devices only unregister the receiver saved in initialize; decoder devices just
        // drop the manager reference.
        if(product.equals("QS-I50P") || product.equals("L2") || product.equals("msm8916_32") || product.equals("V2_PRO") || product.equals("D2_d_2nd") || product.equals("d2d") || product.equals("D2_d") || product.equals("D2_2nd") || product.equals("T2") || product.equals("d2") || product.equals("T2s") || product.equals("D2")  || product.equals("D3")  || product.equals("D3_PRO" )){
            cordova.getActivity().unregisterReceiver(vendorReceiver);
            return;
        }
        mDecoderMgr = null;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // singleShoot is the only action; any other name returns false, which Cordova reports as
        // an unknown action.
        if (action.equals("singleShoot")) {
            this.singleShoot(callbackContext);
            return true;
        }
        return false;
    }

    private void connectDecoderSRV() {
        // A camera connection error is only logged; the listener and the transfer type 3 are still
        // applied.
        if (RETURN_CAMERA_CONN_ERR == mDecoderMgr.connectDecoderSRV()) {
            Log.d(TAG, "RETURN_CAMERA_CONN_ERR");
        }
        mDecoderMgr.addDecoderStatusListener(this);

        mDecoderMgr.setDataTransferType(3);
    }

    private void singleShoot(CallbackContext callbackContext) {
        // Success means only that the request was issued; the barcode arrives later as a
        // scanner.scanCode event. The listed broadcast products reply success without sending
        // anything.
        if (product.equals("QS-I50P")) {
            open();
            setOutputMode(1);
            callbackContext.success("success");
        } else if (product.equals("L2") || product.equals("V2_PRO") || product.equals("D2_d_2nd") || product.equals("d2d") || product.equals("D2_d") || product.equals("D2_2nd") || product.equals("T2") || product.equals("d2") || product.equals("T2s") || product.equals("D2")  || product.equals("D3") || product.equals("D3_PRO") ) {
            callbackContext.success("success");
        } else if (product.equals("msm8916_32")) {
            openUROVO();
            callbackContext.success("success");
        } else {
            mDecoderMgr.singleShoot();
            callbackContext.success("success");
        }

    }
}
