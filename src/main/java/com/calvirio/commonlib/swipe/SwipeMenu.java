/*
 * Holds one row's buttons in the order they are added, plus the row's view type. SwipeMenuAdapter
 * creates it with the row's view type and hands it to the SwipeMenuCreator, which may choose
 * buttons by getViewType().
 */
package com.calvirio.commonlib.swipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单：一行左滑后露出的按钮，按加入的顺序从左到右排列；点击回调的 index 就是这个顺序。
 */
public class SwipeMenu {

    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
    private int mViewType;

    SwipeMenu(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    /**
     * The adapter's view type of the row this menu belongs to.
     */
    int getViewType() {
        return mViewType;
    }

    void setViewType(int viewType) {
        mViewType = viewType;
    }
}
