/*
 * Robolectric tests of the HTTP client against a local server, checking the result codes callers
 * receive. Requests answer through callbacks, and CloudAccounts.await blocks until one fires. The
 * account stored by DatabaseManager supplies the auth and refresh token that user requests need;
 * tests overwrite it to force the refresh path, then check what the client wrote back. Server
 * refusals, bodies that are not JSON, lost connections and a stopped client each map to a fixed
 * code.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.AccountViewModel;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cloud.StubServerRule;

/** The HTTP API client against the cloud stand-in: JSON answers, token refresh and replay, and its error codes. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    private Application app;
    private DatabaseManager db;
    /**
     * JUnit makes a new test object for each test, so each test gets a fresh client.
     */
    private final TenvisApiHttpUtil http = new TenvisApiHttpUtil();

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseManager(app);
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void anExpiredAuthIsRefreshedAndTheRequestReplayed() throws Exception {
        // The refresh token from sign-up is kept to show later that a refresh leaves it unchanged.
        String refresh = CloudAccounts.signUpAndLogIn(app, "http.user@mail.example");
        AccountViewModel account = db.getAccount();
        // Only the auth is replaced, by a value the server refuses; id, email and the real refresh
        // token stay.
        db.saveAccount(account.getId(), account.getEmail(), "expired-auth", refresh);

        // The client refreshes with the stored token, saves the new auth and repeats the request,
        // so the caller gets 0 and the empty camera list, not the refusal.
        TenvisApiResultModel result = CloudAccounts.await(h -> http.getByUser(app, "https://api.camcloud.example/api/User/Cameras", 20000, h));
        assertEquals(0, result.getCode());
        assertEquals(0, result.getDataByJSONObject().getJSONArray("mine").length());
        String auth = db.getAccount().getAuth();
        assertNotEquals("expired-auth", auth);
        assertEquals(refresh, db.getAccount().getToken());
    }

    @Test
    public void aRefusedRefreshClearsTheAccount() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "gone.user@mail.example");
        AccountViewModel account = db.getAccount();
        // Both the auth and the refresh token are replaced, so the refresh itself is refused.
        db.saveAccount(account.getId(), account.getEmail(), "expired-auth", "revoked-refresh-token");

        // the server answers the refresh with 205: the account is logged out and the caller gets -504
        TenvisApiResultModel result = CloudAccounts.await(h -> http.getByUser(app, "https://api.camcloud.example/api/User/Cameras", 20000, h));
        assertEquals(-504, result.getCode());
        // The stored account is gone after the refused refresh.
        assertNull(db.getAccount());
        // with no account a user request is not sent at all
        assertEquals(-504, CloudAccounts.await(h -> http.getByUser(app, "https://api.camcloud.example/api/User/Cameras", 20000, h)).getCode());
    }

    @Test
    public void failuresMapToTheClientsCodes() throws Exception {
        // 200 with a body that is no JSON: the account's head picture, uploaded first
        CloudAccounts.signUpAndLogIn(app, "head.user@mail.example");
        // A small file starting with the JPEG start-of-image and APP0 markers, which the server
        // takes as the head picture.
        java.io.File jpeg = java.io.File.createTempFile("head", ".jpg");
        java.nio.file.Files.write(jpeg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3});
        // The upload's data is the picture's URL; fetching it publicly returns image bytes, which
        // are not JSON.
        TenvisApiResultModel uploaded = CloudAccounts.await(h -> http.uploadByUserAsync(app, "https://api.camcloud.example/api/UserInfo/EditHead", jpeg, 20000, h));
        assertEquals(0, uploaded.getCode());
        int notJson = CloudAccounts.await(h -> http.getByPublic(uploaded.getData(), 20000, h)).getCode();
        // 404: a path the server does not know
        int notFound = CloudAccounts.await(h -> http.getByPublic("https://api.camcloud.example/api/NoSuchThing", 20000, h)).getCode();
        // 401 on a public request
        int publicUnauthorized = CloudAccounts.await(h -> http.postByPublic("https://api.camcloud.example/api/User/Cameras", null, 20000, h)).getCode();
        // no connection (a name that does not resolve here)
        int io = CloudAccounts.await(h -> http.getByPublic("https://api.unreachable.example/api/User/Cameras", 20000, h)).getCode();
        // Worked mapping: a body that is not JSON gives -501, an HTTP 404 gives -100, a 401 on a
        // public request gives -103, and no connection gives -101.
        assertEquals(-501, notJson);
        assertEquals(-100, notFound);
        assertEquals(-103, publicUnauthorized);
        assertEquals(-101, io);

        // a stopped client ends its wait with 10000
        TenvisApiHttpUtil stopped = new TenvisApiHttpUtil();
        // Stopped before any request: the callback still fires, with 10000 instead of a server
        // answer.
        stopped.stop();
        assertEquals(10000, CloudAccounts.await(h -> stopped.getByPublic("https://api.camcloud.example/api/UserAccount/Exist?email=a@b.example", 20000, h)).getCode());
        assertTrue(!stopped.isRunning());
    }

    @Test
    public void manyRequestsAtOnceAreAllAnswered() {
        // twice as many requests as the client's pool has threads, all sent before any is answered, still all get answers
        int count = 2 * (Runtime.getRuntime().availableProcessors() + 1);
        // Callbacks may arrive on several pool threads at once, so the list must take concurrent
        // adds.
        List<TenvisApiResultModel> answers = new CopyOnWriteArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                http.getByPublic("https://api.camcloud.example/api/UserAccount/Exist?email=many" + i + "@mail.example", 20000, answers::add);
            }
            assertTrue(Waits.until(() -> answers.size() == count, 20000));
            for (TenvisApiResultModel answer : answers) assertEquals(0, answer.getCode());
        } finally {
            // Stopped in finally so the pool's threads end even when an assertion fails.
            http.stop();
        }
    }
}
