/*
 * Stand-in for the Crosswalk web view (org.xwalk.core), which no registry serves: the platform's
 * android.webkit.WebView does the work, its own addJavascriptInterface and setDownloadListener
 * included. The platform lets page scripts call only methods marked with
 * android.webkit.JavascriptInterface, not those marked with Crosswalk's annotation.
 */
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class XWalkView extends WebView {
    public static final int RELOAD_NORMAL = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context, Activity activity) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Loads the URL, or the given page content under that URL.
     */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void reload(int mode) {
        reload();
    }

    public void setResourceClient(XWalkResourceClient client) {
        setWebViewClient(client);
    }

    public void setUIClient(XWalkUIClient client) {
        setWebChromeClient(client);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }
}
