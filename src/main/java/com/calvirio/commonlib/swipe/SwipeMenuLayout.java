/*
 * Places the content view at x = -offset and the menu view directly to its right, so the single
 * value mOffset drives both. SwipeMenuListView feeds touch events to onSwipe. A release then
 * starts a Scroller animation toward 0 or the menu width, and computeScroll applies each animation
 * step through swipe. The state flag changes as soon as an animation starts, not when it ends.
 */
package com.calvirio.commonlib.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row: the adapter's view with the menu hidden to its right. Swiping left pulls the menu in;
 * on release it opens when more than half of it shows, otherwise it closes.
 */
class SwipeMenuLayout extends FrameLayout {

    private static final int STATE_CLOSE = 0;
    private static final int STATE_OPEN = 1;
    private static final int ANIMATION_DURATION = 300;

    private View mContentView;
    private final SwipeMenuView mMenuView;
    private int state = STATE_CLOSE;
    /**
     * X of the last ACTION_DOWN; moves are measured from it.
     */
    private int mDownX;
    /** How far the content is moved to the left, 0..menu width. */
    private int mOffset;
    private final Scroller mScroller;

    SwipeMenuLayout(Context context, View contentView, SwipeMenuView menuView) {
        super(context);
        mContentView = contentView;
        mMenuView = menuView;
        mScroller = new Scroller(context, new DecelerateInterpolator());
        setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mContentView);
        addView(mMenuView);
    }

    View getContentView() {
        return mContentView;
    }

    void setContentView(View contentView) {
        if (contentView == mContentView) {
            return;
        }
        removeView(mContentView);
        mContentView = contentView;
        addView(mContentView, 0);
    }

    SwipeMenuView getMenuView() {
        return mMenuView;
    }

    boolean isOpen() {
        return state == STATE_OPEN;
    }

    /**
     * Returns false only when a release ends in closing, which tells the list to forget this row.
     * Example with a 200-pixel menu already open: a finger that moves 50 pixels right gives dis =
     * -50 + 200 = 150, so 150 pixels of the menu stay shown.
     */
    boolean onSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                int dis = mDownX - (int) event.getX();
                if (state == STATE_OPEN) {
                    dis += mMenuView.getWidth();
                }
                swipe(dis);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Half the menu width decides the outcome: with a 200-pixel menu, offset 101 opens
                // and offset 100 closes.
                if (mOffset > mMenuView.getWidth() / 2) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                    return false;
                }
                break;
        }
        return true;
    }

    private void swipe(int dis) {
        // Clamped to 0..menu width, so the content never moves right and never moves further left
        // than the menu is wide.
        mOffset = Math.max(0, Math.min(dis, mMenuView.getWidth()));
        layoutChildren();
    }

    private void layoutChildren() {
        int w = getMeasuredWidth();
        int h = mContentView.getMeasuredHeight();
        // Example: in a row 1080 pixels wide with offset 200, the content spans -200..880 and the
        // menu starts at 880.
        mContentView.layout(-mOffset, 0, w - mOffset, h);
        mMenuView.layout(w - mOffset, 0, w - mOffset + mMenuView.getMeasuredWidth(), h);
    }

    @Override
    public void computeScroll() {
        // True while a smooth open or close is running; each frame sets the offset to the
        // scroller's current x.
        if (mScroller.computeScrollOffset()) {
            swipe(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    void smoothCloseMenu() {
        state = STATE_CLOSE;
        mScroller.startScroll(mOffset, 0, -mOffset, 0, ANIMATION_DURATION);
        postInvalidateOnAnimation();
    }

    void smoothOpenMenu() {
        state = STATE_OPEN;
        mScroller.startScroll(mOffset, 0, mMenuView.getWidth() - mOffset, 0, ANIMATION_DURATION);
        postInvalidateOnAnimation();
    }

    /**
     * Closes at once, for a row view that is being reused for another position.
     */
    void closeMenu() {
        // Stops any running animation first; otherwise computeScroll would move the row again.
        mScroller.forceFinished(true);
        state = STATE_CLOSE;
        swipe(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        // Without a width limit, the row takes the content's own width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = mContentView.getMeasuredWidth();
        }
        // The menu takes the row's height; it never makes the row taller.
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come only from mOffset; FrameLayout's own child layout is not used.
        layoutChildren();
    }
}
