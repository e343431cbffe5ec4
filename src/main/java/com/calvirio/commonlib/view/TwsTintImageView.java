/*
 * Shows an image whose drawable is recolored with a pressed/unpressed color pair. The colors come
 * from the TwsTintImageView XML attributes or are passed in per call. The attribute constructors
 * read tintColor and tintPressColor through initAttrs, then run tintImage on the drawable the view
 * already holds. The public setters route new drawables or color resource ids through the same
 * tintImage. A tint color of 0 means no tint, and a press color of 0 falls back to the tint color.
 */
package com.calvirio.commonlib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.calvirio.commonlib.R;

public class TwsTintImageView extends AppCompatImageView {
    /**
     * Both colors stay 0 unless the XML sets them, and 0 is read as "no tint" rather than as
     * transparent.
     */
    private int tintColor = 0;         //默认的填充色
    private int tintPressColor = 0;    //按压的填充色

    /**
     * Reads no attributes, so both colors stay 0 and setTintImageDrawable(drawable) leaves images
     * untinted.
     */
    public TwsTintImageView(Context context) {
        super(context);
    }

    public TwsTintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs, 0);
        tintImage(null, tintColor, tintPressColor);
    }

    public TwsTintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
        tintImage(null, tintColor, tintPressColor);
    }

    /**
     * Loops only over attributes present in the XML or style, so an absent one keeps its 0.
     * recycle hands the TypedArray back and must come after the last read.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwsTintImageView, defStyleAttr, 0);

        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.TwsTintImageView_tintColor) {
                tintColor = typedArray.getColor(attr, 0);
            } else if (attr == R.styleable.TwsTintImageView_tintPressColor) {
                tintPressColor = typedArray.getColor(attr, 0);
            }
        }

        typedArray.recycle();
    }

    /**
     * With a null drawable it re-tints whatever the view already shows.
     */
    private void tintImage(Drawable drawable, int tintColor, int tintPressColor) {
        if (drawable == null) {
            drawable = getDrawable();
        }
        if (tintColor != 0) {
            // Colors pair by index with states. The pressed spec comes first because
            // ColorStateList takes the first matching spec, and the empty spec matches every
            // state. Example: tint red with press 0 gives red for both states.
            int[] colors = new int[]{tintPressColor != 0 ? tintPressColor : tintColor, tintColor};
            int[][] states = new int[2][];
            states[0] = new int[]{android.R.attr.state_pressed};
            states[1] = new int[]{};
            ColorStateList colorStateList = new ColorStateList(states, colors);

            //关键并不是给ImageView设置resId，也不是给ImageView设置tint，而是给ImageView设置带tint的Drawable。
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(states[0], drawable);
            stateListDrawable.addState(states[1], drawable);
            //解决刷子效应
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            // A fresh instance from the constant state, plus mutate on the wrapper, keeps the tint
            // list off other drawables sharing that state, including the caller's original.
            Drawable newDrawable = constantState != null ? constantState.newDrawable() : stateListDrawable;
            Drawable tintStateListDrawable = DrawableCompat.wrap(newDrawable).mutate();
            DrawableCompat.setTintList(tintStateListDrawable, colorStateList);
            setImageDrawable(tintStateListDrawable);
        } else {
            // With tint 0 the drawable is set as is, even when a press color was given.
            setImageDrawable(drawable);
        }
    }

    public void setTintImageDrawable(Drawable drawable) {
        tintImage(drawable, this.tintColor, this.tintPressColor);
    }

    public void setTintImageDrawable(Drawable drawable, int tintColorResId, int tintPressColorResId) {
        // A resource id of 0 maps to color 0, so 0 for the tint id shows the drawable untinted.
        int tintColor = tintColorResId == 0 ? 0 : getResources().getColor(tintColorResId);
        int tintPressColor = tintPressColorResId == 0 ? 0 : getResources().getColor(tintPressColorResId);
        tintImage(drawable, tintColor, tintPressColor);
    }

    public void setTintImageResource(int resId) {
        // Tints with the colors read from XML.
        setTintImageDrawable(getResources().getDrawable(resId));
    }

    public void setTintImageResource(int resId, int tintColorResId, int tintPressColorResId) {
        setTintImageDrawable(getResources().getDrawable(resId), tintColorResId, tintPressColorResId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
