/**
 * Stand-in for HMS Scan Kit's com.huawei.hms.hmsscankit.RemoteView: a plain replacement so the project's
 * code runs. It shows no camera picture; between onStart and onStop it takes the preview frames of the
 * device camera, reads them through ZXing (standin.scan.CameraDecoder) and reports each code read to
 * OnResultCallback (in single mode only the first one), or a camera that can't be opened to OnErrorCallback.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.huawei.hms.ml.scan.HmsScan;

import standin.scan.CameraDecoder;

public class RemoteView extends FrameLayout implements CameraDecoder.Listener {

    private static final String TAG = "RemoteView";
    private static final int ERROR_CAMERA = -1;

    private final boolean continuouslyScan;
    private final CameraDecoder decoder = new CameraDecoder(this);
    private OnResultCallback onResultCallback;
    private OnErrorCallback onErrorCallback;
    private boolean paused;
    private boolean done;
    private boolean light;

    private RemoteView(Context context, boolean continuouslyScan) {
        super(context);
        this.continuouslyScan = continuouslyScan;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.onResultCallback = callback;
    }

    public void setOnErrorCallback(OnErrorCallback callback) {
        this.onErrorCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        // No light sensor here: the callback is never told.
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        startCamera();
    }

    public void onResume() {
        startCamera();
    }

    public void onStop() {
        decoder.stop();
    }

    public void onDestroy() {
        decoder.stop();
    }

    public void switchLight() {
        light = !light;
        Log.d(TAG, "light " + (light ? "on" : "off"));
    }

    public boolean getLightStatus() {
        return light;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    private void startCamera() {
        // A single scan that has read its code doesn't start again.
        if (!done && !decoder.start() && onErrorCallback != null) {
            onErrorCallback.onError(ERROR_CAMERA);
        }
    }

    @Override
    public void onFrame(Result code) {
        if (code == null || paused || done || onResultCallback == null) {
            return;
        }
        if (!continuouslyScan) {
            done = true;
            decoder.stop();
        }
        onResultCallback.onResult(new HmsScan[]{new HmsScan(code.getText(), code.getBarcodeFormat().name())});
    }

    public static class Builder {

        private Activity context;
        private boolean continuouslyScan;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public Builder setFormat(int format) {
            // Every format that ZXing reads is read.
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, continuouslyScan);
        }
    }
}
