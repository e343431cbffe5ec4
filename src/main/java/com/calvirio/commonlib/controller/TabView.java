/*
 * setTitles rebuilds every child: each title becomes a vertical item holding the text over a thin
 * underline, and the items share the width equally. tabs and lines are parallel arrays indexed by
 * position, and selected holds the marked index. refresh repaints the text colour and underline of
 * every tab from that index.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;

/**
 * 一排等宽的选项卡，选中的一项以主题色显示并带下划线。
 * Click(i) selects tab i and tells the listener, as a tap does; choose(i) only marks it.
 */
public class TabView extends LinearLayout {

    public interface TabViewListener {
        void OnTabViewClick(int position);
    }

    private TabViewListener mListener;
    /**
     * Empty arrays make choose and refresh do nothing before setTitles is called.
     */
    private TextView[] tabs = new TextView[0];
    private View[] lines = new View[0];
    /**
     * -1 means no tab is marked; it holds after each setTitles until choose or Click runs.
     */
    private int selected = -1;

    public TabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setTitles(String[] titles) {
        removeAllViews();
        // The old index would point into the old tabs, so the selection is cleared.
        selected = -1;
        // Null titles leave zero tabs, and the call only clears the view.
        int count = titles == null ? 0 : titles.length;
        tabs = new TextView[count];
        lines = new View[count];
        int lineHeight = TwsTools.dip2px(getContext(), 2);
        for (int i = 0; i < count; i++) {
            final int position = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);

            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setSingleLine(true);
            // A height of 0 with weight 1 gives the text all the height the underline does not
            // use.
            item.addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

            View line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            item.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Click(position);
                }
            });
            // A width of 0 with weight 1 gives each item an equal share; for example, 3 tabs in
            // 360 px are 120 px each.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabs[i] = tab;
            lines[i] = line;
        }
        refresh();
    }

    public void setTabViewListener(TabViewListener listener) {
        mListener = listener;
    }

    /**
     * Selects tab position and calls the listener.
     */
    public void Click(int position) {
        // An out-of-range position changes no marks, yet the listener is still told that position.
        choose(position);
        if (mListener != null) {
            mListener.OnTabViewClick(position);
        }
    }

    /**
     * Marks tab position as selected without calling the listener.
     */
    public void choose(int position) {
        // Negative and out-of-range values are ignored, so this cannot clear the selection.
        if (position < 0 || position >= tabs.length) {
            return;
        }
        selected = position;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < tabs.length; i++) {
            boolean isSelected = i == selected;
            tabs[i].setTextColor(getResources().getColor(isSelected ? R.color.colorPrimary : R.color.gray));
            // INVISIBLE rather than GONE keeps the underline's height, so the text does not shift
            // when the selection moves.
            lines[i].setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
