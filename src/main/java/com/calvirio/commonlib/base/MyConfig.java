/*
 * Provides app-wide settings as static methods: the display name, fixed web and API addresses,
 * constant feature switches, and two init-state flags for the P2P and push SDKs that threads set
 * and read without locking.
 */
package com.calvirio.commonlib.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calvirio.commonlib.App;

/**
 * App 配置：本应用的名称、网页地址、功能开关，以及 P2P 和推送 SDK 的初始化状态。
 */
public class MyConfig {
    /**
     * 取不到应用标签时使用的名称
     */
    private static final String DEFAULT_APP_NAME = "Calvirio";

    /**
     * Every page address below is WEB_HOST plus a fixed path; API_HOST is used only by
     * getRequestEnableRewardsApiUrl.
     */
    private static final String WEB_HOST = "https://www.camvendor.example";
    private static final String API_HOST = "https://api.camvendor.example";

    /**
     * 初始化状态：0 未初始化或失败，1 正在初始化，2 成功
     */
    private static volatile int p2pInitState = 0;
    /**
     * volatile, so a state written on one thread is seen by readers on other threads. The setters
     * are plain assignments with no compare-and-set.
     */
    private static volatile int pushSdkIniteState = 0;

    /**
     * 应用名称，取自 manifest 里 application 的 label
     */
    public static String getAppName() {
        // Before App has a context, the default name is returned.
        Context context = App.getContext();
        if (context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                CharSequence label = info.loadLabel(context.getPackageManager());
                // A label equal to the package name is rejected, because loadLabel falls back to
                // the package name when no label is set.
                if (label != null && label.length() > 0 && !label.toString().equals(info.packageName)) {
                    return label.toString();
                }
            }
        }
        return DEFAULT_APP_NAME;
    }

    /**
     * 本应用不指定摄像机的默认功能位，MyCamera 使用它自己的默认值
     */
    public static byte[] getDefaultCameraFunction() {
        return null;
    }

    public static String getUserHelpUrl() {
        return WEB_HOST + "/html/help.html";
    }

    public static String getFeedbackUrl() {
        return WEB_HOST + "/html/feedback.html";
    }

    public static String getPrivacyUrl() {
        return WEB_HOST + "/html/privacy.html";
    }

    public static String getServiceAgreementUrl() {
        return WEB_HOST + "/html/agreement.html";
    }

    public static String getHasbayUrl() {
        return WEB_HOST + "/html/rewards.html";
    }

    /**
     * 返回 app 配置（JSON，CUSTOMSERVICE 等键），BlockChainContext 存入数据库
     */
    public static String getRequestEnableRewardsApiUrl() {
        return API_HOST + "/api/AppConfig";
    }

    /**
     * 本应用不是“服务器通用摄像机”版本，添加摄像机时播放引导视频
     */
    public static boolean getIsServerCommonCamera() {
        return false;
    }

    /**
     * 是否要求摄像机不能使用默认密码
     */
    public static boolean isStrictPwd() {
        return false;
    }

    public static void setP2pInitState(int state) {
        p2pInitState = state;
    }

    public static int getPushSdkIniteState() {
        return pushSdkIniteState;
    }

    public static void setPushSdkIniteState(int state) {
        pushSdkIniteState = state;
    }
}
