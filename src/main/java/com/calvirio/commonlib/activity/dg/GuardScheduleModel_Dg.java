/*
 * Holds one guard schedule and carries it between screens as a Parcelable. A schedule has a name,
 * an 8-entry weekday array, and a TimingViewModel with the time ranges and enable flag.
 * writeToParcel and CREATOR must keep the same field order: name, time model, weekdays.
 * getStrWeekDays turns the weekday flags into a short display label.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

public class GuardScheduleModel_Dg implements Parcelable {
    public static final Creator<GuardScheduleModel_Dg> CREATOR = new Creator<GuardScheduleModel_Dg>() {
        @Override
        public GuardScheduleModel_Dg createFromParcel(Parcel source) {
            // Reads back in the order writeToParcel wrote: name, then time model, then weekdays.
            String name = source.readString();
            TimingViewModel timeModel = (TimingViewModel) source.readValue(TimingViewModel.class.getClassLoader());
            boolean[] weekdays = new boolean[8];
            source.readBooleanArray(weekdays);

            GuardScheduleModel_Dg model = new GuardScheduleModel_Dg(weekdays, name, timeModel);

            return model;
        }

        @Override
        public GuardScheduleModel_Dg[] newArray(int size) {
            return new GuardScheduleModel_Dg[size];
        }
    };
    /**
     * Index 0 is the every-day flag and indexes 1 to 7 are the single days, as getStrWeekDays
     * reads them. CREATOR reads into an 8-entry array, and Parcel.readBooleanArray throws when the
     * written length differs, so arrays passed in must also have 8 entries to survive parceling.
     */
    private boolean[] weekdays;
    private String name;
    private TimingViewModel timeModel1;

    public TimingViewModel getTimeModel1() {
        return timeModel1;
    }

    public GuardScheduleModel_Dg(boolean[] weekdays, String name, TimingViewModel model){
        this.weekdays = weekdays;
        this.name = name;
        this.timeModel1 = model;
    }

    public void setName(String name) {
       this.name = name;
    }

    public GuardScheduleModel_Dg() {
        weekdays = new boolean[8];
        timeModel1 = new TimingViewModel();
    }

    public boolean hasSetTime(){
        return this.timeModel1.hasSetTime();
    }


    public GuardScheduleModel_Dg(boolean[] weekdays, String name, AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime time) {
        this.weekdays = weekdays;
        this.name = name;
        timeModel1 = new TimingViewModel();
        this.timeModel1.setTime(time);
    }

    public GuardScheduleModel_Dg(boolean[] weekdays, String name,
                              int time1StartHour, int time1StartMinute, int time1EndHour, int time1EndMinute, int time2StartHour, int time2StartMinute,
                              int time2EndHour, int time2EndMinute, int time3StartHour, int time3StartMinute, int time3EndHour, int time3EndMinute,
                              boolean enable) {
        this.weekdays = weekdays;
        this.name = name;

        timeModel1 = new TimingViewModel();
        timeModel1.setTime(time1StartHour, time1StartMinute, time1EndHour, time1EndMinute, time2StartHour, time2StartMinute,
                time2EndHour, time2EndMinute, time3StartHour, time3StartMinute, time3EndHour, time3EndMinute,
                enable);
    }

    public String getName() {
        return name;
    }

    /**
     * Changes only the first range and keeps the current enable flag.
     */
    public void setTime1(int time1StartHour, int time1StartMinute, int time1EndHour, int time1EndMinute) {
        this.timeModel1.setTime(time1StartHour, time1StartMinute, time1EndHour, time1EndMinute, getTimeModel1().isEnable());
    }

    /**
     * Passes zero for the second and third ranges and keeps the current enable flag.
     */
    public void setFullTime() {
        this.timeModel1.setTime(0, 0, 0, 24, 0,0,0,0,0,0,0,0,getTimeModel1().isEnable());
    }

    public boolean[] getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * If index 0 is set, the first label is returned at once. Otherwise each selected day adds its
     * label and a space: {false,true,false,true,false,false,false,false} gives days[1] + " " +
     * days[3] + " ". All seven selected collapses to days[0], and none selected gives "". The
     * string array needs at least as many items as weekdays.
     */
    public String getStrWeekDays(Context context) {
        String[] days = context.getResources().getStringArray(R.array.week_day_short);
        if (this.weekdays[0]) {
            return days[0];
        }

        String str = "";
        boolean isAllEveryDaySelected = true;
        for (int i = 1; i < this.weekdays.length; i++) {

            if (!this.weekdays[i]) {
                isAllEveryDaySelected = false;
            }else{
                str = str + days[i] + " ";
            }
        }

        if (isAllEveryDaySelected) {
            str = days[0];
        }

        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(timeModel1);
        dest.writeBooleanArray(weekdays);
    }

    public void setEnable(boolean enable) {
        // timeModel1 is null when a constructor or the parcel supplied null, and then this does
        // nothing.
        if(null != getTimeModel1()){
            this.timeModel1.setEnable(enable);
        }
    }
}
