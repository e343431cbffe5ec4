/*
 * Turns touch gestures on a fisheye live view into commands for a HiGLMonitor. Scrolls send
 * gesture codes at once, flings start a ThreadGesture that sends them over time, and double taps
 * pick a zoom position. Each public handler first re-reads the display size and skips wall-mounted
 * cameras. It then uses the camera's view model, its install mode and the window orientation to
 * find the pane, half or quadrant that was touched. Scroll handling keeps the previous point and a
 * direction counter in fields between calls, and double taps keep the zoom flag and chosen
 * position in the OnDoubleTapViewHandler, which must be set before scrolling a fisheye camera.
 */
package com.calvirio.commonlib.util;

import android.app.Activity;
import android.view.MotionEvent;

import com.hichip.base.HiThread;
import com.hichip.control.HiGLMonitor;
import com.calvirio.commonlib.activity.hichip.Fish_LiveView_HichipActivity;
import com.calvirio.commonlib.bean.HichipCamera;

/**
 * Each instance serves one monitor and one camera. screen_width and screen_height are refreshed at
 * the start of every public gesture method, and the private helpers read whatever those fields and
 * centerPointX/centerPointY held from the latest call, so the helpers only give sensible results
 * when reached through onScroll, onFling or onDoubleTap.
 */
public class FishEyeHiGLMonitorHelper {

    private HiGLMonitor monitor;
    /**
     * Centre of the area being touched, written by the public handlers before each quadrant test;
     * handlerFrameMode1 and handlerFrameMode2 read these to compare horizontal and vertical
     * offsets, so they depend on the values set by the onDoubleTap call that invoked them.
     */
    private int centerPointX,centerPointY;
    /**
     * Inner radius for double-tap position picking, set to screen_width / 2 / 3 with integer
     * division, so a 1080-pixel width gives 180. Because the field is static, the last value
     * written by any instance is shared by all instances.
     */
    public static int centerPoint;
    /**
     * Source of every camera flag the handlers branch on; onScroll and onDoubleTap call it
     * directly after their first checks, so it has to be non-null for them.
     */
    private HichipCamera mCamera = null;
    private Activity context;
    /**
     * Reference point for the scroll slope: each scroll measures the slope from here to the
     * current point, and this point moves to the current point only when a scroll is acted on or
     * onScroll reaches its end, so a held-back event lengthens the span of the next measurement.
     */
    private float down_x = 0;
    private float down_y = 0;
    private float move_X = 0;
    private float move_Y = 0;
    /**
     * mNO counts consecutive scroll events in the same direction class, and mScrollOri holds that
     * class (1 to 8 in handMyScro); when the class changes the count restarts, so the first event
     * in any new direction returns false without sending anything and only the second and later
     * ones act.
     */
    private int mNO =0;
    private int mScrollOri =0;
    /**
     * Receives the cruise and view-model notices and stores the zoom flag and zoom position for
     * double taps; it stays null until setOnDoubleTapViewHandler is called.
     */
    private OnDoubleTapViewHandler onDoubleTapViewHandler;

    /**
     * Fling animation thread used by startRotate with num 1 and by startRotateMode4; each start
     * stops the thread held here and replaces it with a new one.
     */
    public ThreadGesture mthreadGesture = null;
    // 封装成一个线程2
    public ThreadGesture mthreadGesture_2 = null;
    /**
     * Display size in raw pixels, taken from the window manager's default display at the start of
     * each public gesture method; the portrait code treats the video as a square of side
     * screen_width starting liveviewTop pixels from the top.
     */
    public int screen_width, screen_height;

    /**
     * Stores the collaborators only; the double-tap handler must be supplied later through
     * setOnDoubleTapViewHandler.
     */
    public FishEyeHiGLMonitorHelper(HiGLMonitor monitor,Activity context, HichipCamera mCamera) {
        this.monitor = monitor;
        this.mCamera = mCamera;
        this.context = context;
    }

