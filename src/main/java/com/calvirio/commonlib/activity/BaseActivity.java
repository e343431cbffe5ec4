/*
 * Resolves the camera that the screen works on, then gives subclasses shared helpers for progress
 * dialogs, loading text, full-screen mode, alert dialogs and popup windows. onCreate scans
 * TwsDataValue.cameraList() for the camera_uid extra and stores the first match in camera, which
 * subclasses then use directly. needConnect is read inside onCreate, so a subclass that wants no
 * connection must set it to false before calling super.onCreate. The popup helpers inflate their
 * own content and return the PopupWindow, so the caller can dismiss it later.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.PopItemListAdapter;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.TwsPopupWindow;

/**
 * Base of the camera screens: finds the camera named by the camera_uid extra in the app's camera list
 * (ignoring case) and offers the popups, loading views and request codes the screens share.
 */
public class BaseActivity extends BaseAppCompatActivity {
    /**
     * Stays null when there is no extras bundle, no camera_uid extra, or no camera in the list
     * with that uid.
     */
    public IMyCamera camera;
    /** When true (the default) a camera that is not connected is connected as the screen opens. */
    public boolean needConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras bundle at all, uid becomes null and the search is skipped.
        String uid = getIntent().getExtras() == null ? null : getIntent().getExtras().getString("camera_uid");
        if (uid != null) {
            for (IMyCamera temp : TwsDataValue.cameraList()) {
                // The search stops at the first case-insensitive match, so "abc" finds a camera
                // stored as "ABC".
                if (temp.getUid().equalsIgnoreCase(uid)) {
                    camera = temp;
                    break;
                }
            }
        }
        // isConnecting is checked as well, so a connection that is already under way is not
        // started a second time.
        if (needConnect && camera != null && !camera.isConnected() && !camera.isConnecting()) {
            camera.connect();
        }
    }

    /** Request codes must fit in 16 bits: a view id gives its low bits. */
    public int getRequestCode(int viewId) {
        // For example, view id 0x7F0A0123 gives request code 0x0123, which is 291.
        return viewId & 0xFFFF;
    }

    public void showLoadingProgress() {
        showLoadingProgress(true, true);
    }

    public void showLoadingProgress(String msg) {
        showLoadingProgress(msg, true);
    }

    /**
     * True clears FLAG_FULLSCREEN so the status bar shows again, and false hides it.
     */
    public void doFullScreenStatusBar(boolean showStatusBar) {
        if (showStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Shows a text view as loading until hideLoadingView or its new text. */
    public void showLoadingView(int viewId) {
        View view = findViewById(viewId);
        // Ids that are not TextViews are silently ignored.
        if (view instanceof TextView) {
            ((TextView) view).setText(R.string.loading);
        }
    }

    public void hideLoadingView(int viewId) {
        View view = findViewById(viewId);
        // The text is cleared only while it still reads the loading string, so any real value
        // written after showLoadingView is kept.
        if (view instanceof TextView && getString(R.string.loading).contentEquals(((TextView) view).getText())) {
            ((TextView) view).setText("");
        }
    }

    public void popNoSdcard() {
        alert(getString(R.string.lead_tips_no_sdcard));
    }

    public void refreshProgressText(String msg) {
        // If the dialog is already showing, its message is changed in place; otherwise a new
        // progress dialog opens with msg.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        } else {
            showLoadingProgress(msg);
        }
    }

    public void showAlertnew(int icon, CharSequence title, String message, String okText, String cancelText,
                             DialogInterface.OnClickListener listener) {
        // No dialog is built when isLiving() returns false.
        if (!isLiving()) {
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(okText, listener).setCancelable(false);
        if (icon != 0) builder.setIcon(icon);
        if (title != null) builder.setTitle(title);
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Because the dialog is not cancelable, only these
        // buttons close it.
        if (cancelText != null) builder.setNegativeButton(cancelText, listener);
        builder.show();
    }

    protected void popupViewFromBottom(PopupWindow window) {
        try {
            // The popup is placed at the bottom of the activity's content view. A RuntimeException
            // from showing it is swallowed, so the window can be returned without being on screen.
            window.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        } catch (RuntimeException e) {
        }
    }

    protected PopupWindow popupViewFromBottom(int layout, TwsPopupWindow.PopupListener listener) {
        return popupViewFromBottom(layout, listener, true);
    }

    /** Inflates the layout into a full-width popup at the bottom; a tap outside closes it when outsideTouchable. */
    protected PopupWindow popupViewFromBottom(int layout, TwsPopupWindow.PopupListener listener, boolean outsideTouchable) {
        View content = LayoutInflater.from(this).inflate(layout, null);
        PopupWindow window = new TwsPopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true, listener);
        // A transparent background is set so that the outside-touch setting can take effect.
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        window.setOutsideTouchable(outsideTouchable);
        popupViewFromBottom(window);
        return window;
    }

    /** A list of choices dropping down from the anchor; the caller dismisses it on a click. */
    public PopupWindow showPopupWindow(LinearLayout anchor, String[] items, AdapterView.OnItemClickListener listener,
                                       boolean outsideTouchable) {
        if (!isLiving()) {
            // Callers must handle a null return.
            return null;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.pop_window_fullwidth, null);
        ListView list = content.findViewById(R.id.listview_itemlist);
        PopItemListAdapter adapter = new PopItemListAdapter(this, items);
        adapter.setLayout(R.layout.pop_list_item_result_fullwidth);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
        PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        window.setOutsideTouchable(outsideTouchable);
        try {
            // If the drop-down cannot be shown, the exception text appears as a toast and the
            // window is still returned.
            window.showAsDropDown(anchor);
        } catch (RuntimeException e) {
            TwsToast.showToast(this, e.getMessage());
        }
        return window;
    }
}
