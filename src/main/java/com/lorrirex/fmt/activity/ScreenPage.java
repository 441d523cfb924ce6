/*
 * Shows one stored page full screen and handles every navigation by starting a new ScreenPage,
 * quiz or plugin activity with extras, usually finishing itself. onCreate reads the page id,
 * language, orientation and previous ids from the intent and updates the app's page history.
 * onResume registers the content-update receiver and starts DisplayPageTask, whose onPostExecute
 * sets pageInfo, builds the layout, wires Back and Home, and starts the idle timer and
 * scrolling-text refresh. Layouts are kept in subPages by page id. onPause cancels timers, runs
 * pause callbacks, pauses and drops the layouts, and nulls pageInfo and app until the next load.
 */
package com.lorrirex.fmt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.PluginType;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.data.orm.plugin.quiz.Quiz;
import com.lorrirex.fmt.data.orm.stat.ContentClick;
import com.lorrirex.fmt.data.source.DataSourcePlugin;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.WebViewBrowser;
import com.lorrirex.fmt.plugin.mall.MallFloorPlugin;
import com.lorrirex.fmt.plugin.mall.MallShopPlugin;
import com.lorrirex.fmt.plugin.news.NewsWidget;
import com.lorrirex.fmt.plugin.quiz.ScreenQuiz;
import com.lorrirex.fmt.plugin.scrollingtext.DisplayScrollTextTask;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.sync.UpdateService;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.PageLayout;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenPage extends Activity {

    public static final String LOG_TAG = "ScreenPage";
    /**
     * Extra keys for the page, slot and content the user came from. Back navigation sends -2 for
     * slot and content, and Home sends -1.
     */
    public static final String PREV_PAGE_ID = "prev_page_id";
    public static final String PREV_SLOT_ID = "prev_slot_id";
    public static final String PREV_CONTENT_ID = "prev_content_id";
    /**
     * Boolean extra. When true the page counts as running as an advertisement, which changes the
     * idle timer choice and leaves Back and Home unwired.
     */
    public static final String AS_ADVERTISEMENT = "AS_ADVERTISEMENT";
    /**
     * Int extra carrying the language code; onCreate falls back to LANG_ENG when it is absent.
     */
    public static final String REQUESTED_LANG = "intent_lang";

    /**
     * Created in onPostExecute only when the news plugin is active and the page is a main or ads
     * page; onPause forwards the pause to it when set.
     */
    public NewsWidget widgetNews;
    /**
     * Written by DisplayPageTask.doInBackground off the UI thread, then read in onPostExecute on
     * the UI thread.
     */
    public boolean isPluginNewsActive;

    /**
     * getLaguage returns whatever code arrived in REQUESTED_LANG; the language-switch action sends
     * its own action id as that code.
     */
    public static final int LANG_ENG = 11;
    public static final int LANG_CHN = 12;
    public static final int LANG_THA = 13;

    private int currentLang = LANG_ENG;

    /**
     * Read from the intent in onCreate. Page ids 0 and -1 get special handling in history and
     * Back; runAtMilis stays null until onResume sets it.
     */
    private Long page_id, prev_page_id, prev_slot_id, prev_content_id, runAtMilis;
    private PageInfo pageInfo;
    private ScrollTextView scrollTextView;
    /**
     * A fresh task is started in each onResume and cancelled in onPause.
     */
    private DisplayPageTask getDataTask;
    private boolean page_is_run_as_ads;
    private FMTapp app;

    /**
     * The idle timer currently posted on handler, kept so cancelAdsTimer can remove exactly that
     * runnable.
     */
    private Runnable runnableToAds;
    /**
     * Created during activity construction on the main thread, so idle timers and scrolling-text
     * refreshes posted here run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * After onCreate this is either sensor portrait or sensor landscape; it is passed on to every
     * page, quiz or plugin started from here.
     */
    int orientation;
    public PageLayout rlPageLayout;
    /**
     * Holds the main page layout and any sub pages added through addSubPage, keyed by page id.
     * onPause pauses each one and then clears the map.
     */
    private LongSparseArray<PageLayout> subPages = new LongSparseArray<>();

    /*
     * Click listener for Back button. Go to last page in history.
     */
    public View.OnClickListener onClickBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Records the tap before the quiz check, which decides from the app's click count.
            onSlotClicked();

            // A due quiz replaces Back: the quiz screen gets this page as the previous page with
            // -2 slot and content ids, and this activity finishes.
            if (shouldLaunchQuiz()) {
                int orientation = getOrientation();
                Intent i = new Intent(ScreenPage.this, ScreenQuiz.class);
                i.putExtra("orientation", orientation);
                i.putExtra(PREV_PAGE_ID, page_id);
                i.putExtra(PREV_SLOT_ID, -2L);
                i.putExtra(PREV_CONTENT_ID, -2L);
                startActivity(i);
                finish();
                return;
            }

            Intent i = new Intent(ScreenPage.this, ScreenPage.class);
            i.putExtra("orientation", orientation);

            // removeHistory runs before getLastPage, so the id sent is the entry left after the
            // removal. isBackPress keeps onCreate of the new instance from adding it to history
            // again.
            app.removeHistory();
            i.putExtra("id", app.getLastPage());
            i.putExtra("isBackPress", true);

            // -2 for slot and content marks arrival through Back, the same pair onBackPressed
            // sends.
            i.putExtra(PREV_SLOT_ID, -2L);
            i.putExtra(PREV_CONTENT_ID, -2L);

            startActivity(i);
            finish();
        }
    };

    /*
     * Click listener for Home button. Go to main page and clear history.
     */
    public View.OnClickListener onClickHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            onSlotClicked();

            // Only the previous page id goes to the quiz here; the Back listener also sends -2
            // slot and content ids.
            if (shouldLaunchQuiz()) {
                int orientation = getOrientation();
                Intent i = new Intent(ScreenPage.this, ScreenQuiz.class);
                i.putExtra("orientation", orientation);
                i.putExtra(PREV_PAGE_ID, page_id);
                startActivity(i);
                finish();
                return;
            }

            /**
             * Back to homepage and remove history
             */
            Intent i = new Intent(ScreenPage.this, ScreenPage.class);
            // No id extra is set, so onCreate of the new instance reads 0, opens the main page and
            // clears history there too.
            i.putExtra("orientation", orientation);

            i.putExtra(PREV_SLOT_ID, -1L);
            i.putExtra(PREV_CONTENT_ID, -1L);

            startActivity(i);
            // startActivity only queues the launch, so this clear runs before the new instance's
            // onCreate.
            app.removeAllHistory();
            finish();
        }
    };

    /**
     * Taps on the hidden service button. The third tap opens the password dialog and resets the
     * count; taps add up with no time limit while the activity lives.
     */
    public int serviceButtonClickedCount = 0;
    /**
     * Presses of the system Back key on the main page. onResume resets it, and the fifth press
     * finishes the activity.
     */
    private int backPressCount = 0;
    /**
     * Keyed by toString(), so adding the same instance twice keeps a single entry. onPause runs
     * every entry once and then clears the map.
     */
    private HashMap<String, Runnable> onPauseRunnables = new HashMap<>();
    /**
     * Run once in the next onResume and then cleared.
     */
    private List<Runnable> onResumeRunnables = new ArrayList<>();

    /**
     * Starts a scrolling-text query and re-posts itself for 60 seconds later. onPostExecute makes
     * the first post, and a pause callback removes any pending one.
     */
    private Runnable refreshScrollText = new Runnable() {
        @Override
        public void run() {
            DisplayScrollTextTask task = new DisplayScrollTextTask(ScreenPage.this);
            task.execute();

            //requery for latest scrolling texts (in one minute)
            handler.postDelayed(refreshScrollText, 60000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make it full screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for android 4.4
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN   //hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // for android 4.1+
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            // for API < 16
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Cached here, nulled in onPause, and restored in onResume or onPostExecute.
        app = (FMTapp) getApplication();

        //retrieve screen page info from intent
        Intent i = getIntent();
        // A missing id gives 0, which the rest of the class treats as the main page.
        page_id = i.getLongExtra("id", 0);
        prev_page_id = i.getLongExtra(PREV_PAGE_ID, 0L);
        prev_slot_id = i.getLongExtra(PREV_SLOT_ID, 0L);
        prev_content_id = i.getLongExtra(PREV_CONTENT_ID, 0L);

        page_is_run_as_ads = i.getBooleanExtra(AS_ADVERTISEMENT, false);
        currentLang = i.getIntExtra(REQUESTED_LANG, LANG_ENG);

        // Only sensor portrait stays portrait. Any other value, even the plain portrait constant,
        // becomes sensor landscape.
        orientation = i.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        this.setRequestedOrientation(orientation);

        // Built from the orientation saved in FMT, not from the intent's orientation; the object
        // itself is not kept.
        Screen screen = new Screen(FMT.getFMT(getApplicationContext()).orientation, this);

        // SAVE_PATH also holds the button image files used in onPostExecute. When it is not a
        // directory a dialog is shown, but loading continues.
        File storage = new File(Setting.SAVE_PATH);
        if (!storage.isDirectory()) {
            Log.d(LOG_TAG, "Storage missing");
            new StorageMissingDialog(this).show();
        }

        Log.i(LOG_TAG, "Display page, id=" + page_id);

        boolean isBackPress = i.getBooleanExtra("isBackPress", false);

        // Page 0 and page -1 both reset history to empty.
        if (page_id.equals(0L) || page_id.equals(-1L)) {
            app.removeAllHistory();
        }
        // Any other page is pushed onto history unless it was reached through Back, whose sender
        // already called removeHistory.
        if (!isBackPress && !page_id.equals(0L) && !page_id.equals(-1L)) {
            app.addHistory(page_id);
        }

    }

    public int getOrientation() {
        return orientation;
    }

    private void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /**
     * get FMT app object to extract advertising tracking data
     */
    public FMTapp getApp() {
        // Falls back to the Application object while app is null, as between onPause and the next
        // page load.
        return this.app != null ? this.app : (FMTapp) getApplication();
    }

    /**
     * Keyed by the layout's own page id, so the layout must already carry page info; a later
     * layout for the same page replaces the earlier one.
     */
    public void addSubPage(PageLayout dt) {
        this.subPages.put(dt.getPageInfo().getPage().id, dt);
    }

    /**
     * Returns null for a page id never added, and for every id after onPause has cleared the map.
     */
    public PageLayout getPageLayout(Long page_id) {
        return subPages.get(page_id);
    }

    public int getLaguage() {
        return currentLang;
    }

    /**
     * Posts the toast to the UI thread, so code on other threads, such as background tasks, can
     * call it.
     */
    public void showToast(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ScreenPage.this, s, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setScrollTextView(ScrollTextView stw) {
        this.scrollTextView = stw;
    }

    public ScrollTextView getScrollTextView() {
        return scrollTextView;
    }

    /**
     * Removes only a pending TimerToPageIdle; the instanceof check also rules out null.
     */
    public void cancelAdsTimer() {
        if (runnableToAds != null && runnableToAds instanceof TimerToPageIdle) {
            handler.removeCallbacks(runnableToAds);
        }
    }

    /**
     * Reset idle timeout to ads
     *
     * @param seconds
     */
    public void resetPageIdleTimeout(int seconds) {
        Log.i(LOG_TAG, "Timer page idle reset to " + seconds);
        // The previous timer is removed first, so at most one idle timer posted by this class is
        // pending.
        cancelAdsTimer();
        // Nothing is posted until onPostExecute has set pageInfo, so calls made before the page
        // loads have no effect.
        if (pageInfo != null && pageInfo.getPage() instanceof Page) {
            Page page = pageInfo.getPage();

            // First match wins. An ads run with many ads posts with its own page id; a non-ads
            // page that has ads posts with -1; a page that is neither main nor ads posts with 0. A
            // main page without ads gets no timer.
            if (page_is_run_as_ads == true && pageInfo.hasManyAds()) {
                //Ads page is set to rerun as ads
                runnableToAds = new TimerToPageIdle(this, page.id);
                //in case normal page OR advertisement page set to rerun
                handler.postDelayed(runnableToAds, seconds * 1000);

            } else if (!page.ads_status && pageInfo.hasAdvertisement()) {
                //display regualr page with ads
                runnableToAds = new TimerToPageIdle(this, -1L);
                // The delay is seconds times 1000, computed as an int; for example 30 seconds
                // gives a 30000 ms delay.
                handler.postDelayed(runnableToAds, seconds * 1000);

            } else if (!page.main_page_status && !page.ads_status) {
                //Non main page while without ads auto return to main page (id=0)
                runnableToAds = new TimerToPageIdle(this, 0L);
                handler.postDelayed(runnableToAds, seconds * 1000);
            }
        }

    }

    /**
     * Reset timeout setting in MILISECOND
     *
     * @param milis
     */
    public void resetPageIdleTimeout(long milis) {
        Log.i(LOG_TAG, "Idle timer to ads reset to " + milis + "milis");
        cancelAdsTimer();
        if (pageInfo != null && pageInfo.getPage() instanceof Page) {
            Page page = pageInfo.getPage();

            // Only the ads re-run case is handled here, so other pages get no timer from this
            // overload. Java picks this overload only for a long argument; an int argument goes to
            // the seconds version.
            if (page_is_run_as_ads == true && pageInfo.hasManyAds()) {
                //Ads page is set to rerun as ads
                runnableToAds = new TimerToPageIdle(this, page.id);
                //in case normal page OR advertisement page set to rerun
                handler.postDelayed(runnableToAds, milis);

            }
        }

    }

    /**
     * Time in milliseconds since the activity started running
     */
    public Long getActivityRunMilis() {
        // Call only after onResume has run: runAtMilis is null until then, and unboxing it throws
        // NullPointerException.
        return System.currentTimeMillis() - runAtMilis;
    }

    /**
     * Restarts the interval measured by getActivityRunMilis without waiting for the next onResume.
     */
    public void resetActivityRunMilis() {
        runAtMilis = System.currentTimeMillis();
    }

    /* Content update broadcast receiver registration */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every layout in subPages is refreshed. The UPDATED_SLOTS list is only logged and
            // does not narrow which layouts refresh.
            Toast.makeText(getApplicationContext(), "Content updated...", Toast.LENGTH_SHORT).show();

            ArrayList<String> slots = intent.getStringArrayListExtra("UPDATED_SLOTS");
            Log.i("SERV", "Broadcast received" + slots);

            for (int i = 0; i < subPages.size(); i++) {
                PageLayout pageLayout = subPages.get(subPages.keyAt(i));
                pageLayout.refreshContents();
            }

        }
    };

    @Override
    protected void onResume() {

        // Registered here and unregistered in onPause, so content-update broadcasts sent while
        // paused are not handled.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UpdateService.BROADCAST_ACTION);
        this.registerReceiver(receiver, filter);

        super.onResume();

        if (app == null) {
            app = (FMTapp) getApplication();
        }

        runAtMilis = System.currentTimeMillis();

        // The page loads again on each resume, because onPause drops pageInfo, app and all
        // layouts.
        getDataTask = new DisplayPageTask(ScreenPage.this);
        getDataTask.execute(page_id);

        if (pageInfo != null) {
            if (page_id.longValue() != -1L || page_id.longValue() != -1L) {
                Log.i(LOG_TAG, "idle timer start (onResume)");
                if (pageInfo.getPage() != null && pageInfo.getPage().ads_status != true) {
                    Log.i(LOG_TAG, "on resume Ads timer setup for " + pageInfo.getPage().id + " Ads status ->" + pageInfo.getPage().ads_status);
                    resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                }
            }
        }

        // The main page needs five Back presses within one resumed period to exit.
        backPressCount = 0;

        /*
         * Run all callbacks after onPause() when onResume
         */
        for (Runnable r : onResumeRunnables) {
            r.run();
        }
        // Cleared after running, so each resume callback fires once only.
        onResumeRunnables.clear();

    }

    @Override
    protected void onPause() {

        // Pairs with the registration in onResume; the receiver is only registered while resumed.
        unregisterReceiver(receiver);

        super.onPause();

        // A page task still loading is dropped, so it posts no timers after pause. onResume starts
        // a new one.
        getDataTask.cancel(false);

        //save all tracking data after paused
        app.saveAllTracking();

        // Removes any pending idle timer so it cannot fire while the activity is paused.
        cancelAdsTimer();

        /*
         * Run all callbacks to The ScreenPage.class
         */
        for (Runnable r : onPauseRunnables.values()) {
            r.run();
        }

        /*****
         ** News display onPause event
         ***/
        if (widgetNews != null) {
            widgetNews.onActivityPause();
        }

        // Each pause callback therefore runs for one pause only, and it has to be added again
        // after the next load.
        onPauseRunnables.clear();

        // With app null, onSlotClicked records nothing and shouldLaunchQuiz returns false until
        // onResume or onPostExecute restores app.
        pageInfo = null;
        app = null;

        /**
         * Sub pages call (orphan) onPause here
         */
        for (int i = 0; i < subPages.size(); i++) {
            // Every stored layout is paused before the map is cleared below.
            PageLayout pl = subPages.get(subPages.keyAt(i));
            pl.onPause();
        }

        if (subPages.size() > 0) {
            subPages.clear();
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity, so the main page, which counts presses
        // below, skips it. The other branches only start the next page.
        if (page_id.longValue() != 0L) {
            super.onBackPressed();
        }
        // For pages other than 0 and -1, history is popped and the now-last page opens with the
        // same extras as the on-screen Back button.
        if (page_id.longValue() != 0L && page_id.longValue() != -1L) {
            finish();
            /**
             * Call last page
             */
            Intent i = new Intent(this, ScreenPage.class);
            i.putExtra("orientation", orientation);

            app.removeHistory();
            i.putExtra("id", app.getLastPage());
            i.putExtra("isBackPress", true);

            i.putExtra(PREV_SLOT_ID, -2L);
            i.putExtra(PREV_CONTENT_ID, -2L);

            startActivity(i);

        } else if (page_id.longValue() == -1L) {
            /**
             * Call last page then return from poll page
             */
            Intent i = new Intent(this, ScreenPage.class);
            i.putExtra("orientation", orientation);

            app.removeHistory();
            i.putExtra("id", app.getLastPage());
            i.putExtra("isBackPress", true);

            i.putExtra(PREV_SLOT_ID, -2L);
            i.putExtra(PREV_CONTENT_ID, -2L);

            startActivity(i);

            // For page -1 the launch is the same, with finish called after startActivity.
            finish();

        } else if (page_id.equals(0L)) {

            //Go back 5 presses to exit
            backPressCount++;
            // For example, four presses followed by a pause and resume reset the count to 0, and
            // five more are then needed.
            if (backPressCount >= 5) {
                finish();
            }
        }
    }

    /**
     * Add code run when Activity paused.
     * Callbacks are cleared after they have run.
     *
     * @param runnable
     */
    public void addOnPauseCallback(Runnable runnable) {
        // Logs the key the callback is stored under, which is its toString() value.
        Log.i(LOG_TAG, "Add callbackx:" + runnable.toString());
        this.onPauseRunnables.put(runnable.toString(), runnable);
    }

    /**
     * Add code run when Activity resummed
     *
     * Callback is run once in onResume() and then cleared
     * USE THIS CALLBACK SPARELY
     *
     * @param runnable
     */
    public void addOnResumeCallback(Runnable runnable) {
        this.onResumeRunnables.add(runnable);
    }

    /**
     * Launch quiz condition below:
     * 1. Check if auto quiz is set to active
     */
    public boolean shouldLaunchQuiz() {
        // Returns false while app is null; otherwise Quiz.toBeLaunched decides from the app's
        // click count.
        return ((app == null) ? false : Quiz.toBeLaunched(app.getClickCount()));
    }

    /**
     * The slot is clicked
     */
    public void onSlotClicked() {
        // Nothing is recorded while app is null, between onPause and the next load.
        if (app != null) {
            app.recordClick();
        }
    }

    public boolean isRunAsAds() {
        return page_is_run_as_ads;
    }

    //passing the handler running outside the class
    public Handler getHandler() {
        return handler;
    }


    /**
     * Hook for plugins to register a video playing callback. Does nothing here.
     *
     * @param callback
     */
    public void addOnVideoPlayingCallback(Runnable callback) {
        return;
    }

    public void removeOnVidePlayingCallback() {
        return;
    }

    /**
     * Handler for on click content
     *
     * @param content
     * @param event
     */
    public void onClickContent(Content content, MotionEvent event) {
        // The shorter overloads pass no adapter, list position 0 and skipPlugin false.
        onClickContent(content, event, null, 0);
    }

    public void onClickContent(Content content, MotionEvent event, SlotRecyclerViewAdapter adapter, int listPosition) {
        onClickContent(content, event, adapter, listPosition, false);
    }

    public void onClickContent(Content content, MotionEvent event, SlotRecyclerViewAdapter adapter, int listPosition, boolean skipPlugin) {

        /**
         * Track object for click action
         */
        ContentClick clickTrack = null;

        // A click record exists only when a touch event is given, so calls without an event still
        // run the action but save no tracking.
        if (event != null) {
            clickTrack = new ContentClick(
                    content.page_id.toString(),
                    content.slot_id.toString(),
                    content.id.toString(),
                    DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()),
                    ((event != null) ? String.valueOf(event.getX()) : "0"),
                    ((event != null) ? String.valueOf(event.getY()) : "0")
            );
        }

        /*
         * Pages running a plugin pass the click on to the plugin layout.
         */
        if (!skipPlugin && content.getPage().plugin_id != 0) {

            // The plugin layout handles the click itself: its idle timer is reset, and no click is
            // counted and no quiz check is made on this path. Content with ONTOUCH_DO_NOTHING
            // skips the branch below entirely.
            content.getPage().getPageInfo().getPageLayout().resetSubPageIdle();
            ((PluginInterface) content.getPage().getPageInfo().getPageLayout()).onClickContent(content);

        } else if (!content.ontouch_action_id.equals(Content.ONTOUCH_DO_NOTHING)) {

            // The adapter hears which list position was tapped before any navigation starts.
            if (adapter != null) {
                adapter.notifyItemClicked(listPosition);
            }

            onSlotClicked();

            // A due quiz overrides the content's own action. The click is tracked as PLUGIN with
            // the content's plugin type id whatever the action is.
            if (shouldLaunchQuiz()) {

                if (clickTrack != null)
                    clickTrack.save("PLUGIN", content.ontouch_open_plugin_type_id.toString());

                Log.i("ScreenPage", "shouldLaunchQuiz() is true");
                int orientation = getOrientation();
                Intent intent = new Intent(this, ScreenQuiz.class);
                intent.putExtra("orientation", orientation);

                intent.putExtra(PREV_PAGE_ID, page_id);
                intent.putExtra(PREV_SLOT_ID, content.slot_id);
                intent.putExtra(PREV_CONTENT_ID, content.id);

                startActivity(intent);
                finish();
                return;
            }


            /**
             * Switch action type id strategy
             */
            switch (content.ontouch_action_id) {
                case Content.ONTOUCH_OPEN_PAGE: {
                    if (clickTrack != null)
                        clickTrack.save("PAGE", content.ontouch_open_page_id.toString());
                    Log.i("OnTouch", "OPEN_PAGE");

                    // onCreate of the new instance reads only the id extra; page_id is set as
                    // well. Without isBackPress the new page joins history, and this activity
                    // finishes.
                    Intent intent = new Intent(this, ScreenPage.class);

                    int orientation = getOrientation();
                    intent.putExtra("orientation", orientation);

                    //To open page and reserve history
                    intent.putExtra("page_id", content.ontouch_open_page_id);
                    intent.putExtra("id", content.ontouch_open_page_id);

                    intent.putExtra(PREV_PAGE_ID, page_id);
                    intent.putExtra(PREV_SLOT_ID, content.slot_id);
                    intent.putExtra(PREV_CONTENT_ID, content.id);

                    startActivity(intent);
                    finish();

                    break;
                }
                case Content.ONTOUCH_OPEN_PLUGIN: {

                    Log.i("OnTouch", "OPEN_PLUGIN");
                    if (clickTrack != null)
                        clickTrack.save("PLUGIN", content.ontouch_open_plugin_type_id.toString());
                    // The plugin type row holds a package in value and a class name in value2.
                    // When value is null or empty, nothing is launched and only tracking was
                    // saved.
                    DataSourcePlugin dsPlugin = new DataSourcePlugin(getApplicationContext());
                    PluginType plugin = dsPlugin.getById(content.ontouch_open_plugin_type_id);

                    if (plugin.value != null && plugin.value.length() > 0) {

                        /**
                         *  Call Internal plugin
                         */
                        String currentPackage = getApplicationContext().getPackageName();

                        Intent intent;

                        // In this app's own package, a value2 of .plugin.WebBrowser opens
                        // WebViewBrowser directly with the plugin data; any other value2 is
                        // started as a component by class name.
                        if (plugin.value.equals(currentPackage)) {

                            if (plugin.value2.equals(".plugin.WebBrowser")) { /** WEB BROWSER  **/

                                Log.i(LOG_TAG, "onClick content plugin: WebViewBrowser");

                                intent = new Intent(this, WebViewBrowser.class);
                                // has_ads tells the launched screen whether this page shows
                                // advertisements.
                                intent.putExtra("plugin_value", content.ontouch_plugin_data);

                                //check if this page has ads to show some legal text
                                intent.putExtra("has_ads", content.getPage().getPageInfo().hasAdvertisement());

                            } else {
                                Log.i(LOG_TAG, "onClick content plugin: " + plugin.value + "/" + plugin.value2);

                                intent = new Intent();
                                intent.setComponent(new ComponentName(plugin.value, plugin.value2));
                                intent.putExtra("has_ads", content.getPage().getPageInfo().hasAdvertisement());

                            }
                        } else {
                            //check if plug-in is installed

                            if (!content.isPackageInstalled(plugin.value, getApplicationContext())) {
                                // An external plugin must be installed; otherwise a toast is shown
                                // and the click ends here.
                                Toast.makeText(getApplicationContext(), "Plug-in is not installed. (" + plugin.value + ")", Toast.LENGTH_LONG).show();
                                Log.i(LOG_TAG, "Plug-in not available in content:" + content.id + " " + plugin.value);
                                return;
                            }

                            /**
                             *  External application launch
                             */
                            if (plugin.value2 != null && plugin.value2.length() > 0) {
                                // With a class name the component is started directly; without one
                                // the package's launch intent is used.
                                intent = new Intent();
                                intent.setComponent(new ComponentName(plugin.value, plugin.value2));
                            } else {
                                intent = getPackageManager().getLaunchIntentForPackage(plugin.value);
                            }


                        }

                        // Plugin data is added only when it is non-empty. For WebViewBrowser it
                        // then arrives under both plugin_value and ontouch_plugin_data.
                        if (content.ontouch_plugin_data != null && content.ontouch_plugin_data.length() > 0) {
                            intent.putExtra("ontouch_plugin_data", content.ontouch_plugin_data);
                            Log.i(LOG_TAG, "onClick content value: " + content.ontouch_plugin_data);
                        }

                        int orientation = getOrientation();
                        intent.putExtra("orientation", orientation);

                        //back button of launch app will go back to current page
                        intent.putExtra("page_id", page_id);

                        intent.putExtra(PREV_PAGE_ID, page_id);
                        intent.putExtra(PREV_SLOT_ID, content.slot_id);
                        intent.putExtra(PREV_CONTENT_ID, content.id);

                        // This branch does not finish the activity, unlike OPEN_PAGE, so returning
                        // from the plugin resumes this page, and onResume reloads it.
                        startActivity(intent);
                    }

                    break;
                }
                case Content.ONTOUCH_LOAD_PAGE: {

                    Log.i("OnTouch", "LOAD_PAGE");

                    if (this instanceof ScreenPage) {


                        // Only content that names a target slot loads a page. The slot is looked
                        // up in the main page layout, not in the layout holding the tapped
                        // content.
                        if (content.ontouch_load_slot_id != null && content.ontouch_load_slot_id != 0) {
                            //Force to load into another slot

                            final PageLayout dtMain = getPageLayout(getPageInfo().getPage().id);
                            // getSlotLayoutId turns the slot id into the view id searched for, and
                            // a slot view that is not found stops the action with a toast.
                            SlotHolderLayout rlSlot = (SlotHolderLayout) dtMain.findViewById(Slot.getSlotLayoutId(content.ontouch_load_slot_id));
                            if (rlSlot == null) {
                                Toast.makeText(this, "onTouch Load Page.. Slot ID is NOT FOUND", Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A layout already in subPages for the target page is reused;
                            // otherwise one is built from the stored page data.
                            PageLayout dtp = getPageLayout(content.ontouch_open_page_id);
                            if (dtp == null) {

                                //Handle page not exist, return from storage (database) check if page not exist
                                PageInfo pi = new PageInfo(this, content.ontouch_open_page_id);
                                // This PageInfo checks that the page exists and supplies the
                                // template. A plain page builds its layout from a second PageInfo
                                // for the same id.
                                Page page = pi.getPage();

                                if (page == null) {
                                    Log.e(LOG_TAG, "Page not exist... Check if page has no content?");
                                    Toast.makeText(this, "Page not exist... Check if page has no content?", Toast.LENGTH_LONG).show();
                                    break;

                                } else {

                                    if (page.plugin_id == 0) {
                                        dtp = new PageLayout(this, new PageInfo(this, content.ontouch_open_page_id));
                                        if (clickTrack != null)
                                            clickTrack.save("LOAD_PAGE", content.ontouch_open_page_id.toString());
                                    } else {

                                        if (clickTrack != null)
                                            clickTrack.save("LOAD_PLUGIN", content.ontouch_open_page_id.toString());

                                        //Handle plugin for page
                                        Template template = pi.getTemplate();

                                        // Plugin pages choose the layout class from the template's
                                        // plugin_ref. Any other value shows a toast and leaves the
                                        // slot unchanged.
                                        if (template.plugin_ref.equals("MALL_FLOOR")) {

                                            /*
                                             * To create mall floor plugin
                                             */
                                            dtp = new MallFloorPlugin(this, pi, page.plugin_id);

                                        } else if (template.plugin_ref.equals("SHOP_DETAIL")) {

                                            /*
                                             * To create mall shop detail plugin
                                             */
                                            dtp = new MallShopPlugin(this, pi);

                                        } else {
                                            Log.e(LOG_TAG, "Plug-in template not found");

                                            Toast.makeText(getApplicationContext(), "Plug-in not found", Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                    }


                                    /*
                                     * Render template and its content
                                     * Template created and contents assigned
                                     */
                                    dtp.renderPage();


                                    // Only newly built layouts are rendered, and only new plugin
                                    // layouts get onLoad; a reused layout is shown as it is.
                                    if (dtp instanceof PluginInterface) {
                                        ((PluginInterface) dtp).onLoad();
                                    }

                                    Log.i("OnTouch", "CREATING sub page");

                                }
                            } else {
                                Log.i("OnTouch", "REUSING sub page");
                            }

                            // The slot view displays the new or reused layout in place of its
                            // current content.
                            rlSlot.showPageLayout(dtp);
                            break;

                        }

                        /*********************************
                         *  Fall down to handle onTouch content with option "LOAD PAGE"
                         *  when no slot force stated
                         *********************************/
                        Toast.makeText(this, "onTouch Load Page... Slot ID is EMPTY", Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case Content.ONTOUCH_LOAD_PLUGIN: {

                    Log.i("OnTouch", "LOAD_PLUGIN");
                    // For this action only the click tracking is saved.
                    if (clickTrack != null)
                        clickTrack.save("LOAD_PLUGIN", content.ontouch_load_plugin_id.toString());

                    if (this instanceof ScreenPage) {
                    }

                    break;
                }

                case Content.ONTOUCH_SWITCH_CONTENT: {
                    /**
                     * Launch the jazzy view pager to load another content in the slot
                     */
                    Log.i("OnTouch", "SWITCH_CONTENT");
                    if (clickTrack != null)
                        clickTrack.save("SWITCH_CONTENT", content.ontouch_load_content_id.toString());

                    if (this instanceof ScreenPage) {
                        // The slot is searched in the layout of the tapped content's own page,
                        // unlike LOAD_PAGE, which searches the main page layout.
                        PageLayout dt = getPageLayout(content.page_id);

                        dt.resetSubPageIdle();

                        RelativeLayout rl = (RelativeLayout) dt.findViewById(Slot.getSlotLayoutId(content.ontouch_load_slot_id));

                        // The slot must hold a JazzyViewPager as its first child; otherwise only
                        // an error is logged.
                        if (rl.getChildAt(0) instanceof JazzyViewPager) {

                            final JazzyViewPager pager = (JazzyViewPager) rl.getChildAt(0);

                            final PageInfo pi = dt.getPageInfo();

                            // getContentIndex maps a slot id to a map of content id to pager
                            // position; each level is checked before use.
                            if (pi.getContentIndex().get(content.ontouch_load_slot_id) == null) {
                                Toast.makeText(this, "Slot Not Found", Toast.LENGTH_LONG).show();
                                break;
                            }

                            if (pi.getContentIndex().get(content.ontouch_load_slot_id).get(content.ontouch_load_content_id) == null) {
                                Toast.makeText(this, "Target content Not Found", Toast.LENGTH_LONG).show();
                                break;
                            }

                            // For example, if slot 5 maps content 42 to position 2, the pager
                            // scrolls with animation to item 2. The position passes through a
                            // string to an int, so a value beyond int range throws
                            // NumberFormatException.
                            Long position = pi.getContentIndex().get(content.ontouch_load_slot_id).get(content.ontouch_load_content_id);

                            // switchedContent is fetched only for the log line below.
                            Content switchedContent = pi.getContents().get(content.ontouch_load_slot_id).get(position.longValue());
                            Log.i("OnTouch", "Content changed: pos=" + position + " " + switchedContent);
                            pager.setCurrentItem(Integer.valueOf(position.toString()), true);

                        } else {
                            Log.e("OnTouch", "Unable to locate slot: " + content.ontouch_load_slot_id);
                        }
                    }

                    break;
                }
                // GO_HOME and GO_BACK only log here; the click was still counted and checked for a
                // quiz above.
                case Content.ONTOUCH_GO_HOME:
                    /*
                     * GO HOME: no action here
                     */
                    Log.i("OnTouch", "GO_HOME");

                    break;
                case Content.ONTOUCH_GO_BACK: {

                    Log.i("OnTouch", "GO_BACK");

                    break;
                }
                case Content.ONTOUCH_SWITCH_ENG:
                case Content.ONTOUCH_SWITCH_CHN:
                case Content.ONTOUCH_SWITCH_THA:
                    /**
                     * Refresh the activity and pass language parameter to change language.
                     * Scrolling text change will tie to this language index
                     *
                     * Language code:-
                     * English = 11, Chinese = 12, Thailand = 13
                     */
                    if (clickTrack != null)
                        clickTrack.save("CHANGE_LANGUAGE", content.ontouch_open_page_id.toString());
                    Log.i("OnTouch", "CHANGE_LANGUAGE");

                    // onCreate reads id, not page_id, and id is not set here, so the new instance
                    // opens page 0, the main page, and clears history.
                    Intent intent = new Intent(this, ScreenPage.class);

                    int orientation = getOrientation();
                    intent.putExtra("orientation", orientation);

                    //Reopen the main page
                    intent.putExtra("page_id", 0);

                    intent.putExtra(PREV_PAGE_ID, page_id);
                    intent.putExtra(PREV_SLOT_ID, content.slot_id);
                    intent.putExtra(PREV_CONTENT_ID, content.id);

                    // The action id itself is sent as the language code, which onCreate reads back
                    // with getIntExtra into currentLang.
                    intent.putExtra(REQUESTED_LANG, content.ontouch_action_id);

                    startActivity(intent);
                    finish();

                    break;

            }

        }
    }

    /**
     * Callback to remove ListView data
     */
    public static class ListViewOnPauseCallback implements Runnable {
        private ListView listView;

        public ListViewOnPauseCallback(ListView listView) {
            this.listView = listView;
        }

        public void run() {
            Log.i(LOG_TAG, "Remove bitmap... ");
            // Only direct children that are ImageViews lose their bitmap; images nested inside row
            // layouts are not reached by this loop.
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                    Log.i(LOG_TAG, "Remove bitmap " + i);
                }
            }

            // The adapter must be a SlotListAdapter, or this cast throws ClassCastException.
            SlotListAdapter adapter = (SlotListAdapter)listView.getAdapter();
            adapter.clear();
            adapter.notifyDataSetChanged();

            // listView is nulled, so a second run throws NullPointerException. onPause clears the
            // callback map after one run.
            this.listView = null;
        }
    }

    /**
     * Callback to remove RecyclerView data
     */
    public static class RecyclerViewOnPauseCallback implements Runnable {
        private RecyclerView listView;

        public RecyclerViewOnPauseCallback(RecyclerView listView) {
            this.listView = listView;
        }

        public void run() {
            Log.i(LOG_TAG, "Remove bitmap... ");
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                    Log.i(LOG_TAG, "Remove bitmap " + i);
                }
            }

            // The adapter must be a SlotRecyclerViewAdapter. Unlike the list and grid callbacks,
            // no notifyDataSetChanged call follows the clear.
            SlotRecyclerViewAdapter adapter = (SlotRecyclerViewAdapter)listView.getAdapter();
            adapter.clear();

            this.listView = null;
        }
    }

    /**
     * Callback to remove GridView object
     */
    public static class GridViewOnPauseCallback implements Runnable {
        private GridView listView;

        public GridViewOnPauseCallback(GridView listView) {
            this.listView = listView;
        }

        public void run() {
            Log.i(LOG_TAG, "Remove bitmap... ");
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                    Log.i(LOG_TAG, "Remove bitmap " + i);
                }
            }

            // A GridView here must also carry a SlotListAdapter; listView is nulled afterwards, so
            // each instance runs once.
            SlotListAdapter adapter = (SlotListAdapter)listView.getAdapter();
            adapter.clear();
            adapter.notifyDataSetChanged();

            this.listView = null;
        }
    }


    /**
     * Callback to stop video playback
     */
    public static class VideoOnPauseCallback implements Runnable {
        private VideoView video;

        public VideoOnPauseCallback(VideoView video) {
            this.video = video;
        }

        public void run() {
            Log.i(LOG_TAG, "Stopping video callback");
            // Runs during onPause, once registered through addOnPauseCallback with this VideoView.
            video.stopPlayback();
        }
    }

    /**
     * Callback to replay a set of video with only ONE single video loop
     */
    private class SingleVideoReplayOnComplete implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {

            Log.i(LOG_TAG, "SingleVideoReplayOnComplete onCompletion()");

            // The seek listener is set before seekTo, so playback restarts only once the seek
            // finishes. It then sets this completion listener again, so the next end loops as
            // well.
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.start();
                    mp.setOnCompletionListener(SingleVideoReplayOnComplete.this);
                }
            });
            // Seeks to 1 ms rather than 0, and playback resumes from there on each loop.
            mp.seekTo(1);
        }

    }

    /**
     * Method use to display page on UI Thread
     */

    private class DisplayPageTask extends AsyncTask<Long, Integer, PageInfo> {

        private ScreenPage screenPage;

        public DisplayPageTask(ScreenPage screenPage) {
            this.screenPage = screenPage;
        }

        @Override
        protected PageInfo doInBackground(Long... params) {

            // With no id, null is returned, and onPostExecute reports it as incomplete data.
            if (params.length == 0) {
                return null;
            }

            Long page_id = params[0];

            PageInfo pageInfo = new PageInfo(screenPage.getApplicationContext(), page_id);

            DataSourcePlugin dsPlugin = new DataSourcePlugin(screenPage.getApplicationContext());

            // Plugin 3 is checked off the UI thread; the result is only read in onPostExecute.
            isPluginNewsActive = dsPlugin.isPluginActive(3);

            return pageInfo;
        }

        @Override
        protected void onPostExecute(PageInfo pageInfo) {
            super.onPostExecute(pageInfo);

            // app may be null after an earlier onPause; the Back, Home and quiz code below needs
            // it.
            if (app == null) {
                app = (FMTapp) getApplication();
            }

            // Incomplete data builds no layout, but the service button is still added below as the
            // whole content view.
            if (pageInfo == null || pageInfo.getPage() == null) {
                Log.w(LOG_TAG, "Data not complete: PAGE_ID=" + String.valueOf(page_id) + " data incomplete");
                Toast.makeText(getApplicationContext(), "Data not complete PAGE_ID=" + String.valueOf(page_id), Toast.LENGTH_LONG).show();
            } else {

                Log.i(LOG_TAG, "Display page =" + pageInfo.getPage().page_title);

                screenPage.setPageInfo(pageInfo);

                // An unknown template id shows template_1v and returns early, with no service
                // button, timers or news widget.
                if (pageInfo.getTemplate() == null) {
                    Log.i(LOG_TAG, "Page template ID not exist: " + pageInfo.getPage().page_template_id);

                    screenPage.setContentView(R.layout.template_1v);

                    Toast.makeText(getApplicationContext(), "New template ID not available. Please upgrade app.", Toast.LENGTH_LONG).show();

                    return;

                } else {

                    Template template = pageInfo.getTemplate();
                    // Dynamic templates build the layout in code; the others inflate a layout
                    // resource and receive their page info through postConstruct.
                    if (template.isDynamic) {

                        rlPageLayout = new PageLayout(ScreenPage.this, pageInfo);

                        VideoView dummyVideo = new VideoView(ScreenPage.this);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
                        dummyVideo.setLayoutParams(lp);

                        rlPageLayout.addView(dummyVideo);

                        // Registered in subPages so content-update broadcasts and onPause reach
                        // this layout.
                        addSubPage(rlPageLayout);

                        screenPage.setContentView(rlPageLayout);

                        rlPageLayout.onResume();

                    } else {

                        int resLayoutId = pageInfo.getTemplate().getLayoutById(getApplicationContext());
                        Log.d(LOG_TAG, "resLayoutId=" + resLayoutId);

                        /* resLayoutId null will show default template*/
                        if (resLayoutId == 0) {
                            Log.i(LOG_TAG, "Layout template not exist");

                            screenPage.setContentView(R.layout.template_1v);

                            Toast.makeText(getApplicationContext(), "New template file not available. Please upgrade app.", Toast.LENGTH_LONG).show();

                            return;
                        }

                        // Inflated without a parent; setContentView attaches it just after.
                        rlPageLayout = (PageLayout) getLayoutInflater().inflate(resLayoutId, null);

                        screenPage.setContentView(rlPageLayout);

                        // postConstruct hands the layout its page info before addSubPage, which
                        // keys the map by that page info's id.
                        rlPageLayout.postConstruct(screenPage, pageInfo);

                        addSubPage(rlPageLayout);

                        rlPageLayout.onResume();
                    }

                    // Both template kinds render only after they are attached, registered and
                    // resumed.
                    rlPageLayout.renderPage();

                    /******************************************
                     * HANDLE back button for NON main page
                     ******************************************/
                    if (page_id.longValue() != 0L && !isRunAsAds()) {

                        // Back and Home are wired only for non-main pages not running as ads.
                        // Button sizes are 150 by 80 scaled by Screen.RESIZE_FACTOR; a factor of
                        // 1.5 gives 225 by 120 pixels.
                        int btnWidth = (int) (150 * Screen.RESIZE_FACTOR);
                        int btnHeight = (int) (80 * Screen.RESIZE_FACTOR);

                        FMT fmt = FMT.getFMT(getApplicationContext());

                        // Page -1 gets no Back control; on legacy templates its whole menu bar is
                        // hidden.
                        if (page_id.longValue() != -1L) {

                            // Dynamic templates may have no back area. Legacy templates must
                            // contain btnBack inside a LinearLayout, or the cast and lookup fail.
                            if (template.isDynamic) {
                                RelativeLayout rlBack = rlPageLayout.getLayoutBack();
                                if (rlBack != null) {
                                    rlBack.setOnClickListener(onClickBackListener);
                                }
                            } else {
                                //legacy method
                                Button btnBack = (Button) findViewById(R.id.btnBack);

                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnBack.getLayoutParams();
                                lp.width = btnWidth;
                                lp.height = btnHeight;

                                // A name longer than 3 characters refers to an image file under
                                // SAVE_PATH. When that file exists the text is cleared, and the
                                // image, loaded asynchronously, becomes the background.
                                if (fmt.back_button.length() > 3) {
                                    File btnBackFile = new File(Setting.SAVE_PATH, fmt.back_button);
                                    if (btnBackFile.isFile()) {
                                        btnBack.setText(null);
                                        ImageLoader.getInstance().loadImage(
                                                "file://" + btnBackFile.getAbsolutePath(),
                                                new ImageSize(btnWidth, btnHeight),
                                                Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {

                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                        super.onLoadingComplete(imageUri, view, loadedImage);

                                                        Drawable d = new BitmapDrawable(getResources(), loadedImage);
                                                        btnBack.setBackground(d);

                                                    }
                                                });
                                    }

                                }
                                btnBack.setOnClickListener(onClickBackListener);
                            }

                        } else {
                            if (!template.isDynamic) {

                                LinearLayout llMenu = (LinearLayout) findViewById(R.id.layout_menu);
                                llMenu.setVisibility(View.GONE);
                            }
                        }

                        if (template.isDynamic) {
                            RelativeLayout rlHome = rlPageLayout.getLayoutHome();
                            if (rlHome != null) {
                                // Home is offered only when the app reports a last page above 0;
                                // otherwise it is hidden.
                                if (app.getLastPage() > 0) {
                                    rlHome.setOnClickListener(onClickHomeListener);
                                } else {
                                    //there is no previous page
                                    rlHome.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            //legacy method
                            Button btnHome = (Button) findViewById(R.id.btnHome);
                            if (app.getLastPage() > 0) {
                                // Unlike Back, the legacy Home button is resized only when a
                                // custom image name is configured.
                                if (fmt.home_button.length() > 3) {
                                    File btnHomeFile = new File(Setting.SAVE_PATH, fmt.home_button);

                                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnHome.getLayoutParams();
                                    lp.width = btnWidth;
                                    lp.height = btnHeight;

                                    if (btnHomeFile.isFile()) {
                                        btnHome.setText(null);
                                        ImageLoader.getInstance().loadImage(
                                                "file://" + btnHomeFile.getAbsolutePath(),
                                                new ImageSize(btnWidth, btnHeight),
                                                Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {

                                                    @Override
                                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                        super.onLoadingComplete(imageUri, view, loadedImage);

                                                        Drawable d = new BitmapDrawable(getResources(), loadedImage);
                                                        btnHome.setBackground(d);

                                                    }
                                                });
                                    }
                                }
                                btnHome.setOnClickListener(onClickHomeListener);
                            } else {
                                //there is no previous page
                                btnHome.setVisibility(View.GONE);
                            }
                        }


                    } else {
                        // findViewById can return null here, because dynamic layouts need not
                        // contain layout_menu.
                        LinearLayout llMenu = (LinearLayout) findViewById(R.id.layout_menu);
                        if (llMenu != null) {
                            llMenu.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Runs auto return to main page in set timeout
                     */
                    if (pageInfo.getPage().ads_status != true) {
                        Log.i(LOG_TAG, "on resume page idle timer setup for " + pageInfo.getPage().id + " ads_status ==" + pageInfo.getPage().ads_status);
                    }

                    // Ads runs with many ads use the page's maximum slot display time as the
                    // timeout, other pages the standard one; resetPageIdleTimeout then picks the
                    // timer target.
                    if (isRunAsAds() && pageInfo.hasManyAds()) {
                        resetPageIdleTimeout(pageInfo.getSlotMaxDisplayTime());
                    } else {
                        //regular timeout method
                        resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                    }

                    /*
                     * If there is scrolling text. The cycle repeat until back to main page or activity paused
                     * Runs along with activity
                     */
                    if (pageInfo.getPage().main_page_status == true || isRunAsAds() || pageInfo.isAlwaysShowScrollText(rlPageLayout)) {

                        // The first refresh comes after 3 seconds; each run re-posts itself every
                        // 60 seconds until the pause callback below removes it.
                        handler.postDelayed(refreshScrollText, 3000);

                        /*
                         * Callback to remove runnable while activity pause.
                         */
                        addOnPauseCallback(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacks(refreshScrollText);
                            }
                        });

                    }
                }
            }

            /*
             * Hidden service button in the top right corner.
             */

            ImageView iv = new ImageView(screenPage.getApplicationContext());
            // The ImageView has no image set, so it draws nothing: an invisible square of
            // tool_button_size in the top right corner.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.tool_button_size),
                    getResources().getDimensionPixelSize(R.dimen.tool_button_size)
            );
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            iv.setLayoutParams(lp);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screenPage.serviceButtonClickedCount++;
                    Log.i("ScreenPage", "Service menu click: " + screenPage.serviceButtonClickedCount);
                    // Every third tap opens the dialog and resets the count to 0.
                    if (screenPage.serviceButtonClickedCount == 3) {
                        Log.i("ScreenPage", "Service menu launching");
                        screenPage.serviceButtonClickedCount = 0;
                        ServicePasswordDialog spd = new ServicePasswordDialog(screenPage);
                        AlertDialog.Builder dialog = spd.build();
                        final AlertDialog ad = dialog.create();
                        ad.show();

                        // The dialog closes itself after TIMEOUT_TO_ADS minus 3 seconds; for
                        // example, 30 gives 27000 ms. onTick does nothing.
                        CountDownTimer dialogTimer = new CountDownTimer((Setting.TIMEOUT_TO_ADS - 3) * 1000L, 1000L) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                if (ad != null) {
                                    ad.cancel();
                                    ad.dismiss();
                                }
                            }
                        };
                        dialogTimer.start();
                    }
                }
            });

            // Dynamic layouts take the button directly. Inflated ones add it to the view with the
            // layout's root id, and skip it if that view is missing.
            if (pageInfo != null && pageInfo.getPage() != null) {
                if (rlPageLayout.getPageInfo().getTemplate().isDynamic) {
                    rlPageLayout.addView(iv);
                } else {
                    RelativeLayout templateRoot = (RelativeLayout) rlPageLayout.findViewById(rlPageLayout.getRootId());
                    if (templateRoot != null) {
                        templateRoot.addView(iv);
                    } else {
                        Log.d(LOG_TAG, "Template root not found");
                    }
                }

            } else {
                //page not exist. settings button put here
                setContentView(iv);
            }

            // The news widget starts only when plugin 3 is active and the loaded page is a main or
            // ads page.
            if (isPluginNewsActive && getPageInfo() != null && (getPageInfo().getPage().main_page_status || getPageInfo().getPage().ads_status)) {
                widgetNews = new NewsWidget(screenPage);
                widgetNews.run();
            }

        }
    }

}
