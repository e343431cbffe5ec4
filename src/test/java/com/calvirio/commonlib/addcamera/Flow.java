package com.calvirio.commonlib.addcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.AddCameraNavigationTypeActivity;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stub.cloud.CloudApiServer;

/** What the user does around the add-camera screens: open a screen as its caller does, switch Wi-Fi, answer dialogs; and a logged-in account on the cloud stand-in. */
final class Flow {
    private Flow() {
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The intent the screen starts next, waiting up to ms while the stand-ins work. */
    static Intent next(Activity a, long ms) {
        Intent[] found = new Intent[1];
        Waits.until(() -> (found[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
        return found[0];
    }

    /** Adding a camera as a scanned camera label opens it (UID and model): picks the method by its label and continues; the intent to the power-on note. */
    static Intent chooseMethod(String uid, String model, int method) {
        AddCameraNavigationTypeActivity nav = open(AddCameraNavigationTypeActivity.class,
                new Intent().putExtra("camera_uid", uid).putExtra("camera_model", model));
        nav.findViewById(R.id.ll_head_right).performClick();
        PopupWindow methods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = methods.getContentView().findViewById(R.id.listview_itemlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nav.getString(method).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        nav.findViewById(R.id.btn_continue).performClick();
        return shadowOf(nav).getNextStartedActivity();
    }

    /** Lets the screens' clocks run with the real clock (no faster than the stand-ins work) until the condition holds, for up to ms. */
    static boolean running(java.util.function.BooleanSupplier condition, long ms) {
        long[] last = {System.currentTimeMillis()};
        return Waits.until(() -> {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last[0], TimeUnit.MILLISECONDS);
            last[0] = now;
            return condition.getAsBoolean();
        }, ms);
    }

    /** Clicks the view of the screen that shows this text. */
    static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String target(Intent i) {
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    /** ConnectionState and the camera SDK keep the first Application they saw; each test has its own. */
    static void newPhone() throws Exception {
        com.tutk.IOTC.Camera.setContext(null);
        java.lang.reflect.Field instance = ConnectionState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The phone is on this Wi-Fi (null: no network). */
    static void wifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid == null) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The dialog on top (the app's CustomAlertDialog), waiting up to ms for one showing this text. */
    static Dialog dialog(String text, long ms) {
        Dialog[] found = new Dialog[1];
        Waits.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && text.equals(message(d))) {
                found[0] = d;
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }

    static String message(Dialog d) {
        TextView m = d.findViewById(R.id.dialog_message);
        TextView t = d.findViewById(R.id.dialog_title);
        return m != null && m.getText().length() > 0 ? m.getText().toString() : t == null ? null : t.getText().toString();
    }

    static void answer(Dialog d, boolean ok) {
        d.findViewById(ok ? R.id.ll_ok : R.id.ll_cancle).performClick();
    }

    // ------------------------------------------------------------------ cloud stand-in

    /** Registers an account on the cloud stand-in and logs the app in with it; returns its access token. */
    static String login(String email) throws Exception {
        call("POST", "/api/Code", null, "{\"type\":1,\"key\":\"" + email + "\",\"validKey\":\"k1\"}");
        JSONObject user = call("POST", "/api/UserAccount", null, "{\"Email\":\"" + email + "\",\"Password\":\"Secret123\","
                + "\"CodeValidKey\":\"k1\",\"Code\":\"" + CloudApiServer.lastCode(email) + "\"}").getJSONObject("data");
        new DatabaseManager(RuntimeEnvironment.getApplication()).saveAccount(user.getString("id"), email,
                user.getString("requestToken"), user.getString("token"));
        return user.getString("requestToken");
    }

    /** The account's own cameras on the server: cid (upper case) → name. */
    static Map<String, String> serverCameras(String auth) throws Exception {
        JSONArray mine = call("GET", "/api/User/Cameras", auth, null).getJSONObject("data").getJSONArray("mine");
        Map<String, String> cameras = new HashMap<>();
        for (int i = 0; i < mine.size(); i++) {
            cameras.put(mine.getJSONObject(i).getString("cid").toUpperCase(), mine.getJSONObject(i).getString("ipcName"));
        }
        return cameras;
    }

    /** The camera is already on another account of the server. */
    static void addedByAnotherAccount(String email, String uid) throws Exception {
        String auth = login(email);
        call("POST", "/api/Camera", auth, "{\"CID\":\"" + uid + "\",\"IPCName\":\"theirs\"}");
        new DatabaseManager(RuntimeEnvironment.getApplication()).removeAccount();
    }

    private static JSONObject call(String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.camcloud.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) {
            c.setRequestProperty("authorization", "Bearer " + auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
