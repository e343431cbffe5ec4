package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's NSCamera, the base type of a camera connection that the SDK
 * passes back in its listener callbacks. The connection itself lives in the subclass Camera.
 */
public class NSCamera {

    /**
     * Stream model of a camera; the app stores its ordinal with a new camera.
     */
    public enum CAMERA_MODEL {
        CAMERA_MODEL_H264
    }
}
