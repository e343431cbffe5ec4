/*
 * Parcelable schedule holding a name, a day-selection array and one TimingViewModel time window.
 * Constructors either take a ready TimingViewModel or build one from a period-time struct or from
 * separate hour, minute and second values. The time, full-day and enable setters all forward to
 * that model, and the time setters carry over its current enable flag. Parceling writes the name,
 * then the time model, then the day array, and CREATOR reads them back in that same order, so both
 * sides must change together.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

public class GuardScheduleModel implements Parcelable {
    /**
     * Index 0 acts as an every-day flag, and indexes 1 onward match the same positions in the
     * week_day_short string array used by getStrWeekDays. The no-argument constructor sizes it to
     * 8.
     */
    private boolean[] weekdays;
    private String name;

    private TimingViewModel timeModel1;

    public TimingViewModel getTimeModel1() {
        return timeModel1;
    }

    public GuardScheduleModel(boolean[] weekdays, String name, TimingViewModel timeModel1) {
        this.weekdays = weekdays;
        this.name = name;
        this.timeModel1 = timeModel1;
    }

    public void setName(String name){
        this.name = name;
    }

    public boolean hasSetTime() {
        return timeModel1.hasSetTime();
    }

    /**
     * Leaves name null and all eight day slots false.
     */
    public GuardScheduleModel() {
        weekdays = new boolean[8];
        timeModel1 = new TimingViewModel();
    }

    public GuardScheduleModel(boolean[] weekdays, String name, AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime time) {
        this.weekdays = weekdays;
        this.name = name;
        timeModel1 = new TimingViewModel();
        timeModel1.setTime(time);
    }

    public GuardScheduleModel(boolean[] weekdays, String name,
                              int startHour1, int startMinute1, int startSecond1,
                              int endHour1, int endMinute1, int endSecond1,
                              int startHour2, int startMinute2, int startSecond2,
                              int endHour2, int endMinute2, int endSecond2,
                              boolean enable) {
        this.weekdays = weekdays;
        this.name = name;
        timeModel1 = new TimingViewModel();
        timeModel1.setTime(
                startHour1, startMinute1, startSecond1,
                endHour1, endMinute1, endSecond1,
                startHour2, startMinute2, startSecond2,
                endHour2, endMinute2, endSecond2, enable

        );
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the current enable flag before resetting the times, so changing the hours never
     * toggles enable.
     */
    public void setTime1(int startHour, int startMinute, int endHour, int endMinute) {
        timeModel1.setTime(startHour, startMinute, endHour, endMinute, getTimeModel1().isEnable());
    }

    /**
     * Sets the first window to 00:00:00 through 23:59:59 and zeroes the second window.
     */
    public void setFullTime() {
        timeModel1.setTime(0, 0, 0, 23, 59, 59, 0, 0, 0, 0, 0, 0, getTimeModel1().isEnable());
    }

    public boolean[] getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * Example: with slot 0 false and only slots 1 and 3 true, the result is arrWeek[1] + " " +
     * arrWeek[3] + " ", with a trailing space. If slot 0 is true, or all slots from 1 up are true,
     * it returns arrWeek[0]. If no slot is true, it returns "".
     */
    public String getStrWeekDays(Context context) {
        String[] arrWeek = context.getResources().getStringArray(R.array.week_day_short);
        if (weekdays[0])
            return arrWeek[0];

        String days = "";

        boolean isEveryDay = true;
        // The loop keeps running after clearing isEveryDay so it can still collect every selected
        // day's label.
        for (int i = 1; i < weekdays.length; i++) {
            if (!weekdays[i]) {

                isEveryDay = false;
            } else
                days += arrWeek[i] + " ";
        }
        if (isEveryDay)
            return arrWeek[0];

        return days;
    }

    public static final Creator<GuardScheduleModel> CREATOR = new Creator<GuardScheduleModel>() {
        @Override
        public GuardScheduleModel createFromParcel(Parcel source) {
            String name = source.readString();
            // Must be read second, matching writeToParcel's order.
            TimingViewModel timeModel1 = (TimingViewModel) source.readValue(TimingViewModel.class.getClassLoader());
            // Parcel.readBooleanArray fails if the written length differs from this array's, so
            // only an 8-slot weekdays array parcels round-trip.
            boolean[] result = new boolean[8];
            source.readBooleanArray(result);
            return new GuardScheduleModel(result, name, timeModel1);
        }

        @Override
        public GuardScheduleModel[] newArray(int size) {
            return new GuardScheduleModel[size];
        }
    };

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

    /**
     * The null check lets a model built with a null TimingViewModel accept this call without
     * throwing.
     */
    public void setEnable(boolean enable) {
        if (getTimeModel1() != null)
            timeModel1.setEnable(enable);
    }
}
