package com.calvirio.commonlib.wificonfig;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 配网上下文。configType 与添加流程的 configType 相同（0 为二维码配网：Wi-Fi 名称和密码在手机屏幕上的
 * 二维码里，由摄像机扫描），手机这边只需收听摄像机联网后的回复。
 */
public class WiFiConfigureContext extends BaseConfig {
    private final int configType;
    private final boolean receiveReply;
    private final boolean stopOnFirstReply;
    private WifiManager.MulticastLock multicastLock;

    /**
     * @param configType       配网方式，0 为二维码
     * @param receiveReply     是否收听摄像机的回复
     * @param stopOnFirstReply 收到第一个回复后是否停止收听
     */
    public WiFiConfigureContext(int configType, boolean receiveReply, boolean stopOnFirstReply) {
        this.configType = configType;
        this.receiveReply = receiveReply;
        this.stopOnFirstReply = stopOnFirstReply;
    }

    /**
     * 开始配网：二维码已经显示在屏幕上，这里开始收听回复（广播包需要 Wi-Fi 的组播锁）
     */
    public void startConfig(Activity activity) {
        // Only QR configuration (0) is driven from here: the camera reads the Wi-Fi from the screen.
        if (configType != 0 || !receiveReply) {
            return;
        }
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && multicastLock == null) {
            multicastLock = wm.createMulticastLock("wificonfig");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
        startListen(stopOnFirstReply);
    }

    public void stopConfig() {
        stopListen();
        if (multicastLock != null) {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }
}
