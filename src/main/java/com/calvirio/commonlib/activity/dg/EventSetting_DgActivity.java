/*
 * Shows and edits a camera's alarm settings: motion detection on or off, recording to the SD card
 * on alarm, push notifications, and lamp, sound and siren switches when the camera has a lamp.
 * onCreate finds the camera by UID. initView wires the switches and sends the first reads (getConf
 * and a device-info request). Camera replies arrive through receiveIOCtrlData, which passes them
 * to the handler on the main thread. The handler caches the motion-detection model, the record
 * model and the SD-card flag, and setLineStatus redraws the switches from that cached state.
 * Motion, SD-recording, sound and siren changes send the cached model, show a 30-second progress
 * dialog, and re-read the configuration on failure or timeout.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONObject;

/**
 * Registers itself as the camera's IOTC listener in onCreate and unregisters in onDestroy. camera
 * is inherited from BaseDgAlarmActivity and stays null until a UID match is found.
 */
public class EventSetting_DgActivity extends BaseDgAlarmActivity implements IIOTCListener {
    private static final int SENSITIVITY_SET = 0xa1;
    private String dev_uid;
    ToggleButton togbtn_push,
            togbtn_alarm_email,
            togbtn_alarm_lamp,
    togbtn_alarm_sound,
    togbtn_sd_video,
    togbtn_sd_pic,
    togbtn_event,
    togbtn_ftp_video,
    togbtn_ftp_pic,
    togbtn_siren
    ;


    /**
     * Last motion-detection config read from the camera (reply 24647). It is null until that reply
     * arrives, and while it is null setEvent, setAlarmSiren and setAlarmSound only call getConf.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model;
    /**
     * Last record config read from the camera (reply 24643). While it is null, setVideoToSDCard
     * only re-reads it.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq video_model;
    ScrollView scroll_container;
    LinearLayout ll_mask;
    /**
     * Mirrors the motion-detection switch. setLineStatus uses it to show the mask over the other
     * settings while detection is off.
     */
    boolean bEventOn ;
    /**
     * Set from device-info reply 817. While it is false, the SD-recording switch stays off and
     * setVideoToSDCard sends nothing.
     */
    boolean hasSdCard;
    private boolean isSirenOn;

    private boolean isSoundOn;
    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread and can touch views. msg.what carries the IOCTRL message type set in
     * receiveIOCtrlData.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");

