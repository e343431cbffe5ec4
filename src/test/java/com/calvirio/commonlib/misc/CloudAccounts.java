package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

import stub.cloud.CloudApiServer;

/** Test setup: an account on the cloud stand-in (code, sign-up), stored in the database as the login screen stores it. */
final class CloudAccounts {
    private CloudAccounts() {
    }

    /** Waits for one answer of the HTTP client. */
    interface Call {
        void run(TenvisApiHttpUtil.ResponseHandler handler);
    }

    static TenvisApiResultModel await(Call call) {
        AtomicReference<TenvisApiResultModel> result = new AtomicReference<>();
        call.run(result::set);
        assertTrue(Waits.until(() -> result.get() != null, 20000));
        return result.get();
    }

    /** Signs up a new account and stores it (id, email, auth, refresh token) in the database; returns the refresh token. */
    static String signUpAndLogIn(Context context, String email) throws Exception {
        TenvisApiHttpUtil http = new TenvisApiHttpUtil();
        assertEquals(0, await(h -> http.getByPublic("https://api.camera-cloud.example/api/Code?type=1&key=" + email
                + "&validKey=k1", 20000, h)).getCode());
        JSONObject body = new JSONObject().put("Email", email).put("Password", "Secret123")
                .put("CodeValidKey", "k1").put("Code", CloudApiServer.lastCode(email));
        TenvisApiResultModel session = await(h -> http.postByPublic("https://api.camera-cloud.example/api/UserAccount", body, 20000, h));
        assertEquals(0, session.getCode());
        new DatabaseManager(context).saveAccount(session.getJSONDataKeyStringValue("id"), email,
                session.getJSONDataKeyStringValue("requestToken"), session.getJSONDataKeyStringValue("token"));
        return session.getJSONDataKeyStringValue("token");
    }
}
