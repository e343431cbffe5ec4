package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cloud API server, the one behind every https://….example host the code calls
 * (api.camcloud, api.camera-cloud, api.vendor, api.camshare, api.camvendor, api.cloudvendor, api.cloudcam,
 * api.camera-service, storage.api.*): accounts and tokens, verification codes, cameras per account, shares,
 * push tokens and per-camera push state, cloud events and the firmware (OTA) check. The path decides, whatever
 * the host. JDK only, data in memory; cloud events and firmware answers are seeded from cloud-events.json and
 * cloud-firmware.json (classpath root, i.e. stubs/resources/, or the directory -Dstub.data names).
 * <p>
 * Answers are {"code","message","data"} with HTTP 200 (what util/TenvisApiHttpUtil parses); a user request whose
 * bearer is missing, unknown or expired gets HTTP 401 (the app's -504, which makes it refresh its token).
 * Verification codes can't be mailed: they are printed to stdout and appended to target/stub-codes.txt
 * (-Dstub.codes), and {@link #lastCode(String)} gives them to tests.
 * <p>
 * Start: bash build/certs.sh && java stubs/java/stub/cloud/CloudApiServer.java [bind] [port] [keystore] [password] &
 * In a test: StubServerRule, or CloudApiServer.start(...) / server.stop(0).
 */
public final class CloudApiServer {
    static final long CODE_TTL_MS = 10 * 60 * 1000L;      // a verification code holds 10 minutes
    static final long CODE_INTERVAL_MS = 60 * 1000L;      // one code per address and type a minute (app: 60 s countdown)
    static final int MAX_LOGIN_FAILURES = 5;              // then the account is locked (code 206) ...
    static final long LOCK_MS = 30 * 60 * 1000L;          // ... for 30 minutes
    static final long TOKEN_TTL_MS = Long.getLong("stub.tokenTtl", 7200) * 1000L;

    private static volatile CloudApiServer current;

    public static void main(String[] a) throws Exception {
        String bind = a.length > 0 ? a[0] : "127.0.0.1";
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 443;
        String ks = a.length > 2 ? a[2] : "target/certs/server.p12";
        String pw = a.length > 3 ? a[3] : "changeit";
        try {
            start(bind, port, ks, pw.toCharArray());
        } catch (BindException e) {
            System.err.println("CloudApiServer: cannot listen on " + bind + ":" + port + ": " + e.getMessage()
                    + " (another server already there? ss -ltnp 'sport = :" + port + "')");
            System.exit(2);
        }
        System.out.println("CloudApiServer: listening on https://" + bind + ":" + port);
    }

    /** Starts a server with fresh data (accounts empty, events and firmware from the seed files). */
    public static HttpsServer start(String bind, int port, String keystore, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");   // SunJSSE: needs Robolectric conscryptMode=OFF when in-process
        ssl.init(kmf.getKeyManagers(), null, null);

        CloudApiServer api = new CloudApiServer();
        api.loadSeeds();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0); // BindException if port taken
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-https"); t.setDaemon(true); return t; }));
        server.start();
        current = api;
        return server;
    }

    /** The newest verification code the last started server made for this address (any type), or null. */
    public static String lastCode(String email) {
        CloudApiServer api = current;
        if (api == null || email == null) return null;
        synchronized (api) {
            Code c = api.lastCodeByEmail.get(email.trim().toLowerCase());
            return c == null ? null : c.code;
        }
    }

    // ------------------------------------------------------------------ data

    static final class User {
        String id, email, password, firstName = "", lastName = "", phone = "", region = "", headPic = "";
        String privateKeyHashHex = "";
        int gender;
        byte[] head;
        int failures;
        long lockedUntil;
    }

    static final class Code { int type; String email, validKey, code; long sentAt; }

    static final class Camera {
        String cid, ownerId, name = "", secret = "", model = "", vendor = "", firmwareVersion = "",
                softwareVersion = "", hardwareVersion = "", mac = "", cableMAC = "";
        int cameraType;
        long createTime;
    }

    static final class Share { String cid, userId, shareName = "", name; long createTime; }

    static final class ShareToken { String token, cid, ownerId, secretKey, name, to; long ts, expireAt; }

    static final class Event {
        String eventIndex = "", msgIndex = "", keyHashHex = "", thumb = "", privateKey = "";
        List<String> videos = new ArrayList<>(), snapshots = new ArrayList<>();
        long eventTime, endTime;
        int eventType;
    }

    static final class Device { String pushToken, clientType, userId; }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();        // lower-case address
    private final Map<String, Object[]> accessTokens = new HashMap<>();    // token -> {userId, expiry ms}
    private final Map<String, String> refreshTokens = new HashMap<>();     // token -> userId
    private final Map<String, Code> codes = new HashMap<>();               // type|email|validKey
    private final Map<String, Long> codeSentAt = new HashMap<>();          // type|email
    private final Map<String, Code> lastCodeByEmail = new HashMap<>();
    private final Map<String, Camera> cameras = new HashMap<>();           // upper-case cid
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, ShareToken> shareTokens = new HashMap<>();
    private final Map<String, Integer> pushStates = new HashMap<>();       // userId|CID -> 0/1
    private final Map<String, Device> devices = new HashMap<>();           // devIdentity -> push token
    private final Map<String, List<Event>> events = new HashMap<>();       // upper-case cid
    private final Map<String, Map<String, Object>> firmware = new HashMap<>(); // pid -> {version, url}
    private int nextUserId = 10001;

    // ------------------------------------------------------------------ HTTP

    /** One request: query and JSON body fields merged, names matched ignoring case. */
    static final class Req {
        String method, path, host;
        final Map<String, Object> f = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        String bearer;
        User user;

        String s(String... names) {
            for (String n : names) {
                Object v = f.get(n);
                if (v != null) return String.valueOf(v);
            }
            return null;
        }

        String str(String... names) { String v = s(names); return v == null ? "" : v.trim(); }

        long num(String name, long dflt) {
            try { return Long.parseLong(str(name)); } catch (NumberFormatException e) { return dflt; }
        }
    }

    static final class Res {
        int http = 200, code;
        String message;
        Object data;
        byte[] raw;
        String type;

        static Res ok(Object data) { Res r = new Res(); r.message = "success"; r.data = data; return r; }
        static Res err(int code, String message) { Res r = new Res(); r.code = code; r.message = message; return r; }
    }

    interface Handler { Res handle(Req r) throws Exception; }

    private static final class Route {
        final boolean user; final Handler h;
        Route(boolean user, Handler h) { this.user = user; this.h = h; }
    }

    private final Map<String, Route> routes = new HashMap<>();

    private CloudApiServer() {
        // accounts, tokens, codes
        pub("/api/UserAccount/token", this::login);
        pub("/api/UserAccount", this::register);
        pub("/api/UserAccount/Exist", this::exist);
        pub("/api/UserAccount/WebRequestToken", this::webRequestToken);
        pub("/api/UserInfo/RequestToken", this::refresh);          // bearer = refresh token, checked inside
        pub("/api/Code", this::sendCode);
        pub("/api/Code/Check", this::checkCode);
        pub("/api/UserPassword/ForgetPwd", this::forgetPwd);
        user("/api/UserPassword/Change", this::changePwd);
        user("/api/UserPassword/ResetPrivateKey", this::resetPrivateKey);
        user("/api/UserInfo", r -> Res.ok(userInfo(r.user)));
        user("/api/UserInfo/Edit", this::editInfo);
        user("/api/UserInfo/EditHead", this::editHead);
        pub("/api/UserInfo/Head", this::head);
        user("/api/User/Logout", this::logout);
        user("/api/User/PushToken", r -> pushToken(r, r.user.id));
        pub("/openapi/PushToken", r -> pushToken(r, null));
        // cameras
        user("/api/User/Cameras", this::userCameras);
        user("/api/Camera", this::addCamera);
        user("/api/Camera/Edit", this::editCamera);
        user("/api/Camera/Delete", this::deleteCamera);
        user("/api/Camera/GetCameraInfo", r -> withCamera(r, r.str("cid"), c -> Res.ok(cameraJson(c, r.user))));
        user("/api/Camera/CameraPwd", r -> withCamera(r, r.str("cid"), c -> Res.ok(encodePassword(c.secret))));
        user("/api/Camera/GetCloudInfo", this::getCloudInfo);
        user("/api/Camera/CloudInfo", this::setCloudInfo);
        user("/api/Camera/GetPushState", r -> withCamera(r, r.str("cid"), c -> Res.ok(pushState(r.user, c))));
        user("/api/Camera/PushOpen", r -> withCamera(r, r.str("cid"), c -> setPush(r.user, c, 1)));
        user("/api/Camera/PushClose", r -> withCamera(r, r.str("cid"), c -> setPush(r.user, c, 0)));
        // push of a phone without an account: kept per device identity and camera
        pub("/openapi/Camera/GetPushState", r -> Res.ok(pushStates.getOrDefault(guestKey(r), 0)));
        pub("/openapi/Camera/PushOpen", r -> { pushStates.put(guestKey(r), 1); return Res.ok(1); });
        pub("/openapi/Camera/PushClose", r -> { pushStates.put(guestKey(r), 0); return Res.ok(0); });
        pub("/openapi/UpdateCameraInfo", this::updateCameraInfo);
        pub("/openapi/ota", this::ota);
        // app config (bean/BlockChainContext stores the body as it is and reads CUSTOMSERVICE from it)
        pub("/api/AppConfig", r -> { Res res = Res.ok(null); res.type = "application/json; charset=utf-8";
            res.raw = "{\"CUSTOMSERVICE\":\"https://www.camvendor.example/html/service.html\"}".getBytes(StandardCharsets.UTF_8); return res; });
        // shares
        user("/api/CameraShare/ShareSecret", this::shareSecret);
        user("/api/CameraShare", this::addShare);
        user("/api/CameraShare/Users", this::shareUsers);
        user("/api/CameraShare/EditShareName", this::editShareName);
        user("/api/CameraShare/Delete", this::deleteShares);
        // cloud events
        user("/api/CloudCameras/GetEventDateList", this::eventDates);
        user("/api/CloudCameras/GetEventMsgList", this::eventList);
        user("/api/CloudCameras/DeleteRecords", this::deleteRecords);
        user("/api/CloudCameras/File", this::file);
    }

    private void pub(String path, Handler h) { routes.put(key(path), new Route(false, h)); }

    private void user(String path, Handler h) { routes.put(key(path), new Route(true, h)); }

    /** Routes ignore case and trailing slashes ("/api/UserAccount/" = "/api/useraccount"). */
    private static String key(String path) {
        String p = path.toLowerCase();
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    void handle(HttpExchange ex) throws IOException {
        Res res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.host = ex.getRequestHeaders().getFirst("Host");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = dec(eq < 0 ? pair : pair.substring(0, eq));
                    r.f.put(k, eq < 0 ? "" : dec(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            if (r.body.length > 0) {
                try {
                    Object o = Json.parse(new String(r.body, StandardCharsets.UTF_8));
                    if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) r.f.put((String) e.getKey(), e.getValue());
                } catch (RuntimeException notJson) {
                    // raw upload (EditHead)
                }
            }
            String auth = ex.getRequestHeaders().getFirst("authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();

            Route route = routes.get(key(r.path));
            if (route == null) {
                res = Res.err(404, "no such api: " + r.path);
                res.http = 404;
            } else {
                synchronized (this) {
                    if (route.user && (r.user = userOfAccessToken(r.bearer)) == null) {
                        res = Res.err(-504, "invalid or expired token");
                        res.http = 401;
                    } else {
                        res = route.h.handle(r);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.err(500, String.valueOf(e));
            res.http = 500;
        }
        System.out.println("CloudApiServer: " + r.method + " " + r.host + r.path + " -> " + res.http + "/" + res.code);
        byte[] out;
        if (res.raw != null) {
            out = res.raw;
            ex.getResponseHeaders().set("Content-Type", res.type);
        } else {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", res.code);
            m.put("message", res.message);
            m.put("data", res.data);
            out = Json.write(m).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(res.http, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ------------------------------------------------------------------ accounts

    private static boolean validEmail(String e) { return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private User userByEmail(String email) { return email == null ? null : usersByEmail.get(email.trim().toLowerCase()); }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String newAccessToken(User u) {
        String t = token();
        accessTokens.put(t, new Object[]{u.id, System.currentTimeMillis() + TOKEN_TTL_MS});
        return t;
    }

    private User userOfAccessToken(String t) {
        Object[] a = t == null ? null : accessTokens.get(t);
        if (a == null) return null;
        if ((Long) a[1] < System.currentTimeMillis()) { accessTokens.remove(t); return null; }
        return usersById.get((String) a[0]);
    }

    private Map<String, Object> userInfo(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("email", u.email);
        m.put("firstName", u.firstName);
        m.put("lastName", u.lastName);
        m.put("phone", u.phone);
        m.put("region", u.region);
        m.put("gender", u.gender);
        m.put("headPic", u.headPic);
        return m;
    }

    /** Login / register answer: the user plus requestToken (the app's auth, sent as bearer) and token (refresh). */
    private Map<String, Object> session(User u, Req r) {
        Map<String, Object> m = userInfo(u);
        m.put("requestToken", newAccessToken(u));
        String refresh = token();
        refreshTokens.put(refresh, u.id);
        m.put("token", refresh);
        bindDevice(r, u.id);
        return m;
    }

    private void bindDevice(Req r, String userId) {
        String dev = r.str("devIdentity");
        if (dev.isEmpty()) return;
        Device d = devices.computeIfAbsent(dev, k -> new Device());
        String push = r.str("pushToken");
        if (!push.isEmpty()) d.pushToken = push;
        if (!r.str("clientType").isEmpty()) d.clientType = r.str("clientType");
        d.userId = userId;
    }

    private Res login(Req r) {
        String email = r.str("email"), pwd = r.s("password");
        if (!validEmail(email) || pwd == null || pwd.isEmpty()) return Res.err(400, "invalid email or password");
        User u = userByEmail(email);
        if (u == null) return Res.err(201, "wrong email or password");
        long now = System.currentTimeMillis();
        if (u.lockedUntil > now) return Res.err(206, "account locked");
        if (!u.password.equals(pwd)) {
            if (++u.failures >= MAX_LOGIN_FAILURES) {
                u.failures = 0;
                u.lockedUntil = now + LOCK_MS;
                return Res.err(206, "account locked");
            }
            return Res.err(201, "wrong email or password");
        }
        u.failures = 0;
        return Res.ok(session(u, r));
    }

    private Res register(Req r) {
        String email = r.str("Email"), pwd = r.s("Password");
        if (!validEmail(email) || pwd == null || pwd.isEmpty()) return Res.err(400, "invalid email or password");
        if (userByEmail(email) != null) return Res.err(202, "email already registered");
        Res bad = useCode(1, email, r.str("CodeValidKey"), r.str("Code"));
        if (bad != null) return bad;
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.email = email;
        u.password = pwd;
        u.firstName = r.str("FirstName");
        u.phone = r.str("Phone");
        u.region = r.str("Region");
        byte[] key = new byte[32];
        random.nextBytes(key);
        u.privateKeyHashHex = keyHash(key);   // the hash of a key no phone holds: the app offers a reset
        usersById.put(u.id, u);
        usersByEmail.put(email.toLowerCase(), u);
        return Res.ok(session(u, r));
    }

    private Res exist(Req r) {
        String email = r.str("email");
        if (!validEmail(email)) return Res.err(400, "invalid email");
        return Res.ok(userByEmail(email) != null);
    }

    /** Refresh: bearer = the refresh token; ?token= the expiring auth. data = the new auth. 205: log in again. */
    private Res refresh(Req r) {
        String userId = r.bearer == null ? null : refreshTokens.get(r.bearer);
        User u = userId == null ? null : usersById.get(userId);
        Object[] old = accessTokens.get(r.str("token"));
        if (u == null || (old != null && !u.id.equals(old[0]))) return Res.err(205, "refresh token invalid, log in again");
        return Res.ok(newAccessToken(u));
    }

    /** Same, for a web page: the refresh token and the address in the query. */
    private Res webRequestToken(Req r) {
        User u = userByEmail(r.str("email"));
        String userId = refreshTokens.get(r.str("token"));
        if (u == null || !u.id.equals(userId)) return Res.err(205, "refresh token invalid, log in again");
        return Res.ok(newAccessToken(u));
    }

    /** GET /api/Code/?type=1 (register) | 2 (reset password)&key=email&validKey=client's key. */
    private Res sendCode(Req r) {
        int type = (int) r.num("type", 0);
        String email = r.str("key"), validKey = r.str("validKey");
        if (!validEmail(email) || (type != 1 && type != 2) || validKey.isEmpty()) return Res.err(400, "invalid email");
        boolean registered = userByEmail(email) != null;
        if (type == 1 && registered) return Res.err(202, "email already registered");
        if (type == 2 && !registered) return Res.err(204, "account does not exist");
        String addr = email.toLowerCase();
        long now = System.currentTimeMillis();
        Long last = codeSentAt.get(type + "|" + addr);
        if (last != null && now - last < CODE_INTERVAL_MS) return Res.err(207, "too often, wait a minute");
        Code c = new Code();
        c.type = type;
        c.email = addr;
        c.validKey = validKey;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.sentAt = now;
        codes.put(type + "|" + addr + "|" + validKey, c);
        codeSentAt.put(type + "|" + addr, now);
        lastCodeByEmail.put(addr, c);
        logCode(c);
        return Res.ok(null);
    }

    private static void logCode(Code c) {
        String line = "verification code for " + c.email + " (type " + c.type + ", validKey " + c.validKey + "): " + c.code;
        System.out.println("CloudApiServer: " + line);
        try {
            Path p = Paths.get(System.getProperty("stub.codes", "target/stub-codes.txt"));
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Files.write(p, (new Date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("CloudApiServer: cannot append the code to a file: " + e);
        }
    }

    /** null when the code is right; else 600 (wrong) or 601 (expired). */
    private Res verifyCode(int type, String email, String validKey, String code) {
        Code c = codes.get(type + "|" + email.toLowerCase() + "|" + validKey);
        if (c == null || !c.code.equals(code)) return Res.err(600, "invalid code");
        if (System.currentTimeMillis() - c.sentAt > CODE_TTL_MS) return Res.err(601, "code expired");
        return null;
    }

    private Res useCode(int type, String email, String validKey, String code) {
        Res bad = verifyCode(type, email, validKey, code);
        if (bad == null) codes.remove(type + "|" + email.toLowerCase() + "|" + validKey);
        return bad;
    }

    private Res checkCode(Req r) {
        int type = (int) r.num("type", 0);
        String email = r.str("key");
        if (!validEmail(email)) return Res.err(400, "invalid email");
        if (type == 1 && userByEmail(email) != null) return Res.err(202, "email already registered");
        Res bad = verifyCode(type, email, r.str("validKey"), r.str("code"));
        return bad != null ? bad : Res.ok(null);
    }

    private Res forgetPwd(Req r) {
        String email = r.str("Email"), pwd = r.s("Pwd");
        if (!validEmail(email) || pwd == null || pwd.isEmpty()) return Res.err(400, "invalid email or password");
        User u = userByEmail(email);
        if (u == null) return Res.err(204, "account does not exist");
        Res bad = useCode(2, email, r.str("CodeValidKey"), r.str("Code"));
        if (bad != null) return bad;
        u.password = pwd;
        u.failures = 0;
        u.lockedUntil = 0;
        return Res.ok(null);
    }

    /** {OldPwd, Pwd} (also OldPassword / NewPwd, NewPassword). 201: old password wrong. */
    private Res changePwd(Req r) {
        String old = r.s("OldPwd", "OldPassword"), pwd = r.s("Pwd", "NewPwd", "NewPassword");
        if (pwd == null || pwd.isEmpty()) return Res.err(400, "invalid password");
        if (!r.user.password.equals(old)) return Res.err(201, "wrong password");
        r.user.password = pwd;
        return Res.ok(null);
    }

    /**
     * {Pwd (optional, checked when sent), PrivateKeyHashHex}: replaces the account's private-key hash that
     * GetCloudInfo reports (none sent: the hash is cleared). 201: password wrong.
     */
    private Res resetPrivateKey(Req r) {
        String pwd = r.s("Pwd", "Password");
        if (pwd != null && !r.user.password.equals(pwd)) return Res.err(201, "wrong password");
        r.user.privateKeyHashHex = r.str("PrivateKeyHashHex");
        return Res.ok(cloudInfo("NoCamera", r.user));
    }

    private Res editInfo(Req r) {
        User u = r.user;
        if (r.s("FirstName") != null) u.firstName = r.str("FirstName");
        if (r.s("LastName") != null) u.lastName = r.str("LastName");
        if (r.s("Phone") != null) u.phone = r.str("Phone");
        if (r.s("Region") != null) u.region = r.str("Region");
        if (r.s("Gender") != null) u.gender = (int) r.num("Gender", u.gender);
        return Res.ok(userInfo(u));
    }

    /** Raw image bytes as the body (uploadByUserAsync); data = the picture's URL. */
    private Res editHead(Req r) {
        if (r.body == null || r.body.length == 0) return Res.err(400, "no picture");
        r.user.head = r.body;
        r.user.headPic = "https://" + r.host + "/api/UserInfo/Head?id=" + r.user.id;
        return Res.ok(r.user.headPic);
    }

    private Res head(Req r) {
        User u = usersById.get(r.str("id"));
        if (u == null || u.head == null) { Res res = Res.err(404, "no picture"); res.http = 404; return res; }
        Res res = Res.ok(null);
        res.raw = u.head;
        res.type = "image/jpeg";
        return res;
    }

    /** {refreshToken, devIdentity, pushToken}: ends the session, the phone gets no more pushes for the user. */
    private Res logout(Req r) {
        String refresh = r.str("refreshToken");
        if (r.user.id.equals(refreshTokens.get(refresh))) refreshTokens.remove(refresh);
        accessTokens.remove(r.bearer);
        Device d = devices.get(r.str("devIdentity"));
        if (d != null && r.user.id.equals(d.userId)) d.userId = null;
        return Res.ok(null);
    }

    private Res pushToken(Req r, String userId) {
        if (r.str("pushToken").isEmpty() || r.str("devIdentity").isEmpty()) return Res.err(400, "pushToken and devIdentity needed");
        bindDevice(r, userId);
        return Res.ok(null);
    }

    /** For tests: the push token the last started server keeps for a phone (devIdentity) and the account it is bound to (null without one); null if none. */
    public static String[] pushTokenOf(String devIdentity) {
        CloudApiServer api = current;
        if (api == null) return null;
        synchronized (api) {
            Device d = api.devices.get(devIdentity);
            return d == null || d.pushToken == null ? null : new String[]{d.pushToken, d.userId};
        }
    }

    // ------------------------------------------------------------------ cameras

    /** cPassword: the camera's secret key as the app's AVAPIsEx.decodePassword takes it (Base64 of UTF-8). */
    static String encodePassword(String secret) {
        return Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
    }

    private Camera camera(String cid) { return cid == null ? null : cameras.get(cid.trim().toUpperCase()); }

    private Share share(String cid, String userId) {
        for (Share s : shares) if (s.cid.equalsIgnoreCase(cid) && s.userId.equals(userId)) return s;
        return null;
    }

    private boolean canSee(User u, Camera c) { return c.ownerId.equals(u.id) || share(c.cid, u.id) != null; }

    interface CameraHandler { Res handle(Camera c) throws Exception; }

    /** Runs h for a camera the user owns or has been shared; else 103 (camera not found). */
    private Res withCamera(Req r, String cid, CameraHandler h) throws Exception {
        Camera c = camera(cid);
        if (c == null || !canSee(r.user, c)) return Res.err(103, "camera not found");
        return h.handle(c);
    }

    private static String guestKey(Req r) { return "device:" + r.str("devIdentity") + "|" + r.str("cid").toUpperCase(); }

    private int pushState(User u, Camera c) {
        Integer s = pushStates.get(u.id + "|" + c.cid.toUpperCase());
        return s == null ? 0 : s;
    }

    private Res setPush(User u, Camera c, int state) {
        pushStates.put(u.id + "|" + c.cid.toUpperCase(), state);
        return Res.ok(state);
    }

    private static String date(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    /** A camera as GET /api/User/Cameras lists it: "mine" form for the owner, "share" form for a sharee. */
    private Map<String, Object> cameraJson(Camera c, User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        Share sh = c.ownerId.equals(u.id) ? null : share(c.cid, u.id);
        m.put("cid", c.cid);
        m.put("ipcName", sh != null && sh.name != null ? sh.name : c.name);
        m.put("cPassword", encodePassword(c.secret));
        m.put("cameraType", c.cameraType);
        m.put("cameraModel", c.model);
        m.put("pushState", pushState(u, c));
        m.put("createTimeStamp", sh != null ? sh.createTime : c.createTime);
        if (sh != null) {
            User owner = usersById.get(c.ownerId);
            m.put("email", owner == null ? "" : owner.email);
            m.put("shareState", 1);
        } else {
            boolean shared = false;
            for (Share s : shares) shared |= s.cid.equalsIgnoreCase(c.cid);
            m.put("shareState", shared ? 1 : 0);
            m.put("firmwareVersion", c.firmwareVersion);
            m.put("cameraVendor", c.vendor);
            m.put("softwareVersion", c.softwareVersion);
            m.put("hardwareVersion", c.hardwareVersion);
            m.put("mac", c.mac);
            m.put("cableMAC", c.cableMAC);
        }
        return m;
    }

    private Res userCameras(Req r) {
        List<Object> mine = new ArrayList<>(), share = new ArrayList<>();
        List<Camera> all = new ArrayList<>(cameras.values());
        all.sort((a, b) -> Long.compare(a.createTime, b.createTime));
        for (Camera c : all) {
            if (c.ownerId.equals(r.user.id)) mine.add(cameraJson(c, r.user));
            else if (share(c.cid, r.user.id) != null) share.add(cameraJson(c, r.user));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mine", mine);
        m.put("share", share);
        return Res.ok(m);
    }

    /** {IPCName, CID, CameraType, password (the camera's secret key), cameraModel, vendor, version}. 104 yours, 105 another's. */
    private Res addCamera(Req r) {
        String cid = r.str("CID", "cid");
        if (cid.isEmpty()) return Res.err(400, "cid needed");
        Camera c = camera(cid);
        if (c != null) {
            if (canSee(r.user, c)) return Res.err(104, "camera already added");
            return Res.err(105, "camera bound to another account");
        }
        c = new Camera();
        c.cid = cid;
        c.ownerId = r.user.id;
        c.name = r.str("IPCName");
        c.secret = r.str("password");
        if (c.secret.isEmpty()) c.secret = String.valueOf(Math.abs(random.nextLong()));
        c.cameraType = (int) r.num("CameraType", 1);
        c.model = r.str("cameraModel");
        c.vendor = r.str("vendor");
        long v = r.num("version", 0);
        if (v != 0) c.firmwareVersion = String.format("%d.%d.%d.%d", (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v);
        c.createTime = System.currentTimeMillis();
        cameras.put(cid.toUpperCase(), c);
        bindCamera(c);
        return Res.ok(cameraJson(c, r.user));
    }

    /**
     * The cloud's own link to the camera: the stand-in camera of this UID (com.tutk.IOTC.StandInDevice, in this JVM
     * when the app's tests or start run the server) takes the password derived from the secret, and registers its
     * vendor and model where the app sent none. Run on its own, the server has no camera to reach.
     */
    private static void bindCamera(Camera c) {
        try {
            java.lang.reflect.Method bind = Class.forName("com.tutk.IOTC.StandInDevice").getDeclaredMethod("cloudBind", String.class, String.class);
            bind.setAccessible(true);
            String[] registered = (String[]) bind.invoke(null, c.cid, c.secret);
            if (registered != null && c.vendor.isEmpty()) c.vendor = registered[0];
            if (registered != null && c.model.isEmpty()) c.model = registered[1];
        } catch (ReflectiveOperationException e) {
            System.out.println("no stand-in camera to bind " + c.cid + ": " + e);
        }
    }

    private static void deviceFields(Req r, Camera c) {
        if (!r.str("cameraModel").isEmpty()) c.model = r.str("cameraModel");
        if (!r.str("cameraVendor").isEmpty()) c.vendor = r.str("cameraVendor");
        if (!r.str("firmwareVersion").isEmpty()) c.firmwareVersion = r.str("firmwareVersion");
        if (!r.str("softwareVersion").isEmpty()) c.softwareVersion = r.str("softwareVersion");
        if (!r.str("hardwareVersion").isEmpty()) c.hardwareVersion = r.str("hardwareVersion");
        if (!r.str("mac").isEmpty()) c.mac = r.str("mac");
        if (!r.str("cableMAC").isEmpty()) c.cableMAC = r.str("cableMAC");
    }

    /** {cid, ipcName, device fields}: the owner renames the camera; a sharee names it for himself only. */
    private Res editCamera(Req r) throws Exception {
        return withCamera(r, r.str("cid"), c -> {
            String name = r.s("ipcName");
            if (c.ownerId.equals(r.user.id)) {
                if (name != null) c.name = name;
                deviceFields(r, c);
            } else if (name != null) {
                share(c.cid, r.user.id).name = name;
            }
            return Res.ok(cameraJson(c, r.user));
        });
    }

    /** {cid}: the owner deletes the camera (its shares go too); a sharee drops his share. */
    private Res deleteCamera(Req r) throws Exception {
        return withCamera(r, r.str("cid"), c -> {
            String cid = c.cid.toUpperCase();
            if (c.ownerId.equals(r.user.id)) {
                cameras.remove(cid);
                shares.removeIf(s -> s.cid.equalsIgnoreCase(cid));
                shareTokens.values().removeIf(t -> t.cid.equalsIgnoreCase(cid));
                pushStates.keySet().removeIf(k -> k.endsWith("|" + cid));
            } else {
                shares.remove(share(cid, r.user.id));
                pushStates.remove(r.user.id + "|" + cid);
            }
            return Res.ok(null);
        });
    }

    /** Public device report (cameras of a visitor): device fields of a known camera; its name stays. */
    private Res updateCameraInfo(Req r) {
        String cid = r.str("cid");
        if (cid.isEmpty()) return Res.err(400, "cid needed");
        Camera c = camera(cid);
        if (c != null) deviceFields(r, c);
        return Res.ok(null);
    }

    private Map<String, Object> cloudInfo(String uid, User keyOwner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("privateKeyHashHex", keyOwner == null ? "" : keyOwner.privateKeyHashHex);
        return m;
    }

    /** ?uid=NoCamera: the account's private-key hash; ?uid=camera: the hash of its owner's key (media are encrypted with it). */
    private Res getCloudInfo(Req r) throws Exception {
        String uid = r.str("uid");
        if (uid.isEmpty() || uid.equalsIgnoreCase("NoCamera")) return Res.ok(cloudInfo("NoCamera", r.user));
        return withCamera(r, uid, c -> Res.ok(cloudInfo(c.cid, usersById.get(c.ownerId))));
    }

    /** {uid (optional), privateKeyHashHex}: stores the hash of the account key the app now encrypts with. */
    private Res setCloudInfo(Req r) throws Exception {
        String uid = r.str("uid", "cid");
        if (!uid.isEmpty() && !uid.equalsIgnoreCase("NoCamera")) {
            Camera c = camera(uid);
            if (c == null || !c.ownerId.equals(r.user.id)) return Res.err(103, "camera not found");
        }
        if (r.s("privateKeyHashHex") == null) return Res.err(400, "privateKeyHashHex needed");
        r.user.privateKeyHashHex = r.str("privateKeyHashHex");
        return Res.ok(cloudInfo(uid.isEmpty() ? "NoCamera" : uid, r.user));
    }

    // ------------------------------------------------------------------ shares

    private String secretKey() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    /**
     * ?cid&name&type=1&to=&timeout=5: a share token for the owner's camera, valid timeout minutes (for the
     * address "to" only, when given); data {token, secretKey (32 chars: the QR secret's AES key, its first 16 the IV), ts, expireAt}.
     */
    private Res shareSecret(Req r) {
        Camera c = camera(r.str("cid"));
        if (c == null || !c.ownerId.equals(r.user.id)) return Res.err(103, "camera not found");
        long minutes = r.num("timeout", 5);
        ShareToken t = new ShareToken();
        t.token = token();
        t.cid = c.cid;
        t.ownerId = c.ownerId;
        t.secretKey = secretKey();
        t.name = r.str("name");
        t.to = r.str("to");
        t.ts = System.currentTimeMillis();
        t.expireAt = t.ts + Math.max(1, minutes) * 60 * 1000L;
        shareTokens.put(t.token, t);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", c.cid);
        m.put("token", t.token);
        m.put("secretKey", t.secretKey);
        m.put("ts", t.ts);
        m.put("expireAt", t.expireAt);
        return Res.ok(m);
    }

    /** {token} from the QR: 0 shared now, 104 already yours; data {cid, secretKey}. 600 expired, 601 unknown token. */
    private Res addShare(Req r) {
        ShareToken t = shareTokens.get(r.str("token"));
        Camera c = t == null ? null : camera(t.cid);
        if (c == null || !c.ownerId.equals(t.ownerId)) return Res.err(601, "invalid share code");
        if (t.expireAt < System.currentTimeMillis()) return Res.err(600, "share code expired");
        if (!t.to.isEmpty() && !t.to.equalsIgnoreCase(r.user.email)) return Res.err(601, "share code is for another account");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", c.cid);
        m.put("secretKey", t.secretKey);
        m.put("ipcName", c.name);
        if (canSee(r.user, c)) { Res res = Res.err(104, "camera already added"); res.data = m; return res; }
        Share s = new Share();
        s.cid = c.cid;
        s.userId = r.user.id;
        s.shareName = t.name;
        s.createTime = System.currentTimeMillis();
        shares.add(s);
        return Res.ok(m);
    }

    private Camera ownCamera(Req r) {
        Camera c = camera(r.str("cid"));
        return c != null && c.ownerId.equals(r.user.id) ? c : null;
    }

    private Res shareUsers(Req r) {
        Camera c = ownCamera(r);
        if (c == null) return Res.err(103, "camera not found");
        List<Object> list = new ArrayList<>();
        for (Share s : shares) {
            if (!s.cid.equalsIgnoreCase(c.cid)) continue;
            User u = usersById.get(s.userId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("email", u.email);
            m.put("firstName", u.firstName);
            m.put("lastName", u.lastName);
            m.put("shareName", s.shareName);
            m.put("createTime", date(s.createTime));
            list.add(m);
        }
        return Res.ok(list);
    }

    /** {cid, name, user_id}: the owner's label for the person. 204: no such share. */
    private Res editShareName(Req r) {
        Camera c = ownCamera(r);
        if (c == null) return Res.err(103, "camera not found");
        Share s = share(c.cid, r.str("user_id"));
        if (s == null) return Res.err(204, "share not found");
        s.shareName = r.str("name");
        return Res.ok(null);
    }

    /** {cid, ids[] (user ids)}: 103 no such camera, 107 not the owner, 204 none of them shared. */
    private Res deleteShares(Req r) {
        Camera c = camera(r.str("cid"));
        if (c == null || !canSee(r.user, c)) return Res.err(103, "camera not found");
        if (!c.ownerId.equals(r.user.id)) return Res.err(107, "only the owner can do this");
        Set<String> ids = new HashSet<>();
        Object v = r.f.get("ids");
        if (v instanceof List) for (Object o : (List<?>) v) ids.add(String.valueOf(o));
        if (ids.isEmpty()) return Res.err(400, "ids needed");
        int n = 0;
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
            Share s = it.next();
            if (s.cid.equalsIgnoreCase(c.cid) && ids.contains(s.userId)) {
                it.remove();
                pushStates.remove(s.userId + "|" + c.cid.toUpperCase());
                n++;
            }
        }
        return n == 0 ? Res.err(204, "share not found") : Res.ok(n);
    }

    // ------------------------------------------------------------------ cloud events

    /** The app sends both seconds and milliseconds (GetEventDateList start): below 10^11 counts as seconds. */
    private static long ms(long t) { return t > 0 && t < 100_000_000_000L ? t * 1000 : t; }

    private List<Event> eventsOf(Camera c) { return events.getOrDefault(c.cid.toUpperCase(), Collections.emptyList()); }

    /** ?cid&start&end&region: data = one timestamp (ms, the day's first event) per day with events. */
    private Res eventDates(Req r) throws Exception {
        long start = ms(r.num("start", 0)), end = ms(r.num("end", Long.MAX_VALUE));
        return withCamera(r, r.str("cid"), c -> {
            Map<String, Long> days = new TreeMap<>();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            for (Event e : eventsOf(c)) {
                if (e.eventTime < start || e.eventTime > end) continue;
                days.merge(day.format(new Date(e.eventTime)), e.eventTime, Math::min);
            }
            return Res.ok(new ArrayList<Object>(days.values()));
        });
    }

    /** A stored object as the app reads it: …?endpoint=<url-encoded https://host/key>; key = what follows the host. */
    private static String fileUrl(Req r, String key) {
        String host = r.host == null ? "storage.api.camcloud.example" : r.host;
        String bare = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        return "https://" + host + "/api/CloudCameras/File?endpoint=" + enc("https://" + bare + "/" + key);
    }

    private static String keyOf(String endpoint) {
        String k = endpoint.replace("http://", "").replace("https://", "");
        return k.contains("/") ? k.substring(k.indexOf('/') + 1) : k;
    }

    private Map<String, Object> eventJson(Req r, Event e) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> videos = new ArrayList<>(), snaps = new ArrayList<>();
        for (String k : e.videos) videos.add(fileUrl(r, k));
        for (String k : e.snapshots) snaps.add(fileUrl(r, k));
        m.put("eventIndex", e.eventIndex);
        m.put("msgIndex", e.msgIndex);
        m.put("eventType", e.eventType);
        m.put("eventTime", e.eventTime);
        m.put("startTime", e.eventTime);
        m.put("endTime", e.endTime);
        m.put("keyHashHex", e.keyHashHex);
        m.put("thumb", e.thumb.isEmpty() ? "" : fileUrl(r, e.thumb));
        m.put("videoSegmentUrls", videos);       // the segment URLs (PlaybackCloudActivity's "key" extra is this JSON array)
        m.put("videoSegmentUrlArray", videos);
        m.put("snapshortUrlArray", snaps);
        return m;
    }

    /**
     * ?cid&start&end&max&markerKey&region&userUuid: events of the camera in [start, end], newest first, max per page;
     * markerKey = the last page's last thumb endpoint (or its key): the page starts after that event.
     */
    private Res eventList(Req r) throws Exception {
        long start = ms(r.num("start", 0)), end = ms(r.num("end", Long.MAX_VALUE));
        int max = (int) Math.min(100, r.num("max", 20));
        if (max <= 0) max = 20;
        String marker = keyOf(r.str("markerKey"));
        int pageSize = max;
        return withCamera(r, r.str("cid"), c -> {
            List<Event> list = new ArrayList<>();
            for (Event e : eventsOf(c)) if (e.eventTime >= start && e.eventTime <= end) list.add(e);
            list.sort((a, b) -> Long.compare(b.eventTime, a.eventTime));
            int from = 0;
            if (!marker.isEmpty()) {
                from = list.size();
                for (int i = 0; i < list.size(); i++) {
                    Event e = list.get(i);
                    if (marker.equals(e.thumb) || marker.equals(e.eventIndex)) { from = i + 1; break; }
                }
            }
            List<Object> page = new ArrayList<>();
            for (int i = from; i < list.size() && page.size() < pageSize; i++) page.add(eventJson(r, list.get(i)));
            return Res.ok(page);
        });
    }

    /** {keys[], region}: removes every event of the user's own cameras one of whose keys is listed; data = count. */
    private Res deleteRecords(Req r) {
        Set<String> keys = new HashSet<>();
        Object v = r.f.get("keys");
        if (v instanceof List) for (Object o : (List<?>) v) keys.add(keyOf(String.valueOf(o)));
        if (keys.isEmpty()) return Res.err(400, "keys needed");
        int n = 0;
        for (Camera c : cameras.values()) {
            if (!c.ownerId.equals(r.user.id)) continue;
            for (Iterator<Event> it = eventsOf(c).iterator(); it.hasNext(); ) {
                Event e = it.next();
                boolean hit = keys.contains(e.eventIndex) || keys.contains(e.msgIndex) || keys.contains(e.thumb);
                for (String k : e.videos) hit |= keys.contains(k);
                for (String k : e.snapshots) hit |= keys.contains(k);
                if (hit) { it.remove(); n++; }
            }
        }
        return Res.ok(n);
    }

    /**
     * ?endpoint=<https://host/key>: a file of an event on a camera the user can see. A video segment as
     * segmentFile lays it out; a picture (its thumb or a snapshot) as the app reads it (com.tutk.IOTC.FrameHeader):
     * a 32-byte file header (size 32), a 32-byte frame header (size 32 + payload, header size 32, encrypt id 1 when
     * the event is encrypted) and the payload, a small JPEG of a plain colour. An event whose seed names the owner's
     * privateKey was encrypted by the camera with it: its JPEG is AES/CBC/PKCS5Padding with the camera's key and IV
     * (cameraKeyIv), as the app's CameraCloudEncryptor decrypts it.
     */
    private Res file(Req r) throws Exception {
        String key = keyOf(r.str("endpoint"));
        for (Camera c : cameras.values()) {
            if (!canSee(r.user, c)) continue;
            for (Event e : eventsOf(c)) {
                boolean video = e.videos.contains(key);
                if (!video && !key.equals(e.thumb) && !e.snapshots.contains(key)) continue;
                byte[][] keyIv = e.privateKey.isEmpty() ? null : cameraKeyIv(e.privateKey, c.cid);
                if (video) {
                    Res res = Res.ok(null);
                    res.raw = segmentFile(segment(key), keyIv);
                    res.type = "application/octet-stream";
                    return res;
                }
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                g.setColor(new java.awt.Color(key.hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, 160, 90);
                g.dispose();
                java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "jpg", jpeg);
                byte[] payload = jpeg.toByteArray();
                if (keyIv != null) payload = cbc(Cipher.ENCRYPT_MODE, keyIv[0], keyIv[1]).doFinal(payload);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(64 + payload.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                b.putInt(0, 32).putInt(4, 32);
                b.putInt(32, 32 + payload.length).putInt(36, 32).putInt(40, keyIv == null ? 0 : 1);
                b.position(64);
                b.put(payload);
                Res res = Res.ok(null);
                res.raw = b.array();
                res.type = "application/octet-stream";
                return res;
            }
        }
        Res res = Res.err(404, "no such file");
        res.http = 404;
        return res;
    }

    /** A video segment's content: what the camera recorded (the stand-in's video is text). */
    public static byte[] segment(String key) {
        return ("stand-in video segment " + key + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A video segment as served (read by com.tutk.IOTC.Camera; ints big-endian): int n, then for a plain segment
     * (n = 0) its bytes; for an encrypted one n bytes of the segment's own AES-128 key encrypted with AES/GCM (the
     * camera's key, nonce = the first 12 bytes of its IV, AAD = the device's public key: what the app's
     * CameraCloudEncryptor.decryptCloudAesKey takes), int m and the m bytes of that public key, the 12-byte GCM tag,
     * a 16-byte IV and the segment in AES/CBC/PKCS5Padding with the segment's key and that IV.
     */
    private byte[] segmentFile(byte[] data, byte[][] keyIv) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        if (keyIv == null) {
            out.writeInt(0);
            out.write(data);
            return bytes.toByteArray();
        }
        byte[] aesKey = new byte[16], publicKey = new byte[32], iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(publicKey);
        random.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new GCMParameterSpec(96, Arrays.copyOf(keyIv[1], 12)));
        gcm.updateAAD(publicKey);
        byte[] wrapped = gcm.doFinal(aesKey);   // the key's 16 bytes, then the tag
        out.writeInt(16);
        out.write(wrapped, 0, 16);
        out.writeInt(publicKey.length);
        out.write(publicKey);
        out.write(wrapped, 16, 12);
        out.write(iv);
        out.write(cbc(Cipher.ENCRYPT_MODE, aesKey, iv).doFinal(data));
        return bytes.toByteArray();
    }

    private static Cipher cbc(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /**
     * A camera's media key and IV (16 bytes each) from its owner's account key (hex) and its UID, derived as the
     * app's CameraCloudEncryptor derives them: PBKDF2WithHmacSHA256, 1000 rounds, salt the UID; the key from the
     * lower-case key hex, the IV from the key's hex.
     */
    static byte[][] cameraKeyIv(String privateKeyHex, String uid) throws GeneralSecurityException {
        byte[] key = pbkdf2(privateKeyHex.toLowerCase(), uid);
        return new byte[][]{key, pbkdf2(hex(key), uid)};
    }

    private static byte[] pbkdf2(String password, String salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128)).getEncoded();
    }

    /** An account key's hash as the cloud keeps it (privateKeyHashHex, keyHashHex): the first 4 bytes of its MD5, hex. */
    static String keyHash(byte[] key) {
        try {
            return hex(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key), 4));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ------------------------------------------------------------------ firmware

    /** ?pid&swver&kelver&hwver&tutkver&locale&lang: data = the newer firmware's URL (…/v<version>/file), "" when up to date. */
    private Res ota(Req r) {
        Map<String, Object> fw = firmware.get(r.str("pid"));
        if (fw == null) return Res.ok("");
        String version = String.valueOf(fw.get("version"));
        return Res.ok(newer(version, r.str("swver")) ? String.valueOf(fw.get("url")) : "");
    }

    static boolean newer(String a, String b) {
        String[] x = a.replaceAll("^[vV]", "").split("\\D+"), y = b.replaceAll("^[vV]", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    // ------------------------------------------------------------------ seeds

    private static Object readSeed(String name) throws IOException {
        String dir = System.getProperty("stub.data");
        InputStream in = null;
        if (dir != null) in = new FileInputStream(Paths.get(dir, name).toFile());
        if (in == null) in = CloudApiServer.class.getResourceAsStream("/" + name);
        if (in == null && Files.exists(Paths.get("stubs/resources", name))) in = Files.newInputStream(Paths.get("stubs/resources", name));
        if (in == null) {
            System.err.println("CloudApiServer: no " + name + " (classpath root, stubs/resources/ or -Dstub.data)");
            return null;
        }
        try (InputStream i = in) { return Json.parse(new String(i.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /**
     * cloud-events.json: {"events": {cid: [{eventIndex, msgIndex, day (0 today, -1 yesterday...), time "HH:mm:ss"
     * (or eventTime ms), duration s, eventType, keyHashHex, privateKey (hex: the owner's key the camera encrypted
     * the event with; keyHashHex is then its hash), thumb, videos[], snapshots[]}]}};
     * cloud-firmware.json: {"firmware": {pid: {version, url}}}.
     */
    @SuppressWarnings("unchecked")
    private void loadSeeds() throws IOException {
        Object seed = readSeed("cloud-events.json");
        Map<String, Object> byCid = seed == null ? null : (Map<String, Object>) ((Map<String, Object>) seed).get("events");
        if (byCid != null) {
            for (Map.Entry<String, Object> e : byCid.entrySet()) {
                List<Event> list = new ArrayList<>();
                for (Object o : (List<Object>) e.getValue()) list.add(event((Map<String, Object>) o));
                events.put(e.getKey().toUpperCase(), list);
            }
        }
        Object fw = readSeed("cloud-firmware.json");
        Map<String, Object> byPid = fw == null ? null : (Map<String, Object>) ((Map<String, Object>) fw).get("firmware");
        if (byPid != null) for (Map.Entry<String, Object> e : byPid.entrySet()) firmware.put(e.getKey(), (Map<String, Object>) e.getValue());
    }

    @SuppressWarnings("unchecked")
    private static Event event(Map<String, Object> m) {
        Event e = new Event();
        e.eventIndex = str(m.get("eventIndex"));
        e.msgIndex = str(m.get("msgIndex"));
        e.keyHashHex = str(m.get("keyHashHex"));
        e.privateKey = str(m.get("privateKey"));
        if (!e.privateKey.isEmpty()) e.keyHashHex = keyHash(unhex(e.privateKey));
        e.thumb = str(m.get("thumb"));
        e.eventType = m.get("eventType") == null ? 1 : ((Number) m.get("eventType")).intValue();
        if (m.get("eventTime") != null) {
            e.eventTime = ((Number) m.get("eventTime")).longValue();
        } else {
            Calendar cal = Calendar.getInstance();
            int[] hms = Arrays.stream(str(m.get("time")).split(":")).mapToInt(Integer::parseInt).toArray();
            cal.add(Calendar.DAY_OF_MONTH, m.get("day") == null ? 0 : ((Number) m.get("day")).intValue());
            cal.set(Calendar.HOUR_OF_DAY, hms[0]);
            cal.set(Calendar.MINUTE, hms[1]);
            cal.set(Calendar.SECOND, hms.length > 2 ? hms[2] : 0);
            cal.set(Calendar.MILLISECOND, 0);
            e.eventTime = cal.getTimeInMillis();
        }
        e.endTime = e.eventTime + (m.get("duration") == null ? 0 : ((Number) m.get("duration")).longValue() * 1000);
        if (m.get("videos") != null) for (Object o : (List<Object>) m.get("videos")) e.videos.add(str(o));
        if (m.get("snapshots") != null) for (Object o : (List<Object>) m.get("snapshots")) e.snapshots.add(str(o));
        return e;
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    // ------------------------------------------------------------------ JSON

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        private RuntimeException error() { return new IllegalArgumentException("bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    if (s.charAt(i) != '"') throw error();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw error();
                    m.put(k, value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error();
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, ((List<?>) v).get(k));
                }
                sb.append(']');
            } else {
                write(sb, String.valueOf(v));
            }
        }
    }
}
