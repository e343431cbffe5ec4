package com.calvirio.commonlib.account;

import android.content.Context;

import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.cloud.CloudApiServer;

/**
 * Test fixtures made on the cloud stand-in over its HTTP API (what another phone or an earlier session of the
 * app would have left there): an account, a camera it owns. Not a test.
 */
final class CloudFixture {
    private static final String API = "https://api.camcloud.example";

    private CloudFixture() {
    }

    /** Registers an account (code mailed, then used); returns the login answer's data (id, requestToken, token …). */
    static JSONObject register(String email, String password, String firstName) throws Exception {
        String validKey = String.valueOf(System.nanoTime());
        call("GET", "/api/Code/?type=1&key=" + URLEncoder.encode(email, "UTF-8") + "&validKey=" + validKey, null, null);
        JSONObject body = new JSONObject().put("Email", email).put("Password", password).put("FirstName", firstName)
                .put("Region", "US").put("Code", CloudApiServer.lastCode(email)).put("CodeValidKey", validKey);
        return call("POST", "/api/UserAccount/", body, null).getJSONObject("data");
    }

    /** Registers an account and stores it on the phone as LoginActivity does after a login. */
    static JSONObject signedIn(Context context, String email, String password, String firstName) throws Exception {
        JSONObject s = register(email, password, firstName);
        DatabaseManager db = new DatabaseManager(context);
        db.saveAccount(s.getString("id"), email, s.getString("requestToken"), s.getString("token"));
        db.updateAccount(0, firstName, "", "", "", "US");
        return s;
    }

    /** Adds a camera to the account of this auth (bearer). */
    static void addCamera(String auth, String uid, String name) throws Exception {
        call("POST", "/api/Camera/", new JSONObject().put("CID", uid).put("IPCName", name).put("password", "secret" + uid), auth);
    }

    /** Shares the owner's camera with the account of auth, as a scan of the owner's QR code does. */
    static void share(String ownerAuth, String uid, String auth) throws Exception {
        String token = call("GET", "/api/CameraShare/ShareSecret?cid=" + uid + "&name=&type=1&to=&timeout=5", null, ownerAuth)
                .getJSONObject("data").getString("token");
        call("POST", "/api/CameraShare", new JSONObject().put("token", token), auth);
    }

    /** The HTTP status of a GET (401: the cloud does not take this auth). */
    static int status(String path, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        if (auth != null) c.setRequestProperty("authorization", "Bearer " + auth);
        return c.getResponseCode();
    }

    /** One API call; returns the answer {code, message, data}. */
    static JSONObject call(String method, String path, JSONObject body, String auth) throws Exception {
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
