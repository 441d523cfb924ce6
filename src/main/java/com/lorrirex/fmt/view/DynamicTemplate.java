/*
 * Builds a page view from a template and its slots, then fills each slot with its content. The
 * constructor lays out one positioned RelativeLayout per visible slot inside a centred root. It
 * also adds a bottom ticker and default back and home buttons when the template lacks them.
 * loadContents must run afterwards and walks the same slots in the same order, choosing a pager,
 * list, grid, image, video, web view or nested sub page for each slot. Holders are looked up by
 * position, so both passes must skip hidden entities the same way. Showing and hiding the page
 * runs stored resume and pause callbacks, and a video's pause callback registers its own resume
 * callback.
 */
package com.lorrirex.fmt.view;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotChangeListener;
import com.lorrirex.fmt.activity.SlotDownloadableContent;
import com.lorrirex.fmt.activity.SlotPagerAdapter;
import com.lorrirex.fmt.activity.SlotRecyclerViewAdapter;
import com.lorrirex.fmt.activity.SlotXWalkView;
import com.lorrirex.fmt.data.ContentOnTouchListener;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.util.Setting;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Generates dynamic slots with content embedded.
 */

public class DynamicTemplate extends RelativeLayout {

    private static final String LOG_TAG = "DynTemplate";

    /**
     * Positions in mRlSlots, not view ids, of the home and back holders; they stay null when
     * neither a slot nor the default navigation supplies them.
     */
    protected Integer mIdHome, mIdBack;
    protected RelativeLayout mRlRoot;
    protected final ScreenPage screenPage;
    /**
     * Slot holders in layout order: one per non-hidden slot, optionally followed by the default
     * back and home buttons. loadContents indexes into this list by counting visible slots.
     */
    protected List<RelativeLayout> mRlSlots;
    protected final PageInfo pageInfo;
    protected final Template mTemplate;
    protected List<Slot> mSlots;
    protected RelativeLayout.LayoutParams rlRootLp;
    protected Calendar lastAccess;
    /**
     * Set when any slot is of type SCROLLTEXT; then constructLayout skips the extra bottom ticker
     * and hasScrollText reports true.
     */
    protected boolean scrollTextWidgetInserted = false;


    /**
     * Callbacks run by onHide, keyed by each runnable's toString(). Two runnables with the same
     * string replace each other.
     */
    private HashMap<String, Runnable> onHideRunnables = new HashMap<String, Runnable>();
    /**
     * Callbacks run by setPageStatusShowing, keyed by slot id. A new callback for a slot replaces
     * the old one, so each slot keeps at most one.
     */
    private LongSparseArray<Runnable> onResumeRunnables = new LongSparseArray<>();

    public DynamicTemplate(ScreenPage screenPage, PageInfo pi) {
        super(screenPage);

        // The fields must be set before constructLayout, because it reads mTemplate and mSlots and
        // uses screenPage as the context for every child view.
        this.screenPage = screenPage;
        this.pageInfo = pi;
        mTemplate = pi.getTemplate();
        mSlots = pi.getSlots();
        constructLayout();
        // Registers this view on the PageInfo it was built from. A nested sub page built in
        // loadContents registers on its own PageInfo the same way.
        pageInfo.setDynamicTemplate(this);
        lastAccess = Calendar.getInstance();
    }

