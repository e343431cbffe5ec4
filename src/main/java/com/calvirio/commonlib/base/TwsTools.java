package com.calvirio.commonlib.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.component.SimpleComponent;
import com.calvirio.commonlib.listener.GuideViewListner;
import com.calvirio.commonlib.view.CustomAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通用工具：尺寸换算、权限、提示框、本地文件路径与文件名、摄像机密码推导、引导层。
 * <p>
 * Local media lives under &lt;external storage&gt;/&lt;app name&gt;/&lt;uid&gt;/, one folder per type:
 * 0 list snapshot (one fixed file per camera), 1 event thumbnails, 2 photos, 3 videos.
 */
public class TwsTools {

    public static final int PATH_SNAPSHOT_LIVEVIEW = 0;
    public static final int PATH_SNAPSHOT_EVENT = 1;
    public static final int PATH_PHOTO = 2;
    public static final int PATH_VIDEO = 3;

    private static final String[] PATH_FOLDERS = {"Snapshot", "Event", "Photo", "Video"};
    private static final String[] FILE_PREFIXES = {"", "EVT_", "IMG_", "VID_"};

    /**
     * 摄像机密码：6~30 位可见 ASCII 字符，不含空格（长度由调用处另行检查）
     */
    private static final Pattern CAMERA_PWD_PATTERN = Pattern.compile("^[\\x21-\\x7E]+$");

    private static final String PREF_GUIDE_SHOWN = "guide_shown_";

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A positive int made from the uid, the same for every call; used where an int id per camera is
     * needed (notification ids).
     */
    public static int GetUIDIntValue(String uid) {
        if (uid == null) {
            return 0;
        }
        return uid.toUpperCase(Locale.ENGLISH).hashCode() & 0x7FFFFFFF;
    }

    /**
     * C string in a fixed-size device field: the bytes up to the first 0, or all of them.
     */
    public static String getString(byte[] data) {
        if (data == null) {
            return "";
        }
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * Weekday flags to one id: bit i is set when days[i] is true. The same set of days always gives
     * the same id, so a schedule name can be stored under it.
     */
    public static int getIdByBooleanArray(boolean[] days) {
        int id = 0;
        if (days == null) {
            return id;
        }
        for (int i = 0; i < days.length && i < 31; i++) {
            if (days[i]) {
                id |= (1 << i);
            }
        }
        return id;
    }

    public static boolean isUserPwdLegal(String pwd) {
        return pwd != null && CAMERA_PWD_PATTERN.matcher(pwd).matches();
    }

    public static boolean isSDCardValid() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the permission is granted. Otherwise asks for it and returns false, so the caller
     * tells the user and the next try finds it granted.
     */
    public static boolean checkPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
        return false;
    }

