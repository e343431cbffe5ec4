/*
 * Holds a lamp's on/off state and mode, the siren state, the siren play count and loading flags.
 * Calls to setOnType and setSirenPlayTimes record when that status was last updated, so callers
 * can tell when it is more than 20 seconds old.
 */
package com.calvirio.commonlib.bean;

/**
 * 描述：路灯状态记录
 */
public class LampStateModel {

    private boolean on, auto, isLoadingLamp, sirenOn;
    private int sirenPlayTimes;
    private boolean isLoadingSiren;
    int onType = 0;
    private long lastGetLampTime, lastGetSirenTime;

    public LampStateModel() {
        auto = true;
        on = false;
        lastGetLampTime = System.currentTimeMillis();
        lastGetSirenTime = System.currentTimeMillis();
    }

    /**
     * Unlike the no-argument constructor, this one leaves both timestamps at 0, so both timeout
     * checks return true until setOnType or setSirenPlayTimes is called.
     */
    public LampStateModel(boolean auto, boolean on) {
        this.auto = auto;
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isAuto() {
        // Derived from onType rather than the auto field: for example, onType 2 counts as
        // automatic, while 0 or 1 does not.
        return onType > 1;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public int getOnType() {
        return onType;
    }

    public void setOnType(int onType) {
        this.onType = onType;
        this.auto = onType > 1;
        lastGetLampTime = System.currentTimeMillis();
    }

    public void setLoadingSiren(boolean loadingSiren) {
        isLoadingSiren = loadingSiren;
    }

    public void setLoadingLamp(boolean loadingLamp) {
        isLoadingLamp = loadingLamp;
    }

    public void setSirenPlayTimes(int sirenPlayTimes) {
        this.sirenPlayTimes = sirenPlayTimes;
        lastGetSirenTime = System.currentTimeMillis();
    }

    public void setSirenOn(boolean sirenOn) {
        this.sirenOn = sirenOn;
    }

    public boolean isSirenOn() {
        return sirenOn;
    }

    /**
     * The threshold is 20000 ms, or 20 seconds, since the last setOnType call.
     */
    public boolean isLampStatusTimeout() {
        return System.currentTimeMillis() - lastGetLampTime > 20000;
    }

    public boolean isSirenStatusTimeout() {
        return System.currentTimeMillis() - lastGetSirenTime > 20000;
    }

    public boolean isLoadingLamp() {
        return isLoadingLamp;
    }

    public boolean isLoadingSiren() {
        return isLoadingSiren;
    }
}
