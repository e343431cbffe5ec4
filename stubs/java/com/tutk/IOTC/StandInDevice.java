package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the cameras the TUTK P2P SDK talks to: the device side of the stand-in SDK, in the
 * same process. The cameras it knows (UID, password, type, model, firmware, SD card) and the Wi-Fi
 * networks they see are read from tutk-devices.properties on the classpath (stubs/resources). Each IOCTRL request is answered
 * through the requesting Session, which delivers the reply on its Camera's worker thread after a
 * short delay, as a real device would. A set request is answered with success and its payload is
 * kept, so the matching get request returns it; the set-password command changes the password;
 * reboot, factory reset and firmware upgrade drop every session and keep the camera unreachable
 * for a few seconds. Replies are built with the AVIOCTRLDEFs structs and their layouts. A camera
 * marked "setup" is factory new: only a phone on its hotspot reaches it, until it is given a Wi-Fi.
 */
final class StandInDevice {

    /** A Camera's connection to a device, as the device sees it. */
    interface Session {
        /** Sends an IOCTRL message to the app after delayMs. */
        void deliver(int channel, int type, byte[] data, long delayMs);

        /** The device goes away after delayMs (reboot); the session is lost with the given state. */
        void lost(int state, long delayMs);

        /** SD-card playback control on the playback channel: command (794), position and clip length in ms. */
        void playback(int channel, int command, long positionMs, long lengthMs);
    }

    static final int PLAYBACK_CHANNEL = 1;
    /** Length of every recording on the stand-in's SD card. */
    static final int RECORD_SECONDS = 60;
    private static final long LATENCY = 120;
    private static final long REBOOT_MS = 6000;

    /** set request → the get request whose answer it replaces; the reply to either is its type + 1 */
    private static final int[][] SET_GET = {{8239, 8237}, {8243, 8241}, {8277, 8279}, {8295, 8293}, {24640, 24642}, {24644, 24646}};

    /** requests answered with more than a plain result (for the 8259 support query) */
    private static final int[] SPECIAL = {8237, 8241, 8279, 8293, 24642, 24646, 8239, 8243, 8277, 8295, 24640, 24644,
            792, 794, 800, 816, 818, 834, 836, 896, 898, 8193, 8195, 8197, 8203, 8205, 8226, 8228, 8230, 8245, 8247,
            8249, 8259, 8261, 8263, 8265, 8275, 24598, 24608, 24632, 262262, 327768};

    static final class Device {
        final String uid;
        final String factoryPassword;
        final String type;
        final String model;
        final String firmware;
        final int sdTotal;
        final int color;
        String password;
        /** The password the cloud bound the camera to (an account's camera); a factory reset drops it. */
        String cloudPassword;
        String swver;
        int sdFree;
        /** Wi-Fi network the camera is on; a factory reset clears it. */
        String ssid = "StandIn-WiFi";
        /** Factory new, on no network yet: reached only over its own hotspot until 834 or a QR code gives it a Wi-Fi. */
        boolean inSetup;
        boolean lampOn;
        boolean sirenOn;
        int volume = 80;
        int quality = 1;
        long upAt;
        final Map<Integer, byte[]> kept = new HashMap<>();
        final TreeMap<Integer, String> presets = new TreeMap<>();
        final Set<Session> sessions = new HashSet<>();

        Device(String uid, String password, String type, String model, String firmware, int sdTotal) {
            this.uid = uid;
            this.factoryPassword = password;
            this.password = password;
            this.type = type;
            this.model = model;
            this.firmware = firmware;
            this.swver = firmware;
            this.sdTotal = sdTotal;
            this.sdFree = sdTotal - sdTotal * 3 / 5;
            this.color = 0xFF000000 | (uid.hashCode() & 0x7F7F7F) | 0x202020;
        }

        synchronized boolean checkPassword(String pwd) {
            return password.equals(pwd) || (cloudPassword != null && cloudPassword.equals(pwd));
        }

        /** ms until the device is reachable again, 0 when it is up. */
        synchronized long downFor() {
            return Math.max(0, upAt - System.currentTimeMillis());
        }

        synchronized void attach(Session s) {
            sessions.add(s);
        }

        synchronized void detach(Session s) {
            sessions.remove(s);
        }

