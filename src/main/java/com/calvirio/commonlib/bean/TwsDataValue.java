/*
 * Keeps process-wide static state: the live camera list, weak references to list listeners, the
 * cloud snapshot list, and two strings backed by SharedPreferences. listLocker guards cameraList
 * and cloudCameraSnapshots, while the listener list is locked on itself. New connections and
 * reconnections start only after listLocker is released, and each change to the list ends in
 * notifyChange, which calls onChange or onRrefreshCameraList on the main looper. Passwords go
 * through encodePassword before storage, and decodePassword runs when local rows are read back.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.p2p.tutk.AVAPIsEx;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.CloudCameraSnapshot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局数据：摄像机列表、正在添加的摄像机、FCM 推送令牌和本机标识。
 * 摄像机列表第一次使用时建立：没有登录账号时从本机数据库读出，每台经 MyCameraFactory 按它的类别创建并开始连接；
 * 登录账号后由云端同步（clearAndAddCloudCameras）替换。
 */
public class TwsDataValue {
    private static final String TAG = "TwsDataValue";
    private static final String PREF_FCM_TOKEN = "fcm_token";
    private static final String PREF_DEVICE_ID = "device_identity";

    /**
     * 移动侦测灵敏度，由高到低，和 motion_detection_sensitivity 的各项一一对应；摄像机的灵敏度为这里的十分之一
     */
    public static int[] SensValues = new int[]{90, 70, 50, 30, 10};

    /**
     * null means the list has not been built yet: cameraList() builds it and setCameraListNull
     * resets it. Once built it is a CopyOnWriteArrayList, so a loop over it outside the lock walks
     * a fixed copy.
     */
    private static List<IMyCamera> cameraList = null;
    private static final Object listLocker = new Object();
    /**
     * Weak references, so a listener that goes away does not stay reachable from here;
     * notifyChange drops the cleared entries.
     */
    private static final List<WeakReference<CameraListListener>> listeners = new ArrayList<>();
    /**
     * 云端摄像机列表的快照（数据库只提供清除快照，没有写入，所以保存在内存里）
     */
    private static final List<CloudCameraSnapshot> cloudCameraSnapshots = new ArrayList<>();
    /**
     * Cache of the stored token, filled on demand by getFcmToken.
     */
    private static String fcmToken = null;
    private static String deviceID = null;

    /**
     * 摄像机列表变化的监听
     */
    public interface CameraListListener {
        /**
         * 增加或删除了一台摄像机
         */
        void onChange();

        /**
         * 整个列表换成了云端的列表
         */
        void onRrefreshCameraList();
    }

    /*************************************摄像机列表*******************************************/

    /**
     * 摄像机列表，第一次使用时建立（见类说明）
     */
    public static List<IMyCamera> cameraList() {
        // Holds the freshly loaded cameras so they can be connected after the lock is released; it
        // stays null when the list already existed, so only the call that builds the list
        // connects.
        List<IMyCamera> toConnect = null;
        synchronized (listLocker) {
            if (cameraList == null) {
                cameraList = new CopyOnWriteArrayList<>();
                // The database load runs under listLocker, so a concurrent caller waits for the
                // build to finish instead of seeing a half-filled list.
                toConnect = loadLocalCameras();
                cameraList.addAll(toConnect);
            }
        }
        if (toConnect != null) {
            for (IMyCamera camera : toConnect) {
                camera.connect();
            }
        }
        return cameraList;
    }

    /**
     * 未登录时本机数据库里保存的摄像机
     */
    private static List<IMyCamera> loadLocalCameras() {
        List<IMyCamera> list = new ArrayList<>();
        Context context = App.getContext();
        DatabaseManager dbm = new DatabaseManager(context);
        // A signed-in account means the cloud supplies the list, so the local rows are skipped and
        // an empty list is returned.
        if (dbm.getAccount() != null) {
            return list;
        }
        for (DatabaseManager.DeviceRow row : dbm.getDevices()) {
            String account = TextUtils.isEmpty(row.viewAccount) ? "admin" : row.viewAccount;
            // row.supplier steers the factory, so a DG row yields DgCamera even with a
            // 17-character UID; an empty viewAccount becomes "admin".
            IMyCamera camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(row.supplier,
                    row.nickName, row.uid, account, decodePassword(context, row.viewPassword));
            camera.setDatabaseId(row.dbId);
            camera.setModelName(row.modelName);
            // An eventNotification above 0 turns push on; 0 or a negative value turns it off.
            camera.setPushOpen(row.eventNotification > 0);
            // Video quality is restored only on TutkCamera instances; other cameras keep their own
            // default.
            if (camera instanceof TutkCamera) {
                ((TutkCamera) camera).setVideoQuality(row.videoQuality);
            }
            L.i(TAG, "load camera " + row.uid + " " + camera.getClass().getSimpleName());
            list.add(camera);
        }
        return list;
    }

    /**
     * 存入数据库的密码："admin" 原样，其他密码经 AVAPIsEx.encodePassword 编码；decodePassword 读回。
     */
    public static String encodePassword(Context context, String password) {
        return "admin".equals(password) ? password : AVAPIsEx.encodePassword(context, password);
    }

