/*
 * Fills one page slot with views and keeps them current: renderContents chooses a layout from the
 * slot's display type and item count (pager, vertical or horizontal list, grid, 360 view, or a
 * single image, video, web, sub page, PDF, GIF or RSS view). reloadContents queries the slot's
 * active contents once a minute through PeriodicChecks and re-renders only when the result differs
 * from mContents. Slots that host sub pages keep a history stack of shown page ids plus a home
 * page id, and showHomeRunnable returns to home after the delay set by
 * holderWillResetSubPageWithin. A single video is driven by MediaPlayer listeners that replay it,
 * move to ads or restart the activity when it ends, and a pause callback tears it down and
 * registers a resume callback that rebuilds it. slot, pageLayout and screenPage must be set, by
 * the four-argument constructor or postConstruct, before any rendering, since most methods
 * dereference them.
 */
package com.lorrirex.fmt.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotChangeListener;
import com.lorrirex.fmt.activity.SlotDownloadableContent;
import com.lorrirex.fmt.activity.SlotPagerAdapter;
import com.lorrirex.fmt.activity.SlotRecyclerViewAdapter;
import com.lorrirex.fmt.activity.SlotWebView;
import com.lorrirex.fmt.data.ContentOnTouchListener;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.EqualsUtil;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.slot.ImageView360;
import com.lorrirex.fmt.view.slot.Rss;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;

import pl.droidsonroids.gif.GifImageView;

public class SlotHolderLayout extends RelativeLayout {

    private static final String LOG_TAG = "SlotHolderLayout";
    /**
     * Source of size, position, display type and grid settings for everything this holder builds;
     * renderContents, reloadContents and PeriodicChecks all dereference it.
     */
    private Slot slot;
    private ScreenPage screenPage;
    private PageLayout pageLayout;
    /**
     * Id of the page that showHomePage returns to. It is set by PLUGIN_PAGE content or
     * setHomePageId and may be null, in which case showPageLayout treats every page as a non-home
     * page.
     */
    private Long homePageId;
    /**
     * Ids of shown pages in display order, with the current page last. showPageLayout appends,
     * showPreviousPage removes two entries and showHomePage clears the list.
     */
    private List<Long> pageHistories = new ArrayList<>();
    /**
     * Views for single image content, created anew on each render; tv exists only when the content
     * has text.
     */
    private ImageView iv;
    private DynamicTextView tv;
    /**
     * Last content passed to initSingleVideo. VideoOnResumeCallback reads it to rebuild the video
     * after a pause.
     */
    private Content content;
    private boolean rendered;
    /**
     * Last list rendered past the empty check, so an empty list leaves it unchanged.
     * reloadContents compares fresh query results against it to decide whether to re-render.
     */
    private LongSparseArray<Content> mContents;
    /**
     * Runnable currently scheduled to reload contents. Each non-empty render cancels it and posts
     * a replacement.
     */
    private PeriodicChecks periodicChecks;
    private PageLayout currentPageLayout;
    /**
     * Non-null only while the slot shows a pager, which lets a later list of several items update
     * the adapter instead of rebuilding the views.
     */
    private JazzyViewPager pager;
    /**
     * Kept as one instance so that removeCallbacks can cancel the pending return to home before a
     * new one is posted.
     */
    private Runnable showHomeRunnable = new Runnable() {
        public void run() {
            showHomePage();
        }
    };

    /**
     * Leaves slot, pageLayout and screenPage null, so postConstruct must run before the holder
     * renders anything.
     */
    public SlotHolderLayout(Context context) {
        super(context);
    }

    public SlotHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlotHolderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds a positioned slot: the id comes from the slot, the size is frame_width by
     * frame_height, and slot_x and slot_y become the left and top margins.
     */
    public SlotHolderLayout(ScreenPage screenPage, PageLayout pageLayout, Slot slot) {
        super(pageLayout.getActivity());
        this.pageLayout = pageLayout;
        this.screenPage = screenPage;
        setId(slot.getSlotLayoutId());

        // Uses the frame size, while single image, video and GIF views later use slot_width and
        // slot_height, so the holder and its content can have different sizes.
        RelativeLayout.LayoutParams lpSlot = new RelativeLayout.LayoutParams(
                slot.frame_width,
                slot.frame_height
        );
        lpSlot.leftMargin = slot.slot_x;
        lpSlot.topMargin = slot.slot_y;

        this.slot = slot;

        setLayoutParams(lpSlot);
    }