    /**
     * Handles one scroll step and returns true except when handMyScro declines the event.
     * Orientation 2 works on the whole screen, orientation 1 works on a square view of side
     * screen_width below liveviewTop, and any other value sends nothing. width and height describe
     * the video area and are passed only to the pane helpers for view models 4 and 3.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY, int mWindowOrientation, int width, int height, int liveviewTop) {
        if (mCamera != null) {
            if (mCamera.isWallMounted()) {
                return true;
            }
        }
        screen_width = context.getWindowManager()
                .getDefaultDisplay().getWidth();
        screen_height = context.getWindowManager()
                .getDefaultDisplay().getHeight();
        // Any scroll on a fisheye camera first turns cruise off on both the camera and the monitor
        // and then tells the handler, which must already be set because it is called without a
        // null check.
        if (mCamera.isFishEye()) {// 判断是否鱼眼
            mCamera.setCruise(false);
            monitor.SetCruise(false);
            onDoubleTapViewHandler.onCruiseDoubleTap();
            if (mWindowOrientation == 2) {
                if (mCamera.isFishEye()) {// 判断是否鱼眼
                    // Four-pane layout: a horizontal move under 5 pixels is ignored. Otherwise the
                    // pane is chosen from e1, the point where the gesture began, so a scroll that
                    // crosses into another pane keeps turning the pane it started in.
                    if (mCamera.getViewModel() == 4) {// 判断是否为四画面
                        if (Math.abs(distanceX) < 5) {
                            return true;
                        }
                        handlerFrameMode_4(distanceX, e1.getRawX(), e1.getRawY(),
                                mWindowOrientation,width,height,liveviewTop);
                        return true;
                    } else  if(mCamera.getViewModel()==3&&(mCamera.getInstallMode()==0)){
                        handerFrameMode_3(e1,e2,distanceX,mWindowOrientation,width,height,liveviewTop);
                    }else if (mCamera.getViewModel() == 1||mCamera.getViewModel() == 2
                            || mCamera.getViewModel() == 5||mCamera.getInstallMode() == 0||mCamera.getInstallMode() == 1){
                        // This branch is taken for view models 1, 2 and 5, and for any other view
                        // model when the install mode is 0 or 1 and the earlier branches did not
                        // match. Division is done in float before the ceiling: distanceX -23 gives
                        // ceil(2.3) = 3, so setGesture(3, 3) sends gesture 3 six times, and a
                        // distanceX of 0 sends nothing. This path returns without moving down_x
                        // and down_y.
                        if (mCamera.getViewModel() == 2|| mCamera.getViewModel() == 5) {
                            int no = (int) Math.ceil(Math.abs(distanceX) / 10);
                            if (distanceX < 0) {
								setGesture(3, no);
                            }
                            if (distanceX > 0) {
                                setGesture(2,no);
                            }
                            return true;
                        }
                        move_X = e2.getRawX();
                        move_Y = e2.getRawY();
                        // Slope of the move from the last recorded point. When move_X equals
                        // down_x the float division yields an infinity, which handMyScro treats as
                        // a vertical move. For 0/0 it yields NaN, which fails every comparison and
                        // lands in handMyScro's horizontal class 3 or 6 when distanceX is nonzero.
                        float sum = (move_Y - down_y) / (move_X - down_x);
                        MotionEvent e3 = e2;
                        float x = e3.getRawX();
                        float y = e3.getRawY();
                        centerPointX = screen_width / 2;

                        centerPointY = screen_height / 2;
                        //左上角
                        float y_LeftTop = (float) Math.abs(x - centerPointX);
                        float x_LeftTop = (float) Math.abs(y - centerPointY);
                        // Despite the names, y_LeftTop is the horizontal distance from the centre
                        // and x_LeftTop is the vertical one. Each quadrant block sets its y_ flag
                        // when the vertical distance is larger and its x_ flag when the horizontal
                        // one is; a tie sets neither.
                        boolean y_RightTop_leftTop = false;
                        boolean x_RightTop_leftTop = false;
                        // Only one quadrant block can match. A point exactly on either centre line
                        // matches none, which leaves every flag false and sends handMyScro's
                        // corner tests to their else branches.
                        if (x < ( screen_width/ 2) && y < (screen_height/ 2)) {
                            if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                                y_RightTop_leftTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop_leftTop = true;
                            }
                        }

                        //右上角
                        boolean y_RightTop = false;
                        boolean x_RightTop = false;
                        if (x > ( screen_width/ 2) && y < (screen_height/ 2)) {
                            if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                                y_RightTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop = true;
                            }
                        }

                        //左下角
                        boolean y_LeftBottom = false;
                        boolean x_LeftBottom = false;
                        if (x < ( screen_width/ 2) && y > (screen_height/ 2)) {
                            if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                                y_LeftBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_LeftBottom = true;
                            }
                        }

                        //右下角
                        boolean y_RightBottom = false;
                        boolean x_RightBottom = false;
                        if (x > ( screen_width/ 2) && y > (screen_height/ 2)) {
                            if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                                y_RightBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightBottom = true;
                            }
                        }

                        // no starts one higher than in the view model 2/5 path: distanceX 14 gives
                        // ceil(1.4) + 1 = 3. The top-left flags are handed over crosswise, so
                        // handMyScro's y_LeftTop parameter receives x_RightTop_leftTop and its
                        // x_LeftTop parameter receives y_RightTop_leftTop. Passing liveviewTop 0
                        // and screen_height makes its half tests use the whole screen.
                        return handMyScro(e2, distanceX, distanceY, sum, y_RightTop, x_RightTop, x_RightBottom, y_RightBottom,
                                y_LeftBottom, x_LeftBottom, x_RightTop_leftTop, y_RightTop_leftTop,
                                (int) Math.ceil(Math.abs(distanceX) / 10) + 1, 0,screen_height);
                    }
                }
            } else if (mWindowOrientation == 1) {
                // Portrait four-pane handling needs install mode 0, and unlike landscape it does
                // not return, so down_x and down_y are updated at the end of onScroll.
                if (mCamera.getViewModel() == 4&&mCamera.getInstallMode()==0) {
                    if (Math.abs(distanceX) < 5) {
                        return true;
                    }
                    handlerFrameMode_4(distanceX, e1.getRawX(), e1.getRawY(),
                            mWindowOrientation,width,height,liveviewTop);
                }
                else  if( mCamera.getViewModel()==3&&(mCamera.getInstallMode()==0)){
                    handerFrameMode_3(e1,e2,distanceX,mWindowOrientation,width,height,liveviewTop);
                } else if (mCamera.getViewModel() == 1
                        || mCamera.getViewModel() == 2
                        || mCamera.getViewModel() == 5||mCamera.getInstallMode() == 0||mCamera.getInstallMode() == 1) {
                    if (mCamera.getViewModel() == 2|| mCamera.getViewModel() == 5) {
                        int no = (int) Math.ceil(Math.abs(distanceX) / 10);
                        if (distanceX < 0) {
						   setGesture(3, no);
                        }
                        if (distanceX > 0) {
                            setGesture(2,no);
                        }
                        return true;
                    }
                    move_X = e2.getRawX();
                    move_Y = e2.getRawY();
                    float sum = (move_Y - down_y) / (move_X - down_x);
                    MotionEvent e3 = e2;
                    float x = e3.getRawX();
                    float y = e3.getRawY();
                    // The portrait video is treated as a square of side screen_width whose top is
                    // at liveviewTop: with width 1080 and liveviewTop 200 the centre is (540, 740)
                    // and the square spans y 200 to 1280.
                    float totalheight=screen_width;
                    centerPointX = screen_width / 2;
                    centerPointY = screen_width / 2 + liveviewTop;
                    //左上角
                    float y_LeftTop = (float) Math.abs(x - centerPointX);
                    float x_LeftTop = (float) Math.abs(y - centerPointY);
                    boolean y_RightTop_leftTop = false;
                    boolean x_RightTop_leftTop = false;
                    // Quadrants here are bounded by the square, so a touch above or below it sets
                    // no flag; only the right-top test also caps x at screen_width.
                    if (x < (screen_width / 2) && ( y > liveviewTop&&y<liveviewTop+totalheight/2)) {
                        if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                            y_RightTop_leftTop = true;
                        } else if (y_LeftTop > x_LeftTop) {
                            x_RightTop_leftTop = true;
                        }
                    }
                    //右上角
                    boolean y_RightTop = false;
                    boolean x_RightTop = false;
                    if (x > (screen_width/ 2)&&x<screen_width&&(y < (totalheight/ 2)+liveviewTop&&y > liveviewTop)) {
                        if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                            y_RightTop = true;
                        } else if (y_LeftTop > x_LeftTop) {
                            x_RightTop = true;
                        }
                    }

                  //左下角
                    boolean y_LeftBottom = false;
                    boolean x_LeftBottom = false;
                    if (x < (screen_width/2)&&(y > (totalheight/2)+liveviewTop&&y <(totalheight)+liveviewTop)) {
                        if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                            y_LeftBottom = true;
                        } else if (y_LeftTop > x_LeftTop) {
                            x_LeftBottom = true;
                        }
                    }

                    //右下角
                    boolean y_RightBottom = false;
                    boolean x_RightBottom = false;
                    if (x > (screen_width/ 2)&&(y > (totalheight/2)+liveviewTop&&y <(totalheight)+liveviewTop)) {
                        if (x_LeftTop > y_LeftTop) {// 判断在哪个轴上
                            y_RightBottom = true;
                        } else if (y_LeftTop > x_LeftTop) {
                            x_RightBottom = true;
                        }
                    }
                    // Passes liveviewTop and screen_width as the vertical origin and height, so
                    // handMyScro's upper and lower halves follow the square. The top-left flags
                    // are passed crosswise as in the landscape call.
                    return handMyScro(e2, distanceX, distanceY, sum, y_RightTop, x_RightTop, x_RightBottom, y_RightBottom,
                            y_LeftBottom, x_LeftBottom, x_RightTop_leftTop, y_RightTop_leftTop,
                            (int) Math.ceil(Math.abs(distanceX) / 10) + 1, liveviewTop,screen_width);

                }
            }
        }
        // Reached by non-fisheye cameras, unmatched orientations, the view model 3 path and the
        // portrait view model 4 path. It makes move_X and move_Y the next slope reference, and
        // these may still hold values from an earlier scroll.
        down_x = move_X;
        down_y = move_Y;
        return true;
    }

    /**
     * Finds the pane of a four-pane layout under the start point and turns it with gesture 2 for a
     * positive distanceX or 3 otherwise. The pane index goes in as the second SetGesture argument:
     * 2 for left-top, 0 for right-top, 3 for left-bottom and 1 for right-bottom. The loop sends
     * the chosen call twice per scroll event. A point exactly on a dividing line, or outside the
     * portrait bounds, turns nothing.
     */
    private void handlerFrameMode_4(float distanceX, float x, float y,
                                    int mWindowOrientation,int width,int height,int liveviewTop) {
        boolean IsLeftTop = false, IsRightTop = false, IsLeftBottom = false, IsRightBottom = false;
        // Horizontal margin of a video of the given width centred on the screen: screen_width 1080
        // and width 960 give 60, so the vertical divider sits at 960 / 2 + 60 = 540.
        int with=(screen_width-width)/2;

        float tatolheight=height;

        // Portrait panes lie between liveviewTop and liveviewTop + height; landscape panes split
        // at height / 2 with no top offset.
        if(mWindowOrientation==1) {
             if (x < width / 2+with && (y > liveviewTop&&y < liveviewTop+(tatolheight / 2))) {
                 IsLeftTop = true;
             } else if (x > width / 2+with && x < with+width&& (y < (tatolheight / 2)+liveviewTop&&y>liveviewTop)) {
                 IsRightTop = true;
             } else if (x < width / 2+with && (y > (tatolheight / 2)+liveviewTop&&y < tatolheight+liveviewTop)) {
                 IsLeftBottom = true;
            } else if (x > width / 2+with && (y > (tatolheight / 2)+liveviewTop&&y < tatolheight+liveviewTop)) {
                 IsRightBottom = true;
             }
         }else{
            if (x < (width / 2 + with) && y < (height / 2)) {
                IsLeftTop = true;
            } else if (x > (width / 2 + with) && y < (height / 2)) {
                IsRightTop = true;
            } else if (x < (width / 2 + with) && y > (height / 2)) {
                IsLeftBottom = true;

            } else if (x > (width / 2 + with) && y > (height / 2)){
                IsRightBottom = true;
            }
        }
        if (IsLeftTop) {
            // 左上
            for (int i = 0; i <= 1; i++) {

                if (distanceX > 0) {

                    monitor.SetGesture(2, 2);
                } else {
                    monitor.SetGesture(3, 2);
                }
            }
        } else if (IsRightTop) {
            for (int i = 0; i <= 1; i++) {
                if (distanceX > 0) {
                    monitor.SetGesture(2, 0);
                } else {
                    monitor.SetGesture(3, 0);
                }
            }
        } else if (IsLeftBottom) {
            for (int i = 0; i <= 1; i++) {
                if (distanceX > 0) {
                    monitor.SetGesture(2, 3);
                } else {
                    monitor.SetGesture(3, 3);
                }
            }
        } else if (IsRightBottom) {
            for (int i = 0; i <= 1; i++) {
                if (distanceX > 0) {
                    monitor.SetGesture(2, 1);
                } else {
                    monitor.SetGesture(3, 1);
                }
            }
        }
    }

