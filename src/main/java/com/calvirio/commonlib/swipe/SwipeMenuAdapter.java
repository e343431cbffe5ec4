/*
 * Each row view is a SwipeMenuLayout that holds the wrapped adapter's view and a SwipeMenuView;
 * every other call passes straight to the wrapped adapter. A menu is built once, when a row view
 * is first created, and is reused with that view afterwards. Button clicks come back through
 * onItemClick and go out to the OnMenuClickListener with the row's current position.
 */
package com.calvirio.commonlib.swipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the list's adapter so every row carries a swipe menu made by the creator.
 */
class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnItemClickListener {

    interface OnMenuClickListener {
        void onMenuClick(int position, SwipeMenu menu, int index);
    }

    private final ListAdapter mAdapter;
    private final Context mContext;
    private final SwipeMenuCreator mCreator;
    private final OnMenuClickListener mListener;

    SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuCreator creator, OnMenuClickListener listener) {
        mAdapter = adapter;
        mContext = context;
        mCreator = creator;
        mListener = listener;
    }

    /**
     * A recycled layout keeps its menu, which fits because the list recycles views only among rows
     * of the same view type (delegated below). Its menu is closed so that a row left open at
     * another position does not show open here, and the old content view is offered to the wrapped
     * adapter for reuse.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            layout.closeMenu();
            layout.setContentView(mAdapter.getView(position, layout.getContentView(), parent));
        } else {
            View contentView = mAdapter.getView(position, null, parent);
            SwipeMenu menu = new SwipeMenu(mContext);
            menu.setViewType(mAdapter.getItemViewType(position));
            // With no creator the menu stays empty.
            if (mCreator != null) {
                mCreator.create(menu);
            }
            SwipeMenuView menuView = new SwipeMenuView(menu);
            menuView.setOnItemClickListener(this);
            layout = new SwipeMenuLayout(mContext, contentView, menuView);
        }
        // Set on every call, because a recycled row's menu view still carries its previous
        // position, and onItemClick reports that value.
        layout.getMenuView().setPosition(position);
        return layout;
    }

    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
        if (mListener != null) {
            mListener.onMenuClick(view.getPosition(), menu, index);
        }
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    /**
     * The menu reuse in getView depends on this matching the wrapped adapter.
     */
    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
