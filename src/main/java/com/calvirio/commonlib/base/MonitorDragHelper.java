/*
 * Turns finger drags into a clamped offset for a zoomed video picture. onDown records the raw
 * start point. onMove compares each move with that point; once either axis passes the threshold,
 * it shifts the given left and bottom, clamps them, stores them in the public fields and moves the
 * start point. onDown has to come first in each gesture, otherwise the first move is measured from
 * the previous gesture's last point, or from (0, 0). resizeVideoWrapper separately fits the
 * monitor's parent to a video aspect ratio.
 */
package com.calvirio.commonlib.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 视频画面共用的拖动和尺寸计算，Fish_HiGLMonitor（HiChip）和 MyLiveViewGLMonitor（TUTK）都用它。
 * 画面位置按 left / bottom（距左边、底边）和 width / height 记，放大后的画面必须盖满屏幕。
 */
public class MonitorDragHelper {
    /**
     * 拖动阈值（像素）
     */
    private final int pyl;
    private float lastX = 0;
    private float lastY = 0;

    /**
     * onMove 算出的新位置
     */
    public int left;
    public int bottom;

    public MonitorDragHelper(int pyl) {
        this.pyl = pyl;
    }

    public void onDown(MotionEvent event) {
        lastX = event.getRawX();
        lastY = event.getRawY();
    }

    /**
     * 按手指移动算出新位置（结果在 left / bottom）。两个方向都小于阈值时不动，返回 false，
     * 这时不更新起点，小步移动会累积到超过阈值为止。
     */
    public boolean onMove(MotionEvent event, int left, int bottom, int width, int height, int screen_width, int screen_height) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float deltaX = rawX - lastX;
        float deltaY = rawY - lastY;
        if (Math.abs(deltaX) < pyl && Math.abs(deltaY) < pyl) {
            return false;
        }

        // The compound assignments cast back to int, so fractional pixels of the delta are
        // dropped.
        left += deltaX;
        // Raw Y grows downward, so dragging down lowers bottom.
        bottom -= deltaY;

        // Clamp so the picture keeps covering the screen, e.g. width 2000 on a 1080 screen keeps
        // left within -920..0.
        if (left > 0)
            left = 0;
        if (bottom > 0)
            bottom = 0;
        if (left + width < screen_width)
            left = screen_width - width;
        if (bottom + height < screen_height)
            bottom = screen_height - height;
        // When the picture is narrower than the screen, the screen_width - width clamp wins, so
        // left ends positive: width 800 on a 1080 screen gives left 280.
        if (left <= -width)
            left = -width;
        if (bottom <= -height)
            bottom = -height;

        this.left = left;
        this.bottom = bottom;
        // The start point moves only after an accepted move, so rejected small steps keep counting
        // from the old point.
        lastX = rawX;
        lastY = rawY;
        return true;
    }

    /**
     * 按摄像机画面比例调整视频外框（monitor 的父 View）的大小，例如竖屏 1080x1920、16:9 得到 1080x607
     */
    public static void resizeVideoWrapper(View monitor, int phoneScreenWidth, int phoneScreenHeight, float ratio) {
        View mVideoWrapper = (View) monitor.getParent();
        ViewGroup.LayoutParams videoWrapperLP = mVideoWrapper.getLayoutParams();

        // A screen wider than the video keeps the full height and narrows the width: 2400x1080
        // with ratio 16/9 gives 1920x1080.
        if (((float) phoneScreenWidth / phoneScreenHeight) > ratio) {
            videoWrapperLP.height = phoneScreenHeight;
            videoWrapperLP.width = (int) (phoneScreenHeight * ratio);
        } else {
            videoWrapperLP.height = (int) (phoneScreenWidth / ratio);
            videoWrapperLP.width = phoneScreenWidth;
        }

        mVideoWrapper.setLayoutParams(videoWrapperLP);
    }
}
