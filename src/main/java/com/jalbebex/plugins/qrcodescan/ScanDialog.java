/*
 * Shows a full-screen dialog that cannot be cancelled by the user, hosts a camera scan view, and
 * reports the first decoded code to one listener. A caller builds it with create, registers the
 * listener with forResult, and then calls open. onCreate sizes the window to the owner activity's
 * display and builds the RemoteView with error, light and result callbacks. It then lays out a
 * centred crop region, a square scan box and a bottom bar with an OK button. Whichever of result,
 * error or OK fires first hands off to the listener, clears it so no second callback follows, and
 * dismisses the dialog; onStop then stops and destroys the scan view.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heiko.scan.ScanBoxView;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.retail.R;

public class ScanDialog extends Dialog {

    private RemoteView remoteView;
    /**
     * Set by forResult and cleared after the first outcome is delivered, so each registration
     * receives at most one of onResult, onError or onCancel.
     */
    private OnResultCallbackListener onResultCallbackListener;
    /**
     * Filled by initWindow from the owner activity's display metrics; initView derives the crop
     * rectangle and scan box from these two values.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public ScanDialog(Context context) {
        super(context);
        // Only an Activity context becomes the owner, and initWindow and initView both read
        // getOwnerActivity.
        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_view_layout);
        this.setCanceledOnTouchOutside(false); // 设置点击Dialog外部不消失
        this.setCancelable(false);
        // initWindow must run before initView because the crop and scan-box geometry is computed
        // from the screen size that initWindow stores.
        initWindow();
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 关闭对话框时释放扫码视图
        remoteView.onStop();
        remoteView.onDestroy();
    }

    public RemoteView getRemoteView() {
        return remoteView;
    }

    /**
     * initView assigns a freshly built RemoteView during onCreate, so a view set here before the
     * dialog is first shown gets replaced.
     */
    public void setRemoteView(RemoteView remoteView) {
        this.remoteView = remoteView;
    }

    /**
     * 初始化窗口
     */
    private void initWindow() {
        Window window = getWindow();
        // The transparent background and zero decor padding let the window cover the whole display
        // from origin 0,0.
        window.setBackgroundDrawableResource(R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams dialogParams = window.getAttributes();
        DisplayMetrics displayMetrics = this.getOwnerActivity().getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        dialogParams.width = mScreenWidth;
        dialogParams.height = mScreenHeight;
        dialogParams.y = 0;
        dialogParams.x = 0;
        window.setAttributes(dialogParams);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        // Builds a single-shot scanner (continuous scanning off) from the owner activity, passing
        // format 0 to the builder as given.
        remoteView = new RemoteView.Builder().setContext(this.getOwnerActivity())
                // Whether to support continuous scanning
                .setContinuouslyScan(false)
                .setFormat(0).build();
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(int errorCode) {
                // The error is forwarded only while a listener is still registered; clearing it
                // afterwards stops a later result or cancel from reporting again.
                if (onResultCallbackListener != null) {
                    onResultCallbackListener.onError(errorCode);
                    onResultCallbackListener = null;
                    ScanDialog.this.dismiss();
                }
            }
        });
        // Set callback for identifying ambient light (the flash needs to be enabled and disabled manually).
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // switchLight toggles the flash, so the getLightStatus check keeps it from turning
                // an already lit flash off; this callback only ever switches the flash on.
                if (visible && !remoteView.getLightStatus()) {
                    remoteView.switchLight();
                }
            }
        });
        //set customized scanning result callback
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Only the first entry is used, and only if it exists and has a non-empty original
                // value; null, empty or blank results are ignored.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    if (onResultCallbackListener != null) {
                        onResultCallbackListener.onResult(result[0]);
                        onResultCallbackListener = null;
                        ScanDialog.this.dismiss();
                    }
                }
            }
        });
        // The scan view goes through its lifecycle in order: onCreate here, then it is added to
        // the preview frame, then onStart.
        remoteView.onCreate(null);
        FrameLayout scanPreviewLayout = this.findViewById(R.id.rim1);
        ScanBoxView scanBoxView = this.findViewById(R.id.scanBoxView);
        // Example on a 1080x1920 screen: cropWidth 648 and cropHeight 1536, giving left 216, right
        // 864, top 192 and bottom 1728.
        int cropWidth = (int) (mScreenWidth * 0.6); // 扫描窗的宽度
        int cropHeight = (int) (mScreenHeight * 0.8); // 扫描窗的高度

        Rect cropRect = new Rect();
        cropRect.left = (mScreenWidth - cropWidth) / 2;
        cropRect.right = mScreenWidth / 2 + cropWidth / 2;
        cropRect.top = mScreenHeight / 2 - cropHeight / 2;
        cropRect.bottom = mScreenHeight / 2 + cropHeight / 2;

        // Continuing the 1080x1920 example, the box is (1536-40)*0.6 = 897.6, truncated to 897;
        // the top offset is 960 - 897/2 (448) - 30 = 482.
        double scanBoxSize = (cropHeight - 40) * 0.6;

        scanBoxView.setTopOffset(mScreenHeight / 2 - (int) scanBoxSize / 2 - 30);
        scanBoxView.setRectHeight((int) scanBoxSize);
        scanBoxView.setRectWidth((int) scanBoxSize);
        scanPreviewLayout.addView(remoteView);
        remoteView.onStart();

        // The outline clips the root view to the crop rectangle, so only the centred region of the
        // preview and overlay is drawn.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRect(cropRect.left, cropRect.top,
                        cropRect.right, cropRect.bottom);
            }
        };

        FrameLayout layout = findViewById(R.id.rootView);

        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dip2px(getContext(), 40));

        llp.gravity = Gravity.BOTTOM;
        // With the example numbers, the margin is 1920 - 1728 = 192, so the 40dp bar sits flush
        // with the bottom of the crop; leftMargin 216 and width 648 align it horizontally with the
        // crop.
        llp.bottomMargin = mScreenHeight - cropRect.bottom;

        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_scan_view_layout_bottom, null);

        llp.leftMargin = cropRect.left;
        llp.width = cropWidth;
        linearLayout.setLayoutParams(llp);
        layout.addView(linearLayout);
        layout.setOutlineProvider(viewOutlineProvider);
        // Outline clipping is only available on API 21 and later, which is why initView carries
        // the RequiresApi annotation.
        layout.setClipToOutline(true);

        linearLayout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK dismisses first and then reports onCancel, once, to any listener still
                // registered.
                ScanDialog.this.dismiss();
                if (onResultCallbackListener != null) {
                    onResultCallbackListener.onCancel();
                    onResultCallbackListener = null;
                }
            }
        });
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel; for example,
     * 40dp at density 2.75 gives 110.5, which becomes 110.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static ScanDialog create(Activity activity) {
        return new ScanDialog(activity);
    }

    /**
     * The listener is used at most once, so it should be registered before open is called or
     * before a scan can finish.
     */
    public void forResult(OnResultCallbackListener onResultCallbackListener) {
        this.onResultCallbackListener = onResultCallbackListener;
    }

    /**
     * The first show triggers onCreate, which builds the scan view; returning this allows
     * create(activity).open() style chaining.
     */
    public ScanDialog open() {
        this.show();
        return this;
    }

    public interface OnResultCallbackListener {
        void onResult(HmsScan result);
        void onError(int code);
        void onCancel();
    }
}
