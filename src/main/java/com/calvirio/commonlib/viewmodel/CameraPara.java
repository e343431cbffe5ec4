/*
 * Plain holder for a camera's IPCName, CID and numeric type, where each accessor touches only its
 * own field and nothing is checked.
 */
package com.calvirio.commonlib.viewmodel;

public class CameraPara {
    private String IPCName;
    /**
     * Expected to hold one of the two constants below, 1 or 2, but setCameraType stores any int.
     */
    private int CameraType;//1 海思 2 fasber
    public final static int Hichip_Camera = 1;
    public final static int Fasber_Camera = 2;

    public String getIPCName() {
        return IPCName;
    }

    public void setIPCName(String IPCName) {
        this.IPCName = IPCName;
    }

    private String CID;

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public int getCameraType() {
        return CameraType;
    }

    public void setCameraType(int cameraType) {
        CameraType = cameraType;
    }

}
