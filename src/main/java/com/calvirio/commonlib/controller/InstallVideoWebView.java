/*
 * Shared WebView that shows a bundled HTML page and passes it the app name, UI language, model
 * name and encoded URLs of a video and a script as query parameters. SingleInstance builds it once
 * on the application context and runs init. init installs the in-view link client, loads empty
 * data against the asset base URL, enables JavaScript and then loads the page. setModelName
 * reloads the page whenever the name changes.
 */
package com.calvirio.commonlib.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.MyConfig;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * 显示安装视频html页面
 */
@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
@SuppressWarnings("unused")
public class InstallVideoWebView extends WebView {

    private String modelName;
    private static InstallVideoWebView instance;

    public static InstallVideoWebView SingleInstance()
    {
        if(null == instance)
        {
            synchronized (InstallVideoWebView.class)
            {
                if(null == instance) {
                    instance = new InstallVideoWebView(App.getContext());
                    ViewGroup.LayoutParams LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    instance.setLayoutParams(LayoutParams);
                    instance.init();
                }
            }
        }
        return instance;
    }

    public String getModelName() {
        // Reports "1" while no model name has been set, and that value is what goes into the m
        // parameter.
        return modelName == null ?"1":modelName;
    }

    public void setModelName(String modelName) {
        if(this.modelName != modelName) {
            this.modelName = modelName;
            loadUrl();
        }
    }


    private InstallVideoWebView(Context context) {
        super(context);

    }

    void init()
    {
        this.setWebViewClient(new webViewClient());
        loadDataWithBaseURL("file:///android_asset/html", null, "text/html", "UTF-8", null);
        this.getSettings().setJavaScriptEnabled(true);
        loadUrl();
    }

    void loadUrl()
    {

        String url = "file:///android_asset/html/video.html";
        Locale locale;
        // On Android N and later the first locale of the resources configuration is used; earlier
        // versions use the default locale. Only its language code goes into the URL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            locale = this.getResources().getConfiguration().getLocales().get(0);
        else locale = Locale.getDefault();
        // For example, with no model set and an English locale, the query reads ?app=<app
        // name>&lang=en&m=1&vurl=...&jurl=...
        url = url + "?app=" + MyConfig.getAppName();
        url = url + "&lang=" + locale.getLanguage();
        url = url + "&m=" + getModelName();

        String vurl = "http://203.0.113.10:8001/app/sampleapp/How_to_configure_Wi-Fi2.mp4";
        // The video and script URLs are URL-encoded so their colons and slashes stay inside a
        // single query value.
        vurl = URLEncoder.encode(vurl);
        url = url + "&vurl=" + vurl;

        String jurl= "http://203.0.113.10:8001/app/sampleapp/check.js";
        jurl = URLEncoder.encode(jurl);
        url = url + "&jurl=" + jurl;

        loadUrl( url );
    }

    // Returning true after loading the URL in this same view keeps link navigation inside the page
    // view.
    class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
