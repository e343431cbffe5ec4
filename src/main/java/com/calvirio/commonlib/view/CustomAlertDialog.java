/*
 * Builds two kinds of themed dialog content from a layout whose parts are found by fixed view ids.
 * The nested Builder creates one dialog and inflates its layout in the constructor, and each
 * fluent setter writes straight into the inflated views. create() then attaches click handlers to
 * the OK and cancel containers and returns that same dialog instance. A button click dismisses the
 * dialog first (unless autoDismiss is off) and then calls the stored listener with the matching
 * DialogInterface button constant.
 */
package com.calvirio.commonlib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;

/**
 * Dialog subclass that only forwards the theme; all content and button wiring is done by Builder.
 */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each Builder owns exactly one dialog, created in its constructor, so calling create() twice
     * returns the same instance with its click handlers attached again.
     */
    public static class Builder {
        private View mLayout;
        private CustomAlertDialog mDialog;
        private ImageView mIcon;
        private TextView mMessage;
        private TextView mTitle;
        private LinearLayout ll_ok;
        private LinearLayout ll_cancle;
        private TextView txt_cancle;
        private TextView txt_ok;
        private DialogInterface.OnClickListener mOkButtonClickListener;
        private DialogInterface.OnClickListener mCancleButtonClickListener;
        /**
         * The false default is overwritten: both constructors set this to true, so dismissing on
         * click is on unless setAutoDismiss(false) is called.
         */
        private boolean autoDismiss = false;

        public View getmLayout() {
            return mLayout;
        }

        /**
         * Uses the library's default dialog layout; the steps after inflation match the other
         * constructor.
         */
        public Builder(Context context) {
            mDialog = new CustomAlertDialog(context,
                    R.style.Custom_Theme_AppCompat_Dialog);
            mLayout = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.view_alertdialog_custom, null, false);
            // Width fills the dialog window and height wraps the inflated content.
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Precondition: the layout must contain every id looked up here, with the matching
            // view type, or the field is null and the setter that uses it throws a
            // NullPointerException.
            mIcon = (ImageView) mLayout.findViewById(R.id.dialog_icon);
            mTitle = (TextView) mLayout.findViewById(R.id.dialog_title);
            mMessage = (TextView) mLayout.findViewById(R.id.dialog_message);

            ll_ok = (LinearLayout) mLayout.findViewById(R.id.ll_ok);
            ll_cancle =(LinearLayout) mLayout.findViewById(R.id.ll_cancle);

            txt_ok = (TextView) mLayout.findViewById(R.id.txt_ok);
            txt_cancle = (TextView) mLayout.findViewById(R.id.txt_cancle);
            autoDismiss = true;
        }
        /**
         * A caller-supplied layout must reuse the same ids as the default layout for the setters
         * and create() to work.
         */
        public Builder(Context context,int layoutid) {
            mDialog = new CustomAlertDialog(context,
                    R.style.Custom_Theme_AppCompat_Dialog);
            mLayout = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(layoutid, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mIcon = (ImageView) mLayout.findViewById(R.id.dialog_icon);
            mTitle = (TextView) mLayout.findViewById(R.id.dialog_title);
            mMessage = (TextView) mLayout.findViewById(R.id.dialog_message);

            ll_ok = (LinearLayout) mLayout.findViewById(R.id.ll_ok);
            ll_cancle =(LinearLayout) mLayout.findViewById(R.id.ll_cancle);

            txt_ok = (TextView) mLayout.findViewById(R.id.txt_ok);
            txt_cancle = (TextView) mLayout.findViewById(R.id.txt_cancle);
            autoDismiss = true;
        }

        /**
         * The setters only ever switch views to VISIBLE, so any part never set keeps whatever
         * visibility the layout gives it.
         */
        public Builder setIcon(int iconResId) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(iconResId);
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageBitmap(icon);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(message);
            return this;
        }

        /**
         * The listener is only stored here and is attached in create(); a null listener makes the
         * click just dismiss (when autoDismiss is on).
         */
        public Builder setPositiveButton(String text,
                                         final DialogInterface.OnClickListener listener) {
            ll_ok.setVisibility(View.VISIBLE);
            txt_ok.setText(text);
            mOkButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text,
                                         final DialogInterface.OnClickListener listener) {
            ll_cancle.setVisibility(View.VISIBLE);
            txt_cancle.setText(text);
            mCancleButtonClickListener = listener;
            return this;
        }

        public boolean isAutoDismiss() {
            return autoDismiss;
        }

        /**
         * Read at click time, not in create(), so a change made after create() still applies to
         * later clicks.
         */
        public void setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
        }

        public CustomAlertDialog create() {
            ll_ok.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                // Dismissal runs before the callback, so the listener receives an already
                // dismissed dialog; with autoDismiss off the listener has to dismiss it itself.
                if (autoDismiss) {
                    mDialog.dismiss();
                }
                if (null != mOkButtonClickListener) {
                    // BUTTON_POSITIVE is -1, letting one shared listener tell this button from the
                    // cancel one.
                    mOkButtonClickListener.onClick(mDialog,
                            DialogInterface.BUTTON_POSITIVE);
                }

                }
            });
            ll_cancle.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    if (autoDismiss) {
                        mDialog.dismiss();
                    }

                    if (null != mCancleButtonClickListener) {
                        // BUTTON_NEGATIVE is -2.
                        mCancleButtonClickListener.onClick(mDialog,
                                DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            // Sets mLayout as the dialog's whole content view.
            mDialog.setContentView(mLayout);
            // The back key cancels the dialog, but a touch outside it does not.
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }
    }
}
