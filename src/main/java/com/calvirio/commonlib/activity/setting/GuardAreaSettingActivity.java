/*
 * Lets the user choose the camera's motion-detection area over a snapshot: the whole frame, a
 * fixed reduced rectangle, or a custom rectangle that can be dragged and resized by four corner
 * handles. onCreate finds the camera by uid, builds the views, registers for IO-control replies
 * and requests the current config with type 8237. receiveIOCtrlData forwards each reply through
 * handler to handleReply. A 8238 reply is kept in model and picks a radio button, whose listener
 * places the rectangle and records the choice in oldwhich. The continue button runs setConf, which
 * writes the area into model and sends it as 8239, and a successful 8240 reply closes the screen.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

/**
 * Receives camera callbacks through IIOTCListener; only receiveIOCtrlData does any work, and the
 * other callbacks are left empty.
 */
public class GuardAreaSettingActivity extends BaseActivity implements IIOTCListener {
    /**
     * Created during construction on the main thread, so handleMessage and everything it calls run
     * on that thread, where views may be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // msg.what carries the IO-control message type set in receiveIOCtrlData; the
            // "sessionChannel" entry in the bundle is not read here.
            handleReply(bundle.getByteArray("data"), msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * Dispatches on the reply type; any other type is ignored and leaves the loading progress as
     * it is.
     */
    private void handleReply(byte[] data, int type) {
        switch (type) {
            case 8238: // reply to the config request sent in getConf
                dismissLoadingProgress();
                model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
                if (model.result == 0) {
                    // Margins for the reduced preset, 16.7% of each axis truncated to int:
                    // 705*0.167 = 117.7 gives 117, and 577*0.167 = 96.4 gives 96.
                    int marginX = (int) (705 * 0.167f);
                    int marginY = (int) (577 * 0.167f);
                    int offsetX = marginX - model.MoveCell.RectArea[0].StartPoint.x;
                    int offsetY = marginY - model.MoveCell.RectArea[0].StartPoint.y;
                    // These reduce to presetRight = startX + 471 and presetBottom = startY + 385.
                    // With the start checked too, only setConf's reduced preset,
                    // (117,96)-(588,481), matches the reduced-area branch.
                    int presetRight = 705 - marginX - offsetX;
                    int presetBottom = 577 - marginY - offsetY;
                    // Full frame is matched as 0,0 to 704,576, the values setConf writes for the
                    // full choice, even though the on-screen full preset spans 705 by 577.
                    if (model.MoveCell.RectArea[0].StartPoint.x == 0 &&
                            model.MoveCell.RectArea[0].StartPoint.y == 0 &&
                            model.MoveCell.RectArea[0].EndPoint.x == 704 &&
                            model.MoveCell.RectArea[0].EndPoint.y == 576) {//如果为全屏
                        // check() fires radioGroup1's listener, which places the rectangle and
                        // sets oldwhich, so a later setConf resends the same preset.
                        radioGroup1.check(R.id.radio_btn_3);
                    } else if (model.MoveCell.RectArea[0].StartPoint.x == marginX &&
                            model.MoveCell.RectArea[0].StartPoint.y == marginY &&
                            model.MoveCell.RectArea[0].EndPoint.x == presetRight &&
                            model.MoveCell.RectArea[0].EndPoint.y == presetBottom) {//如果为少屏
                        radioGroup1.check(R.id.radio_btn_2);
                    } else {//自定义区域
                        // The device's rectangle is drawn as it is; with oldwhich still at its
                        // initial 0, the btn_1 branch of the listener adds no second placement.
                        setRecSelect(model.MoveCell.RectArea[0].StartPoint.x,
                                model.MoveCell.RectArea[0].StartPoint.y,
                                model.MoveCell.RectArea[0].EndPoint.x,
                                model.MoveCell.RectArea[0].EndPoint.y);
                        radioGroup1.check(R.id.radio_btn_1);
                    }
                } else {
                    // A failed read clears model, so pressing continue requests the config again
                    // rather than sending.
                    model = null;
                }
                break;
            case 8240: // reply to the config sent in setConf
                AVIOCTRLDEFs.SMsgAVIoctrlCommomResp motionDetectResp2 = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                dismissLoadingProgress();
                // Result 0 means the device took the area and the activity closes; any other value
                // shows an alert and keeps the screen open for another try.
                if (motionDetectResp2.result == 0) {
                    TwsToast.showToast(GuardAreaSettingActivity.this, getString(R.string.success));
                    finish();
                } else {
                    alert(getString(R.string.alert_setting_fail));
                }
                break;
        }
    }

