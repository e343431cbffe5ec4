package com.calvirio.commonlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that, when its height is not fixed (wrap_content in a popup, or inside a ScrollView),
 * takes the height of all its rows.
 */
public class TwsListView extends ListView {

    public TwsListView(Context context) {
        super(context);
    }

    public TwsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