    // 第三种画面下的上下两部分滑动
    private  void handerFrameMode_3(MotionEvent e1, MotionEvent e2, float distanceX, int mWindowOrientation,int width,int height,int liveviewTop) {
        boolean isTop = false, IsBottom = false;
        float x_minus_value = e1.getRawY();
       if(mWindowOrientation!=1) {
           if (x_minus_value < screen_height / 2) {
               isTop = true;
           } else if (x_minus_value > screen_height / 2 && x_minus_value < screen_height) {
               IsBottom = true;
           }
       }else{

           if(x_minus_value > liveviewTop&&x_minus_value< (screen_width/2) +liveviewTop){
               isTop=true;
           }else if(x_minus_value > (screen_width/2)+liveviewTop&&x_minus_value< screen_width+liveviewTop){
               IsBottom=true;
           }
       }
        move_X = e2.getRawX();
        move_Y = e2.getRawY();
        float sum = (move_Y - down_y) / (move_X - down_x);
        if (isTop) {
            if (distanceX < 0 && Math.abs(sum) < 1.0) {
               monitor.SetGesture(3, 0);
               monitor.SetGesture(3, 0);
            } else if (distanceX > 0 && Math.abs(sum) < 1.0) {
               monitor.SetGesture(2, 0);
                monitor.SetGesture(2, 0);
            }
            return;
        }

        if (IsBottom) {
            if (distanceX < 0 && Math.abs(sum) < 1.0) {
               monitor.SetGesture(3, 1);
              monitor.SetGesture(3, 1);
            } else if (distanceX > 0 && Math.abs(sum) < 1.0) {
               monitor.SetGesture(2, 1);
              monitor.SetGesture(2, 1);
            }
        }

    }


    /**
     * Sends operation through the single-argument SetGesture 2 × no times, so no 3 gives six
     * calls. A no of 0 or below sends nothing, which is what the halved counts give when no is 1.
     */
    private void setGesture(int operation,int no){
        for (int i = 0; i < no; i++) {

                monitor.SetGesture(operation);
                monitor.SetGesture(operation);

        }
    }
    /**
     * Maps one scroll step to gesture codes. The sign of distanceX and the slope sum pick a class.
     * For a negative distanceX, class 1 is a slope between 0.3 and 3, class 2 a slope between -3
     * and -0.33, and class 3 any other slope within ±3, NaN included. Classes 4 to 6 mirror these
     * for a positive distanceX, with 0.33 as the lower bound. Steeper slopes, or a distanceX of 0,
     * go to vertical classes 7 and 8, which are driven by distanceY. Every class that acts moves
     * down_x and down_y to the current point.
     */
    private boolean handMyScro(MotionEvent e2, float distanceX,
                               float distanceY, float sum, boolean y_RightTop, boolean x_RightTop,
                               boolean x_RightBottom, boolean y_RightBottom, boolean y_LeftBottom,
                               boolean x_LeftBottom, boolean y_LeftTop, boolean x_LeftTop,int no,float liveviewTop,int totalHeight) {
        if (distanceX < 0) {
            if (sum < 3 && sum > 0.3) {
                // A change of class restarts mNO, so ++mNO gives 1 and the step returns false.
                // down_x stays where it was, so the next step's slope is measured from the older
                // point.
                if (mScrollOri != 1) {
                    mNO = 0;
                    mScrollOri = 1;
                }
                if (++mNO < 2) {
                    return false;
                }
                // When GetFishLager() is 0, the corner flags pick the code: any of the four listed
                // flags gives 3, and everything else, including no flags at all, gives 2.
                // Otherwise gesture 7 is sent three times, followed by 3 and then 1 for install
                // mode 1 or a wall-mounted camera.
                if (monitor.GetFishLager() == 0) {
                    if (y_RightTop || x_RightTop||x_LeftTop||x_RightBottom) {// 判断四个角

                        setGesture(3, no);

                    } else  {

                        setGesture(2, no);

                    }
                } else {
                    monitor.SetGesture(7);
                    monitor.SetGesture(7);
                    monitor.SetGesture(7);
               
                    if(mCamera.getInstallMode()==1||mCamera.isWallMounted())
                    {
                        monitor.SetGesture(3);
                        monitor.SetGesture(1);
                    } 
                }
                down_x = move_X;
                down_y = move_Y;
                return true;

            } else if (sum > -3 && sum < -0.33) {
                // Class 2 uses the same hold-back rule. Here the flags y_RightTop, x_LeftTop,
                // y_LeftTop and x_LeftBottom choose 3 over 2. When GetFishLager() is not 0,
                // gesture 6 is sent three times, followed by 3 and 0 for install mode 1 or a wall
                // mount.
                if (mScrollOri != 2) {
                    mNO = 0;
                    mScrollOri = 2;
                }
                if (++mNO < 2) {
                    return false;
                }
                if (monitor.GetFishLager() == 0) {
                    if (y_RightTop || x_LeftTop || y_LeftTop || x_LeftBottom) {// 判断四个角

                        setGesture(3, no);

                    } else  {

                        setGesture(2, no);

                    }
                } else {
                    monitor.SetGesture(6);
                    monitor.SetGesture(6);
                    monitor.SetGesture(6);
                    if(mCamera.getInstallMode()==1||mCamera.isWallMounted())
                    {
                        monitor.SetGesture(3);
                        monitor.SetGesture(0);

                    }
                }
                down_x = move_X;
                down_y = move_Y;
                return true;

            } else if (!(sum > 3) && !(sum < -3)) {
                if (mScrollOri != 3) {
                    mNO = 0;
                    mScrollOri = 3;
                }
                if (++mNO < 2) {
                    return false;
                }
                // Class 3 depends on where the current point is. In the upper half of the view
                // (liveviewTop to liveviewTop + totalHeight / 2, integer division) with install
                // mode 0, it sends 3, at full no only when GetFishLager() is 0 and at half no
                // otherwise. In the lower half it sends 2 at full no when GetFishLager() is 0,
                // else 3 at half. Anywhere else, or with another install mode, it sends 3 at half.
                // With no 3 the half is 1, which gives two calls.
                if (e2.getRawY() > liveviewTop&& e2.getRawY() < liveviewTop+(totalHeight/2)&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        setGesture(3,no);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {

                        setGesture(3,no/2);
                    } else {

                        setGesture(3, no/2);
                    }
                } else if (e2.getRawY() > liveviewTop+(totalHeight/2)&& e2.getRawY() < liveviewTop+totalHeight&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        setGesture(2, no);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {

                        setGesture(3, no/2);
                    } else {

                        setGesture(3, no/2);
                    }
                } else {
                    setGesture(3, no/2);
                }
                down_x = move_X;
                down_y = move_Y;
                return true;

            }
        }
        if (distanceX > 0) {
            // Class 4 mirrors class 1 for a positive distanceX: the same corner flags now give 2
            // and the rest give 3. A nonzero GetFishLager() sends 4 three times, followed by 2 and
            // 0 for install mode 1 or a wall mount.
            if (sum < 3 && sum > 0.33) {

                if (mScrollOri != 4) {
                    mNO = 0;
                    mScrollOri = 4;
                }
                if (++mNO < 2) {
                    return false;
                }
                if (monitor.GetFishLager() == 0) {
                    if (y_RightTop || x_RightTop || x_RightBottom || x_LeftTop) {// 判断四个角

                        setGesture(2, no);

                    } else{

                        setGesture(3, no);

                    }
                } else {
                    monitor.SetGesture(4);
                    monitor.SetGesture(4);
                    monitor.SetGesture(4);
                    if(mCamera.getInstallMode()==1||mCamera.isWallMounted()) {
                        monitor.SetGesture(2);
                        monitor.SetGesture(0);
                    }
                }
                down_x = move_X;
                down_y = move_Y;
                return true;
            } else if (sum > -3 && sum < -0.33) {
                // Class 5 mirrors class 2: its corner flags give 2 and the rest give 3. A nonzero
                // GetFishLager() sends 5 three times, followed by 2 and 1 for install mode 1 or a
                // wall mount.
                if (mScrollOri != 5) {
                    mNO = 0;
                    mScrollOri = 5;
                }
                if (++mNO < 2) {
                    return false;
                }
                if (monitor.GetFishLager() == 0) {
                    if (y_RightTop || x_LeftTop || y_LeftTop || x_LeftBottom) {// 判断四个角

                        setGesture(2, no);

                    } else  {

                        setGesture(3, no);

                    }
                } else {
                    monitor.SetGesture(5);

                    monitor.SetGesture(5);
                    monitor.SetGesture(5);
                    if(mCamera.getInstallMode()==1||mCamera.isWallMounted())
                    {
                        monitor.SetGesture(2);
                        monitor.SetGesture(1);
                    }

                }
                down_x = move_X;
                down_y = move_Y;
                return true;
            } else if (!(sum > 3) && !(sum < -3)) {

                if (mScrollOri != 6) {
                    mNO = 0;
                    mScrollOri = 6;
                }
                if (++mNO < 2) {
                    return false;
                }
                // Class 6 mirrors class 3 with the codes swapped: the upper half sends 2, the
                // lower half sends 3 only when GetFishLager() is 0, and every other case sends 2
                // at half no.
                if (e2.getRawY() > liveviewTop&& e2.getRawY() < liveviewTop+(totalHeight/2)&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        setGesture(2, no);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {
                        setGesture(2, no/2);
                    } else {
                        setGesture(2, no/2);
                    }
                } else if (e2.getRawY() > liveviewTop+(totalHeight/2)&& e2.getRawY() < liveviewTop+totalHeight&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        setGesture(3, no);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {

                        setGesture(2, no/2);
                    } else {

                        setGesture(2, no/2);
                    }
                } else {
                    setGesture(2, no/2);
                }

                down_x = move_X;
                down_y = move_Y;
                return true;
            }
        }
        // The vertical classes replace no with a count from distanceY: distanceY -90 gives
        // ceil(2.25) + 1 = 4. Only a slope steeper than 3 in size qualifies, so an infinite slope
        // from an unchanged x counts, while a distanceY of 0 reaches the final false.
        no = (int) Math.ceil(Math.abs(distanceY) / 40) + 1;
        if (distanceY < 0 && Math.abs(sum) > 3.0) {
            if (mScrollOri != 7) {
                mNO = 0;
                mScrollOri = 7;
            }
            if (++mNO < 2) {
                return false;
            }
            // When GetFishLager() is not 0, gesture 1 is sent at no for values 1 to 7 and at no -
            // 1 otherwise. When it is 0, the right-side flags pick 3 and any other point picks 2.
            if (monitor.GetFishLager() != 0) {
                if (monitor.GetFishLager() < 8 && monitor.GetFishLager() >= 0)
                    setGesture(1, no);
                else
                    setGesture(1, no - 1);

            }
            if (monitor.GetFishLager() == 0) {
                if (y_RightTop || x_RightTop || y_RightBottom || x_RightBottom) {// 判断四个角

                   setGesture(3, no);


                } else {

                   setGesture(2, no);


                }
            }
            down_x = move_X;
            down_y = move_Y;
            return true;
        } else if (distanceY > 0 && Math.abs(sum) > 3.0) {
            // Class 8 mirrors class 7 for a positive distanceY using gesture 0. When
            // GetFishLager() is 0, the right-side flags give 2 and the rest give 3.
            if (mScrollOri != 8) {
                mNO = 0;
                mScrollOri = 8;
            }
            if (++mNO < 2) {
                return false;
            }
            if (monitor.GetFishLager() != 0) {
                if (monitor.GetFishLager() < 8 && monitor.GetFishLager() >= 0)
                    setGesture(0, no);
                else
                    setGesture(0, no - 1);

            }
            if (monitor.GetFishLager() == 0) {
                if (y_RightTop || x_RightTop || y_RightBottom || x_RightBottom) {// 判断四个角

                  setGesture(2, no);


                } else {

                   setGesture(3, no);

                }
            }
            down_x = move_X;
            down_y = move_Y;
            return true;
        }
        // No class matched, for example a zero distanceX with a slope within ±3, so nothing is
        // sent and the reference point is left as it was.
        return false;
    }