    /**
     * Builds the empty slot frames only; content is added later by loadContents. The counter i
     * advances only for visible slots, so it always equals the next index in mRlSlots.
     */
    public void constructLayout(){

        mRlRoot = new RelativeLayout(screenPage);
        // A sub page derives its root id from its template id instead of using the shared
        // R.id.rlRoot. Example: template id 5 gives root id 5000.
        if(!mTemplate.is_sub_page) {
            mRlRoot.setId(R.id.rlRoot);
        } else {
            mRlRoot.setId(Integer.valueOf(mTemplate.id.toString()) * 1000);
        }
        // The root takes the template's fixed pixel size and is centred inside this view, so a
        // smaller template leaves margins on all sides.
        rlRootLp = new RelativeLayout.LayoutParams(mTemplate.width, mTemplate.height);
        rlRootLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

        mRlRoot.setLayoutParams(rlRootLp);
        mRlSlots = new ArrayList<>();
        int i = 0;
        for(Slot slot : mSlots){

            // Hidden entities get no holder and use no index. loadContents applies the same test,
            // so the two passes stay aligned.
            if(slot.slot_display_type != Slot.DisplayType.HIDDEN_ENTITY){
                RelativeLayout rlSlot = new RelativeLayout(screenPage);
                rlSlot.setId(getSlotLayoutId(slot.id));
                // The holder takes the frame size and is placed by margins from the root's
                // top-left corner. Example: slot_x 40 and slot_y 120 put the frame 40 px right of
                // and 120 px below that corner.
                RelativeLayout.LayoutParams lpSlot = new RelativeLayout.LayoutParams(slot.frame_width, slot.frame_height);
                lpSlot.leftMargin = slot.slot_x;
                lpSlot.topMargin = slot.slot_y;
                rlSlot.setLayoutParams(lpSlot);

                // Records the list index rather than a view id. Example: a back button that is the
                // third visible slot gets mIdBack 2.
                if(slot.slot_display_type == Slot.DisplayType.BUTTON_BACK){
                    mIdBack = i;
                }

                if(slot.slot_display_type == Slot.DisplayType.BUTTON_HOME){
                    mIdHome = i;
                }

                // The ticker becomes child 0 of this holder. The single-image branch of
                // loadContents depends on that position when it moves the ticker above the image.
                if(slot.slot_display_type == Slot.DisplayType.SCROLLTEXT){
                    rlSlot.addView(new ScrollTextWidget(screenPage));
                    scrollTextWidgetInserted = true;
                }
                mRlSlots.add(rlSlot);
                mRlRoot.addView(rlSlot);
                i++;
            }

        }

        // Only a top-level page whose slots have no SCROLLTEXT gets a ticker pinned to the root's
        // bottom. Sub pages never get one, even when they contain no ticker.
        if(!scrollTextWidgetInserted && !mTemplate.is_sub_page) {
            ScrollTextWidget stw = new ScrollTextWidget(screenPage);
            // The cast assumes the widget already carries RelativeLayout params. The rule is added
            // to that same params object, so it takes effect without calling setLayoutParams
            // again.
            RelativeLayout.LayoutParams stwlp = (RelativeLayout.LayoutParams) stw.getLayoutParams();
            stwlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mRlRoot.addView(stw);

        }

        // The default buttons are added only when the layout defines neither button; a layout with
        // just one of them keeps it and gets no default for the other.
        if(mIdBack == null && mIdHome == null && !mTemplate.is_sub_page) {
            /* If back and home is not defined by the layout, use default/hardcoded layout home and back*/
            LinearLayout llNav = (LinearLayout) LayoutInflater
                    .from(screenPage)
                    .inflate(R.layout.menu_navigation_button, mRlRoot, false);
            RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            rlLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

            llNav.setLayoutParams(rlLp);
            // The default buttons take the two indices after the slots. Example: with 3 visible
            // slots, back is index 3 and home is index 4. Their holders are found inside the
            // inflated layout and cast to RelativeLayout.
            mIdBack = i;
            i++;
            mRlSlots.add((RelativeLayout) llNav.findViewById(R.id.btnBack));
            mIdHome = i;
            i++;
            mRlSlots.add((RelativeLayout) llNav.findViewById(R.id.btnHome));
            mRlRoot.addView(llNav);
        }

        addView(mRlRoot);
    }

    /**
     * Uses List.get, so the position must be less than mRlSlots.size().
     */
    public RelativeLayout getByPosition(int i){
        return mRlSlots.get(i);
    }

