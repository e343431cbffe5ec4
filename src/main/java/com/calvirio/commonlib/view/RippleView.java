/*
 * Draws a waiting animation: a solid centre disc with RIPPLE_COUNT translucent circles that grow
 * from the disc to the largest centred circle and fade out, each repeating every RIPPLE_DURATION
 * ms. start() records a start time and begins a frame loop in which every onDraw posts the next
 * frame while mRunning is set, and detaching from the window clears it.
 */
package com.calvirio.commonlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.calvirio.commonlib.R;

/**
 * 水波纹等待动画：圆环从中心不断向外扩散并渐隐，中心一个实心圆。start() 开始，离开窗口时停止。
 */
public class RippleView extends View {

    /** Time one ring takes from the centre to the edge. */
    private static final long RIPPLE_DURATION = 3000;
    private static final int RIPPLE_COUNT = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private boolean mRunning;
    private long mStartTime;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mColor = getResources().getColor(R.color.colorPrimary);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void start() {
        // A second start() while running is ignored, so the start time is not reset and no extra
        // frame loop is posted.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With mRunning false, the next onDraw draws only the centre disc and posts no further
        // frame.
        mRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        float minRadius = maxRadius / 6;
        // A view with no width or height draws nothing and posts no next frame.
        if (maxRadius <= 0) {
            return;
        }
        if (mRunning) {
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            for (int i = 0; i < RIPPLE_COUNT; i++) {
                // rings start evenly spaced in time
                long t = elapsed - i * RIPPLE_DURATION / RIPPLE_COUNT;
                if (t < 0) {
                    continue;
                }
                // Ring i lags by i*1000 ms; e.g. at elapsed 2500, ring 1 has t 1500, fraction 0.5,
                // alpha 60 and a radius halfway from minRadius to maxRadius.
                float fraction = (t % RIPPLE_DURATION) / (float) RIPPLE_DURATION;
                mPaint.setColor(mColor);
                mPaint.setAlpha((int) (120 * (1 - fraction)));
                canvas.drawCircle(cx, cy, minRadius + (maxRadius - minRadius) * fraction, mPaint);
            }
            postInvalidateOnAnimation();
        }
        // setColor also replaces the alpha left by the last ring, so the disc gets the colour's
        // own opacity.
        mPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, minRadius, mPaint);
    }
}
