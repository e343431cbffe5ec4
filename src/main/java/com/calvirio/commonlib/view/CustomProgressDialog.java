/*
 * Shows a loading dialog whose layout and message view can be replaced by resource ids, falling
 * back to library defaults when an id is zero or negative. The constructors call create() with
 * those ids, and create() sets the content view, finds the message view, and spins the progress
 * view if the layout has one.
 */
package com.calvirio.commonlib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calvirio.commonlib.R;

import java.lang.ref.WeakReference;

public class CustomProgressDialog extends Dialog implements DialogInterface.OnCancelListener{

    private TextView mTvMessage;
    CircularProgressView circularProgressView;
    private WeakReference<Context> mContext = new WeakReference<>(null);

    /**
     * 构造函数
     *
     * @param context
     */
    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        create(context, 0, 0);
    }
    /**
     * Any id that is not positive selects the matching default, so passing 0 behaves like the
     * one-argument constructor.
     */
    public CustomProgressDialog(Context context, int layoutResId, int textViewMessageResId) {
        super(context, R.style.CustomProgressDialog);

        create(context, layoutResId, textViewMessageResId);
    }
    public void create(Context context, int layoutResId, int textViewMessageResId) {
        // Kept only as a weak reference, so the dialog does not keep the context alive.
        mContext = new WeakReference<Context>(context);

        // Example: new CustomProgressDialog(ctx) passes 0 and 0, which picks view_loading_dialog
        // and R.id.tv_message.
        if(layoutResId > 0) {
            this.setContentView(layoutResId);
        }else {
            this.setContentView(R.layout.view_loading_dialog);
        }
        if(textViewMessageResId > 0) {
            mTvMessage = (TextView) this.findViewById(textViewMessageResId);
        }else {
            mTvMessage = (TextView) this.findViewById(R.id.tv_message);
        }

        circularProgressView = (CircularProgressView) this.findViewById(R.id.circularProgressView);

        // Only layouts containing R.id.circularProgressView get the animation; the linear
        // interpolator keeps the rotation speed constant.
        if (null != circularProgressView) {
            Animation loadingAnimation = AnimationUtils.loadAnimation(
                    context, R.anim.rotaterepeat_loading);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnimation.setInterpolator(lin);
            circularProgressView.startAnimation(loadingAnimation);
        }
    }
    /**
     * 进度提示信息
     *
     * @param message
     */
    public void setMessage(CharSequence message) {
        // mTvMessage is null when the chosen id is not in the layout, and then the message is
        // silently ignored.
        if(null != mTvMessage) {
            mTvMessage.setText(message);
        }
    }
    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
