/*
 * Holds one battery reading (a work mode, a percentage and a millisecond timestamp) and maps it to
 * a drawable resource id for display. Both numeric fields start at -1 to mean not yet known.
 * getBatteryDrawable returns 0 for that pair, and returns an unknown icon for a reading more than
 * ten minutes away from the current clock.
 */
package com.calvirio.commonlib.bean;

import com.calvirio.commonlib.R;

import java.util.Date;

public class BatteryStatus {
    /**
     * -1 means not yet reported; getBatteryDrawable returns 0 only when this and batPercent are
     * both still negative.
     */
    private int workMode = -1;
    private int batPercent = -1;
    /**
     * Milliseconds since the epoch, compared against new Date().getTime() in getBatteryDrawable to
     * detect stale readings.
     */
    private long time;

    public BatteryStatus(int workMode, int batPercent, long time) {
        this.batPercent = batPercent;
        this.workMode = workMode;
        this.time = time;
    }

    public BatteryStatus() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getBatPercent() {
        return batPercent;
    }

    public void setBatPercent(int batPercent) {
        this.batPercent = batPercent;
    }

    /**
     * Returns 0 when no icon applies. Mode 0 picks a level icon, 1 a fixed no-charging icon, 2 a
     * charging level icon and 3 the charging-full icon; any other mode falls through with 0.
     */
    public int getBatteryDrawable() {
        int resId = 0;
        if (batPercent < 0 && workMode < 0)
            return 0;

        // Staleness is tested before the mode. With workMode set and time more than 600,000 ms
        // from now in either direction, the unknown icon wins whatever the percentage. A workMode
        // of -1 skips this test and, matching no branch, yields 0 even with a valid percentage.
        if (workMode != -1 && Math.abs(time - new Date().getTime()) > 1000 * 60 * 10) {
            resId = R.drawable.ic_battery_unknown_black_24dp;
        } else {
            if (workMode == 0) {
                // Each threshold is an exclusive upper bound: 35 percent fails 30, passes 40 and
                // gets the 30 icon, while 95 and above get full.
                if (batPercent < 10) {
                    resId = R.drawable.ic_battery_alert_black_24dp;
                } else if (batPercent < 30) {
                    resId = R.drawable.ic_battery_20_black_24dp;
                } else if (batPercent < 40) {
                    resId = R.drawable.ic_battery_30_black_24dp;
                } else if (batPercent < 60) {
                    resId = R.drawable.ic_battery_50_black_24dp;
                } else if (batPercent < 70) {
                    resId = R.drawable.ic_battery_60_black_24dp;
                } else if (batPercent < 90) {
                    resId = R.drawable.ic_battery_80_black_24dp;
                } else if (batPercent < 95) {
                    resId = R.drawable.ic_battery_90_black_24dp;
                } else {
                    resId = R.drawable.ic_battery_full_black_24dp;
                }
            } else if (workMode == 1) {
                resId = R.drawable.ic_battery_no_charging_black_24dp;//no charging
            } else if (workMode == 2) {
                // Charging has no alert band, so anything under 30, even 5, gets the charging 20
                // icon.
                if (batPercent < 30) {
                    resId = R.drawable.ic_battery_charging_20_black_24dp;
                } else if (batPercent < 40) {
                    resId = R.drawable.ic_battery_charging_30_black_24dp;
                } else if (batPercent < 60) {
                    resId = R.drawable.ic_battery_charging_50_black_24dp;
                } else if (batPercent < 70) {
                    resId = R.drawable.ic_battery_charging_60_black_24dp;
                } else if (batPercent < 90) {
                    resId = R.drawable.ic_battery_charging_80_black_24dp;
                } else if (batPercent < 95) {
                    resId = R.drawable.ic_battery_charging_90_black_24dp;
                } else {
                    resId = R.drawable.ic_battery_charging_full_black_24dp;
                }
            } else if (workMode == 3) {
                resId = R.drawable.ic_battery_charging_full_black_24dp;
            }
        }
        return resId;
    }

}
