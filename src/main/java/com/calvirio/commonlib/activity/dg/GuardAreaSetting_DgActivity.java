/*
 * Lets the user choose a camera's motion detection zone over the camera's snapshot and sends the
 * zone back to the device. onCreate finds the camera, builds the screen and requests the alarm
 * configuration. Replies from the camera arrive through receiveIOCtrlData and go to the handler on
 * the main thread, which either checks one of two preset radio choices or draws the stored
 * rectangle. Dragging the rectangle or its four corner dots checks the custom choice, and setConf
 * converts the rectangle back to device coordinates and saves it. The cur* fields are shared
 * scratch values used by both the touch listener and setRecSelect.
 */
package com.calvirio.commonlib.activity.dg;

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
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class GuardAreaSetting_DgActivity extends BaseDgAlarmActivity implements IIOTCListener {

    private String dev_uid;
    private ImageView  image_guard_area_bg;

    private static final String TAG = "GuardArea";
    private static final int SENSITIVITY_SET = 0XA1;

    RelativeLayout rl_container,rl_rec;
    /**
     * Rectangle edges in view pixels relative to rl_container. Both setRecSelect and the touch
     * listener overwrite them before each layout, so they hold only the last computed position.
     */
    int curLeft,curRight,curTop,curBottom;
    FrameLayout fl_dot0,fl_dot1,fl_dot2,fl_dot3;
    /**
     * Last configuration read from the camera. It stays null until one arrives, and setConf needs
     * it because it edits zone 0 in place and sends the whole object back.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model;
    private RadioGroup radioGroup1;
    /**
     * Index of the last radio choice: 0 custom, 1 inset preset, 2 full frame. Its initial value is
     * 0.
     */
    int oldwhich;//旧的状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_area);
        Bundle bundle = this.getIntent().getExtras();
        dev_uid = bundle.getString("camera_uid");

        // onCreate closes the screen unless a camera in cameraList matches the UID, ignoring case.
        // initView and listener registration both use this.camera.
        for(IMyCamera camera : TwsDataValue.cameraList()){
            if(camera.getUid().equalsIgnoreCase(dev_uid)){
                this.camera = camera;
                break;
            }
        }
        if(camera==null){
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.title_camera_setting_alarm_area));
        initView();
        this.camera.registerIOTCListener(this);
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
        // The rectangle and the four dots share one listener, which tells a dot from the rectangle
        // by checking whether the view is a FrameLayout.
        rl_rec.setOnTouchListener(shopCarSettleTouch);
        fl_dot0.setOnTouchListener(shopCarSettleTouch);
        fl_dot1.setOnTouchListener(shopCarSettleTouch);
        fl_dot2.setOnTouchListener(shopCarSettleTouch);
        fl_dot3.setOnTouchListener(shopCarSettleTouch);
        rl_container = (RelativeLayout) findViewById(R.id.rl_container);
        Bitmap snapshot = camera.getSnapshot();
        image_guard_area_bg = (ImageView) findViewById(R.id.image_guard_area_bg);
        image_guard_area_bg.setBackgroundColor(getResources().getColor(R.color.gray));
        image_guard_area_bg.setImageBitmap(snapshot);

        // The preview keeps the video's proportions at full screen width; for example, a 1080 px
        // screen and a ratio of 4:3 give a height of 810 px.
        rl_container.getLayoutParams().height = (int) (TwsTools.getScreenWidth(GuardAreaSetting_DgActivity.this) / camera.getVideoRatio(GuardAreaSetting_DgActivity.this));
        ((RadioButton)findViewById(R.id.radio_btn_1)).setText(getResources().getStringArray(R.array.guard_area_type)[0]);
        ((RadioButton)findViewById(R.id.radio_btn_2)).setText(getResources().getStringArray(R.array.guard_area_type)[1]);
        ((RadioButton)findViewById(R.id.radio_btn_3)).setText(getResources().getStringArray(R.array.guard_area_type)[2]);
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConf(null);
            }
        });

        radioGroup1 = (RadioGroup) findViewById(R.id.radio_group_1);
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking custom redraws the preset that was checked before, so a custom zone
                // starts from that shape; coming from custom itself leaves the rectangle as it is.
                if (checkedId == R.id.radio_btn_1) {
                    if(oldwhich == 2){
                        setRecSelect(0,0,705,577);
                    }else if(oldwhich == 1){
                        // 117.5 truncates to 117 and 96.166667 to 96, so the inset preset covers
                        // (117,96) to (588,481) in the 704x576 device space.
                        int x = (int) 117.5F;
                        int y = (int) (96.166667F);
                        setRecSelect(x,y,705-x, 577-y);
                    }
                    oldwhich = 0;
                } else if (checkedId == R.id.radio_btn_2) {
                    int x = (int) 117.5F;
                    int y = (int) (96.166667F);
                    setRecSelect(x,y,705-x, 577-y);
                    oldwhich = 1;
                } else if (checkedId == R.id.radio_btn_3) {
                    setRecSelect(0,0,705,577);
                    oldwhich = 2;
                }
            }
        });
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread, where the views
     * can be changed. msg.what is the IO control type set by receiveIOCtrlData.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");

            switch (msg.what) {
                case 24647:
                    // motion detect zone configuration received
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(data);
                    if(model !=null){
                        if(model.getZone()!=null &&model.getZone()!=null ){
                            // Zone 0 is stored as origin plus lengths. Right and bottom are
                            // derived here so that they can be compared with the 704x576 frame.
                            int left = model.getZone()[0].getX();
                            int top = model.getZone()[0].getY();
                            int right = model.getZone()[0].getX()+model.getZone()[0].getXlen();
                            int bottom = model.getZone()[0].getY()+model.getZone()[0].getYlen();

                            // The inset preset is stored on a 586.67x480 scale: x
                            // (int)(117.33)=117, y 96, xlen (int)(586.67-117+1)=470, ylen
                            // (int)(480-96+1)=385. These are exactly the values setConf writes for
                            // radio_btn_2, so a saved preset is recognised again.
                            int width = (int) (586.6666F-model.getZone()[0].getX()+1);
                            int height =(int) (480F-model.getZone()[0].getY()+1);
                            // Full frame is accepted with up to 3 units of slack on the far edges,
                            // so a zone ending at 702 or 706 still counts.
                            if(model.getZone()[0].getX()==0&&model.getZone()[0].getY()==0&&Math.abs(right-704)<3&&Math.abs(bottom-576)<3 ){
                                radioGroup1.check(R.id.radio_btn_3);
                            }else if(model.getZone()[0].getX()==(int)(586.666667F*0.2F) &&model.getZone()[0].getY()==(int) (480F*0.2F) &&
                                    model.getZone()[0].getXlen()==width&&model.getZone()[0].getYlen()==height){
                                radioGroup1.check(R.id.radio_btn_2);
                            }else{
                                // Any other zone is drawn as it is. Checking radio_btn_1 then
                                // leaves the rectangle in place, because oldwhich is still 0 on
                                // the first load.
                                setRecSelect(model.getZone()[0].getX(),model.getZone()[0].getY(),right,bottom);
                                radioGroup1.check(R.id.radio_btn_1);
                            }

                        }else{
                            model =null;
                        }
                    }
                    break;
                case 24645:
                    // result of saving the configuration
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    dismissLoadingProgress();
                    // A result of 0 means the camera accepted the zone, and the screen closes. Any
                    // other value keeps the screen open so the user can retry.
                    if (resp.result == 0) {
                        TwsToast.showToast(GuardAreaSetting_DgActivity.this, getString(R.string.success));
                        finish();
                    } else {
                        alert(getString(R.string.alert_setting_fail), false, null);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Takes edges in the 704x576 device space and lays out rl_rec and its dots in view pixels. The
     * work runs 5 ms later on the UI thread, and the mapping reads rl_container's size at that
     * moment, so a container that is not yet measured maps every edge to 0.
     */
    void setRecSelect(final int left,final int top,final int right,final int bottom){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        final RelativeLayout parent = (RelativeLayout) rl_rec.getParent();
                        // Example: with a container 1080 px wide, x 117 becomes 117*1080/704 =
                        // 179; with a height of 810 px, y 96 becomes 96*810/576 = 135.
                        curLeft = recAreaPos2ImgPos(left,0);
                        curTop = recAreaPos2ImgPos(top,1);
                        curRight = recAreaPos2ImgPos(right,0);
                        curBottom = recAreaPos2ImgPos(bottom,1);
                        rl_rec.layout(curLeft, curTop, curRight, curBottom);
                        parent.postInvalidate();
                        L.i("GSA","L:"+curLeft+",t:"+curTop+",r:"+curRight+",b:"+curBottom);

                        // The dots are children of rl_rec, so their positions are relative to it:
                        // dot0 at top-left, dot1 top-right, dot2 bottom-left and dot3
                        // bottom-right.
                        fl_dot0.layout(0,0, fl_dot0.getWidth(),fl_dot0.getHeight());
                        fl_dot1.layout(curRight-curLeft- fl_dot1.getWidth(),0, curRight-curLeft,fl_dot1.getHeight());
                        fl_dot2.layout(0,curBottom-curTop- fl_dot2.getHeight(),fl_dot2.getWidth(), curBottom-curTop);
                        fl_dot3.layout(curRight-curLeft- fl_dot3.getWidth(),curBottom-curTop- fl_dot3.getHeight(),curRight-curLeft, curBottom-curTop);

                        rl_rec.postInvalidate();
                    }
                });
            }
        },5);
    }

    public void goSetting(View v){
        Intent itSetting = new Intent();
        itSetting.putExtras(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * lastX and lastY hold raw screen coordinates, so dx and dy are the finger movement since the
     * last accepted layout. The same instance serves all five views.
     */
    private View.OnTouchListener shopCarSettleTouch = new View.OnTouchListener() {
        int lastX, lastY;

        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            int dx = 0,dy = 0;
            RelativeLayout parent = (RelativeLayout) v.getParent();
            // Only down and move events are handled. On down, dx and dy stay 0, so the code below
            // just re-lays the current shape and checks custom.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:
                    dx = (int) event.getRawX() - lastX;
                    dy = (int) event.getRawY() - lastY;
                    break;
                default:
                    return true;
            }
            // Dot branch: the dot's parent is rl_rec and its grandparent rl_container, whose size
            // bounds the rectangle.
            if (v instanceof FrameLayout) {
                RelativeLayout parent1 = (RelativeLayout) parent.getParent();
                int pWidth = parent1.getWidth();
                int pHeight = parent1.getHeight();
                curLeft = parent.getLeft();
                curBottom = parent.getBottom();
                curRight = parent.getRight();
                curTop = parent.getTop();
                Log.e(TAG, "onTouch1: "+curLeft+"=="+curTop+"=="+curRight+"=="+curBottom );
                // The tag picks which edges move: "0" moves left and top, "1" right and top, "2"
                // left and bottom, "3" right and bottom. Growing is applied at once, while
                // shrinking an edge is applied only if the rectangle stays larger than twice a dot
                // plus 10 px.
                if (v.getTag().equals("0")) {
                    if(dx<0){
                        curLeft = curLeft + dx;
                        curTop = curTop + dy;
                    }else{
                        // Example: with 40 px dots, the left edge moves right only while the width
                        // stays above 90 px.
                        if(curRight-(curLeft+dx)>2*fl_dot0.getWidth()+10){
                            curLeft = curLeft + dx;
                        }
                        if(curBottom-(curTop+dy)>2*fl_dot0.getHeight()+10){
                            curTop = curTop + dy;
                        }
                    }
                }else if (v.getTag().equals("1")) {
                    if(dx>0){
                        curRight = curRight + dx ;
                        if(curBottom-(curTop+dy)>2*fl_dot0.getHeight()+10){
                            curTop = curTop + dy;
                        }
                    }else{
                        curTop = curTop + dy;
                        if(curRight+dx-curLeft>2*fl_dot0.getWidth()+10){
                            curRight = curRight + dx;
                        }
                    }

                }else if (v.getTag().equals("2")) {
                    if(dx<0){
                        curLeft = curLeft + dx;
                        if(curBottom+dy-curTop>2*fl_dot0.getHeight()+10) {
                            curBottom = curBottom+dy;
                        }
                    }else{
                        curBottom = curBottom + dy;
                        if(curRight-(curLeft+dx)>2*fl_dot0.getWidth()+10) {
                            curLeft = curLeft + dx;
                        }
                    }

                }else if (v.getTag().equals("3")) {
                    if(dx>0){
                        curRight = curRight + dx;
                        curBottom = curBottom+dy;
                    }else{
                        if(curRight+dx-curLeft>2*fl_dot0.getWidth()+10) {
                            curRight = curRight + dx;
                        }
                        if(curBottom+dy-curTop>2*fl_dot0.getHeight()+10) {
                            curBottom = curBottom+dy;
                            Log.e(TAG, "onTouch2: "+curLeft+"=="+curTop+"=="+curRight+"=="+curBottom );
                        }
                    }
                }
                // When an edge crosses the container, it is pinned there and the opposite edge is
                // set from the rectangle's current size, so a resize that hits a border becomes a
                // move that keeps the old size.
                if (curLeft < 0) {
                    curLeft = 0;
                    curRight = curLeft + parent.getWidth();
                }
                if (curTop < 0) {
                    curTop = 0;
                    curBottom = curTop + parent.getHeight();
                }
                if (curRight > pWidth) {
                    curRight = pWidth;
                    curLeft = curRight - parent.getWidth();
                }
                if (curBottom > pHeight) {
                    curBottom = pHeight;
                    curTop = curBottom - parent.getHeight();
                }
                Log.e(TAG, "onTouch3: "+curLeft+"=="+curTop+"=="+curRight+"=="+curBottom );

                // Both sides are checked against the dot width plus margin. If the check fails,
                // nothing is laid out and lastX and lastY are not updated, so the next move
                // measures dx from the older point.
                if((curBottom-curTop)>2*fl_dot0.getWidth()+10&&(curRight-curLeft)>2*fl_dot0.getWidth()+10){
                    parent.layout(curLeft, curTop, curRight, curBottom);

                    fl_dot0.layout(0,0, fl_dot0.getWidth(),fl_dot0.getHeight());
                    fl_dot1.layout(curRight-curLeft- fl_dot1.getWidth(),0, curRight-curLeft,fl_dot1.getHeight());
                    fl_dot2.layout(0,curBottom-curTop- fl_dot2.getHeight(),fl_dot2.getWidth(), curBottom-curTop);
                    fl_dot3.layout(curRight-curLeft- fl_dot3.getWidth(),curBottom-curTop- fl_dot3.getHeight(),curRight-curLeft, curBottom-curTop);

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    parent.postInvalidate();
                }


            } else {
                // Body drag: the rectangle moves by the delta without changing size, and is
                // clamped inside rl_container by pinning the crossing edge.
                int pWidth = parent.getWidth();
                int pHeight = parent.getHeight();
                curLeft = v.getLeft() +dx;
                curBottom = v.getBottom()+dy;
                curRight = v.getRight()+dx;
                curTop = v.getTop()+dy;

                if (curLeft < 0) {
                    curLeft = 0;
                    curRight = curLeft + v.getWidth();
                }
                if (curTop < 0) {
                    curTop = 0;
                    curBottom = curTop + v.getHeight();
                }
                if (curRight > pWidth) {
                    curRight = pWidth;
                    curLeft = curRight - v.getWidth();
                }
                if (curBottom > pHeight) {
                    curBottom = pHeight;
                    curTop = curBottom - v.getHeight();
                }
                v.layout(curLeft, curTop, curRight, curBottom);
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                fl_dot0.layout(0,0, fl_dot0.getWidth(),fl_dot0.getHeight());
                fl_dot1.layout(curRight-curLeft- fl_dot1.getWidth(),0, curRight-curLeft,fl_dot1.getHeight());
                fl_dot2.layout(0,curBottom-curTop- fl_dot2.getHeight(),fl_dot2.getWidth(), curBottom-curTop);
                fl_dot3.layout(curRight-curLeft- fl_dot3.getWidth(),curBottom-curTop- fl_dot3.getHeight(),curRight-curLeft, curBottom-curTop);
                v.postInvalidate();
            }
            // Any handled touch marks the zone as custom. If a preset was checked, the change
            // listener first redraws that preset's rectangle.
            radioGroup1.check(R.id.radio_btn_1);
            return true;
        }
    };
    // forwards IO control data to the UI handler
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Only "data" is read by the handler; the channel is carried along but not used there.
        Bundle loBundle = new Bundle();
        loBundle.putInt("sessionChannel",avChannel);
        loBundle.putByteArray("data",data);
        Message loMsg = new Message();
        loMsg.what = avIOCtrlMsgType;
        loMsg.setData(loBundle);
        handler.sendMessage(loMsg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // camera is still null when onCreate finished early because no camera matched, so no
        // listener was registered.
        if(camera!=null){
            camera.unregisterIOTCListener(this);
        }
    }

    /**
     * setConf also calls this when no configuration has arrived yet, so pressing continue before a
     * reply only repeats the request.
     */
    void getConf(){
        getAlarmConfig();
    }

    /**
     * Maps a 704x576 device coordinate to container pixels. horOrVer 0 selects the horizontal
     * axis; any other value selects the vertical one. Integer division truncates.
     */
    private int recAreaPos2ImgPos(int realLength,int horOrVer){
        if(horOrVer==0){
            return (realLength * rl_container.getWidth()/704);
        }
        return (realLength * rl_container.getHeight()/576);
    }
    /**
     * Inverse of recAreaPos2ImgPos. Both truncate, so a round trip can drift by one unit: 117
     * becomes 179 px, and 179*704/1080 gives back 116.
     */
    private int imgPos2RecAreaPos(int imgPos,int horOrVer){
        if(horOrVer==0){
            return (imgPos * 704/rl_container.getWidth());
        }
        return (imgPos * 576/rl_container.getHeight());
    }

    public void setConf(View v){

        // Without a received configuration there is nothing to edit, so the request is sent again
        // instead of saving.
        if(model==null){
            getConf();
            return;
        }
        // The inset preset writes fixed values on the 586.67x480 scale (117, 96, 470, 385) that
        // the handler's preset check recognises. The full frame and custom choices both take the
        // drawn rectangle.
        if(radioGroup1.getCheckedRadioButtonId() == R.id.radio_btn_2){
            model.getZone()[0].setX((int) (586.666667F * 0.2F));
            model.getZone()[0].setY((int)( 480F * 0.2F));
            model.getZone()[0].setXlen((int) (586.666667F - (586.666667F * 0.2F)+1));
            model.getZone()[0].setYlen((int) (480 - (480 * 0.2F)+1));
        }else{
            // Converts rl_rec's current view edges to device coordinates. The lengths are the
            // converted far edge minus the stored origin, so they are in device units too.
            model.getZone()[0].setX(imgPos2RecAreaPos(rl_rec.getLeft(),0));
            model.getZone()[0].setY(imgPos2RecAreaPos(rl_rec.getTop(),1));
            model.getZone()[0].setXlen(imgPos2RecAreaPos(rl_rec.getRight(),0)-model.getZone()[0].getX());
            model.getZone()[0].setYlen(imgPos2RecAreaPos(rl_rec.getBottom(),1)-model.getZone()[0].getY());
        }
        setAlarmConfig(model);

    }

    /**
     * The remaining IIOTCListener callbacks are empty; this screen reacts only to IO control data.
     */
    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera iMyCamera, int i, byte[] bytes, int i1, byte[] bytes1, int i2) {

    }

    @Override
    public void initSendAudio(IMyCamera iMyCamera, boolean b) {

    }

    @Override
    public void receiveRecordingData(IMyCamera iMyCamera, int i, int i1, String s) {

    }

    @Override
    public void receiveRGBData(IMyCamera iMyCamera, int i, byte[] bytes, int i1, int i2) {

    }
}
