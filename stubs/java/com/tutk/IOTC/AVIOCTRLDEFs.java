package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the TUTK P2P SDK's AVIOCTRLDEFs: the IOCTRL types the app names and the payload
 * structs it builds and reads. Only what the app uses is here. The app sends most commands with
 * literal numbers; the named types take values that fit those numbers (device info 816/817 like
 * the literal 816 sent with the same payload; record settings 24642/24643 like the literal 24642
 * sent with the same 8 zero bytes); the others are the stand-in's own.
 *
 * Byte layouts are the stand-in's own except where the app reads replies by offset (device info:
 * SD total/free MB at 40/44; Wi-Fi: SSID 0-31, status byte 67; record settings: record type int
 * at 4; event list: end flag byte 9, count byte 10, 12-byte records from 12; playback reply:
 * command int at 0, channel int at 4). All numbers are little-endian. StandInDevice builds its
 * replies with these classes and the same offsets.
 */
public class AVIOCTRLDEFs {

    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
    public static final int IOTYPE_USER_IPCAM_GETWIFI_REQ = 836;
    public static final int IOTYPE_USER_IPCAM_GETWIFI_RESP = 837;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 24642;
    public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 24643;

    // ---------------------------------------------------------------- byte helpers

    static int getInt(byte[] d, int off) {
        return d != null && d.length >= off + 4 ? Packet.byteArrayToInt_Little(d, off) : 0;
    }

    static void putInt(byte[] d, int off, int v) {
        System.arraycopy(Packet.intToByteArray_Little(v), 0, d, off, 4);
    }

    static int getByte(byte[] d, int off) {
        return d != null && d.length > off ? d[off] & 0xFF : 0;
    }

    /** Text of a zero-padded field. */
    static String getString(byte[] d, int off, int len) {
        if (d == null || d.length <= off) {
            return "";
        }
        int end = off;
        int max = Math.min(d.length, off + len);
        while (end < max && d[end] != 0) {
            end++;
        }
        return new String(d, off, end - off, StandardCharsets.UTF_8);
    }

    static void putBytes(byte[] d, int off, int len, byte[] src) {
        if (src != null) {
            System.arraycopy(src, 0, d, off, Math.min(len, src.length));
        }
    }

    static void putString(byte[] d, int off, int len, String s) {
        if (s != null) {
            putBytes(d, off, len, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] sub(byte[] d, int off, int len) {
        byte[] r = new byte[len];
        if (d != null && d.length > off) {
            System.arraycopy(d, off, r, 0, Math.min(len, d.length - off));
        }
        return r;
    }

    static byte[] ints(int... values) {
        byte[] d = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            putInt(d, i * 4, values[i]);
        }
        return d;
    }

    // ---------------------------------------------------------------- time structs

    /** Date and time, 8 bytes: year short at 0, month 2, day 3, weekday 4, hour 5, minute 6, second 7 (UTC). */
    public static class STimeDay {
        public static final int SIZE = 8;
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay(byte[] data) {
            year = getByte(data, 0) | (getByte(data, 1) << 8);
            month = getByte(data, 2);
            day = getByte(data, 3);
            wday = getByte(data, 4);
            hour = getByte(data, 5);
            minute = getByte(data, 6);
            second = getByte(data, 7);
        }

        public STimeDay(TimePoint point) {
            hour = point.getHour();
            minute = point.getMinute();
        }

        /** The time of day at the given instant, in UTC. */
        static STimeDay of(long millis) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            c.setTimeInMillis(millis);
            return new STimeDay(parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        }

        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }

        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            return new byte[]{(byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) wday,
                    (byte) hour, (byte) minute, (byte) second};
        }

