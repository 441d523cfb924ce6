/*
 * Shows the address from the "plugin_value" extra in an Android WebView, full screen with a
 * self-hiding toolbar, and returns to ScreenPage through its Back and Home buttons. onCreate sets
 * up cookies and WebView settings, loads the page and installs a client that shows the toolbar
 * after each finished page. When "has_ads" is set, it also starts TimerToAds and a touch listener
 * that restarts it. Both paths replace the shared ToolBoxTimer, which hides the toolbar. onResume
 * and onPause resume and pause the WebView and open and save a PageDisplay record for page "-4".
 */
package com.lorrirex.fmt.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.TimerToAds;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class WebViewBrowser extends Activity {

    private static final String LOG_TAG = "plugin.WebBrowser";

    private FMTapp app;

    // view web
    private WebView webView;
    /**
     * Address from the "plugin_value" extra. When it is null, the cookies, settings and clients
     * are left untouched and nothing loads.
     */
    private String url;

    private boolean hasAds;
    /**
     * Ad countdown from TimerToAds. Back, Home and system back cancel it and set it to null, and a
     * touch builds a new one if it is null.
     */
    private TimerToAds idleTimer;

    // ToolBox
    private LinearLayout toolBar;
    /**
     * Toolbar hide timer shared by the page-finished handler and the touch listener. Each of them
     * cancels the previous one before starting its own.
     */
    private ToolBoxTimer toolBoxTimer;

    private int orientation;

    private PageDisplay trackPageDisplay;
    /**
     * Ids of the page, slot and content that opened this activity, 0 when absent. They are
     * recorded in PageDisplay, and prevPageId is where Back returns.
     */
    private long prevPageId, prevSlotId, prevContentId;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 16 a system UI flag hides the status bar. Older versions only drop the title
        // bar, which must be requested before setContentView.
        if (Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        this.setContentView(R.layout.plugin_web_browser);

        this.app = (FMTapp) getApplication();
        this.webView = (WebView) this.findViewById(R.id.WebView);
        this.toolBar = (LinearLayout) this.findViewById(R.id.Toolbar);

        Intent i = getIntent();
        this.url = i.getStringExtra("plugin_value");
        this.hasAds = i.getBooleanExtra("has_ads", false);

        this.orientation = i.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Only sensor portrait stays as it is; any other value, such as plain portrait, becomes
        // sensor landscape.
        this.orientation = (this.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        this.prevPageId = i.getLongExtra("prev_page_id", 0);
        this.prevSlotId = i.getLongExtra("prev_slot_id", 0);
        this.prevContentId = i.getLongExtra("prev_content_id", 0);

        this.setRequestedOrientation(this.orientation);

        if (this.url != null) {
            Log.i(LOG_TAG, "Loading ontouch_plugin_data: " + this.url);

            // Every cookie is cleared before loading, then cookies are accepted again for this
            // session.
            CookieSyncManager.createInstance(getBaseContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);

            WebSettings webViewSettings = this.webView.getSettings();
            // JavaScript and the app cache are on. The cache may grow to 1024 * 1024 * 100 =
            // 104,857,600 bytes under Setting.CACHE_PATH.
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setAppCacheEnabled(true);
            webViewSettings.setAppCacheMaxSize(1024 * 1024 * 100);
            // LOAD_CACHE_ELSE_NETWORK uses any cached copy even when it has expired, and goes to
            // the network only on a miss.
            webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webViewSettings.setAppCachePath(Setting.CACHE_PATH);
            webViewSettings.setMinimumFontSize(14);
            // A wide viewport with overview mode lays the page out at its own width and zooms out
            // to fit the screen.
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setDisplayZoomControls(false);

            // Form entries are cleared, and neither passwords nor form data are saved, so nothing
            // typed is kept for later visits.
            webView.clearFormData();
            webViewSettings.setSavePassword(false);
            webViewSettings.setSaveFormData(false);

            webView.loadUrl(this.url);
            webView.setWebChromeClient(new WebChromeClient());
            // Media may autoplay without a tap; the setting exists from API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            // Plugin state is set only on API 8 through 17.
            if (Build.VERSION.SDK_INT >= 8 && Build.VERSION.SDK_INT < 18) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            webView.setWebViewClient(new WebViewClient() {

                // Returning false lets the WebView load every link itself rather than handing it
                // to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Each finished page shows the toolbar and restarts the five-second hide
                    // timer, cancelling the previous one first.
                    if (toolBoxTimer != null) toolBoxTimer.cancel();
                    toolBar.setVisibility(LinearLayout.VISIBLE);

                    toolBoxTimer = new ToolBoxTimer(5000, 1000);
                    toolBoxTimer.start();
                }

            });
        }


        if (this.hasAds) {
            // TIMEOUT_TO_ADS counts seconds scaled to milliseconds as a long. For example, 30
            // gives 30000 ms with one-second ticks.
            idleTimer = new TimerToAds(this, orientation, Setting.TIMEOUT_TO_ADS * 1000L, 1000);
            idleTimer.start();

            // Touch event to reset timer and show Toolbox
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Restarting after cancel counts down from the full length again, so each
                    // touch puts off the ad.
                    if (idleTimer != null) idleTimer.cancel();
                    else {
                        idleTimer = new TimerToAds(WebViewBrowser.this, orientation, Setting.TIMEOUT_TO_ADS * 1000L, 1000);
                    }

                    idleTimer.start();

                    toolBar.setVisibility(LinearLayout.VISIBLE);
                    if (toolBoxTimer instanceof ToolBoxTimer) toolBoxTimer.cancel();
                    toolBoxTimer = new ToolBoxTimer(5000, 1000);
                    toolBoxTimer.start();

                    // Returning false lets the WebView still receive the touch for scrolling and
                    // taps.
                    return false;
                }
            });
        }

        /*
         * Button Back
         */
        final Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer = null;
                }

                Intent i = new Intent(WebViewBrowser.this, ScreenPage.class);
                i.putExtra("orientation", orientation);
                // Back returns to the launching page by id; Home omits the id.
                i.putExtra("id", prevPageId);
                // Both ids are sent as -4, the value this activity uses as its own page id in
                // PageDisplay.
                i.putExtra("prev_slot_id", -4L);
                i.putExtra("prev_content_id", -4L);
                startActivity(i);
                finish();
            }
        });

        FMT fmt = FMT.getFMT(this.getApplicationContext());
        // A custom image is used only for names over three characters that exist as files under
        // Setting.SAVE_PATH.
        if (fmt.back_button.length() > 3) {
            final File btnBackFile = new File(Setting.SAVE_PATH, fmt.back_button);
            if (btnBackFile.isFile()) {
                // The text is removed right away, and the bitmap becomes the background once the
                // loader delivers it.
                btnBack.setText(null);
                ImageLoader.getInstance().loadImage("file://" + btnBackFile.getAbsolutePath(), null, Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        Drawable d = new BitmapDrawable(getResources(), loadedImage);
                        btnBack.setBackground(d);
                    }
                });
            }
        }

        /*
         * Button Home
         */
        final Button btnHome = (Button) findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer = null;
                }

                Intent i = new Intent(WebViewBrowser.this, ScreenPage.class);
                i.putExtra("orientation", orientation);
                i.putExtra("prev_slot_id", -4L);
                i.putExtra("prev_content_id", -4L);
                startActivity(i);
                finish();
            }
        });

        if (fmt.home_button.length() > 3) {
            final File btnHomeFile = new File(Setting.SAVE_PATH, fmt.home_button);
            if (btnHomeFile.isFile()) {
                btnHome.setText(null);
                ImageLoader.getInstance().loadImage("file://" + btnHomeFile.getAbsolutePath(), null, Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        Drawable d = new BitmapDrawable(getResources(), loadedImage);
                        btnHome.setBackground(d);
                    }
                });
            }
        }

        // These icons navigate inside the WebView, while the buttons above leave the activity.
        ImageView ivHome = (ImageView) findViewById(R.id.btnImgHome);
        ImageView ivBack = (ImageView) findViewById(R.id.btnImgBack);

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the starting address, not the current page.
                webView.loadUrl(url);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back within the WebView's own history only.
                webView.goBack();
            }
        });
    }

    /**
     * Inner class, so its onFinish can hide this activity's toolbar; ticks are ignored.
     */
    class ToolBoxTimer extends CountDownTimer {
        public ToolBoxTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            toolBar.setVisibility(LinearLayout.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's work that onPause paused.
        webView.onResume();
        // Opens a fresh record for page -4 with the previous ids and the resume time in ISO form.
        this.trackPageDisplay = new PageDisplay("-4", String.valueOf(prevPageId), String.valueOf(prevSlotId), String.valueOf(prevContentId), DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
    }

    @Override
    public void onBackPressed() {
        // As with the Back and Home buttons, the ad timer is stopped so it cannot fire later.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        super.onBackPressed();
        finish();
    }


    /**
     * Pauses the WebView and saves the record opened by onResume, stamped with the pause time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with webView.onResume in onResume, so the WebView's extra processing stops while
        // the activity is hidden.
        webView.onPause();
        // Track page display
        if (this.trackPageDisplay != null) this.trackPageDisplay.save(DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
    }
}
