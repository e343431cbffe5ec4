/*
 * Keeps the app's local state in one SQLite file: the signed-in account, cameras added without
 * signing in, per-camera settings keyed by UID, guard schedule names, one app config JSON and
 * cloud camera snapshot rows. Every instance shares one process-wide DatabaseHelper, chosen in the
 * constructor. Each method gets the writable database through db() and closes its own cursors.
 * Writes that touch several rows or tables run in one transaction, so readers see either the old
 * state or the new one. removeDeviceByUID clears a camera's device, setting and guard schedule
 * rows together, and updateDeviceSetting creates setting rows only when first needed.
 */
package com.calvirio.commonlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.viewmodel.AccountViewModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：登录账号、未登录时添加的摄像机、每台摄像机的设置（功能位、画面比例、电池状态）、
 * 布防计划名称、app 配置和云端摄像机快照。
 * 所有 DatabaseManager 共用一个 SQLiteOpenHelper（同一个连接），可在任意线程使用。
 */
public class DatabaseManager {
    private static final String DB_NAME = "camera.db";
    /**
     * Raising DB_VERSION makes the helper call onUpgrade, which changes nothing. Edits to onCreate
     * reach only databases that are created afresh.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_ACCOUNT = "account";
    private static final String TABLE_DEVICE = "device";
    private static final String TABLE_DEVICE_SETTING = "device_setting";
    private static final String TABLE_GUARD_SCHEDULE = "guard_schedule";
    private static final String TABLE_APP_CONFIG = "app_config";
    private static final String TABLE_CLOUD_CAMERA_SNAPSHOT = "cloud_camera_snapshot";

    /**
     * Process-wide helper, replaced only under the class lock in the constructor. SQLiteOpenHelper
     * caches its open database, so all instances built from one helper share one connection.
     */
    private static DatabaseHelper helper;
    /**
     * The helper this instance was built with. The instance keeps using it even if a later
     * constructor swaps the static helper for a new Application.
     */
    private final DatabaseHelper mHelper;

    /**
     * 未登录时保存在本机的一台摄像机
     */
    public static class DeviceRow {
        /**
         * Value of the AUTOINCREMENT _id column. getDevices sorts by it, so a larger value means
         * the camera was added later.
         */
        public long dbId;
        public String nickName;
        public String uid;
        public String viewAccount;
        /**
         * 保存时的密码："admin" 以外的密码由 TutkCamera.save 用 AVAPIsEx.encodePassword 编码后保存
         */
        public String viewPassword;
        public int eventNotification;
        public int videoQuality;
        public String modelName;
        /**
         * getDevices never leaves this null: a missing or unrecognised stored name becomes
         * UnKnown.
         */
        public IMyCamera.Supllier supplier;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Compared by identity in the constructor to decide whether the shared helper still
         * belongs to the current Application.
         */
        final Context appContext;

        DatabaseHelper(Context appContext) {
            super(appContext, DB_NAME, null, DB_VERSION);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file does not exist yet. account has no key;
            // saveAccount and removeAccount keep it at zero or one row.
            db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " ("
                    + "id TEXT, email TEXT, auth TEXT, token TEXT, sex INTEGER DEFAULT 0, "
                    + "first_name TEXT, last_name TEXT, phone TEXT, head_pic TEXT, region TEXT)");
            // reserve1..3：调用方总是传常量（"0"、""、0），含义不明，原样保存
            db.execSQL("CREATE TABLE " + TABLE_DEVICE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, "
                    + "dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, "
                    + "event_notification INTEGER DEFAULT 0, camera_channel INTEGER DEFAULT 0, "
                    + "reserve1 TEXT, video_quality INTEGER DEFAULT 0, reserve2 TEXT, reserve3 INTEGER DEFAULT 0, "
                    + "model_name TEXT, supplier TEXT)");
            // dev_uid is the primary key, so each camera has at most one settings row.
            // updateDeviceSetting relies on this when it inserts or ignores before updating.
            db.execSQL("CREATE TABLE " + TABLE_DEVICE_SETTING + " ("
                    + "dev_uid TEXT PRIMARY KEY, function BLOB, video_ratio REAL DEFAULT 0, "
                    + "battery_work_mode INTEGER DEFAULT 0, battery_percent INTEGER DEFAULT 0, battery_time INTEGER DEFAULT 0)");
            // The composite key allows one name per camera, schedule index and weekday, which lets
            // updateDeviceGuardScheduleName overwrite with CONFLICT_REPLACE.
            db.execSQL("CREATE TABLE " + TABLE_GUARD_SCHEDULE + " ("
                    + "dev_uid TEXT, idx INTEGER, day_of_week INTEGER, name TEXT, "
                    + "PRIMARY KEY (dev_uid, idx, day_of_week))");
            // One text column holding a JSON object; updateAppConfig keeps it to a single row.
            db.execSQL("CREATE TABLE " + TABLE_APP_CONFIG + " (content TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_CLOUD_CAMERA_SNAPSHOT + " ("
                    + "cid TEXT, ipc_name TEXT, c_password TEXT, camera_model TEXT, share_from TEXT, "
                    + "support_event_record INTEGER DEFAULT 0, support_fulltime_record INTEGER DEFAULT 0, "
                    + "service_valid INTEGER DEFAULT 0, service_type INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DatabaseManager(Context context) {
        // The static helper outlives any Activity, so it holds the application context when there
        // is one. The passed context is used only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (DatabaseManager.class) {
            // 应用进程只有一个 Application；换了 Application（如测试中重建应用）时重新打开
            if (helper == null || helper.appContext != appContext) {
                helper = new DatabaseHelper(appContext);
            }
            mHelper = helper;
        }
    }

