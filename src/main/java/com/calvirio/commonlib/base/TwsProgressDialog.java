package com.calvirio.commonlib.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.calvirio.commonlib.view.CustomProgressDialog;

/**
 * CustomProgressDialog with a timeout: once shown, it closes itself after the given time and then
 * tells its OnTimeOutListener. A timeout of 0 or less never fires.
 */
public class TwsProgressDialog extends CustomProgressDialog {

    public interface OnTimeOutListener {
        void onTimeOut(TwsProgressDialog dialog);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mTimeOut;
    private OnTimeOutListener mTimeOutListener;

    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The dismiss listeners usually call setTimeOut(0, null), so the listener is taken
            // before the dialog closes.
            OnTimeOutListener listener = mTimeOutListener;
            if (isShowing()) {
                try {
                    dismiss();
                } catch (RuntimeException e) {
                    // the window may already be gone with its activity
                }
            }
            if (listener != null) {
                listener.onTimeOut(TwsProgressDialog.this);
            }
        }
    };

    public TwsProgressDialog(Activity context) {
        super(context);
    }

    public TwsProgressDialog(Activity context, int layoutResId, int textViewMessageResId) {
        super(context, layoutResId, textViewMessageResId);
    }

    /**
     * Loading dialog with the default layout.
     */
    public static TwsProgressDialog createProgressDialog(Activity context, long time, OnTimeOutListener listener) {
        TwsProgressDialog dialog = new TwsProgressDialog(context);
        dialog.setTimeOut((int) time, listener);
        return dialog;
    }

    /**
     * Dialog with its own layout; textViewMessageResId names the TextView that setMessage fills.
     */
    public static TwsProgressDialog createProgressDialog(Activity context, int layoutResId, int textViewMessageResId,
                                                         int time, OnTimeOutListener listener) {
        TwsProgressDialog dialog = new TwsProgressDialog(context, layoutResId, textViewMessageResId);
        dialog.setTimeOut(time, listener);
        return dialog;
    }

    /**
     * Replaces the timeout. While the dialog shows, the count restarts from now; otherwise it starts
     * when the dialog is shown. setTimeOut(0, null) cancels it.
     */
    public void setTimeOut(int time, OnTimeOutListener listener) {
        mTimeOut = time;
        mTimeOutListener = listener;
        mHandler.removeCallbacks(timeOutRunnable);
        if (isShowing() && mTimeOut > 0) {
            mHandler.postDelayed(timeOutRunnable, mTimeOut);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler.removeCallbacks(timeOutRunnable);
        if (mTimeOut > 0) {
            mHandler.postDelayed(timeOutRunnable, mTimeOut);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
