/*
 * Builds a horizontal row of plain views, one per SwipeMenu item, each sized and backed from its
 * item, and turns a tap on any of them into one callback carrying the menu and the item's index. A
 * caller sets and reads a position value on the row; the class itself does not use it.
 */
package com.calvirio.commonlib.swipe;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The buttons of one row's menu, side by side. A click reports the button's index.
 */
class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    interface OnItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private final SwipeMenu mMenu;
    private OnItemClickListener onItemClickListener;
    private int position;

    SwipeMenuView(SwipeMenu menu) {
        super(menu.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            View button = new View(getContext());
            // The view id is the item's index (0 to n-1), and onClick passes that id back as the
            // index, so the ids must stay as set here.
            button.setId(i);
            button.setBackground(item.getBackground());
            // A height of zero or less means the button fills the row's height; the width is used
            // as given.
            LayoutParams params = new LayoutParams(item.getWidth(),
                    item.getHeight() > 0 ? item.getHeight() : LayoutParams.MATCH_PARENT);
            button.setOnClickListener(this);
            addView(button, params);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive before a listener is set are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, mMenu, v.getId());
        }
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }
}
