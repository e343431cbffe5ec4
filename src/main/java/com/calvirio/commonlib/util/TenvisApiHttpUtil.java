/*
 * Sends JSON requests to a camera-cloud REST API over HttpURLConnection and hands the parsed
 * TenvisApiResultModel back, either directly or on the main thread through ResponseHandler. The
 * async methods queue a task on threadPoolExecutor. That task calls get, post or upload, and get
 * and post run request() on requestExecutor, polling until it finishes or stop() is called. User
 * calls read the stored account's auth for a Bearer header. A -504 result makes them call
 * refreshToken, which saves the new value through DatabaseManager and then repeats the request.
 * Non-HTTP failures come back as negative codes rather than exceptions, and 10000 means the wait
 * was stopped.
 */
package com.calvirio.commonlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tutk.IOTC.JSONHelper;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.AccountViewModel;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求网络
 */

public class TenvisApiHttpUtil {
    /**
     * Pool sizing example: with 4 processors the pools get 5 core and 9 maximum threads, kept
     * alive 5 seconds. Because each LinkedBlockingQueue is unbounded, ThreadPoolExecutor queues
     * extra tasks once the core threads are busy and does not start threads beyond the core size.
     */
    private static final long KEEP_ALIVE = 5L;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    //申请一个线程池并发度
    private static final Executor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // request() itself runs on this separate pool, so waiting tasks never block the requests they wait for.
    private static final Executor requestExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Per instance while the pools are static; volatile so that stop() from any thread is seen by
     * the polling loop in requestByTask and by the check at the top of refreshToken.
     */
    private volatile boolean isRunning = true;//线程是运行的就是true

