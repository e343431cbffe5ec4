/*
 * Stand-in for the HiChip camera SDK's video view (com.hichip.control.HiGLMonitor). The vendor's view renders
 * decoded (fisheye) video; this one is a plain View that layouts hold and that shows the last live frame the
 * session gave it (a plain picture), counting the frames and keeping the camera's time of the last one. It keeps
 * the view state its callers set (FishEyeHiGLMonitorHelper, Fish_Playback_HichipActivity): screen mode,
 * cruise, gestures and the zoom level GetFishLager() reports. Written from those callers; not the vendor's code.
 */
package com.hichip.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class HiGLMonitor extends View {

    /** The frame shown while there is no picture. */
    private static final int FRAME_COLOR = Color.rgb(0x20, 0x20, 0x20);

    /** Zoom level: 0 is the whole picture; SetPosition(true, ..) zooms in to ZOOM_IN_LEVEL. */
    private static final int ZOOM_IN_LEVEL = 8;

    private int fishLager = 0;
    private int zoomPosition = 0;
    private boolean cruise = false;
    private int showMode = 0;
    private int showModeNum = 1;
    private int lastGesture = -1;
    private int gestureCount = 0;
    private boolean paused = false;
    private volatile Bitmap frame;
    private volatile int frameCount;
    private volatile long frameTime;

    public HiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap f = frame;
        if (f == null) {
            canvas.drawColor(FRAME_COLOR);
        } else {
            canvas.drawBitmap(f, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    /**
     * The SDK side (HiChipSession) hands each live frame here, with the camera's time (ms) of the frame.
     */
    public void showFrame(Bitmap frame, long time) {
        this.frame = frame;
        frameCount++;
        frameTime = time;
        postInvalidate();
    }

    /**
     * How far the picture is zoomed in: 0 whole picture, up to 8 zoomed in on a position.
     */
    public int GetFishLager() {
        return fishLager;
    }

    public void SetCruise(boolean cruise) {
        this.cruise = cruise;
        postInvalidate();
    }

    /**
     * One step of a drag on the picture (rotate, tilt or move, by gesture number).
     */
    public void SetGesture(int gesture) {
        SetGesture(gesture, -1);
    }

    /**
     * One step of a drag on one part (0-3) of a split picture.
     */
    public void SetGesture(int gesture, int part) {
        lastGesture = gesture;
        gestureCount++;
        postInvalidate();
    }

    /**
     * Zooms in on (true) or back out of (false) one of the picture's positions.
     */
    public void SetPosition(boolean zoomIn, int position) {
        fishLager = zoomIn ? ZOOM_IN_LEVEL : 0;
        zoomPosition = position;
        postInvalidate();
    }

    /**
     * Picture layout: mode and number of pictures, e.g. (3, 1) split in four, (0, 4) four PTZ views.
     */
    public void SetShowScreenMode(int mode, int num) {
        showMode = mode;
        showModeNum = num;
        fishLager = 0;
        postInvalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        postInvalidate();
    }
}
