/*
 * Receives IOTC callbacks for one TutkCamera, updates that camera's shared fields from device
 * IO-control replies and session changes, and relays most callbacks to the camera's mIOTCListeners
 * with the TutkCamera in place of the raw SDK camera. The constructor picks a device-info/version
 * handler and then registers itself, so callbacks can arrive once construction ends.
 * receiveIOCtrlData decodes replies by message type. receiveSessionInfo drives the reboot, reset
 * and upgrade state changes and calls getInitConfig to request data the camera has not yet
 * received. The bit-test helpers read the channel service type.
 */
package com.calvirio.commonlib.bean;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.MyConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class TutkIOTCListener implements IRegisterIOTCListener {
    private static final String TAG = "TutkIOTCListener";
    /**
     * Camera whose state every handler writes and whose mIOTCListeners receive the relayed
     * callbacks; set before registration in the constructor.
     */
    TutkCamera tutkCamera;
    /**
     * Receives the device-info and version replies; after construction it holds either the
     * supplied handler or the default one.
     */
    private TutkIOTDevVersionHandler devVersionhandler;
    /**
     * Millisecond timestamps; the lamp and siren branches of receiveIOCtrlData ignore device
     * reports until more than 5000 ms have passed since them.
     */
    private long clickLampTime;
    private long clickSirenTime;

    public TutkIOTCListener(TutkCamera tutkCamera, TutkIOTDevVersionHandler tutkIOTDevVersionHandler) {

        // With no handler supplied, a default one marks each reply as received so getInitConfig
        // stops re-requesting it; it uses the constructor parameter, which is the same object
        // later stored in the field.
        if (null == tutkIOTDevVersionHandler) {
            devVersionhandler = new TutkIOTDevVersionHandler() {
                @Override
                public void IOTYPE_USER_IPCAM_DEVINFO_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
                    tutkCamera.setGetDeviceInfo(true);
                    tutkCamera.deviceInfo = new AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp(data);
                }

                @Override
                public void IOTYPE_USER_IPCAM_VERSION_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
                    tutkCamera.setHasGetVersionInfo(true);
                    // Version details are kept only when the camera is a DgCamera; other cameras
                    // just get the received flag.
                    if (tutkCamera instanceof DgCamera) ((DgCamera) tutkCamera).setVersionInfo(new AVIOCTRLDEFs.SMsgAVIoctrlVersionResp(data));
                }
            };
        } else {
            // A supplied handler replaces the default, so setting the received flags is up to it;
            // getInitConfig re-sends both requests on every session state 2 until they are set.
            this.devVersionhandler = tutkIOTDevVersionHandler;
        }
        this.tutkCamera = tutkCamera;
        // Registration comes last so callbacks find the handler and camera fields already
        // assigned.
        tutkCamera.registerIOTCListener(this);
    }

    protected void IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP_handler(NSCamera camera,
                                                                   int avChannel, int avIOCtrlMsgType, byte[] ioTypeData) {
        // The list is cleared even when the channel test below fails, so a reply on another
        // channel leaves it empty.
        tutkCamera.getStreamDefs().clear();
        // Payload is a little-endian count in bytes 0..3, then 8-byte entries from byte 4; the
        // count is capped by what the payload holds, so a 28-byte reply gives (28-4)/8 = 3 and a
        // claimed count of 5 parses only 3 entries.
        int count = Packet.byteArrayToInt_Little(ioTypeData, 0);
        int maxCount = (ioTypeData.length - 4) / 8;
        if (count > maxCount) {
            count = maxCount;
        }

        // Entries are parsed only for channel 0 and only when bit 11 of its service type is clear
        // (see getMultiStreamSupported).
        if (avChannel == 0 && getMultiStreamSupported(0)) {
            for (int i = 0; i < count; i++) {
                byte[] tmpData = new byte[8];
                System.arraycopy(ioTypeData, 4 + i * 8, tmpData, 0, 8);
                AVIOCTRLDEFs.SStreamDef streamDef = new AVIOCTRLDEFs.SStreamDef(tmpData);
                // Each stored definition also opens its channel with the camera's account and
                // password, which needs the callback camera to be a Camera instance.
                tutkCamera.getStreamDefs().add(streamDef);

                ((Camera) camera).startChannel(streamDef.channel, tutkCamera.getAccount(), tutkCamera.getPassword());
            }
        }
    }

    protected void IOTYPE_USER_IPCAM_EVENT_REPORT_handler(NSCamera camera,
                                                          int avChannel, int avIOCtrlMsgType, byte[] ioTypeData) {

        // The event type is the little-endian int at byte 12; values other than 1, 3, 4 and 6
        // leave the flags unchanged.
        int event = Packet.byteArrayToInt_Little(ioTypeData, 12);

        if (event == 1) { // motion detected
            // The counter goes up only on the transition into motion: with the flag false a report
            // of 1 adds one, and a second report of 1 before a 4 adds nothing.
            if (!tutkCamera.isMotionDetected()) {
                tutkCamera.setEventCount(tutkCamera.getEventCount() + 1);
            }
            tutkCamera.setMotionDetected(true);
        } else if (event == 4) { // motion passed
            tutkCamera.setMotionDetected(false);
        } else if (event == 3) { // IO alarm
            // IO alarms follow the same rule, counting only the first report while the flag is
            // clear.
            if (!tutkCamera.isIOAlarm()) {
                tutkCamera.setEventCount(tutkCamera.getEventCount() + 1);
            }
            tutkCamera.setIOAlarm(true);
        } else if (event == 6) { // IO alarm passed
            tutkCamera.setIOAlarm(false);
        }
    }

    protected void IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] ioTypeData) {
        // Layout: bytes 0..3 into s_32Second, 4..7 the time-zone support flag, 8..11 the GMT
        // difference, 12..267 the zone name; the payload needs at least 268 bytes and
        // szTimeZoneString room for 256, or arraycopy throws.
        byte[] s_32Second = new byte[4];
        byte[] s_32SupportTimeZone = new byte[4];
        byte[] s_32TimeZone = new byte[4];
        System.arraycopy(ioTypeData, 0, s_32Second, 0, 4);
        System.arraycopy(ioTypeData, 4, s_32SupportTimeZone, 0, 4);
        // Only the value 1 marks support; any other value, including 0, turns it off.
        if (Packet.byteArrayToInt_Little(s_32SupportTimeZone) == 1) {
            tutkCamera.setSupportTimeZone(true);
        } else {
            tutkCamera.setSupportTimeZone(false);
        }
        System.arraycopy(ioTypeData, 8, s_32TimeZone, 0, 4);
        tutkCamera.setGMTDiff(Packet.byteArrayToInt_Little(s_32TimeZone));
        System.arraycopy(ioTypeData, 12, tutkCamera.szTimeZoneString, 0, 256);
    }

    protected void IOTYPE_USER_GET_CMD_IS_SUPPORT_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] ioTypeData) {
        AVIOCTRLDEFs.SMsgAVIoctrlCmdIsSupportResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCmdIsSupportResp(ioTypeData);
        // Stored in mSupportList keyed by the command number as a decimal string, so a later reply
        // for the same command overwrites the earlier one.
        String k = String.valueOf(resp.getCmd());
        tutkCamera.mSupportList.put(k, resp.getIsSupport());
    }

    @Override
    public void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Handled types update the camera first; every type, handled or not, then reaches the
        // listener loop at the end.
        if (avIOCtrlMsgType == 809) { // supported streams
            IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
        } else if (avIOCtrlMsgType == 8191) { // event report
            IOTYPE_USER_IPCAM_EVENT_REPORT_handler(camera, avChannel, avIOCtrlMsgType, data);
        } else if (avIOCtrlMsgType == 929) {
            // Two message types share the same time-zone decoding.
            IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
        } else if (avIOCtrlMsgType == 945) {
            IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
        } else if (avIOCtrlMsgType == 8204 || avIOCtrlMsgType == 262176) { // reboot response
            // Only a zero first byte sets the pending state; receiveSessionInfo turns it into
            // Rebooting when a session state of 3, 4, 6 or 8 arrives.
            if (data[0] == 0) {
                tutkCamera.setState(CameraState.WillRebooting);
            }
        } else if (avIOCtrlMsgType == 8206) { // reset response
            if (data[0] == 0) {
                tutkCamera.setState(CameraState.WillReseting);
            }
        } else if (avIOCtrlMsgType == 8225) { // upgrade progress
            // Upgrading is set on every progress report and replaced by WillRebooting once
            // progress p reaches 100 or more.
            tutkCamera.setState(CameraState.Upgrading);
            AVIOCTRLDEFs.SMsgAVIoctrlUpgradeStatus status = new AVIOCTRLDEFs.SMsgAVIoctrlUpgradeStatus(data);
            if (status.p >= 100) {
                tutkCamera.setState(CameraState.WillRebooting);
            }
        } else if (avIOCtrlMsgType == 8224) { // upgrade response
            // A zero first byte starts a 120000 ms window from now and marks the upgrade pending;
            // receiveSessionInfo restarts the window at 180000 ms when it moves the state to
            // Upgrading.
            if (data[0] == 0) {//success
                tutkCamera.setBeginRebootTime(System.currentTimeMillis());
                tutkCamera.setRebootTimeout(2 * 60 * 1000);
                tutkCamera.setState(CameraState.WillUpgrading);
            }
        } else if (avIOCtrlMsgType == 393359) { // remote upgrade response
            AVIOCTRLDEFs.SMsgAVIoctrlRemoteUpgradeResp upgrageResp = new AVIOCTRLDEFs.SMsgAVIoctrlRemoteUpgradeResp(data);
            // Both result 0 and -1 are handled like the local upgrade success above.
            if (upgrageResp.result == 0 || upgrageResp.result == -1) {
                tutkCamera.setBeginRebootTime(System.currentTimeMillis());
                tutkCamera.setRebootTimeout(2 * 60 * 1000);
                tutkCamera.setState(CameraState.WillUpgrading);
            }
        } else if (avIOCtrlMsgType == 8229) { // device time
            // Runs only while the first-login flag is set; the flag is cleared before decoding, so
            // later time replies are ignored even when this one needs no adjustment.
            if (tutkCamera.isFirstLogin()) {
                tutkCamera.setFirstLogin(false);
                AVIOCTRLDEFs.SMsgAVIoctrlTime timeResp = new AVIOCTRLDEFs.SMsgAVIoctrlTime(data);
                // When adjustFlg is 0 the device is sent the phone's current time in GMT plus the
                // NTP server name; Calendar.MONTH is zero-based, hence the +1 (March gives 2+1 =
                // 3).
                if (timeResp.adjustFlg == 0) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                    cal.setTimeInMillis(System.currentTimeMillis());


                    byte[] timeSetData = AVIOCTRLDEFs.SMsgAVIoctrlTime.parseContent(
                            AVIOCTRLDEFs.STimeDay.parseContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                                    cal.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY),
                                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)),
                            1, "pool.ntp.org", 1
                    );
                    tutkCamera.sendIOCtrl(0, 8230, timeSetData);
                }
            }
        } else if (avIOCtrlMsgType == 817) {  //设备返回设备相关信息
            if (null != devVersionhandler) {
                devVersionhandler.IOTYPE_USER_IPCAM_DEVINFO_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
            }
        } else if (avIOCtrlMsgType == 24633) { // version response
            if (null != devVersionhandler) {
                devVersionhandler.IOTYPE_USER_IPCAM_VERSION_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
            }
        } else if (avIOCtrlMsgType == 262263) { // OTA status
            // When the first little-endian int is 2, the reply is an 8-byte buffer whose first
            // four bytes hold the int 0 and whose rest stays zero.
            if (Packet.byteArrayToInt_Little(data, 0) == 2) {
                byte[] sw = new byte[8];
                byte[] result_ret = Packet.intToByteArray_Little(0);
                System.arraycopy(result_ret, 0, sw, 0, 4);
                tutkCamera.sendIOCtrl(0, 262260, sw);
            }
        } else if (avIOCtrlMsgType == 262261) { // current OTA info
            // A first int of 0 triggers a follow-up request of type 262262 carrying the
            // device-info request body.
            if (Packet.byteArrayToInt_Little(data, 0) == 0) {
                tutkCamera.sendIOCtrl(0, 262262, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            }
        } else if (avIOCtrlMsgType == 327769) { // battery parameters
            // The battery holder is created on the first reply, then filled with percent, work
            // mode and the local receive time before the update is pushed with the top activity.
            if (tutkCamera.getBatteryStatus() == null) {
                tutkCamera.setBatteryStatus(new BatteryStatus());
            }
            AVIOCTRLDEFs.SMsgGetBatPramResp batPramResp = new AVIOCTRLDEFs.SMsgGetBatPramResp(data);
            tutkCamera.getBatteryStatus().setBatPercent(batPramResp.bat_percent);
            tutkCamera.getBatteryStatus().setWorkMode(batPramResp.work_mode);
            tutkCamera.getBatteryStatus().setTime(new Date().getTime());
            tutkCamera.updateBatteryStatus(App.getTopActivity());
        } else if (avIOCtrlMsgType == 8246) { // white lamp status
            // Example: with clickLampTime 10000 and now 14000 the difference 4000 is not above
            // 5000, so the report is dropped.
            if (System.currentTimeMillis() - clickLampTime > 5 * 1000) {
                AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampStatus status = new AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampStatus(data);
                tutkCamera.lampStateModel.setOnType(status.Type);
                tutkCamera.lampStateModel.setOn(status.Status == 1);
            }
        } else if (avIOCtrlMsgType == 8276) { // siren / audio tips config
            // The siren settings share lampStateModel with the lamp state but use their own
            // 5-second window from clickSirenTime.
            if (System.currentTimeMillis() - clickSirenTime > 5 * 1000) {
                AVIOCTRLDEFs.SMsgAVIoctrlAudioTipsCfg tipsCfg = new AVIOCTRLDEFs.SMsgAVIoctrlAudioTipsCfg(data);
                tutkCamera.lampStateModel.setSirenOn(tipsCfg.Status == 1);
                tutkCamera.lampStateModel.setSirenPlayTimes(tipsCfg.PlayTimes);
            }
        } else if (avIOCtrlMsgType == 8260) { // command support query
            IOTYPE_USER_GET_CMD_IS_SUPPORT_RESP_handler(camera, avChannel, avIOCtrlMsgType, data);
        } else if (avIOCtrlMsgType == 8258) {
            String.valueOf(avIOCtrlMsgType);
        }

        // Listeners get tutkCamera rather than the raw SDK camera; size() is read on each pass, so
        // the loop follows the list as it is during iteration.
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).receiveIOCtrlData(tutkCamera, avChannel, avIOCtrlMsgType, data);
        }
    }

    @Override
    public void receiveSessionInfo(NSCamera camera, int i) {
        L.i("receiveSessionInfo", "hashcode:" + hashCode() + " sessionState:" + i);
        // A manually stopped camera keeps its previous connect_state, and its listeners are not
        // told about the change.
        if (tutkCamera.isStopManually()) {
            return;
        }
        // The raw value is stored here; only the copy passed to listeners is remapped below.
        tutkCamera.connect_state = i;

        // State 2 ends waking up and sends the initial requests; state 5 only ends waking up.
        if (i == 2) {
            tutkCamera.setWakingUp(false);
            if (MyConfig.isStrictPwd()) {
                tutkCamera.getPassword().equals("admin");
            }
            getInitConfig();
        } else if (i == 5) {
            tutkCamera.setWakingUp(false);
        }

        // States 2, 9 and 5 return the camera to None unless a reboot, reset or upgrade is
        // pending, so a pending action survives until a state from the next group moves it on.
        if ((tutkCamera.connect_state == 2 || tutkCamera.connect_state == 9 || tutkCamera.connect_state == 5)
                && tutkCamera.getState() != CameraState.WillUpgrading
                && tutkCamera.getState() != CameraState.WillRebooting
                && tutkCamera.getState() != CameraState.WillReseting) {
            tutkCamera.setState(CameraState.None);
        } else if (tutkCamera.connect_state == 6 || tutkCamera.connect_state == 8 || tutkCamera.connect_state == 3 || tutkCamera.connect_state == 4) {
            // Each pending action becomes active and restarts the timeout window: 2 minutes for
            // reboot and reset, 3 minutes for upgrade.
            if (tutkCamera.getState() == CameraState.WillRebooting) {
                tutkCamera.setState(CameraState.Rebooting);
                tutkCamera.setBeginRebootTime(System.currentTimeMillis());
                tutkCamera.setRebootTimeout(2 * 60 * 1000);
            } else if (tutkCamera.getState() == CameraState.WillReseting) {
                tutkCamera.setState(CameraState.Reseting);
                tutkCamera.setBeginRebootTime(System.currentTimeMillis());
                tutkCamera.setRebootTimeout(2 * 60 * 1000);
            } else if (tutkCamera.getState() == CameraState.WillUpgrading) {
                tutkCamera.setState(CameraState.Upgrading);
                tutkCamera.setBeginRebootTime(System.currentTimeMillis());
                tutkCamera.setRebootTimeout(3 * 60 * 1000);
            }
            // This check runs on every state in this group, not only after a transition; with
            // Rebooting begun 130000 ms ago and a 120000 ms timeout, the state falls back to None.
            if ((System.currentTimeMillis() - tutkCamera.getBeginRebootTime()) > tutkCamera.getRebootTimeout()) {
                if (tutkCamera.getState() != CameraState.None) {
                    tutkCamera.setState(CameraState.None);
                }
            }
        }

        //使用连接状况继续兼容原来的监听器
        if (TutkCamera.SessionStateHashMap.containsKey(i)) {
            // Listeners receive the value mapped through SessionStateHashMap; a value with no
            // entry is passed on unchanged.
            i = TutkCamera.SessionStateHashMap.get(i);
        }
        for (int j = 0; j < tutkCamera.mIOTCListeners.size(); j++) {
            tutkCamera.mIOTCListeners.get(j).receiveSessionInfo(tutkCamera, i);
        }


    }

    //region init setting

    public void getInitConfig() {
        // Device info and version are requested only until their received flags are set, so these
        // requests repeat on each state 2 until the replies arrive.
        if (!tutkCamera.isGetDeviceInfo()) {
            tutkCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
        if (!tutkCamera.isHasGetVersionInfo()) {
            tutkCamera.sendIOCtrl(0, 24632, new byte[4]);
        }
        // One more request depends on the supplier: AN sends type 327768, FB asks for the device
        // time, whose reply is handled by the 8229 branch, and DG sends nothing extra.
        if (tutkCamera.getSupplier() == IMyCamera.Supllier.AN) {
            tutkCamera.sendIOCtrl(0, 327768, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        } else if (tutkCamera.getSupplier() == IMyCamera.Supllier.FB) {
            tutkCamera.sendIOCtrl(0, 8228, AVIOCTRLDEFs.SMsgAVIoctrlGetTimeReq.parseContent(true));
        } else if (tutkCamera.getSupplier() == IMyCamera.Supllier.DG) {

        }
    }
    //endregion

    @Override
    public void initSendAudio(Camera camera, boolean bSendAudio) {
        // Relays the audio-send setup to each listener with tutkCamera as the camera.
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).initSendAudio(tutkCamera, bSendAudio);
        }
    }

    @Override
    public void receiveChannelInfo(NSCamera cam, int nAVChannel, int nResend) {

        // nResend is written into the same connect_state that receiveSessionInfo sets, so
        // whichever of the two callbacks came last decides its value.
        tutkCamera.connect_state = nResend;
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).receiveChannelInfo(tutkCamera, nAVChannel, nResend);
        }
    }

    @Override
    public void receiveFrameData(NSCamera camera, int i, Bitmap bitmap) {
        // Frame, frame-info, recording and RGB callbacks below are relayed unchanged apart from
        // the camera argument.
        for (int j = 0; j < tutkCamera.mIOTCListeners.size(); j++) {
            tutkCamera.mIOTCListeners.get(j).receiveFrameData(tutkCamera, i, bitmap);
        }
    }

    @Override
    public void receiveFrameInfo(NSCamera cam, int nAVChannel, long timestamp, int nRX_FPS, int nTX_FPS
            , int nRX_BPS, int nTX_BPS) {
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).receiveFrameInfo(tutkCamera, nAVChannel, timestamp, nRX_FPS, nTX_FPS, nRX_BPS, nTX_BPS);
        }
    }

    @Override
    public void receiveRecordingData(Camera cam, int nAVChannel, int nRecordDuration, String recordFileName) {
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).receiveRecordingData(tutkCamera, nAVChannel, nRecordDuration, recordFileName);
        }
    }

    @Override
    public void receiveRecordingData(Camera camera, int i, int i1, String s, int i2, int i3, byte[] bytes) {

    }

    @Override
    public void receiveOriginalFrameData(Camera cam, int nAVChannel, byte[] imgData, int frmNo
            , byte[] pFrmInfoBuf, int nFrmInfoBufSize) {
        for (int i = 0; i < tutkCamera.mIOTCListeners.size(); i++) {
            tutkCamera.mIOTCListeners.get(i).receiveOriginalFrameData(tutkCamera, nAVChannel, imgData, frmNo, pFrmInfoBuf, nFrmInfoBufSize);
        }
    }

    @Override
    public void receiveRGBData(Camera camera, int i, byte[] bytes, int i1, int i2) {
        for (int j = 0; j < tutkCamera.mIOTCListeners.size(); j++) {
            tutkCamera.mIOTCListeners.get(j).receiveRGBData(tutkCamera, i, bytes, i1, i2);
        }
    }

    //region Mutistream & Channel
    public boolean getMultiStreamSupported(int channel) {
        // Each helper tests one bit of the channel service type and reports support when that bit
        // is clear: bit 11 here, so a service type of 0x800 gives false and 0 gives true.
        return (tutkCamera.getChannelServiceType(channel) & (1 << 11)) == 0 ? true : false;
    }

    public boolean getPanTiltSupported(int channel) {
        // Bit 2, mask 0x4; the helpers that follow test bits 3 to 10 in the same way.
        return (tutkCamera.getChannelServiceType(channel) & (1 << 2)) == 0 ? true : false;
    }

    public boolean getEventListSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 3)) == 0 ? true : false;
    }

    public boolean getPlaybackSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 4)) == 0 ? true : false;
    }

    public boolean getWiFiSettingSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 5)) == 0 ? true : false;
    }

    public boolean getEventSettingSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 6)) == 0 ? true : false;
    }

    public boolean getRecordSettingSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 7)) == 0 ? true : false;
    }

    public boolean getSDCardFormatSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 8)) == 0 ? true : false;
    }

    public boolean getVideoFlipSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 9)) == 0 ? true : false;
    }

    public boolean getEnvironmentModeSupported(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 10)) == 0 ? true : false;
    }

    public int getAudioOutEncodingFormat(int channel) {
        int format;
        // Bit 12 picks the format code: clear gives 141, set gives 139.
        if ((tutkCamera.getChannelServiceType(channel) & (1 << 12)) == 0) {
            format = 141;
        } else {
            format = 139;
        }
        return format;
    }

    public boolean getVideoQualitySettingSupport(int channel) {
        // Bit 13 here and bit 14 in the next helper, both reporting true when the bit is clear.
        return (tutkCamera.getChannelServiceType(channel) & (1 << 13)) == 0 ? true : false;
    }

    public boolean getDeviceInfoSupport(int channel) {
        return (tutkCamera.getChannelServiceType(channel) & (1 << 14)) == 0 ? true : false;
    }
    //endregion

    public interface TutkIOTDevVersionHandler {
        /**
         * Called from receiveIOCtrlData for message types 817 and 24633 with the raw callback
         * arguments; the implementation decides what to store on the camera.
         */
        void IOTYPE_USER_IPCAM_DEVINFO_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

        void IOTYPE_USER_IPCAM_VERSION_RESP_handler(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
    }
}
