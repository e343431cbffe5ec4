/*
 * Camera variant tagged with the DG supplier, built on TutkCamera. It reports fixed capabilities
 * whatever Context is passed: preset, listen, zoom, SD slot and PTZ are true, and lamp is false.
 * Version data is kept as the response object given to setVersionInfo, while setSoftVersion and
 * setFunctionFlag ignore their arguments and getSoftVersion returns an empty string.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;

import com.tutk.IOTC.AVIOCTRLDEFs;

public class DgCamera extends TutkCamera {
    private AVIOCTRLDEFs.SMsgAVIoctrlVersionResp versionInfo = null;
    public DgCamera(String uid, String account, String password,
                    String nickName) {
        super(uid, account, password, nickName, false);
        super.setSupplier(IMyCamera.Supllier.DG);
        // Created after the supplier is set, each bound to this camera so its events refer back to
        // this instance.
        tutkIOTCListener = new TutkIOTCListener(this, null);
        tutkPlayStateCallback = new TutkPlayStateCallback(this);
    }

    @Override
    public boolean hasPreset(Context context){
        return true;
    }

    public AVIOCTRLDEFs.SMsgAVIoctrlVersionResp getVersionInfo() {
        return versionInfo;
    }

    @Override
    public void setSoftVersion(String version) {
    }

    public void setVersionInfo(AVIOCTRLDEFs.SMsgAVIoctrlVersionResp versionInfo) {
        this.versionInfo = versionInfo;
    }

    @Override
    public boolean hasListen(Context context){
        return true;
    }

    @Override
    public boolean isDefaultFunc() {
        // True only while functionFlag is null. setFunctionFlag in this class stores nothing, so
        // the flag changes only through code outside this class.
        return this.functionFlag == null;
    }

    @Override
    public boolean hasSetFunctionFlag() {
        return true;
    }

    @Override
    public void setFunctionFlag(Context context, byte[] buffer) {
    }

    @Override
    public boolean hasZoom(Context context) {
        return true;
    }

    @Override
    public IMyCamera.Supllier getSupplier() {
        // Returns DG directly, whatever value setSupplier last stored.
        return IMyCamera.Supllier.DG;
    }

    /**
     * Both static helpers return an empty string for any input.
     */
    public static String getViewUid(String uid, String account) {
        return "";
    }

    @Override
    public boolean hasLamp() {
        return false;
    }

    @Override
    public boolean hasSDSlot(Context context) {
        return true;
    }

    @Override
    public String getSoftVersion() {
        return "";
    }

    public static String getUidByViewUid(String viewUid) {
        return "";
    }

    @Override
    public boolean hasPTZ(Context context) {
        return true;
    }
}