    /**
     * Uid passed in the "camera_uid" extra, matched case-insensitively against the known camera
     * list.
     */
    private String dev_uid;

    private static final String TAG = "GuardArea";

    /**
     * Request code that onActivityResult pairs with the result code 0xB1.
     */
    private static final int SENSITIVITY_SET = 0xA1;

    private ImageView image_guard_area_bg;
    /**
     * Corner handles of the rectangle. The touch listener tells them apart by tags "0" to "3",
     * which move the left/top, right/top, left/bottom and right/bottom edges in that order.
     */
    FrameLayout fl_dot0, fl_dot1, fl_dot2, fl_dot3;
    RadioGroup radioGroup1;

    /**
     * rl_container's pixel size is the scale for converting grid coordinates; rl_rec is the
     * selection rectangle placed by those converted pixels.
     */
    RelativeLayout rl_container, rl_rec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_area);

        // The intent's extras must be present and hold "camera_uid".
        dev_uid = getIntent().getExtras().getString("camera_uid");

        // Leaves camera unset when no uid matches; initView and registerIOTCListener below need a
        // match.
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }

        setTitle(getResources().getString(R.string.title_camera_setting_alarm_area));

        initView();

        // Registered before getConf so the 8238 reply reaches receiveIOCtrlData.
        camera.registerIOTCListener(this);

        getConf();
    }

    @Override
    protected void initView() {
        super.initView();

        fl_dot0 = (FrameLayout) findViewById(R.id.fl_dot0);
        fl_dot1 = (FrameLayout) findViewById(R.id.fl_dot1);
        fl_dot2 = (FrameLayout) findViewById(R.id.fl_dot2);
        fl_dot3 = (FrameLayout) findViewById(R.id.fl_dot3);
        rl_rec = (RelativeLayout) findViewById(R.id.rl_rec);
        rl_rec.setOnTouchListener(shopCarSettleTouch);
        fl_dot0.setOnTouchListener(shopCarSettleTouch);
        fl_dot1.setOnTouchListener(shopCarSettleTouch);
        fl_dot2.setOnTouchListener(shopCarSettleTouch);
        fl_dot3.setOnTouchListener(shopCarSettleTouch);


        rl_container = (RelativeLayout) findViewById(R.id.rl_container);

        // The last snapshot is the backdrop the area is drawn on; the gray background shows where
        // it does not fill the view.
        Bitmap bitmap = camera.getSnapshot();
        image_guard_area_bg = (ImageView) findViewById(R.id.image_guard_area_bg);
        image_guard_area_bg.setBackgroundColor(getResources().getColor(R.color.gray));
        image_guard_area_bg.setImageBitmap(bitmap);

        // Sets the container height to screen width divided by the camera's video ratio; for
        // example 1080 px at ratio 1.5 gives 720 px.
        rl_container.getLayoutParams().height = (int) (TwsTools.getScreenWidth(this) / camera.getVideoRatio(this));

        RadioButton btn_1 = (RadioButton) findViewById(R.id.radio_btn_1);

        // Labels come from guard_area_type by index: 0 custom, 1 reduced, 2 full, matching the
        // codes kept in oldwhich.
        btn_1.setText(getResources().getStringArray(R.array.guard_area_type)[0]);

        RadioButton btn_2 = (RadioButton) findViewById(R.id.radio_btn_2);

        btn_2.setText(getResources().getStringArray(R.array.guard_area_type)[1]);

        RadioButton btn_3 = (RadioButton) findViewById(R.id.radio_btn_3);

        btn_3.setText(getResources().getStringArray(R.array.guard_area_type)[2]);

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the area chosen by oldwhich, or the dragged rectangle when custom is
                // chosen.
                setConf();
            }
        });

        radioGroup1 = (RadioGroup) findViewById(R.id.radio_group_1);
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button; oldwhich records the choice as 0
                // custom, 1 reduced, 2 full, and setConf reads it to decide what to send.
                if (i == R.id.radio_btn_1) {
                    // Switching to custom from a preset places the rectangle at that preset's
                    // bounds, so editing starts from the area last shown.
                    if (oldwhich == 2) {
                        setRecSelect(0, 0, 705, 577);
                    } else if (oldwhich == 1) {
                        // Same rectangle as radio_btn_2, recomputed inline from the 16.7% margins.
                        setRecSelect((int) (705 * 0.167f), (int) (577 * 0.167f), 705 - (int) (705 * 0.167f), 577 - (int) (577 * 0.167f));
                    }
                    oldwhich = 0;
                } else if (i == R.id.radio_btn_2) {
                    setRecSelect((int) (705 * 0.167f), (int) (577 * 0.167f), 705 - (int) (705 * 0.167f), 577 - (int) (577 * 0.167f));
                    oldwhich = 1;
                } else if (i == R.id.radio_btn_3) {
                    // 705 by 577 maps to the container's full width and height in
                    // recAreaPos2ImgPos.
                    setRecSelect(0, 0, 705, 577);
                    oldwhich = 2;
                }
            }
        });

    }

    /**
     * Starts at custom and is changed only by the radio group listener.
     */
    int oldwhich = 0;

    /**
     * Converts a grid rectangle to container pixels and lays out rl_rec and its four handles. The
     * conversion reads rl_container's size when it runs, so with an unmeasured container every
     * coordinate comes out 0. This Handler belongs to the calling thread, and the 5 ms delay moves
     * the work to a later turn of its message loop.
     */
    void setRecSelect(final int l, final int t, final int r, final int b) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout parent_layout = (RelativeLayout) rl_rec.getParent();
                        // For a container 1080 px wide, l = 117 becomes 117*1080/705 = 179.
                        left = recAreaPos2ImgPos(l, 0);
                        top = recAreaPos2ImgPos(t, 1);
                        right = recAreaPos2ImgPos(r, 0);
                        bottom = recAreaPos2ImgPos(b, 1);

                        // Positions set by calling layout() directly hold only until the parent
                        // next lays out its children.
                        rl_rec.layout(left, top, right, bottom);
                        parent_layout.postInvalidate();
                        L.i("GSA", "L:" + left + ",t:" + top + ",r:" + right + ",b:" + bottom);

                        // Handles are placed in rl_rec's own coordinates, so their bounds use its
                        // width right-left and height bottom-top, not container positions.
                        fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
                        fl_dot1.layout(right - left - fl_dot1.getWidth(), 0, right - left, fl_dot1.getHeight());
                        fl_dot2.layout(0, bottom - top - fl_dot2.getHeight(), fl_dot2.getWidth(), bottom - top);
                        fl_dot3.layout(right - left - fl_dot3.getWidth(), bottom - top - fl_dot3.getHeight(), right - left, bottom - top);
                        rl_rec.postInvalidate();
                    }
                });
            }
        }, 5);
    }

    public void goSetting(View view) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SENSITIVITY_SET && resultCode == 0xB1) {
            data.getIntExtra("data", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no camera was found for the uid.
        if (camera != null)
            camera.unregisterIOTCListener(this);
    }

    /**
     * Rectangle bounds in container pixels, shared by setRecSelect and by each accepted touch
     * step, and overwritten by both.
     */
    int left = 0, top = 0, right = 0, bottom = 0;

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        // Wraps the reply bytes and type in a Message so handleReply runs on handler's thread
        // rather than the caller's.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordType,
                                     String fileName) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] videoBuffer,
                                         int length, byte[] frameInfo, int type) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean isSupport) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] raw, int width, int height) {
    }

    /**
     * Asks channel 0 for its motion-detection config with type 8237; the 8238 reply reaches
     * handleReply, which dismisses the progress. Without a camera the progress is shown and
     * nothing is sent.
     */
    void getConf() {
        showLoadingProgress();
        if (camera != null) {
            camera.sendIOCtrl(
                    0, 8237,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
        }
    }

    /**
     * Scales a grid coordinate to pixels: xory 0 uses width over 705, any other value height over
     * 577. Multiplying before the integer divide keeps precision; the result truncates toward
     * zero.
     */
    private int recAreaPos2ImgPos(int xy, int xory) {
        if (xory == 0) {
            return xy * rl_container.getWidth() / 705;
        } else {
            return xy * rl_container.getHeight() / 577;
        }
    }

    /**
     * Inverse of recAreaPos2ImgPos, also truncating, so a round trip can lose a unit: 117 at 1080
     * px becomes 179 px, then 179*705/1080 = 116. A container of zero size makes this divide by
     * zero.
     */
    private int imgPos2RecAreaPos(int xy, int xory) {
        if (xory == 0) {
            return xy * 705 / rl_container.getWidth();
        } else {
            return xy * 577 / rl_container.getHeight();
        }
    }

    /**
     * Last config read from the device, null until a successful 8238 reply; setConf edits only
     * RectArea[0] and sends the rest back as read.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;

    private void setConf() {
        if (model == null) {
            getConf();
        } else {
            // flag 1 switches the area on before it is sent.
            model.MoveCell.RectArea[0].flag = (byte) 1;//启用！
            int marginX=0,marginY=0;
            // Preset choices write fixed values no matter where rl_rec currently sits.
            if(oldwhich==1){
                marginX= (int) (705 * 0.167f);
                marginY= (int) (577 * 0.167f);
                model.MoveCell.RectArea[0].StartPoint.x=marginX;
                model.MoveCell.RectArea[0].StartPoint.y=marginY;
                model.MoveCell.RectArea[0].EndPoint.x=705-marginX;
                model.MoveCell.RectArea[0].EndPoint.y=577-marginY;
            }else if(oldwhich==2){
                model.MoveCell.RectArea[0].StartPoint.x=0;
                model.MoveCell.RectArea[0].StartPoint.y=0;
                model.MoveCell.RectArea[0].EndPoint.x=704;
                model.MoveCell.RectArea[0].EndPoint.y=576;
            }else{//自定义
                // Custom reads rl_rec's current pixel bounds, so what is sent is what setRecSelect
                // or a drag last laid out.
                model.MoveCell.RectArea[0].StartPoint.x = imgPos2RecAreaPos(rl_rec.getLeft(), 0);
                model.MoveCell.RectArea[0].StartPoint.y = imgPos2RecAreaPos(rl_rec.getTop(), 1);
                model.MoveCell.RectArea[0].EndPoint.x = imgPos2RecAreaPos(rl_rec.getRight(), 0);
                model.MoveCell.RectArea[0].EndPoint.y = imgPos2RecAreaPos(rl_rec.getBottom(), 1);
            }
            // Success or failure comes back as type 8240 in handleReply.
            camera.sendIOCtrl(0, 8239, model.parseContent());
        }
    }

    /**
     * Shared by rl_rec and all four handles. lastX and lastY hold the raw screen position at the
     * last accepted step, so dx and dy measure movement since then.
     */
    private View.OnTouchListener shopCarSettleTouch = new View.OnTouchListener() {
        int lastX;
        int lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            RelativeLayout parent = (RelativeLayout) v.getParent();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // fall through: a press is laid out like a move without offset

                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    if (v instanceof FrameLayout) {
                        // a corner dot: resize the rectangle inside its container
                        RelativeLayout layout = (RelativeLayout) parent.getParent();
                        // The handle's parent is the rectangle, and the rectangle's parent gives
                        // the limits.
                        int maxR = layout.getWidth();
                        int maxB = layout.getHeight();

                        // Starts from the rectangle's current bounds; each tag below moves only
                        // its two edges.
                        left = parent.getLeft();
                        bottom = parent.getBottom();
                        right = parent.getRight();
                        top = parent.getTop();

                        Log.e(TAG, "onTouch1: " + left + "==" + top + "==" + right + "==" + bottom);

                        // Dragging left moves both edges freely. Otherwise each edge moves only
                        // while the rectangle stays wider, or taller, than twice the handle plus
                        // 10 px: more than 90 px with 40 px handles.
                        if (v.getTag().equals("0")) {
                            if (dx < 0) {
                                left += dx;
                                top += dy;
                            } else {
                                if ((right - (left + dx)) > (fl_dot0.getWidth()) * 2 + 10) {
                                    left += dx;
                                }
                                if ((bottom - (top + dy)) > (fl_dot0.getHeight()) * 2 + 10) {
                                    top += dy;
                                }
                            }

                        } else if (v.getTag().equals("1")) {
                            // Dragging right moves right freely and checks the height before
                            // moving top; otherwise top moves freely and right is checked against
                            // the minimum width.
                            if (dx > 0) {
                                right += dx;
                                if ((bottom - (top + dy)) > (fl_dot0.getHeight()) * 2 + 10) {
                                    top += dy;
                                }
                            } else {
                                top += dy;
                                if ((right + dx - left) > (fl_dot0.getWidth()) * 2 + 10) {
                                    right += dx;
                                }
                            }
                        } else if (v.getTag().equals("2")) {
                            // Same pattern as tag "1": one edge moves freely and the other is
                            // checked against the minimum size, chosen by the sign of dx.
                            if (dx < 0) {
                                left += dx;
                                if ((bottom + dy - top) > (fl_dot0.getHeight()) * 2 + 10) {
                                    bottom += dy;
                                }
                            } else {
                                bottom += dy;
                                if ((right - (left + dx)) > (fl_dot0.getWidth()) * 2 + 10) {
                                    left += dx;
                                }
                            }
                        } else if (v.getTag().equals("3")) {
                            // Dragging right moves both edges freely; otherwise each is checked
                            // against the minimum size, as for tag "0".
                            if (dx > 0) {
                                right += dx;
                                bottom += dy;
                            } else {
                                if ((right + dx - left) > (fl_dot0.getWidth()) * 2 + 10) {
                                    right += dx;
                                }
                                if ((bottom + dy - top) > (fl_dot0.getHeight()) * 2 + 10) {
                                    bottom += dy;
                                    Log.e(TAG, "onTouch2: " + left + "==" + top + "==" + right + "==" + bottom);
                                }
                            }
                        }

                        // An edge pushed past the container is pinned to it, and the opposite edge
                        // is reset from the rectangle's previous size, undoing the resize on that
                        // axis.
                        if (left < 0) {
                            left = 0;
                            right = left + parent.getWidth();
                        }

                        if (top < 0) {
                            top = 0;
                            bottom = top + parent.getHeight();
                        }

                        if (right > maxR) {
                            right = maxR;
                            left = right - parent.getWidth();
                        }

                        if (bottom > maxB) {
                            bottom = maxB;
                            top = bottom - parent.getHeight();
                        }

                        Log.e(TAG, "onTouch3: " + left + "==" + top + "==" + right + "==" + bottom);

                        // Final guard on the result; dot0's width is the limit for both axes. A
                        // rejected step changes nothing and keeps lastX and lastY, so the motion
                        // builds up until a later step passes.
                        if (bottom - top > (fl_dot0.getWidth()) * 2 + 10 &&
                                right - left > (fl_dot0.getWidth()) * 2 + 10) {

                            parent.layout(left, top, right, bottom);
                            fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
                            fl_dot1.layout(right - left - fl_dot1.getWidth(), 0, right - left, fl_dot1.getHeight());
                            fl_dot2.layout(0, bottom - top - fl_dot2.getHeight(), fl_dot2.getWidth(), bottom - top);
                            fl_dot3.layout(right - left - fl_dot3.getWidth(), bottom - top - fl_dot3.getHeight(), right - left, bottom - top);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            parent.postInvalidate();
                        }
                    } else {
                        // the rectangle itself: move it within its container
                        RelativeLayout layout = (RelativeLayout) v.getParent();
                        int maxR = layout.getWidth();
                        int maxB = layout.getHeight();

                        // Shifts all four edges by the same amount, keeping the rectangle's size.
                        left = (v.getLeft() + dx);
                        bottom = (v.getBottom() + dy);
                        right = (v.getRight() + dx);
                        top = (v.getTop() + dy);

                        // Clamping pins one edge to the container and recomputes the other from
                        // the view's size, so the rectangle slides along the border instead of
                        // shrinking.
                        if (left < 0) {
                            left = 0;
                            right = left + v.getWidth();
                        }

                        if (top < 0) {
                            top = 0;
                            bottom = top + v.getHeight();
                        }

                        if (right > maxR) {
                            right = maxR;
                            left = right - v.getWidth();
                        }

                        if (bottom > maxB) {
                            bottom = maxB;
                            top = bottom - v.getHeight();
                        }

                        v.layout(left, top, right, bottom);

                        lastX = (int) event.getRawX();

                        lastY = (int) event.getRawY();

                        // Handles are placed again for the new bounds, as in setRecSelect.
                        fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
                        fl_dot1.layout(right - left - fl_dot1.getWidth(), 0, right - left, fl_dot1.getHeight());
                        fl_dot2.layout(0, bottom - top - fl_dot2.getHeight(), fl_dot2.getWidth(), bottom - top);
                        fl_dot3.layout(right - left - fl_dot3.getWidth(), bottom - top - fl_dot3.getHeight(), right - left, bottom - top);
                        v.postInvalidate();
                    }
                    // Any touch on the rectangle or a handle selects custom. Right after a preset,
                    // the listener re-places the rectangle at that preset's bounds about 5 ms
                    // later; once oldwhich is 0, no placement is added.
                    radioGroup1.check(R.id.radio_btn_1);
                    break;
            }
            // Returning true consumes every event, so the touched view keeps receiving the rest of
            // the gesture.
            return true;
        }
    };
}
