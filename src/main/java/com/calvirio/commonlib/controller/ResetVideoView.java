/*
 * Keeps one lazily created instance built on App.getContext(), and playVideo hands the reset video
 * URL to whatever app handles video.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvirio.commonlib.App;

/** The add flow's reset help: ApConnectionVideoView's picture of the model, playing the model's reset video. */
public class ResetVideoView extends ApConnectionVideoView {

    private static ResetVideoView instance;

    public static ResetVideoView SingleInstance()
    {
        // The second check, done under the class lock, stops two first callers from both creating
        // and initialising an instance.
        if(null == instance)
        {
            synchronized (ResetVideoView.class)
            {
                if(null == instance) {
                    instance = new ResetVideoView(App.getContext());
                    instance.init();
                }
            }
        }
        return instance;
    }

    public ResetVideoView(Context context) {
        super(context);
    }

    public void playVideo() {
        // 调用系统自带的播放器
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(getCameraModel().getResetVideoUrl()), "video/*");
        App.getContext().startActivity(intent);
    }
}
