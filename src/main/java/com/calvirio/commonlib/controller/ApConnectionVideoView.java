/*
 * Lazily built, process-wide view that shows a camera model's reset picture with a play icon over
 * it; tapping the picture opens the model's AP-connection video in an external player.
 * setModelName looks up the CameraModel, swaps the picture through loadBmp and stores the model
 * that the playback methods later read the video URL from. SingleInstance builds the view on the
 * application context with match-parent params and calls init once. init must run before loadBmp,
 * because loadBmp finds the picture by the id that init assigns.
 */
package com.calvirio.commonlib.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.CameraModel;

public class ApConnectionVideoView extends android.widget.RelativeLayout {

    private String modelName;
    private CameraModel cameraModel;
    /**
     * Shared by every caller of SingleInstance; the second null check inside the class lock lets
     * only the first caller build it.
     */
    private static ApConnectionVideoView instance;

    public static ApConnectionVideoView SingleInstance()
    {
        if(null == instance)
        {
            synchronized (ApConnectionVideoView.class)
            {
                if(null == instance) {
                    instance = new ApConnectionVideoView(App.getContext());
                    RelativeLayout.LayoutParams LayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    instance.setLayoutParams(LayoutParams);
                    instance.init();
                }
            }
        }
        return instance;
    }

    public String getModelName() {
        return modelName;
    }

    public CameraModel getCameraModel()
    {
        return this.cameraModel;
    }

    /**
     * The model is looked up first, so a found model's own name replaces the argument. An unknown
     * name keeps the argument and leaves cameraModel null, and loadBmp then changes nothing. The
     * comparison below is by reference, so any different String object triggers a reload.
     */
    public void setModelName(String modelName) {
        this.cameraModel = CameraModel.getCameraModelByName(modelName);
        if(null != cameraModel) {
            modelName = cameraModel.getModelName();
        }
        if(this.modelName != modelName) {
            this.modelName = modelName;

            loadBmp();
        }
    }

    public ApConnectionVideoView(Context context) {
        super(context);
    }

    void init()
    {

        setGravity( Gravity.CENTER );
        // 背景图片
        ImageView imageview = new ImageView(super.getContext());
        RelativeLayout.LayoutParams LayoutParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule( CENTER_IN_PARENT );
        imageview.setLayoutParams(LayoutParams);
        imageview.setImageResource(R.drawable.reset_th661);
        imageview.setId( R.id.bg_reset_view );
        addView(imageview);

        // play图片
        ImageView playbutton = new ImageView(super.getContext());
        playbutton.setId( R.id.btn_install_video_play );
        // The play icon is a fixed 120 by 120 pixels, centered over the picture and drawn at 80%
        // opacity.
        LayoutParams = new LayoutParams( 120, 120);
        playbutton.setAlpha(0.8f);
        LayoutParams.addRule( CENTER_IN_PARENT );
        playbutton.setLayoutParams(LayoutParams);
        playbutton.setImageResource(R.drawable.play_gray);
        addView(playbutton);

        imageview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // API 24 and up uses the variant that also sets the read-URI grant flag; older
                    // versions use the plain intent. A RuntimeException, such as no activity able
                    // to show the video, is logged instead of propagating.
                    int version = android.os.Build.VERSION.SDK_INT;
                    if (version >= 24) {
                        playbackInAndroid7();
                    }else
                        playbackRecording();
                }catch (RuntimeException e)
                {
                    Log.e("ApConnectionVideoView", "Unable to start video playback", e);
                }
            }

        });
    }

    void loadBmp()
    {
        // 当前modelname
        if(null != cameraModel)
        {
            // The model's picture replaces the default reset image set in init.
            int resid = cameraModel.getResetPic();
            ImageView imageView= (ImageView) findViewById(R.id.bg_reset_view);
            imageView.setImageResource(resid);
        }
    }

    /**
     * Holds the last URL handed to a player; each playback method overwrites it.
     */
    String path;

    private void playbackInAndroid7()
    {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        path = cameraModel.getApConnectionVideoUrl();
        Uri videoURI = Uri.parse(path);
        intent.setDataAndType(videoURI, "video/*");

        App.getContext().startActivity(intent);
    }

    private void playbackRecording() {
        // 调用系统自带的播放器
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        path = cameraModel.getApConnectionVideoUrl();
        Uri videoURI = Uri.parse(path);
        intent.setDataAndType(videoURI, "video/*");
        App.getContext().startActivity(intent);
    }

}
