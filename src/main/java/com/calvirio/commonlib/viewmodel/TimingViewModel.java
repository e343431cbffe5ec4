/*
 * Holds a device recording schedule in two forms. The first is two slots, the fields ending in 1
 * and 2, which match the two TimePeriod entries of an AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime. The
 * second is one merged from/to range that the UI reads and describes. The five-argument setTime
 * goes from range to slots, splitting a range that passes midnight into a morning slot and an
 * evening slot. The thirteen-argument setTime and setTime(periodTime) go from slots back to one
 * range, and parse2PeriodTime packs only the slots and enable flag into a device message.
 */
package com.calvirio.commonlib.viewmodel;

import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;

import java.io.Serializable;

public class TimingViewModel implements Serializable {

    /**
     * Merged range in hours, minutes and seconds, used by the descriptions and the full/empty
     * checks.
     */
    int fromHour;
    int fromMin;
    int toHour;
    int toMin;
    int fromSeconds;
    int toSeconds;
    boolean enable;
    //开始时间1
    int fromHour1;
    int fromMin1;
    int fromSeconds1;
    //结束时间1
    int toHour1;
    int toMin1;
    int toSeconds1;
    //开始时间2
    int fromHour2;
    int fromMin2;
    int fromSeconds2;
    //结束时间2
    int toHour2;
    int toMin2;
    int toSeconds2;

    /**
     * Packs slot 1 and slot 2 into week-time blocks and wraps them with the enable flag as 1 or 0.
     * The merged range fields are not read here.
     */
    public AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime parse2PeriodTime() {

        byte[] periodTime1 = AVIOCTRLDEFs.SMsgAVIoctrlWeekTime.parseContent(getFromHour1(), getFromMin1(), getFromSeconds1(), getToHour1(), getToMin1(), getToSeconds1());
        byte[] periodTime2 = AVIOCTRLDEFs.SMsgAVIoctrlWeekTime.parseContent(getFromHour2(), getFromMin2(), getFromSeconds2(), getToHour2(), getToMin2(), getToSeconds2());
        byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime.parseContent(isEnable() ? 1 : 0, new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(periodTime1), new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(periodTime2));
        return new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(content);
    }

    /**
     * Reads TimePeriod[0] as slot 1 and TimePeriod[1] as slot 2, so the message needs at least two
     * periods. Flag 1 means enabled; any other value means disabled.
     */
    public void setTime(AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime periodTime) {

        setTime(periodTime.TimePeriod[0].Start.hour,
                periodTime.TimePeriod[0].Start.minute,
                periodTime.TimePeriod[0].Start.second,

                periodTime.TimePeriod[0].End.hour,
                periodTime.TimePeriod[0].End.minute,
                periodTime.TimePeriod[0].End.second,

                periodTime.TimePeriod[1].Start.hour,
                periodTime.TimePeriod[1].Start.minute,
                periodTime.TimePeriod[1].Start.second,

                periodTime.TimePeriod[1].End.hour,
                periodTime.TimePeriod[1].End.minute,
                periodTime.TimePeriod[1].End.second
                , periodTime.flag == 1);
    }

