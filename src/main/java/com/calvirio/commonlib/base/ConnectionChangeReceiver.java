/*
 * On a connectivity-change broadcast, makes the shared ConnectionState re-read the network and
 * notify its callbacks; a null intent or any other action is ignored.
 */
package com.calvirio.commonlib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * 网络变化广播：界面用 ConnectivityManager.CONNECTIVITY_ACTION 注册它，收到后让 ConnectionState
 * 重新读取网络状态并通知注册的 INetworkChangeCallback。
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public ConnectionChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Passing the receiver's context is fine here, because the singleton keeps only the
        // application context.
        ConnectionState.getInstance(context).CheckConnectState();
    }
}