    public RelativeLayout getLayoutHome(){
        // The null checks keep these getters from indexing the list when the button was never set.
        return mIdHome != null ? getByPosition(mIdHome) : null;
    }

    public RelativeLayout getLayoutBack(){
        return mIdBack != null ? getByPosition(mIdBack) : null;
    }

    public boolean hasScrollText(){
        return scrollTextWidgetInserted;
    }

    /**
     * Must run after constructLayout. It recounts visible slots from pageInfo.getSlots() so that
     * index i matches the holder made for the same slot. The branch follows from the content count
     * and the display type.
     */
    public void loadContents(){

        // Starts at -1 and is incremented before use, so the first visible slot reads index 0.
        int i = -1;
        for (final Slot slot : pageInfo.getSlots()) {
            if(slot.slot_display_type != Slot.DisplayType.HIDDEN_ENTITY) {
                i++;
                Log.i(LOG_TAG, "Building slot " + slot.slot_code);

                RelativeLayout rlSlotHolder = getByPosition(i);
                if (rlSlotHolder != null) {

                    // The contents for the slot, keyed by long id. LongSparseArray keeps its keys
                    // sorted, so keyAt(0) is the lowest id.
                    LongSparseArray<Content> slotContents = pageInfo.getContents().get(slot.id);

                    Log.i(LOG_TAG, "PROCESSING SLOT: " + slot.toString() + " SIZE=" + (slotContents != null ? slotContents.size() : "NULL"));

                    // Many contents will be chuffered into a pager only if more than one content within one slot.
                    if (slotContents != null && slotContents.size() > 1 && slot.slot_display_type == Slot.DisplayType.PAGER) {

                        JazzyViewPager pager = new JazzyViewPager(screenPage);
                        //Disable paging function if non-interactive
                        if(!pageInfo.isInteractive()){
                            // On a non-interactive page the pager cannot be swiped by hand; auto
                            // scroll, when enabled below, is the only way to change items.
                            pager.setPagingEnabled(false);
                        }

                        // If the lowest-keyed content is a video, the pager uses the Standard
                        // transition and ignores the slot's pager_transition.
                        if(slotContents.get(slotContents.keyAt(0)).content_type == Content.ContentType.VIDEO) {
                            pager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
                        } else {

                            JazzyViewPager.TransitionEffect effect = JazzyViewPager.TransitionEffect.CubeOut;
                            // Names of five or more characters are parsed as enum constant names.
                            // A name that matches no constant logs a stack trace and leaves
                            // CubeOut. Shorter strings keep CubeOut without trying to parse.
                            if (slot.pager_transition.length() > 4) {
                                try {
                                    effect = JazzyViewPager.TransitionEffect.valueOf(slot.pager_transition);
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                            pager.setTransitionEffect(effect);
                        }
                        rlSlotHolder.addView(pager);

                        //Allow video play in the slider if the slot permits it
                        boolean allowVideo = slot.canPlayVideo();
                        pager.setAdapter(new SlotPagerAdapter(screenPage, screenPage.getHandler(), pager, pageInfo.getPage(), slotContents, slot, allowVideo, pageInfo.isInteractive()));
                        // Returns false so the pager still gets the touch and can swipe. The touch
                        // only pushes back the idle timeout, and only on pages that are not ads
                        // pages.
                        pager.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {

                                if(!pageInfo.getPage().ads_status){
                                    screenPage.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                                }

                                return false;
                            }
                        });

                        // The same SlotChangeListener watches page changes and drives auto scroll.
                        // The pager starts at item 0.
                        if(slot.auto_scroll) {
                            SlotChangeListener slotChangeListener = new SlotChangeListener(screenPage, pager);
                            pager.setOnPageChangeListener(slotChangeListener);
                            pager.setCurrentItem(0, true);
                            pager.setAutoRun(slotChangeListener);
                        }

                        // Two kinds of lifecycle hooks: the activity runs its own pause callbacks,
                        // while this template runs the pager's pause callback on hide and its
                        // per-slot resume callback each time the page is shown.
                        screenPage.addOnPauseCallback(new JazzyViewPager.PagerOnActivityPauseCallback(pager));
                        screenPage.addOnPauseCallback(new JazzyViewPager.PagerDestroyCallback(pager));
                        addOnPauseCallback(new JazzyViewPager.PagerPauseCallback(pager, slot));
                        addOnResumeCallback(slot.id, new JazzyViewPager.PagerResumeCallback(pager, slot));

                    } else if (slotContents != null && slotContents.size() > 1 && slot.slot_display_type == Slot.DisplayType.LIST) {
                        RecyclerView recyclerView = new RecyclerView(screenPage);
                        recyclerView.setLayoutManager(new LinearLayoutManager(screenPage));
                        recyclerView.setAdapter(new SlotRecyclerViewAdapter(screenPage, slotContents, slot));

                        // The spacing decoration is added only when some spacing is set. A
                        // grid_column of 0 is passed as 1, so a vertical list is spaced as one
                        // column.
                        if (slot.grid_vertical_spacing > 0 || slot.grid_horizontal_spacing > 0) {
                            boolean includeEdge = false;
                            recyclerView.addItemDecoration(new GridSpacingItemDecoration(slot.grid_column == 0 ? 1 : slot.grid_column, slot.grid_vertical_spacing, slot.grid_horizontal_spacing, includeEdge));
                        }

                        rlSlotHolder.addView(recyclerView);
                        screenPage.addOnPauseCallback(new ScreenPage.RecyclerViewOnPauseCallback(recyclerView));

                    } else if (slotContents != null && slotContents.size() > 0 && slot.slot_display_type == Slot.DisplayType.GRIDVIEW) {
                        RecyclerView recyclerView = new RecyclerView(screenPage);
                        // grid_column is passed unchanged here, unlike in the LIST branch, and
                        // sets the number of columns per row.
                        recyclerView.setLayoutManager(new GridLayoutManager(screenPage, slot.grid_column));
                        recyclerView.setAdapter(new SlotRecyclerViewAdapter(screenPage, slotContents, slot));
                        if (slot.grid_vertical_spacing > 0 || slot.grid_horizontal_spacing > 0) {
                            boolean includeEdge = false;
                            recyclerView.addItemDecoration(new GridSpacingItemDecoration(slot.grid_column, slot.grid_vertical_spacing, slot.grid_horizontal_spacing, includeEdge));
                        }

                        rlSlotHolder.addView(recyclerView);
                        screenPage.addOnPauseCallback(new ScreenPage.RecyclerViewOnPauseCallback(recyclerView));
                    } else if (slotContents != null && slotContents.size() == 1) {

                        // Reached for any display type that has exactly one content, including
                        // PAGER or LIST slots.
                        final Content content = slotContents.get(slotContents.keyAt(0));

                        Log.i(LOG_TAG, "Slot pluginRefType = single " + content.content_file);

                        if (content != null) {

                            // Accepts only six-character colour strings, which get a leading '#'.
                            // Example: "336699" becomes "#336699". Color.parseColor throws
                            // IllegalArgumentException if the characters are not hex.
                            if (content.background_color != null && content.background_color.length() == 6) {
                                rlSlotHolder.setBackgroundColor(Color.parseColor("#" + content.background_color));
                            }

                            screenPage.getApp().setTrackingContentDisplay(content);

                            if (content.content_type == Content.ContentType.IMAGE) {

                                ImageView iv = new ImageView(screenPage.getApplicationContext());

                                // The image uses the slot size, which can differ from the frame
                                // size given to the holder in constructLayout.
                                RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height);
                                iv.setLayoutParams(rlLp);

                                // The ticker made in constructLayout is removed and added back
                                // after the image. A RelativeLayout draws later children on top,
                                // so the ticker stays visible above the image.
                                if(slot.slot_display_type == Slot.DisplayType.SCROLLTEXT){

                                    ScrollTextWidget v = (ScrollTextWidget) rlSlotHolder.getChildAt(0);

                                    rlSlotHolder.removeViewAt(0);
                                    rlSlotHolder.addView(iv);
                                    rlSlotHolder.addView(v);
                                } else {
                                    rlSlotHolder.addView(iv);
                                }
                                //Download button for the embedded image, only when the page has a single slot.
                                if(pageInfo.getSlots().size() == 1 && content.download_file_url != null && content.download_file_url.length() > 1){
                                    RelativeLayout rlDownload = new SlotDownloadableContent(screenPage.getApplicationContext(), content.download_file_url, slot);
                                    rlSlotHolder.addView(rlDownload);
                                }
                                // The existence check uses File(parent, child), but the URI joins
                                // SAVE_PATH and the name as a plain string. SAVE_PATH must
                                // therefore end with a separator for both to point at the same
                                // file.
                                if (content.content_file != null && new File(Setting.SAVE_PATH, content.content_file).isFile()) {
                                    ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + content.content_file, iv, Setting.getDisplayImageOptions());
                                } else {
                                    Log.e(LOG_TAG, "Image file not found " + content.content_file);
                                }

                                // The text view is added after the image, so it draws over it.
                                if (content.content_text != null && content.content_text.length() > 0) {
                                    DynamicTextView tv = new DynamicTextView(screenPage, slot);
                                    tv.setContent(screenPage, content);
                                    rlSlotHolder.addView(tv);
                                }

                                // Handler priority: back button, then home button, then clickable
                                // content, and only then the ads-page click. A back or home slot
                                // therefore ignores its content's click setting.
                                if (slot.slot_display_type == Slot.DisplayType.BUTTON_BACK) {
                                    iv.setOnClickListener(screenPage.onClickBackListener);
                                } else if (slot.slot_display_type == Slot.DisplayType.BUTTON_HOME) {
                                    iv.setOnClickListener(screenPage.onClickHomeListener);
                                } else if (content.isClickAble()) {
                                    iv.setTag(content);
                                    iv.setOnTouchListener(new ContentOnTouchListener(content, screenPage, "image single"));
                                }
                                //Adding ads page logic is only available for non interactive content
                                else {
                                    // On an ads page, tapping non-clickable content restarts
                                    // ScreenPage with the ids of the tapped slot and content, then
                                    // finishes the current activity.
                                    if(pageInfo.getPage().ads_status) {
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
                                }
                            } else if (content.content_type == Content.ContentType.VIDEO && slot.canPlayVideo()) {

                                Log.i(LOG_TAG, "Display video slot " + slot.slot_code);

                                final File fileVideo = new File(Setting.SAVE_PATH, content.content_file);
                                // An empty file counts as missing. Example: a zero-byte download
                                // skips the player and logs "Video file not found".
                                if (fileVideo.isFile() && fileVideo.length() != 0) {
                                    final ResizeableVideoView videoView = new ResizeableVideoView(screenPage);
                                    videoView.setVideoSize(slot.slot_width, slot.slot_height);

                                    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                            //Single-slot page: replay, hook content onClick, or return to the last page.
                                            if (pageInfo.getSlots().size() == 1) {
                                                Log.i(LOG_TAG, "Video has finish...");
                                                //If is the main video, hook the content onClick function. Otherwise always replay it.
                                                if (pageInfo.getPage().main_page_status) {
                                                    if (content.isClickAble()){
                                                        content.onClick(screenPage, null);
                                                    } else {
                                                        Log.i(LOG_TAG, "Video has finish. Simply replay video..");
                                                        // Replays by resetting the player and preparing the
                                                        // same file again. Any failure is only printed, and
                                                        // the video then stays stopped.
                                                        mp.reset();
                                                        try {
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
                                                    //Always hook any series run back to the original page.
                                                    Intent intent = new Intent(screenPage, ScreenPage.class);
                                                    intent.putExtra("orientation", screenPage.getOrientation());
                                                    intent.putExtra("id", screenPage.getApp().getLastPage());
                                                    intent.putExtra("isBackPress", true);
                                                    intent.putExtra("prev_slot_id", slot.id);
                                                    intent.putExtra("prev_content_id", content.id);
                                                    screenPage.startActivity(intent);
                                                    screenPage.finish();
                                                }
                                            }
                                            //Multiple slots on the page: forward to ads or replay the video.
                                            else {
                                                //If the page has been running long enough, forward to ads.
                                                if (screenPage.getActivityRunMilis() > Setting.TIMEOUT_TO_ADS * 1000L
                                                        && !pageInfo.getPage().ads_status) {
                                                    Log.i(LOG_TAG, "Video has finish. Auto forward to ads.");
                                                    // Passes 1 instead of TIMEOUT_TO_ADS to the idle
                                                    // timer; the log marks this path as forwarding to
                                                    // ads.
                                                    screenPage.resetPageIdleTimeout(1);
                                                } else if (screenPage.isRunAsAds() && pageInfo.hasManyAds()){
                                                    screenPage.resetPageIdleTimeout(1);
                                                    Log.i(LOG_TAG, "Video finished. Launch page ads (many ads)");
                                                } else {
                                                    Log.i(LOG_TAG, "Video has finish. Simply replay video..");
                                                    mp.reset();
                                                    try {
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
                                            }
                                        }
                                    };

                                    // The holder gets the video view before the listeners and URI
                                    // are set, and playback starts only when onPrepared fires.
                                    rlSlotHolder.addView(videoView);
                                    videoView.setOnCompletionListener(onCompletionListener);
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(final MediaPlayer mp) {
                                            // Keeps the prepared player on the view, so the view
                                            // can act on the player itself.
                                            videoView.setMediaPlayer(mp);
                                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                                @Override
                                                public boolean onInfo(MediaPlayer player, int what, int extra) {

                                                    Log.i(LOG_TAG, "Command onInfo " + what);
                                                    // Every info event restarts playback, whatever the
                                                    // event code.
                                                    player.start();
                                                    Log.i(LOG_TAG, "Command start onInfo " + what);
                                                    return false;
                                                }
                                            });
                                            mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                                @Override
                                                public void onBufferingUpdate(MediaPlayer player, int percent) {
                                                    // Buffering updates also restart playback. At 100
                                                    // percent the player first seeks to 1 ms and then
                                                    // starts.
                                                    if (percent < 100) {
                                                        Log.i(LOG_TAG, "Buffer < 100");
                                                        player.start();
                                                    } else {
                                                        Log.i(LOG_TAG, "Buffer 100");
                                                        player.seekTo(1);
                                                        player.start();
                                                    }
                                                }
                                            });
                                            mp.start();
                                            // Once playback starts, the ads timer is cancelled, so
                                            // a playing video is not cut off by the page timer.
                                            screenPage.cancelAdsTimer();
                                        }
                                    });

                                    videoView.setVideoURI(Uri.fromFile(fileVideo));


                                    videoView.setOnTouchListener(new View.OnTouchListener() {
                                        // State kept per listener, one per video view: the time of
                                        // the last touch-down and the longest press, in
                                        // milliseconds, that still counts as a tap.
                                        private long startClickTime;
                                        private int videoPausePosition;
                                        private long MAX_CLICK_DURATION = 200;

                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            boolean bProcessedEvent = false;
                                            ScreenPage activity = screenPage;
                                            switch (motionEvent.getAction()) {
                                                case MotionEvent.ACTION_DOWN: {
                                                    Log.i(LOG_TAG, "video touch DOWN occured");
                                                    startClickTime = Calendar.getInstance().getTimeInMillis();
                                                    // Outside ads mode, and for videos whose original
                                                    // type is not GIF, a touch on a paused video cancels
                                                    // the ads timer and breaks out while bProcessedEvent
                                                    // is still false. A touch on a playing video resets
                                                    // the idle timeout.
                                                    if(!activity.isRunAsAds() && !content.content_type_original.equals("GIF")) {
                                                        if(!videoView.isPlaying()){
                                                            activity.cancelAdsTimer();
                                                            break;
                                                        }
                                                        activity.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);
                                                    }
                                                    // Returning true for the down event is what lets
                                                    // this view receive the matching up event; the early
                                                    // break above returns false and so gives up that
                                                    // gesture.
                                                    bProcessedEvent = true;
                                                    break;
                                                }
                                                case MotionEvent.ACTION_UP: {
                                                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                                                    Log.i(LOG_TAG, "video touch UP occured. duration=" + clickDuration);
                                                    boolean isAdsMode = activity.isRunAsAds();
                                                    // In ads mode any touch release stops the video and
                                                    // restarts ScreenPage with this slot's and content's
                                                    // ids, whatever the press length.
                                                    if (isAdsMode) {
                                                        Log.i(LOG_TAG, "video ads touch down occured ");
                                                        videoView.stopPlayback();
                                                        Intent intent = new Intent(activity, ScreenPage.class);
                                                        intent.putExtra("prev_slot_id", slot.id);
                                                        intent.putExtra("prev_content_id", content.id);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    } else {
                                                        // Only short presses count as clicks. Example: 150
                                                        // ms fires the content click; 250 ms is ignored.
                                                        if (clickDuration < MAX_CLICK_DURATION) {
                                                            Log.i(LOG_TAG, "video slot mode is interactive");

                                                            if (content.isClickAble()) {
                                                                content.onClick(activity, motionEvent);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Events other than down and up fall through with
                                            // false.
                                            return bProcessedEvent;
                                        }
                                    });

                                    // Registered on this template rather than the activity, so
                                    // hiding the page stops the video and queues its restart for
                                    // the next show.
                                    addOnPauseCallback(new VideoOnPauseCallback(this, slot, videoView));

                                } else {
                                    Log.e(LOG_TAG, "Video file not found " + content.content_file);
                                }
                            } else if (content.content_type == Content.ContentType.WEB && content.content_text.length() > 3) {
                                final SlotXWalkView web = new SlotXWalkView(content.content_text, screenPage);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                web.setLayoutParams(lp);
                                rlSlotHolder.addView(web);
                                // The web view stops loading and pauses its timers when the
                                // activity pauses, not when this template is hidden.
                                screenPage.addOnPauseCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        web.stopLoading();
                                        web.pauseTimers();
                                    }
                                });
                            } else if(content.content_type == Content.ContentType.PLUGIN_PAGE){
                                // Builds a nested template from the content's page id. Its
                                // constructor registers it on the new PageInfo. Its contents are
                                // loaded straight away, and the activity is told about the new sub
                                // page.
                                PageInfo pi = new PageInfo(screenPage, content.content_page_id);
                                DynamicTemplate dt = new DynamicTemplate(screenPage, pi);
                                rlSlotHolder.addView(dt);
                                dt.loadContents();
                                screenPage.addSubPage(dt);
                            } else {
                                Log.w(LOG_TAG, "Slot pluginRefType cannot be detected ");
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "Slot content is empty - " + slot.slot_code);
                    }
                } else {
                    // The slot has no holder, which the log and toast treat as a layout the app
                    // cannot build. The slot is skipped and the remaining slots still load.
                    Log.e(LOG_TAG, "Slot not found in layout. Slot:" + slot.slot_code);
                    Toast.makeText(screenPage.getApplicationContext(), "New template file not available. Please upgrade app.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /**
     * The slot id must parse as an int; the view id is ten thousand times that value. Example:
     * slot 7 gives 70000.
     */
    public int getSlotLayoutId(Long slot_id){
        return Integer.valueOf(slot_id.toString()) * 10000;
    }

    private Animation animate;

    @Override
    public void setAnimation(Animation animate){
        this.animate = animate;
    }

    private boolean isShown;

    /**
     * Hook for subclasses. It runs one second after the view is attached and again one second
     * after each setPageStatusShowing call.
     */
    protected void onResumeDisplay(){}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onResumeDisplay();
            }
        },1000);

    }

    /**
     * Brings the page above its siblings and makes it visible. It then runs the resume callbacks
     * at once, in ascending slot-id order, and posts onResumeDisplay for one second later.
     */
    public void setPageStatusShowing(){
        isShown = true;
        bringToFront();
        setVisibility(VISIBLE);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onResumeDisplay();
            }
        }, 1000);
        int nsize = onResumeRunnables.size();
        for(int i = 0 ; i < nsize ; i++){
            Runnable r = onResumeRunnables.valueAt(i);
            r.run();
        }
    }

    /**
     * Hides the page, then runs the pause callbacks through onHide.
     */
    public void setPageStatusHidden(){
        isShown = false;
        setVisibility(GONE);
        onHide();
    }

    protected void onHide(){
        // Runs the callbacks stored by addOnPauseCallback; with an empty map nothing runs.
        if(onHideRunnables != null && onHideRunnables.size() > 0) {
            for (int i = 0; i < onHideRunnables.size(); i++) {
                for (Runnable r : onHideRunnables.values()) {
                    r.run();
                }
            }
        }
    }

    // View is detached from window (not page)

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void loadData(){
    }

    public void setUpdateLastAccess(){
        // Stamps the current time, as the constructor does on creation.
        lastAccess = Calendar.getInstance();
    }

    private void addOnPauseCallback(Runnable runnable){
        // The key comes from toString(), so adding a runnable whose string matches an existing key
        // replaces that entry.
        onHideRunnables.put(runnable.toString(), runnable);
    }

    private void addOnResumeCallback(long slotId, Runnable runnable){
        // Keyed by slot id, so a later callback for the same slot replaces the earlier one.
        onResumeRunnables.put(slotId, runnable);

    }

    public boolean getShowingStatus(){
        return isShown;
    }

    /**
     * Restarts a paused video when the page is shown again; it does nothing when no video was
     * given.
     */
    public static class VideoOnResumeCallback implements Runnable {

        private ResizeableVideoView video;

        public VideoOnResumeCallback(ResizeableVideoView video) {
            this.video = video;
        }

        @Override
        public void run() {
            if (video != null) {

                Log.i(LOG_TAG, "Start video callback");
                // A video that is not playing restarts through restartVideo; one already playing
                // just gets start() again.
                if (!video.isPlaying()) {
                    video.restartVideo();
                } else {
                    video.start();
                }
            }
        }
    }


    /**
     * Runs when the page is hidden. It stops the slot's video and queues a matching resume
     * callback.
     */
    public static class VideoOnPauseCallback implements Runnable {

        private final ResizeableVideoView video;
        private final Slot slot;
        private final DynamicTemplate dynamicTemplate;

        public VideoOnPauseCallback(DynamicTemplate dynamicTemplate, Slot slot, ResizeableVideoView video) {

            this.dynamicTemplate = dynamicTemplate;
            this.video = video;
            this.slot = slot;
        }

        @Override
        public void run() {

            if (video != null) {

                Log.i(LOG_TAG, "Stopping video callback");
                //Stop playing video in the background if any. it will be restarted when the page has resume on top.
                if (video.isPlaying()) {
                    // Stops the video only if it is playing; a paused video is left as it is.
                    video.stopVideo();
                }
                // Registers the restart under the slot id. Each hide replaces the previous entry,
                // so repeated hides still leave one resume callback per slot.
                dynamicTemplate.addOnResumeCallback(slot.id, new VideoOnResumeCallback(video));
            }
        }
    }

}
