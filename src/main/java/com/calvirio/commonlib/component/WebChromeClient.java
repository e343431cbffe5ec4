/*
 * Drives a ProgressBar from a WebView's load progress. The bar is hidden once progress reaches
 * 100, and any lower value shows it again and updates it, so each new page load makes the bar
 * reappear.
 */
package com.calvirio.commonlib.component;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class WebChromeClient extends android.webkit.WebChromeClient {
    private ProgressBar progressbar;

    public WebChromeClient(ProgressBar bar) {
        progressbar = bar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress ==100) {
            progressbar.setVisibility(View.GONE);
        }else {
            if (progressbar.getVisibility() == View.GONE)
                progressbar.setVisibility(View.VISIBLE);
            progressbar.setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }
}
