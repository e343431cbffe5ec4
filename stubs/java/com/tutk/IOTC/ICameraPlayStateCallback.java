package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's play-state callback. Camera calls it from its worker thread,
 * with the arguments in the order the app's listeners read them.
 */
public interface ICameraPlayStateCallback {

    /** state 0: video started with the given size; state 1: video ended. */
    void callbackState(Camera camera, int avChannel, int state, int videoWidth, int videoHeight);

    /** Playback position in ms from the start of the played clip, and its channel. */
    void callbackPlayUTC(Camera camera, int timeMs, int avChannel);
}
