/*
 * Lists time zone entries given as strings and marks the one at settedPos with a check image. Each
 * string is split at its first ')' found from index 4 on: the text between the first character and
 * that ')' goes to the offset view, the rest to the title view. Rows use the default result layout
 * unless setLayout supplied another, and views are cached in a ViewHolder kept as the row tag. An
 * array must be supplied through a constructor or setSource before the adapter is queried; setPos
 * followed by notifyDataSetChanged moves the mark.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.commonlib.R;

public class TimezoneItemListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] sourceList;
    /**
     * Position of the row shown with the check image; a value outside the array marks no row.
     */
    private int settedPos;
    int layout;

    public TimezoneItemListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public TimezoneItemListAdapter(Context context, String[] sourceList) {
        this.mInflater = LayoutInflater.from(context);
        this.sourceList = sourceList;
    }

    public TimezoneItemListAdapter(Context context, String[] sourceList, int settedPos) {
        this.mInflater = LayoutInflater.from(context);
        this.sourceList = sourceList;
        this.settedPos = settedPos;
    }

    public void setSource(String[] source) {
        this.sourceList = source;
    }

    public void setPos(int settedPos) {
        this.settedPos = settedPos;
    }

    public int getPos() {
        return settedPos;
    }

    /**
     * Sets a custom item layout; 0 uses the default layout.
     *
     * @param layout
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * Returns the custom item layout, or 0 if none was set.
     *
     * @return
     */
    private int getLayout() {
        return this.layout;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException while no array is set.
        return sourceList.length;
    }

    @Override
    public Object getItem(int i) {
        return sourceList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        if (sourceList == null || (this.sourceList.length < i - 1)) {
            return null;
        }

        String listItem = this.sourceList[i];
        if (listItem == null) {
            return null;
        }

        ViewHolder holder = null;
        if (view == null) {

            int layout = (getLayout() == 0 ? R.layout.view_list_timezone_result :
                    getLayout());
            view = mInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
            holder.txt_gmt = (TextView) view.findViewById(R.id.txt_gmt);
            holder.imageview_setted = (ImageView) view.findViewById(R.id.imageview_setted);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            // Entries look like "(GMT...)Name": the offset sits inside the parentheses
            int indexOf = sourceList[i].indexOf(')', 4);
            holder.txt_gmt.setText(sourceList[i].substring(1, indexOf));
            holder.txt_title.setText(sourceList[i].substring(indexOf + 1));

            // Visibility is set in both branches because a recycled row keeps the visibility from
            // the position it showed before.
            if (i == settedPos) {
                holder.imageview_setted.setVisibility(View.VISIBLE);
            } else {
                holder.imageview_setted.setVisibility(View.GONE);
            }
        }

        return view;
    }


    public final class ViewHolder {
        public TextView txt_title;
        public TextView txt_gmt;
        public ImageView imageview_setted;
    }
}