    /**
     * 保存的密码："admin" 原样保存，其他密码保存时经 AVAPIsEx.encodePassword 编码；
     * 旧版本的 sync2Db / syncName2Server 写入的是明文，所以解码后不是可打印字符、或重新编码对不上的，按明文用。
     */
    private static String decodePassword(Context context, String saved) {
        if (saved == null || saved.equals("admin")) {
            return saved;
        }
        try {
            String plain = AVAPIsEx.decodePassword(context, saved);
            // Both checks must pass: the decoded text is non-empty printable ASCII (space through
            // tilde), and re-encoding it gives back the stored value, with the stored value's
            // surrounding whitespace ignored. Otherwise the stored text is returned unchanged.
            if (!TextUtils.isEmpty(plain) && plain.matches("[\\x20-\\x7e]+")
                    && saved.trim().equals(AVAPIsEx.encodePassword(context, plain))) {
                return plain;
            }
        } catch (Exception e) {
            // Any decode exception is handled like a failed check, so the stored text is used as
            // the password.
            L.i(TAG, "password kept as saved");
        }
        return saved;
    }

    public static void addCamera(IMyCamera camera) {
        // Calling cameraList() first makes sure the list exists, with its local cameras
        // connecting, before this camera is added.
        List<IMyCamera> list = cameraList();
        synchronized (listLocker) {
            // Duplicates are judged by identity: adding the same object twice does nothing and
            // sends no notification, but a different object with the same UID is added.
            for (IMyCamera each : list) {
                if (each == camera) {
                    return;
                }
            }
            list.add(camera);
        }
        notifyChange(false);
    }

    public static void removeCamera(IMyCamera camera) {
        boolean removed;
        synchronized (listLocker) {
            // Handles a list that has been reset to null; the camera is stopped and listeners are
            // told only if it was actually removed.
            removed = cameraList != null && cameraList.remove(camera);
        }
        if (removed) {
            camera.stop();
            notifyChange(false);
        }
    }

    /**
     * 断开并丢弃整个列表（退出账号时），下次使用时重新建立
     */
    public static void setCameraListNull() {
        List<IMyCamera> old;
        synchronized (listLocker) {
            old = cameraList;
            cameraList = null;
            // The snapshots are cleared along with the list, under the same lock.
            cloudCameraSnapshots.clear();
        }
        // The detached old cameras are stopped after the lock is released.
        if (old != null) {
            for (IMyCamera camera : old) {
                camera.stop();
            }
        }
    }

