package com.jalbebex.retail;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** The device camera: Robolectric's (registered for every run in robolectric.properties), keeping the one last opened so that a test can show it a code. */
@Implements(Camera.class)
public class LastCamera extends ShadowCamera {
    private static Camera last;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        last = ShadowCamera.open(cameraId);
        return last;
    }

    /** Hands the camera last opened an NV21 preview frame showing a QR code of text (no code when null). */
    public static void show(String text) {
        Camera.Size size = last.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            try {
                BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
                for (int y = 0; y < code.getHeight(); y++) {
                    for (int x = 0; x < code.getWidth(); x++) {
                        if (code.get(x, y)) {
                            frame[(y + (size.height - 300) / 2) * size.width + x + (size.width - 300) / 2] = 0;
                        }
                    }
                }
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
        }
        shadowOf(last).invokePreviewCallback(frame);
    }

    public static boolean previewing() {
        return shadowOf(last).isPreviewing() && !shadowOf(last).isReleased();
    }
}
