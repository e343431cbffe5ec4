/*
 * Formats epoch-millisecond times or Date objects into strings with fixed patterns, and turns a
 * count of seconds into an hours:minutes:seconds string. The overloads all funnel into one
 * formatter method, so the empty-string results for 0 and null apply on every path.
 */
package com.calvirio.commonlib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static final String DATE_FORMAT_LONG = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_MM_DD_HH_MM = "MM/dd HH:mm";
    public static final String DATE_FORMAT_HH_MM = "HH:mm";
        private static final int HOUR_SECOND = 3600;
        private static final int MINUTE_SECOND = 60;

        /**
         * Uses the yyyy-MM-dd pattern. A value of 0 yields "" rather than 1970-01-01, because it
         * passes through the two-argument overload.
         */
        public static String getDateToString(long attime) {
            return getDateToString(attime, DATE_FORMAT_YYYY_MM_DD);
        }


        public static String getDateToString(Date date) {
            return getDateToString(date, DATE_FORMAT_YYYY_MM_DD);
        }

        /**
         * Exactly 0 is treated as "no time" and returns ""; negative values are still formatted.
         */
        public static String getDateToString(long attime, String dateFormat) {
            if (attime == 0) {
                return "";
            }
            Date date = new Date(attime) ;
            return getDateToString(date, dateFormat);
        }

        public static String getDateToString(Date date, String dateFormat) {
            if (date == null) return "" ;

            // A new formatter is built on every call. The English locale keeps month and day names
            // independent of the device language, while the device's default time zone still
            // applies.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            return sdf.format(date);
        }


        /**
         * 时间秒数转成时:分:秒
         * @param timeSec 秒数
         * @return 时:分:秒 格式的字符串
         */
        public static String getTimeStrBySecond(final int timeSec) {
            // Zero and negative inputs both give "00:00:00".
            if (timeSec <= 0) {
                return  "00:00:00";
            }

            int reqiureSeconds = timeSec;
            StringBuilder sb = new StringBuilder();
            // Worked example: 3725 gives hour 1, leaving 125, then minute 2, leaving 5, so the
            // result is "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
            int hour = reqiureSeconds/HOUR_SECOND;
            if (hour > 0) {
                reqiureSeconds -= hour * HOUR_SECOND;
            }
            int minute = reqiureSeconds/MINUTE_SECOND;
            if (minute > 0) {
                reqiureSeconds = reqiureSeconds - minute * MINUTE_SECOND;
            }
            // Each part is padded with a leading zero only when it is below 10.
            return sb.append((hour >= 10) ? hour+"" :("0"+hour)).append(":").append((minute >= 10) ? minute+"" :("0"+minute)).append(":").append((reqiureSeconds >= 10) ? reqiureSeconds+"" :("0"+reqiureSeconds)).toString();
        }
}