    /**
     * Starts a timed turn after a fling. Nothing happens unless num is 0 and index is not 2; index
     * 2 returns false. A null camera returns false and a wall-mounted one returns true.
     * Orientation 2 uses the whole screen and every other orientation uses the portrait square.
     * Most paths return true whether or not a thread was started; only the quadrant paths that
     * call handMyRota pass on its result.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY, int num, int index, int mWindowOrientation,int width, int height, int liveviewTop) {
        if (mCamera == null) {
            return false;
        }
        if (mCamera != null) {
            if (mCamera.isWallMounted()) {
                return true;
            }
        }
        screen_width = context.getWindowManager()
                .getDefaultDisplay().getWidth();
        screen_height = context.getWindowManager()
                .getDefaultDisplay().getHeight();
        if (num == 0) {


            if (index == 2) {
                return false;
            }
            if (mCamera.isFishEye()) {// 判断是否鱼眼

                if (mWindowOrientation == 2) {
                    // Landscape four-pane flings need a horizontal speed of at least 1000. The
                    // distance passed is start x minus end x. The start point is given as
                    // e1.getX() and getY(), which are relative to the view, whereas the portrait
                    // call passes raw screen coordinates.
                    if (mCamera.getViewModel() == 4
                            && Math.abs(velocityX) >= 1000) {
                        handlerFrameMode_4_Rotate(e1.getRawX() - e2.getRawX(),
                                e1.getX(), e1.getY(), mWindowOrientation,width,height,liveviewTop);
                        return true;
                    }else if(mCamera.getViewModel()==3){
                        // Landscape two-band flings have no install-mode check and pick the band
                        // from e1's raw Y against half of screen_height. A horizontal speed of at
                        // least 1600 starts a fixed 100-step turn, code 3 when x_differ_value is
                        // above 0 and 2 when it is below, with band 0 or 1. There is no return, so
                        // control falls past the later view-model tests to the final true.
                        boolean isTop=false,IsBottom=false;
                        if (e1.getRawY()< screen_height / 2) {
                            isTop=true;
                        } else if (e1.getRawY() > screen_height / 2 && e1.getRawY() < screen_height) {
                            IsBottom=true;
                        }
                        float x_differ_value=e2.getRawX()-e1.getRawX();
                       if(isTop){
                           if(x_differ_value>0&&Math.abs(velocityX)>=1600){
                              startRotateMode4(3,100,0);
                           }else if(x_differ_value<0&&Math.abs(velocityX)>=1600){
                               startRotateMode4(2,100,0);
                           }
                       } else if(IsBottom){ //底部
                           if(x_differ_value>0&&Math.abs(velocityX)>=1600){
                               startRotateMode4(3,100,1);
                           }else if(x_differ_value<0&&Math.abs(velocityX)>=1600){
                               startRotateMode4(2,100,1);
                           }
                       }
                    }
                    // View models 2 and 5 scale the horizontal travel: 600 pixels gives 600 / 3 =
                    // 200, halved to 100 steps. Only speeds beyond ±5000 start a turn on thread 1,
                    // code 3 for positive and 2 for negative.
                    if (mCamera.getViewModel() == 2|| mCamera.getViewModel() == 5) {
                        int sum = (int) ((Math.abs(e2.getRawX()
                                - e1.getRawX())) / 3);
                        sum = sum / 2;
                        if (velocityX > 5000) {
                            startRotate(1, 3, sum);
                        }
                        if (velocityX < -5000) {
                            startRotate(1, 2, sum);
                        }
                        return true;
                    }
                    // View model 1 divides by 3 twice, so 900 pixels gives 100 steps. The quadrant
                    // flags below use >=, so a tie between vertical and horizontal distance sets
                    // the y_ flag, unlike the strict tests in onScroll.
                    if (mCamera.getViewModel() == 1) {
                        // sum是幅度因子x轴的速度
                        int sum = (int) ((Math.abs(e2.getRawX()
                                - e1.getRawX())) / 3);

						sum = sum / 3;

                        MotionEvent e3 = e2;
                        // x、y是边距离
                        float x = e3.getRawX();
                        float y = e3.getRawY();
                        // centerPointX、centerPointY是屏幕中点X
                        centerPointX = screen_width / 2;
                        centerPointY = screen_height / 2;
                        //左上角
                        float y_LeftTop = (float) Math.abs(x - centerPointX);
                        float x_LeftTop = (float) Math.abs(y - centerPointY);
                        boolean y_RightTop_leftTop = false;
                        boolean x_RightTop_leftTop = false;
                        if (x < screen_width / 2 && y < screen_height / 2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightTop_leftTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop_leftTop = true;
                            }
                        }

                        //右上角
                        boolean y_RightTop = false;
                        boolean x_RightTop = false;
                        if (x > screen_width / 2 && y < screen_height / 2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop = true;
                            }
                        }

                        //左下角
                        boolean y_LeftBottom = false;
                        boolean x_LeftBottom = false;
                        if (x < screen_width / 2 && y > screen_height / 2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_LeftBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_LeftBottom = true;
                            }
                        }

                        //右下角
                        boolean y_RightBottom = false;
                        boolean x_RightBottom = false;
                        if (x > screen_width / 2 && y > screen_height / 2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightBottom = true;
                            }
                        }
                        // The top-left flags are passed crosswise as in onScroll, with liveviewTop
                        // 0 and screen_height as the vertical span.
                        return handMyRota(e2, velocityX, velocityY, sum, y_RightTop,
                                x_RightTop, x_RightBottom, y_RightBottom, y_LeftBottom,
                                x_LeftBottom, x_RightTop_leftTop, y_RightTop_leftTop, 0,screen_height);
                    }

                } else {

                    // Portrait four-pane flings also need install mode 0, and they pass raw start
                    // coordinates.
                    if (mCamera.getViewModel() == 4
                            && Math.abs(velocityX) >= 1000&&(mCamera.getInstallMode() == 0)) {
                        handlerFrameMode_4_Rotate(e1.getRawX() - e2.getRawX(),
                                e1.getRawX(), e1.getRawY(), mWindowOrientation,width,height,liveviewTop);
                        return true;
                    }else if(mCamera.getViewModel()==3&&mCamera.getInstallMode() == 0){
                        // In portrait, e1's raw Y is tested against the square's halves. For an
                        // orientation other than 1 and 2, the halves come from screen_width with
                        // no top offset. This path returns true whether or not a turn started.
                        float x_minus_value = e1.getRawY();
                        boolean isTop=false,IsBottom=false;
                        if(mWindowOrientation!=1) {
                            if (x_minus_value < screen_width / 2) {
                                isTop=true;
                            } else if (x_minus_value > screen_width / 2 && x_minus_value < screen_width) {
                                IsBottom=true;
                            }
                        }else{

                            if(x_minus_value > liveviewTop&&x_minus_value< (screen_width/2) +liveviewTop){
                                isTop=true;
                            }else if(x_minus_value > (screen_width/2)+liveviewTop&&x_minus_value< screen_width+liveviewTop){
                                IsBottom=true;
                            }
                        }
                        float x_differ_value=e2.getRawX()-e1.getRawX();
                        if(isTop){
                            if(x_differ_value>0&&Math.abs(velocityX)>=1600){
                                startRotateMode4(3,100,0);
                            }else if(x_differ_value<0&&Math.abs(velocityX)>=1600){
                                startRotateMode4(2,100,0);
                            }
                        } else if(IsBottom){ //底部
                            if(x_differ_value>0&&Math.abs(velocityX)>=1600){
                                startRotateMode4(3,100,1);
                            }else if(x_differ_value<0&&Math.abs(velocityX)>=1600){
                                startRotateMode4(2,100,1);
                            }

                        }
                        return true;
                    }
                    if (mCamera.getViewModel() == 2|| mCamera.getViewModel() == 5) {
                        int sum = (int) ((Math.abs(e2.getRawX()
                                - e1.getRawX())) / 3);
                        sum = sum / 2;
                        if (velocityX > 5000) {
                            startRotate(1, 3, sum);
                        }
                        if (velocityX < -5000) {
                            startRotate(1, 2, sum);
                        }
                        return true;
                    }
                    // Taken for view model 1 or install mode 0 or 1. sum is halved only once, so
                    // 600 pixels gives 100 steps. The quadrant tests below bound y only by the
                    // square's middle, so a touch above or below the square still sets flags.
                    if (mCamera.getViewModel() == 1||mCamera.getInstallMode()==0||mCamera.getInstallMode()==1) {
                        // sum是幅度因子x轴的速度

                        int sum = (int) ((Math.abs(e2.getRawX()
                                - e1.getRawX())) / 3);
                        sum = sum / 2;
                        MotionEvent e3 = e2;
                        // x、y是边距离
                        float x = e3.getRawX();
                        float y = e3.getRawY();
                        float totalheight=screen_width;
                        // centerPointX、centerPointY是屏幕中点X
                        centerPointX = screen_width / 2;
                        centerPointY = screen_width / 2 + liveviewTop;
                        //左上角
                        float y_LeftTop = (float) Math.abs(x - centerPointX);
                        float x_LeftTop = (float) Math.abs(y - centerPointY);
                        boolean y_RightTop_leftTop = false;
                        boolean x_RightTop_leftTop = false;
                        if (x < screen_width / 2 && y < liveviewTop+totalheight/2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightTop_leftTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop_leftTop = true;
                            }
                        }

                        //右上角

                        boolean y_RightTop = false;
                        boolean x_RightTop = false;
                        if (x > screen_width / 2 && x < screen_width && y < liveviewTop+totalheight/2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightTop = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightTop = true;
                            }
                        }

                        //左下角
                        boolean y_LeftBottom = false;
                        boolean x_LeftBottom = false;
                        if (x < screen_width / 2 && y > liveviewTop+totalheight/2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_LeftBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_LeftBottom = true;
                            }
                        }

                        //右下角
                        boolean y_RightBottom = false;
                        boolean x_RightBottom = false;
                        if (x > screen_width / 2 && y > liveviewTop+totalheight/2) {
                            if (x_LeftTop >= y_LeftTop) {// 判断在哪个轴上
                                y_RightBottom = true;
                            } else if (y_LeftTop > x_LeftTop) {
                                x_RightBottom = true;
                            }
                        }

                        return handMyRota(e2, velocityX, velocityY, sum, y_RightTop,
                                x_RightTop, x_RightBottom, y_RightBottom, y_LeftBottom,
                                x_LeftBottom, x_RightTop_leftTop, y_RightTop_leftTop,liveviewTop,screen_width);
                    }
                }
            }

        }
        return true;
    }

    /**
     * Fling counterpart of handlerFrameMode_4: it picks the pane under the start point with the
     * same index mapping, but starts a single thread-1 turn instead of sending gestures directly.
     * In portrait the panes fill a square of side width starting at liveviewTop. In landscape, x
     * is split at width / 2 without the side margin and y is split at half of screen_height.
     */
    private void handlerFrameMode_4_Rotate(float distanceX, float x, float y,
                                           int mWindowOrientation,int width,int height,int liveviewTop) {
        boolean isLeftTop = false,isRightTop = false,isLeftBottom = false,isRightBottom = false;
        int with=(screen_width-width)/2;

        float tatolheight=width;
        if(mWindowOrientation==1) {
            if (x < width / 2+with && (y > liveviewTop&&y < liveviewTop+(tatolheight / 2))) {
                isLeftTop = true;
            } else if (x > width / 2+with && x < with+width&& (y < (tatolheight / 2)+liveviewTop&&y>liveviewTop)) {
                isRightTop = true;
            } else if (x < width / 2+with && (y > (tatolheight / 2)+liveviewTop&&y < tatolheight+liveviewTop)) {
                isLeftBottom = true;
            } else if (x > width / 2+with && (y > (tatolheight / 2)+liveviewTop&&y < tatolheight+liveviewTop)) {
                isRightBottom = true;
            }
        }else {
            if (x < (width / 2) && y < ((screen_height)/ 2)) {
                isLeftTop = true;
            } else if (x > (width / 2) && y < ((screen_height)/ 2)) {
                isRightTop = true;
            } else if (x < (width / 2) && y > ((screen_height)/ 2)) {
                isLeftBottom = true;

            } else if (x > (width / 2) && y > ((screen_height)/ 2)){
                isRightBottom = true;
            }
        }
        // The cast applies to the absolute value before dividing, so integer division follows: a
        // distance of 250.9 becomes 250 and then 35 steps. A positive distance means the fling
        // ended left of where it began, and it gives code 2.
        int sum = (int) Math.abs(distanceX) / 7;
        if (isLeftTop) {
            // 左上
            if (distanceX > 0) {
                startRotateMode4(2, sum, 2);
            } else {
                startRotateMode4(3, sum, 2);
            }

        } else if (isRightTop) {
            if (distanceX > 0) {
                startRotateMode4(2, sum, 0);
            } else {
                startRotateMode4(3, sum, 0);
            }

        } else if (isLeftBottom) {
            if (distanceX > 0) {
                startRotateMode4(2, sum, 3);
            } else {
                startRotateMode4(3, sum, 3);
            }

        } else if (isRightBottom) {
            if (distanceX > 0) {
                startRotateMode4(2, sum, 1);
            } else {
                startRotateMode4(3, sum, 1);
            }
        }

    }

