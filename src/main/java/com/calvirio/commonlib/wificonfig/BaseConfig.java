/*
 * Listens for UDP replies from cameras on REPLY_PORT and hands each valid one to the listeners on
 * the main thread. startListen binds a socket and starts a background thread. That thread receives
 * datagrams, parses them in onReply, and posts callbacks through mainHandler. stopListen clears
 * the listening flag and closes the socket, which ends the thread. The listener fields and the
 * flag are shared between that thread and callers.
 */
package com.calvirio.commonlib.wificonfig;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tutk.IOTC.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * 配网基础：摄像机拿到 Wi-Fi（例如扫描手机上的二维码）联网后，在局域网内用 UDP 广播回复自己的 UID
 * 和配网令牌 {"uid":"…","t":"…"}，这里在 {@link #REPLY_PORT} 上收听这些回复，并在主线程交给监听。
 */
public class BaseConfig {
    /** 摄像机联网后回复的 UDP 端口 */
    public static final int REPLY_PORT = 18523;
    private static final String TAG = "wificonfig";

    /**
     * 收到摄像机回复的 UID 和令牌
     */
    public interface OnTokenReceivedListener {
        void OnReceived(String UID, String token);
    }

    /**
     * 收到摄像机回复的 UID（不管有没有令牌）
     */
    public interface OnReceivedListener {
        void OnReceived(String UID);
    }

    /**
     * Bound to the main looper, so listener callbacks always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The listener fields are volatile because the main thread reads them in posted callbacks
     * while any thread may set or clear them.
     */
    private volatile OnTokenReceivedListener tokenReceivedListener;
    private volatile OnReceivedListener receivedListener;
    private volatile boolean listening;
    private DatagramSocket socket;
    private Thread listenThread;

    public void setTokenReceiveListner(OnTokenReceivedListener listener) {
        this.tokenReceivedListener = listener;
    }

    public void setReceiveListner(OnReceivedListener listener) {
        this.receivedListener = listener;
    }

    public void clearReceiveListner() {
        this.tokenReceivedListener = null;
        this.receivedListener = null;
    }

    /**
     * 开始收听摄像机回复；stopOnFirstReply 为 true 时收到第一个回复后停止
     */
    protected synchronized void startListen(final boolean stopOnFirstReply) {
        // A second call while listening does nothing, so only one socket and one thread exist at a
        // time.
        if (listening) {
            return;
        }
        try {
            // The socket is created unbound so that address reuse is set before bind.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // A 500 ms receive timeout lets the loop recheck the listening flag at least twice a
            // second.
            socket.setSoTimeout(500);
            socket.bind(new InetSocketAddress(REPLY_PORT));
        } catch (SocketException e) {
            L.i(TAG, "listen failed:" + e.getMessage());
            if (socket != null) {
                socket.close();
                socket = null;
            }
            return;
        }
        listening = true;
        // The thread keeps its own reference, because stopListen nulls the field while the thread
        // still runs.
        final DatagramSocket s = socket;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                while (listening) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        break;
                    }
                    // Only the received length is decoded, because buf is reused and may hold
                    // bytes from an earlier, longer packet.
                    String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                    // Invalid packets never stop listening; with stopOnFirstReply the loop ends
                    // only after onReply accepts one.
                    if (onReply(text) && stopOnFirstReply) {
                        break;
                    }
                }
                s.close();
            }
        }, "wificonfig-reply");
        listenThread.start();
    }

    protected synchronized void stopListen() {
        // The flag is cleared before the close, so the thread exits instead of waiting for the
        // next timeout.
        listening = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        listenThread = null;
    }

    /**
     * 解析一个回复，是合法回复时返回 true
     */
    private boolean onReply(String text) {
        final String uid;
        final String token;
        try {
            JSONObject json = new JSONObject(text.trim());
            // Keys are tried in order: e.g. {"UID":"A1","token":"k"} gives uid A1 and token k, and
            // an absent key gives "".
            uid = json.has("uid") ? json.optString("uid") : json.optString("UID");
            token = json.has("t") ? json.optString("t") : json.optString("token");
        } catch (JSONException e) {
            L.i(TAG, "not a reply:" + text);
            return false;
        }
        // A reply without a UID is rejected and does not count as a first reply.
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        L.i(TAG, "reply uid:" + uid + " token:" + token);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener is read once into a local, so the null check and the call use the
                // same object even if it is cleared meanwhile.
                OnReceivedListener r = receivedListener;
                if (r != null) {
                    r.OnReceived(uid);
                }
                OnTokenReceivedListener t = tokenReceivedListener;
                // The token listener fires only when a token is present, while the plain listener
                // gets every valid UID.
                if (t != null && !TextUtils.isEmpty(token)) {
                    t.OnReceived(uid, token);
                }
            }
        });
        return true;
    }
}
