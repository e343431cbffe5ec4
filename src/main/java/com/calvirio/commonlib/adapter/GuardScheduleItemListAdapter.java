/*
 * Shows each GuardScheduleModel as a row with a weekday text, a time text, an optional on/off
 * toggle and an optional delete button. Callers register an OnToggleButtonClickListener (declared
 * in ScheduleItemListAdapter) and an OnDeleteItemListener, and the row's click handlers pass the
 * row position to them. getView creates a row's click handlers once, when the row is inflated. On
 * every bind it writes the current position into the tags of the toggle and delete views, and that
 * is how a recycled row reports the right position.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.GuardScheduleModel;

import java.util.List;

public class GuardScheduleItemListAdapter extends BaseAdapter {
    private List<GuardScheduleModel> sourceList;
    private LayoutInflater mInflater;
    private int layout;
    /**
     * Both listeners are read when a click happens, not when the row is built, so they can be set
     * or replaced after the list is shown. While a listener is null, its clicks are ignored.
     */
    ScheduleItemListAdapter.OnToggleButtonClickListener mListener;
    OnDeleteItemListener mDelListener;
    private Context context;
    public void setDeleteItemListener(OnDeleteItemListener listener){
        this.mDelListener=listener;
    }
    public void setToggleButtonListner(ScheduleItemListAdapter.OnToggleButtonClickListener listner){
        this.mListener=listner;
    }

    public GuardScheduleItemListAdapter(Context context,List<GuardScheduleModel> sourceList){
        this.sourceList=sourceList;
        this.context=context;
        this.mInflater=LayoutInflater.from(context);
    }

    /**
     * 0 means the default view_guard_schedule_item layout. A custom layout must contain txt_week
     * and txt_time. togbtn_schedule and btn_del may be missing, because they are null-checked.
     */
    public void setLayout(int layout){
        this.layout=layout;
    }

    @Override
    public int getCount() {
        return sourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return sourceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (sourceList==null || sourceList.size()<position-1)
            return null;

        final GuardScheduleModel item=sourceList.get(position);
        if (item==null)
            return null;

        ViewHolder holder;
        if (convertView==null){
            int resid= layout==0? R.layout.view_guard_schedule_item:layout;
            convertView=mInflater.inflate(resid,null);
            holder=new ViewHolder();
            holder.txt_week=(TextView)convertView.findViewById(R.id.txt_week);
            holder.txt_time=(TextView)convertView.findViewById(R.id.txt_time);
            holder.togbtn_schedule=(ToggleButton) convertView.findViewById(R.id.togbtn_schedule);
            if (holder.togbtn_schedule!=null)
            {
                holder.togbtn_schedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // The tag holds the Integer stored during binding, and the cast
                            // unboxes it. isChecked() is read after the click has already flipped
                            // the toggle, so the listener gets the new state.
                            final int pos = (int) v.getTag();
                            mListener.onClick(pos, ((ToggleButton) v).isChecked());
                        }
                    }
                });
            }
            holder.btn_del=(ImageView) convertView.findViewById(R.id.btn_del);
            if (holder.btn_del!=null)
            {
                holder.btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDelListener != null) {
                            // This is the position written at the latest bind, not the one the row
                            // had when it was inflated.
                            final int pos = (int) v.getTag();
                            mDelListener.onClick(pos);
                        }
                    }
                });
            }
            convertView.setTag(holder);

        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }

        if (holder!=null){
            final GuardScheduleModel item2=sourceList.get(position);
            if (holder.togbtn_schedule!=null){
                // This is set on each bind, not only at inflate time, because a recycled row may
                // have shown another position. The checked state is reset from
                // getTimeModel1().isEnable() so that a reused toggle does not keep the previous
                // row's state.
                holder.togbtn_schedule.setTag(position);
                holder.togbtn_schedule.setChecked(item2.getTimeModel1().isEnable());
            }
            if (holder.btn_del!=null){
                holder.btn_del.setTag(position);
            }
            holder.txt_week.setText(item2.getStrWeekDays(context));
            holder.txt_time.setText(item2.getTimeModel1().getDesc_fullTime(context));
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView txt_week;
        public TextView txt_time;
        public ToggleButton togbtn_schedule;
        public ImageView btn_del;
    }

    public interface OnDeleteItemListener{
        void onClick(int pos);
    }

}
