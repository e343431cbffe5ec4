/*
 * Keeps one in-memory bitmap cache and one disk directory per directory path. They are shared
 * through a static map, so every ImageFetcher that asks for the same directory gets the same
 * object. The memory side is an LruCache sized in kilobytes and is recreated lazily if missing.
 * The disk side only names files by hashing URLs and leaves downloading and reading to the caller.
 */
package com.calvirio.commonlib.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存：内存（LruCache，按 KB 计）和磁盘目录（下载的网络图片）。
 * 同一目录的缓存在进程内只有一个，各界面的 ImageFetcher 共用，界面重建后仍然有效。
 */
public class ImageCache {
    /**
     * The map is keyed by absolute disk directory path and guarded by getInstance's class lock.
     * Entries are only added, never removed, so each cache lasts as long as the process.
     */
    private static final Map<String, ImageCache> caches = new HashMap<>();

    private final File diskCacheDir;
    private final int memCacheSize;
    private LruCache<String, Bitmap> memoryCache;

    /**
     * 缓存参数
     */
    public static class ImageCacheParams {
        /**
         * 默认内存缓存 5MB（KB）
         */
        private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

        File diskCacheDir;
        int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * @param diskCacheDirectoryName 应用缓存目录下的子目录名
         */
        public ImageCacheParams(Activity context, String diskCacheDirectoryName) {
            // The external cache directory is preferred; when it is null, for example with no
            // mounted storage, the internal cache directory is used instead.
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            diskCacheDir = new File(base, diskCacheDirectoryName);
        }

        /**
         * 内存缓存占最大堆内存的比例，如 0.25f
         */
        public void setMemCacheSizePercent(float percent) {
            // Converts a fraction of the maximum heap to KB: 0.25 of 268435456 bytes gives 65536
            // KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        memCacheSize = params.memCacheSize;
        initMemoryCache();
    }

    /**
     * 取得该目录的缓存，没有时按参数新建
     */
    static synchronized ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        // Params for a directory that already has a cache are ignored, so the first caller's
        // memory size wins.
        String key = params.diskCacheDir.getAbsolutePath();
        ImageCache cache = caches.get(key);
        if (cache == null) {
            cache = new ImageCache(params);
            caches.put(key, cache);
        }
        return cache;
    }

    private synchronized void initMemoryCache() {
        // LruCache rejects a maximum of zero or less, so a size that rounds to 0 is raised to 1
        // KB.
        memoryCache = new LruCache<String, Bitmap>(Math.max(memCacheSize, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size is counted in KB with a minimum of 1, so even tiny bitmaps count; a
                // 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39 KB.
                return Math.max(bitmap.getByteCount() / 1024, 1);
            }
        };
    }

    synchronized Bitmap getBitmapFromMemCache(String key) {
        if (memoryCache == null) {
            initMemoryCache();
        }
        return memoryCache.get(key);
    }

    synchronized void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        if (memoryCache == null) {
            initMemoryCache();
        }
        memoryCache.put(key, bitmap);
    }

    /**
     * 网络图片在磁盘缓存中的文件（文件名为地址的 MD5）
     */
    File getDiskCacheFile(String url) {
        if (!diskCacheDir.isDirectory()) {
            diskCacheDir.mkdirs();
        }
        return new File(diskCacheDir, hashKey(url));
    }

    /**
     * 释放内存缓存；磁盘上的文件保留
     */
    synchronized void close() {
        // evictAll empties the cache but keeps it, so later gets and puts keep working.
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so each name is 32 hex characters; if MD5 is
            // unavailable, the string's hashCode is used instead.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