    /**
     * 用云端的摄像机替换列表：已有的摄像机（UID 相同，不分大小写）更新信息，密码变了或 isDisconectReConnect 时重新连接；
     * 新的摄像机经工厂创建并连接；云端没有的摄像机断开并移除。列表按云端的顺序。
     */
    public static void clearAndAddCloudCameras(List<CameraViewModel> cloudData, boolean isDisconectReConnect) {
        // The list is fetched outside the lock and compared again inside, so the call gives up if
        // setCameraListNull or a rebuild swapped the list in between.
        List<IMyCamera> current = cameraList();
        List<IMyCamera> newList = new ArrayList<>();
        List<IMyCamera> toConnect = new ArrayList<>();
        List<IMyCamera> toReconnect = new ArrayList<>();
        synchronized (listLocker) {
            if (cameraList != current) {
                return;
            }
            for (CameraViewModel model : cloudData) {
                // getPassword wins; getPwd is used only when getPassword is null.
                String password = model.getPassword() != null ? model.getPassword() : model.getPwd();
                IMyCamera camera = null;
                // The first camera in the current list whose UID matches, ignoring case, is
                // reused.
                for (IMyCamera each : current) {
                    if (each.getUid() != null && each.getUid().equalsIgnoreCase(model.getUid())) {
                        camera = each;
                        break;
                    }
                }
                if (camera == null) {
                    // 摄像机添加时报告的厂商（cameraVendor）为 DG 的是 DG 摄像机
                    camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG.name().equals(model.getServerVendor())
                            ? IMyCamera.Supllier.DG : IMyCamera.Supllier.UnKnown, model.getNickName(), model.getUid(), model.getAccount(), password);
                    toConnect.add(camera);
                } else {
                    // Compared before setPassword overwrites the old value; a null cloud password
                    // never counts as a change.
                    boolean passwordChanged = password != null && !password.equals(camera.getPassword());
                    camera.setNickName(model.getNickName());
                    camera.setPassword(password);
                    // With isDisconectReConnect true, every reused camera reconnects even if its
                    // password is unchanged.
                    if (passwordChanged || isDisconectReConnect) {
                        toReconnect.add(camera);
                    }
                }
                camera.setSecretKey(model.getSecretKey());
                camera.setModelName(model.getModelName());
                camera.setTryAllPasswordConnectFailed(model.getTryAllPasswordConnectFailed());
                camera.setShareFrom(model.getShareFrom());
                camera.setShareState(model.getShareState());
                camera.setPushOpen(model.isPushOpen());
                camera.setFirmwareVersion(model.getFirmwareVersion());
                camera.setCreateTime(model.getCreateTime());
                camera.setServerVendor(model.getServerVendor());
                camera.setServerSoftwareVersion(model.getServerSoftwareVersion());
                camera.setMAC(model.getMAC());
                camera.setCableMAC(model.getCableMAC());
                camera.setHardwareVersion(model.getHardwareVersion());
                camera.setCameraSource(model.getCameraSource());
                // A UID listed twice that matches an existing camera resolves to the same object
                // both times; this check keeps it once, at its first position.
                if (!newList.contains(camera)) {
                    newList.add(camera);
                }
            }
            // Cameras the cloud no longer lists are stopped while the lock is still held, before
            // the list is replaced.
            for (IMyCamera each : current) {
                if (!newList.contains(each)) {
                    each.stop();
                }
            }
            // The list is refilled in place rather than reassigned, so callers already holding it
            // from cameraList() see the new contents.
            cameraList.clear();
            cameraList.addAll(newList);
        }
        for (IMyCamera camera : toConnect) {
            camera.connect();
        }
        // Each reused camera stops first and is started from onPosted, so start runs only after
        // the stop has completed.
        for (IMyCamera camera : toReconnect) {
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera camera, Object result) {
                    camera.start();
                }
            });
        }
        // true selects onRrefreshCameraList, which is sent even when nothing changed.
        notifyChange(true);
    }

    /**
     * 重新记下云端摄像机列表的快照
     */
    public static void updateSnapshotCloudCameraList() {
        List<CloudCameraSnapshot> snapshots = new ArrayList<>();
        for (IMyCamera camera : cameraList()) {
            // Only cameras with source 1 are recorded as cloud cameras.
            if (camera.getCameraSource() != 1) {
                continue;
            }
            CloudCameraSnapshot snapshot = new CloudCameraSnapshot();
            snapshot.setCid(camera.getUid());
            snapshot.setIpcName(camera.getNickName());
            snapshot.setCameraModel(camera.getModelName());
            snapshot.setShareFrom(camera.getShareFrom());
            snapshot.setSupprotCloudEventRecord(camera.isSupportCloudEventRecord());
            snapshots.add(snapshot);
        }
        // The snapshot list is built without the lock, then swapped in under listLocker.
        synchronized (listLocker) {
            cloudCameraSnapshots.clear();
            cloudCameraSnapshots.addAll(snapshots);
        }
    }

    public static void registeListener(CameraListListener listener) {
        synchronized (listeners) {
            for (WeakReference<CameraListListener> ref : listeners) {
                // Duplicates are found by identity among live references; a listener that is
                // already registered is not added again.
                if (ref.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * 在主线程通知监听
     */
    private static void notifyChange(final boolean wholeList) {
        // A new main-looper Handler is made on each call, so listeners always run on the main
        // thread, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<CameraListListener> targets = new ArrayList<>();
                synchronized (listeners) {
                    // Walking backwards means removing a dead entry never skips one, and add(0, …)
                    // restores registration order; for example, [A, dead, B] removes index 1 and
                    // gives targets [A, B].
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        CameraListListener l = listeners.get(i).get();
                        if (l == null) {
                            listeners.remove(i);
                        } else {
                            targets.add(0, l);
                        }
                    }
                }
                // Listeners are called outside the monitor, so one can call registeListener
                // without changing the list being walked.
                for (CameraListListener l : targets) {
                    if (wholeList) {
                        l.onRrefreshCameraList();
                    } else {
                        l.onChange();
                    }
                }
            }
        });
    }

    /*************************************正在添加的摄像机*******************************************/

    public static IMyCamera getTryConnectcamera() {
        return TwsPrivateStaticValue.getInstance().tryConnectcamera;
    }

    public static void setTryConnectcamera(IMyCamera camera) {
        TwsPrivateStaticValue.getInstance().tryConnectcamera = camera;
    }

    /*************************************推送令牌与本机标识*******************************************/

    public static String getFcmToken() {
        // Read from preferences once and then served from memory; while nothing is stored, each
        // call reads preferences again.
        if (fcmToken == null) {
            fcmToken = prefs().getString(PREF_FCM_TOKEN, null);
        }
        return fcmToken;
    }

    public static void setFcmToken(String token) {
        fcmToken = token;
        // The field is set before the asynchronous apply, so getFcmToken returns the new token at
        // once.
        prefs().edit().putString(PREF_FCM_TOKEN, token).apply();
    }

    /**
     * 本机标识：第一次使用时生成并保存，之后不变
     */
    public static synchronized String getDeviceID() {
        // synchronized, so concurrent first calls cannot each generate and store a different UUID.
        if (deviceID == null) {
            SharedPreferences sp = prefs();
            deviceID = sp.getString(PREF_DEVICE_ID, null);
            if (deviceID == null) {
                deviceID = UUID.randomUUID().toString();
                sp.edit().putString(PREF_DEVICE_ID, deviceID).apply();
            }
        }
        return deviceID;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }
}
