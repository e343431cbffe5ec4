/*
 * Stand-in for the HiChip camera SDK's command and struct definitions (com.hichip.content.HiChipDefines).
 * Written from the project's callers (activity/hichip/*, base/Fish_HiGLMonitor, AddCameraChangePasswordActivity,
 * AddDeviceApWirelessSettingActivity, SyncServerDataUtils, bean/HichipCamera), not from the vendor's code.
 * Command numbers are the ones the project's code sends; the three it never shows (device info, time zone,
 * abilities) are this stand-in's own, distinct values. Byte layouts: where the code reads by offset (the
 * Wi-Fi list: SSID in bytes 0-31, encryption type in byte 33 of each entry; STimeDay in 8 bytes) that fixes
 * the layout, the rest is this stand-in's own choice. All numbers are little-endian, strings zero-terminated.
 * A request struct is built with a static parseContent(..); a reply is read with a (byte[]) constructor.
 */
package com.hichip.content;

import com.hichip.tools.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class HiChipDefines {

    /*---------------------------- commands (values as the project's code sends them) ----------------------------*/
    /** playback control: play, stop, pause (Fish_Playback_HichipActivity, 播放/暂停应答) */
    public static final int CMD_PB_PLAY_CONTROL = 8195;
    /** set the Wi-Fi the camera joins (AddDeviceApWirelessSettingActivity) */
    public static final int CMD_SET_WIFI_PARAM = 16644;
    /** list the Wi-Fi networks the camera sees (AddDeviceApWirelessSettingActivity) */
    public static final int CMD_GET_WIFI_LIST = 16645;
    /** stream resolution (GuardAreaSetting_HichipActivity) */
    public static final int CMD_GET_RESOLUTION = 16668;
    /** playback position in percent (Fish_Playback_HichipActivity, 定位应答) */
    public static final int CMD_PB_SETPOS = 16677;
    /** set one motion-detection area (GuardAreaSetting_HichipActivity) */
    public static final int CMD_SET_MD_PARAM = 16770;
    /** get one motion-detection area (GuardAreaSetting_HichipActivity) */
    public static final int CMD_GET_MD_PARAM = 20737;
    /** get alarm schedule (GuardSchedule_HichipActivity) */
    public static final int CMD_GET_ALARM_SCHEDULE = 20745;
    /** set alarm schedule (GuardSchedule_HichipActivity) */
    public static final int CMD_SET_ALARM_SCHEDULE = 20752;
    /** change the camera's user and password (AddCameraChangePasswordActivity) */
    public static final int CMD_SET_AUTH = 28934;
    /** pan/tilt (Fish_HiGLMonitor) */
    public static final int CMD_PTZ_CTRL = 33025;
    /** the camera was removed from its owner's account (SyncServerDataUtils.removeOneCamera2Cloud) */
    public static final int CMD_DEVICE_REMOVED = 37122;
    /* this stand-in's own values: the project's code never shows these numbers */
    public static final int CMD_GET_DEV_INFO_EXT = 12560;
    public static final int CMD_GET_TIME_ZONE = 12561;
    public static final int CMD_GET_DEV_ABILITY = 12562;

    /** commands inside HI_P2P_S_PB_PLAY_REQ (the values Fish_Playback_HichipActivity declares) */
    public static final short HI_P2P_PB_PLAY = 1;
    public static final short HI_P2P_PB_STOP = 2;
    public static final short HI_P2P_PB_PAUSE = 3;

    /** Size of a reply to a set command: a result (0 = done) and 4 reserved bytes. */
    public static final int RESULT_SIZE = 8;

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] fixed(byte[] src, int size) {
        byte[] out = new byte[size];
        if (src != null) {
            System.arraycopy(src, 0, out, 0, Math.min(src.length, size));
        }
        return out;
    }

    /*---------------------------- time ----------------------------*/

    /**
     * A wall-clock time in 8 bytes: year (2), month (1-12), day, weekday (0 = Sunday), hour, minute, second.
     */
    public static class STimeDay {
        public static final int SIZE = 8;
        public int year;
        public int month;
        public int day;
        public int wday;
        public int hour;
        public int minute;
        public int second;

        public STimeDay(byte[] data, int offset) {
            year = Packet.byteArrayToShort_Little(data, offset) & 0xFFFF;
            month = data[offset + 2] & 0xFF;
            day = data[offset + 3] & 0xFF;
            wday = data[offset + 4] & 0xFF;
            hour = data[offset + 5] & 0xFF;
            minute = data[offset + 6] & 0xFF;
            second = data[offset + 7] & 0xFF;
        }

        /**
         * Moves the time by the given number of hours (negative goes back), carrying into the date.
         */
        public void resetData(int hours) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            cal.add(Calendar.HOUR_OF_DAY, hours);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            wday = cal.get(Calendar.DAY_OF_WEEK) - 1;
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
        }

        public byte[] parseContent() {
            return buffer(SIZE).putShort((short) year).put((byte) month).put((byte) day).put((byte) wday)
                    .put((byte) hour).put((byte) minute).put((byte) second).array();
        }
    }

    /**
     * Time zone: offset from GMT in minutes and whether summer time is on (u32DstMode 1).
     */
    public static class HI_P2P_TIME_ZONE {
        public static final int SIZE = 8;
        public int s32GmtDiff;
        public int u32DstMode;

        public HI_P2P_TIME_ZONE(byte[] data) {
            ByteBuffer b = wrap(data);
            s32GmtDiff = b.getInt();
            u32DstMode = b.getInt();
        }

        public static byte[] parseContent(int s32GmtDiff, int u32DstMode) {
            return buffer(SIZE).putInt(s32GmtDiff).putInt(u32DstMode).array();
        }
    }

    /*---------------------------- device ----------------------------*/

    /**
     * Device information: versions, MAC addresses, vendor (system name) and model, each a C string.
     */
    public static class HI_P2P_GET_DEV_INFO_EXT {
        public static final int SIZE = 64 + 64 + 32 + 32 + 32 + 64 + 64;
        public byte[] aszSystemSoftVersion = new byte[64];
        public byte[] aszWebVersion = new byte[64];
        public byte[] strHardVer = new byte[32];
        public byte[] strWifiMAC = new byte[32];
        public byte[] strCableMAC = new byte[32];
        public byte[] aszSystemName = new byte[64];
        public byte[] aszSystemModel = new byte[64];

        public HI_P2P_GET_DEV_INFO_EXT(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            b.get(aszSystemSoftVersion).get(aszWebVersion).get(strHardVer).get(strWifiMAC).get(strCableMAC)
                    .get(aszSystemName).get(aszSystemModel);
        }

        public static byte[] parseContent(String softVersion, String webVersion, String hardVersion, String wifiMac,
                                          String cableMac, String systemName, String systemModel) {
            return buffer(SIZE).put(Packet.stringToBytes(softVersion, 64)).put(Packet.stringToBytes(webVersion, 64))
                    .put(Packet.stringToBytes(hardVersion, 32)).put(Packet.stringToBytes(wifiMac, 32))
                    .put(Packet.stringToBytes(cableMac, 32)).put(Packet.stringToBytes(systemName, 64))
                    .put(Packet.stringToBytes(systemModel, 64)).array();
        }
    }

    /**
     * What the device is: fisheye (1) or not (0), its lens type, how it is installed (0 ceiling, 1 wall) and its
     * chip version.
     */
    public static class HI_P2P_DEV_ABILITY {
        public static final int SIZE = 16;
        public int u32FishEye;
        public int u32FlensType;
        public int u32InstallMode;
        public int u32ChipVersion;

        public HI_P2P_DEV_ABILITY(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            u32FishEye = b.getInt();
            u32FlensType = b.getInt();
            u32InstallMode = b.getInt();
            u32ChipVersion = b.getInt();
        }

        public static byte[] parseContent(int fishEye, int flensType, int installMode, int chipVersion) {
            return buffer(SIZE).putInt(fishEye).putInt(flensType).putInt(installMode).putInt(chipVersion).array();
        }
    }

    /**
     * User level, user name (64) and password (64).
     */
    public static class HI_P2P_S_AUTH {
        public static final int SIZE = 4 + 64 + 64;
        public int u32UserLevel;
        public byte[] szUsername = new byte[64];
        public byte[] szPassword = new byte[64];

        public HI_P2P_S_AUTH(byte[] data, int offset) {
            ByteBuffer b = wrap(data);
            b.position(offset);
            u32UserLevel = b.getInt();
            b.get(szUsername).get(szPassword);
        }

        public static byte[] parseContent(int u32UserLevel, String username, String password) {
            return buffer(SIZE).putInt(u32UserLevel).put(Packet.stringToBytes(username, 64))
                    .put(Packet.stringToBytes(password, 64)).array();
        }
    }

    /**
     * The new HI_P2P_S_AUTH followed by the old one.
     */
    public static class HI_P2P_SET_AUTH {
        public static byte[] parseContent(byte[] newAuth, byte[] oldAuth) {
            return buffer(2 * HI_P2P_S_AUTH.SIZE).put(fixed(newAuth, HI_P2P_S_AUTH.SIZE))
                    .put(fixed(oldAuth, HI_P2P_S_AUTH.SIZE)).array();
        }
    }

    /*---------------------------- video ----------------------------*/

    /**
     * Channel, stream (0 main, 1 sub) and the stream's resolution code (see GuardAreaSetting_HichipActivity.setSteam).
     */
    public static class HI_P2P_RESOLUTION {
        public static final int SIZE = 12;
        public int u32Channel;
        public int u32Stream;
        public int u32Resolution;

        public HI_P2P_RESOLUTION(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            u32Channel = b.getInt();
            u32Stream = b.getInt();
            u32Resolution = b.getInt();
        }

        public static byte[] parseContent(int u32Channel, int u32Stream) {
            return buffer(SIZE).putInt(u32Channel).putInt(u32Stream).putInt(0).array();
        }

        public byte[] parseContent() {
            return buffer(SIZE).putInt(u32Channel).putInt(u32Stream).putInt(u32Resolution).array();
        }
    }

    /**
     * Pan/tilt: channel, direction (1 left, 2 right, 3 up, 4 down), mode, speed and step.
     */
    public static class HI_P2P_S_PTZ_CTRL {
        public static final int SIZE = 16;

        public static byte[] parseContent(int u32Channel, int u32Ctrl, int u32Mode, short u16Speed, short u16Step) {
            return buffer(SIZE).putInt(u32Channel).putInt(u32Ctrl).putInt(u32Mode).putShort(u16Speed).putShort(u16Step).array();
        }
    }

    /*---------------------------- motion detection ----------------------------*/

    /**
     * One motion-detection area (1-4): enabled, position and size in stream pixels, sensitivity.
     */
    public static class HI_P2P_S_MD_AREA {
        public static final int SIZE = 28;
        public int u32Area;
        public int u32Enable;
        public int u32X;
        public int u32Y;
        public int u32Width;
        public int u32Height;
        public int u32Sensi;

        public HI_P2P_S_MD_AREA(int u32Area, int u32Enable, int u32X, int u32Y, int u32Width, int u32Height, int u32Sensi) {
            this.u32Area = u32Area;
            this.u32Enable = u32Enable;
            this.u32X = u32X;
            this.u32Y = u32Y;
            this.u32Width = u32Width;
            this.u32Height = u32Height;
            this.u32Sensi = u32Sensi;
        }
    }

    /**
     * Channel and one area. A get request carries the area number; the reply carries the whole area.
     */
    public static class HI_P2P_S_MD_PARAM {
        public static final int SIZE = 4 + HI_P2P_S_MD_AREA.SIZE;
        public int u32Channel;
        public HI_P2P_S_MD_AREA struArea;

        public HI_P2P_S_MD_PARAM(int u32Channel, HI_P2P_S_MD_AREA struArea) {
            this.u32Channel = u32Channel;
            this.struArea = struArea;
        }

        public HI_P2P_S_MD_PARAM(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            u32Channel = b.getInt();
            struArea = new HI_P2P_S_MD_AREA(b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt());
        }

        public byte[] parseContent() {
            return buffer(SIZE).putInt(u32Channel).putInt(struArea.u32Area).putInt(struArea.u32Enable)
                    .putInt(struArea.u32X).putInt(struArea.u32Y).putInt(struArea.u32Width).putInt(struArea.u32Height)
                    .putInt(struArea.u32Sensi).array();
        }
    }

    /**
     * Alarm schedule: a type and, for each of the 7 days, 48 half-hour slots ('P' armed, 'N' not) plus a zero byte.
     */
    public static class HI_P2P_QUANTUM_TIME {
        public static final int SIZE = 4 + 7 * 49;
        public int u32QtType;
        public byte[][] sDayData = new byte[7][49];

        public HI_P2P_QUANTUM_TIME(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            u32QtType = b.getInt();
            for (int i = 0; i < 7; i++) {
                b.get(sDayData[i]);
            }
        }

        public byte[] parseContent() {
            ByteBuffer b = buffer(SIZE).putInt(u32QtType);
            for (int i = 0; i < 7; i++) {
                b.put(fixed(sDayData[i], 49));
            }
            return b.array();
        }
    }

    /*---------------------------- SD-card playback ----------------------------*/

    /**
     * Channel, command (HI_P2P_PB_PLAY / STOP / PAUSE), 2 reserved bytes and the recording's start time.
     */
    public static class HI_P2P_S_PB_PLAY_REQ {
        public static final int SIZE = 16;
        public int u32Chn;
        public short command;
        public STimeDay sStartTime;

        public HI_P2P_S_PB_PLAY_REQ(byte[] data) {
            byte[] d = fixed(data, SIZE);
            ByteBuffer b = wrap(d);
            u32Chn = b.getInt();
            command = b.getShort();
            sStartTime = new STimeDay(d, 8);
        }

        public static byte[] parseContent(int u32Chn, short command, byte[] startTime) {
            return buffer(SIZE).putInt(u32Chn).putShort(command).putShort((short) 0).put(fixed(startTime, STimeDay.SIZE)).array();
        }
    }

    /**
     * Channel, position in percent of the recording, and the recording's start time.
     */
    public static class HI_P2P_PB_SETPOS_REQ {
        public static final int SIZE = 16;
        public int u32Chn;
        public int s32Pos;
        public STimeDay sStartTime;

        public HI_P2P_PB_SETPOS_REQ(byte[] data) {
            byte[] d = fixed(data, SIZE);
            ByteBuffer b = wrap(d);
            u32Chn = b.getInt();
            s32Pos = b.getInt();
            sStartTime = new STimeDay(d, 8);
        }

        public static byte[] parseContent(int u32Chn, int s32Pos, byte[] startTime) {
            return buffer(SIZE).putInt(u32Chn).putInt(s32Pos).put(fixed(startTime, STimeDay.SIZE)).array();
        }
    }

    /*---------------------------- Wi-Fi ----------------------------*/

    /**
     * One entry of the Wi-Fi list reply (which starts with a 4-byte count): SSID (32), mode, encryption type
     * (byte 33), signal, status.
     */
    public static class SWifiAp {
        private static final int SIZE = 36;

        public static int getTotalSize() {
            return SIZE;
        }

        public static byte[] parseContent(String ssid, byte mode, byte encType, byte signal, byte status) {
            return buffer(SIZE).put(Packet.stringToBytes(ssid, 32)).put(mode).put(encType).put(signal).put(status).array();
        }
    }

    /**
     * Channel, enable, mode, encryption type, 2 reserved bytes, SSID (32) and key (64).
     */
    public static class HI_P2P_S_WIFI_PARAM {
        public static final int SIZE = 4 + 4 + 1 + 1 + 2 + 32 + 64;
        public int u32Channel;
        public int u32Enable;
        public byte Mode;
        public byte EncType;
        public byte[] strSSID = new byte[32];
        public byte[] strKey = new byte[64];

        public HI_P2P_S_WIFI_PARAM(byte[] data) {
            ByteBuffer b = wrap(fixed(data, SIZE));
            u32Channel = b.getInt();
            u32Enable = b.getInt();
            Mode = b.get();
            EncType = b.get();
            b.getShort();
            b.get(strSSID).get(strKey);
        }

        public static byte[] parseContent(int u32Channel, int u32Enable, byte mode, byte encType, byte[] ssid, byte[] key) {
            return buffer(SIZE).putInt(u32Channel).putInt(u32Enable).put(mode).put(encType).putShort((short) 0)
                    .put(fixed(ssid, 32)).put(fixed(key, 64)).array();
        }
    }
}
