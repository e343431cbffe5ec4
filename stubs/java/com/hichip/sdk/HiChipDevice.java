/*
 * Stand-in for the HiChip cameras themselves: a plain device in this process that the stand-in sessions
 * (HiChipSession) connect to. The cameras it knows, with their UID, password and model, come from the data file
 * hichip-devices.properties (read through the class loader). A known UID with the right user and password
 * logs in; a wrong password gets the wrong-password state; an unknown UID cannot be reached. Each command the
 * project sends (types and structs of HiChipDefines) is answered on the device's own thread with the reply the
 * project's code waits for; values set are kept per camera, so a later get returns them. SD-card playback plays
 * a recording of record.seconds at real speed and reports its start, time and end; a live stream sends a plain
 * frame of the stream's size five times a second to the session's monitor. Commands it does not know
 * get no answer, as a real camera would not answer them. This is the stand-in's own code, not the vendor's.
 */
package com.hichip.sdk;

import android.util.Log;

import com.hichip.content.HiChipDefines;
import com.hichip.tools.Packet;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HiChipDevice {
    private static final String TAG = "HiChipDevice";
    private static final String DATA_FILE = "hichip-devices.properties";

    /**
     * All replies come after these fixed delays on one worker thread. A real camera's timing
     * depends on the network. Here, for example, login arrives 100 + 50 ms after connect(), and
     * each command reply arrives 20 ms after request().
     */
    private static final long CONNECT_DELAY_MS = 100;
    private static final long LOGIN_DELAY_MS = 50;
    private static final long REPLY_DELAY_MS = 20;
    private static final long PLAY_START_DELAY_MS = 200;
    private static final long PLAY_TICK_MS = 500;
    private static final long LIVE_FRAME_MS = 200;

    /** Every command the device answers; a logged-in session reports these as its functions. */
    private static final Set<Integer> FUNCTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            HiChipDefines.CMD_PB_PLAY_CONTROL, HiChipDefines.CMD_SET_WIFI_PARAM, HiChipDefines.CMD_GET_WIFI_LIST,
            HiChipDefines.CMD_GET_RESOLUTION, HiChipDefines.CMD_PB_SETPOS, HiChipDefines.CMD_SET_MD_PARAM,
            HiChipDefines.CMD_GET_MD_PARAM, HiChipDefines.CMD_GET_ALARM_SCHEDULE, HiChipDefines.CMD_SET_ALARM_SCHEDULE,
            HiChipDefines.CMD_SET_AUTH, HiChipDefines.CMD_PTZ_CTRL, HiChipDefines.CMD_DEVICE_REMOVED,
            HiChipDefines.CMD_GET_DEV_INFO_EXT, HiChipDefines.CMD_GET_TIME_ZONE, HiChipDefines.CMD_GET_DEV_ABILITY)));

    private static HiChipDevice instance;

    static synchronized HiChipDevice get() {
        if (instance == null) {
            instance = new HiChipDevice();
        }
        return instance;
    }

    /** One camera: what the data file says about it and the settings kept since. Touched only on the worker. */
    private static final class Camera {
        final String uid;
        final String model;
        final int resolution;
        final int fishEye;
        final int installMode;
        final int chipVersion;
        final int summerTime;
        String user;
        String password;
        byte[] schedule;
        final HiChipDefines.HI_P2P_S_MD_AREA[] areas = new HiChipDefines.HI_P2P_S_MD_AREA[4];
        /** the Wi-Fi it was told to join */
        String wifiSsid = "";
        int wifiEncType;

        Camera(String uid, Properties p) {
            this.uid = uid;
            this.user = p.getProperty(uid + ".user", "admin").trim();
            this.password = p.getProperty(uid + ".password", "admin").trim();
            this.model = p.getProperty(uid + ".model", "").trim();
            this.resolution = intOf(p, uid + ".resolution", 6);
            this.fishEye = intOf(p, uid + ".fisheye", 0);
            this.installMode = intOf(p, uid + ".install", 0);
            this.chipVersion = intOf(p, uid + ".chip", 0);
            this.summerTime = intOf(p, uid + ".summertime", 0);

            // alarm schedule: armed all day, every day
            HiChipDefines.HI_P2P_QUANTUM_TIME qt = new HiChipDefines.HI_P2P_QUANTUM_TIME(new byte[0]);
            for (byte[] day : qt.sDayData) {
                Arrays.fill(day, 0, 48, (byte) 'P');
            }
            schedule = qt.parseContent();

            // motion areas are in pixels of the sub stream: area 1 covers the whole picture, 2-4 are off
            int[] size = size(subResolution());
            areas[0] = new HiChipDefines.HI_P2P_S_MD_AREA(1, 1, 0, 0, size[0], size[1], 50);
            for (int i = 1; i < areas.length; i++) {
                areas[i] = new HiChipDefines.HI_P2P_S_MD_AREA(i + 1, 0, 0, 0, 0, 0, 50);
            }
        }

        /** The sub stream that goes with the main stream's resolution. */
        int subResolution() {
            switch (resolution) {
                case 6:
                case 13:
                    return 7;       // 16:9 -> 640x352
                case 0:
                case 14:
                    return 0;       // 4:3 -> 640x480
                case 3:
                    return 4;       // 704x576 -> 352x288
                default:
                    return resolution;
            }
        }
    }

    /** An SD-card playback of one session. */
    private static final class Playback {
        final HiChipSession session;
        final int width, height;
        final int dayMillis;
        long positionMillis;
        boolean paused;
        ScheduledFuture<?> ticker;

        Playback(HiChipSession session, int[] size, HiChipDefines.STimeDay start) {
            this.session = session;
            this.width = size[0];
            this.height = size[1];
            this.dayMillis = ((start.hour * 60 + start.minute) * 60 + start.second) * 1000;
        }
    }

    private final ScheduledExecutorService worker;
    private final Map<String, Camera> cameras = new HashMap<>();
    private final List<String[]> wifiNetworks = new ArrayList<>();
    private final long recordMillis;
    private final Map<HiChipSession, Camera> sessions = new HashMap<>();
    private final Map<HiChipSession, Playback> playbacks = new HashMap<>();
    /** The live streams per session (written on the worker; concurrent, as tests look at it from their thread). */
    private final Map<HiChipSession, ScheduledFuture<?>> lives = new ConcurrentHashMap<>();

    private HiChipDevice() {
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        Properties p = new Properties();
        try (InputStream in = HiChipDevice.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in != null) {
                p.load(in);
            } else {
                Log.w(TAG, DATA_FILE + " not on the classpath: no camera is known");
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + DATA_FILE, e);
        }
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".password")) {
                String uid = key.substring(0, key.length() - ".password".length());
                cameras.put(uid.toUpperCase(Locale.ROOT), new Camera(uid, p));
            }
        }
        for (String net : p.getProperty("wifi.networks", "").split(",")) {
            String[] parts = net.trim().split(":");
            if (parts.length == 2 && !parts[0].isEmpty()) {
                wifiNetworks.add(new String[]{parts[0].trim(), parts[1].trim()});
            }
        }
        recordMillis = intOf(p, "record.seconds", 30) * 1000L;
    }

    private static int intOf(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Picture size of a resolution code (the table of GuardAreaSetting_HichipActivity.setSteam). */
    private static int[] size(int resolution) {
        switch (resolution) {
            case 0: return new int[]{640, 480};
            case 1: return new int[]{320, 240};
            case 2: return new int[]{160, 112};
            case 3: return new int[]{704, 576};
            case 4: return new int[]{352, 288};
            case 7: return new int[]{640, 352};
            case 8: return new int[]{320, 176};
            case 13: return new int[]{1920, 1080};
            case 14: return new int[]{1280, 960};
            case 6:
            default: return new int[]{1280, 720};
        }
    }

    /*------------------------------------------ connection ------------------------------------------*/

    void connect(final HiChipSession session, final int serial, final String user, final String password) {
        worker.execute(() -> {
            sessions.remove(session);
            stopPlayback(session);
            endLive(session);
            session.onState(serial, HiChipSession.CAMERA_CONNECTION_STATE_CONNECTING, null);
        });
        worker.schedule(() -> {
            if (!session.isCurrent(serial)) {
                return;
            }
            Camera cam = cameras.get(session.getUid() == null ? "" : session.getUid().toUpperCase(Locale.ROOT));
            if (cam == null) {
                Log.i(TAG, session.getUid() + ": no such camera reachable");
                session.onState(serial, HiChipSession.CAMERA_CONNECTION_STATE_DISCONNECTED, null);
            } else if (!cam.user.equals(user) || !cam.password.equals(password)) {
                session.onState(serial, HiChipSession.CAMERA_CONNECTION_STATE_WRONG_PASSWORD, null);
            } else {
                session.onState(serial, HiChipSession.CAMERA_CONNECTION_STATE_CONNECTED, null);
                worker.schedule(() -> {
                    if (session.isCurrent(serial)) {
                        sessions.put(session, cam);
                        session.onState(serial, HiChipSession.CAMERA_CONNECTION_STATE_LOGIN, FUNCTIONS);
                    }
                }, LOGIN_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }, CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    void disconnect(final HiChipSession session) {
        worker.execute(() -> {
            sessions.remove(session);
            stopPlayback(session);
            endLive(session);
        });
    }

    void request(final HiChipSession session, final int type, final byte[] data) {
        worker.schedule(() -> answer(session, type, data), REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /*------------------------------------------ commands ------------------------------------------*/

    private static byte[] result(int result) {
        return ByteBuffer.allocate(HiChipDefines.RESULT_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(result).array();
    }

    private void answer(HiChipSession session, int type, byte[] data) {
        Camera cam = sessions.get(session);
        if (cam == null) {
            return;
        }
        switch (type) {
            case HiChipDefines.CMD_GET_DEV_INFO_EXT: {
                int h = Math.abs(cam.uid.hashCode());
                String wifiMac = String.format(Locale.ROOT, "00:2A:%02X:%02X:%02X:%02X", (h >> 24) & 0x7F, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFE);
                String cableMac = String.format(Locale.ROOT, "00:2A:%02X:%02X:%02X:%02X", (h >> 24) & 0x7F, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h | 0x01);
                session.onIOCtrl(type, HiChipDefines.HI_P2P_GET_DEV_INFO_EXT.parseContent(
                        "V1.0.0.0", "V1.0.0.0", "HW1.0", wifiMac, cableMac, "IPCAM", cam.model), 0);
                break;
            }
            case HiChipDefines.CMD_GET_TIME_ZONE:
                session.onIOCtrl(type, HiChipDefines.HI_P2P_TIME_ZONE.parseContent(0, cam.summerTime), 0);
                break;
            case HiChipDefines.CMD_GET_DEV_ABILITY:
                // lens type: 1 for the fisheye lens, 0 for a plain one
                session.onIOCtrl(type, HiChipDefines.HI_P2P_DEV_ABILITY.parseContent(
                        cam.fishEye, cam.fishEye, cam.installMode, cam.chipVersion), 0);
                break;
            case HiChipDefines.CMD_GET_RESOLUTION: {
                HiChipDefines.HI_P2P_RESOLUTION res = new HiChipDefines.HI_P2P_RESOLUTION(data);
                res.u32Resolution = res.u32Stream == 0 ? cam.resolution : cam.subResolution();
                session.onIOCtrl(type, res.parseContent(), 0);
                break;
            }
            case HiChipDefines.CMD_GET_MD_PARAM: {
                HiChipDefines.HI_P2P_S_MD_PARAM req = new HiChipDefines.HI_P2P_S_MD_PARAM(data);
                int area = req.struArea.u32Area;
                if (area < 1 || area > cam.areas.length) {
                    session.onIOCtrl(type, data, -1);
                    break;
                }
                HiChipDefines.HI_P2P_S_MD_AREA a = cam.areas[area - 1];
                session.onIOCtrl(type, new HiChipDefines.HI_P2P_S_MD_PARAM(req.u32Channel, new HiChipDefines.HI_P2P_S_MD_AREA(
                        a.u32Area, a.u32Enable, a.u32X, a.u32Y, a.u32Width, a.u32Height, a.u32Sensi)).parseContent(), 0);
                break;
            }
            case HiChipDefines.CMD_SET_MD_PARAM: {
                HiChipDefines.HI_P2P_S_MD_PARAM req = new HiChipDefines.HI_P2P_S_MD_PARAM(data);
                int area = req.struArea.u32Area;
                if (area < 1 || area > cam.areas.length) {
                    session.onIOCtrl(type, result(-1), -1);
                    break;
                }
                cam.areas[area - 1] = req.struArea;
                session.onIOCtrl(type, result(0), 0);
                break;
            }
            case HiChipDefines.CMD_GET_ALARM_SCHEDULE:
                session.onIOCtrl(type, cam.schedule.clone(), 0);
                break;
            case HiChipDefines.CMD_SET_ALARM_SCHEDULE:
                cam.schedule = new HiChipDefines.HI_P2P_QUANTUM_TIME(data).parseContent();
                session.onIOCtrl(type, result(0), 0);
                break;
            case HiChipDefines.CMD_SET_AUTH: {
                int ret = -1;
                if (data.length >= 2 * HiChipDefines.HI_P2P_S_AUTH.SIZE) {
                    HiChipDefines.HI_P2P_S_AUTH newAuth = new HiChipDefines.HI_P2P_S_AUTH(data, 0);
                    HiChipDefines.HI_P2P_S_AUTH oldAuth = new HiChipDefines.HI_P2P_S_AUTH(data, HiChipDefines.HI_P2P_S_AUTH.SIZE);
                    String newPassword = Packet.getString(newAuth.szPassword);
                    if (cam.user.equals(Packet.getString(oldAuth.szUsername)) && cam.password.equals(Packet.getString(oldAuth.szPassword))
                            && !newPassword.isEmpty()) {
                        cam.user = Packet.getString(newAuth.szUsername);
                        cam.password = newPassword;
                        ret = 0;
                    }
                }
                session.onIOCtrl(type, result(ret), ret);
                break;
            }
            case HiChipDefines.CMD_GET_WIFI_LIST: {
                int item = HiChipDefines.SWifiAp.getTotalSize();
                ByteBuffer b = ByteBuffer.allocate(4 + wifiNetworks.size() * item).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(wifiNetworks.size());
                int signal = 90;
                for (String[] net : wifiNetworks) {
                    b.put(HiChipDefines.SWifiAp.parseContent(net[0], (byte) 0, (byte) Integer.parseInt(net[1]), (byte) signal, (byte) 0));
                    signal -= 10;
                }
                session.onIOCtrl(type, b.array(), 0);
                break;
            }
            case HiChipDefines.CMD_SET_WIFI_PARAM: {
                HiChipDefines.HI_P2P_S_WIFI_PARAM p = new HiChipDefines.HI_P2P_S_WIFI_PARAM(data);
                cam.wifiSsid = Packet.getString(p.strSSID);
                cam.wifiEncType = p.EncType;
                session.onIOCtrl(type, result(0), 0);
                break;
            }
            // A pan-tilt command only gets a success result here; the picture does not move as it
            // would on a real camera. A removal request likewise gets success while the camera
            // stays known and logged in.
            case HiChipDefines.CMD_PTZ_CTRL:
            case HiChipDefines.CMD_DEVICE_REMOVED:
                session.onIOCtrl(type, result(0), 0);
                break;
            case HiChipDefines.CMD_PB_PLAY_CONTROL: {
                HiChipDefines.HI_P2P_S_PB_PLAY_REQ req = new HiChipDefines.HI_P2P_S_PB_PLAY_REQ(data);
                int ret = 0;
                if (req.command == HiChipDefines.HI_P2P_PB_PLAY) {
                    startPlayback(session, cam, req.sStartTime);
                } else if (req.command == HiChipDefines.HI_P2P_PB_STOP) {
                    stopPlayback(session);
                } else if (req.command == HiChipDefines.HI_P2P_PB_PAUSE && playbacks.containsKey(session)) {
                    Playback pb = playbacks.get(session);
                    pb.paused = !pb.paused;
                } else {
                    ret = -1;
                }
                session.onIOCtrl(type, result(ret), ret);
                break;
            }
            case HiChipDefines.CMD_PB_SETPOS: {
                HiChipDefines.HI_P2P_PB_SETPOS_REQ req = new HiChipDefines.HI_P2P_PB_SETPOS_REQ(data);
                Playback pb = playbacks.get(session);
                int ret = -1;
                if (pb != null && req.s32Pos >= 0 && req.s32Pos <= 100) {
                    pb.positionMillis = recordMillis * req.s32Pos / 100;
                    ret = 0;
                }
                session.onIOCtrl(type, result(ret), ret);
                break;
            }
            default:
                Log.i(TAG, cam.uid + ": command " + type + " not handled, no answer");
                break;
        }
    }

    /*------------------------------------------ playback ------------------------------------------*/

    private void startPlayback(final HiChipSession session, Camera cam, HiChipDefines.STimeDay start) {
        stopPlayback(session);
        final Playback pb = new Playback(session, size(cam.resolution), start);
        playbacks.put(session, pb);
        worker.schedule(() -> {
            if (playbacks.get(session) != pb) {
                return;
            }
            session.onPlayState(HiChipSession.PLAY_STATE_START, pb.width, pb.height);
            session.onPlayTime(pb.dayMillis);
            pb.ticker = worker.scheduleAtFixedRate(() -> tick(pb), PLAY_TICK_MS, PLAY_TICK_MS, TimeUnit.MILLISECONDS);
        }, PLAY_START_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void tick(Playback pb) {
        if (playbacks.get(pb.session) != pb || pb.paused) {
            return;
        }
        pb.positionMillis += PLAY_TICK_MS;
        if (pb.positionMillis >= recordMillis) {
            stopPlayback(pb.session);
            pb.session.onPlayState(HiChipSession.PLAY_STATE_END, pb.width, pb.height);
        } else {
            pb.session.onPlayTime((int) (pb.dayMillis + pb.positionMillis));
        }
    }

    private void stopPlayback(HiChipSession session) {
        Playback pb = playbacks.remove(session);
        if (pb != null && pb.ticker != null) {
            pb.ticker.cancel(false);
        }
    }

    /*------------------------------------------ live stream ------------------------------------------*/

    /** Quality 0 is the main stream, any other the sub stream. */
    void startLive(final HiChipSession session, final int quality) {
        worker.execute(() -> {
            endLive(session);
            Camera cam = sessions.get(session);
            if (cam == null) {
                return;
            }
            final int[] size = size(quality == 0 ? cam.resolution : cam.subResolution());
            lives.put(session, worker.scheduleAtFixedRate(() -> session.onLiveFrame(size[0], size[1], System.currentTimeMillis()),
                    PLAY_START_DELAY_MS, LIVE_FRAME_MS, TimeUnit.MILLISECONDS));
        });
    }

    void stopLive(final HiChipSession session) {
        worker.execute(() -> endLive(session));
    }

    private void endLive(HiChipSession session) {
        ScheduledFuture<?> live = lives.remove(session);
        if (live != null) {
            live.cancel(false);
        }
    }
}
