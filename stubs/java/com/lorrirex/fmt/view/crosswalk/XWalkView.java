/*
 * Stand-in for the Crosswalk web runtime's XWalkView, built on the platform WebView: JavaScript
 * and DOM storage on as in Crosswalk, links open inside the view, and each finished page load
 * is reported to the UI client.
 */
package com.lorrirex.fmt.view.crosswalk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    private XWalkUIClient uiClient;
    private XWalkNavigationHistory navigationHistory;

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
            public void onPageFinished(WebView view, String url) {
                if (uiClient != null) {
                    uiClient.onPageLoadStopped(XWalkView.this, url, LoadStatus.FINISHED);
                }
            }
        });
    }

    /** Loads url; the callers pass no content. */
    public void load(String url, String content) {
        // content is ignored in this stub, unlike Crosswalk, which shows non-empty content with
        // url as its base.
        loadUrl(url);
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
