package com.calvirio.commonlib.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开/收起动画：每次构造都切换一次 view 的显示状态。
 * A visible view slides out and ends GONE; a hidden view is made visible and slides in. The slide
 * moves one margin from 0 to minus the view's size (or back). The margin is restored at the end,
 * so code that later sets the visibility directly still finds the view in its place.
 * <p>
 * type: 0 or 1 slides along the bottom margin (toward the bottom), 2 along the top margin (toward
 * the top), 3 along the right margin (toward the right), 4 along the left margin (toward the left).
 */
public class ExpandAnimation extends Animation {

    public static final int TYPE_BOTTOM = 1;
    public static final int TYPE_TOP = 2;
    public static final int TYPE_RIGHT = 3;
    public static final int TYPE_LEFT = 4;

    private final View mAnimatedView;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;
    private final int mType;
    private int mMarginOrigin;
    private int mMarginStart;
    private int mMarginEnd;
    private final boolean mIsVisibleAfter;
    private boolean mWasEndedAlready = false;

    public ExpandAnimation(LinearLayout view, int duration) {
        this(view, duration, 0);
    }

    public ExpandAnimation(View view, int duration, int type) {
        setDuration(duration);
        mAnimatedView = view;
        mType = type;
        mIsVisibleAfter = view.getVisibility() != View.VISIBLE;

        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mMarginOrigin = getMargin();
            int size = getSize();
            if (mIsVisibleAfter) {
                mMarginStart = mMarginOrigin - size;
                mMarginEnd = mMarginOrigin;
                setMargin(mMarginStart);
            } else {
                mMarginStart = mMarginOrigin;
                mMarginEnd = mMarginOrigin - size;
            }
        }
        view.setVisibility(View.VISIBLE);
    }

    private int getSize() {
        boolean horizontal = mType == TYPE_RIGHT || mType == TYPE_LEFT;
        int size = horizontal ? mAnimatedView.getWidth() : mAnimatedView.getHeight();
        if (size == 0) {
            // A GONE view has never been laid out: measure it to know how far to slide.
            mAnimatedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            size = horizontal ? mAnimatedView.getMeasuredWidth() : mAnimatedView.getMeasuredHeight();
        }
        return size;
    }

    private int getMargin() {
        switch (mType) {
            case TYPE_TOP:
                return mViewLayoutParams.topMargin;
            case TYPE_RIGHT:
                return mViewLayoutParams.rightMargin;
            case TYPE_LEFT:
                return mViewLayoutParams.leftMargin;
            default:
                return mViewLayoutParams.bottomMargin;
        }
    }

    private void setMargin(int margin) {
        switch (mType) {
            case TYPE_TOP:
                mViewLayoutParams.topMargin = margin;
                break;
            case TYPE_RIGHT:
                mViewLayoutParams.rightMargin = margin;
                break;
            case TYPE_LEFT:
                mViewLayoutParams.leftMargin = margin;
                break;
            default:
                mViewLayoutParams.bottomMargin = margin;
                break;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {
            if (mViewLayoutParams != null) {
                setMargin(mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime));
                mAnimatedView.requestLayout();
            }
        } else if (!mWasEndedAlready) {
            if (mViewLayoutParams != null) {
                setMargin(mMarginOrigin);
                mAnimatedView.requestLayout();
            }
            if (!mIsVisibleAfter) {
                mAnimatedView.setVisibility(View.GONE);
            }
            mWasEndedAlready = true;
        }
    }
}
