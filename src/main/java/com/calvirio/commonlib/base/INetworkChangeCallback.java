package com.calvirio.commonlib.base;

/**
 * 网络变化回调：ConnectionState.CheckConnectState 把当前网络类型通知给注册的界面。
 */
public interface INetworkChangeCallback {
    /**
     * @param type ConnectivityManager.TYPE_*，没有网络时为 -1
     */
    void receiveNetworkType(int type);
}
