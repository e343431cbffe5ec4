package com.calvirio.commonlib.account;

import android.app.Dialog;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;

import org.robolectric.shadows.ShadowDialog;

/** The app's message dialogs (view.CustomAlertDialog) as the user sees them. Not a test. */
final class Dialogs {
    private Dialogs() {
    }

    /** The message of the newest showing message dialog, waiting up to 15 s for one; null if none came. */
    static String waitForMessage() {
        Waits.until(() -> message() != null, 15000);
        return message();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_message);
        return m == null ? null : m.getText().toString();
    }

    /** Taps OK (or the positive button) of the newest dialog. */
    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_ok).performClick();
    }
}