    private SQLiteDatabase db() {
        // Called by every method instead of caching the database. The helper opens the file on the
        // first call and afterwards returns the same open instance.
        return mHelper.getWritableDatabase();
    }

    /*************************************账号*******************************************/

    /**
     * 当前登录账号，没有登录时为 null
     */
    public AccountViewModel getAccount() {
        // The limit "1" reads only the first row; the table holds at most one after saveAccount.
        Cursor c = db().query(TABLE_ACCOUNT, null, null, null, null, null, null, "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            AccountViewModel account = new AccountViewModel();
            account.id = c.getString(c.getColumnIndexOrThrow("id"));
            account.email = c.getString(c.getColumnIndexOrThrow("email"));
            account.auth = c.getString(c.getColumnIndexOrThrow("auth"));
            account.token = c.getString(c.getColumnIndexOrThrow("token"));
            account.sex = c.getInt(c.getColumnIndexOrThrow("sex"));
            account.firstName = c.getString(c.getColumnIndexOrThrow("first_name"));
            account.lastName = c.getString(c.getColumnIndexOrThrow("last_name"));
            account.phoneNumer = c.getString(c.getColumnIndexOrThrow("phone"));
            account.headPic = c.getString(c.getColumnIndexOrThrow("head_pic"));
            account.region = c.getString(c.getColumnIndexOrThrow("region"));
            return account;
        } finally {
            c.close();
        }
    }