    /**
     * After this, any requestByTask wait returns 10000 and refreshToken returns -100 without a
     * request; nothing sets the flag back to true.
     */
    public void stop() {
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Callbacks from the async methods run on the main looper, so implementations may touch UI
     * directly.
     */
    public interface ResponseHandler {
        void onResponse(TenvisApiResultModel resultModel);//实现响应的接口申明在这里
    }

    /**
     * Public variants send no authorization header; the User variants read the stored account's
     * auth and refresh it on -504.
     */
    public void getByPublic(String url, int times, ResponseHandler handler) {
        requestAsync(false, null, url, times, handler);
    }

    /**
     * Returns -504 through the handler without any request when no account is stored.
     */
    public void getByUser(Context context, String url, int times, ResponseHandler handler) {
        requestUserAsync(context, false, null, url, times, handler);
    }

    public void postByPublic(String url, JSONObject body, int times, ResponseHandler handler) {
        requestAsync(true, body, url, times, handler);
    }

    public void postByUser(Context context, String url, JSONObject body, int times, ResponseHandler handler) {
        requestUserAsync(context, true, body, url, times, handler);
    }


    /**
     * Collects credentials and device data (push token, device id, model, OS release, app version)
     * into one JSON object.
     */
    public void getToken(String accountName, String password, int times, ResponseHandler handler) {
        String url = "https://api.camera-cloud.example/api/UserAccount/token";
        JSONObject body = new JSONObject();
        try {
            body.put("email", accountName);
            body.put("password", password);
            body.put("pushToken", TwsDataValue.getFcmToken());
            body.put("devIdentity", TwsDataValue.getDeviceID());
            body.put("phoneModel", Build.MODEL);
            body.put("os", Build.VERSION.RELEASE);
            body.put("appVersion", SyncServerDataUtils.getAppVersion());
            body.put("clientType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // isPost is false, so requestAsync turns each body key into a URL-encoded query parameter
        // of a GET rather than sending a JSON body.
        requestAsync(false, body, url, times, handler);
    }

    /**
     * Same shape as requestUserAsync, but runs uploadUser, whose file upload and token-refresh
     * loop happen on the pool thread.
     */
    public void uploadByUserAsync(final Context context,  final String url,final File file, final int times, final ResponseHandler responseHandler) {
        // Created here, but its looper is the main one, so the callback reaches the main thread
        // whatever thread calls this.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final TenvisApiResultModel resultModel = uploadUser(context,url, file, times);
                if (resultModel == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(resultModel);
                        }
                    }
                });

            }
        };
        threadPoolExecutor.execute(task);
    }

    /**
     * Static and synchronous; it runs on whatever thread refreshToken is using when the server
     * rejects the token.
     */
    public static void clearAccountData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes the preferences before returning, so later reads in this process already
        // see them.
        preferences.edit().putBoolean("needClearPush", false).putLong("hideads1", System.currentTimeMillis()).commit();
        DatabaseManager dm = new DatabaseManager(context);
        dm.removeAccount();
        dm.clearCloudCameraSnapshot();
        TwsDataValue.setCameraListNull();
        SyncServerDataUtils.refreshCameraFragmentItems();
    }

    /**
     * Returns -504 at once when no account is stored. Otherwise the upload uses the account's auth
     * as the Bearer value.
     */
    private TenvisApiResultModel uploadUser(Context context, String url, File file, int times) {
        DatabaseManager dm = new DatabaseManager(context);
        if (dm.getAccount() == null) {
            TenvisApiResultModel result = new TenvisApiResultModel();
            result.setCode(-504);
            return result;
        }
        TenvisApiResultModel resultTemp = upload(url, file, dm.getAccount().getAuth(), times);
        // On -504 the token is refreshed with up to 3 attempts. On success the whole method runs
        // again, re-reading the account so the new auth is used. There is no limit on how many
        // times this refresh-and-repeat can happen.
        if (resultTemp.getCode() == -504) {
            resultTemp = refreshToken(context, 3);
            if (resultTemp.getCode() == 0) {
                return uploadUser(context, url, file, times);
            }
        }
        return resultTemp;
    }


    /**
     * Fire-and-forget: the result of refreshToken is discarded, and only the saved account
     * changes.
     */
    public void refreshTokenAsync(final Context context, final int times) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                refreshToken(context, times);
            }
        };
        threadPoolExecutor.execute(task);
    }

    /**
     * Here times counts attempts, not milliseconds. Example: times = 3 with the server failing
     * each time gives three GETs, then times reaches 0 and -100 is returned.
     */
    public TenvisApiResultModel refreshToken(Context context, int times) {
        // Forcing times to -1 lets a stopped instance fall into the -100 branch below.
        if (!isRunning) {
            times = -1;
        }
        if (times <= 0) {
            TenvisApiResultModel result = new TenvisApiResultModel();
            result.setCode(-100);
            return result;
        }
        DatabaseManager dm = new DatabaseManager(context);
        AccountViewModel account = dm.getAccount();
        // A refresh needs a non-empty token. An account without one is cleared and reported as
        // -504.
        if (account != null && account.getToken() != null && !account.getToken().isEmpty()) {
            // The current auth goes in the query string, while the stored token is sent as the
            // Bearer header by get() below.
            String url = String.format("https://api.camera-cloud.example/api/UserInfo/RequestToken?token=%s", account.getAuth());
            // 30000 is a millisecond connect and read timeout for this single attempt, separate
            // from the attempt count.
            TenvisApiResultModel result = get(url, true, account.getToken(), 30000);
            if (result.getCode() == 0) {
                // Stores the data returned by the server with the account's id, email and token,
                // which is what requestUser and uploadUser read back as auth.
                dm.saveAccount(account.getId(), account.getEmail(), result.getData(), account.getToken());
                return result;
            } else if (result.getCode() == 205) {
                // 205 means the refresh is rejected outright, so local account data is wiped and
                // no retry is made.
                clearAccountData(context);
                TenvisApiResultModel result2 = new TenvisApiResultModel();
                result2.setCode(-504);
                return result2;
            } else {
                // Any other code, including HTTP failures and stop timeouts, uses up one attempt
                // and tries again.
                return refreshToken(context, times - 1);
            }
        } else {
            // The account is cleared only if one exists; with no account the call returns -504
            // without touching storage.
            if (account != null) {
                clearAccountData(context);
            }
            TenvisApiResultModel result = new TenvisApiResultModel();
            result.setCode(-504);
            return result;
        }

    }

    /**
     * Runs requestUser on the pool thread and posts its result to responseHandler on the main
     * thread.
     */
    private void requestUserAsync(final Context context, final boolean isPost, final JSONObject body, final String url, final int times, final ResponseHandler responseHandler) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final TenvisApiResultModel resultModel = requestUser(context, isPost, body, url, times);
                if (resultModel == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(resultModel);
                        }
                    }
                });
            }
        };
        threadPoolExecutor.execute(task);
    }

    /**
     * Uses the given auth instead of the stored account, so a -504 is passed to the handler as is
     * and no refresh is attempted.
     */
    public void postByAuth(final String url, final String auth,final JSONObject body,  final int times, final ResponseHandler responseHandler) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final TenvisApiResultModel resultModel = post(url, body, true,auth, times);
                if (resultModel == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(resultModel);
                        }
                    }
                });
            }
        };
        threadPoolExecutor.execute(task);
    }

    /**
     * Shared by the Public variants and getToken; the request carries no authorization header.
     */
    private void requestAsync(final boolean isPost, final JSONObject body, final String url, final int times, final ResponseHandler responseHandler) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String mUrl = url;
                TenvisApiResultModel resultModel = null;
                if (isPost) {
                    resultModel = post(mUrl,body, false,null, times);
                } else {
                    // Builds key=value pairs joined by &, with values passed through
                    // HttpUtils.UrlEncode. A key whose value can't be read as a string is logged
                    // and skipped.
                    if (body != null) {
                        Iterator<String> it = body.keys();
                        String tempUrl = "";
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                if (!tempUrl.equals("")) {
                                    tempUrl += "&";
                                }
                                tempUrl += key + "=" + HttpUtils.UrlEncode(body.getString(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Example: a URL already holding "?id=5" gets "&" plus the pairs; a URL
                        // without "?" gets "?" plus the pairs.
                        if (mUrl.indexOf("?") > 0) {
                            mUrl += "&" + tempUrl;
                        } else {
                            mUrl += "?" + tempUrl;
                        }
                    }
                    resultModel = get(mUrl, false,null, times);
                }
                if (resultModel == null) {
                    return;
                }
                final TenvisApiResultModel result = resultModel;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(result);
                        }
                    }
                });
            }
        };
        threadPoolExecutor.execute(task);
    }

    /**
     * Synchronous form of the user request; it blocks the caller for the whole request, including
     * any refresh, so it must run off the main thread.
     */
    public TenvisApiResultModel requestUser(Context context, boolean isPost, JSONObject body, String url, int times) {
        DatabaseManager dm = new DatabaseManager(context);
        // Returns -504 without a request when no account is stored, the same code a rejected token
        // gives.
        if (dm.getAccount() == null) {
            TenvisApiResultModel result = new TenvisApiResultModel();
            result.setCode(-504);
            return result;
        }
        TenvisApiResultModel resultTemp = null;
        if (isPost) {
            resultTemp = post(url, body, true,dm.getAccount().getAuth(), times);
        } else {
            resultTemp = get(url, true,dm.getAccount().getAuth(), times);
        }
        // This is a refresh-and-repeat like in uploadUser, but the request is repeated only once.
        // The repeat re-reads the account, so the auth saved by refreshToken is used.
        if (resultTemp.getCode() == -504) {
            resultTemp = refreshToken(context, 3);
            if (resultTemp.getCode() == 0) {
                if (isPost) {
                    resultTemp = post(url, body, true, dm.getAccount().getAuth(), times);
                } else {
                    resultTemp = get(url, true, dm.getAccount().getAuth(), times);
                }
            }
        }
        return resultTemp;
    }

    /**
     * Runs refreshToken with 3 attempts on the pool thread and delivers its code, for example 0,
     * -504 or -100, to the handler on the main thread.
     */
    public void refreshAuthTokenAsync(final Context context, final ResponseHandler responseHandler) {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final TenvisApiResultModel resultModel = refreshToken(context, 3);
                if (resultModel == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(resultModel);
                        }
                    }
                });
            }
        };
        threadPoolExecutor.execute(task);
    }




    /**
     * Sends the raw file bytes as a POST body with a Bearer header and maps the HTTP status to
     * result codes; unlike request(), 403 becomes -104 here.
     */
    private TenvisApiResultModel upload(String url, File file, String auth, int times) {

        TenvisApiResultModel resultModel = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fileInputStream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Here times is used directly as a millisecond timeout for both connect and read.
            conn.setReadTimeout(times);
            conn.setConnectTimeout(times);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("authorization", "Bearer " + auth);
            conn.connect();
            // The connection is already open at this point; a null file still returns 400, and the
            // finally block disconnects it.
            if (file == null) {
                resultModel = new TenvisApiResultModel();
                resultModel.setCode(400);
                return resultModel;
            }
            dos = new DataOutputStream(conn.getOutputStream());
            fileInputStream = new FileInputStream(file);
            // Copies the file in 1024-byte chunks straight into the request body, with no
            // multipart framing.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fileInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, len);
            }
            fileInputStream.close();
            dos.flush();

            int code =conn.getResponseCode();
            switch (code){
                case HttpURLConnection.HTTP_OK:
                    is = conn.getInputStream();
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    int ch;
                    // Reads the response one byte at a time, then decodes the whole buffer as
                    // UTF-8 before parsing.
                    while ((ch = is.read()) != -1) {
                        result.write(ch);
                    }

                    try {
                        // A body that JSONHelper can't map, or maps to null, becomes -501 so that
                        // callers always get a non-null model.
                        resultModel = JSONHelper.parseObject(result.toString("UTF-8"), TenvisApiResultModel.class);
                        if (resultModel == null) {
                            resultModel = new TenvisApiResultModel();
                            resultModel.setCode(-501);
                        }
                    } catch (Exception e) {
                        resultModel = new TenvisApiResultModel();
                        resultModel.setCode(-501);
                        e.printStackTrace();
                    }
                    break;
                // 401 becomes -504, which uploadUser reads as the signal to refresh the token.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-504);
                    return resultModel;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-104);
                    return resultModel;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-100);
                    return resultModel;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(500);
                    return resultModel;
                case HttpURLConnection.HTTP_NOT_FOUND:
                default:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-100);
                    return resultModel;

            }
        } catch (IOException e) {
            // Network or stream failures become 400; any other exception becomes -100.
            e.printStackTrace();
            resultModel = new TenvisApiResultModel();
            resultModel.setCode(400);
            return resultModel;
        } catch (Exception e) {
            e.printStackTrace();
            resultModel = new TenvisApiResultModel();
            resultModel.setCode(-100);
            return resultModel;
        } finally {
            // Each close is wrapped in its own try so one failure does not skip the rest;
            // disconnect is last.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultModel;
    }



    /**
     * isUserRequest decides whether auth is sent as a Bearer header.
     */
    private TenvisApiResultModel post(String url, JSONObject body, boolean isUserRequest,String auth, int times) {
        return requestByTask(true, url, body, isUserRequest,auth, times);
    }

    /**
     * Runs request() as a separate task on requestExecutor and blocks the calling thread until
     * that task finishes or stop() is called. The async wrappers call this from a pool thread,
     * which waits while a requestExecutor thread runs the request.
     */
    private TenvisApiResultModel requestByTask(final boolean isPost, final String urlStr, final JSONObject body, final boolean isUserRequest,final String auth, final int times){
        // The Callable only forwards to request(), which turns its own exceptions into result
        // codes.
        FutureTask<TenvisApiResultModel> task = new FutureTask<>(new Callable<TenvisApiResultModel>() {
            @Override
            public TenvisApiResultModel call() throws Exception {
                return request(isPost, urlStr, body,isUserRequest,auth, times);
            }
        });
        requestExecutor.execute(task);// 运行请求的网络服务
        // Stays 10000 if stop() ends the wait before the task completes.
        TenvisApiResultModel result = new TenvisApiResultModel();
        result.setCode(10000);// 运行过程中 是10000
        // Checks completion every 500 ms, so a finished request can wait up to about that long
        // before being picked up.
        while (isRunning) {
            if (!task.isDone()) {//当线程运行的时候
                try {
                    // An interrupt is printed and swallowed; the loop keeps polling until the task
                    // is done or stop() is called.
                    Thread.sleep(500);//线程阻塞500ms
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                // The task is already done here, so get() returns at once; the timeout value has
                // no effect on how long it waits.
                result = task.get(times, TimeUnit.MICROSECONDS);//微秒
            } catch (Exception e) {
                e.printStackTrace();
                result = new TenvisApiResultModel();
                result.setCode(-100);
            }
            break;
        }
        // Reached after stop(); cancel(true) interrupts the requestExecutor thread that is still
        // blocked in I/O.
        if (!task.isDone()) {
            result.setCode(10000);
            task.cancel(true);//如果任务没有完成，则任务取消，一般只要拿到数据任务就结束了
        }
        return result;
    }

    /**
     * No body is passed, so request() never opens an output stream for a GET.
     */
    private TenvisApiResultModel get(String url, boolean isUserRequest, String auth, int times) {
        return requestByTask(false, url, null, isUserRequest,auth, times);
    }

    /**
     * Performs one blocking HTTP exchange and never throws; every path ends with a non-null model,
     * either parsed from the body on 200 or built with a code.
     */
    private TenvisApiResultModel request(boolean isPost, String api, JSONObject body, boolean isUserRequest, String auth, int times) {
        InputStream is = null;
        PrintWriter pw = null;
        ByteArrayOutputStream bos = null;
        TenvisApiResultModel resultModel = null;
        HttpURLConnection conn = null;
        // 日志中不输出查询参数（可能包含密码或令牌）
        String logApi = api != null && api.indexOf('?') >= 0 ? api.substring(0, api.indexOf('?')) : api;
        try {
            L.i("httpRequest","api request:"+logApi+" post:"+isPost);
            // The full URL, query included, is used for the request; only logApi omits the query
            // string.
            conn = (HttpURLConnection) new URL(api).openConnection();
            // times is a millisecond timeout here; callers pass the same value that elsewhere
            // counts attempts.
            conn.setReadTimeout(times);
            conn.setConnectTimeout(times);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            // Without this header the server sees an anonymous call, which is why a 401 maps to
            // -103 below rather than -504.
            if (isUserRequest) {
                conn.setRequestProperty("authorization", "Bearer " + auth);
            }
            if (isPost) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } else {
                conn.setRequestMethod("GET");
            }
            // Writes the JSON text unbuffered and flushes so that it is sent before
            // getResponseCode() reads the reply.
            if (body != null) {
                pw = new PrintWriter(conn.getOutputStream());
                pw.print(body.toString());
                pw.flush();
            }
            // getResponseCode() sends the request and blocks until the status line arrives or the
            // read timeout expires.
            int responseCode = conn.getResponseCode();
            L.i("httpRequest","api response code:"+responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    is = conn.getInputStream();
                    bos = new ByteArrayOutputStream();
                    byte[] temp = new byte[128];
                    int size = 0;
                    while ((size = is.read(temp)) != -1) {
                        bos.write(temp, 0, size);
                    }
                    bos.flush();

                    try {
                        // toString() without a charset decodes with the platform default, unlike
                        // upload(), which names UTF-8.
                        String responseStr = bos.toString();
                        resultModel = JSONHelper.parseObject(responseStr, TenvisApiResultModel.class);
                        if (resultModel == null) {
                            L.i("httpRequest","result is null");
                            resultModel = new TenvisApiResultModel();
                            resultModel.setCode(-501);
                        } else {
                            L.i("httpRequest","result: code="+resultModel.getCode()+";msg="+resultModel.getMessage());
                        }
                    } catch (Exception e) {
                        L.i("httpRequest"," pase error:"+e.getMessage());
                        resultModel = new TenvisApiResultModel();
                        resultModel.setCode(-501);
                        e.printStackTrace();
                    }
                    break;
                // Only user requests report -504, so only they trigger the token refresh in
                // requestUser and uploadUser.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (isUserRequest) {
                        resultModel = new TenvisApiResultModel();
                        resultModel.setCode(-504);
                    } else {
                        resultModel = new TenvisApiResultModel();
                        resultModel.setCode(-103);

                    }
                    break;
                // 403 is treated like a rejected user token, for public requests too.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-504);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-100);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(500);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                default:
                    resultModel = new TenvisApiResultModel();
                    resultModel.setCode(-100);

                    break;
            }


        } catch (IOException e1) {
            // Network failures, timeouts included, give -101, separate from -100 for other
            // exceptions.
            L.i("httpRequest","api response Exception:"+logApi);
            e1.printStackTrace();
            resultModel = new TenvisApiResultModel();
            resultModel.setCode(-101);

        } catch (Exception ex) {
            L.i("httpRequest","api response Exception:"+logApi);
            ex.printStackTrace();
            resultModel = new TenvisApiResultModel();
            resultModel.setCode(-100);

        } finally {
            // Closes the input stream, then disconnects, then closes the writer and the buffer,
            // each with its own errors ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex2) {
                }
            }
            try {
                if (conn != null) {
                    conn.disconnect();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception ex3) {
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                }
            }
        }

        return resultModel;
    }
}