        public byte[] toByteArray() {
            return parseContent(year, month, day, wday, hour, minute, second);
        }
    }

    /** An hour and minute of the day (DG schedules). */
    public static class TimePoint {
        private int hour;
        private int minute;

        public TimePoint(short hour, short minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setHour(Integer hour) {
            this.hour = hour;
        }

        public void setMinute(Integer minute) {
            this.minute = minute;
        }
    }

    /**
     * A DG schedule entry, 8 bytes: enable 0, week bits 1 (bit 6 = day 1 … bit 0 = day 7),
     * begin hour 2, minute 3, end hour 4, minute 5.
     */
    public static class TimePeriod {
        static final int SIZE = 8;
        private int enable;
        private final TimePoint begin;
        private final TimePoint end;
        private final byte week;

        public TimePeriod(int enable, TimePoint begin, TimePoint end, byte week) {
            this.enable = enable;
            this.begin = begin;
            this.end = end;
            this.week = week;
        }

        static TimePeriod read(byte[] d, int off) {
            return new TimePeriod(getByte(d, off), new TimePoint((short) getByte(d, off + 2), (short) getByte(d, off + 3)),
                    new TimePoint((short) getByte(d, off + 4), (short) getByte(d, off + 5)), (byte) getByte(d, off + 1));
        }

        void write(byte[] d, int off) {
            d[off] = (byte) enable;
            d[off + 1] = week;
            d[off + 2] = (byte) begin.getHour();
            d[off + 3] = (byte) begin.getMinute();
            d[off + 4] = (byte) end.getHour();
            d[off + 5] = (byte) end.getMinute();
        }

        public TimePoint getBegin() {
            return begin;
        }

        public TimePoint getEnd() {
            return end;
        }

        public int getEnable() {
            return enable;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public byte getWeek() {
            return week;
        }
    }

    /** One time range of a day, 16 bytes: Start and End STimeDay. */
    public static class SMsgAVIoctrlWeekTime {
        static final int SIZE = 16;
        public STimeDay Start;
        public STimeDay End;

        public SMsgAVIoctrlWeekTime(byte[] data) {
            Start = new STimeDay(sub(data, 0, 8));
            End = new STimeDay(sub(data, 8, 8));
        }

        public SMsgAVIoctrlWeekTime(STimeDay start, STimeDay end) {
            Start = start;
            End = end;
        }

        public static byte[] parseContent(int startHour, int startMinute, int startSecond, int endHour, int endMinute, int endSecond) {
            byte[] d = new byte[SIZE];
            putBytes(d, 0, 8, STimeDay.parseContent(0, 0, 0, 0, startHour, startMinute, startSecond));
            putBytes(d, 8, 8, STimeDay.parseContent(0, 0, 0, 0, endHour, endMinute, endSecond));
            return d;
        }

        byte[] toBytes() {
            byte[] d = new byte[SIZE];
            putBytes(d, 0, 8, Start.toByteArray());
            putBytes(d, 8, 8, End.toByteArray());
            return d;
        }
    }

    /** A day of an FB schedule, 36 bytes: flag int at 0 (1 = on), two WeekTime ranges from 4. */
    public static class SMsgAVIoctrlPeriodTime {
        static final int SIZE = 36;
        public int flag;
        public SMsgAVIoctrlWeekTime[] TimePeriod;

        public SMsgAVIoctrlPeriodTime(byte[] data) {
            flag = getInt(data, 0);
            TimePeriod = new SMsgAVIoctrlWeekTime[]{
                    new SMsgAVIoctrlWeekTime(sub(data, 4, 16)), new SMsgAVIoctrlWeekTime(sub(data, 20, 16))};
        }

        public SMsgAVIoctrlPeriodTime(int flag, SMsgAVIoctrlWeekTime[] timePeriod) {
            this.flag = flag;
            this.TimePeriod = timePeriod;
        }

        public static byte[] parseContent(int flag, SMsgAVIoctrlWeekTime first, SMsgAVIoctrlWeekTime second) {
            byte[] d = new byte[SIZE];
            putInt(d, 0, flag);
            putBytes(d, 4, 16, first.toBytes());
            putBytes(d, 20, 16, second.toBytes());
            return d;
        }

        public byte[] parseContent() {
            return parseContent(flag, TimePeriod[0], TimePeriod[1]);
        }

        static SMsgAVIoctrlPeriodTime[] readWeek(byte[] d, int off, int count) {
            SMsgAVIoctrlPeriodTime[] week = new SMsgAVIoctrlPeriodTime[count];
            for (int i = 0; i < count; i++) {
                week[i] = new SMsgAVIoctrlPeriodTime(sub(d, off + i * SIZE, SIZE));
            }
            return week;
        }

        static void writeWeek(byte[] d, int off, SMsgAVIoctrlPeriodTime[] week) {
            for (int i = 0; i < week.length; i++) {
                putBytes(d, off + i * SIZE, SIZE, week[i].parseContent());
            }
        }
    }

    // ---------------------------------------------------------------- FB settings

    /** Alarm sounds; index 0 is the device's default sound. */
    public static class SMsgAVIoctrlAlarmAudioCfg {
        public static String[] audios = {"default", "siren", "bark", "bell", "whistle"};
    }

    public static class SPoint {
        public int x;
        public int y;
    }

    /** A motion area: flag byte (1 = on) and two corners in a 704 x 576 grid. */
    public static class SRectArea {
        public byte flag;
        public SPoint StartPoint = new SPoint();
        public SPoint EndPoint = new SPoint();
    }

    public static class SMoveCell {
        public int Sensitive;
        public SRectArea[] RectArea;
    }

    public static class SAudioInfo {
        public int AudioLinkEn;
        public int PlayTims;
        public byte[] audioBts;
    }

    public static class SLampInfo {
        public int LampOnTimes;
    }

    public static class SPolicyInfo {
        public SAudioInfo AudioInfo = new SAudioInfo();
        public SLampInfo LampInfo = new SLampInfo();
    }

    /**
     * FB alarm input configuration (8238 reply, 8239 request), 420 bytes: result int 0; Week:
     * 8 PeriodTime from 4 (index 0 unused, 1..7 the days); MoveCell: Sensitive int 292, 4 areas of
     * 20 bytes from 296 (flag byte, start x, y, end x, y ints from +4); PolicyInfo: AudioLinkEn int
     * 376, PlayTims int 380, audioBts 32 bytes at 384, LampOnTimes int 416 (seconds).
     */
    public static class SMsgAVIoctrlAlarmInCfg {
        static final int SIZE = 420;
        public int result;
        public SMsgAVIoctrlPeriodTime[] Week;
        public SMoveCell MoveCell = new SMoveCell();
        public SPolicyInfo PolicyInfo = new SPolicyInfo();

        public SMsgAVIoctrlAlarmInCfg(byte[] data) {
            result = getInt(data, 0);
            Week = SMsgAVIoctrlPeriodTime.readWeek(data, 4, 8);
            MoveCell.Sensitive = getInt(data, 292);
            MoveCell.RectArea = new SRectArea[4];
            for (int i = 0; i < 4; i++) {
                int off = 296 + i * 20;
                SRectArea area = new SRectArea();
                area.flag = (byte) getByte(data, off);
                area.StartPoint.x = getInt(data, off + 4);
                area.StartPoint.y = getInt(data, off + 8);
                area.EndPoint.x = getInt(data, off + 12);
                area.EndPoint.y = getInt(data, off + 16);
                MoveCell.RectArea[i] = area;
            }
            PolicyInfo.AudioInfo.AudioLinkEn = getInt(data, 376);
            PolicyInfo.AudioInfo.PlayTims = getInt(data, 380);
            PolicyInfo.AudioInfo.audioBts = sub(data, 384, 32);
            PolicyInfo.LampInfo.LampOnTimes = getInt(data, 416);
        }

        public byte[] parseContent() {
            byte[] d = new byte[SIZE];
            putInt(d, 0, result);
            SMsgAVIoctrlPeriodTime.writeWeek(d, 4, Week);
            putInt(d, 292, MoveCell.Sensitive);
            for (int i = 0; i < MoveCell.RectArea.length && i < 4; i++) {
                int off = 296 + i * 20;
                SRectArea area = MoveCell.RectArea[i];
                d[off] = area.flag;
                putInt(d, off + 4, area.StartPoint.x);
                putInt(d, off + 8, area.StartPoint.y);
                putInt(d, off + 12, area.EndPoint.x);
                putInt(d, off + 16, area.EndPoint.y);
            }
            putInt(d, 376, PolicyInfo.AudioInfo.AudioLinkEn);
            putInt(d, 380, PolicyInfo.AudioInfo.PlayTims);
            putBytes(d, 384, 32, PolicyInfo.AudioInfo.audioBts);
            putInt(d, 416, PolicyInfo.LampInfo.LampOnTimes);
            return d;
        }
    }

    /** White lamp configuration (8242 reply, 8243 request), 292 bytes: ManualOnTimes int 0 (seconds), Weeks: 8 PeriodTime from 4. */
    public static class SMsgAVIoctrlWhiteLampCfg {
        static final int SIZE = 4 + 8 * SMsgAVIoctrlPeriodTime.SIZE;
        public int ManualOnTimes;
        public SMsgAVIoctrlPeriodTime[] Weeks;

        public SMsgAVIoctrlWhiteLampCfg(byte[] data) {
            ManualOnTimes = getInt(data, 0);
            Weeks = SMsgAVIoctrlPeriodTime.readWeek(data, 4, 8);
        }

        public byte[] parseContent() {
            byte[] d = new byte[SIZE];
            putInt(d, 0, ManualOnTimes);
            SMsgAVIoctrlPeriodTime.writeWeek(d, 4, Weeks);
            return d;
        }
    }

    /**
     * Timed recording (8280 reply, 8277 request), 308 bytes: RecMins int 0 (index into
     * RecMinsOption), RecMinsOption 4 ints from 4 (clip minutes), Week: 8 PeriodTime from 20.
     */
    public static class SMsgAVIoctrlCommomRecCfg {
        static final int SIZE = 20 + 8 * SMsgAVIoctrlPeriodTime.SIZE;
        public int RecMins;
        public int[] RecMinsOption = new int[4];
        public SMsgAVIoctrlPeriodTime[] Week;

        public SMsgAVIoctrlCommomRecCfg(byte[] data) {
            RecMins = getInt(data, 0);
            for (int i = 0; i < 4; i++) {
                RecMinsOption[i] = getInt(data, 4 + i * 4);
            }
            Week = SMsgAVIoctrlPeriodTime.readWeek(data, 20, 8);
        }

        public byte[] parseContent() {
            byte[] d = new byte[SIZE];
            putInt(d, 0, RecMins);
            for (int i = 0; i < 4 && i < RecMinsOption.length; i++) {
                putInt(d, 4 + i * 4, RecMinsOption[i]);
            }
            SMsgAVIoctrlPeriodTime.writeWeek(d, 20, Week);
            return d;
        }
    }

    /** PIR configuration (8294 reply, 8295 request), 16 bytes: Enable 0, LampLinkEn 4, LampOnTimes 8 (seconds). */
    public static class SMsgAvIoctrlPirCfgReq {
        public int Enable;
        public int LampLinkEn;
        public int LampOnTimes;

        public SMsgAvIoctrlPirCfgReq(byte[] data) {
            Enable = getInt(data, 0);
            LampLinkEn = getInt(data, 4);
            LampOnTimes = getInt(data, 8);
        }

        public byte[] parseContent() {
            return ints(Enable, LampLinkEn, LampOnTimes, 0);
        }
    }

    /** Channel int; the FB alarm-config request (8237) and lamp-config request (8241). */
    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return ints(channel, 0);
        }
    }

    /** Speaker volume request (8263): volume int 0 (1..100). */
    public static class SMsgAVIoctrlCmdSpkCfgReq {
        public static byte[] parseContent(int volume) {
            return ints(volume, 0);
        }
    }

    /** Speaker volume reply (8262, 8264): ret int 0 (0 = ok), volume int 4. */
    public static class SMsgAVIoctrlCmdSpkVolCfgResp {
        private final int ret;
        private final int vol;

        public SMsgAVIoctrlCmdSpkVolCfgResp(byte[] data) {
            ret = getInt(data, 0);
            vol = getInt(data, 4);
        }

        public int getRet() {
            return ret;
        }

        public int getVol() {
            return vol;
        }
    }

    /** White lamp switch (8249): Status int 0 (1 on), Type int 4 (0 manual). */
    public static class SMsgAVIoctrlWhiteLampOnOff {
        public static byte[] parseContent(boolean on) {
            return ints(on ? 1 : 0, 0);
        }
    }

    /** White lamp state (8246): Status int 0 (1 on), Type int 4. */
    public static class SMsgAVIoctrlWhiteLampStatus {
        public int Status;
        public int Type;

        public SMsgAVIoctrlWhiteLampStatus(byte[] data) {
            Status = getInt(data, 0);
            Type = getInt(data, 4);
        }
    }

    /** Siren switch (8265): on int 0, sound int 4, play times int 8. */
    public static class SMsgAVIoctrlAudioTipsCtrlReq {
        public static byte[] parseContent(int on, int sound, int playTimes) {
            return ints(on, sound, playTimes);
        }
    }

    /** Siren state (8276): Status int 0 (1 on), PlayTimes int 4. */
    public static class SMsgAVIoctrlAudioTipsCfg {
        public int Status;
        public int PlayTimes;

        public SMsgAVIoctrlAudioTipsCfg(byte[] data) {
            Status = getInt(data, 0);
            PlayTimes = getInt(data, 4);
        }
    }

    /** Clip to play on the camera speaker (8247): file index int 0. */
    public static class SMsgAVIoctrlPlayAudioFile {
        private final int file;

        public SMsgAVIoctrlPlayAudioFile(int file) {
            this.file = file;
        }

        public byte[] parseContent() {
            return ints(file, 0);
        }
    }

    // ---------------------------------------------------------------- common replies

    /** Reply with result int at 0 (0 = ok). */
    public static class SMsgAVIoctrlCommomResp {
        public int result;

        public SMsgAVIoctrlCommomResp(byte[] data) {
            result = getInt(data, 0);
        }
    }

    /** Reply with result int at 0 (0 = ok). */
    public static class SMsgAVIoctrlRusultResp {
        public int result;

        public SMsgAVIoctrlRusultResp(byte[] data) {
            result = getInt(data, 0);
        }
    }

    /** Reply with result int at 0 (0 = ok). */
    public static class SMsgAVIoctrlRemoteUpgradeResp {
        public int result;

        public SMsgAVIoctrlRemoteUpgradeResp(byte[] data) {
            result = getInt(data, 0);
        }
    }

    /** Command support query (8259): command int 0. */
    public static class SMsgAVIoctrlCmdIsSupportReq {
        public static byte[] parseContent(int cmd) {
            return ints(cmd, 0);
        }
    }

    /** Command support reply (8260): command int 0, supported int 4 (1 = yes). */
    public static class SMsgAVIoctrlCmdIsSupportResp {
        private final int cmd;
        private final int isSupport;

        public SMsgAVIoctrlCmdIsSupportResp(byte[] data) {
            cmd = getInt(data, 0);
            isSupport = getInt(data, 4);
        }

        public int getCmd() {
            return cmd;
        }

        public int getIsSupport() {
            return isSupport;
        }
    }

    // ---------------------------------------------------------------- device, storage, network

    /** Device info request (816 and others): 4 zero bytes. */
    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /**
     * Device info (817), 56 bytes: model 16 bytes at 0, vendor 16 at 16, version int 32 (one byte
     * per part, the low byte the function flags), channel int 36, SD total MB int 40, SD free MB
     * int 44, 8 reserved.
     */
    public static class SMsgAVIoctrlDeviceInfoResp {
        static final int SIZE = 56;
        public byte[] model;
        public byte[] vendor;
        public int version;

        public SMsgAVIoctrlDeviceInfoResp(byte[] data) {
            model = sub(data, 0, 16);
            vendor = sub(data, 16, 16);
            version = getInt(data, 32);
        }
    }

    /** SD card format request (896): storage index int 0. */
    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int storage) {
            return ints(storage, 0);
        }
    }

    /** Wi-Fi request (836): 4 zero bytes. The reply (837) is 68 bytes: SSID 0-31, mode 64, encryption 65, signal 66, status 67 (1 connected). */
    public static class SMsgAVIoctrlGetWifiReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** Wi-Fi setting (834), 76 bytes: SSID 32 at 0, password 32 at 32, mode byte 64, encryption byte 65. */
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte encType) {
            byte[] d = new byte[76];
            putBytes(d, 0, 32, ssid);
            putBytes(d, 32, 32, password);
            d[64] = mode;
            d[65] = encType;
            return d;
        }
    }

    /** Camera password change (818), 64 bytes: old password 32 at 0, new 32 at 32. */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            byte[] d = new byte[64];
            putString(d, 0, 32, oldPassword);
            putString(d, 32, 32, newPassword);
            return d;
        }
    }

    /** Camera time (8229 reply, 8230 request), 80 bytes: STimeDay 0, NTP on int 8, NTP server 64 at 12, adjustFlg int 76 (1 = set by the app). */
    public static class SMsgAVIoctrlTime {
        static final int SIZE = 80;
        public int adjustFlg;

        public SMsgAVIoctrlTime(byte[] data) {
            adjustFlg = getInt(data, 76);
        }

        public static byte[] parseContent(byte[] time, int ntpOn, String ntpServer, int adjustFlg) {
            byte[] d = new byte[SIZE];
            putBytes(d, 0, 8, time);
            putInt(d, 8, ntpOn);
            putString(d, 12, 64, ntpServer);
            putInt(d, 76, adjustFlg);
            return d;
        }
    }

    /** Time request (8228): with-zone flag int 0. */
    public static class SMsgAVIoctrlGetTimeReq {
        public static byte[] parseContent(boolean withZone) {
            return ints(withZone ? 1 : 0, 0);
        }
    }

    /** Battery reply (327769): bat_percent int 0, work_mode int 4. */
    public static class SMsgGetBatPramResp {
        public int bat_percent;
        public int work_mode;

        public SMsgGetBatPramResp(byte[] data) {
            bat_percent = getInt(data, 0);
            work_mode = getInt(data, 4);
        }
    }

    /** Battery push switch (262303): on int 0. */
    public static class SMsgAVIoctrlBatPush {
        public static byte[] parseContent(int on) {
            return ints(on, 0);
        }
    }

    /** One stream of the supported-stream list, 8 bytes: index short 0, channel short 2. */
    public static class SStreamDef {
        public int index;
        public int channel;

        public SStreamDef(byte[] data) {
            index = getByte(data, 0) | (getByte(data, 1) << 8);
            channel = getByte(data, 2) | (getByte(data, 3) << 8);
        }
    }

    // ---------------------------------------------------------------- firmware

    /** Firmware progress (8225): percent int 0. */
    public static class SMsgAVIoctrlUpgradeStatus {
        public int p;

        public SMsgAVIoctrlUpgradeStatus(byte[] data) {
            p = getInt(data, 0);
        }
    }

    /** DG firmware upgrade (24598), 324 bytes: type int 0, pid 32 at 4, url 256 at 36, version 32 at 292. */
    public static class SMsgAVIoctrlUpgradeReq {
        private final int type;
        private final String pid;
        private final String url;
        private final String version;

        public SMsgAVIoctrlUpgradeReq(int type, String pid, String url, String version) {
            this.type = type;
            this.pid = pid;
            this.url = url;
            this.version = version;
        }

        public byte[] parseContent() {
            byte[] d = new byte[324];
            putInt(d, 0, type);
            putString(d, 4, 32, pid);
            putString(d, 36, 256, url);
            putString(d, 292, 32, version);
            return d;
        }
    }

    /** DG version reply (24633), 160 bytes: pid, swver, kelver, hwver, tutkver, 32 bytes each. */
    public static class SMsgAVIoctrlVersionResp {
        static final int SIZE = 160;
        private final String pid;
        private final String swver;
        private final String kelver;
        private final String hwver;
        private final String tutkver;

        public SMsgAVIoctrlVersionResp(byte[] data) {
            pid = getString(data, 0, 32);
            swver = getString(data, 32, 32);
            kelver = getString(data, 64, 32);
            hwver = getString(data, 96, 32);
            tutkver = getString(data, 128, 32);
        }

        public String getPid() {
            return pid;
        }

        public String getSwver() {
            return swver;
        }

        public String getKelver() {
            return kelver;
        }

        public String getHwver() {
            return hwver;
        }

        public String getTutkver() {
            return tutkver;
        }
    }

    /** System part of an upgrade (8217), 128 bytes: version, usr check, system check, web check, 32 each. */
    public static class SMsgAVIoctrlSystemDatInfo {
        public static byte[] parseContent(String version, String usrCheck, String systemCheck, String webCheck) {
            byte[] d = new byte[128];
            putString(d, 0, 32, version);
            putString(d, 32, 32, usrCheck);
            putString(d, 64, 32, systemCheck);
            putString(d, 96, 32, webCheck);
            return d;
        }
    }

    /** Custom part of an upgrade (8217), 64 bytes: version, check, 32 each. */
    public static class SMsgAVIoctrlCustomDatInfo {
        public static byte[] parseContent(String version, String check) {
            byte[] d = new byte[64];
            putString(d, 0, 32, version);
            putString(d, 32, 32, check);
            return d;
        }
    }

    /** Vendor part of an upgrade (8217), 64 bytes: version, check, 32 each. */
    public static class SMsgAVIoctrlVendorDatInfo {
        public static byte[] parseContent(String version, String check) {
            byte[] d = new byte[64];
            putString(d, 0, 32, version);
            putString(d, 32, 32, check);
            return d;
        }
    }

    /** Upgrade request (8217), 260 bytes: net type int 0, system 128 at 4, custom 64 at 132, vendor 64 at 196. */
    public static class SMsgAVIoctrlSetUpgradeReq {
        public static byte[] parseContent(int netType, byte[] system, byte[] custom, byte[] vendor) {
            byte[] d = new byte[260];
            putInt(d, 0, netType);
            putBytes(d, 4, 128, system);
            putBytes(d, 132, 64, custom);
            putBytes(d, 196, 64, vendor);
            return d;
        }
    }

    /** Firmware download request (8291), 196 bytes: type int 0, host 64 at 4, path 128 at 68. */
    public static class SMsgAvIoctrlReqUpdateFm_st {
        public static byte[] parseContent(int type, String host, String path) {
            byte[] d = new byte[196];
            putInt(d, 0, type);
            putString(d, 4, 64, host);
            putString(d, 68, 128, path);
            return d;
        }
    }

    // ---------------------------------------------------------------- live view

    /** Stream quality (800), 8 bytes: channel int 0, quality byte 4 (1 high, 5 low). */
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            byte[] d = new byte[8];
            putInt(d, 0, channel);
            d[4] = quality;
            return d;
        }
    }

    /** Key frame request before recording (8281): channel int 0, quality int 4. */
    public static class SMsgAVIoctrlRequestIframe_st {
        public static byte[] parseContent(int channel, int quality) {
            return ints(channel, quality);
        }
    }

    /** A preset, 36 bytes: BitID int 0, name 32 at 4. */
    public static class SMsgAVIoctrlPointInfo {
        static final int SIZE = 36;
        public int BitID;
    }

    /** Preset list (8194): count int 0, then PointInfo entries from 4. parseContent builds one preset (8195 request). */
    public static class SMsgAVIoctrlGetPreListResp {
        public List<SMsgAVIoctrlPointInfo> Points = new ArrayList<>();

        public SMsgAVIoctrlGetPreListResp(byte[] data) {
            int count = getInt(data, 0);
            for (int i = 0; i < count && data.length >= 4 + (i + 1) * SMsgAVIoctrlPointInfo.SIZE; i++) {
                SMsgAVIoctrlPointInfo info = new SMsgAVIoctrlPointInfo();
                info.BitID = getInt(data, 4 + i * SMsgAVIoctrlPointInfo.SIZE);
                Points.add(info);
            }
        }

        public static byte[] parseContent(int bitId, String name) {
            byte[] d = new byte[SMsgAVIoctrlPointInfo.SIZE];
            putInt(d, 0, bitId);
            putString(d, 4, 32, name);
            return d;
        }
    }

    /** Preset call or clear (8197): BitID int 0, operation int 4 (0 call, 1 clear). */
    public static class SMsgAVIoctrlPointOprReq {
        public static byte[] parseContent(int bitId, int operation) {
            return ints(bitId, operation);
        }
    }

    // ---------------------------------------------------------------- events and SD recordings

    /** Event list request (792), 24 bytes: channel int 0, start STimeDay 4, end STimeDay 12, event type byte 20, status byte 21. */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status) {
            byte[] d = new byte[24];
            putInt(d, 0, channel);
            putBytes(d, 4, 8, STimeDay.of(startTime).toByteArray());
            putBytes(d, 12, 8, STimeDay.of(endTime).toByteArray());
            d[20] = event;
            d[21] = status;
            return d;
        }
    }

    /**
     * One event of the event list reply (793), 12 bytes: STimeDay 0, event type byte 8, status
     * byte 9, length in seconds short 10. The reply: channel int 0, total int 4, packet index byte
     * 8, end flag byte 9 (1 = last packet), count byte 10, events from 12.
     */
    public static class SAvEvent {
        public static int getTotalSize() {
            return 12;
        }
    }

    /** DG recording query (24608), 24 bytes: channel int 0, start STimeDay 4, end STimeDay 12, record type int 20 (0 full time, 1 alarm). */
    public static class SMsgAVIoctrlRecordQueryReq {
        private final int channel;
        private final long startTime;
        private final long endTime;
        private final int type;

        public SMsgAVIoctrlRecordQueryReq(int channel, long startTime, long endTime, int type) {
            this.channel = channel;
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
        }

        public byte[] parseContent() {
            byte[] d = new byte[24];
            putInt(d, 0, channel);
            putBytes(d, 4, 8, STimeDay.of(startTime).toByteArray());
            putBytes(d, 12, 8, STimeDay.of(endTime).toByteArray());
            putInt(d, 20, type);
            return d;
        }

        @Override
        public String toString() {
            return "RecordQueryReq channel=" + channel + " start=" + startTime + " end=" + endTime + " type=" + type;
        }
    }

    /** A DG recording, 20 bytes: start STimeDay 0, end STimeDay 8, record type byte 16. */
    public static class SRecordInfo {
        static final int SIZE = 20;
        private final STimeDay start;
        private final STimeDay end;
        private final byte recordType;

        SRecordInfo(byte[] data, int off) {
            start = new STimeDay(sub(data, off, 8));
            end = new STimeDay(sub(data, off + 8, 8));
            recordType = (byte) getByte(data, off + 16);
        }

        public STimeDay getStStartTime() {
            return start;
        }

        public STimeDay getStEndTime() {
            return end;
        }

        public byte getRecordType() {
            return recordType;
        }
    }

    /** DG recording list page (24610): total int 0, count in this page int 4, page index int 8, SRecordInfo entries from 12 (36 per page). */
    public static class SMsgAVIoctrlRecordQueryReport {
        private final int totalNumber;
        private final int curNumber;
        private final SRecordInfo[] stRecord;

        public SMsgAVIoctrlRecordQueryReport(byte[] data) {
            totalNumber = getInt(data, 0);
            int count = Math.max(0, Math.min(getInt(data, 4), (data.length - 12) / SRecordInfo.SIZE));
            curNumber = count;
            stRecord = new SRecordInfo[count];
            for (int i = 0; i < count; i++) {
                stRecord[i] = new SRecordInfo(data, 12 + i * SRecordInfo.SIZE);
            }
        }

        public int getTotalNumber() {
            return totalNumber;
        }

        public int getCurNumber() {
            return curNumber;
        }

        public SRecordInfo[] getStRecord() {
            return stRecord;
        }
    }

    /**
     * SD playback control (794), 24 bytes: channel int 0, command int 4 (16 start, 0 pause or
     * continue, 1 stop, 6 seek, 8 resume), remaining seconds int 8, record STimeDay 12. The reply
     * (795) is command int 0 (7 = reached the end) and playback channel int 4.
     */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] time) {
            byte[] d = new byte[24];
            putInt(d, 0, channel);
            putInt(d, 4, command);
            putInt(d, 8, param);
            putBytes(d, 12, 8, time);
            return d;
        }
    }

    // ---------------------------------------------------------------- DG settings

    /** Request for the DG motion settings (24646): 8 zero bytes. */
    public static class SMsgAVIoctrlGetMotiondetectInfoReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** A motion zone in a 704 x 576 grid. */
    public static class SMdZone {
        private int x;
        private int y;
        private int xlen;
        private int ylen;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getXlen() {
            return xlen;
        }

        public void setXlen(int xlen) {
            this.xlen = xlen;
        }

        public int getYlen() {
            return ylen;
        }

        public void setYlen(int ylen) {
            this.ylen = ylen;
        }
    }

    /**
     * DG motion settings (24647 reply, 24644 request): channel int 0, enable 4, sensitivity 8
     * (1..9), alarm push 12, timer switch 16, 4 zones of 16 bytes from 20 (x, y, xlen, ylen ints),
     * period count int 84, TimePeriod entries of 8 bytes from 88.
     */
    public static class SMsgAVIoctrlSetMotiondetectInfoReq {
        private int channel;
        private int enable;
        private int sensitivity;
        private int alarmPush;
        private int timerSwitch;
        private final SMdZone[] zone = new SMdZone[4];
        private TimePeriod[] period;

        public SMsgAVIoctrlSetMotiondetectInfoReq(byte[] data) {
            channel = getInt(data, 0);
            enable = getInt(data, 4);
            sensitivity = getInt(data, 8);
            alarmPush = getInt(data, 12);
            timerSwitch = getInt(data, 16);
            for (int i = 0; i < 4; i++) {
                int off = 20 + i * 16;
                zone[i] = new SMdZone();
                zone[i].setX(getInt(data, off));
                zone[i].setY(getInt(data, off + 4));
                zone[i].setXlen(getInt(data, off + 8));
                zone[i].setYlen(getInt(data, off + 12));
            }
            int count = Math.max(0, Math.min(getInt(data, 84), data == null ? 0 : (data.length - 88) / TimePeriod.SIZE));
            period = new TimePeriod[count];
            for (int i = 0; i < count; i++) {
                period[i] = TimePeriod.read(data, 88 + i * TimePeriod.SIZE);
            }
        }

        public byte[] parseContent() {
            int count = period == null ? 0 : period.length;
            byte[] d = new byte[88 + count * TimePeriod.SIZE];
            putInt(d, 0, channel);
            putInt(d, 4, enable);
            putInt(d, 8, sensitivity);
            putInt(d, 12, alarmPush);
            putInt(d, 16, timerSwitch);
            for (int i = 0; i < 4; i++) {
                int off = 20 + i * 16;
                putInt(d, off, zone[i].getX());
                putInt(d, off + 4, zone[i].getY());
                putInt(d, off + 8, zone[i].getXlen());
                putInt(d, off + 12, zone[i].getYlen());
            }
            putInt(d, 84, count);
            for (int i = 0; i < count; i++) {
                period[i].write(d, 88 + i * TimePeriod.SIZE);
            }
            return d;
        }

        public int getEnable() {
            return enable;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public void setSensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
        }

        public void setAlarmPush(int alarmPush) {
            this.alarmPush = alarmPush;
        }

        public int getTimerSwitch() {
            return timerSwitch;
        }

        public void setTimerSwitch(int timerSwitch) {
            this.timerSwitch = timerSwitch;
        }

        public SMdZone[] getZone() {
            return zone;
        }

        /** Never null; empty when no period is set. */
        public TimePeriod[] getPeriod() {
            return period;
        }

        public void setPeriod(TimePeriod[] period) {
            this.period = period == null ? new TimePeriod[0] : period;
        }
    }

    /**
     * DG recording settings (24643 reply, 24640 request): channel int 0, record type 4 (0 off,
     * 1 all day, 2 period), stream type 8, recycle 12, audio 16, alarm recording 20, period count
     * 24, TimePeriod entries of 8 bytes from 28.
     */
    public static class SMsgAVIoctrlSetRecordExReq {
        private int channel;
        private int recordType;
        private int streamType;
        private int recycleRecEnable;
        private int audioOn;
        private int alarmOn;
        private TimePeriod[] period;

        public SMsgAVIoctrlSetRecordExReq(byte[] data) {
            channel = getInt(data, 0);
            recordType = getInt(data, 4);
            streamType = getInt(data, 8);
            recycleRecEnable = getInt(data, 12);
            audioOn = getInt(data, 16);
            alarmOn = getInt(data, 20);
            int count = Math.max(0, Math.min(getInt(data, 24), data == null ? 0 : (data.length - 28) / TimePeriod.SIZE));
            period = new TimePeriod[count];
            for (int i = 0; i < count; i++) {
                period[i] = TimePeriod.read(data, 28 + i * TimePeriod.SIZE);
            }
        }

        public byte[] parseContent() {
            int count = period == null ? 0 : period.length;
            byte[] d = new byte[28 + count * TimePeriod.SIZE];
            putInt(d, 0, channel);
            putInt(d, 4, recordType);
            putInt(d, 8, streamType);
            putInt(d, 12, recycleRecEnable);
            putInt(d, 16, audioOn);
            putInt(d, 20, alarmOn);
            putInt(d, 24, count);
            for (int i = 0; i < count; i++) {
                period[i].write(d, 28 + i * TimePeriod.SIZE);
            }
            return d;
        }

        public int getRecordType() {
            return recordType;
        }

        public void setRecordType(int recordType) {
            this.recordType = recordType;
        }

        public void setStreamType(int streamType) {
            this.streamType = streamType;
        }

        public void setRecycleRecEnable(int recycleRecEnable) {
            this.recycleRecEnable = recycleRecEnable;
        }

        public int getAudioOn() {
            return audioOn;
        }

        public void setAudioOn(int audioOn) {
            this.audioOn = audioOn;
        }

        public int getAlarmOn() {
            return alarmOn;
        }

        public void setAlarmOn(int alarmOn) {
            this.alarmOn = alarmOn;
        }

        /** Never null; empty when no period is set. */
        public TimePeriod[] getPeriod() {
            return period;
        }

        public void setPeriod(TimePeriod[] period) {
            this.period = period == null ? new TimePeriod[0] : period;
        }
    }
}