            switch (msg.what) {
                case 24645: {
                    // Reply to a motion-detection write. A first byte of 0 means the camera
                    // accepted it, so the switch is set to the requested state. Any other value
                    // re-reads all settings so the switches show what the camera really holds.
                    if (data[0] == 0) {
                        TwsToast.showToast(EventSetting_DgActivity.this,getString(R.string.success));
                        dismissLoadingProgress();
                        togbtn_event.setChecked(bEventOn);
                        setLineStatus();
                    } else {
                        getConf();
                    }

                }
                break;
                case 24641: {
                    // Reply to a record-config write, following the same rule: 0 means accepted,
                    // and anything else triggers getConf.
                    if (data[0] == 0) {
                        TwsToast.showToast(EventSetting_DgActivity.this,getString(R.string.success));
                        dismissLoadingProgress();
                        setLineStatus();
                    } else {
                        getConf();
                    }

                }
                break;
                // Device-info reply to the 816 request sent by getRemoteData. It also closes any
                // loading dialog.
                case 817: {
                    dismissLoadingProgress();
                    // SD card information is read from offset 40 of the response
                    if (Packet.byteArrayToInt_Little(data, 40) > 0) {
                        hasSdCard = true;
                    } else {
                        hasSdCard = false;
                    }
                    setLineStatus();
                }
                break;
                case 24647: {
                    dismissLoadingProgress();
                    // Motion-detection read reply. The model is kept so that later writes change
                    // only the enable flag and send the rest back unchanged.
                    model=new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(data);
                    bEventOn = model.getEnable()==1;

                    togbtn_event.setChecked(bEventOn);
                    setLineStatus();
                }
                break;
                case 24643: {

                    dismissLoadingProgress();
                    // Record-config read reply, kept for setVideoToSDCard. When its audio flag is
                    // 0, the model is sent straight back through setVideoConfig before the
                    // switches are redrawn.
                    video_model = new AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq(data);
                    if (video_model != null) {
                        if (video_model.getAudioOn() == 0) {
                            setVideoConfig(video_model);
                        }
                        L.i("test", video_model.toString());
                    }

                    setLineStatus();
                }
                break;
            }
            super.handleMessage(msg);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_setting);

        // The first camera whose UID matches case-insensitively is used. initView calls
        // camera.hasLamp(), so without a match the screen closes before it runs.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }
        if (camera == null) {
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.title_camera_setting_event));
        initView();

        // Paired with unregisterIOTCListener in onDestroy.
        camera.registerIOTCListener(this);
    }

    /**
     * Redraws from cached state only and sends nothing. The SD-recording switch is on only when
     * three things hold: the record model's alarm flag is 1, motion detection is enabled, and a
     * card is present. For example, alarm flag 1 with no card shows the switch off. The null
     * checks cover the lamp-camera switches, which stay null when the camera has no lamp.
     */
    void setLineStatus() {
        boolean enable =bEventOn;
        ll_mask.setVisibility(enable ? View.GONE : View.VISIBLE);
        if (null != togbtn_alarm_sound) togbtn_alarm_sound.setChecked(isSoundOn);
        if (null != togbtn_siren) togbtn_siren.setChecked(isSirenOn);
        if (null != togbtn_sd_video)
            togbtn_sd_video.setChecked((null != video_model && video_model.getAlarmOn() == 1) && null != model && model.getEnable() == 1 && hasSdCard);

        // With detection off, the mask covers the list and scroll touches are swallowed, so the
        // view is put back at the top.
        if(!enable){
            scroll_container.scrollTo(0, 0);
        }
    }

    void setAlarmLamp(boolean isLightOn) {
    }

    /**
     * Requests device info (type 816). The 817 reply sets hasSdCard.
     */
    void getRemoteData() {
        if (null != camera) {
            camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    /**
     * Requires camera to be set, because it calls camera.hasLamp(). It ends by sending the first
     * reads, whose replies fill model, video_model and hasSdCard.
     */
    @Override
    protected void initView() {
        super.initView();

        togbtn_push = (ToggleButton) findViewById(R.id.togbtn_push);
        togbtn_event = (ToggleButton) findViewById(R.id.togbtn_event);
        togbtn_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPush(togbtn_push.isChecked());

            }
        });


        togbtn_alarm_email = (ToggleButton) findViewById(R.id.togbtn_alarm_email);


        findViewById(R.id.ll_email_container).setVisibility(View.GONE);

        togbtn_sd_video = (ToggleButton) findViewById(R.id.togbtn_sd_video);
        togbtn_sd_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVideoToSDCard(((ToggleButton) v).isChecked());
            }
        });

        togbtn_sd_pic = (ToggleButton) findViewById(R.id.togbtn_sd_pic);

        findViewById(R.id.ll_picture_to_sd_container).setVisibility(View.GONE);
        findViewById(R.id.ll_ftp_container).setVisibility(View.GONE);
        new DatabaseManager(this);
        // The lamp, sound and siren switches are looked up only here. On cameras without a lamp
        // they stay null, and setLineStatus skips them.
        if (camera.hasLamp()) {
            findViewById(R.id.ll_lampAndSound).setVisibility(View.VISIBLE);
            togbtn_alarm_lamp = (ToggleButton) findViewById(R.id.togbtn_alarm_lamp);
            togbtn_alarm_lamp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAlarmLamp(((ToggleButton) v).isChecked());
                }
            });


            togbtn_alarm_sound = (ToggleButton) findViewById(R.id.togbtn_alarm_sound);
            togbtn_alarm_sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setAlarmSound(((ToggleButton) v).isChecked());
                }
            });


            togbtn_siren = (ToggleButton) findViewById(R.id.togbtn_siren);
            togbtn_siren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAlarmSiren(((ToggleButton) v).isChecked());
                }
            });
        } else {
            findViewById(R.id.ll_lampAndSound).setVisibility(View.GONE);
        }

        ll_mask = (LinearLayout) findViewById(R.id.ll_mask);
        // The mask sits over the settings while detection is off. Tapping it shows the message
        // that detection must be turned on first.
        ll_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(getString(R.string.dialog_msg_sensi_turnon), false, null);
            }
        });
        scroll_container = (ScrollView) findViewById(R.id.scroll_container);
        scroll_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the list cannot scroll while the detection
                // switch is off.
                return !togbtn_event.isChecked();
            }

        });

        togbtn_event.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEvent(togbtn_event.isChecked());
                    }
                }

        );

        if (camera.hasLamp()) {
            findViewById(R.id.ll_lampAndSound).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_lampAndSound).setVisibility(View.GONE);
        }

        // Summary line under the custom-settings entry. Cameras with a lamp get two more items
        // appended.
        String sub = getString(R.string.title_motion_senstivity) + ", "
                + getString(R.string.title_camera_setting_alarm_area) + ", "
                + getString(R.string.title_camera_setting_alarm_schedule);

        if (camera.hasLamp()) {
            sub = sub + ", " + getString(R.string.title_camera_setting_lampAlarm) + ", " + getString(R.string.lab_alarm_sound);
        }
        TextView txt_custom_settings = (TextView) findViewById(R.id.txt_custom_settings);
        txt_custom_settings.setText(sub);

        getConf();

        getRemoteData();
    }

    /**
     * Copies all extras of this screen's intent, camera_uid included, into the intent for
     * CustomEventSetting_DgActivity so that screen can find the same camera.
     */
    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(this.getIntent());
        intent.setClass(this, CustomEventSetting_DgActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the switches from cached state when the screen comes back to the front. It sends
        // no request.
        setLineStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Stores the requested state before sending, so the 24645 success reply can set the switch
     * from bEventOn. With no model yet there is nothing to edit, so it only re-reads. On the 30000
     * ms timeout, the failure alert and the re-read are posted with runOnUiThread.
     */
    void setEvent( boolean isEnable) {
        bEventOn = isEnable;
        if (null != camera && null != model) {
            if (!bEventOn) {
                model.setEnable(0);
            } else {
                model.setEnable(1);
            }
            setAlarmConfig(model);

            showLoadingProgress(getString(R.string.process_setting), true, 30000, new TwsProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(TwsProgressDialog progress) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert(getString(R.string.alert_setting_fail), false, null);
                            getConf();
                        }
                    });
                }
            });

        } else {
            getConf();
        }
    }

    private void showNotFindSdCardAlert() {
        alert(getString(R.string.tips_enable_record_no_sd));

        setLineStatus();
    }

    /**
     * The card check comes first: without a card, the alert is shown and setLineStatus turns the
     * switch back off. Otherwise the cached record model's alarm flag is set to 1 or 0 and sent. A
     * timeout or a missing model leads only to getVideoConfig, not the full getConf.
     */
    void setVideoToSDCard( boolean isEnable) {
        if (!hasSdCard) {
            showNotFindSdCardAlert();
            return;
        }

        if (null != camera && null != video_model) {
            if (isEnable) {
                video_model.setAlarmOn(1);
            } else {
                video_model.setAlarmOn(0);
            }

            setVideoConfig(video_model);
            showLoadingProgress(getString(R.string.process_setting), true, 30000, new TwsProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(TwsProgressDialog progress) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert(getString(R.string.alert_setting_fail), false, null);
                            getVideoConfig();
                        }
                    });
                }
            });

        } else {
            getVideoConfig();
        }
    }


    /**
     * The isEnable argument is not read. The cached motion-detection model is sent as it stands,
     * with the same 30-second timeout and getConf fallback as setEvent.
     */
    void setAlarmSiren( boolean isEnable) {
        if (null != camera && null != model) {
            setAlarmConfig(this.model);
            showLoadingProgress(getString(R.string.process_setting), true, 30000, new TwsProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(TwsProgressDialog progress) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert(getString(R.string.alert_setting_fail), false, null);
                            getConf();
                        }
                    });
                }
            });

        } else {
            getConf();
        }
    }

    /**
     * Same flow as setAlarmSiren: the argument is not read, the cached model is sent, and getConf
     * runs on timeout or when no model has arrived.
     */
    void setAlarmSound(boolean isEnable) {

        if (null != camera && null != model) {
            setAlarmConfig(this.model);
            showLoadingProgress(getString(R.string.process_setting), true, 30000, new TwsProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(TwsProgressDialog progress) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert(getString(R.string.alert_setting_fail), false, null);
                            getConf();
                        }
                    });
                }
            });

        } else {
            getConf();
        }
    }

    /**
     * Switches push on or off (TutkCameraPush: the server, and the database without an account).
     * The switch then shows camera.isPushOpen(); on failure it is put back and the failure alert is
     * shown.
     */
    void setPush(final boolean isEnable) {
        CameraClient.ServerResultListener2 succListener = new CameraClient.ServerResultListener2() {
            @Override
            public void serverResult(String error, JSONObject json_ret) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            togbtn_push.setChecked(camera.isPushOpen());
                        }
                    });
                }
            }
        };
        CameraClient.ServerResultListener2 errorListener = new CameraClient.ServerResultListener2() {
            @Override
            public void serverResult(String error, JSONObject json_ret) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tap has already flipped the switch, so the opposite of the
                            // request is the previous state.
                            togbtn_push.setChecked(!isEnable);
                            alert(getString(R.string.alert_setting_fail), false, null);
                        }
                    });
                }
            }
        };
        if (isEnable) {
            camera.openPush(succListener, errorListener);
        } else {
            camera.closePush(this, succListener, errorListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // camera is still null here when onCreate finished early without a UID match.
        if (null != camera) {
            camera.unregisterIOTCListener(this);
        }

    }

    /**
     * Re-reads every setting. The IOCTRL replies redraw the switches through the handler, while
     * the push state updates its own switch directly.
     */
    void getConf() {
        getAlarmConfig();
        getVideoConfig();
        getCameraInfo();
        getPushState();
    }

    /**
     * The first listener handles success and shows camera.isPushOpen(). The second handles errors
     * and shows push as off. Both post to the UI thread and do nothing once the screen is
     * finishing. camera must be a TutkCamera here, or the cast throws ClassCastException.
     */
    void getPushState() {
        CameraClient.ServerResultListener2 serverResultListener2 = new CameraClient.ServerResultListener2() {
            @Override
            public void serverResult(String error, JSONObject json_ret) {
                if (null != EventSetting_DgActivity.this && !isFinishing()) {
                    EventSetting_DgActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            togbtn_push.setChecked(camera.isPushOpen());
                        }
                    });

                }
            }
        };

        CameraClient.ServerResultListener2 serverResultListener = new CameraClient.ServerResultListener2() {
            @Override
            public void serverResult(String error, JSONObject json_ret) {
                if (null != EventSetting_DgActivity.this && !isFinishing()) {
                    EventSetting_DgActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            togbtn_push.setChecked(false);
                        }
                    });

                }
            }
        };
    TutkCamera  currentTutkCamera = (TutkCamera)camera;
        currentTutkCamera.getPushState(serverResultListener2,serverResultListener);
    }


    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Runs on whatever thread the camera delivers on. The reply bytes and channel are wrapped
        // in a Message whose what is the IOCTRL type, so the handler can switch on it on the main
        // thread.
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);

        this.handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bitmap) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] cameraInfo,
                                         int cameraInfoLength) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int length, String timestamp) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] capPicBuf, int w, int h) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean isStart) {
    }

    void getCameraInfo() {
    }
}
