/*
 * Lazily built, shared image view that shows a setup picture and opens an install video in an
 * external player when tapped. SingleInstance creates it once on the application context, gives it
 * match-parent params and runs init, which sets the picture and the click handler. The model name
 * is only stored and read back; the video URL held in path does not depend on it.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;

public class InstallVideoImageVideoView extends androidx.appcompat.widget.AppCompatImageView {

    private String modelName;
    private static InstallVideoImageVideoView instance;

    public static InstallVideoImageVideoView SingleInstance()
    {
        if(null == instance)
        {
            synchronized (InstallVideoWebView.class)
            {
                if(null == instance) {
                    instance = new InstallVideoImageVideoView(App.getContext());
                    ViewGroup.LayoutParams LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    instance.setLayoutParams(LayoutParams);
                    instance.init();
                }
            }
        }
        return instance;
    }

    public String getModelName() {
        // Reports "1" while no model name has been set.
        return modelName == null ?"1":modelName;
    }

    public void setModelName(String modelName) {
        // The comparison is by reference, so only passing the same String object skips the update.
        if(this.modelName != modelName) {
            this.modelName = modelName;
            loadBmp();
        }
    }

    public InstallVideoImageVideoView(Context context) {
        super(context);
    }

    void init()
    {
        setImageResource(R.drawable.install_661);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // API 24 and up uses the variant that also sets the read-URI grant flag; older
                    // versions use the plain intent. A RuntimeException from starting the player
                    // is logged instead of propagating.
                    int version = android.os.Build.VERSION.SDK_INT;
                    if (version >= 24) {
                        playbackInAndroid7();
                    }else
                        playbackRecording();
                }catch (RuntimeException e)
                {
                    Log.e("InstallVideoImageVideoView", "Unable to start video playback", e);
                }
            }

        });
    }

    /**
     * The video URL that both playback methods parse; this class never reassigns it.
     */
    String path = "http://203.0.113.10:8001/app/sampleapp/How_to_configure_Wi-Fi2.mp4";

    private void playbackInAndroid7()
    {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri videoURI = Uri.parse(path);

        intent.setDataAndType(videoURI, "video/*");

        App.getContext().startActivity(intent);
    }

    private void playbackRecording() {
        // 调用系统自带的播放器
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri videoURI = Uri.parse(path);
        intent.setDataAndType(videoURI, "video/*");
        App.getContext().startActivity(intent);
    }

    void loadBmp()
    {
    }
}
