package com.calvirio.commonlib.events;

import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.cloud.CloudApiServer;

/**
 * Test set-up: an account on the cloud stand-in that owns the camera whose events it seeds, stored in the app's
 * database and the camera list as a login leaves them.
 */
final class CloudAccount {
    static final String UID = "STUBCAM000000000001A";
    static final String HOST = "https://api.camcloud.example";

    final String id, email, auth, token;
    private String sharedFrom;   // the owner's address when the camera is shared with this account

    private CloudAccount(String id, String email, String auth, String token) {
        this.id = id;
        this.email = email;
        this.auth = auth;
        this.token = token;
    }

    private static CloudAccount register(String email) throws Exception {
        call("GET", HOST + "/api/Code?type=1&key=" + email + "&validKey=1", null, null);
        JSONObject reg = new JSONObject().put("Email", email).put("Password", "abc12345").put("Region", "US")
                .put("FirstName", "Ann").put("Code", CloudApiServer.lastCode(email)).put("CodeValidKey", "1");
        JSONObject user = call("POST", HOST + "/api/UserAccount", reg, null).getJSONObject("data");
        return new CloudAccount(user.getString("id"), email, user.getString("requestToken"), user.getString("token"));
    }

    /** Registers the account on the server and binds the seeded camera to it. */
    static CloudAccount ownerOfSeededCamera(String email) throws Exception {
        CloudAccount a = register(email);
        call("POST", HOST + "/api/Camera", new JSONObject().put("CID", UID).put("IPCName", "Porch").put("password", "admin"), a.auth);
        return a;
    }

    /** Registers another account and shares this account's camera with it, as a scan of the owner's QR code does. */
    CloudAccount shareWith(String email) throws Exception {
        CloudAccount a = register(email);
        String shareToken = call("GET", HOST + "/api/CameraShare/ShareSecret?cid=" + UID + "&name=&type=1&to=&timeout=5", null, auth)
                .getJSONObject("data").getString("token");
        call("POST", HOST + "/api/CameraShare", new JSONObject().put("token", shareToken), a.auth);
        a.sharedFrom = this.email;
        return a;
    }

    /** What a login leaves in this test's database: the account and its camera. */
    void logIn() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.saveAccount(id, email, auth, token);
        db.updateAccount(0, "Ann", "", "", "", "US");
        TwsDataValue.setCameraListNull();
        // with an account the list holds the cloud's cameras (what the login's sync puts there)
        IMyCamera camera = IMyCamera.MyCameraFactory.shareInstance().createCamera("Porch", UID, "admin", "admin");
        camera.setShareFrom(sharedFrom);
        TwsDataValue.addCamera(camera);
        camera.connect();
    }

    /** The camera's events on the server for the day of the given time (ms). */
    int eventsOn(long dayStart, long dayEnd) throws Exception {
        return events(dayStart, dayEnd).length();
    }

    /** The camera's events (newest first) between the two times (ms), as the server lists them. */
    JSONArray events(long start, long end) throws Exception {
        return call("GET", "https://storage.api.cloudcam.example/api/CloudCameras/GetEventMsgList?cid=" + UID + "&start=" + start
                + "&end=" + end + "&max=100", null, auth).getJSONArray("data");
    }

    private static JSONObject call(String method, String url, JSONObject body, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (bearer != null) c.setRequestProperty("authorization", "Bearer " + bearer);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject res = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (res.getInt("code") != 0) throw new IllegalStateException(url + ": " + res);
            return res;
        }
    }
}
