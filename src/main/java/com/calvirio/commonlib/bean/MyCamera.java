/*
 * Models a camera whose capabilities come from an array of per-device flag characters. When the
 * device-info response arrives, the constructor's handler turns the low 8 bits of the reported
 * version into that array and saves it in memory and in the database through setFunctionFlag. It
 * then pushes device info to the server. The has… queries read the array through getFunctionFlag,
 * which loads it lazily from the database and otherwise falls back to default flags.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.NSCamera;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.db.DatabaseManager;

/**
 * 类描述：MyCamera
 */

public class MyCamera extends TutkCamera {

    public MyCamera(String uid, String name, String userName, String password) {
        super(uid, name, userName, password, false);

        setSupplier(IMyCamera.Supllier.FB);

        TutkIOTCListener.TutkIOTDevVersionHandler handler = new TutkIOTCListener.TutkIOTDevVersionHandler() {

            @Override
            public void IOTYPE_USER_IPCAM_DEVINFO_RESP_handler(NSCamera NSCamera, int avChannel, int count, byte[] bytes) {
                MyCamera.this.deviceInfo = new AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp(bytes);
                // The version is left-padded to 32 binary digits so that each byte sits at a fixed
                // offset; substring(24, 32) is the lowest byte.
                String version = Integer.toBinaryString(MyCamera.this.deviceInfo.version);
                while (version.length() < 32) {
                    version = "0" + version;
                }
                int soft = Integer.parseInt(version.substring(24, 32), 2);
                setSupplier(IMyCamera.Supllier.FB);
                // 低8位为功能标志位，每一位对应一个功能
                String func = Integer.toBinaryString(soft);
                while (func.length() < defaultFunctionFlag().length) {
                    func = "0" + func;
                }
                // Positions holding '1' become the byte '1' and all others stay 0. For example,
                // soft 4 gives "100", padded to "000100", which sets only index 3 (preset). A
                // value of 64 or more gives 7–8 digits, so the length no longer matches the
                // default and the defaults are used.
                byte[] function = new byte[func.length()];
                for (int i = 0; i < function.length; i++) {
                    if (func.charAt(i) == '1') {
                        function[i] = (byte) '1';
                    }
                }
                setFunctionFlag(App.getContext(), function);

                String v = "";
                for (int i = 0; i < 4; i++) {
                    v += Integer.parseInt(version.substring(i * 8, i * 8 + 8), 2);
                    if (i != 3) {
                        v += ".";
                    }
                }

                SyncServerDataUtils.updateDeviceInfo2Server(MyCamera.this);

            }

            @Override
            public void IOTYPE_USER_IPCAM_VERSION_RESP_handler(NSCamera NSCamera, int avChannel, int count, byte[] bytes) {
                setHasGetVersionInfo(true);
            }
        };
        // Both helpers take this camera, so device responses and playback events are routed back
        // to it.
        tutkIOTCListener = new TutkIOTCListener(this, handler);
        tutkPlayStateCallback = new TutkPlayStateCallback(this);
    }

    @Override
    public String getSoftVersion() {
        return getSystemTypeVersion() + "." + getVendorTypeVersion() + "." + getCustomTypeVersion();
    }

    /**
     * 设置设备版本号
     */
    @Override
    public void setSoftVersion(String softVersion) {
        // The dot is escaped because split takes a regex. Any string without exactly three parts,
        // such as "1.2", is ignored.
        String[] split = softVersion.split("\\.");
        if (split.length == 3) {
            setSystemTypeVersion(split[0]);
            setVendorTypeVersion(split[1]);
            setCustomTypeVersion(split[2]);
        }
    }

    @Override
    public boolean hasPTZ(Context context) {
        // Flag indices are 0 for lamp, 1 for PTZ, 2 for listen, 3 for preset, 4 for zoom and 5 for
        // SD slot.
        return getFunctionFlag(context)[1] == '1';
    }

    @Override
    public boolean hasListen(Context context) {
        return getFunctionFlag(context)[2] == '1';
    }

    @Override
    public boolean hasPreset(Context context) {
        return getFunctionFlag(context)[3] == '1';
    }

    @Override
    public boolean hasZoom(Context context) {
        return getFunctionFlag(context)[4] == '1';
    }

    @Override
    public boolean hasSDSlot(Context context) {
        return getFunctionFlag(context)[5] == '1';
    }

    @Override
    public boolean hasLamp(){
        return getFunctionFlag(App.getContext())[0] == '1';
    }

    @Override
    public boolean isDefaultFunc(){
        return functionFlag == null;
    }

    @Override
    public void setFunctionFlag(Context context, byte[] functionFlag) {
        // Short arrays are right-aligned. With a default length of 6, {'1','1'} gives pos 4 and
        // becomes {0,0,0,0,'1','1'} before it is stored under the uid.
        if (functionFlag != null && functionFlag.length < defaultFunctionFlag().length) {
            // 长度不足时右对齐补齐
            byte[] function = new byte[defaultFunctionFlag().length];
            int pos = defaultFunctionFlag().length - functionFlag.length;
            for (int i = pos; i < defaultFunctionFlag().length; i++) {
                function[i] = functionFlag[i - pos];
            }
            functionFlag = function;
        }
        this.functionFlag = functionFlag;
        DatabaseManager manager = new DatabaseManager(context);
        manager.updateDeviceFunction(getUid(), functionFlag);
    }

    @Override
    public boolean hasSetFunctionFlag() {
        return this.functionFlag != null && this.functionFlag.length == defaultFunctionFlag().length;
    }

    /**
     * Uses the configured default if there is one, otherwise PTZ off, listen on and SD slot on.
     */
    private byte[] defaultFunctionFlag() {
        if (MyConfig.getDefaultCameraFunction() == null) {
            return new byte[]{'0', '0', '1', '0', '0', '1'};
        }
        return MyConfig.getDefaultCameraFunction();
    }

    private byte[] getFunctionFlag(Context context) {
        if (functionFlag == null) {
            DatabaseManager manager = new DatabaseManager(context);
            functionFlag = manager.getDeviceFunction(getUid());
            // Short arrays read from the database are padded and written back through
            // setFunctionFlag.
            if (functionFlag != null && functionFlag.length < defaultFunctionFlag().length) {
                setFunctionFlag(context, functionFlag);
            }
        }
        // The stored flags are used only when their length matches the default, the default's lamp
        // flag is not '1', and the stored first entry is not -1; otherwise the defaults are used.
        return hasSetFunctionFlag() && defaultFunctionFlag()[0] != '1' && functionFlag[0] != -1 ? functionFlag : defaultFunctionFlag();
    }


    @Override
    public IMyCamera.Supllier getSupplier() {
        // The supplier is FB here whatever setSupplier last set.
        return IMyCamera.Supllier.FB;
    }
}
