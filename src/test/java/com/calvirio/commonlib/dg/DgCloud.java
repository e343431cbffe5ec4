package com.calvirio.commonlib.dg;

import android.content.Context;

import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.cloud.CloudApiServer;

/** What another phone or an earlier session left on the cloud stand-in (an account, its DG camera), made over its HTTP API. Not a test. */
final class DgCloud {
    private static final String API = "https://api.camcloud.example";

    private DgCloud() {
    }

    /** Registers an account and stores it on the phone as a login does; returns the login data (id, requestToken, token). */
    static JSONObject signedIn(Context context, String email, String password) throws Exception {
        String validKey = String.valueOf(System.nanoTime());
        call("GET", "/api/Code/?type=1&key=" + URLEncoder.encode(email, "UTF-8") + "&validKey=" + validKey, null, null);
        JSONObject body = new JSONObject().put("Email", email).put("Password", password).put("FirstName", "Dana")
                .put("Region", "US").put("Code", CloudApiServer.lastCode(email)).put("CodeValidKey", validKey);
        JSONObject s = call("POST", "/api/UserAccount/", body, null).getJSONObject("data");
        new DatabaseManager(context).saveAccount(s.getString("id"), email, s.getString("requestToken"), s.getString("token"));
        return s;
    }

    static void addCamera(String auth, String uid, String name) throws Exception {
        call("POST", "/api/Camera/", new JSONObject().put("CID", uid).put("IPCName", name).put("cameraModel", "DG-IPC-01"), auth);
    }

    /** The account's own cameras on the server. */
    static JSONArray cameras(String auth) throws Exception {
        return call("GET", "/api/User/Cameras", null, auth).getJSONObject("data").getJSONArray("mine");
    }

    private static JSONObject call(String method, String path, JSONObject body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("authorization", "Bearer " + auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject res = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (res.getInt("code") != 0) throw new IllegalStateException(path + " -> " + res);
            return res;
        }
    }
}
