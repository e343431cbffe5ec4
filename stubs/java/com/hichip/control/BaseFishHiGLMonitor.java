/*
 * Stand-in for the HiChip camera SDK's fisheye video view (com.hichip.control.BaseFishHiGLMonitor), the base of
 * base.Fish_HiGLMonitor. Like HiGLMonitor it shows a solid frame; it keeps the screen size, view type, lens type
 * and the visible part (matrix) its callers set. Written from its callers; not the vendor's code.
 */
package com.hichip.control;

import android.content.Context;
import android.util.AttributeSet;

public class BaseFishHiGLMonitor extends HiGLMonitor {

    private int screenWidth;
    private int screenHeight;
    private int viewType;
    private int flensType;
    private int matrixLeft, matrixBottom, matrixWidth, matrixHeight;

    public BaseFishHiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the area the picture is drawn in.
     */
    public void SetScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        postInvalidate();
    }

    /**
     * 0 plain picture, 1 fisheye picture.
     */
    public void SetViewType(int viewType) {
        this.viewType = viewType;
        postInvalidate();
    }

    /**
     * The fisheye lens type the camera reports.
     */
    public void setFlensType(int flensType) {
        this.flensType = flensType;
        postInvalidate();
    }

    /**
     * The part of the (zoomed) picture shown: left and bottom offset, width and height in pixels.
     */
    public void setMatrix(int left, int bottom, int width, int height) {
        matrixLeft = left;
        matrixBottom = bottom;
        matrixWidth = width;
        matrixHeight = height;
        postInvalidate();
    }
}