    /**
     * Chooses a thread-driven turn from the fling speed. A horizontal speed above 5000 in size,
     * combined with a vertical speed beyond ±3000, gives a diagonal turn; with a smaller vertical
     * speed it gives a horizontal turn decided by the current point's half. If the horizontal
     * speed is within ±5000, a vertical speed beyond ±3000 gives a fixed-size vertical turn, and
     * anything slower returns false. The diagonal and vertical codes are used only when
     * GetFishLager() is not 0 and the view model is neither 2 nor 5; otherwise the corner flags
     * pick 2 or 3.
     */
    private boolean handMyRota(MotionEvent e2, float velocityX, float velocityY,
                               int sum, boolean y_RightTop, boolean x_RightTop, boolean x_RightBottom,
                               boolean y_RightBottom, boolean y_LeftBottom, boolean x_LeftBottom,
                               boolean y_LeftTop, boolean x_LeftTop,float liveviewTop,int totalHeight) {
        if (velocityX > 5000) {
            if (velocityY > 3000) {
                if (monitor.GetFishLager() != 0
                        && ((mCamera.getViewModel() != 2 )&&(mCamera.getViewModel() != 5))) {
                    startRotate(1, 7, sum);
                    // For install mode 1 or a wall-mounted camera, the diagonal is replaced by its
                    // horizontal and vertical parts at half the amount (integer division, so sum 7
                    // gives 3), one on each thread: the second start on thread 1 stops the first.
                    if(mCamera.getInstallMode() == 1||mCamera.isWallMounted())
                    {
                        int sum_new=sum/2;
                        startRotate(1,3,sum_new);
                        startRotate(2,1,sum_new);
                    }
                } else {
                    if (y_RightTop || x_RightTop || x_LeftTop || x_RightBottom) {// 判断四个角

                        startRotate(1, 3, sum);
                    } else {

                        startRotate(1, 2, sum);

                    }
                }
                return true;

            } else if (velocityY < -3000) {

                if (monitor.GetFishLager() != 0
                        && ((mCamera.getViewModel() != 2 )&&(mCamera.getViewModel() != 5))) {
                    startRotate(1, 6, sum);
                    // This is the same split as the case above, with vertical code 0 on thread 2.
                    if(mCamera.getInstallMode() == 1||mCamera.isWallMounted())
                    {
                        int sum_new=sum/2;
                        startRotate(1,3,sum_new);
                        startRotate(2,0,sum_new);
                    }
                } else {
                    if (y_RightTop|| x_LeftTop|| x_LeftBottom|| y_LeftTop) {// 判断四个角
                        startRotate(1, 3,
                                sum);
                    } else {
                        startRotate(1, 2,
                                sum);

                    }
                }
                return true;

            } else {

                // Horizontal-only fling to the right. In the upper half with install mode 0, code
                // 3 runs at full sum unless GetFishLager() is 8 or more or negative, in which case
                // it runs at half. In the lower half, code 2 is used only when GetFishLager() is
                // 0. Every other case runs 3 at half sum.
                if (e2.getRawY() > liveviewTop&& e2.getRawY() < liveviewTop+(totalHeight/2)&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {

                        startRotate(1, 3,
                                sum);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {

                        startRotate(1, 3,
                                sum);
                    } else {

                        startRotate(1, 3,
                                sum / 2);
                    }
                } else if (e2.getRawY() > liveviewTop+(totalHeight/2)&& e2.getRawY() < liveviewTop+totalHeight&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        startRotate(1, 2,
                                sum);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {

                        startRotate(1, 3,
                                sum);
                    } else {

                        startRotate(1, 3,
                                sum / 2);
                    }
                } else {

                    startRotate(1, 3,
                            sum / 2);
                }

                return true;

            }
        } else if (velocityX < -5000) {
            // Leftward diagonals mirror the rightward ones with codes 4 and 5. The split for
            // install mode 1 or a wall mount uses 2 for the horizontal part.
            if (velocityY < -3000) {

                if (monitor.GetFishLager() != 0
                        && ((mCamera.getViewModel() != 2 )&&(mCamera.getViewModel() != 5))) {
                    startRotate(1, 4, sum);
                    if(mCamera.getInstallMode() == 1||mCamera.isWallMounted())
                    {
                        int sum_new=sum/2;
                        startRotate(1,2,sum_new);
                        startRotate(2,0,sum_new);
                    }
                } else {
                    if (y_RightTop || x_RightTop || x_LeftTop || x_RightBottom) {// 判断四个角
                        startRotate(1, 2,sum);

                    } else {
                        startRotate(1, 3, sum);

                    }
                }
                return true;

            } else if (velocityY > 3000) {

                if (monitor.GetFishLager() != 0
                        && ((mCamera.getViewModel() != 2 )&&(mCamera.getViewModel() != 5))) {
                    startRotate(1, 5, sum);
                    if(mCamera.getInstallMode() == 1||mCamera.isWallMounted())
                    {
                        int sum_new=sum/2;
                        startRotate(1,2,sum_new);
                        startRotate(2,1,sum_new);
                    }
                } else {
                    if (y_RightTop || x_LeftTop || y_LeftTop|| x_LeftBottom) {// 判断四个角
                        startRotate(1, 2,sum);
                    } else {
                        startRotate(1, 3, sum);
                    }
                }

                return true;
            } else {

                // Horizontal-only fling to the left mirrors the rightward case with 2 and 3
                // swapped. The exception is the fallback for other install modes or points outside
                // the view, which runs at the full sum rather than half.
                if (e2.getRawY() > liveviewTop&& e2.getRawY() < liveviewTop+(totalHeight/2)&&mCamera.getInstallMode() == 0) {

                    if (monitor.GetFishLager() == 0) {
                        startRotate(1, 2,sum);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {
                        startRotate(1, 2,sum);
                    } else {
                        startRotate(1, 2,
                                sum / 2);
                    }
                } else if (e2.getRawY() > liveviewTop+(totalHeight/2)&& e2.getRawY() < liveviewTop+totalHeight&&mCamera.getInstallMode() == 0) {
                    if (monitor.GetFishLager() == 0) {
                        startRotate(1, 3,sum);
                    } else if (monitor.GetFishLager() > 0
                            && monitor.GetFishLager() < 8) {
                        startRotate(1, 2,sum);
                    } else {
                        startRotate(1, 2,
                                sum / 2);
                    }
                } else {
                    startRotate(1, 2,sum);
                }
                return true;

            }
        } else if (velocityY > 3000) {

            // Mostly vertical flings ignore sum. Code 1, or 0 for upward speed, runs for 40 steps
            // when the diagonal codes apply; otherwise the right-side flags choose between 3 and 2
            // for 60 steps.
            if (monitor.GetFishLager() != 0
                    && ((mCamera.getViewModel() != 2)&&(mCamera.getViewModel() != 5))) {
                startRotate(1, 1, 40);
            } else {
                if (y_RightTop || x_RightTop|| x_RightBottom || y_RightBottom) {// 判断四个角

                    startRotate(1, 3, 60);

                } else {

                    startRotate(1, 2, 60);

                }
            }
            return true;
        } else if (velocityY < -3000) {

            if (monitor.GetFishLager() != 0
                    && ((mCamera.getViewModel() != 2)&&(mCamera.getViewModel() != 5))) {
                startRotate(1, 0, 40);
            } else {
                if (y_RightTop || x_RightTop || x_RightBottom || y_RightBottom) {// 判断四个角

                    startRotate(1, 2, 60);
                } else {

                    startRotate(1, 3, 60);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Must be called before onScroll on a fisheye camera; onDoubleTap does nothing until it has
     * been called.
     */
    public void setOnDoubleTapViewHandler(OnDoubleTapViewHandler onDoubleTapViewHandler) {
        this.onDoubleTapViewHandler = onDoubleTapViewHandler;
    }

    /**
     * Toggles a zoom on the fisheye picture. With no handler or a wall-mounted camera it only
     * returns true. In the fisheye live view activity, install mode 1 with view model 6 is
     * switched back to view model 1 instead of zooming. Otherwise, for view model 1 or install
     * mode 1, a zoomed view is restored and an unzoomed one zooms to the position under the tap.
     * Other view models do nothing, and the method always returns true.
     */
    public boolean onDoubleTap(MotionEvent event, int mWindowOrientation, int width, int height, int liveviewTop) {
        if (this.onDoubleTapViewHandler==null){
            return true;
        }
        screen_height = context.getWindowManager()
                .getDefaultDisplay().getHeight();
        screen_width = context.getWindowManager()
                .getDefaultDisplay().getWidth();
        if (mCamera.isWallMounted()) {
            return true;
        }
        if (mCamera.isFishEye()) {// 判断是否鱼眼
            if (context instanceof Fish_LiveView_HichipActivity){
                // Switches the monitor with SetShowScreenMode(4, 1), records view model 1 on both
                // the camera and the handler, and stops cruise if it was running, so this tap
                // changes the layout instead of zooming.
                if(mCamera.getInstallMode() == 1&& mCamera.getViewModel()==6){
                    monitor.SetShowScreenMode(4,1);
                    mCamera.setViewModel(1);
                    onDoubleTapViewHandler.onViewModelDoubleTap(1);

                    if (mCamera.getCruise()) {
                        mCamera.setCruise(!mCamera.getCruise());
                        monitor.SetCruise(mCamera.getCruise());
                        onDoubleTapViewHandler.onCruiseDoubleTap();
                    }
                    return true;
                }
            }

            if (mWindowOrientation == 2) {
                float x = event.getRawX();
                float y = event.getRawY();
                // The inner radius is a sixth of screen_width, and in landscape the outer radius
                // used by handlerFrameMode2 is half of screen_height, so a 1920 by 1080 screen
                // gives a ring from 320 to 540 pixels around the centre.
                centerPoint = screen_width / 2 / 3;
                centerPointX = screen_width / 2;
                centerPointY = screen_height / 2;
                boolean isLeftTop, isRightTop, isLeftBottom, isRightBottom;
                // Strict comparisons leave a tap exactly on a centre line in no quadrant, and then
                // no position is chosen.
                if (x < screen_width / 2&& y < screen_height / 2) {
                    isLeftTop = true;

                } else {
                    isLeftTop = false;
                }

                if (x > screen_width / 2 && y < screen_height / 2) {
                    isRightTop = true;
                } else {
                    isRightTop = false;
                }
                if (x < screen_width / 2 && y > screen_height / 2) {
                    isLeftBottom = true;
                } else {
                    isLeftBottom = false;
                }
                if (x > screen_width / 2 && y > screen_height / 2) {
                    isRightBottom = true;
                } else {
                    isRightBottom = false;
                }

                if (mCamera.getViewModel() == 1||mCamera.getInstallMode() == 1) {
                    // Brings the handler's zoom flag back in line when the monitor reports a
                    // GetFishLager() of 0 while the flag says zoomed.
                    if (onDoubleTapViewHandler.getIsZoom() && monitor.GetFishLager() == 0) {
                        onDoubleTapViewHandler.setIsZoom(false);
                    }
                    // If the monitor reports a nonzero value while the handler thinks it is not
                    // zoomed, SetPosition(false, 8) resets position 8 and no new zoom is picked.
                    if (monitor.GetFishLager() > 0 && !onDoubleTapViewHandler.getIsZoom()) {
                        monitor.SetPosition(false, 8);
                        return true;
                    }

                    // A second double tap undoes the stored position with SetPosition(false, ...)
                    // and clears the flag, so taps alternate between zooming in and restoring.
                    if (onDoubleTapViewHandler.getIsZoom()) {
                        monitor.SetPosition(false, onDoubleTapViewHandler.getPosition());
                        if (onDoubleTapViewHandler != null) {
                            onDoubleTapViewHandler.setIsZoom(!onDoubleTapViewHandler.getIsZoom());
                        }
                        return true;
                    }
                    // With no zoom in place, the tap's quadrant and its distance from the centre
                    // pick a position through setPostion.
                    handlerFrameMode2(x, y, liveviewTop, centerPoint, isLeftTop, isRightTop,
                            isLeftBottom, isRightBottom,width,height);
                    return true;

                } else if (mCamera.getViewModel() == 2) {

                }

            } else {
                float x = event.getRawX();
                float y = event.getRawY();
                centerPoint = screen_width / 2 / 3;
                centerPointX = screen_width / 2;
                // Portrait quadrants are limited to the square from liveviewTop to liveviewTop +
                // screen_width, so a tap outside it matches none and nothing zooms.
                centerPointY = screen_width / 2 + liveviewTop;
                boolean isLeftTop, isRightTop, isLeftBottom, isRightBottom;
                if (x < screen_width / 2&&(y>liveviewTop&&y<screen_width / 2 + liveviewTop)) {
                    isLeftTop = true;

                } else {
                    isLeftTop = false;
                }

                if (x > screen_width / 2 &&x<screen_width&& (y<screen_width / 2 + liveviewTop&&y>liveviewTop)) {
                    isRightTop = true;
                } else {
                    isRightTop = false;
                }
                if (x < screen_width / 2 && y > screen_width / 2 + liveviewTop&&y<screen_width+liveviewTop) {
                    isLeftBottom = true;
                } else {
                    isLeftBottom = false;
                }
                if (x > screen_width / 2 && y > screen_width / 2 + liveviewTop&&y<screen_width+liveviewTop) {
                    isRightBottom = true;
                } else {
                    isRightBottom = false;
                }
                if (mCamera.getViewModel() == 1||mCamera.getInstallMode() == 1) {
                    if (onDoubleTapViewHandler.getIsZoom() && monitor.GetFishLager() == 0) {
                        onDoubleTapViewHandler.setIsZoom(false);
                    }
                    if (monitor.GetFishLager() > 0 && !onDoubleTapViewHandler.getIsZoom()) {
                        monitor.SetPosition(false, 8);
                        return true;
                    }

                    if (onDoubleTapViewHandler.getIsZoom()) {
                        monitor.SetPosition(false, onDoubleTapViewHandler.getPosition());
                        onDoubleTapViewHandler.setIsZoom(!onDoubleTapViewHandler.getIsZoom());
                        return true;
                    }
                    handlerFrameMode1(x, y, liveviewTop, centerPoint, isLeftTop, isRightTop,
                            isLeftBottom, isRightBottom,width,height);
                    return true;


                } else if (mCamera.getViewModel() == 2) {

                }

            }


        }

        return true;

    }

    /**
     * Portrait position picker. It measures the tap's distance from the square's centre at
     * (screen_width / 2, screen_width / 2 + liveviewTop). Inside centerPoint it chooses 8. In the
     * ring out to half of screen_width, it chooses one of two positions per quadrant by whether
     * the horizontal offset is larger than the vertical one. Beyond the ring, or on an exact tie,
     * it chooses nothing. The pairs are 6/7 for left-top, 1/0 for right-top, 5/4 for left-bottom
     * and 2/3 for right-bottom, horizontal first.
     */
    private void handlerFrameMode1(float x, float y, float liveviewTop, float centerPoint,
                                   boolean isLeftTop, boolean isRightTop, boolean isLeftBottom,
                                   boolean isRightBottom,int width,int height) {
        if (isLeftTop) {
            // Worked case: width 1080 and liveviewTop 200 put the centre at (540, 740). A tap at
            // (300, 600) is about 278 pixels away, inside the 180 to 540 ring, and its horizontal
            // offset of 240 is larger than the vertical 140, so position 6 is chosen.
            double lengh = Math.sqrt(Math.pow(screen_width / 2 - x, 2)
                    + Math.pow(screen_width / 2 + liveviewTop - y, 2));
            if (lengh < (screen_width / 2) && lengh >  centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);
                if (y_LeftTop > x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(6);
                } else if (y_LeftTop < x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(7);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);

            }

        } else if (isRightTop) {

            double lengh = Math.sqrt(Math.pow(x - screen_width / 2, 2)
                    + Math.pow( screen_width / 2 + liveviewTop - y, 2));
            if (lengh < (screen_width / 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);

                if (y_LeftTop > x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {

                    setPostion(1);

                } else if (y_LeftTop < x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(0);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        } else if (isLeftBottom) {
            double lengh = Math.sqrt(Math.pow(screen_width / 2 - x, 2)
                    + Math.pow(  y-(screen_width / 2 + liveviewTop), 2));
            if (lengh < ( screen_width/ 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);
                if (y_LeftTop > x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(5);
                } else if (y_LeftTop < x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(4);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        } else if (isRightBottom) {
            double lengh = Math.sqrt(Math.pow(x - screen_width / 2, 2)
                    + Math.pow(y - screen_width/2- liveviewTop, 2));
            if (lengh < ( screen_width/ 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);

                if (y_LeftTop > x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {

                    setPostion(2);

                } else if (y_LeftTop < x_LeftTop && lengh < ( screen_width/ 2) && lengh > centerPoint) {
                    setPostion(3);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        }
    }

    /**
     * Zooms only when a handler is set and not already zoomed. It sends SetPosition(true,
     * position), flips the flag to zoomed and remembers the position, which onDoubleTap later
     * passes to SetPosition(false, ...) to undo the zoom. While zoomed, further calls are ignored.
     */
    private void setPostion(int position) {
        if (onDoubleTapViewHandler!=null){
            if (!onDoubleTapViewHandler.getIsZoom()){
                monitor.SetPosition(true, position);
                if (onDoubleTapViewHandler != null) {
                    onDoubleTapViewHandler.setIsZoom(!onDoubleTapViewHandler.getIsZoom());
                    onDoubleTapViewHandler.setPosition(position);
                }
            }
        }
    }

    /**
     * Landscape position picker with the same positions as handlerFrameMode1, measured from the
     * screen centre with half of screen_height as the outer radius.
     */
    private void handlerFrameMode2(float x, float y, float liveviewTop, int centerPoint,
                                   boolean isLeftTop, boolean isRightTop, boolean isLeftBottom,
                                   boolean isRightBottom,int width,int height) {
        if (isLeftTop) {
            // With a 1920 by 1080 screen, a tap at (700, 300) lies about 354 pixels from (960,
            // 540), inside the 320 to 540 ring, and its horizontal offset of 260 is larger than
            // the vertical 240, giving position 6.
            double lengh = Math.sqrt(Math.pow(screen_width / 2 - x, 2)
                    + Math.pow(screen_height / 2 - y, 2));
            if (lengh < (screen_height / 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);
                if (y_LeftTop > x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(6);
                } else if (y_LeftTop < x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(7);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);

            }

        } else if (isRightTop) {

            double lengh = Math.sqrt(Math.pow(x - screen_width / 2, 2)
                    + Math.pow(screen_height / 2 - y, 2));
            if (lengh < (screen_height / 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);

                if (y_LeftTop > x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {

                    setPostion(1);

                } else if (y_LeftTop < x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(0);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        } else if (isLeftBottom) {
            double lengh = Math.sqrt(Math.pow(screen_width / 2 - x, 2)
                    + Math.pow(y - screen_height / 2, 2));
            if (lengh < (screen_height / 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);
                if (y_LeftTop > x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(5);
                } else if (y_LeftTop < x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(4);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        } else if (isRightBottom) {
            double lengh = Math.sqrt(Math.pow(x - screen_width / 2, 2)
                    + Math.pow(y - screen_height / 2, 2));
            if (lengh < (screen_height / 2) && lengh > centerPoint) {
                float y_LeftTop = (float) Math.abs(x - centerPointX);
                float x_LeftTop = (float) Math.abs(y - centerPointY);

                if (y_LeftTop > x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {

                    setPostion(2);

                } else if (y_LeftTop < x_LeftTop && lengh < (screen_height / 2) && lengh > centerPoint) {
                    setPostion(3);
                }
            } else if (lengh < centerPoint) {
                setPostion(8);
            }
        }
    }

    /**
     * Starts a turn of sum steps with gesture code i. Thread 2 is always stopped first. num 1 also
     * replaces thread 1, while any other num starts a new thread 2 and leaves thread 1 running,
     * which is how the diagonal split in handMyRota keeps two turns going. The -1 makes the thread
     * use the single-argument SetGesture.
     */
    private void startRotate(int num, int i, int sum) {
        if (mthreadGesture_2 != null) {
            mthreadGesture_2.stopThread();
            mthreadGesture_2 = null;

        }
        if (num == 1) {

            if (mthreadGesture != null) {
                mthreadGesture.stopThread();
                mthreadGesture = null;
            }
            mthreadGesture = new ThreadGesture();
            mthreadGesture.SetValue(sum, i, -1);

            mthreadGesture.startThread();
        } else {

            mthreadGesture_2 = new ThreadGesture();
            mthreadGesture_2.SetValue(sum, i, -1);
            mthreadGesture_2.startThread();
        }
    }

      /**
       * Replaces thread 1 with a turn of sum steps on pane or band index no, which is passed as
       * the second SetGesture argument; thread 2 is not touched.
       */
      private void startRotateMode4(int i, int sum, int no) {
            if (mthreadGesture != null) {
                mthreadGesture.stopThread();
                mthreadGesture = null;
            }
            mthreadGesture = new ThreadGesture();
            mthreadGesture.SetValue(sum, i, no);
            mthreadGesture.startThread();
    }

    /**
     * Callbacks to the screen that owns the monitor. The two notices report that cruise was turned
     * off and that the view model changed. The implementer stores the zoom flag and position so
     * that double taps can toggle between zooming and restoring.
     */
    public interface OnDoubleTapViewHandler{
        void onViewModelDoubleTap(int viewModel);
        void onCruiseDoubleTap();
        boolean getIsZoom();
        void setIsZoom(boolean isZoom);
        void setPosition(int position);
        int getPosition();
    }

    /**
     * Background loop that sends one gesture code repeatedly, easing the rate over the run. It
     * ends when the step counter reaches num or when isRunning, inherited from HiThread, turns
     * false.
     */
    public class ThreadGesture extends HiThread {
        int num;// 幅度
        int gesture;// 手势
        /**
         * Pane or band index passed as the second SetGesture argument, or -1 to use the
         * single-argument form.
         */
        int no;

        /**
         * Must be called before startThread, since run reads these fields.
         */
        public void SetValue(int n, int g, int no) {

            num = n;
            gesture = g;
            this.no = no;
        }

        /**
         * Progress i grows by 1 for the first fifth of num, by 5 until two fifths, by 3 until
         * three fifths, and then by 1. num 100 therefore takes 20 + 4 + 7 + 39 = 70 steps of at
         * least 20 ms each, and a num of 0 or less ends at once.
         */
        public void run() {
            int i = 0;
            while (isRunning) {
                if (i >= num) {
                    break;
                }
                // 步长随进度变化，先慢后快再慢
                if (i >= (num / 5)) {

                    if (i < (num * 2 / 5)) {
                        i += 5;
                    } else if (i < (num * 3 / 5)) {
                        i += 3;
                    } else {
                        i += 1;
                    }
                } else {
                    i++;
                }

                try {
                    Thread.sleep(20);
                    // Each step sends k / 4 + 1 gestures, with k = num * 2 / 3 - i floored at 4.
                    // For num 100 the first step (i = 1) sends 65 / 4 + 1 = 17, and late steps
                    // send 2, so most gestures go out early in the run.
                    int k = num * 2 / 3 - i;
                    if (k < 4) {
                        k = 4;
                    }
                    for (int j = k / 4; j >= 0; j--) {
                        if (no != -1) {
                            monitor.SetGesture(gesture, no);
                        } else {
                            monitor.SetGesture(gesture);
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupted sleep skips that step's gestures, and the loop carries on
                    // with the next step.
                    e.printStackTrace();
                }

            }
        }
    }
}