    /**
     * Adapts a holder that already has a parent by editing its existing layout params in place.
     * Only RelativeLayout and LinearLayout parents are handled; with any other parent, or none,
     * the params stay untouched but slot is still stored.
     */
    public void postConstruct(ScreenPage screenPage, PageLayout pageLayout, Slot slot) {
        this.pageLayout = pageLayout;
        this.screenPage = screenPage;
        setId(slot.getSlotLayoutId());

        if (getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lpSlot = (RelativeLayout.LayoutParams) getLayoutParams();

            lpSlot.width = slot.frame_width;
            lpSlot.height = slot.frame_height;

            // A zero offset keeps the margin already set on the view. For example, slot_x 0 and
            // slot_y 40 leave leftMargin as it was and set topMargin to 40.
            if (slot.slot_x != 0) {
                lpSlot.leftMargin = slot.slot_x;
            }
            if (slot.slot_y != 0) {
                lpSlot.topMargin = slot.slot_y;
            }

            setLayoutParams(lpSlot);
        } else if (getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams lpSlot = (LinearLayout.LayoutParams) getLayoutParams();

            lpSlot.width = slot.frame_width;
            lpSlot.height = slot.frame_height;

            if (slot.slot_x != 0) {
                lpSlot.leftMargin = slot.slot_x;
            }
            if (slot.slot_y != 0) {
                lpSlot.topMargin = slot.slot_y;
            }

            setLayoutParams(lpSlot);
        }

        this.slot = slot;
    }

    public ScreenPage getActivity() {
        return this.screenPage;
    }

    /**
     * Pauses and hides the page on top, then shows pl by attaching it on first use or by marking
     * it as showing if it is already attached. Finally records it as current and pushes its id
     * onto the history.
     */
    public void showPageLayout(PageLayout pl) {
        pl.setStartShowingTime(System.currentTimeMillis());


        hideCurrentContent();

        // No parent means pl has not been shown before, so it is registered with the activity and
        // appended as the last child, which is the child hideCurrentContent acts on next time.
        if (pl.getParent() == null) {
            pageLayout.getActivity().addSubPage(pl);
            addView(pl);
        } else {
            pl.setPageStatusShowing();
        }

        pl.setUpdateLastAccess();

        currentPageLayout = pl;
        // showPreviousPage depends on this push, as it removes the re-shown page's id before
        // showing it again.
        pageHistories.add(currentPageLayout.getPageInfo().getPage().id);

        // Only non-home pages get resetSubPageIdle. When homePageId is null, equals returns false,
        // so every page does.
        if (!pl.getPageInfo().getPage().id.equals(homePageId)) {
            pl.resetSubPageIdle();
        }

    }

    public void showPreviousPage() {
        // Drops the current page and shows the one before it. At least two entries must exist, or
        // remove(-1) throws. That page is taken off too, as showing it pushes it again, so the
        // history is one shorter.
        int lastPageCounter = pageHistories.size() - 1;
        pageHistories.remove(lastPageCounter);

        // Example with history [A, B, C]: C is dropped, B is removed and shown, and showPageLayout
        // pushes B again, leaving [A, B].
        lastPageCounter = pageHistories.size() - 1;

        PageLayout pl = pageLayout.getActivity().getPageLayout(pageHistories.remove(lastPageCounter));

        Log.i("ResetSubPageIdle", "Showing prev - " + pl.getPageInfo().getPage().page_title);
        showPageLayout(pl);
    }

    /**
     * Reuses the activity's layout for the home page when one exists, and otherwise builds it
     * through initSubPage. Both paths clear the history first, so afterwards it holds only the
     * home id, pushed by showPageLayout.
     */
    public void showHomePage() {
        Log.i("ResetSubPageIdle", "Home is - " + homePageId);
        PageLayout pl = pageLayout.getActivity().getPageLayout(this.homePageId);


        if (pl != null) {
            Log.i("ResetSubPageIdle", "homePageLayout is NULL");
            Log.i("ResetSubPageIdle", "Showing home - " + pl.getPageInfo().getPage().page_title);
            pageHistories.clear();
            showPageLayout(pl);
        } else {
            pageHistories.clear();
            initSubPage(pageLayout.getActivity(), this.homePageId);
        }
    }

    /**
     * Works as a debounce: each call cancels the pending return to home and schedules a new one,
     * so only the latest delay counts. For example, two calls with 30000 made 10 seconds apart
     * show home 40 seconds after the first call. The runnable runs on this view's UI thread.
     */
    public void holderWillResetSubPageWithin(long miliseconds) {
        removeCallbacks(showHomeRunnable);
        postDelayed(showHomeRunnable, miliseconds);
        Log.i("ResetSubPageIdle", "Closing this page within - " + miliseconds + " miliseconds");
    }

    /**
     * Acts only on the last child, and only if it is a PageLayout, so single image or video views
     * are never touched. The page is paused and marked hidden but stays attached, so
     * showPageLayout can later reshow it without adding it again.
     */
    public void hideCurrentContent() {
        if (getChildCount() > 0 && getChildAt(getChildCount() - 1) instanceof PageLayout) {

            PageLayout last = (PageLayout) getChildAt(getChildCount() - 1);
            last.onPause();
            last.setPageStatusHidden();
        }
    }

