/*
 * Tracks the phone's current network type and Wi-Fi name in one shared instance. Every public
 * query calls refresh first, which reads ConnectivityManager and, only on Wi-Fi, WifiManager, so
 * the answer reflects the moment of the call. CheckConnectState additionally pushes the type to
 * every registered INetworkChangeCallback. The callback list is guarded by its own lock, while
 * refresh holds the instance lock.
 */
package com.calvirio.commonlib.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tutk.IOTC.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机网络状态：当前网络类型、是否连着 Wi-Fi 以及 Wi-Fi 名称（添加摄像机时用来判断是否连上摄像机热点）。
 * CheckConnectState 重新读取状态并通知注册的监听。
 */
public class ConnectionState {
    /** 没有网络 */
    public static final int NETWORK_NONE = -1;

    private static ConnectionState instance;

    private final Context mContext;
    private final List<INetworkChangeCallback> mCallbacks = new ArrayList<>();
    private int networkType = NETWORK_NONE;
    private String ssid;

    private ConnectionState(Context context) {
        // Holding the application context lets the singleton outlive the activity or receiver that
        // first created it.
        mContext = context.getApplicationContext();
    }

    public static synchronized ConnectionState getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionState(context);
        }
        return instance;
    }

    /**
     * 重新读取网络状态，并把网络类型（ConnectivityManager.TYPE_*，没有网络为 -1）通知给监听
     */
    public void CheckConnectState() {
        refresh();
        L.i("ConnectionState", "type:" + networkType + " ssid:" + ssid);

        List<INetworkChangeCallback> callbacks;
        synchronized (mCallbacks) {
            // Callbacks are called from a copy of the list, so a callback may register or
            // unregister during notification without breaking the loop. They run on the thread
            // that called CheckConnectState.
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (INetworkChangeCallback callback : callbacks) {
            callback.receiveNetworkType(networkType);
        }
    }

    /**
     * 当前 Wi-Fi 名称（不带引号），没有连 Wi-Fi 或读不到时为 null
     */
    public String getSsid() {
        refresh();
        return ssid;
    }

    public boolean isWifiConnected() {
        refresh();
        return networkType == ConnectivityManager.TYPE_WIFI;
    }

    public void registerIOSessionListener(INetworkChangeCallback callback) {
        synchronized (mCallbacks) {
            // Registering the same callback twice has no effect, so it is notified once per check.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterIOSessionListener(INetworkChangeCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * 读取当前网络类型和 Wi-Fi 名称
     */
    private synchronized void refresh() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is active but not connected counts as NETWORK_NONE.
        if (info != null && info.isConnected()) {
            networkType = info.getType();
        } else {
            networkType = NETWORK_NONE;
        }
        // Cleared on every refresh, so a non-Wi-Fi state never reports the name of an earlier
        // network.
        ssid = null;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = stripQuotes(wifiInfo.getSSID());
            }
        }
    }

    private static String stripQuotes(String s) {
        // The platform's unknown-SSID placeholder maps to null, like a missing name.
        if (s == null || s.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        // The length check leaves a bare pair of quotes as it is; for example "\"Home\"" becomes
        // Home.
        if (s.length() > 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
