/*
 * A decorator for the material calendar that gives each day the same selection drawable: one oval
 * filled with colorPrimary. It is built once in the constructor and shared by all day views.
 */
package com.calvirio.commonlib.view;

import android.graphics.drawable.GradientDrawable;

import androidx.fragment.app.FragmentActivity;

import com.calvirio.commonlib.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Gives every day of the calendar the same selection mark: a filled circle in the theme colour.
 */
public class SelectorDecorator implements DayViewDecorator {

    private final GradientDrawable drawable;

    public SelectorDecorator(FragmentActivity context) {
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Returning true for any day makes decorate() apply to the whole calendar.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }
}
