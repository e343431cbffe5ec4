package com.calvirio.commonlib.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * 横竖屏切换：跟随手机的方向传感器旋转画面，也可由按钮手动切换。
 * After a manual switch the sensor is ignored until the phone is physically held the way the
 * screen was switched to, so the new orientation is not undone at once.
 */
public class ScreenSwitchUtils {

    private static volatile ScreenSwitchUtils mInstance;

    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    private boolean isPortrait = true;
    /** Set by toggleScreen; cleared once the sensor agrees with the chosen orientation. */
    private boolean isManualSwitch = false;
    private OrientationEventListener mOrientationListener;
    private final Context mContext;

    private ScreenSwitchUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ScreenSwitchUtils init(Context context) {
        if (mInstance == null) {
            synchronized (ScreenSwitchUtils.class) {
                if (mInstance == null) {
                    mInstance = new ScreenSwitchUtils(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts following the sensor for this activity. The current orientation is taken from the
     * activity's configuration.
     */
    public void start(Activity activity) {
        mActivity = new WeakReference<>(activity);
        isPortrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(mContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    onSensorOrientation(orientation);
                }
            };
        }
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    /**
     * Stops following the sensor; toggleScreen still works.
     */
    public void stop() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    /**
     * Switches between portrait and landscape.
     */
    public void toggleScreen() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        isManualSwitch = true;
        if (isPortrait) {
            isPortrait = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            isPortrait = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    private void onSensorOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        boolean heldPortrait;
        int requested;
        // 0/180 ± 45 is portrait, 90/270 ± 45 is landscape; 270 is the normal landscape.
        if (orientation > 315 || orientation < 45) {
            heldPortrait = true;
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation > 225 && orientation < 315) {
            heldPortrait = false;
            requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientation > 45 && orientation < 135) {
            heldPortrait = false;
            requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // upside down or on a boundary: keep the current orientation
            return;
        }
        if (isManualSwitch) {
            if (heldPortrait == isPortrait) {
                isManualSwitch = false;
            }
            return;
        }
        if (heldPortrait != isPortrait) {
            isPortrait = heldPortrait;
            activity.setRequestedOrientation(requested);
        }
    }
}
