/*
 * Relays the SDK's play-state and play-UTC callbacks to every listener in the camera's
 * mPlayStateListeners, giving each of them the TutkCamera instead of the raw SDK camera.
 */
package com.calvirio.commonlib.bean;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.ICameraPlayStateCallback;

public class TutkPlayStateCallback implements ICameraPlayStateCallback {
    TutkCamera tutkCamera;

    public TutkPlayStateCallback(TutkCamera tutkCamera) {
        this.tutkCamera = tutkCamera;
        // Registration happens in the constructor, so callbacks can start as soon as the object
        // exists.
        tutkCamera.registerPlayStateListener(this);
    }

    @Override
    public void callbackState(Camera cam, int from, int state, int channel, int arg1) {
        for (int i = 0; i < tutkCamera.mPlayStateListeners.size(); i++) {
            tutkCamera.mPlayStateListeners.get(i).callbackState(tutkCamera, from, state, channel, arg1);
        }
    }

    @Override
    public void callbackPlayUTC(Camera cam, int channel, int utc) {
        for (int i = 0; i < tutkCamera.mPlayStateListeners.size(); i++) {
            tutkCamera.mPlayStateListeners.get(i).callbackPlayUTC(tutkCamera, channel, utc);
        }
    }
}