    /**
     * 保存登录凭证。同一账号（id 相同）只更新 email、auth、token，资料保留；
     * 否则替换原来的账号。
     */
    public void saveAccount(String id, String email, String auth, String token) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("email", email);
        values.put("auth", auth);
        values.put("token", token);
        db.beginTransaction();
        try {
            int updated = 0;
            // With a null id no row can match, so the code always falls through to replace the
            // stored account.
            if (id != null) {
                updated = db.update(TABLE_ACCOUNT, values, "id = ?", new String[]{id});
            }
            // No row had this id, or id was null: the old account is deleted and the new one
            // inserted in the same transaction, so the profile columns fall back to their defaults
            // (sex 0, the others null). Example: with stored id "a", saving id "b" updates 0 rows
            // and replaces the row; saving "a" again updates 1 row and keeps the profile.
            if (updated == 0) {
                db.delete(TABLE_ACCOUNT, null, null);
                db.insert(TABLE_ACCOUNT, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新当前账号的资料
     */
    public void updateAccount(int sex, String firstName, String lastName, String phone, String headPic, String region) {
        ContentValues values = new ContentValues();
        values.put("sex", sex);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("phone", phone);
        values.put("head_pic", headPic);
        values.put("region", region);
        // There is no where clause, so every account row is updated, and that is the single
        // current one. With no signed-in account nothing changes and no row is created.
        db().update(TABLE_ACCOUNT, values, null, null);
    }

    public void removeAccount() {
        db().delete(TABLE_ACCOUNT, null, null);
    }

    /*************************************摄像机*******************************************/

    public void addDevice(String devNickname, String devUid, String devName, String devPwd, String viewAcc, String viewPwd,
                          int eventNotification, int cameraChannel, String reserve1, int videoQuality, String reserve2,
                          int reserve3, String modelName, IMyCamera.Supllier supplier) {
        // dev_uid has no unique constraint, so adding the same UID twice gives two rows.
        // updateDeviceInfoByDBUID and removeDeviceByUID then act on both.
        ContentValues values = new ContentValues();
        values.put("dev_nickname", devNickname);
        values.put("dev_uid", devUid);
        values.put("dev_name", devName);
        values.put("dev_pwd", devPwd);
        values.put("view_acc", viewAcc);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", cameraChannel);
        values.put("reserve1", reserve1);
        values.put("video_quality", videoQuality);
        values.put("reserve2", reserve2);
        values.put("reserve3", reserve3);
        values.put("model_name", modelName);
        // The enum is stored by name and getDevices turns it back with valueOf, so renaming an
        // enum constant makes older rows read as UnKnown.
        values.put("supplier", supplier == null ? null : supplier.name());
        db().insert(TABLE_DEVICE, null, values);
    }

    /**
     * 按 UID 更新本机保存的摄像机
     */
    public void updateDeviceInfoByDBUID(String devUid, String devNickname, String devName, String devPwd, String viewAcc,
                                        String viewPwd, int eventNotification, int cameraChannel, int reserve3,
                                        int videoQuality, String modelName) {
        // dev_uid, reserve1, reserve2 and supplier are not in values and keep their stored values.
        // A UID with no row updates nothing.
        ContentValues values = new ContentValues();
        values.put("dev_nickname", devNickname);
        values.put("dev_name", devName);
        values.put("dev_pwd", devPwd);
        values.put("view_acc", viewAcc);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", cameraChannel);
        values.put("reserve3", reserve3);
        values.put("video_quality", videoQuality);
        values.put("model_name", modelName);
        db().update(TABLE_DEVICE, values, "dev_uid = ?", new String[]{devUid});
    }

    /**
     * 删除本机保存的摄像机，连同它的设置和布防计划名称
     */
    public void removeDeviceByUID(String devUid) {
        SQLiteDatabase db = db();
        String[] args = new String[]{devUid};
        // The three deletes commit together, so no settings or schedule names outlive their
        // camera. An unknown UID deletes nothing.
        db.beginTransaction();
        try {
            db.delete(TABLE_DEVICE, "dev_uid = ?", args);
            db.delete(TABLE_DEVICE_SETTING, "dev_uid = ?", args);
            db.delete(TABLE_GUARD_SCHEDULE, "dev_uid = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 本机保存的摄像机，按添加顺序
     */
    public List<DeviceRow> getDevices() {
        List<DeviceRow> list = new ArrayList<>();
        // Sorting by _id, the AUTOINCREMENT key, gives insertion order. dev_name, dev_pwd,
        // camera_channel and the reserve columns are not read into DeviceRow.
        Cursor c = db().query(TABLE_DEVICE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                DeviceRow row = new DeviceRow();
                row.dbId = c.getLong(c.getColumnIndexOrThrow("_id"));
                row.nickName = c.getString(c.getColumnIndexOrThrow("dev_nickname"));
                row.uid = c.getString(c.getColumnIndexOrThrow("dev_uid"));
                row.viewAccount = c.getString(c.getColumnIndexOrThrow("view_acc"));
                row.viewPassword = c.getString(c.getColumnIndexOrThrow("view_pwd"));
                row.eventNotification = c.getInt(c.getColumnIndexOrThrow("event_notification"));
                row.videoQuality = c.getInt(c.getColumnIndexOrThrow("video_quality"));
                row.modelName = c.getString(c.getColumnIndexOrThrow("model_name"));
                // This default is kept when the column is null or holds a name the enum no longer
                // has.
                row.supplier = IMyCamera.Supllier.UnKnown;
                String supplier = c.getString(c.getColumnIndexOrThrow("supplier"));
                if (supplier != null) {
                    try {
                        row.supplier = IMyCamera.Supllier.valueOf(supplier);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                list.add(row);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /*************************************摄像机设置*******************************************/

    /**
     * 没有该摄像机的设置行时先建一行，再更新 values
     */
    private void updateDeviceSetting(String devUid, ContentValues values) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentValues key = new ContentValues();
            key.put("dev_uid", devUid);
            // CONFLICT_IGNORE on the dev_uid primary key creates an empty row for a new camera and
            // leaves an existing row untouched, so the update below always has a row to change. A
            // new row starts with function null and the numeric columns at 0.
            db.insertWithOnConflict(TABLE_DEVICE_SETTING, null, key, SQLiteDatabase.CONFLICT_IGNORE);
            // Only the columns in values change; for example, updateDeviceVideoRatio leaves
            // function and the battery fields as they were.
            db.update(TABLE_DEVICE_SETTING, values, "dev_uid = ?", new String[]{devUid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public byte[] getDeviceFunction(String devUid) {
        Cursor c = db().query(TABLE_DEVICE_SETTING, new String[]{"function"}, "dev_uid = ?", new String[]{devUid}, null, null, null);
        try {
            // Returns null both when the camera has no settings row and when its row has never had
            // a function stored.
            return c.moveToFirst() && !c.isNull(0) ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    public void updateDeviceFunction(String devUid, byte[] function) {
        ContentValues values = new ContentValues();
        values.put("function", function);
        updateDeviceSetting(devUid, values);
    }

    /**
     * 画面宽高比，没有保存过时为 0
     */
    public float getDeviceVideoRatio(String devUid) {
        Cursor c = db().query(TABLE_DEVICE_SETTING, new String[]{"video_ratio"}, "dev_uid = ?", new String[]{devUid}, null, null, null);
        try {
            // A row created by another update but never given a ratio also yields its default of
            // 0.
            return c.moveToFirst() ? c.getFloat(0) : 0f;
        } finally {
            c.close();
        }
    }

    public void updateDeviceVideoRatio(String devUid, float ratio) {
        ContentValues values = new ContentValues();
        values.put("video_ratio", ratio);
        updateDeviceSetting(devUid, values);
    }

    public void updateDeviceBatteryStatus(String devUid, int workMode, int batPercent, long time) {
        ContentValues values = new ContentValues();
        values.put("battery_work_mode", workMode);
        values.put("battery_percent", batPercent);
        values.put("battery_time", time);
        updateDeviceSetting(devUid, values);
    }

    /*************************************布防计划名称*******************************************/

    /**
     * 第 idx 个布防计划在 dayOfWeek 的名称，没有设置过时为 null
     */
    public String getDeviceGuardScheduleName(String devUid, int idx, int dayOfWeek) {
        Cursor c = db().query(TABLE_GUARD_SCHEDULE, new String[]{"name"}, "dev_uid = ? AND idx = ? AND day_of_week = ?",
                new String[]{devUid, String.valueOf(idx), String.valueOf(dayOfWeek)}, null, null, null);
        try {
            // The primary key allows at most one matching row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void updateDeviceGuardScheduleName(String devUid, String name, int idx, int dayOfWeek) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", devUid);
        values.put("idx", idx);
        values.put("day_of_week", dayOfWeek);
        values.put("name", name);
        // Replaces any row with the same (dev_uid, idx, day_of_week). For example, saving "A" and
        // then "B" for idx 1, day 3 leaves only "B".
        db().insertWithOnConflict(TABLE_GUARD_SCHEDULE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*************************************app 配置*******************************************/

    /**
     * 保存的 app 配置，没有或不是 JSON 对象时为 null
     */
    public JSONObject getAppConfig() {
        // The limit "1" reads the single row that updateAppConfig keeps.
        Cursor c = db().query(TABLE_APP_CONFIG, new String[]{"content"}, null, null, null, null, null, "1");
        try {
            if (!c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            // A stored value that is not a JSON object throws JSONException and is reported as
            // null, the same as a missing config.
            return new JSONObject(c.getString(0));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * 用 content 替换保存的 app 配置
     */
    public void updateAppConfig(String content) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("content", content);
        db.beginTransaction();
        try {
            // Deleting and then inserting in one transaction keeps exactly one row. A null content
            // stores a null value, which getAppConfig reads as null.
            db.delete(TABLE_APP_CONFIG, null, null);
            db.insert(TABLE_APP_CONFIG, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /*************************************云端摄像机快照*******************************************/

    public void clearCloudCameraSnapshot() {
        // Removes every snapshot row.
        db().delete(TABLE_CLOUD_CAMERA_SNAPSHOT, null, null);
    }
}