    /**
     * Stores both slots as given, then rebuilds the merged range by comparing times as seconds of
     * the day; every branch below sets all six range fields.
     */
    public void setTime(int fromHour1, int fromMin1, int fromSenconds1, int toHour1, int toMin1, int toSeconds1, int fromHour2, int fromMin2, int fromSenconds2, int toHour2, int toMin2, int toSeconds2, boolean enable) {
        this.fromHour1 = fromHour1;
        this.fromMin1 = fromMin1;
        this.fromSeconds1 = fromSenconds1;
        this.toHour1 = toHour1;
        this.toMin1 = toMin1;
        this.toSeconds1 = toSeconds1;

        this.fromHour2 = fromHour2;
        this.fromMin2 = fromMin2;
        this.fromSeconds2 = fromSenconds2;
        this.toHour2 = toHour2;
        this.toMin2 = toMin2;
        this.toSeconds2 = toSeconds2;

        this.enable = enable;
        //如果时间段1都为0那么调整为第2组时间
        int fromTotal1 = fromHour1 * 60 * 60 + fromMin1 * 60 + fromSenconds1;
        int toTotal1 = toHour1 * 60 * 60 + toMin1 * 60 + toSeconds1;

        int fromTotal2 = fromHour2 * 60 * 60 + fromMin2 * 60 + fromSenconds2;
        int toTotal2 = toHour2 * 60 * 60 + toMin2 * 60 + toSeconds2;
        // An all-zero slot counts as unused, so the other slot becomes the range. When both are
        // zero the range ends up 00:00:00 to 00:00:00.
        if (fromTotal1 + toTotal1 == 0) {
            this.fromHour = fromHour2;
            this.fromMin = fromMin2;
            this.fromSeconds = fromSenconds2;
            this.toHour = toHour2;
            this.toMin = toMin2;
            this.toSeconds = toSeconds2;

        } else if (fromTotal2 + toTotal2 == 0) {
            this.fromHour = fromHour1;
            this.fromMin = fromMin1;
            this.fromSeconds = fromSenconds1;
            this.toHour = toHour1;
            this.toMin = toMin1;
            this.toSeconds = toSeconds1;
        }
        //跨越午夜的两个时间段合并
        else if (toTotal1 % (23 * 60 * 60 + 59 * 60 + 59) == 0 && fromTotal2 == 0) {
            if (fromTotal1 > toTotal2) {
                //time2时间段包括00：00：00结束
                this.fromHour = fromHour1;
                this.fromMin = fromMin1;
                this.fromSeconds = fromSenconds1;
                this.toHour = toHour2;
                this.toMin = toMin2;
                this.toSeconds = toSeconds2;
            } else {
                this.fromHour = 0;
                this.fromMin = 0;
                this.fromSeconds = 0;
                this.toHour = 23;
                this.toMin = 59;
                this.toSeconds = 59;
            }
        } else if (toTotal2 % (23 * 60 * 60 + 59 * 60 + 59) == 0 && fromTotal1 == 0) {
            if (fromTotal2 > toTotal1) {
                //time2时间段包括00：00：00结束
                this.fromHour = fromHour2;
                this.fromMin = fromMin2;
                this.fromSeconds = fromSenconds2;
                this.toHour = toHour1;
                this.toMin = toMin1;
                this.toSeconds = toSeconds1;
            } else {
                this.fromHour = 0;
                this.fromMin = 0;
                this.fromSeconds = 0;
                this.toHour = 23;
                this.toMin = 59;
                this.toSeconds = 59;
            }
        } else {

            //前后时间合并
            if (fromTotal2 < fromTotal1) {
                this.fromHour = fromHour2;
                this.fromMin = fromMin2;
                this.fromSeconds = fromSenconds2;
                //如果timer2结束在timer1开始之后
                if (toTotal2 > fromTotal1) {
                    if (toTotal2 < toTotal1) {

                        //time1结束时间最大
                        this.toHour = toHour1;
                        this.toMin = toMin1;
                        this.toSeconds = toSeconds1;
                    } else {
                        this.toHour = toHour2;
                        this.toMin = toMin2;
                        this.toSeconds = toSeconds2;
                    }
                } else {

                    //time2结束最大
                    this.toHour = toHour2;
                    this.toMin = toMin2;
                    this.toSeconds = toSeconds2;
                }

            } else {

                //time1 开始最小
                this.fromHour = fromHour1;
                this.fromMin = fromMin1;
                this.fromSeconds = fromSenconds1;
                //如果timer2开始在timer1结束之前
                if (fromTotal2 < toTotal1) {
                    if (toTotal2 > toTotal1) {

                        //time2结束最大
                        this.toHour = toHour2;
                        this.toMin = toMin2;
                        this.toSeconds = toSeconds2;
                    } else {

                        //time1结束最大
                        this.toHour = toHour1;
                        this.toMin = toMin1;
                        this.toSeconds = toSeconds1;
                    }
                } else {

                    //time1结束最大
                    this.toHour = toHour1;
                    this.toMin = toMin1;
                    this.toSeconds = toSeconds1;
                }

            }
        }
    }

    /**
     * Sets the range with seconds zeroed and derives the slots from it; a start after the end
     * means the range passes midnight. Example: 22:00–06:00 becomes slot 1 00:00–06:00 and slot 2
     * 22:00–23:59:59, while 08:00–18:00 goes to slot 1 with slot 2 zeroed. Equal times take the
     * second branch.
     */
    public void setTime(int fromHour, int fromMin, int toHour, int toMin, boolean enable) {
        this.fromHour = fromHour;
        this.fromMin = fromMin;
        this.fromSeconds = 0;
        this.toHour = toHour;
        this.toMin = toMin;
        this.toSeconds = 0;
        this.enable = enable;


        if (fromHour > toHour || (fromHour == toHour && fromMin > toMin)) {
            this.fromHour1 = 0;
            this.fromMin1 = 0;
            this.fromSeconds1 = 0;
            this.toHour1 = toHour;
            this.toMin1 = toMin;
            this.toSeconds1 = 0;

            this.fromHour2 = fromHour;
            this.fromMin2 = fromMin;
            this.fromSeconds2 = 0;
            this.toHour2 = 23;
            this.toMin2 = 59;
            this.toSeconds2 = 59;
        } else {
            this.fromHour1 = fromHour;
            this.fromMin1 = fromMin;
            this.fromSeconds1 = 0;
            this.toHour1 = toHour;
            this.toMin1 = toMin;
            this.toSeconds1 = 0;

            this.fromHour2 = 0;
            this.fromMin2 = 0;
            this.fromSeconds2 = 0;
            this.toHour2 = 0;
            this.toMin2 = 0;
            this.toSeconds2 = 0;
        }
    }

