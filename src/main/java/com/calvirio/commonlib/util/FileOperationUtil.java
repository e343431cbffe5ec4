/*
 * Stores and reads cloud event images in the app cache, under one directory per UID and date. The
 * downloaded bytes and the decoded JPEG are kept as sibling files that share one sanitized name.
 * Every public method resolves its paths through rawFile, bitmapFile and cacheDir; these create
 * the directory and return null when the context, UID, date or path is null, in which case the
 * method returns null or false, or does nothing. Writes go to a per-thread temp file that is then
 * renamed into place.
 */
package com.calvirio.commonlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvirio.commonlib.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 云端事件图片的本地缓存：cache/cloud/&lt;uid&gt;/&lt;date&gt;/ 下，
 * 下载的原始文件存为 &lt;name&gt;，解出的图片存为 &lt;name&gt;.&lt;ext&gt;。
 * name 由图片在云存储中的路径得到（非字母数字字符换成 '_'）。
 */
public class FileOperationUtil {
    private static final String CACHE_DIR = "cloud";

    /**
     * 已下载的原始文件，没有时为 null
     */
    public static InputStream getFile(String filePath, String date, String uid, String fileExtension) {
        // Empty files count as absent, so a zero-length leftover does not pass as a cached
        // download.
        File file = rawFile(filePath, date, uid);
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * 已解出的图片，没有或解不开时为 null
     */
    public static Bitmap getBitmap(String filePath, String date, String uid, String fileExtension) {
        File file = bitmapFile(filePath, date, uid, fileExtension);
        if (file == null || !file.isFile()) {
            return null;
        }
        // decodeFile returns null for a damaged or non-image file.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 把下载流完整写入缓存（先写临时文件再改名），关闭 inputStream，返回缓存文件的流；写入失败时为 null
     */
    public static InputStream saveFile(String filePath, InputStream inputStream, String date, String uid, String fileExtension) {
        File file = rawFile(filePath, date, uid);
        if (file == null || inputStream == null) {
            closeQuietly(inputStream);
            return null;
        }
        // The thread id in the temp name keeps two threads that write the same image from sharing
        // one temp file.
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even when copying fails; an exception from either close
                // reaches the catch below, which deletes the temp file.
                out.close();
                inputStream.close();
            }
            // A failed rename leaves no cached file and discards the temp file.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return null;
            }
            // A fresh stream on the cached copy is returned, because inputStream has already been
            // consumed and closed.
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(inputStream);
            tmp.delete();
            return null;
        }
    }

    /**
     * 删除该图片的原始文件和解出的图片
     */
    public static void deleteFile(String filePath, String date, String uid) {
        File raw = rawFile(filePath, date, uid);
        if (raw == null) {
            return;
        }
        File dir = raw.getParentFile();
        final String name = raw.getName();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // This matches the raw file, its decoded image under any extension, and leftover temp
            // files. Sanitized names contain no '.', so another image's files never match.
            if (f.getName().equals(name) || f.getName().startsWith(name + ".")) {
                f.delete();
            }
        }
    }

    /**
     * 解出的图片保存到缓存（JPEG，同 saveFile 先写临时文件再改名，读的一方不会读到写了一半的文件）
     */
    static boolean saveBitmap(Bitmap bitmap, String filePath, String date, String uid, String fileExtension) {
        File file = bitmapFile(filePath, date, uid, fileExtension);
        if (file == null || bitmap == null) {
            return false;
        }
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            boolean written;
            try {
                // Quality is 90; compress returning false counts as a failure, and the temp file
                // is removed.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            if (written && tmp.renameTo(file)) {
                return true;
            }
            tmp.delete();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
    }

    private static File rawFile(String filePath, String date, String uid) {
        File dir = cacheDir(date, uid);
        if (dir == null || filePath == null) {
            return null;
        }
        // Every character other than letters, digits, '_' and '-' becomes '_', so "events/a.jpg"
        // gives "events_a_jpg". The name then has no dots or separators, and different paths can
        // collapse to the same name.
        return new File(dir, filePath.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private static File bitmapFile(String filePath, String date, String uid, String fileExtension) {
        File raw = rawFile(filePath, date, uid);
        if (raw == null) {
            return null;
        }
        // The extension follows a dot, for example "events_a_jpg.jpg".
        return new File(raw.getPath() + "." + fileExtension);
    }

    private static File cacheDir(String date, String uid) {
        Context context = App.getContext();
        if (context == null || uid == null || date == null) {
            return null;
        }
        File dir = new File(new File(new File(context.getCacheDir(), CACHE_DIR), uid), date);
        // If the directory is missing and mkdirs fails, every caller sees null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
