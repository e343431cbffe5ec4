/*
 * Checks how DateUtil formats a timestamp as a date and a number of seconds as hours, minutes and
 * seconds.
 */
package com.calvirio.commonlib.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Dates and durations as the event lists show them. */
public class DateUtilTest {

    @Test
    public void dateOfATimestampAndNoTime() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields, so the local timestamp is exactly
        // 13:07:09.000.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 13, 7, 9);
        assertEquals("2024-03-05", DateUtil.getDateToString(c.getTimeInMillis()));
        assertEquals("2024/03/05 13:07:09", DateUtil.getDateToString(c.getTimeInMillis(), DateUtil.DATE_FORMAT_LONG));
        assertEquals("", DateUtil.getDateToString(0));
        assertEquals("", DateUtil.getDateToString((java.util.Date) null));
    }

    @Test
    public void secondsAsHoursMinutesSeconds() {
        assertEquals("01:02:05", DateUtil.getTimeStrBySecond(3725));
        assertEquals("00:00:59", DateUtil.getTimeStrBySecond(59));
        // 3725 s is 1 h 2 min 5 s, and 360000 s is 100 h, so hours can exceed two digits; a
        // negative input shows as all zeros.
        assertEquals("100:00:00", DateUtil.getTimeStrBySecond(360000));
        assertEquals("00:00:00", DateUtil.getTimeStrBySecond(-4));
    }
}
