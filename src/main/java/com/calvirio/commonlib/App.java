/*
 * Keeps a process-wide handle to the application and a list of live activities ordered by when
 * each was last shown, and runs the shared start-up setup. ActivityTracker moves an activity to
 * the end of the list when it is created or resumed and drops it when it is destroyed, so
 * getTopActivity simply reads the last element. Every read and write of the list holds the list's
 * own lock. The instance is set in attachBaseContext as well as onCreate, so getContext already
 * works for code that runs between the two.
 */
package com.calvirio.commonlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;
import com.calvirio.commonlib.bean.BlockChainContext;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TutkCameraPush;
import com.calvirio.commonlib.bean.TwsDataValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：提供全局 Context 和当前最上层的界面，启动时初始化 utilcode、数据库，
 * 并建立摄像机列表。登录后的摄像机列表来自云端。
 */
public class App extends Application {
    private static App instance;
    /**
     * 存活的界面，最近显示的在最后
     */
    private static final List<Activity> activities = new ArrayList<>();

    /**
     * Returns null until attachBaseContext has run.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * 最上层（最近显示）的界面，没有界面时为 null
     */
    public static Activity getTopActivity() {
        // Uses the same lock as the tracker's updates, so the size check and the read of the last
        // element see one state.
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        synchronized (activities) {
            // The list is static, so it is emptied here, before the tracker starts filling it.
            activities.clear();
        }
        Utils.init(this);
        // Only activities created after this registration are tracked.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // P2P 与推送在摄像机连接之前初始化
        TutkCamera.initP2P();
        TutkCameraPush.initPushSDK(this);
        // app config (custom-service URL), read by the profile tab
        BlockChainContext.SingleInstance().requestEnableCustomService();
        // 摄像机列表：未登录时由数据库里的摄像机建立（TwsDataValue 负责）
        TwsDataValue.cameraList();
    }

    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Remove then add keeps each activity in the list at most once; for a new activity the
         * remove does nothing. For example, [A, B] with A resumed becomes [B, A].
         */
        private static void moveToTop(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
                activities.add(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            moveToTop(activity);
        }

        /**
         * Started, paused, stopped and save-state leave the order alone, so a stopped activity
         * stays in the list until it is destroyed.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moveToTop(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    }
}
