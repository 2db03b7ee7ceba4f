/*
 * Shows a centred square scan box over an HMS Scan Kit RemoteView and returns what it reads to the
 * caller as an activity result. onCreate sizes the box from the display and builds a RemoteView
 * that stops after one read. It wires the result and error callbacks to setResult and finish, then
 * adds the view to the rim1 frame. onStart, onResume, onStop and onDestroy each pass the same
 * lifecycle step on to the RemoteView.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.heiko.scan.ScanBoxView;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.retail.R;

/**
 * Full-screen scanner that JalbebexQrcodeScan.scan() starts for a result. The first code read finishes it
 * with RESULT_OK and the extras SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (its format); back leaves
 * RESULT_CANCELED; a camera that can't be opened gives RESULT_FIRST_USER.
 */
public class ScanActivity extends Activity {

    /**
     * Intent extra keys that the starting code reads from the returned data.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_view);

        // The box is a square 60% of the shorter side of the screen, centred.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The 0.6 factor is truncated to whole pixels. On a 1080x1920 screen: min is 1080, times
        // 0.6 gives 648.
        int rectSize = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.6);
        ScanBoxView boxView = findViewById(R.id.scanBoxView);
        boxView.setRectWidth(rectSize);
        boxView.setRectHeight(rectSize);
        // The same example continues: (1920 - 648) / 2 = 636 px from the top, so the box sits
        // vertically centred.
        boxView.setTopOffset((dm.heightPixels - rectSize) / 2);

        // setContinuouslyScan(false) makes the view deliver a result and stop, which suits one
        // code per activity.
        remoteView = new RemoteView.Builder()
                .setContext(this)
                .setContinuouslyScan(false)
                .setFormat(0)
                .build();
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // An empty or missing reading is ignored: the activity stays open and the camera
                // keeps scanning.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    Intent data = new Intent();
                    data.putExtra(SCAN_RESULT, result[0].getOriginalValue());
                    // The scan type is an int from HmsScan, passed on as its decimal string.
                    data.putExtra(SCAN_RESULT_FORMAT, String.valueOf(result[0].getScanType()));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(int errorCode) {
                // Every error code ends the same way: RESULT_FIRST_USER with no data intent.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
        // The RemoteView must receive onCreate, with the saved state, before the lifecycle calls
        // that follow.
        remoteView.onCreate(savedInstanceState);
        FrameLayout rim1 = findViewById(R.id.rim1);
        rim1.addView(remoteView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
    }
}
