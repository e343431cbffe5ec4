/*
 * Builds its own children in code: a square back image on the left, a title centred on the whole
 * bar, and two right-hand views placed in the same spot, a text button and an image button.
 * setButton switches between the two right-hand views so that it leaves only one of them visible.
 * Both right-hand views report button 1 through one shared click listener. The left view reports
 * button 0 to mLeftListener when it is set, and to mListener otherwise.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;

/**
 * 标题栏：左边返回按钮（0），中间标题，右边按钮（1）。
 * Both buttons are hidden until setButton shows them. A click calls the listener with the button
 * number; the left button uses its own listener when one was set with setNavigationButtonLeftListner.
 * The title can come from android:text in the layout.
 */
public class NavigationBar extends RelativeLayout {

    /**
     * These numbers are both the argument to setButton and the value passed to
     * OnNavigationButtonClick.
     */
    public static final int NAVIGATION_BUTTON_LEFT = 0;
    public static final int NAVIGATION_BUTTON_RIGHT = 1;

    public interface NavigationBarButtonListener {
        void OnNavigationButtonClick(int which);
    }

    private ImageView btnLeft;
    private TextView btnRight;
    /**
     * This sits in the same spot as btnRight; each setButton call for button 1 hides one of the
     * two and shows the other.
     */
    private ImageView btnRightIcon;
    private TextView txtTitle;
    private NavigationBarButtonListener mListener;
    /**
     * This applies only to the left button, where it takes precedence over mListener; the right
     * button always uses mListener.
     */
    private NavigationBarButtonListener mLeftListener;

    public NavigationBar(Context context) {
        super(context);
        init(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The height value gives the side of the square image buttons and the height of the right
        // text button; the padding value gives their inner spacing.
        int padding = TwsTools.dip2px(context, 12);
        int height = TwsTools.dip2px(context, 48);

        btnLeft = new ImageView(context);
        btnLeft.setImageResource(R.drawable.arrow_left);
        btnLeft.setPadding(padding, padding, padding, padding);
        LayoutParams lp = new LayoutParams(height, height);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        addView(btnLeft, lp);

        // CENTER_IN_PARENT centres the title on the whole bar, whichever buttons are shown.
        txtTitle = new TextView(context);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtTitle.setSingleLine(true);
        txtTitle.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(txtTitle, lp);

        btnRight = new TextView(context);
        btnRight.setText(R.string.submit);
        btnRight.setTextColor(getResources().getColor(R.color.colorPrimary));
        btnRight.setGravity(Gravity.CENTER);
        btnRight.setPadding(padding, 0, padding, 0);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        addView(btnRight, lp);

        // This has no picture until setButton(1, drawableRes) gives it one.
        btnRightIcon = new ImageView(context);
        btnRightIcon.setPadding(padding, padding, padding, padding);
        lp = new LayoutParams(height, height);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        addView(btnRightIcon, lp);

        // All three start hidden, so a bar with no setButton call shows only its title.
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnRightIcon.setVisibility(View.GONE);

        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLeftListener != null) {
                    mLeftListener.OnNavigationButtonClick(NAVIGATION_BUTTON_LEFT);
                } else if (mListener != null) {
                    mListener.OnNavigationButtonClick(NAVIGATION_BUTTON_LEFT);
                }
            }
        });
        // One listener serves both right-hand views, so the text and the image both report button
        // 1.
        OnClickListener rightClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnNavigationButtonClick(NAVIGATION_BUTTON_RIGHT);
                }
            }
        };
        btnRight.setOnClickListener(rightClick);
        btnRightIcon.setOnClickListener(rightClick);

        if (attrs != null) {
            // This reads android:text from the layout; the array holds one attribute, hence index
            // 0. It is recycled before use, and a missing attribute leaves the title empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence title = a.getText(0);
            a.recycle();
            if (title != null) {
                txtTitle.setText(title);
            }
        }
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    /**
     * Shows button 0 (back) or 1 (the right text button).
     */
    public void setButton(int which) {
        // Any value other than 0 or 1 does nothing.
        if (which == NAVIGATION_BUTTON_LEFT) {
            btnLeft.setVisibility(View.VISIBLE);
        } else if (which == NAVIGATION_BUTTON_RIGHT) {
            btnRightIcon.setVisibility(View.GONE);
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a button with the given picture instead of its default look.
     */
    public void setButton(int which, int drawableRes) {
        if (which == NAVIGATION_BUTTON_LEFT) {
            // The left picture is not reset later, so a following setButton(0) keeps this picture.
            btnLeft.setImageResource(drawableRes);
            btnLeft.setVisibility(View.VISIBLE);
        } else if (which == NAVIGATION_BUTTON_RIGHT) {
            btnRight.setVisibility(View.GONE);
            btnRightIcon.setImageResource(drawableRes);
            btnRightIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null silences every click except a left click that has mLeftListener set.
     */
    public void setNavigationBarButtonListener(NavigationBarButtonListener listener) {
        mListener = listener;
    }

    public void setNavigationButtonLeftListner(NavigationBarButtonListener listener) {
        mLeftListener = listener;
    }
}
