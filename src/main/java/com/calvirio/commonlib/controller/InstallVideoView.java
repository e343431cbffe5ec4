/*
 * Shared relative layout that shows a guide picture with a centered play icon and a caption. It
 * plays the setup video for the current camera model and install type in an external player,
 * either when tapped or when playVideo is called. setModelName records the model name and the
 * static video type, and both playback methods read them at play time to ask CameraModel for the
 * URL. The constructor itself sets match-parent params and builds the children, so SingleInstance
 * only creates the object once on the application context.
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
import android.widget.TextView;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraModel;

/**
 * 显示安装视频入口，点击后用系统播放器播放
 */
public class InstallVideoView extends android.widget.RelativeLayout {

    private String modelName;
    private static InstallVideoView instance;

    public enum InstallVideoType
    {
        wireless,
        wired,
        ap,
        scanqrcode
    } ;
    /**
     * Static, so a type set through any instance applies to all of them; it stays wireless until
     * setModelName is first called.
     */
    private static InstallVideoType videoType = InstallVideoType.wireless;

    public static InstallVideoView SingleInstance()
    {
        if(null == instance)
        {
            synchronized (InstallVideoWebView.class)
            {
                if(null == instance) {
                    instance = new InstallVideoView(App.getContext());

                }
            }
        }
        return instance;
    }

    public String getModelName() {
        // Reports "th661" while no name has been set, but playback passes the raw field to
        // CameraModel.
        return modelName == null ?"th661":modelName;
    }

    public void setModelName(String modelName , InstallVideoType type) {
        // The type is updated on every call, even when the name is unchanged and the reload is
        // skipped.
        InstallVideoView.videoType =  type;
        if(this.modelName != modelName) {
            this.modelName = modelName;

            loadBmp();
        }
    }

    public InstallVideoView(Context context) {
        super(context);
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(LayoutParams);
        init();
    }

    void init()
    {

        setGravity( Gravity.CENTER );
        // 背景图片
        ImageView imageview = new ImageView(super.getContext());
        RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LayoutParams.addRule( CENTER_IN_PARENT );
        imageview.setLayoutParams(LayoutParams);
        imageview.setImageResource(R.drawable.guide);
        addView(imageview);

        // play图片
        ImageView playbutton = new ImageView(super.getContext());
        playbutton.setId( R.id.btn_install_video_play );
        // The play icon is 50dp square and centered over the picture.
        int heightWidth = TwsTools.dip2px(super.getContext(), 50);
        LayoutParams = new RelativeLayout.LayoutParams(heightWidth, heightWidth);
        LayoutParams.addRule( CENTER_IN_PARENT );
        playbutton.setLayoutParams(LayoutParams);
        playbutton.setImageResource(R.drawable.home_play);
        addView(playbutton);

        //文字
        TextView textView = new TextView(super.getContext());
        LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The caption sits at the top left with 15dp margins, in white over the picture.
        LayoutParams.addRule( ALIGN_PARENT_TOP );
        LayoutParams.addRule( ALIGN_LEFT );
        LayoutParams.topMargin = TwsTools.dip2px(super.getContext(), 15);
        LayoutParams.leftMargin = TwsTools.dip2px(super.getContext(), 15);
        textView.setTextColor( super.getResources().getColor( R.color.white ) );
        textView.setLayoutParams(LayoutParams);
        textView.setText(getResources().getString(R.string.lab_play_setup_video));
        addView(textView);

        CameraModel.getCameraModelByName("");

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the tap handler a RuntimeException from starting the player is caught and
                // dropped without logging.
                try {
                    int version = android.os.Build.VERSION.SDK_INT;
                    if (version >= 24) {
                        playbackInAndroid7();
                    }else
                        playbackRecording();
                }catch (RuntimeException e)
                {

                }
            }

        });
    }

    /**
     * Gives callers the same playback a tap triggers, without a click; failures here are logged.
     */
    public void playVideo(){
        try {
            int version = android.os.Build.VERSION.SDK_INT;
            if (version >= 24) {
                playbackInAndroid7();
            }else
                playbackRecording();
        }catch (RuntimeException e)
        {
            Log.e("InstallVideoView", "playVideo failed", e);
        }
    }

    String path;

    private void playbackInAndroid7()
    {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The URL is resolved on each play from the current model name and the static video type,
        // so a change made through setModelName takes effect on the next play. path keeps the last
        // URL used.
        path = CameraModel.getCameraModelByName(modelName).getSetupVideoUrl( videoType );

        Uri videoURI = Uri.parse(path);
        intent.setDataAndType(videoURI, "video/*");

        App.getContext().startActivity(intent);
    }

    private void playbackRecording() {
        // 调用系统自带的播放器
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        path = CameraModel.getCameraModelByName(modelName).getSetupVideoUrl( videoType );
        Uri videoURI = Uri.parse(path);
        intent.setDataAndType(videoURI, "video/*");
        App.getContext().startActivity(intent);
    }

    void loadBmp()
    {
    }
}
