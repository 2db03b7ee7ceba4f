/**
 * Stand-in for the zltd scan engine com.zltd.decoder.DecoderManager (devices with no vendor scan
 * broadcast): a plain replacement so Scanner runs. singleShoot takes one preview frame of the device
 * camera, reads it through ZXing (standin.scan.CameraDecoder, shared with the scan kit stand-in) and tells
 * the listeners the code and its format, or "Decode is interruptted" when the frame holds no code or no
 * camera can be opened.
 */
package com.zltd.decoder;

import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.Result;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.scan.CameraDecoder;

public class DecoderManager implements CameraDecoder.Listener {

    private static final String TAG = "DecoderManager";
    private static final int RETURN_OK = 0;
    private static final int RETURN_CAMERA_CONN_ERR = 259;
    private static final String INTERRUPTED = "Decode is interruptted";

    private static DecoderManager instance;

    private final Set<IDecoderStatusListener> listeners = new CopyOnWriteArraySet<>();
    private final CameraDecoder decoder = new CameraDecoder(this);

    public interface IDecoderStatusListener {
        void onDecoderStatusChanage(int status);

        void onDecoderResultChanage(String result, String type);
    }

    public static synchronized DecoderManager getInstance() {
        if (instance == null) {
            instance = new DecoderManager();
        }
        return instance;
    }

    public int connectDecoderSRV() {
        return Camera.getNumberOfCameras() > 0 ? RETURN_OK : RETURN_CAMERA_CONN_ERR;
    }

    public void disconnectDecoderSRV() {
        decoder.stop();
    }

    public void addDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.add(listener);
    }

    public void removeDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.remove(listener);
    }

    public void setDataTransferType(int type) {
        // Results always go to the listeners.
    }

    public void singleShoot() {
        if (!decoder.start()) {
            report(INTERRUPTED, "");
        }
    }

    public void stopDecode() {
        decoder.stop();
    }

    public void enableLight(int light, boolean on) {
        Log.d(TAG, "light " + light + (on ? " on" : " off"));
    }

    public int getFlashMode() {
        return 0;
    }

    @Override
    public void onFrame(Result code) {
        decoder.stop();
        if (code == null) {
            report(INTERRUPTED, "");
        } else {
            report(code.getText(), code.getBarcodeFormat().name());
        }
    }

    private void report(String result, String type) {
        for (IDecoderStatusListener listener : listeners) {
            listener.onDecoderResultChanage(result, type);
        }
    }
}
