package com.calvirio.commonlib.listener;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;

/**
 * 页面指示点：在 dotContainer 里画出 count 个灰点，redDot（叠在灰点上方的一个点）随翻页滑动到当前页的灰点上。
 * redDot moves by its left margin, so it must sit at the left edge of the dots in a layout that
 * honours margins (FrameLayout or RelativeLayout), with the same width as one dot.
 */
public class DetailsPhotoPagerListener implements ViewPager.OnPageChangeListener {

    private final LinearLayout dotContainer;
    private final View redDot;
    /** Distance between the left edges of two neighbouring dots. */
    private int dotDistance;

    public DetailsPhotoPagerListener(Activity activity, LinearLayout dotContainer, View redDot, int count) {
        this.dotContainer = dotContainer;
        this.redDot = redDot;
        if (dotContainer == null) {
            return;
        }
        dotContainer.removeAllViews();
        int size = redDot != null && redDot.getLayoutParams() != null && redDot.getLayoutParams().width > 0
                ? redDot.getLayoutParams().width : TwsTools.dip2px(activity, 6);
        int gap = TwsTools.dip2px(activity, 8);
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(activity.getResources().getColor(R.color.gray));
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                params.leftMargin = gap;
            }
            dotContainer.addView(dot, params);
        }
        dotDistance = size + gap;
        // With a single page there is nothing to page through.
        int visibility = count > 1 ? View.VISIBLE : View.GONE;
        dotContainer.setVisibility(visibility);
        if (redDot != null) {
            redDot.setVisibility(visibility);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (redDot == null || !(redDot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        if (dotContainer != null && dotContainer.getChildCount() > 1 && dotContainer.getChildAt(1).getLeft() > 0) {
            dotDistance = dotContainer.getChildAt(1).getLeft() - dotContainer.getChildAt(0).getLeft();
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) redDot.getLayoutParams();
        params.leftMargin = (int) (dotDistance * (position + positionOffset));
        redDot.setLayoutParams(params);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