    public static void showAlertDialog(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Drops the image of an ImageView so its memory can be freed when the screen closes. The
     * bitmap is not recycled: drawables loaded from resources share theirs with the resource cache.
     */
    public static void recycleImageById(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    /**
     * Folder for one camera and file type (PATH_*), created when missing.
     */
    public static String getFilePath(String uid, int type) {
        if (type < 0 || type >= PATH_FOLDERS.length) {
            type = PATH_PHOTO;
        }
        File dir = new File(Environment.getExternalStorageDirectory(),
                MyConfig.getAppName() + File.separator + uid + File.separator + PATH_FOLDERS[type]);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Type 0 is the camera's list snapshot: always the same name, so each save replaces it and the
     * camera list finds it again. Types 1 and 2 are pictures named by the current time, 3 videos.
     */
    public static String getFileNameWithTime(String uid, int type) {
        if (type == PATH_SNAPSHOT_LIVEVIEW) {
            return uid + ".jpg";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH);
        return prefix(type) + format.format(new Date()) + extension(type);
    }

    /**
     * Name for an event's file: fixed by its time and event type, so the list finds a thumbnail
     * saved earlier by playback.
     */
    public static String getFileNameWithTime(String uid, int type, long time, int eventType) {
        return prefix(type) + time + "_" + eventType + extension(type);
    }

    /**
     * A cloud clip saved to the phone; the same clip start time gives the same name.
     */
    public static String getCloudFileNameWithTime(String uid, String time) {
        return "CLOUD_" + time + ".mp4";
    }

    /**
     * Full path of the file an SD card recording is saved into while it plays back.
     */
    public static String getSdCardTempFileNameWithTime(String uid, String time) {
        return getFilePath(uid, PATH_VIDEO) + File.separator + "SD_" + time + ".mp4";
    }

    private static String prefix(int type) {
        return type >= 0 && type < FILE_PREFIXES.length ? FILE_PREFIXES[type] : "";
    }

    private static String extension(int type) {
        return type == PATH_VIDEO ? ".mp4" : ".jpg";
    }

    /**
     * Makes a saved picture visible to gallery apps. path is the saved file, or its folder when the
     * file name is given separately.
     */
    public static void addImageGallery(Activity activity, String path, String fileName) {
        if (activity == null || path == null) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory() && fileName != null) {
            file = new File(file, fileName);
        }
        MediaScannerConnection.scanFile(activity.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    /**
     * Opens the system share sheet. A web address, or any path when asText is set, is shared as
     * text; a local file as an image, or as a video when isVideo is set.
     */
    public static void showShare(Activity activity, boolean isVideo, String title, boolean asText,
                                 String path, String text) {
        if (activity == null || path == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (asText || path.startsWith("http://") || path.startsWith("https://")) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? path : text + "\n" + path);
        } else {
            intent.setType(isVideo ? "video/*" : "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(activity, new File(path)));
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
        }
        activity.startActivity(Intent.createChooser(intent, title == null ? "" : title));
    }

    /**
     * A content address for a file in the app's folders that another app may be given; a plain
     * file address in an intent throws on Android 7 and later.
     */
    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Name of an event type from R.array.event_type, the list the event screens show as tabs. The
     * DG list is in type order (entry i is type i); the TUTK list (tutkOrder) puts type 1 first and
     * type 0 second.
     */
    public static String getEventType(Activity activity, int eventType, boolean tutkOrder) {
        String[] types = activity.getResources().getStringArray(R.array.event_type);
        int index = eventType;
        if (tutkOrder) {
            index = eventType == 1 ? 0 : eventType == 0 ? 1 : eventType;
        }
        if (index < 0 || index >= types.length) {
            return "";
        }
        return types[index];
    }

    /**
     * Plain camera password for a camera bound to an account: the first 16 hex digits of
     * MD5(secretKey + uid). The secret key is the one the cloud returns for the camera.
     */
    public static String getCameraPwd(String secretKey, String uid) {
        return md5Hex((secretKey == null ? "" : secretKey) + (uid == null ? "" : uid.toUpperCase(Locale.ENGLISH))).substring(0, 16);
    }

    /**
     * Secret key sent with a new camera: the first 16 hex digits of MD5(accountId + a random salt),
     * so neither it nor the camera password that follows from it can be worked out from the
     * account id and uid. The cloud keeps it and hands it back (encoded) with the camera.
     */
    public static String getCameraPwdSecretKey(String accountId) {
        return md5Hex((accountId == null ? "" : accountId) + new SecureRandom().nextLong()).substring(0, 16);
    }

    private static String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows guide number guideId once: a dimmed layer highlighting targetView (padding in dp around
     * it) with the hint of SimpleComponent under it. Returns null when this guide was already shown
     * or the view is not in an activity. The listener hears when the layer goes away.
     */
    public static Guide showGuideView(int guideId, View targetView, int padding, final GuideViewListner listener) {
        if (targetView == null) {
            return null;
        }
        Activity activity = getActivity(targetView.getContext());
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        final String key = PREF_GUIDE_SHOWN + guideId;
        if (settings.getBoolean(key, false)) {
            return null;
        }

        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(targetView)
                .setHighTargetPadding(dip2px(activity, padding))
                .setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
                    @Override
                    public void onShown() {
                        settings.edit().putBoolean(key, true).apply();
                    }

                    @Override
                    public void onDismiss() {
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }
                });
        builder.addComponent(new SimpleComponent());
        Guide guide = builder.createGuide();
        guide.show(activity);
        return guide;
    }

    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