    /**
     * Replaces the slot's children with a video view for the content's local file. The view is
     * sized to slot_width by slot_height, wired with prepare, completion, touch and error
     * listeners, and a page pause callback is registered.
     */
    public void initSingleVideo(final Content content) {
        removeAllViews();

        this.content = content;

        final File fileVideo = new File(Setting.SAVE_PATH, content.content_file);
        // A missing file and a zero-length file are treated the same: the error is logged and the
        // slot is left empty.
        if (!fileVideo.isFile() || fileVideo.length() == 0) {
            Log.e(LOG_TAG, "Video file not found " + content.content_file);
            return;
        }

        final ResizeableVideoView videoView = new ResizeableVideoView(pageLayout.getActivity());
        addView(videoView);

        videoView.setVideoSize(this.slot.slot_width, this.slot.slot_height);

        // Runs once the player is ready: hands the player to the view, adds listeners that keep
        // playback going, and starts playback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                videoView.setMediaPlayer(mp);
                // Any info event restarts playback. Returning false reports the event as not
                // handled.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                        Log.i(LOG_TAG, "Command onInfo " + what);
                        player.start();
                        Log.i(LOG_TAG, "Command start onInfo " + what);
                        return false;
                    }
                });

                // Below 100 percent buffered, playback is only resumed. At 100 it seeks to 1 ms
                // and starts, so it plays from just after the beginning.
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        if (percent < 100) {
                            Log.i(LOG_TAG, "Buffer < 100");
                            mediaPlayer.start();
                        } else {
                            Log.i(LOG_TAG, "Buffer 100");
                            mediaPlayer.seekTo(1);
                            mediaPlayer.start();
                        }
                    }
                });

                mp.start();


                /**
                 * Keep the sub page and ads timer from firing while a long video plays
                 */
                if (mp.getDuration() > (Setting.TIMEOUT_TO_ADS * 1000L)) {
                    // The limit converts seconds to milliseconds. With TIMEOUT_TO_ADS of 60 the
                    // limit is 60000 ms, and a 90000 ms video starting at position 0 passes 90000
                    // to resetSubPageIdle and cancels the ads timer.
                    pageLayout.resetSubPageIdle((mp.getDuration() - mp.getCurrentPosition()));
                    pageLayout.getActivity().cancelAdsTimer();
                }
            }
        });


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On a page whose only slot is this one, a main page either fires the content's
                // click or replays the file. A non-main page instead relaunches ScreenPage for the
                // app's last page and finishes the current activity.
                if (pageLayout.getPageInfo().getSlots().size() == 1) {
                    Log.i(LOG_TAG, "Video has finish...");
                    if (pageLayout.getPageInfo().getPage().main_page_status) {
                        if (content.isClickAble()) {
                            content.onClick(pageLayout.getActivity(), null);
                        } else {
                            Log.i(LOG_TAG, "Video has finish. Simply replay video..");
                            // reset returns the player to idle, so the data source must be set
                            // again and prepared before start. prepare here blocks the UI thread,
                            // and any exception is only printed, leaving the player stopped.
                            mp.reset();
                            try {
                                // Configure the media player to replay.
                                mp.setDataSource("file://" + fileVideo.getAbsolutePath());
                                mp.prepare();
                                mp.start();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.i(LOG_TAG, "Video has finish. Finish a single slot video.");
                        // The relaunch intent carries the orientation, the last page id, a back
                        // flag and the ids of the finished slot and content.
                        Intent intent = new Intent(pageLayout.getActivity(), ScreenPage.class);
                        intent.putExtra("orientation", pageLayout.getActivity().getOrientation());
                        intent.putExtra("id", pageLayout.getActivity().getApp().getLastPage());
                        intent.putExtra("isBackPress", true);
                        intent.putExtra("prev_slot_id", slot.id);
                        intent.putExtra("prev_content_id", content.id);
                        pageLayout.getActivity().startActivity(intent);
                        pageLayout.getActivity().finish();
                    }
                } else if ((
                        pageLayout.getActivity().getActivityRunMilis() > (Setting.TIMEOUT_TO_ADS * 1000L)
                                && !pageLayout.getPageInfo().getPage().ads_status
                )) {
                    Log.i(LOG_TAG, "Video has finish. Auto forward to ads.");

                    if (pageLayout.getActivity().getPageInfo().hasAdvertisement()) {
                        pageLayout.getActivity().resetPageIdleTimeout(1);
                    } else {
                        mp.start();
                    }
                } else if (pageLayout.getActivity().isRunAsAds() && pageLayout.getPageInfo().hasManyAds()) {
                    pageLayout.getActivity().resetPageIdleTimeout(1);
                    Log.i(LOG_TAG, "Video finished. Launch page ads (many ads)");
                } else {
                    Log.i(LOG_TAG, "Video has finish. Simply replay video..");
                    try {
                        // Calling start on a player that has completed plays the file again from
                        // the beginning.
                        mp.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        videoView.setVideoURI(Uri.fromFile(fileVideo));

        // ACTION_DOWN records when the touch started and decides whether the touch is consumed.
        // ACTION_UP either leaves ads mode or treats a short press as a click. If DOWN is not
        // consumed here, UP reaches this listener only if the view itself consumes DOWN.
        videoView.setOnTouchListener(
                new View.OnTouchListener() {
                    private long startClickTime;
                    // Longest press, in milliseconds, still treated as a click. A press from 1000
                    // to 1150 (150 ms) clicks, but one lasting 250 ms does not.
                    private long MAX_CLICK_DURATION = 200;
                    private int videoPausePosition;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean touch_consumed = false;

                        final ScreenPage activity = pageLayout.getActivity();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Log.i(LOG_TAG, "video touch DOWN occured");
                                startClickTime = Calendar.getInstance().getTimeInMillis();

                                // Ads mode and GIF originals always consume the touch. Any other
                                // video cancels the ads timer when it is not playing, and resets
                                // the idle timeout and consumes the touch when it is playing.
                                if (activity.isRunAsAds()) {
                                    touch_consumed = true;
                                } else if (!content.content_type_original.equals(Content.ContentTypeOriginal.GIF)) {
                                    if (!videoView.isPlaying()) {
                                        activity.cancelAdsTimer();
                                    } else {
                                        activity.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                                        touch_consumed = true;
                                    }
                                } else {
                                    touch_consumed = true;
                                }

                                break;
                            }

                            case MotionEvent.ACTION_UP: {
                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                Log.i(LOG_TAG, "video touch UP occured. duration=" + clickDuration);

                                // In ads mode any release stops playback and opens a fresh
                                // ScreenPage carrying only the previous slot and content ids, then
                                // finishes this activity.
                                if (activity.isRunAsAds()) {
                                    Log.i(LOG_TAG, "video ads touch down occured ");
                                    videoView.stopPlayback();

                                    Intent intent = new Intent(activity, ScreenPage.class);
                                    intent.putExtra("prev_slot_id", slot.id);
                                    intent.putExtra("prev_content_id", content.id);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } else {
                                    if (clickDuration < MAX_CLICK_DURATION) {
                                        Log.i(LOG_TAG, "video slot mode is interactive");
                                        if (content.isClickAble()) {
                                            content.onClick(activity, event);
                                        }
                                    }
                                }

                                break;
                            }
                        }

                        return touch_consumed;
                    }
                }
        );

        // Returning false lets VideoView run its own error handling after the error is logged.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "Video Error: what:" + what + "extra:" + extra);
                return false;
            }
        });

        // On page pause this callback stops and removes the video and registers a resume callback
        // that calls initSingleVideo again.
        pageLayout.addOnPauseCallback(new SingleVideoOnPauseCallback(pageLayout, this));
    }

    public void setHomePageId(Long pageId)
    {
        this.homePageId = pageId;
    }
    
    public Long getHomePageId()
    {
        return this.homePageId;
    }

    /**
     * Builds the page info and layout for pageId, shows the layout (showPageLayout attaches it,
     * because a new layout has no parent), renders it and registers it with the activity. Any
     * exception is reported through ACRA, and the app is relaunched as a new cleared task. If the
     * package has no launch intent, nothing more is done.
     */
    public void initSubPage(ScreenPage activity, Long pageId) {
        PageInfo pi;
        PageLayout pl = null;
        try {
            pi = new PageInfo(activity, pageId);
            pl = new PageLayout(activity, pi);

            showPageLayout(pl);
            pl.renderPage();

            activity.addSubPage(pl);
        } catch (Exception ex) {
            ex.printStackTrace();
            ACRA.getErrorReporter().handleException(ex);

            Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (i != null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.finish();
                activity.startActivity(i);
            }
        }
    }

    public Slot getSlot() {
        return slot;
    }

    public void renderContents(LongSparseArray<Content> contents) {

        // Called by reloadContents with freshly queried contents whenever they differ from
        // mContents.
        Log.i("SERV", "PROCESSING SLOT: " + slot.slot_code + " SIZE=" + (contents!=null ? contents.size() : "NULL"));

        // A null or empty list clears the slot, except for SCROLLTEXT slots. No new check is
        // posted here, but a PeriodicChecks that is already running reposts itself after
        // reloadContents returns.
        if ((contents == null || contents.size() == 0) && (slot.slot_display_type != Slot.DisplayType.SCROLLTEXT)) {
            removeAllViews();
            pager = null;
            return;
        }

        if (contents != null) {

            // Once a pager exists, a later list of more than one item only swaps the adapter data,
            // so the pager keeps its position, transition and listeners. A list of one item falls
            // through and rebuilds the slot without the pager.
            if (pager != null && contents.size() > 1) {
                ((SlotPagerAdapter) pager.getAdapter()).setContent(contents);
                return;
            }

            // Cancels the pending check before the one posted at the end of this method, so the
            // slot keeps a single reload schedule.
            if (contents != null && contents.size() > 0 && periodicChecks != null) {
                removeCallbacks(periodicChecks);
            }

            // SCROLLTEXT slots keep their existing children; every other type is cleared and the
            // pager reference dropped.
            if (slot.slot_display_type != Slot.DisplayType.SCROLLTEXT) {
                removeAllViews();
                pager = null;
            }

            mContents = contents;
            final PageInfo pageInfo = pageLayout.getPageInfo();

            // A pager is built only for more than one item. A PAGER slot with a single item falls
            // through to the single-item branch.
            if (contents.size() > 1 && slot.slot_display_type == Slot.DisplayType.PAGER) {
                pager = new JazzyViewPager(screenPage, slot);

                // On a page that is not interactive, swiping is disabled, so the pager moves only
                // by auto-run.
                if (!pageInfo.isInteractive()) {
                    pager.setPagingEnabled(false);
                }

                // The first item, at key index 0, decides the transition: Standard if it is a
                // video, otherwise CubeOut unless pager_transition is longer than 4 characters and
                // names a TransitionEffect constant. An unknown name makes valueOf throw; the
                // exception is printed and CubeOut is kept. pager_transition must not be null.
                if (contents.get(contents.keyAt(0)).content_type == Content.ContentType.VIDEO) {
                    pager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
                } else {
                    JazzyViewPager.TransitionEffect transitionEffect = JazzyViewPager.TransitionEffect.CubeOut;
                    if (slot.pager_transition.length() > 4) {
                        try {
                            transitionEffect = JazzyViewPager.TransitionEffect.valueOf(slot.pager_transition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    pager.setTransitionEffect(transitionEffect);
                }

                addView(pager);
                boolean allowVideo = slot.canPlayVideo();
                pager.setAdapter(new SlotPagerAdapter(screenPage, screenPage.getHandler(), pager, pageInfo.getPage(), contents, slot, allowVideo, pageInfo.isInteractive()));

                // Any touch on a page that is not an ads page resets both the activity idle
                // timeout and the sub page idle timer. Returning false lets the pager still handle
                // the swipe.
                pager.addOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (!pageInfo.getPage().ads_status) {
                            Log.i("Pager", "Pager touch occured. Stop subpage return to home.");
                            screenPage.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                            pageLayout.resetSubPageIdle();
                        }
                        return false;
                    }
                });

                SlotChangeListener slotChangeListener = new SlotChangeListener(screenPage, pager);
                pager.setOnPageChangeListener(slotChangeListener);

                // The change listener also drives automatic paging. Starting from item 0 ensures
                // each render begins at the first item.
                if (slot.auto_scroll) {
                    pager.setCurrentItem(0, true);
                    pager.setAutoRun(slotChangeListener);
                }

                // These callbacks are registered each time a pager is built: two with the
                // activity's pause and one each with the page's pause and resume.
                screenPage.addOnPauseCallback(new JazzyViewPager.PagerOnActivityPauseCallback(pager));
                screenPage.addOnPauseCallback(new JazzyViewPager.PagerDestroyCallback(pager));
                pageLayout.addOnPauseCallback(new JazzyViewPager.PagerPauseCallback(pager, slot));
                pageLayout.addOnResumeCallback(slot.id, new JazzyViewPager.PagerResumeCallback(pager, slot));
            } else if (contents != null && contents.size() > 1 && (slot.slot_display_type == Slot.DisplayType.LIST || slot.slot_display_type == Slot.DisplayType.LISTVIEWHORIZONTAL)) {
                RecyclerView recyclerView = new RecyclerView(screenPage);

                if (slot.slot_display_type == Slot.DisplayType.LIST) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(screenPage));

                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(screenPage, LinearLayoutManager.HORIZONTAL, false));
                }

                recyclerView.setAdapter(new SlotRecyclerViewAdapter(screenPage, contents, slot));

                if (slot.grid_vertical_spacing > 0 || slot.grid_horizontal_spacing > 0) {
                    // A grid_column of 0 is treated as one column for the spacing decoration,
                    // which is added only when at least one spacing is positive.
                    recyclerView.addItemDecoration(new GridSpacingItemDecoration((slot.grid_column == 0 ? 1 : slot.grid_column), slot.grid_vertical_spacing, slot.grid_horizontal_spacing, false));
                }

                addView(recyclerView);

                screenPage.addOnPauseCallback(new ScreenPage.RecyclerViewOnPauseCallback(recyclerView));
            } else if (contents != null && contents.size() > 0 && slot.slot_display_type == Slot.DisplayType.GRIDVIEW) {
                RecyclerView recyclerView = new RecyclerView(screenPage);

                // A GRIDVIEW slot uses this grid even for a single item. grid_column must be at
                // least 1, because GridLayoutManager rejects a smaller span count.
                recyclerView.setLayoutManager(new GridLayoutManager(screenPage, slot.grid_column));

                // add the decoration only if at least one dimension is not 0
                if (slot.grid_vertical_spacing > 0 || slot.grid_horizontal_spacing > 0) {
                    recyclerView.addItemDecoration(new GridSpacingItemDecoration(slot.grid_column, slot.grid_vertical_spacing, slot.grid_horizontal_spacing, false));
                }

                recyclerView.setAdapter(new SlotRecyclerViewAdapter(screenPage, contents, slot));

                addView(recyclerView);

                screenPage.addOnPauseCallback(new ScreenPage.RecyclerViewOnPauseCallback(recyclerView));
            } else if (contents != null && contents.size() > 0 && slot.slot_display_type == Slot.DisplayType.VIEW360) {
                // Unlike single images, the 360 view is sized to the frame, not to slot_width and
                // slot_height.
                final ImageView360 iv360 = new ImageView360(contents, slot, screenPage);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(slot.frame_width, slot.frame_height);
                iv360.setLayoutParams(params);

                addView(iv360);
            } else if (contents != null && contents.size() == 1) {
                final Content content = contents.get(contents.keyAt(0));
                Log.i(LOG_TAG, "Slot pluginRefType = single " + content.content_file);

                if (content != null) {
                    // The color is six hex digits without '#', so "FF0000" becomes "#FF0000". Any
                    // parse failure is printed and the background is left as it was.
                    if (content.background_color != null && content.background_color.length() == 6) {
                        try {
                            setBackgroundColor(Color.parseColor("#" + content.background_color));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Display tracking is recorded only when both the activity and its app object
                    // exist.
                    if (this.screenPage == null) {
                        Log.i(LOG_TAG, "screenPage IS NULL");
                    } else if (this.screenPage.getApp() == null) {
                        Log.i(LOG_TAG, "getApp() IS NULL");
                    } else {
                        this.screenPage.getApp().setTrackingContentDisplay(content);
                    }
                    // The image is stretched with FIT_XY to the slot size. The text view and
                    // scroll text, added after it, are drawn on top.
                    if (content.content_type == Content.ContentType.IMAGE) {
                        iv = new ImageView(screenPage.getApplicationContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                slot.slot_width,
                                slot.slot_height
                        );
                        iv.setLayoutParams(params);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);

                        addView(iv);

                        if (content.content_text != null && content.content_text.length() > 0) {
                            tv = new DynamicTextView(screenPage, slot);
                            addView(tv);
                        }

                        if (slot.slot_display_type == Slot.DisplayType.SCROLLTEXT) {
                            ScrollTextView st =  new ScrollTextView(screenPage.getApplicationContext(), slot);

                            addView(st);
                        }

                        // The existence check uses File(parent, child), while the image URI joins
                        // the strings directly. Both refer to the same file only when SAVE_PATH
                        // ends with a separator.
                        if (content.content_file != null && new File(Setting.SAVE_PATH, content.content_file).isFile()) {
                            ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + content.content_file, iv, Setting.getDisplayImageOptions());
                        } else {
                            Log.e(LOG_TAG, "Image file not found " + content.content_file);
                        }

                        // tv was created above under the same condition, so it is not null here.
                        if (content.content_text != null && content.content_text.length() > 0) {
                            tv.setContent(screenPage, content);
                        }

                        // The download control appears only on single-slot pages with a URL longer
                        // than one character. It is added to the page layout rather than to this
                        // holder, so it is not bounded by the slot.
                        if (pageInfo.getSlots() != null && pageInfo.getSlots().size() == 1 && content.download_file_url != null && content.download_file_url.length() > 1) {
                            final SlotDownloadableContent rlDownload = new SlotDownloadableContent(screenPage.getApplicationContext(), content.download_file_url, slot);
                            pageLayout.addView(rlDownload);
                        }

                        // Click handling is chosen in order of priority: back button, home button,
                        // clickable content, and finally a tap on an ads page that opens a fresh
                        // ScreenPage and finishes this one.
                        if (slot.slot_display_type == Slot.DisplayType.BUTTON_BACK) {
                            iv.setOnClickListener(screenPage.onClickBackListener);
                        } else if (slot.slot_display_type == Slot.DisplayType.BUTTON_HOME) {
                            iv.setOnClickListener(screenPage.onClickHomeListener);
                        } else if (content.isClickAble()) {
                            iv.setTag(content);
                            iv.setOnTouchListener(new ContentOnTouchListener(content, screenPage, "image single"));
                        } else if (pageInfo.getPage().ads_status) {
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(screenPage, ScreenPage.class);
                                    intent.putExtra("orientation", screenPage.getOrientation());
                                    intent.putExtra("prev_slot_id", slot.id);
                                    intent.putExtra("prev_content_id", content.id);
                                    screenPage.startActivity(intent);
                                    screenPage.finish();
                                }
                            });
                        }
                    } else if (content.content_type == Content.ContentType.VIDEO && slot.canPlayVideo()) {
                        Log.i(LOG_TAG, "Display video slot " + slot.slot_code);
                        initSingleVideo(content);
                    } else if (content.content_type == Content.ContentType.WEB && content.content_text.length() > 3) {
                        final SlotWebView web = new SlotWebView(content.content_text, screenPage);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        web.setLayoutParams(lp);
                        addView(web);

                        screenPage.addOnPauseCallback(new Runnable() {
                            @Override
                            public void run() {
                                web.onPause();
                            }
                        });
                    } else if (content.content_type == Content.ContentType.PLUGIN_PAGE) {
                        // A page id of 0 shows a toast and returns before the periodic check below
                        // is posted, so this slot is not scheduled for reloading.
                        if (content.content_page_id == 0) {
                            Toast.makeText(screenPage, "Page ID is 0", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // This slot becomes the host for sub pages, with this page as its home.
                        setHomePageId(content.content_page_id);
                        initSubPage(screenPage, content.content_page_id);
                    } else if (content.content_type == Content.ContentType.PDF) {
                        if (content.content_file != null) {
                            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // inflate with attachToRoot true adds the PDF layout to this holder
                            // and returns the holder, so findViewById searches the newly added
                            // views.
                            PDFView pdfView = (PDFView) inflater.inflate(R.layout.pdf_view, this, true).findViewById(R.id.pdf);

                            File pdfFile = new File(Setting.SAVE_PATH + content.content_file);
                            Log.e(LOG_TAG, "PDF file  " + pdfFile);

                            pdfView
                                    .fromFile(pdfFile)
                                    .enableSwipe(true) // allows to block changing pages using swipe
                                    .swipeHorizontal(true)
                                    .enableDoubletap(false)
                                    .defaultPage(0)
                                    .enableAnnotationRendering(false)
                                    .password(null)
                                    .scrollHandle(null)
                                    .load();

                            pdfView.useBestQuality(true);

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            // The layout params are set after loading and make the PDF view fill
                            // the slot.
                            pdfView.setLayoutParams(lp);

                        } else {
                            Log.e(LOG_TAG, "PDF file not found " + content.content_file);
                        }
                    } else if (content.content_type == Content.ContentType.GIF) {
                        if (content.content_file != null) {
                            // The GIF is sized to the slot and passes its touches to
                            // ContentOnTouchListener, as single images do.
                            GifImageView gifImageView = new GifImageView(getContext());

                            File giffFile = new File(Setting.SAVE_PATH + content.content_file);
                            Log.e(LOG_TAG, "GIF file  " + giffFile);

                            gifImageView.setImageURI(Uri.fromFile(giffFile));

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    slot.slot_width,
                                    slot.slot_height
                            );
                            gifImageView.setLayoutParams(lp);

                            this.addView(gifImageView);

                            gifImageView.setOnTouchListener(new ContentOnTouchListener(content, screenPage, "gif single"));
                        } else {
                            Log.e(LOG_TAG, "GIF file not found " + content.content_file);
                        }
                    } else if (content.content_type == Content.ContentType.RSS) {
                        Rss rss = new Rss(this.getContext(), slot, this, content);
                        addView(rss);
                    } else {
                        Log.w(LOG_TAG, "Slot pluginRefType cannot be detected ");
                    }

                    // SlotHolderLayout does not declare PluginInterface itself, so this hook runs
                    // only for a subclass that does. content.getPage() must be set, which
                    // reloadContents does.
                    if (content.getPage().plugin_id > 0 && this instanceof PluginInterface) {
                        ((PluginInterface) this).onContentAdded(content, this);
                    }
                }
            } else {
                // Reached when no branch matched, for example several items in a slot of another
                // display type, or an empty SCROLLTEXT slot.
                Log.w("SlotHolderLayout", "Slot content is empty - " + slot.slot_code);
            }

            periodicChecks = new PeriodicChecks();
            // Schedules the next reload 60000 ms (one minute) after each render.
            postDelayed(periodicChecks, 60000);
        }
    }


    /**
     * Queries active contents for this page, fmt_id and slot whose date window overlaps the next
     * ten minutes, ordered by ascending priority, and re-renders only if the result differs from
     * mContents.
     */
    public void reloadContents() {
        if (slot != null) {
            Log.i("SERV", "Reloading contents " + slot.slot_code);

            LongSparseArray<Long> index = new LongSparseArray<>();
            LongSparseArray<Content> contents = new LongSparseArray<>();

            // Set date as EPOCH timestamp
            Long start_date = System.currentTimeMillis();
            // The window is now plus 600000 ms. With now at 1000000, an item starting at 1300000
            // is included because 1300000 is at most 1600000, and an END date or START date of 0
            // means no limit on that side.
            Long end_date = start_date + 600000;

            Log.d(LOG_TAG, "Start: " + start_date + " End: " + end_date);
            Log.d(LOG_TAG, "Start: " + DateUtil.getIsoFormatted(start_date) + " End: " + DateUtil.getIsoFormatted(end_date));

            Iterator<Content> itrCont = SugarRecord.findAsIterator(Content.class,
                    "PAGEID = ? AND ( FMTID = ? )  AND ( (ENDDATE >= ? OR ENDDATE = 0) AND (STARTDATE <= ? OR STARTDATE = 0))  AND STATUS = 1 AND SLOTID = ?",
                    new String[]{pageLayout.getPageInfo().getPage().id.toString(), pageLayout.getPageInfo().getPage().fmt_id.toString(), start_date.toString(), end_date.toString(), slot.id.toString()},
                    null, "PRIORITY ASC", null);

            while (itrCont.hasNext()) {
                Content content = itrCont.next();

                // Set page
                content.setPage(pageLayout.getPageInfo().getPage());

                // Keys are insertion positions 0, 1, 2 and so on, so key order follows priority
                // and renderContents can take keyAt(0) as the first item.
                Long findex = (long) contents.size();

                contents.put(findex, content);
                index.put(content.id, findex);
            }

            if (!EqualsUtil.areListEqual(contents, mContents)) {
                Log.i("SERV", "Slot content CHANGED:" + slot.slot_code + " Size:" + contents.size());
                renderContents(contents);
            } else {
                Log.i("SERV", "Slot content NO changes:" + slot.slot_code);
            }

        }
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * Nothing reposts the check on resume; a later renderContents call posts a new one.
     */
    public void onPagePaused() {
        removeCallbacks(periodicChecks);
    }

    public void onPageResumed() {

    }

    /**
     * Reloads the contents and then reposts whatever the periodicChecks field holds at that
     * moment, which a render during reloadContents may have replaced.
     */
    private class PeriodicChecks implements Runnable {
        @Override
        public void run() {
            Log.i(LOG_TAG, "Running periodic check for " + slot.slot_code);

            reloadContents();

            if (periodicChecks != null)
                postDelayed(periodicChecks, 60000);
        }
    }

    /**
     * Page pause callback for single videos: if the first child is a VideoView it stops playback
     * and clears the slot, then registers a resume callback under the slot id that rebuilds the
     * video.
     */
    public static class SingleVideoOnPauseCallback implements Runnable {

        private final PageLayout pageLayout;
        private final SlotHolderLayout slotLayout;

        public SingleVideoOnPauseCallback(PageLayout pageLayout, SlotHolderLayout slotHolderLayout) {
            this.pageLayout = pageLayout;
            this.slotLayout = slotHolderLayout;
        }

        @Override
        public void run() {
            if (slotLayout != null) {
                Log.i(LOG_TAG, "Page pause -> video callback");
                if (slotLayout.getChildAt(0) instanceof VideoView) {
                    ((VideoView) slotLayout.getChildAt(0)).stopPlayback();
                    slotLayout.removeAllViews();
                }

                pageLayout.addOnResumeCallback(slotLayout.slot.id, new VideoOnResumeCallback(slotLayout));
            }
        }
    }

    /**
     * Calls initSingleVideo with the content stored by the last call. That call registers a new
     * pause callback, so each pause and resume repeats the cycle.
     */
    public static class VideoOnResumeCallback implements Runnable {

        private final SlotHolderLayout slotLayout;

        public VideoOnResumeCallback(SlotHolderLayout slotLayout) {
            this.slotLayout = slotLayout;
        }

        @Override
        public void run() {
            if (slotLayout != null) {
                Log.i(LOG_TAG, "Start page -> video callback");
                slotLayout.initSingleVideo(slotLayout.content);
            }
        }
    }


}
