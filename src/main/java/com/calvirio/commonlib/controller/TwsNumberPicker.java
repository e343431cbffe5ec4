package com.calvirio.commonlib.controller;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

/**
 * NumberPicker whose two divider lines can take another colour.
 */
public class TwsNumberPicker extends NumberPicker {

    public TwsNumberPicker(Context context) {
        super(context);
    }

    public TwsNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwsNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param colorRes colour resource of the divider lines (R.color.transparent hides them)
     */
    public void setNumberPickerDividerColor(int colorRes) {
        ColorDrawable divider = new ColorDrawable(ContextCompat.getColor(getContext(), colorRes));
        // NumberPicker has no public setter for the divider drawable; it sits in mSelectionDivider.
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(this, divider);
            invalidate();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // field not accessible on this platform version: the default divider stays
            e.printStackTrace();
        }
    }
}
