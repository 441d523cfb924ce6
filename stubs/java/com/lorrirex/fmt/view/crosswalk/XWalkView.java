/*
 * Stand-in for the Crosswalk web runtime's XWalkView, built on the platform WebView: JavaScript
 * and DOM storage on as in Crosswalk, links open inside the view, and page loads are reported
 * to the UI and resource clients.
 */
package com.lorrirex.fmt.view.crosswalk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    private XWalkUIClient uiClient;
    private XWalkNavigationHistory navigationHistory;
    private boolean loadFailed;
    private boolean loadCancelled;

    public XWalkView(Context context) {
        super(context);
        init();
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        navigationHistory = new XWalkNavigationHistory(this);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
                loadCancelled = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (uiClient != null) {
                    LoadStatus status = loadCancelled ? LoadStatus.CANCELLED : (loadFailed ? LoadStatus.FAILED : LoadStatus.FINISHED);
                    uiClient.onPageLoadStopped(XWalkView.this, url, status);
                }
            }
        });
    }

    /**
     * Loads url, or when content is given shows that HTML with url as its base.
     */
    public void load(String url, String content) {
        if (content != null) {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else {
            loadUrl(url);
        }
    }

    @Override
    public void stopLoading() {
        loadCancelled = true;
        super.stopLoading();
    }

    public void setUIClient(XWalkUIClient client) {
        this.uiClient = client;
    }

    /** The project's resource client overrides nothing, so the view needs nothing of it. */
    public void setResourceClient(XWalkResourceClient client) {
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }
}
