package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.commonlib.R;

/**
 * Single-choice list of plain strings: the row at getPos() shows its check image and is marked
 * selected (setSelected), so row layouts can colour it. setPos(-1) marks none.
 * <p>
 * Source, position and layout handling are TimezoneItemListAdapter's; only the row differs: the
 * whole string goes into txt_title. Row layouts need a TextView txt_title and may have an
 * ImageView imageview_setted. Without a layout the time zone row layout is used.
 */
public class ItemListAdapter extends TimezoneItemListAdapter {

    private final LayoutInflater mInflater;

    public ItemListAdapter(Context context, String[] sourceList) {
        super(context, sourceList);
        mInflater = LayoutInflater.from(context);
    }

    public ItemListAdapter(int layout, Context context, String[] sourceList) {
        this(context, sourceList);
        setLayout(layout);
    }

    /**
     * Layout for rows when none was set.
     */
    protected int getDefaultLayout() {
        return R.layout.view_list_timezone_result;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder;
        if (view == null) {
            // As in TimezoneItemListAdapter, the layout is chosen at inflate time only.
            view = mInflater.inflate(layout == 0 ? getDefaultLayout() : layout, viewgroup, false);
            holder = new ViewHolder();
            holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
            holder.imageview_setted = (ImageView) view.findViewById(R.id.imageview_setted);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        boolean setted = i == getPos();
        holder.txt_title.setText((String) getItem(i));
        if (holder.imageview_setted != null) {
            holder.imageview_setted.setVisibility(setted ? View.VISIBLE : View.GONE);
        }
        view.setSelected(setted);
        return view;
    }
}
