/*
 * Wraps PopupWindow's show methods and its dismissal listener so that one PopupListener hears both
 * events. onShowing fires before the window is shown, but only if it is not already showing.
 */
package com.calvirio.commonlib.controller;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow that tells its PopupListener each time it is about to show (onShowing, the content
 * can be filled there) and when it has been dismissed (OnDismiss).
 */
public class TwsPopupWindow extends PopupWindow {

    public interface PopupListener {
        void onShowing(PopupWindow popupWindow);

        void OnDismiss(PopupWindow popupWindow);
    }

    private PopupListener mListener;

    public TwsPopupWindow(View contentView, int width, int height, boolean focusable, PopupListener listener) {
        super(contentView, width, height, focusable);
        setPopupListener(listener);
    }

    public void setPopupListener(PopupListener listener) {
        mListener = listener;
        // The dismissal listener reads mListener when it runs, so a later null listener silences
        // it; calling setOnDismissListener elsewhere replaces it.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mListener != null) {
                    mListener.OnDismiss(TwsPopupWindow.this);
                }
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The listener is called before super, so content it fills in is there when the window
        // first lays out, and showing an open window does not fill it again.
        if (mListener != null && !isShowing()) {
            mListener.onShowing(this);
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        if (mListener != null && !isShowing()) {
            mListener.onShowing(this);
        }
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
