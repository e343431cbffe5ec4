/*
 * Fetches event thumbnails for a camera, using cached copies when present. Otherwise it downloads
 * a frame file over HTTP, checks its header layout, and decrypts or decodes the payload into a
 * Bitmap. The result and an encryption status go back through a callback. DownloadCache runs on
 * the caller's thread: it checks the key hash, builds a DownLoadCacheTask, wraps it in a
 * DownLoadImageFuture and starts it on its own thread. The instance's semaphore caps running
 * downloads at seven, and its running_tasks list lets the oldest be cancelled when too many are
 * listed. Each future releases its permit and removes itself from the list when it finishes.
 */
package com.calvirio.commonlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.FrameHeader;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

public class DownloadImageUtil {
    /**
     * The yyyyMMdd string built from the event time is passed with the uid and path to
     * FileOperationUtil to locate the cache entry. It uses the default time zone.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Map<String, Object> getUrlParams(String param) {
        Map<String, Object> map = new HashMap<String, Object>(0);
        String params = param.replace("?", ";");
        if (!params.contains(";")) {
            return map;
        }
        // the query part only exists when something follows the separator
        if (params.split(";").length > 1) {
            String[] arr = params.split(";")[1].split("&");
            for (String s : arr) {
                String[] arr1 = s.split("=");
                if (arr1.length > 1) {
                    map.put(s.split("=")[0], s.split("=")[1]);
                } else if (arr1.length == 1) {
                    map.put(s.split("=")[0], "");
                }
            }
            return map;
        }
        return map;
    }

    /**
     * Holds futures in start order, oldest first. Every access synchronizes on the list itself,
     * because worker threads remove entries while the caller adds and evicts them.
     */
    LinkedList<DownLoadImageFuture<Bitmap>> running_tasks = new LinkedList<>();
    /**
     * Set by the constructor. One permit is taken before each task starts and given back when its
     * future's run returns.
     */
    Semaphore semaphore;


    /**
     * Status codes passed to the callback: not encrypted, encrypted with a known key, and no
     * usable key.
     */
    public static final int NoEncryption = 0;
    public static final int Encryped = 1;
    public static final int NoKey = 2;

