/*
 * Draws a lightestgray ring with a colorPrimary arc over it, sweeping the progress share of 360
 * degrees clockwise from 12 o'clock, as the largest circle centred in the padded area.
 */
package com.calvirio.commonlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;

/**
 * 圆环进度：浅色整圈上画出 progress% 的主题色圆弧，从 12 点方向顺时针。
 * Starts at 25 %, so a loading dialog that rotates the view shows a turning arc.
 */
public class CircularProgressView extends View {

    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 25;

    public CircularProgressView(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Both paints get the same 3dp stroke, so the arc covers the ring exactly.
        float width = TwsTools.dip2px(context, 3);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(width);
        mBackPaint.setColor(getResources().getColor(R.color.lightestgray));
        mProgPaint.setStyle(Paint.Style.STROKE);
        mProgPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgPaint.setStrokeWidth(width);
        mProgPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * @param progress 0..100
     */
    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 draws a full arc, -5 none; invalidate schedules the
        // redraw.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes straddle their path, so the oval is inset by half a stroke to keep the ring
        // inside the square.
        float half = mProgPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Example: a 100 x 60 view without padding and a 6px stroke gives size 60, left 20, top 0,
        // and an oval from (23, 3) to (77, 57).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mRect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(mRect, mBackPaint);
        // Angle -90 is 12 o'clock; progress 25 sweeps 360 * 25 / 100 = 90 degrees.
        canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mProgPaint);
    }
}
