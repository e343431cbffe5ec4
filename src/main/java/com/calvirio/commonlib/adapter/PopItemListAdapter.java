package com.calvirio.commonlib.adapter;

import android.content.Context;

import com.calvirio.commonlib.R;

/**
 * ItemListAdapter for the choice lists of popup windows; callers normally give the row layout
 * with setLayout, otherwise the popup list row is used.
 */
public class PopItemListAdapter extends ItemListAdapter {

    public PopItemListAdapter(Context context, String[] sourceList) {
        super(context, sourceList);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.pop_view_list_item_result;
    }
}
