/**
 * Stand-in helper, part of no vendor SDK: the one piece of code that the scan kit stand-in
 * (com.huawei.hms.hmsscankit.RemoteView) and the scan engine stand-in (com.zltd.decoder.DecoderManager)
 * both read codes with. It opens the device camera (android.hardware.Camera), takes its NV21 preview
 * frames and reads each one through ZXing.
 */
package standin.scan;

import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CameraDecoder implements Camera.PreviewCallback {

    private static final String TAG = "CameraDecoder";

    /** Told of each preview frame: the code read in it, or null when it holds none. */
    public interface Listener {
        void onFrame(Result code);
    }

    private final Listener listener;
    private Camera camera;

    public CameraDecoder(Listener listener) {
        this.listener = listener;
    }

    /** Opens the back camera and starts its preview; false when no camera can be opened. */
    public boolean start() {
        if (camera != null) {
            return true;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "camera can't be opened", e);
        }
        if (camera == null) {
            return false;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
        return true;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (camera == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result code;
        try {
            code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            code = null;
        }
        listener.onFrame(code);
    }
}
