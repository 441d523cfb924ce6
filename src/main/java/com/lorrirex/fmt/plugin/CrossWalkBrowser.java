/*
 * Shows a web page from the launching intent in a Crosswalk view and returns to ScreenPage through
 * its Back and Home buttons. onCreate reads the extras, loads the page, wires the buttons and
 * icons, and styles the buttons from image files named in the FMT data. The toolbar appears after
 * each page load stops, and on each touch when ads are on, and ToolBoxTimer hides it again.
 * onResume opens a PageDisplay record and onPause saves it.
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
import com.lorrirex.fmt.view.crosswalk.LoadStatus;
import com.lorrirex.fmt.view.crosswalk.XWalkNavigationHistory;
import com.lorrirex.fmt.view.crosswalk.XWalkUIClient;
import com.lorrirex.fmt.view.crosswalk.XWalkView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * Full-screen activity that shows the "ontouch_plugin_data" URL in a Crosswalk view, with a
 * toolbar that hides itself and, when ads are enabled, an idle timer.
 */
public class CrossWalkBrowser extends Activity {

    private static final String LOG_TAG = "plugin.CrossWalkBrowser";

    private FMTapp app;

    // view web
    private XWalkView webView;
    /**
     * Address from the intent. When it is null nothing is loaded and no UI client is set, but the
     * toolbar buttons are still wired.
     */
    private String url;

    /**
     * Only when true are the ad idle timer and the touch listener created; the extra defaults to
     * false.
     */
    private boolean hasAds;
    /**
     * Countdown run by TimerToAds. Back, Home and system back cancel it and set it to null before
     * leaving, and a touch builds a new one when it is null.
     */
    private TimerToAds idleTimer;

    // ToolBox
    private LinearLayout toolBar;
    /**
     * Shared hide timer for the toolbar. Each load stop or touch cancels the old one before
     * starting a new one, so only the newest can hide the bar.
     */
    private ToolBoxTimer toolBoxTimer;

    private int orientation;

    /**
     * Display record opened in onResume and saved in onPause. It is null before the first resume,
     * which the save in onPause checks for.
     */
    private PageDisplay trackPageDisplay;
    /**
     * Ids of the page, slot and content that opened this activity, each 0 if the extra is absent.
     * All three go into the display record, and prevPageId is where Back returns.
     */
    private long prevPageId, prevSlotId, prevContentId;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 16 the status bar is hidden by a system UI flag. Below that only the title bar
        // is dropped, and requestWindowFeature must run before setContentView.
        if (Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.plugin_xwalk_browser);

        app = (FMTapp) getApplication();
        this.webView = (XWalkView) this.findViewById(R.id.WebView);
        toolBar = (LinearLayout) this.findViewById(R.id.Toolbar);

        Intent i = getIntent();
        // Opened through OPEN_PLUGIN data by class name, which passes the URL as ontouch_plugin_data.
        this.url = i.getStringExtra("ontouch_plugin_data");
        this.hasAds = i.getBooleanExtra("has_ads", false);

        this.orientation = i.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Anything other than sensor portrait becomes sensor landscape, so an extra of plain
        // portrait or reverse portrait also ends up as sensor landscape.
        this.orientation = (this.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        this.prevPageId = i.getLongExtra("prev_page_id", 0);
        this.prevSlotId = i.getLongExtra("prev_slot_id", 0);
        this.prevContentId = i.getLongExtra("prev_content_id", 0);

        this.setRequestedOrientation(this.orientation);

        if (this.url != null) {
            Log.i(LOG_TAG, "Loading ontouch_plugin_data: " + this.url);

            // All cookies are removed before the load so the page starts with none left over. The
            // sync manager instance is created before the cookie manager is used.
            CookieSyncManager.createInstance(getBaseContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);

            this.webView.getSettings();

            webView.setUIClient(new XWalkUIClient(webView) {
                @Override
                public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                    super.onPageLoadStopped(view, url, status);

                    if (toolBoxTimer != null) toolBoxTimer.cancel();
                    toolBar.setVisibility(LinearLayout.VISIBLE);

                    // The toolbar hides 5000 ms later; the 1000 ms ticks do nothing.
                    toolBoxTimer = new ToolBoxTimer(5000, 1000);
                    toolBoxTimer.start();
                }
            });

            webView.load(this.url, null);
        }


        if (this.hasAds) {
            // TIMEOUT_TO_ADS is multiplied by 1000L, so it counts seconds in long arithmetic. For
            // example, 60 gives a 60000 ms countdown that ticks each second.
            idleTimer = new TimerToAds(this, orientation, Setting.TIMEOUT_TO_ADS * 1000L, 1000);
            idleTimer.start();

            // Touch event to reset timer and show Toolbox
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Calling start after cancel counts down from the full length again, so each
                    // touch puts off the ad. A new timer is built if a button has set it to null.
                    if (idleTimer != null) idleTimer.cancel();
                    else {
                        idleTimer = new TimerToAds(CrossWalkBrowser.this, orientation, Setting.TIMEOUT_TO_ADS * 1000L, 1000);
                    }

                    idleTimer.start();

                    toolBar.setVisibility(LinearLayout.VISIBLE);
                    if (toolBoxTimer instanceof ToolBoxTimer) toolBoxTimer.cancel();
                    toolBoxTimer = new ToolBoxTimer(5000, 1000);
                    toolBoxTimer.start();

                    // Returning false leaves the touch unconsumed, so the view still scrolls and
                    // handles taps.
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

                Intent i = new Intent(CrossWalkBrowser.this, ScreenPage.class);
                i.putExtra("orientation", orientation);
                // Back reopens the launching page by its id; Home below sends no id.
                i.putExtra("id", prevPageId);
                // Slot and content ids are sent as -4, the same value this activity records as its
                // page id in PageDisplay.
                i.putExtra("prev_slot_id", -4L);
                i.putExtra("prev_content_id", -4L);
                startActivity(i);
                finish();
            }
        });

        FMT fmt = FMT.getFMT(getApplicationContext());
        // A custom image is used only for names longer than three characters that exist as files
        // under Setting.SAVE_PATH. Otherwise the button keeps its text.
        if (fmt.back_button.length() > 3) {
            final File btnBackFile = new File(Setting.SAVE_PATH, fmt.back_button);
            if (btnBackFile.isFile()) {
                // The text is cleared at once because the loader delivers the bitmap later and
                // then sets it as the button background.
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

                Intent i = new Intent(CrossWalkBrowser.this, ScreenPage.class);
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

        // These two icons move within the page, while the buttons above leave the activity.
        ImageView ivHome = (ImageView) findViewById(R.id.btnImgHome);
        ImageView ivBack = (ImageView) findViewById(R.id.btnImgBack);

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the first address, not the page currently shown.
                webView.load(url, null);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            }
        });
    }

    /**
     * Non-static, so it can hide this activity's toolbar when the countdown ends.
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

        // A new record is made on each resume, with page id -4, the three previous ids and the
        // resume time in ISO form.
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
     * Saves the current record with the pause time. The next onResume replaces it, so each visible
     * span gets its own record.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Track page display
        if (this.trackPageDisplay != null) this.trackPageDisplay.save(DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
    }
}
