/*
 * A process-wide singleton that reads the custom-service URL from the app config kept by
 * DatabaseManager, and refreshes that config from a remote API. requestEnableCustomService starts
 * a background thread that sends a GET to the MyConfig URL. A 200 body is posted as a
 * SHOW_RESPONSE message to blockchainHandler, which stores it through updateAppConfig on the
 * handler's thread. Messages 0 and 1 on the same handler reload the shared BlockChainWebView.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.controller.BlockChainWebView;
import com.calvirio.commonlib.db.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context for Block Chain
 */
public class BlockChainContext {
    private static BlockChainContext instance = null;
    private Context context;
    private static final String TAG = "HASHBAY";
    /**
     * Static, so the cached URL is shared by every caller for the life of the process. The flag is
     * set even when the lookup returned an empty string, so a config stored later is not re-read
     * here.
     */
    private static boolean isInitEnableCustomService = false;
    private static String customServiceUrl = "";
    /**
     * Message code for a fetched config body, kept apart from the 0 and 1 codes that reload the
     * web view.
     */
    private static final int SHOW_RESPONSE = 991001;

    public LoadUrlListener getLoadUrlListener() {
        return loadUrlListener;
    }

    public void setLoadUrlListener(LoadUrlListener loadUrlListener) {
        this.loadUrlListener = loadUrlListener;
    }

    private LoadUrlListener loadUrlListener;

    /**
     * One listener slot: setLoadUrlListener replaces any earlier listener.
     */
    public interface LoadUrlListener {
        void receivedUrl(String Url);
    }

    /**
     * Double-checked creation under the class lock, using App.getContext(). The first caller's
     * thread also decides which thread blockchainHandler serves, because that field is initialised
     * during construction.
     */
    public static BlockChainContext SingleInstance() {
        if (instance == null) {
            synchronized (BlockChainContext.class) {
                if (instance == null) {
                    instance = new BlockChainContext(App.getContext());
                }
            }
        }
        return instance;
    }

    private BlockChainContext(Context context) {
        this.context = context;
    }

    public BlockChainWebView getWebView() {
        return BlockChainWebView.SingleInstance();
    }

    public String getCustomServiceUrl(Context context) {
        if (!isInitEnableCustomService) {
            customServiceUrl = InitCustomservice(context);
            isInitEnableCustomService = true;
        }
        return customServiceUrl;
    }

    public void requestEnableCustomService() {
        sendRequestWithHttpClient();
    }

    /**
     * Builds a new DatabaseManager on each call. Returns the CUSTOMSERVICE entry of the stored
     * config, or an empty string when there is no config or the key is absent, in which case the
     * JSONException is printed and swallowed.
     */
    public String InitCustomservice(Context context) {
        DatabaseManager databaseManager = new DatabaseManager(context);
        JSONObject jsonAppConfig = databaseManager.getAppConfig();
        if (jsonAppConfig != null) {
            try {
                return jsonAppConfig.getString("CUSTOMSERVICE");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * The network call runs on a new thread so it stays off the caller's thread; results come back
     * only as a message to blockchainHandler.
     */
    private void sendRequestWithHttpClient() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(MyConfig.getRequestEnableRewardsApiUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    if (connection instanceof HttpsURLConnection) {
                        SSLContext.getInstance("TLS");
                    }
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Only status 200 is handled; any other status or any caught exception ends
                    // the request with no message and no retry.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        InputStream in = connection.getInputStream();
                        try {
                            Message message = new Message();
                            message.what = SHOW_RESPONSE;
                            message.obj = inputStream2String(in);
                            blockchainHandler.sendMessage(message);
                        } finally {
                            // Closed whether or not reading the body succeeds.
                            in.close();
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } finally {
                    // connection is still null if building the URL or opening it failed, hence the
                    // check.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so SingleInstance must
     * first be called on a thread that has one. Returning false also lets the Handler's own
     * handleMessage run.
     */
    Handler blockchainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                    BlockChainWebView.SingleInstance().reload();
                    break;
                case SHOW_RESPONSE:
                    // The body read by inputStream2String replaces the stored app config;
                    // getCustomServiceUrl keeps returning its cached value if it has already run.
                    String response = msg.obj.toString();
                    DatabaseManager databaseManager = new DatabaseManager(context);
                    databaseManager.updateAppConfig(response);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Reads to end of stream in 4096-byte chunks, then decodes all bytes with the platform default
     * charset.
     * The caller closes the stream.
     */
    public String inputStream2String(InputStream in) throws IOException {
        byte[] b = new byte[4096];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n; (n = in.read(b)) != -1; ) {
            bytes.write(b, 0, n);
        }
        return new String(bytes.toByteArray());
    }

    public void addUsageCount(String api, String openNum, String useSec) {

    }

    public void loadUrl() {

    }

    public void changeNickName(String api, String nickname, String authToken) {


    }
}