    public void DownloadCache(Context context, IMyCamera camera, String fileServer, VideoPlayTimes videoPlayTimes, DownloadCompletedCallback completedCallback) {
        if (TextUtils.isEmpty(fileServer)) {
            return;
        }
        // Scheme-relative addresses such as "//host/x.jpg" get "https:" prepended.
        if (fileServer.startsWith("//")) {
            fileServer = "https:" + fileServer;
        }
        String fileUrl = fileServer;
        String filePath = videoPlayTimes.getEventIndex();
        String hex = videoPlayTimes.getKeyHashHex();

        Log.e("1111tenvisty", "hex:" + videoPlayTimes.getKeyHashHex());
        Log.e("1111tenvisty", "data:" + simpleDateFormat1.format(videoPlayTimes.getEventTime()));
        int encryptionStatus = NoEncryption;
        // A key hash counts only if it is non-empty, is not the one excluded value, and is not
        // made entirely of zeros. Otherwise the status stays NoEncryption.
        if (!TextUtils.isEmpty(hex) && !(hex.equals("0a334779")) && !TextUtils.isEmpty(hex.replaceAll("^(0+)", ""))) {
            Log.e("1111tenvisty", hex.replaceAll("^(0+)", ""));
            // If neither a stored account key nor a shared-camera key/IV matches, the callback
            // gets NoKey on this calling thread and no download starts.
            if (TextUtils.isEmpty(CameraCloudEncryptor.getAccountKeyByHex(hex)) == false || CameraCloudEncryptor.getShareCameraKeyIv(camera.getUid(), hex) != null) {
                encryptionStatus = Encryped;
            } else {
                if (completedCallback != null) {
                    completedCallback.downloadCompleted(NoKey, null);
                }
                return;
            }
        }
        String uid = "";
        String dateStr = "";
        long timestamp = videoPlayTimes.getEventTime();
        // A failure here leaves the empty defaults, which the check below turns into a silent
        // return with no callback.
        try {
            filePath = HttpUtils.UrlDecode(filePath);
            uid = camera.getUid();
            dateStr = simpleDateFormat.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (filePath.isEmpty() || uid.isEmpty() || dateStr.isEmpty() || timestamp <= 0) {
            return;
        }

        L.i("eventmsg", "" + running_tasks.size());
        // With more than six tasks listed, the oldest is removed. If it is still running it is
        // cancelled, which disconnects its HTTP request and interrupts its thread.
        if (running_tasks.size() > 6) {
            try {
                DownLoadImageFuture<Bitmap> downLoadCacheFuture;
                synchronized (running_tasks) {
                    downLoadCacheFuture = running_tasks.removeFirst();
                }
                if (downLoadCacheFuture != null && !downLoadCacheFuture.isDone()) {
                    downLoadCacheFuture.cancel(true);
                    L.i("eventmsg", "cancle:" + running_tasks.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DownLoadCacheTask downLoadCacheTask = new DownLoadCacheTask(context, camera, fileUrl, uid, timestamp, filePath, "jpg", dateStr, encryptionStatus, hex, completedCallback);
        DownLoadImageFuture<Bitmap> futureTask = new DownLoadImageFuture<Bitmap>(downLoadCacheTask);
        try {
            // Blocks the calling thread until one of the seven permits is free. An interrupt here
            // abandons the request without a callback.
            semaphore.acquire();
            Log.e("1111tenvisty", timestamp + " acquire");
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        // The future is listed only after a permit is held, so the list tracks only tasks that are
        // about to start.
        synchronized (running_tasks) {
            running_tasks.addLast(futureTask);
        }
        // Each download gets its own thread. The future's run releases the permit even when the
        // task was cancelled before it began.
        new Thread(futureTask).start();
    }

    /**
     * Does the work for one request on a worker thread. Its result reaches the caller only through
     * the callback, since call always returns null.
     */
    private static class DownLoadCacheTask implements Callable<Bitmap> {
        private Context context;
        private String fileServerUrl;
        private String filePath;
        private String fileExtension;
        private String date;
        IMyCamera camera;
        private String uid;
        private String oss_key;
        private long eventtime = 0;
        private HttpURLConnection conn;
        private InputStream inputStreamResponse, inputStream;
        /**
         * Read buffer used to copy the response or the cached file into byteArrayOutputStream.
         */
        private byte[] bytes = new byte[1024];
        int nDataLen[] = new int[1];
        ByteArrayOutputStream byteArrayOutputStream;
        byte[] indatas;
        DownloadCompletedCallback completedCallback;
        private int encryptionStatus;
        private String hex;
        /**
         * Set just before the success callback. If the callback itself throws, this stops call
         * from sending a second callback with a null bitmap.
         */
        private boolean callbackSent;

        public DownLoadCacheTask(Context context, IMyCamera camera, String fileServer, String uid, long eventtime, String filePath, String fileExtension, String date, int encryptionStatus, String hex, DownloadCompletedCallback completedCallback) {
            this.completedCallback = completedCallback;
            this.context = context;
            fileServerUrl = fileServer;
            this.uid = uid;
            this.eventtime = eventtime;
            this.filePath = filePath;
            this.date = date;
            this.fileExtension = fileExtension;
            this.camera = camera;
            this.encryptionStatus = encryptionStatus;
            this.hex = hex;
        }

        /**
         * Called from the future's cancel to abort a request blocked in connect or read. Before
         * the connection opens, conn is null and nothing happens.
         */
        public void disconnect() {
            Log.e("1111tenvisty", "disconnect");
            if (conn != null) {
                conn.disconnect();
            }
        }


        @Override
        public Bitmap call() {
            Log.e("1111tenvisty", eventtime + " start");
            try {
                // A task cancelled before it starts returns without any callback.
                if (Thread.currentThread().isInterrupted())
                    return null;
                downloadCache();
            } catch (Exception e) {
                e.printStackTrace();
                // A file that could not be parsed or decoded is dropped so the next request downloads again.
                if (indatas != null) {
                    FileOperationUtil.deleteFile(filePath, date, uid);
                }
                // The failure callback reports the status known so far with a null bitmap. It is
                // skipped when the task was cancelled.
                if (completedCallback != null && !callbackSent && !Thread.currentThread().isInterrupted()) {
                    completedCallback.downloadCompleted(encryptionStatus, null);
                }
            } finally {
                // Dropping the buffers and closing every stream here covers success, early return
                // and failure alike.
                bytes = null;
                indatas = null;
                nDataLen = null;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (inputStreamResponse != null) {
                        inputStreamResponse.close();
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("1111tenvisty", eventtime + " end");
            }
            return null;
        }

        private void downloadCache() throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                Log.e("1111tenvisty", eventtime + " cancle");
                return;
            }
            // Two cache lookups are made: the raw frame file and an already decoded bitmap. A
            // decoded bitmap wins and skips parsing entirely.
            inputStream = FileOperationUtil.getFile(filePath, date, uid, fileExtension);
            if (Thread.currentThread().isInterrupted()) {
                Log.e("1111tenvisty", eventtime + " cancle");
                return;
            }
            Bitmap bitmap = FileOperationUtil.getBitmap(filePath, date, uid, fileExtension);
            if (bitmap == null) {
                // With no raw file either, the frame is fetched from the server; with a raw file,
                // it is parsed from disk.
                if (inputStream == null) {
                    L.e("1111tenvisty", eventtime + " request server");

                    if (fileServerUrl.startsWith("//")) {
                        fileServerUrl = "https:" + fileServerUrl;
                    }
                    L.e("newdownload", eventtime + " load in https");
                    URL url = new URL(fileServerUrl);
                    L.i("eventmsg", eventtime + " requesting server");
                    L.e("1111tenvisty", eventtime + " requesting");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(30000);
                    // The bearer token comes from the stored account. With no account, an empty
                    // token is sent.
                    DatabaseManager dbmanager = new DatabaseManager(context);
                    String auth = "";
                    if (dbmanager.getAccount() != null) {
                        auth = dbmanager.getAccount().getAuth();
                    }
                    conn.addRequestProperty("authorization", "Bearer " + auth);
                    conn.setConnectTimeout(30000);
                    // getResponseCode performs the request. Any response other than 200 leaves
                    // inputStream null, so the method returns below without any callback.
                    int responseCode = conn.getResponseCode();
                    L.e("1111tenvisty", eventtime + " requesting end");
                    L.i("eventmsg", eventtime + " requesting end server");
                    L.i("eventmsg", "response end");
                    if (Thread.currentThread().isInterrupted()) {
                        Log.e("1111tenvisty", eventtime + " cancle");
                        return;
                    }

                    if (responseCode == 200) {
                        inputStream = conn.getInputStream();
                        if (Thread.currentThread().isInterrupted()) {
                            L.e("1111tenvisty", eventtime + " cancle");
                            return;
                        }
                        // The body is written to the cache and the returned stream is read
                        // instead, so the next request for this event finds the raw file.
                        inputStream = FileOperationUtil.saveFile(filePath, inputStream, date, uid, fileExtension);
                    }
                } else {
                    L.e("newdownload", eventtime + " load in file 1");
                }
                // An interruption at this point also returns without a callback.
                if (inputStream != null && !Thread.currentThread().isInterrupted()) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    int len;
                    while ((len = inputStream.read(bytes)) != -1) {
                        byteArrayOutputStream.write(bytes, 0, len);
                    }
                    inputStream.close();
                    indatas = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    if (Thread.currentThread().isInterrupted()) {
                        L.e("1111tenvisty", eventtime + " cancle");
                        return;
                    }
                    // Expected layout: a file header whose 32-byte base gives the file header
                    // size, then a frame header whose base gives its own header size and the
                    // frame's total size, then the payload. Fewer than 32 bytes cannot hold the
                    // first base.
                    if (indatas.length < 32) {
                        throw new IOException("invalid frame data");
                    }
                    byte[] headRaw = new byte[32];
                    System.arraycopy(indatas, 0, headRaw, 0, 32);
                    int headerSize = new FrameHeader(headRaw).getSize();
                    // This bound keeps room for the 32-byte frame header that follows the file
                    // header.
                    if (headerSize < 32 || headerSize > indatas.length - 32) {
                        throw new IOException("invalid frame data");
                    }
                    // Bytes 32 up to headerSize form the file header's extension.
                    byte[] extRaw = new byte[headerSize - 32];
                    System.arraycopy(indatas, 32, extRaw, 0, headerSize - 32);

                    // headRaw is reused for the frame header, since the file header's size has
                    // already been read.
                    System.arraycopy(indatas, headerSize, headRaw, 0, 32);
                    FrameHeader frameHeader = new FrameHeader(headRaw);
                    int frmSize = frameHeader.getSize();
                    int headSize = frameHeader.getHeadersize();
                    // Worked example: 1000 bytes with headerSize 64, headSize 48 and frmSize 900
                    // pass the checks (48 ≤ 936, 852 ≤ 888). extRaw is bytes 32–63, headExtRaw is
                    // bytes 96–111, and frmData is 852 bytes from offset 112. Any failed bound
                    // throws, so the catch in call deletes the cached file.
                    if (headSize < 32 || headSize > indatas.length - headerSize
                            || frmSize < headSize || frmSize - headSize > indatas.length - headerSize - headSize) {
                        throw new IOException("invalid frame data");
                    }

                    boolean isEncryped = false;
                    // The frame header, not the earlier key-hash check, decides whether decryption
                    // is attempted. The status sent to the callback is reset to match it.
                    if (frameHeader.getEncryptID() > 0) {
                        isEncryped = true;
                    }

                    byte[] headExtRaw = new byte[headSize - 32];
                    System.arraycopy(indatas, headerSize + 32, headExtRaw, 0, headSize - 32);

                    byte[] frmData = new byte[frmSize - headSize];

                    Bitmap resultBitmap = null;

                    L.e("newdownload", eventtime + " indatasSize:" + indatas.length + ",frmDataSize:" + frmData.length + " fileHeadSize:" + headerSize + ",videoFrameTotalSize:" + frmSize + ",videoHeadSize:" + headSize);

                    System.arraycopy(indatas, headerSize + headSize, frmData, 0, frmData.length);
                    L.e("1111tenvisty", " isEncryped:" + isEncryped + ":indatas[6]" + indatas[6 + 23]);
                    // Locking the class serializes decoding across all tasks of every instance.
                    synchronized (DownloadImageUtil.class) {
                        if (isEncryped) {
                            try {
                                // Any decrypt exception or null result is reported as NoKey.
                                resultBitmap = CameraCloudEncryptor.decrypt2BitmapAndSave(context, uid, frmData, extRaw, headExtRaw, hex, filePath, date, fileExtension);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (resultBitmap == null) {
                                encryptionStatus = NoKey;
                            } else {
                                encryptionStatus = Encryped;
                            }
                        } else {
                            encryptionStatus = NoEncryption;
                            // Fresh scratch arrays are passed on each call for the outputs the
                            // method fills.
                            resultBitmap = CameraCloudEncryptor.Decode2BitmapByData(frmData, new int[4], new int[1], uid, filePath, date, fileExtension);
                        }
                    }
                    bitmap = resultBitmap;
                } else {
                    return;
                }
            } else {
                L.e("newdownload", eventtime + " load in file");
            }
            L.e("tenvisy", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventtime) + "url:" + filePath + "  result:" + "  ===========url:" + oss_key);
            L.e("1111tenvisty", eventtime + " return");
            // A null result removes the cached file, so a later request downloads it again instead
            // of reusing bad data.
            if (bitmap == null) {
                FileOperationUtil.deleteFile(filePath, date, uid);
            }
            if (completedCallback != null) {
                callbackSent = true;
                completedCallback.downloadCompleted(encryptionStatus, bitmap);
            }
        }
    }

    /**
     * Non-static so it can reach the owning instance's semaphore and running_tasks.
     */
    private class DownLoadImageFuture<V extends Object> extends FutureTask<V> {
        private DownLoadCacheTask mCallable;

        public DownLoadImageFuture(DownLoadCacheTask mCallable) {
            super((Callable<V>) mCallable);
            this.mCallable = mCallable;
        }

        @Override
        public void run() {
            // super.run returns at once for a cancelled future, so the permit and the list entry
            // are still released for cancelled tasks.
            super.run();
            semaphore.release();
            try {
                synchronized (running_tasks) {
                    if (running_tasks.contains(this)) {
                        running_tasks.remove(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // mCallable is cleared so a repeated cancel does not disconnect again. super.cancel
            // then interrupts the worker when asked.
            if (mCallable != null) {
                mCallable.disconnect();
                mCallable = null;
            }
            return super.cancel(mayInterruptIfRunning);
        }
    }

    static final int permits = 7;

    public DownloadImageUtil() {
        // The semaphore exists only after construction, and DownloadCache relies on it.
        semaphore = new Semaphore(permits);
    }

    /**
     * Invoked on the worker thread for download results, but on the caller's thread for the
     * up-front NoKey case.
     */
    public interface DownloadCompletedCallback {
        void downloadCompleted(int encryptionStatus, Bitmap bitmap);
    }
}
