package com.calvirio.commonlib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片浏览用的 ImageView，配合 MyGallery 缩放和拖动。
 * The picture is fitted to the screen and centred; MyGallery then zooms it (zoomTo) and moves it
 * (postTranslate). The picture is never made smaller than the fitted size. The image size given to
 * the constructor is used until a bitmap is set.
 */
public class MyImageView extends ImageView {

    static final float MAX_SCALE = 3.0f;

    private final Matrix mMatrix = new Matrix();
    private int imageWidth;
    private int imageHeight;
    private final int screenWidth;
    private final int screenHeight;
    /** Scale that fits the picture to the screen. */
    private float baseScale = 1f;
    /** Zoom on top of baseScale, 1 = fitted. */
    private float scale = 1f;

    public MyImageView(Context context, int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        setScaleType(ScaleType.MATRIX);
        fitScreen();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
        fitScreen();
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : screenWidth;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : screenHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitScreen();
    }

    private void fitScreen() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        baseScale = Math.min((float) viewWidth() / imageWidth, (float) viewHeight() / imageHeight);
        scale = 1f;
        mMatrix.reset();
        mMatrix.postScale(baseScale, baseScale);
        mMatrix.postTranslate((viewWidth() - imageWidth * baseScale) / 2f, (viewHeight() - imageHeight * baseScale) / 2f);
        setImageMatrix(mMatrix);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Zooms to the given scale (1 = fitted, at most MAX_SCALE) around the point (centerX, centerY).
     */
    public void zoomTo(float newScale, float centerX, float centerY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        float delta = newScale / scale;
        scale = newScale;
        mMatrix.postScale(delta, delta, centerX, centerY);
        keepInside();
    }

    /**
     * Moves the picture; it stays centred on an axis where it is smaller than the view, and cannot
     * be pulled away from the view's edges on an axis where it is larger.
     */
    public void postTranslate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        keepInside();
    }

    /**
     * Picture bounds on screen.
     */
    public RectF getImageRect() {
        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        mMatrix.mapRect(rect);
        return rect;
    }

    private void keepInside() {
        RectF rect = getImageRect();
        float dx = 0;
        float dy = 0;
        int w = viewWidth();
        int h = viewHeight();
        if (rect.width() <= w) {
            dx = (w - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < w) {
            dx = w - rect.right;
        }
        if (rect.height() <= h) {
            dy = (h - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
    }
}
