/*
 * Sends each touch to a pinch detector and a double-tap detector before the Gallery sees it, and
 * both act on the selected child through MyImageView.zoomTo. Scroll and fling handling read that
 * child's scale: while it is zoomed in, drags move the picture through postTranslate and flings
 * are swallowed. At the fitted scale, the Gallery pages as normal.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

/**
 * 图片浏览用的 Gallery：一次翻一张；当前图片为 MyImageView 时可双指缩放、双击放大/还原，
 * 放大后拖动先移动图片，图片到边后才翻页。
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

    /**
     * Both detectors are built in init, which every constructor calls, and they are fed from
     * onTouchEvent.
     */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDoubleTapDetector;

    public MyGallery(Context context) {
        super(context);
        init(context);
    }

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                MyImageView image = getSelectedImage();
                if (image == null) {
                    return false;
                }
                // The scale is relative; for example, a current 1.5 times a pinch factor of 1.2
                // asks for 1.8 around the point between the fingers.
                image.zoomTo(image.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mDoubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                MyImageView image = getSelectedImage();
                if (image == null) {
                    return false;
                }
                // A zoomed-in picture goes back to fitted, and a fitted one zooms to MAX_SCALE /
                // 1.5, which is 2.0 with MAX_SCALE at 3.0.
                image.zoomTo(image.getScale() > 1f ? 1f : MyImageView.MAX_SCALE / 1.5f, e.getX(), e.getY());
                return true;
            }
        });
    }

    private MyImageView getSelectedImage() {
        View view = getSelectedView();
        // This returns null when nothing is selected or when the selected child is another kind of
        // view, and every gesture handler then does nothing.
        return view instanceof MyImageView ? (MyImageView) view : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors first, so each one sees a whole gesture even when the
        // Gallery does not.
        mScaleDetector.onTouchEvent(event);
        mDoubleTapDetector.onTouchEvent(event);
        // While pinching, or with two or more fingers down, the Gallery gets no event, so it
        // neither scrolls nor flings.
        if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        MyImageView image = getSelectedImage();
        if (image != null && image.getScale() > 1f) {
            RectF rect = image.getImageRect();
            // Moving toward an edge the picture has already reached turns the page instead.
            boolean atEdge = (distanceX > 0 && rect.right <= image.getWidth() + 0.5f)
                    || (distanceX < 0 && rect.left >= -0.5f);
            if (!atEdge) {
                // Gallery gives the distance as the previous position minus the current one, so it
                // is negated to make the picture follow the finger.
                image.postTranslate(-distanceX, -distanceY);
                return true;
            }
        }
        // A fitted picture, or a drag toward an edge already reached, scrolls the Gallery itself.
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * A fling moves exactly one picture, left or right.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        MyImageView image = getSelectedImage();
        if (image != null && image.getScale() > 1f) {
            return true;
        }
        // A finger moving right (or, with no start event, a positive velocity) becomes DPAD_LEFT,
        // which Gallery's key handling treats as one step to the previous item.
        int keyCode = (e1 != null && e2.getX() > e1.getX()) || (e1 == null && velocityX > 0)
                ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(keyCode, null);
        return true;
    }
}