    /**
     * Re-splits using the current end and enable flag; setToTime does the same with the current
     * start.
     */
    public void setFromTime(int fromHour, int fromMin) {
        setTime(fromHour, fromMin, this.toHour, this.toMin, this.enable);
    }

    public void setToTime(int toHour, int toMin) {
        setTime(this.fromHour, this.fromMin, toHour, toMin, this.enable);
    }

    public int getFromHour() {
        return fromHour;
    }

    /**
     * This and the other single-field range setters change only the range, leaving the slots that
     * parse2PeriodTime packs untouched.
     */
    public void setFromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    public int getFromMin() {
        return fromMin;
    }

    public void setFromMin(int fromMin) {
        this.fromMin = fromMin;
    }

    public int getToHour() {
        return toHour;
    }

    public void setToHour(int toHour) {
        this.toHour = toHour;
    }

    public int getToMin() {
        return toMin;
    }

    public int getToSeconds() {
        return toSeconds;
    }

    public void setToMin(int toMin) {
        this.toMin = toMin;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * All day means exactly 00:00:00 to 23:59:59, the value the wrap-around merge produces.
     */
    public boolean isFullTime() {
        return fromHour == 0 && fromMin == 0 && fromSeconds == 0 &&
                toHour == 23 && toMin == 59 && toSeconds == 59;
    }


    /**
     * Seconds are not shown. An end of 23:59:59 prints as 24:00, and any other end at minute 59,
     * second 59 rounds up to the next hour, e.g. 05:59:59 prints 06:00.
     */
    public String getTimeDesc() {
        if (toHour == 23 && toMin == 59 && toSeconds == 59)
            return String.format("%02d:%02d - %02d:%02d", fromHour, fromMin, 24, 0);
        else if (toMin == 59 && toSeconds == 59)
            return String.format("%02d:%02d - %02d:%02d", fromHour, fromMin, toHour + 1, 0);
        else
            return String.format("%02d:%02d - %02d:%02d", fromHour, fromMin, toHour, toMin);
    }

    /**
     * An empty range, start equal to end, is labeled with the all-day string; getDesc_fullTime
     * gives that label only to 00:00:00–23:59:59.
     */
    public String getDesc_EmptyTime(Context context) {

        if (isEmptyTime()) {
            return context.getString(R.string.tips_recordtime_allday_title);
        } else {
            return getTimeDesc();
        }

    }

    public String getDesc_fullTime(Context context) {

        if (isFullTime()) {
            return context.getString(R.string.tips_recordtime_allday_title);
        } else {
            return getTimeDesc();
        }
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Sums hours and minutes of both slots, so seconds alone never count. With non-negative
     * fields, any slot time of a minute or more makes it true.
     */
    public boolean hasSetTime() {
        return fromHour1 + fromMin1 + toHour1 + toMin1 + fromHour2 + fromMin2 + toHour2 + toMin2 > 0 ? true : false;
    }

    public int getFromHour1() {
        return fromHour1;
    }

    public void setFromHour1(int fromHour1) {
        this.fromHour1 = fromHour1;
    }

    public int getFromMin1() {
        return fromMin1;
    }

    public void setFromMin1(int fromMin1) {
        this.fromMin1 = fromMin1;
    }

    public int getToHour1() {
        return toHour1;
    }

    public void setToHour1(int toHour1) {
        this.toHour1 = toHour1;
    }

    public int getToMin1() {
        return toMin1;
    }

    public void setToMin1(int toMin1) {
        this.toMin1 = toMin1;
    }

    public int getFromHour2() {
        return fromHour2;
    }

    public void setFromHour2(int fromHour2) {
        this.fromHour2 = fromHour2;
    }

    public int getFromMin2() {
        return fromMin2;
    }

    public void setFromMin2(int fromMin2) {
        this.fromMin2 = fromMin2;
    }

    public int getToHour2() {
        return toHour2;
    }

    public void setToHour2(int toHour2) {
        this.toHour2 = toHour2;
    }

    public int getToMin2() {
        return toMin2;
    }

    public int getToSeconds2() {
        return toSeconds2;
    }

    public int getFromSeconds2() {
        return fromSeconds2;
    }

    public int getToSeconds1() {
        return toSeconds1;
    }

    public int getFromSeconds1() {
        return fromSeconds1;
    }

    public void setToMin2(int toMin2) {
        this.toMin2 = toMin2;
    }

    /**
     * Compares the range start and end in seconds, so 00:00 to 00:00 and 09:30 to 09:30 are both
     * empty.
     */
    public boolean isEmptyTime() {
        return fromHour * 60 * 60 + fromMin * 60 + fromSeconds == toHour * 60 * 60 + toMin * 60 + toSeconds;
    }

    /**
     * Goes through the five-argument setTime, so both slots are zeroed too, and enable is kept.
     */
    public void setEmptyTime() {
        setTime(0, 0, 0, 0, this.enable);
    }

}
