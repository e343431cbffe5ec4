/*
 * Stand-in for the HiChip camera SDK's worker thread class (com.hichip.base.HiThread): a Thread that
 * runs while isRunning is set, started with startThread() and asked to end with stopThread(), and a
 * sleep(int) that swallows interruptions. Written from its callers (FishEyeHiGLMonitorHelper,
 * Fish_Playback_HichipActivity); not the vendor's code.
 */
package com.hichip.base;

public class HiThread extends Thread {

    /**
     * Subclasses loop on this; stopThread() clears it and the loop ends at its next check.
     */
    protected volatile boolean isRunning = false;

    public void startThread() {
        isRunning = true;
        start();
    }

    /**
     * Only clears the flag; the thread is not interrupted, so a pass in progress finishes.
     */
    public void stopThread() {
        isRunning = false;
    }

    /**
     * Sleeps the given milliseconds on the calling thread; an interruption just ends the sleep early.
     */
    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // swallowed: callers loop on isRunning, not on the interrupt flag
        }
    }
}