        synchronized int quality() {
            return quality;
        }
    }

    private static Map<String, Device> devices;
    /** Wi-Fi networks the cameras see (wifi.networks of the data file): SSID, signal %, encryption type. */
    private static final List<String[]> networks = new ArrayList<>();

    private static synchronized Map<String, Device> devices() {
        if (devices == null) {
            devices = new HashMap<>();
            Properties p = new Properties();
            try (InputStream in = StandInDevice.class.getClassLoader().getResourceAsStream("tutk-devices.properties")) {
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                L.e("StandInDevice", "tutk-devices.properties: " + e);
            }
            for (String net : p.getProperty("wifi.networks", "").split(",")) {
                if (net.trim().split(":").length == 3) {
                    networks.add(net.trim().split(":"));
                }
            }
            p.remove("wifi.networks");
            for (String uid : p.stringPropertyNames()) {
                String[] f = p.getProperty(uid).split(",");
                if (f.length < 5) {
                    continue;
                }
                String key = uid.trim().toUpperCase(Locale.ROOT);
                Device d = new Device(key, f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), Integer.parseInt(f[4].trim()));
                if (f.length > 5 && f[5].trim().equals("setup")) {
                    d.inSetup = true;
                    d.ssid = "";
                }
                devices.put(key, d);
            }
        }
        return devices;
    }

    /** The device of a UID (case ignored; a longer UID reaches the device of its first 20 characters), or null. */
    static Device find(String uid) {
        Map<String, Device> all = devices();
        if (uid == null) {
            return null;
        }
        String key = uid.trim().toUpperCase(Locale.ROOT);
        Device d = all.get(key);
        if (d == null && key.length() > 20) {
            d = all.get(key.substring(0, 20));
        }
        return d;
    }

    /**
     * The cloud's own link to the camera (called by the cloud stand-in when it adds the camera to an account): the
     * camera takes the password the app derives from the camera's secret key, the first 16 hex digits of
     * MD5(secret + upper-case UID), besides its own. Returns what the camera registers with its cloud, {vendor (its
     * type), model}, or null for no camera of this UID.
     */
    static String[] cloudBind(String uid, String secret) throws NoSuchAlgorithmException {
        Device d = find(uid);
        if (d == null) {
            return null;
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((secret + uid.trim().toUpperCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", md5[i] & 0xFF));
        }
        synchronized (d) {
            d.cloudPassword = hex.toString();
        }
        return new String[]{d.type, d.model};
    }

    /** Handles one IOCTRL request of a session. */
    static void ioctrl(Device d, Session s, int ch, int type, byte[] req) {
        synchronized (d) {
            for (int[] setGet : SET_GET) {
                if (setGet[0] == type) {
                    d.kept.put(setGet[1], req.clone());
                    s.deliver(ch, type + 1, ok(), LATENCY);
                    return;
                }
            }
            switch (type) {
                case 8237:
                case 8241:
                case 8279:
                case 8293:
                case 24642:
                case 24646: {
                    byte[] kept = d.kept.get(type);
                    s.deliver(ch, type + 1, kept != null ? kept.clone() : defaults(type), LATENCY);
                    break;
                }
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ:
                    s.deliver(ch, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP, deviceInfo(d), LATENCY);
                    break;
                case 896: // format the SD card
                    if (d.sdTotal > 0) {
                        d.sdFree = d.sdTotal;
                    }
                    s.deliver(ch, 897, AVIOCTRLDEFs.ints(d.sdTotal > 0 ? 0 : -1, 0), 1500);
                    break;
                case 898: // format status: 0 = done
                    s.deliver(ch, 899, AVIOCTRLDEFs.ints(0, 0), LATENCY);
                    break;
                case 818: { // camera password
                    String oldPassword = AVIOCTRLDEFs.getString(req, 0, 32);
                    String newPassword = AVIOCTRLDEFs.getString(req, 32, 32);
                    boolean done = oldPassword.equals(d.password) && !newPassword.isEmpty();
                    if (done) {
                        d.password = newPassword;
                    }
                    s.deliver(ch, 819, AVIOCTRLDEFs.ints(done ? 0 : -1, 0), LATENCY);
                    break;
                }
                case 834: // join a Wi-Fi network; a camera in setup closes its hotspot for it
                    d.ssid = AVIOCTRLDEFs.getString(req, 0, 32);
                    s.deliver(ch, 835, ok(), LATENCY);
                    if (d.inSetup) {
                        d.inSetup = false;
                        for (Session each : new ArrayList<>(d.sessions)) {
                            each.lost(3, LATENCY + 300);
                        }
                        d.sessions.clear();
                    }
                    break;
                case 832: { // Wi-Fi list (833): count, then 36-byte entries: SSID 32, mode, encryption, signal, status (1 = joined)
                    byte[] list = new byte[4 + networks.size() * 36];
                    AVIOCTRLDEFs.putInt(list, 0, networks.size());
                    for (int i = 0; i < networks.size(); i++) {
                        String[] n = networks.get(i);
                        AVIOCTRLDEFs.putString(list, 4 + i * 36, 32, n[0]);
                        list[4 + i * 36 + 33] = Byte.parseByte(n[2].trim());
                        list[4 + i * 36 + 34] = Byte.parseByte(n[1].trim());
                        list[4 + i * 36 + 35] = (byte) (n[0].equals(d.ssid) ? 1 : 0);
                    }
                    s.deliver(ch, 833, list, LATENCY);
                    break;
                }
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ: {
                    byte[] wifi = new byte[68];
                    AVIOCTRLDEFs.putString(wifi, 0, 32, d.ssid);
                    wifi[67] = (byte) (d.ssid.isEmpty() ? 0 : 1);
                    s.deliver(ch, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_RESP, wifi, LATENCY);
                    break;
                }
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ:
                    eventList(s, ch, req);
                    break;
                case 24608:
                    recordList(s, ch, req);
                    break;
                case 794:
                    playback(s, ch, req);
                    break;
                case 800: // stream quality: 1 high, 5 low
                    d.quality = AVIOCTRLDEFs.getByte(req, 4);
                    s.deliver(ch, 801, ok(), LATENCY);
                    break;
                case 8193: { // preset list
                    byte[] list = new byte[4 + d.presets.size() * AVIOCTRLDEFs.SMsgAVIoctrlPointInfo.SIZE];
                    AVIOCTRLDEFs.putInt(list, 0, d.presets.size());
                    int i = 0;
                    for (Map.Entry<Integer, String> e : d.presets.entrySet()) {
                        AVIOCTRLDEFs.putBytes(list, 4 + i++ * AVIOCTRLDEFs.SMsgAVIoctrlPointInfo.SIZE, AVIOCTRLDEFs.SMsgAVIoctrlPointInfo.SIZE,
                                AVIOCTRLDEFs.SMsgAVIoctrlGetPreListResp.parseContent(e.getKey(), e.getValue()));
                    }
                    s.deliver(ch, 8194, list, LATENCY);
                    break;
                }
                case 8195: // store a preset
                    d.presets.put(AVIOCTRLDEFs.getInt(req, 0), AVIOCTRLDEFs.getString(req, 4, 32));
                    s.deliver(ch, 8196, ok(), LATENCY);
                    break;
                case 8197: { // call (0) or clear (1) a preset
                    int bitId = AVIOCTRLDEFs.getInt(req, 0);
                    boolean known = d.presets.containsKey(bitId);
                    if (AVIOCTRLDEFs.getInt(req, 4) == 1) {
                        d.presets.remove(bitId);
                    }
                    s.deliver(ch, 8198, AVIOCTRLDEFs.ints(known ? 0 : -1, 0), LATENCY);
                    break;
                }
                case 8203: // reboot
                    s.deliver(ch, 8204, ok(), LATENCY);
                    reboot(d, LATENCY + 300);
                    break;
                case 8205: // factory reset
                    s.deliver(ch, 8206, ok(), LATENCY);
                    d.password = d.factoryPassword;
                    d.cloudPassword = null;
                    d.kept.clear();
                    d.presets.clear();
                    d.ssid = "";
                    d.lampOn = false;
                    d.sirenOn = false;
                    d.volume = 80;
                    d.quality = 1;
                    reboot(d, LATENCY + 300);
                    break;
                case 8228:
                    s.deliver(ch, 8229, time(d), LATENCY);
                    break;
                case 8230: // set time; adjustFlg is kept
                    d.kept.put(8228, req.clone());
                    s.deliver(ch, 8231, ok(), LATENCY);
                    break;
                case 8245:
                    s.deliver(ch, 8246, AVIOCTRLDEFs.ints(d.lampOn ? 1 : 0, 0), LATENCY);
                    break;
                case 8249: // lamp on/off; the app waits for 8249 itself, then the lamp state follows
                    d.lampOn = AVIOCTRLDEFs.getInt(req, 0) == 1;
                    s.deliver(ch, 8249, ok(), LATENCY);
                    s.deliver(ch, 8246, AVIOCTRLDEFs.ints(d.lampOn ? 1 : 0, 0), LATENCY + 50);
                    break;
                case 8247: // play a clip on the speaker
                    s.deliver(ch, 8248, ok(), LATENCY);
                    break;
                case 8259: { // is a command supported
                    int cmd = AVIOCTRLDEFs.getInt(req, 0);
                    boolean supported = false;
                    for (int known : SPECIAL) {
                        supported |= known == cmd;
                    }
                    s.deliver(ch, 8260, AVIOCTRLDEFs.ints(cmd, supported ? 1 : 0), LATENCY);
                    break;
                }
                case 8261:
                    s.deliver(ch, 8262, AVIOCTRLDEFs.ints(0, d.volume), LATENCY);
                    break;
                case 8263:
                    d.volume = Math.max(0, Math.min(100, AVIOCTRLDEFs.getInt(req, 0)));
                    s.deliver(ch, 8264, AVIOCTRLDEFs.ints(0, d.volume), LATENCY);
                    break;
                case 8265: // siren on/off, then the siren state follows
                    d.sirenOn = AVIOCTRLDEFs.getInt(req, 0) != 0;
                    s.deliver(ch, 8266, ok(), LATENCY);
                    s.deliver(ch, 8276, AVIOCTRLDEFs.ints(d.sirenOn ? 1 : 0, 1), LATENCY + 50);
                    break;
                case 8275:
                    s.deliver(ch, 8276, AVIOCTRLDEFs.ints(d.sirenOn ? 1 : 0, 1), LATENCY);
                    break;
                case 8226: { // version text custom.vendor.system(3 parts)
                    String[] v = (d.swver + ".0.0.0").split("\\.");
                    s.deliver(ch, 8227, ("1.1." + v[0] + "." + v[1] + "." + v[2]).getBytes(StandardCharsets.UTF_8), LATENCY);
                    break;
                }
                case 24598: { // DG firmware upgrade: accepted, progress 10..100 %, then the camera restarts on the new version
                    s.deliver(ch, 24599, ok(), LATENCY);
                    for (int p = 10; p <= 100; p += 10) {
                        s.deliver(ch, 24600, AVIOCTRLDEFs.ints(p), LATENCY + p * 30L);
                    }
                    String version = AVIOCTRLDEFs.getString(req, 292, 32);
                    if (!version.isEmpty()) {
                        d.swver = version;
                    }
                    reboot(d, LATENCY + 3300);
                    break;
                }
                case 24632:
                    s.deliver(ch, 24633, versionInfo(d), LATENCY);
                    break;
                case 262262: // OTA state: 0 = idle
                    s.deliver(ch, 262263, AVIOCTRLDEFs.ints(0, 0), LATENCY);
                    break;
                case 327768: // battery: percent, work mode
                    s.deliver(ch, 327769, AVIOCTRLDEFs.ints(85, 0), LATENCY);
                    break;
                default:
                    s.deliver(ch, type + 1, ok(), LATENCY);
                    break;
            }
        }
    }

    private static byte[] ok() {
        return AVIOCTRLDEFs.ints(0, 0);
    }

    /** Drops every session after delayMs and keeps the device unreachable for REBOOT_MS after that. */
    private static void reboot(Device d, long delayMs) {
        d.upAt = System.currentTimeMillis() + delayMs + REBOOT_MS;
        for (Session s : new ArrayList<>(d.sessions)) {
            s.lost(3, delayMs);
        }
        d.sessions.clear();
    }

    private static byte[] defaults(int type) {
        switch (type) {
            case 8237: {
                AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg cfg = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(new byte[AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg.SIZE]);
                cfg.MoveCell.Sensitive = 5;
                cfg.MoveCell.RectArea[0].flag = 1;
                cfg.MoveCell.RectArea[0].EndPoint.x = 704;
                cfg.MoveCell.RectArea[0].EndPoint.y = 576;
                cfg.PolicyInfo.AudioInfo.AudioLinkEn = 1;
                cfg.PolicyInfo.AudioInfo.PlayTims = 1;
                cfg.PolicyInfo.AudioInfo.audioBts = AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios[0].getBytes(StandardCharsets.UTF_8);
                cfg.PolicyInfo.LampInfo.LampOnTimes = 300;
                return cfg.parseContent();
            }
            case 8241: {
                AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg cfg = new AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg(new byte[AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg.SIZE]);
                cfg.ManualOnTimes = 600;
                return cfg.parseContent();
            }
            case 8279: { // record all day, clips of RecMinsOption[1] minutes
                AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg cfg = new AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg(new byte[AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg.SIZE]);
                cfg.RecMins = 1;
                cfg.RecMinsOption = new int[]{5, 10, 15, 30};
                cfg.Week[0] = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime.parseContent(1,
                        new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(AVIOCTRLDEFs.SMsgAVIoctrlWeekTime.parseContent(0, 0, 0, 23, 59, 59)),
                        new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(new byte[16])));
                return cfg.parseContent();
            }
            case 8293: {
                AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq cfg = new AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq(new byte[16]);
                cfg.Enable = 1;
                cfg.LampOnTimes = 60;
                return cfg.parseContent();
            }
            case 24642: { // record all day
                AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq cfg = new AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq(new byte[28]);
                cfg.setRecordType(1);
                cfg.setRecycleRecEnable(1);
                cfg.setAudioOn(1);
                cfg.setPeriod(new AVIOCTRLDEFs.TimePeriod[]{new AVIOCTRLDEFs.TimePeriod(1,
                        new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0), new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0), (byte) 0x7F)});
                return cfg.parseContent();
            }
            default: { // 24646: motion detection on, whole picture, no schedule
                AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq cfg = new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(new byte[88]);
                cfg.setEnable(1);
                cfg.setSensitivity(5);
                cfg.setAlarmPush(1);
                cfg.getZone()[0].setXlen(704);
                cfg.getZone()[0].setYlen(576);
                return cfg.parseContent();
            }
        }
    }

    private static byte[] deviceInfo(Device d) {
        byte[] info = new byte[AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp.SIZE];
        AVIOCTRLDEFs.putString(info, 0, 16, d.model);
        AVIOCTRLDEFs.putString(info, 16, 16, d.type);
        String[] v = (d.firmware + ".0.0.0").split("\\.");
        AVIOCTRLDEFs.putInt(info, 32, (Integer.parseInt(v[0]) << 24) | (Integer.parseInt(v[1]) << 16)
                | (Integer.parseInt(v[2]) << 8) | Integer.parseInt(v[3]));
        AVIOCTRLDEFs.putInt(info, 36, 1);
        AVIOCTRLDEFs.putInt(info, 40, d.sdTotal);
        AVIOCTRLDEFs.putInt(info, 44, d.sdFree);
        return info;
    }

    private static byte[] versionInfo(Device d) {
        byte[] info = new byte[AVIOCTRLDEFs.SMsgAVIoctrlVersionResp.SIZE];
        AVIOCTRLDEFs.putString(info, 0, 32, d.model);
        AVIOCTRLDEFs.putString(info, 32, 32, d.swver);
        AVIOCTRLDEFs.putString(info, 64, 32, "3.10.14");
        AVIOCTRLDEFs.putString(info, 96, 32, "HW1.0");
        AVIOCTRLDEFs.putString(info, 128, 32, "4.1.0");
        return info;
    }

    /** The camera clock (now) with the NTP setting and adjust flag last set by the app. */
    private static byte[] time(Device d) {
        byte[] set = d.kept.get(8228);
        return AVIOCTRLDEFs.SMsgAVIoctrlTime.parseContent(AVIOCTRLDEFs.STimeDay.of(System.currentTimeMillis()).toByteArray(),
                set == null ? 1 : AVIOCTRLDEFs.getInt(set, 8),
                set == null ? "pool.ntp.org" : AVIOCTRLDEFs.getString(set, 12, 64),
                set == null ? 0 : AVIOCTRLDEFs.getInt(set, 76));
    }

    /**
     * Instants of the simulated recordings in [from, to] (no later than now): one per hour at the
     * given minute, the newest 200 at most.
     */
    private static List<Long> hourly(long from, long to, int minute) {
        List<Long> times = new ArrayList<>();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        c.setTimeInMillis(from);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() < from) {
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        long end = Math.min(to, System.currentTimeMillis());
        for (long t = c.getTimeInMillis(); t <= end; t += 3600_000L) {
            times.add(t);
        }
        return times.size() > 200 ? times.subList(times.size() - 200, times.size()) : times;
    }

    /** FB event list (792 → 793): one event of the asked type at 20 past each hour, RECORD_SECONDS long, in packets of up to 50. */
    private static void eventList(Session s, int ch, byte[] req) {
        long from = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.sub(req, 4, 8)).getTimeInMillis();
        long to = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.sub(req, 12, 8)).getTimeInMillis();
        int event = AVIOCTRLDEFs.getByte(req, 20);
        List<Long> times = hourly(from, to, 20);
        int packets = Math.max(1, (times.size() + 49) / 50);
        for (int p = 0; p < packets; p++) {
            int n = Math.min(50, times.size() - p * 50);
            byte[] d = new byte[12 + n * 12];
            AVIOCTRLDEFs.putInt(d, 0, ch);
            AVIOCTRLDEFs.putInt(d, 4, times.size());
            d[8] = (byte) p;
            d[9] = (byte) (p == packets - 1 ? 1 : 0);
            d[10] = (byte) n;
            for (int i = 0; i < n; i++) {
                int off = 12 + i * 12;
                AVIOCTRLDEFs.putBytes(d, off, 8, AVIOCTRLDEFs.STimeDay.of(times.get(p * 50 + i)).toByteArray());
                d[off + 8] = (byte) event;
                d[off + 10] = RECORD_SECONDS;
            }
            s.deliver(ch, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP, d, LATENCY + p * 40L);
        }
    }

    /** DG recording list (24608 → 24610): one recording of the asked type on each full hour, RECORD_SECONDS long, in pages of 36. */
    private static void recordList(Session s, int ch, byte[] req) {
        long from = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.sub(req, 4, 8)).getTimeInMillis();
        long to = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.sub(req, 12, 8)).getTimeInMillis();
        int type = AVIOCTRLDEFs.getInt(req, 20);
        List<Long> times = hourly(from, to, 0);
        int pages = Math.max(1, (times.size() + 35) / 36);
        for (int p = 0; p < pages; p++) {
            int n = Math.min(36, times.size() - p * 36);
            byte[] d = new byte[12 + n * AVIOCTRLDEFs.SRecordInfo.SIZE];
            AVIOCTRLDEFs.putInt(d, 0, times.size());
            AVIOCTRLDEFs.putInt(d, 4, n);
            AVIOCTRLDEFs.putInt(d, 8, p);
            for (int i = 0; i < n; i++) {
                int off = 12 + i * AVIOCTRLDEFs.SRecordInfo.SIZE;
                long t = times.get(p * 36 + i);
                AVIOCTRLDEFs.putBytes(d, off, 8, AVIOCTRLDEFs.STimeDay.of(t).toByteArray());
                AVIOCTRLDEFs.putBytes(d, off + 8, 8, AVIOCTRLDEFs.STimeDay.of(t + RECORD_SECONDS * 1000L).toByteArray());
                d[off + 16] = (byte) type;
            }
            s.deliver(ch, 24610, d, LATENCY + p * 40L);
        }
    }

    /** SD playback (794 → 795 command, channel): the session plays a RECORD_SECONDS clip on PLAYBACK_CHANNEL. */
    private static void playback(Session s, int ch, byte[] req) {
        int command = AVIOCTRLDEFs.getInt(req, 4);
        long length = RECORD_SECONDS * 1000L;
        long position = Math.max(0, Math.min(length, length - AVIOCTRLDEFs.getInt(req, 8) * 1000L));
        s.playback(PLAYBACK_CHANNEL, command, position, length);
        s.deliver(ch, 795, AVIOCTRLDEFs.ints(command, PLAYBACK_CHANNEL), LATENCY);
    }
}
