package com.calvirio.commonlib;

import android.graphics.Bitmap;

import com.calvirio.commonlib.bean.IMyCamera;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.NSCamera;

import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a TUTK camera's session reports (session states, IOCTRL reply types), recorded on the SDK's own listener list
 * behind the app's listener: a report is recorded once the app has handed it to every screen, so waiting on a count
 * is waiting until the screens' handlers have it.
 */
public final class Reports implements IRegisterIOTCListener {
    /** A question no screen asks; the stand-in answers it with BARRIER + 1. */
    private static final int BARRIER = 0x7F00;
    public final List<Integer> sessions = new CopyOnWriteArrayList<>();
    private final List<Integer> replies = new CopyOnWriteArrayList<>();
    private IMyCamera camera;

    public static Reports of(IMyCamera camera) {
        Reports r = new Reports();
        r.camera = camera;
        ((Camera) camera).registerIOTCListener(r);
        return r;
    }

    /**
     * Asks the camera a question no screen asks and waits for its answer, then runs the main looper: what the app
     * sent the camera before has been answered and handled (the camera answers in order).
     */
    public boolean barrier() {
        int answers = count(BARRIER + 1);
        camera.sendIOCtrl(0, BARRIER, new byte[8]);
        boolean answered = Waits.until(() -> count(BARRIER + 1) > answers, 5000);
        ShadowLooper.idleMainLooper();
        return answered;
    }

    public int count(int type) {
        return Collections.frequency(replies, type);
    }

    /** Whether a reply of type later came after the first reply of type first. */
    public boolean after(int first, int later) {
        int i = replies.indexOf(first);
        return i >= 0 && replies.lastIndexOf(later) > i;
    }

    @Override public void receiveSessionInfo(NSCamera camera, int state) { sessions.add(state); }
    @Override public void receiveIOCtrlData(NSCamera camera, int channel, int type, byte[] data) { replies.add(type); }
    @Override public void receiveChannelInfo(NSCamera camera, int channel, int state) { }
    @Override public void receiveFrameData(NSCamera camera, int channel, Bitmap bmp) { }
    @Override public void receiveFrameInfo(NSCamera camera, int channel, long bitRate, int frameRate, int online, int frames, int incomplete) { }
    @Override public void receiveRecordingData(Camera camera, int channel, int status, String path) { }
    @Override public void receiveRecordingData(Camera camera, int channel, int status, String path, int arg1, int arg2, byte[] data) { }
    @Override public void receiveOriginalFrameData(Camera camera, int channel, byte[] data, int frameNo, byte[] info, int infoSize) { }
    @Override public void receiveRGBData(Camera camera, int channel, byte[] rgb, int width, int height) { }
    @Override public void initSendAudio(Camera camera, boolean ok) { }
}
