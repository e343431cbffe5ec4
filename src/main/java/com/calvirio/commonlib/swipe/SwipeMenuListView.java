/*
 * Wraps any adapter in a SwipeMenuAdapter and routes touches. onInterceptTouchEvent and
 * onTouchEvent both record the press and the row under it (mTouchView), and the first move past a
 * small threshold decides whether the gesture swipes that row or scrolls the list. While a row
 * swipes, its SwipeMenuLayout receives the events and the list gets a cancel, so it neither
 * scrolls nor clicks. mTouchView keeps the open row between gestures, so the next press can drag
 * it or close it.
 */
package com.calvirio.commonlib.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvirio.commonlib.base.TwsTools;

/**
 * 侧滑菜单列表：行向左滑出 SwipeMenuCreator 建立的按钮，点击按钮回调 OnMenuItemClickListener
 * (行位置, 菜单, 按钮序号)，随后菜单收起。只能有一行展开；在别处按下会先收起它。
 * setEnableTouch(false) hands the gestures to the plain list (no swiping) until it is turned on
 * again. Inside a ScrollView the list shows all its rows.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    /**
     * These thresholds are given in dp and turned into pixels once in init: 5 dp vertical and 3 dp
     * horizontal.
     */
    private int MAX_Y = 5;
    private int MAX_X = 3;
    private float mDownX;
    private float mDownY;
    private int mTouchState;
    /**
     * Row position under the last press, or -1 when there is none.
     */
    private int mTouchPosition = -1;
    /**
     * The row that is being swiped or has been left open; there is at most one at a time.
     */
    private SwipeMenuLayout mTouchView;
    private boolean enableTouch = true;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        MAX_X = TwsTools.dip2px(getContext(), MAX_X);
        MAX_Y = TwsTools.dip2px(getContext(), MAX_Y);
        mTouchState = TOUCH_STATE_NONE;
    }

    /**
     * The creator and click listener are read when they are used, not copied, so setMenuCreator
     * may be called after setAdapter. Rows that are already built keep the menus they got.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter, new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
            }
        }, new SwipeMenuAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(int position, SwipeMenu menu, int index) {
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                }
                // Closes the touched row, which is the one whose button was clicked.
                if (mTouchView != null) {
                    mTouchView.smoothCloseMenu();
                }
            }
        }));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public void setEnableTouch(boolean enableTouch) {
        this.enableTouch = enableTouch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ScrollView measures its child without a height limit; the list then takes the height
        // of all its rows instead of one.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because the mode
            // takes the top two bits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableTouch) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // super is called first so that ListView still records the press for its own
                // scrolling and clicks.
                boolean handled = super.onInterceptTouchEvent(ev);
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mTouchView != null && mTouchView.isOpen()) {
                    // A press on the open row's buttons goes to the buttons; any other press is
                    // taken here, to drag or close the open row.
                    if (inRangeOfView(mTouchView.getMenuView(), ev)) {
                        return handled;
                    }
                    return true;
                }
                mTouchState = TOUCH_STATE_NONE;
                // A press outside any row gives -1, and getChildAt returns null for that index, so
                // mTouchView becomes null.
                mTouchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                View view = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchView = view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
                if (mTouchView != null) {
                    mTouchView.onSwipe(ev);
                }
                return handled;
            }
            case MotionEvent.ACTION_MOVE:
                updateTouchState(ev);
                // Taking a horizontal gesture here moves it away from a child, such as a button in
                // the row, and to onTouchEvent.
                if (mTouchState == TOUCH_STATE_X && mTouchView != null) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void updateTouchState(MotionEvent ev) {
        // The direction is fixed once per gesture, and vertical is tested first. Example with
        // MAX_Y at 10 and MAX_X at 6 pixels: a move of dx 8, dy 4 becomes a swipe, while dx 8, dy
        // 12 becomes a scroll, after which sideways motion no longer swipes.
        if (mTouchState == TOUCH_STATE_NONE) {
            if (Math.abs(ev.getY() - mDownY) > MAX_Y) {
                mTouchState = TOUCH_STATE_Y;
            } else if (Math.abs(ev.getX() - mDownX) > MAX_X) {
                mTouchState = TOUCH_STATE_X;
            }
        }
    }

    private static boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Raw screen coordinates are matched against getLocationOnScreen because the menu's own
        // coordinates are relative to its row.
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    private void cancelListTouch(MotionEvent ev) {
        // A copy of the event, turned into ACTION_CANCEL, is passed to ListView's handler so it
        // drops any pressed row and scroll. The copy is then recycled, and the original event is
        // left unchanged.
        MotionEvent cancelEvent = MotionEvent.obtain(ev);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures that did not start on a row fall through to the plain list.
        if (!enableTouch || (ev.getActionMasked() != MotionEvent.ACTION_DOWN && mTouchView == null)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                View view = getChildAt(position - getFirstVisiblePosition());
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mTouchView != null && mTouchView.isOpen()) {
                    if (view == mTouchView) {
                        // the open row itself: drag it
                        mTouchState = TOUCH_STATE_X;
                        mTouchView.onSwipe(ev);
                        return true;
                    }
                    // A press elsewhere only closes the open row.
                    mTouchView.smoothCloseMenu();
                    mTouchView = null;
                    mTouchPosition = -1;
                    // The list gets a cancel so that the press does not also click the row under
                    // it.
                    cancelListTouch(ev);
                    return true;
                }
                mTouchState = TOUCH_STATE_NONE;
                mTouchPosition = position;
                mTouchView = view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
                if (mTouchView != null) {
                    mTouchView.onSwipe(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                updateTouchState(ev);
                if (mTouchState == TOUCH_STATE_X) {
                    // mTouchView is non-null here, because the check at the top of the method
                    // returns early for non-down events without a row.
                    mTouchView.onSwipe(ev);
                    // The row slides; the list must neither scroll nor press the row.
                    cancelListTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_X) {
                    // false means the row is closing. Otherwise it is opening and stays as
                    // mTouchView, so the next press can drag or close it.
                    if (!mTouchView.onSwipe(ev)) {
                        mTouchPosition = -1;
                        mTouchView = null;
                    }
                    mTouchState = TOUCH_STATE_NONE;
                    cancelListTouch(ev);
                    return true;
                }
                break;
        }
        // A press that never moved past the thresholds reaches the list unchanged, so taps still
        // click rows.
        return super.onTouchEvent(ev);
    }
}
