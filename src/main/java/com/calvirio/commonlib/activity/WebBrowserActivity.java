package com.calvirio.commonlib.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.component.WebChromeClient;

import java.util.HashMap;

/**
 * In-app web page: loads the "url" extra, with the "header" extra (HashMap of request headers,
 * optional) sent on that first request, and shows the "title" extra in the header.
 */
public class WebBrowserActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        initView();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initView() {
        super.initView();
        setTitle(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient((ProgressBar) findViewById(R.id.progressbar)));
        String url = getIntent().getStringExtra("url");
        HashMap<String, String> headers = (HashMap<String, String>) getIntent().getSerializableExtra("header");
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, then closes the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
