/*
 * Shows a GIF from a raw resource, picking one of two decoders by API level in setMovieResource
 * and keeping the result in exactly one of mDrawable or mMovie. onMeasure and onDraw check
 * mDrawable first, then mMovie, so they size and place whichever one is set. The decoded drawable
 * runs its own animation and reaches the view through the Drawable.Callback methods below, which
 * redraw and post its frame steps. The Movie has no clock of its own, so onDraw works out the
 * frame time from mMovieStart and asks for another draw every time it draws.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放 GIF 动画的 View（引导层里的手势动画）。
 * From Android 9 the GIF is decoded into an animated drawable; before that android.graphics.Movie
 * draws it frame by frame. The picture is drawn centred at its own size.
 */
public class GifView extends View implements Drawable.Callback {

    /**
     * setMovieResource nulls both fields before decoding, so at most one of mDrawable and mMovie
     * is set at any time.
     */
    private Drawable mDrawable;
    private Movie mMovie;
    /**
     * Zero means the current movie has not been drawn yet; the first draw sets this to the time of
     * that draw.
     */
    private long mMovieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param id raw resource of the GIF
     */
    public void setMovieResource(int id) {
        // Clearing first means a failed decode leaves nothing to draw, and onMeasure then falls
        // back to padding and the minimum size.
        mDrawable = null;
        mMovie = null;
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), id));
                // The bounds stay at the origin at the picture's own size; onDraw moves the canvas
                // rather than the bounds to centre it.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // Without this callback the animated drawable cannot ask this view to redraw or to
                // post its next frame step.
                drawable.setCallback(this);
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                mDrawable = drawable;
            } catch (IOException e) {
                // On a decode failure mDrawable stays null, so the view draws nothing.
                e.printStackTrace();
            }
        } else {
            // Movie only draws on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            InputStream is = getResources().openRawResource(id);
            mMovie = Movie.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Resetting the start makes a newly loaded movie begin at time 0 on its next draw.
            mMovieStart = 0;
        }
        // A layout pass is requested because the measured size depends on the new picture's size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (mDrawable != null) {
            w = mDrawable.getIntrinsicWidth();
            h = mDrawable.getIntrinsicHeight();
        } else if (mMovie != null) {
            w = mMovie.width();
            h = mMovie.height();
        }
        // For example, a 120 px wide picture with 10 px padding on each side asks for 140 px,
        // unless the suggested minimum is larger.
        w = Math.max(w + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        h = Math.max(h + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        // resolveSize keeps the wanted size under UNSPECIFIED, takes the spec size under EXACTLY,
        // and takes the smaller of the two under AT_MOST.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            int save = canvas.save();
            // For example, a 300 px wide view and a 120 px picture give an offset of 90; if the
            // view is smaller, the offset goes negative and both sides are cut off.
            canvas.translate((getWidth() - mDrawable.getIntrinsicWidth()) / 2f,
                    (getHeight() - mDrawable.getIntrinsicHeight()) / 2f);
            mDrawable.draw(canvas);
            // Restoring removes the translation, so nothing drawn after this is shifted.
            canvas.restoreToCount(save);
        } else if (mMovie != null) {
            long now = SystemClock.uptimeMillis();
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration();
            // A duration of 0 would make the modulo below throw ArithmeticException, so a 1000 ms
            // loop is used instead.
            if (duration == 0) {
                duration = 1000;
            }
            // For example, a start at 5000 and a time now of 7300 with a 1000 ms duration give
            // setTime(300), so the animation loops.
            mMovie.setTime((int) ((now - mMovieStart) % duration));
            mMovie.draw(canvas, (getWidth() - mMovie.width()) / 2f, (getHeight() - mMovie.height()) / 2f);
            // This requests the next frame on every draw, so the movie keeps animating for as long
            // as the view is drawn.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (who == mDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(who);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (who == mDrawable) {
            // The when value is an uptimeMillis time, so it is turned into a delay; for example,
            // when 10050 at now 10000 posts the step after 50 ms.
            postDelayed(what, when - SystemClock.uptimeMillis());
        } else {
            super.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (who == mDrawable) {
            // This removes a frame step that scheduleDrawable posted but that has not run yet.
            removeCallbacks(what);
        } else {
            super.unscheduleDrawable(who, what);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the drawable path needs stopping; the Movie path moves on only when onDraw runs.
        if (mDrawable instanceof Animatable) {
            ((Animatable) mDrawable).stop();
        }
    }
}
