/*
 * Binds a list of GuardScheduleModel entries to list rows, each showing a name, weekday text, time
 * text and an on/off toggle. getView inflates either the default row layout or one set through
 * setLayout. It caches the row's views in a ViewHolder stored as the row tag and refills them from
 * the model at that position on every call. Toggle taps go to the OnToggleButtonClickListener with
 * the row position and new checked state; the adapter itself never changes the model. A list must
 * be supplied through a constructor or setSource before the adapter is queried.
 */
package com.calvirio.commonlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.GuardScheduleModel;

import java.util.List;

public class ScheduleItemListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged; the one-argument constructor leaves it null.
     */
    private List<GuardScheduleModel> sourceList;
    private int settedPos;
    int layout;

    public interface OnToggleButtonClickListener {
        /**
         * Receives the position read from the toggle's tag and the toggle's checked state after
         * the click has already flipped it.
         */
        void onClick(int pos, boolean isChecked);
    }

    public void setToggleButtonListner(OnToggleButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * May stay null; toggle clicks then change only the button's own visual state and nothing is
     * reported.
     */
    OnToggleButtonClickListener mListener;

    public ScheduleItemListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public ScheduleItemListAdapter(Context context, List<GuardScheduleModel> sourceList) {
        this.mInflater = LayoutInflater.from(context);
        this.sourceList = sourceList;
    }

    public ScheduleItemListAdapter(Context context, List<GuardScheduleModel> sourceList, int settedPos) {
        this.mInflater = LayoutInflater.from(context);
        this.sourceList = sourceList;
        this.settedPos = settedPos;
    }

    public void setSource(List<GuardScheduleModel> source) {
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
        // Throws NullPointerException while no source list has been set.
        return sourceList.size();
    }

    @Override
    public Object getItem(int i) {
        return sourceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions rather than items.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewgroup) {
        if (sourceList == null || (this.sourceList.size() < i - 1)) {
            return null;
        }

        GuardScheduleModel model = this.sourceList.get(i);
        if (model == null) {
            return null;
        }

        ViewHolder holder = null;
        if (view == null) {
            int layout = (getLayout() == 0 ? R.layout.view_guard_schedule_list_item :
                    getLayout());
            // Inflating with a null parent means layout params declared on the row's root element
            // are not applied.
            view = mInflater.inflate(layout, null);
            holder = new ViewHolder();

            holder.togbtn_schedule = (ToggleButton) view.findViewById(R.id.togbtn_schedule);
            // The listener is attached once per inflated row and reused when the row is recycled,
            // so it reads the position from the button's tag instead of capturing i.
            holder.togbtn_schedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {

                        int position = (int) v.getTag();

                        ToggleButton togbtn = (ToggleButton) v;
                        mListener.onClick(position, togbtn.isChecked());
                    }
                }
            });

            holder.txt_schedule_name = (TextView) view.findViewById(R.id.txt_schedule_name);
            holder.txt_schedule_weekday = (TextView) view.findViewById(R.id.txt_schedule_weekday);
            holder.txt_schedule_time = (TextView) view.findViewById(R.id.txt_schedule_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {

            // Must be refreshed on every bind: a recycled row still carries the tag of the
            // position it showed before, and the click listener would report that stale position.
            holder.togbtn_schedule.setTag(i);
            holder.txt_schedule_weekday.setText(sourceList.get(i).getStrWeekDays(view.getContext()));
            holder.txt_schedule_time.setText(sourceList.get(i).getTimeModel1().getDesc_fullTime(view.getContext()));
            // A null name shows the unset string resource; an empty name is shown as empty text.
            holder.txt_schedule_name.setText(sourceList.get(i).getName() == null ? view.getContext().getString(R.string.unset) : sourceList.get(i).getName());
            // setChecked does not fire the OnClickListener, so rebinding a row never reports a
            // toggle change.
            holder.togbtn_schedule.setChecked(sourceList.get(i).getTimeModel1().isEnable());

            if (holder.txt_schedule_time.getText().toString().indexOf(',') > -1) {
                holder.txt_schedule_time.setTextSize(20f);
            } else {
                holder.txt_schedule_time.setTextSize(20f);
            }

        }

        return view;
    }


    public final class ViewHolder {
        public TextView txt_schedule_weekday;
        public TextView txt_schedule_time;
        public TextView txt_schedule_name;
        public ToggleButton togbtn_schedule;

    }
}
