/*
 * Shows how much of one camera's SD card is used and lets the user format it, by sending IO
 * control requests and updating the screen from the replies. onCreate finds the camera whose uid
 * matches the "camera_uid" extra and registers for its callbacks, and initView sends the first
 * size request (type 816). Replies come in through receiveIOCtrlData and are handed to the handler
 * keyed by message type: 817 carries sizes, 897 acknowledges a format request, and 899 carries
 * format status. The fields isFormatting and oldUsed link a format request to the next size reply,
 * which decides whether a success toast is shown.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.account.FormatSDCardActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class SdCardSettingActivity extends BaseActivity implements IIOTCListener {

    ProgressBar progressbar;
    EditText edt_total_size;
    Button btn_erase_sdcard;
    /**
     * Set when a format request is sent to a camera that is not a DgCamera, and again on each
     * status poll; cleared by the next 817 reply, by status 0, or by the 60 second dialog timeout.
     */
    boolean isFormatting = false;

    private String dev_uid;
    private IMyCamera camera;

    /**
     * Used space in GB from the previous 817 reply, kept non-negative; after a format the new
     * value is compared with it.
     */
    double oldUsed = 0.0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch (msg.what) {
                case 817:
                    dismissLoadingProgress();
                    L.i("fomartsdc", "3");
                    // Total and free are little-endian ints at byte offsets 40 and 44. They are
                    // divided by 1024 and labelled GB, so they are treated as megabytes.
                    int total = Packet.byteArrayToInt_Little(data, 40);
                    int free = Packet.byteArrayToInt_Little(data, 44);
                    int used = total - free;
                    double usedOfGb = used / 1024.0f;
                    // Used 5 gives 5/1024 ≈ 0.0049, which "%.2f" would print as 0.00, so any
                    // non-zero usage is raised to 0.01.
                    if (usedOfGb > 0 && usedOfGb < 0.01) {
                        usedOfGb = 0.01;
                    }
                    String strUsedSpace = String.format("%.2f", usedOfGb);
                    String strTotalSpace = String.format("%.2f", total / 1024.0f);
                    edt_total_size.setText(strUsedSpace + "GB" + "/" + strTotalSpace + "GB");


                    // Example: total 30000 and free 10000 give used 20000, shown as
                    // "19.53GB/29.30GB" with the bar at 20000 of 30000.
                    if (total > 0) {
                        L.i("fomartsdc", "4");
                        progressbar.setMax(total);
                        progressbar.setProgress(used);
                    } else if (camera != null && camera instanceof DgCamera && free == -1) {
                        edt_total_size.setText(strTotalSpace + "GB" + "/" + strTotalSpace + "GB");
                        progressbar.setMax(total);
                        progressbar.setProgress(total);
                    } else {
                        // Any other reply with no positive total is treated as no card.
                        popNoSdcard();
                        progressbar.setProgress(0);
                    }

                    // The first size reply after a format clears the flag. Success is shown only
                    // if used space went down.
                    if (isFormatting) {
                        isFormatting = false;
                        if (usedOfGb >= 0 && usedOfGb < oldUsed) {
                            TwsToast.showToast(SdCardSettingActivity.this, getString(R.string.success));
                        }
                    }
                    oldUsed = usedOfGb;
                    if (oldUsed < 0) {
                        oldUsed = 0;
                    }
                    break;
                case 897:
                    L.i("fomartsdc", "1");
                    // For AN-supplier cameras the format ack starts status polling (898 → 899).
                    // Other cameras simply read the sizes again.
                    if (camera.getSupplier() == IMyCamera.Supllier.AN) {
                        getFormatStatus();
                    } else {
                        L.i("fomartsdc", "2");
                        getRemoteData();
                    }
                    break;
                case 899:
                    // The status word at offset 0 means 0 = done and 1 = still formatting. Any
                    // other value closes the loading dialog without a message.
                    int status = Packet.byteArrayToInt_Little(data, 0);
                    if (status == 0) {
                        isFormatting = false;
                        TwsToast.showToast(SdCardSettingActivity.this, getString(R.string.success));
                        dismissLoadingProgress();
                    } else if (status == 1) {
                        // Still formatting: poll the status again later
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFormatting = true;
                                getFormatStatus();
                            }
                        }, 5000);
                    } else {
                        dismissLoadingProgress();
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_setting);

        // getExtras() must not be null here. If no camera's uid matches, camera stays null, and
        // the send methods then skip the request.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }
        setTitle(getString(R.string.title_camera_setting_sdcard));

        initView();
        if (camera != null)
            this.camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        btn_erase_sdcard = (Button) findViewById(R.id.btn_erase_sdcard);
        Drawable drawable = getResources().getDrawable(R.drawable.progress_updating);
        progressbar.setProgressDrawable(drawable);
        edt_total_size = (EditText) findViewById(R.id.edt_total_size);

        // Shows the loading dialog and asks for device info. The 817 reply fills the size views
        // and closes the dialog.
        getRemoteData();
    }

    void getRemoteData() {
        showLoadingProgress();
        if (camera != null) {
            camera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    /**
     * Asks for confirmation first. A DgCamera is formatted in FormatSDCardActivity, while other
     * cameras get a 896 format request here behind a loading dialog that times out after 60000 ms.
     */
    public void formatSdCard(View view) {
        showYesNoDialog(R.string.dialog_msg_format_sd_card, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (camera instanceof DgCamera) {
                        // The incoming intent is reused, so its other extras are passed on to
                        // FormatSDCardActivity.
                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", dev_uid);
                        intent.setClass(SdCardSettingActivity.this, FormatSDCardActivity.class);
                        startActivity(intent);
                    } else {
                        if (camera != null) {
                            isFormatting = true;
                            camera.sendIOCtrl(0, 896,
                                    AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
                        }
                        showLoadingProgress(getString(R.string.loading), true, 60000, new TwsProgressDialog.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(TwsProgressDialog dlg) {
                                isFormatting = false;
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    /**
     * 收到IO控制数据回调
     */
    @Override
    public void receiveIOCtrlData(IMyCamera cameraParam, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // The callback's data is wrapped in a Message with what = message type, so the UI is
        // updated only from the handler's thread and never from the thread that made the callback.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 查询SDcard格式化状态。
     */
    public void getFormatStatus() {
        showLoadingProgress();
        if (camera != null) {
            camera.sendIOCtrl(0, 898, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    /**
     * The other listener callbacks are not needed on this screen and do nothing.
     */
    @Override
    public void initSendAudio(IMyCamera camera, boolean bSuccess) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bitmap) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] frameInfo, int frameinfoLength) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordType, String path) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * Has no effect.
     */
    public void clickLine(View v) {
    }
}
