/**
 * Stand-in for com.heiko.scan.ScanBoxView (scan box overlay): a plain replacement so the project's code
 * runs; draws the frame of a rectWidth x rectHeight box, centred across the view, topOffset below its top.
 */
package com.heiko.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScanBoxView extends View {

    private final Paint paint = new Paint();
    private int rectWidth;
    private int rectHeight;
    private int topOffset;

    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GREEN);
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        invalidate();
    }

    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        invalidate();
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = (getWidth() - rectWidth) / 2;
        canvas.drawRect(left, topOffset, left + rectWidth, topOffset + rectHeight, paint);
    }
}
