/*
 * Shows mSize dot items in a RecyclerView, drawing the selected index with point_circle_white and
 * every other index with point_circle_blue. The selection starts at 0 and changes through
 * setSelectItem, which rebinds all items.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvirio.commonlib.R;

public class GuidePointAdapter extends RecyclerView.Adapter<GuidePointAdapter.MyHolder>{

    private Context mContext;
    private int mSize;
    private int mSelect;

    public GuidePointAdapter(Context context, int size) {
        mContext=context;
        mSize = size;
    }

    /**
     * notifyDataSetChanged rebinds every item, so both the old and the new selection are redrawn.
     * An index outside 0 to size-1 leaves every dot blue.
     */
    public void setSelectItem(int selectItem) {
        this.mSelect = selectItem;
        notifyDataSetChanged();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the item its layout params from the
        // RecyclerView without adding it there. RecyclerView adds the item itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_listitem_point,parent,false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        if (mSelect==position){
            holder.imageView_point.setBackgroundResource(R.drawable.point_circle_white);
        }else {
            holder.imageView_point.setBackgroundResource(R.drawable.point_circle_blue);
        }
    }



    @Override
    public int getItemCount() {
        // The count is fixed at construction, and nothing shown changes it later.
        return mSize;
    }

    class MyHolder extends RecyclerView.ViewHolder{

        ImageView imageView_point;

        public MyHolder(View itemView) {
            super(itemView);
            imageView_point = (ImageView) itemView.findViewById(R.id.iv_point);
        }
    }
}
