/*
 * Loads a bitmap into an ImageView on a shared three-thread pool. A memory hit is shown at once;
 * otherwise a task downloads http/https sources to the disk cache, decodes the file downsampled to
 * the set size, stores it in memory and posts it to the main thread. mPendingViews records the
 * latest request for each view, so a result for an older request is dropped. Tasks wait while work
 * is paused and skip loading once the fetcher is told to exit early; both flags are set by callers
 * and read by workers.
 */
package com.calvirio.commonlib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 在后台线程加载图片（本地文件路径或 http/https 地址），按设定的尺寸缩小后显示到 ImageView，
 * 并放入 ImageCache。加载期间显示 setLoadingImage 设定的图片。
 */
public class ImageFetcher {
    private static final int FADE_IN_TIME = 200;
    private static final int HTTP_TIMEOUT = 30 * 1000;
    /**
     * 后台加载线程为守护线程，不阻止进程退出
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageFetcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * 每个 ImageView 当前要显示的图片，只在主线程读写
     */
    private final Map<ImageView, String> mPendingViews = new WeakHashMap<>();
    private final Object mPauseWorkLock = new Object();

    private ImageCache mImageCache;
    private int mImageWidth;
    private int mImageHeight;
    private int mLoadingImageResId;
    private boolean mFadeInBitmap = true;
    /**
     * The field is volatile because worker threads read it without holding a lock.
     */
    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;

    /**
     * @param imageSize 目标宽高（px），图片按它缩小解码
     */
    public ImageFetcher(Activity context, int imageSize) {
        mContext = context.getApplicationContext();
        setImageSize(imageSize, imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setLoadingImage(int resId) {
        mLoadingImageResId = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * 为 true 时，还没开始的加载直接放弃（界面 onPause 时设置）
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Clearing the pause wakes any waiting tasks, so they can see the exit flag and end.
        setPauseWork(false);
    }

    /**
     * 为 true 时后台加载暂停（如列表快速滑动时），设回 false 继续
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * 磁盘缓存的文件在下载完成时已整体写入，没有待写的数据
     */
    public void flushCache() {
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    /**
     * 加载图片到 imageView。data 为本地文件路径（可带 file://）或 http/https 地址。
     */
    public void loadImage(String data, ImageView imageView) {
        if (data == null || imageView == null) {
            return;
        }
        // The cache key includes the target size, for example "a.jpg@200x200", so the same source
        // requested at two sizes is cached twice.
        final String key = data + "@" + mImageWidth + "x" + mImageHeight;
        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (cached != null) {
            // Clearing the pending entry makes any in-flight result for this view be dropped, so
            // it cannot replace the cached image.
            mPendingViews.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        // If the view is already waiting for the same key, no second task is started.
        if (key.equals(mPendingViews.get(imageView))) {
            return;
        }
        mPendingViews.put(imageView, key);
        if (mLoadingImageResId > 0) {
            imageView.setImageResource(mLoadingImageResId);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                waitWhilePaused();
                if (mExitTasksEarly) {
                    // A null result is still posted, so the view's pending entry is cleared on the
                    // main thread.
                    postResult(imageView, key, null);
                    return;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = processBitmap(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToMemCache(key, bitmap);
                }
                postResult(imageView, key, bitmap);
            }
        });
    }

    private void waitWhilePaused() {
        synchronized (mPauseWorkLock) {
            // The condition is re-checked after each wake-up; an interrupt ends the wait, and the
            // task goes on to load.
            while (mPauseWork && !mExitTasksEarly) {
                try {
                    mPauseWorkLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void postResult(final ImageView imageView, final String key, final Bitmap bitmap) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 这个 ImageView 已经换成别的图片时丢弃
                if (!key.equals(mPendingViews.get(imageView))) {
                    return;
                }
                mPendingViews.remove(imageView);
                // When the exit flag is set, a finished bitmap stays in the memory cache but is
                // not shown.
                if (bitmap != null && !mExitTasksEarly) {
                    setImageBitmap(imageView, bitmap);
                }
            }
        });
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            // Fades from the loading image, or from transparent, to the bitmap over FADE_IN_TIME
            // milliseconds.
            Drawable start = mLoadingImageResId > 0 ? ContextCompat.getDrawable(mContext, mLoadingImageResId) : null;
            if (start == null) {
                start = new ColorDrawable(Color.TRANSPARENT);
            }
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{start,
                    new BitmapDrawable(mContext.getResources(), bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 在后台线程取得图片：网络图片先下载到磁盘缓存
     */
    private Bitmap processBitmap(String data) throws IOException {
        String path = data;
        if (data.startsWith("http://") || data.startsWith("https://")) {
            // Without a cache there is nowhere to download to, so network sources yield null.
            if (mImageCache == null) {
                return null;
            }
            File file = mImageCache.getDiskCacheFile(data);
            // An existing file is reused without any freshness check; otherwise the image is
            // downloaded first.
            if (!file.isFile() && !download(data, file)) {
                return null;
            }
            path = file.getAbsolutePath();
        } else if (data.startsWith("file://")) {
            // Any other value is treated as a plain file path.
            path = data.substring("file://".length());
        }
        return decodeSampledBitmapFromFile(path, mImageWidth, mImageHeight);
    }

    private boolean download(String urlString, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT);
        conn.setReadTimeout(HTTP_TIMEOUT);
        // The temp file is created in the target directory, so the rename stays on one filesystem.
        File tmp = File.createTempFile(file.getName() + "_dl", ".tmp", file.getParentFile());
        try {
            // Any status other than 200 leaves no file behind and returns false.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return tmp.renameTo(file);
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only cleans
            // up after a failure.
            tmp.delete();
            conn.disconnect();
        }
    }

    /**
     * 按目标尺寸计算 inSampleSize 解码；尺寸为 0 时按原图解码
     */
    private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int height = options.outHeight;
            int width = options.outWidth;
            // The sample size doubles while both halved sides stay at or above the target. For
            // 4000x3000 with 500x500 it goes to 2, then 4, then stops because 3000/8 = 375 < 500,
            // decoding about 1000x750.
            while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
