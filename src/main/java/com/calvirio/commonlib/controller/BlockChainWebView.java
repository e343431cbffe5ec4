/*
 * Process-wide WebView that loads a page URL from MyConfig with JavaScript enabled and keeps every
 * link navigation inside itself. SingleInstance builds it once on the application context with
 * match-parent params and runs init, which installs the client before the first load. As a
 * BlockChainContext.LoadUrlListener it also accepts URLs pushed later. It loads them on the UI
 * thread of the Activity that hosts its parent.
 */
package com.calvirio.commonlib.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.bean.BlockChainContext;

/**
 * 显示html页面
 */
@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
@SuppressWarnings("unused")
public class BlockChainWebView extends WebView implements BlockChainContext.LoadUrlListener {

    static final private String TAG = "HASHBAY";
    private static BlockChainWebView instance;

    public static BlockChainWebView SingleInstance()
    {
        if(null == instance)
        {
            synchronized (BlockChainWebView.class)
            {
                if(null == instance) {
                    instance = new BlockChainWebView(App.getContext());
                    ViewGroup.LayoutParams LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    instance.setLayoutParams(LayoutParams);
                    instance.init();
                }
            }
        }
        return instance;
    }

    /**
     * 解决部分设备setOverScrollMode时  出现的异常
     * @param mode
     */
    @Override
    public void setOverScrollMode(int mode)
    {
        // The full stack-trace text is matched, so these failures are also caught when they appear
        // as the cause of another exception. Only the three missing or unloadable WebView provider
        // cases are printed and swallowed; any other Throwable is rethrown.
        try {
            super.setOverScrollMode(mode);
        }
        catch (Throwable tr)
        {
            String strException = Log.getStackTraceString(tr);
            if (
                    strException.contains("android.content.pm.PackageManager$NameNotFoundException")
                            || strException.contains("java.lang.RuntimeException: Cannot load WebView")
                            || strException.contains("android.webkit.WebViewFactory$MissingWebViewPackageException: Failed to load WebView provider: No WebView installed")
                    )
            {
                tr.printStackTrace();
            }
            else
            {
                throw tr;
            }
        }
    }

    private BlockChainWebView(Context context) {
        super(context);
    }

    void init()
    {
        setWebViewClient(new webViewClient());

        this.getSettings().setJavaScriptEnabled(true);
        loadUrl();
    }

    void loadUrl()
    {
        // A null URL from MyConfig skips the load and leaves the view empty.
        String url = MyConfig.getHasbayUrl();
        if(null != url) {
            loadUrl(url);
        }
    }

    @Override
    public void receivedUrl(String url) {
        // The load happens only while the view has a parent whose context is an Activity;
        // otherwise the pushed URL is dropped. The load is posted through that Activity because
        // WebView calls must run on the UI thread.
        if(null != this.getParent() && ((View)this.getParent()).getContext() instanceof Activity) {
            Activity activity = (Activity) ((View) this.getParent()).getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        }
    }

    // Returning true after loading the URL in this same view keeps navigation here instead of
    // handing links to an outside browser.
    class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
