/*
 * Shows one template page as a RelativeLayout: it keeps a holder view per visible slot, fills them
 * with the page's contents, plays page audio and runs callbacks as the page is shown or hidden.
 * The ScreenPage constructor creates holders in constructSlots, while an inflated layout gets
 * postConstruct, which finds existing holders via reIndexSlots. Both fill slotHolderList in
 * visible-slot order, which renderPage relies on. onResume runs resume callbacks and opens a
 * display record. onPause hides the page, runs and clears pause callbacks, saves that record and
 * notifies every holder, so it needs an earlier onResume.
 */
package com.lorrirex.fmt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.Template;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Screen;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PageLayout extends RelativeLayout {

    private static final String LOG_TAG = "PageLayout";
    protected ScreenPage screenPage;
    protected List<Slot> mSlots;
    protected Template mTemplate;
    protected PageInfo pageInfo;
    /**
     * Holders in visible-slot order, followed by the two default navigation holders when
     * constructSlots adds them.
     */
    protected List<SlotHolderLayout> slotHolderList = new ArrayList<>();
    /**
     * Positions in slotHolderList of the back and home holders; null until a matching slot or the
     * default navigation bar sets them.
     */
    protected Integer mIdBack;
    protected Integer mIdHome;
    /**
     * Maps a slot id to that slot's position in slotHolderList; navigation-bar holders have no
     * entry.
     */
    protected LongSparseArray<Integer> slotHolderIndex = new LongSparseArray<>();
    /**
     * Set once any scroll-text view is added, so at most one default bottom ticker is inserted.
     */
    protected boolean scrollTextWidgetInserted = false;
    protected RelativeLayout.LayoutParams rlRootLp;
    private Animation animate;
    /**
     * Pause callbacks keyed by the runnable's hash code, so registering the same runnable twice
     * keeps one entry. onPause empties this map after running it.
     */
    private HashMap<String, Runnable> onHideRunnables = new HashMap<>();
    /**
     * Resume callbacks keyed by a long id. They are kept across pauses, and a new callback under
     * the same key replaces the old one.
     */
    private LongSparseArray<Runnable> onResumeRunnables = new LongSparseArray<>();
    private MediaPlayer audioPlayer;
    private long startShowingTime;
    private boolean isShown;
    /**
     * Display record opened in onResume and saved in onPause.
     */
    private PageDisplay trackPageDisplay;
    protected Calendar lastAccess;

    /**
     * Inflation constructors leave the page fields null until postConstruct supplies them.
     */
    public PageLayout(Context context) {
        super(context);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Template and slots must be set before constructSlots reads them; the page then registers
     * itself with its PageInfo.
     */
    public PageLayout(ScreenPage screenPage, PageInfo pi) {
        super(screenPage);
        this.screenPage = screenPage;
        pageInfo = pi;
        mTemplate = pi.getTemplate();
        mSlots = pi.getSlots();
        constructSlots();
        pageInfo.setPageLayout(this);
        lastAccess = Calendar.getInstance();
    }

    /**
     * Setup for a layout inflated from XML: the rlRoot child, if there is one, is stretched to the
     * full screen size.
     */
    public void postConstruct(ScreenPage screenPage, PageInfo pi) {
        this.screenPage = screenPage;
        pageInfo = pi;
        mTemplate = pi.getTemplate();
        mSlots = pi.getSlots();
        RelativeLayout templateRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        if (templateRoot != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) templateRoot.getLayoutParams();
            lp.width = Screen.SCREEN_WIDTH;
            lp.height = Screen.SCREEN_HEIGHT;
        }

        // Unlike constructSlots, this path adds the bottom ticker only for a main page or an ads
        // page.
        if (!scrollTextWidgetInserted && !mTemplate.is_sub_page && (pageInfo.getPage().main_page_status || pageInfo.getPage().ads_status)) {
            ScrollTextView stw = new ScrollTextView(screenPage);
            screenPage.setScrollTextView(stw);
            addView(stw);
            // The cast relies on the ticker having RelativeLayout params once it has been added.
            RelativeLayout.LayoutParams stwlp = (RelativeLayout.LayoutParams) stw.getLayoutParams();
            stwlp.width = Screen.SCREEN_WIDTH;
            stwlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            scrollTextWidgetInserted = true;
        }
        reIndexSlots();

        pageInfo.setPageLayout(this);
        this.lastAccess = Calendar.getInstance();
    }

    /**
     * Top-level pages use rlRoot, while a sub page uses its template id times 1000. For example,
     * template 7 gives 7000, so nested pages get distinct ids.
     */
    public int getRootId() {
        return (!(mTemplate.is_sub_page) ? R.id.rlRoot : (Integer.valueOf(mTemplate.id.toString()) * 1000));
    }

    public void constructSlots() {
        setId(getRootId());

        // The page takes the template's pixel size and is centred in its parent.
        rlRootLp = new RelativeLayout.LayoutParams(mTemplate.width, mTemplate.height);
        rlRootLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        setLayoutParams(rlRootLp);

        // i counts only visible slots, so it equals the holder's position: slots [A, hidden, B]
        // give A position 0 and B position 1. If several slots are back or home buttons, the last
        // one wins.
        int i = 0;
        for (Slot slot : mSlots) {
            if (slot.slot_display_type != Slot.DisplayType.HIDDEN_ENTITY) {
                SlotHolderLayout rlSlot = new SlotHolderLayout(screenPage, this, slot);
                if (slot.slot_display_type == Slot.DisplayType.BUTTON_BACK) {
                    mIdBack = i;
                }
                if (slot.slot_display_type == Slot.DisplayType.BUTTON_HOME) {
                    mIdHome = i;
                }

                // A scroll-text slot hosts the page's ticker inside its own holder and suppresses
                // the default bottom one.
                if (slot.slot_display_type == Slot.DisplayType.SCROLLTEXT) {
                    ScrollTextView stw = new ScrollTextView(screenPage, slot);
                    rlSlot.addView(stw);
                    screenPage.setScrollTextView(stw);
                    scrollTextWidgetInserted = true;
                }
                slotHolderList.add(rlSlot);
                slotHolderIndex.put(slot.id, i);
                addView(rlSlot);
                // Subclasses implementing PluginInterface get a hook for each holder as it is
                // added.
                if (this instanceof PluginInterface) {
                    PluginInterface pi = (PluginInterface) this;
                    pi.onSlotAdded(rlSlot, slot);
                }
                i++;
            }
        }

        if (!scrollTextWidgetInserted && !mTemplate.is_sub_page) {
            ScrollTextView stw = new ScrollTextView(getContext());
            screenPage.setScrollTextView(stw);
            addView(stw);
            RelativeLayout.LayoutParams stwlp = (RelativeLayout.LayoutParams) stw.getLayoutParams();
            stwlp.width = Screen.SCREEN_WIDTH;
            stwlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            scrollTextWidgetInserted = true;
        }

        // Without template back or home buttons, a top-level page gets the inflated navigation
        // bar. Its two holders are appended after the slot holders; for example, with 5 slot
        // holders, back is position 5 and home is 6.
        if (mIdBack == null && mIdHome == null && !(mTemplate.is_sub_page)) {
            int index = slotHolderList.size();

            LinearLayout llNav = (LinearLayout) LayoutInflater.from(screenPage).inflate(R.layout.menu_navigation_button, this, false);
            RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            rlLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            llNav.setLayoutParams(rlLp);

            mIdBack = index;
            final SlotHolderLayout rlBack = (SlotHolderLayout) llNav.findViewById(R.id.btnBack);
            slotHolderList.add(rlBack);

            mIdHome = index + 1;
            final SlotHolderLayout rlHome = (SlotHolderLayout) llNav.findViewById(R.id.btnHome);
            slotHolderList.add(rlHome);

            addView(llNav);

            FMT fmt = FMT.getFMT(getContext());
            // Custom button images are sized from a 150x80 base scaled by RESIZE_FACTOR; for
            // example, 0.5 gives 75x40.
            int btnWidth = (int) (150 * Screen.RESIZE_FACTOR);
            int btnHeight = (int) (80 * Screen.RESIZE_FACTOR);

            // Names of three characters or fewer are treated as unset. A custom image replaces the
            // holder's first child and is set as its background once the asynchronous load
            // completes.
            if (fmt.home_button.length() > 3) {
                File btnHomeFile = new File(Setting.SAVE_PATH, fmt.home_button);
                if (btnHomeFile.isFile()) {
                    rlHome.removeViewAt(0);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlHome.getLayoutParams();
                    lp.width = btnWidth;
                    lp.height = btnHeight;
                    ImageLoader.getInstance().loadImage("file://" + btnHomeFile.getAbsolutePath(), new ImageSize(btnWidth, btnHeight), Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Drawable d = new BitmapDrawable(getResources(), loadedImage);
                            rlHome.setBackground(d);
                        }
                    });
                }
            }

            // The back button gets the same handling.
            if (fmt.back_button.length() > 3) {
                File btnBackFile = new File(Setting.SAVE_PATH, fmt.back_button);
                if (btnBackFile.isFile()) {
                    rlBack.removeViewAt(0);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlBack.getLayoutParams();
                    lp.width = btnWidth;
                    lp.height = btnHeight;
                    ImageLoader.getInstance().loadImage("file://" + btnBackFile.getAbsolutePath(), new ImageSize(btnWidth, btnHeight), Setting.getDisplayImageOptions(), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Drawable d = new BitmapDrawable(getResources(), loadedImage);
                            rlBack.setBackground(d);
                        }
                    });
                }
            }
        }
    }

    public SlotHolderLayout getSlotHolderByPosition(int position) {
        return slotHolderList.get(position);
    }

    public SlotHolderLayout getSlotHolderById(Long slotId) {
        // slotId must be indexed: LongSparseArray.get returns null for an unknown key, and
        // unboxing that null throws NullPointerException.
        return slotHolderList.get(slotHolderIndex.get(slotId));
    }

    /**
     * Returns null when neither a template slot nor the navigation bar provided a home holder.
     */
    public RelativeLayout getLayoutHome() {
        if (mIdHome != null) {
            return getSlotHolderByPosition(mIdHome);
        } else {
            return null;
        }
    }

    public RelativeLayout getLayoutBack() {
        if (mIdBack != null) {
            return getSlotHolderByPosition(mIdBack);
        } else {
            return null;
        }
    }

    public boolean hasScrollText() {
        return scrollTextWidgetInserted;
    }

    public void renderPage() {
        // i starts at -1 so that the first visible slot maps to position 0. This matches the order
        // in which constructSlots or reIndexSlots added the holders.
        int i = -1;
        for (Slot slot : pageInfo.getSlots()) {
            if (slot.slot_display_type != Slot.DisplayType.HIDDEN_ENTITY) {
                i++;
                Log.i(LOG_TAG, "Building slot " + slot.slot_code);
                SlotHolderLayout rlSlotHolder = getSlotHolderByPosition(i);
                if (rlSlotHolder != null) {
                    // Each holder gets the contents stored under its slot id.
                    rlSlotHolder.renderContents(pageInfo.getContents().get(slot.id));
                } else {
                    Log.e(LOG_TAG, "Slot not found in layout. Slot:" + slot.slot_code);
                    Toast t = Toast.makeText(screenPage.getApplicationContext(), "New template slot not available. Please upgrade app.", Toast.LENGTH_LONG);
                    t.show();
                }
            }
        }

        // Page audio plays from a file in SAVE_PATH; if the file is missing, no player is made.
        if (pageInfo.getPage().audio_file != null) {
            final File audioFile = new File(Setting.SAVE_PATH, pageInfo.getPage().audio_file);
            if (audioFile.isFile()) {
                audioPlayer = new MediaPlayer();
                try {
                    audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            Log.i(LOG_TAG, "Start audio playback " + audioFile.getName());
                            mp.start();
                        }
                    });
                    audioPlayer.setDataSource("file://" + audioFile.getAbsolutePath());
                    // Preparation is asynchronous and playback starts in onPrepared. Exceptions in
                    // this block are only printed, and the page still renders.
                    audioPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Pausing also rewinds, so the next resume plays the track from the beginning.
                final Runnable pauseAudio = new Runnable() {
                    @Override
                    public void run() {
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                            audioPlayer.seekTo(0);
                            Log.i(LOG_TAG, "Stop audio playback " + audioFile.getName());
                        }
                    }
                };
                addOnPauseCallback(pauseAudio);

                // When the activity pauses, the player is stopped, released and cleared, so the
                // page callbacks that check for null then do nothing.
                getActivity().addOnPauseCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (audioPlayer != null) {
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.stop();
                            }
                            audioPlayer.release();
                            audioPlayer = null;
                        }
                    }
                });

                // The key is offset by 10000 from the page id so it sits apart from the slot ids
                // used by other resume callbacks. Registering the same key again replaces the
                // earlier callback. Pause callbacks are dropped after each pause, so the pause
                // callback is registered again for the next hide.
                addOnResumeCallback(10000L + pageInfo.getPage().id, new Runnable() {
                    @Override
                    public void run() {
                        if (audioPlayer != null && !audioPlayer.isPlaying()) {
                            audioPlayer.start();
                        }
                        addOnPauseCallback(pauseAudio);
                    }
                });

            }
        }
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /**
     * Only stores the animation; View.setAnimation is not called.
     */
    @Override
    public void setAnimation(Animation animate) {
        this.animate = animate;
    }

    public void resetSubPageIdle() {
        // TIMEOUT_TO_ADS is in seconds; for example, 30 becomes 30000 ms.
        resetSubPageIdle(Setting.TIMEOUT_TO_ADS * 1000L);
    }

    /**
     * Acts only when this page sits inside a SlotHolderLayout whose home page id is set and
     * differs from this page's id. That holder is then asked to reset its sub page within the
     * given time.
     */
    public void resetSubPageIdle(long miliseconds) {
        if (getParent() instanceof SlotHolderLayout) {
            Log.i("ResetSubPageIdle", "Reset to :" + miliseconds);
            SlotHolderLayout rlSlot = (SlotHolderLayout) getParent();
            if (null != rlSlot.getHomePageId() && (!rlSlot.getHomePageId().equals(pageInfo.getPage().id))) {
                rlSlot.holderWillResetSubPageWithin(miliseconds);
            }
        }
    }

    public void onResume() {
        // Callbacks run in ascending key order, because LongSparseArray keeps its keys sorted.
        int nsize = onResumeRunnables.size();
        for (int i = 0; i < nsize; i++) {
            Runnable r = onResumeRunnables.valueAt(i);
            r.run();
        }

        if (pageInfo != null) {
            // A fresh display record starts with each resume, stamped with the current ISO time,
            // and replaces any earlier one.
            trackPageDisplay = new PageDisplay(pageInfo.getPage().id.toString(), "0", "0", "0", DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume callbacks run on attach as well as on each setPageStatusShowing.
        onResume();
    }

    public void setPageStatusShowing() {
        isShown = true;
        // bringToFront lifts the page above its siblings before it is made visible.
        bringToFront();
        setVisibility(View.VISIBLE);
        onResume();
    }

    public void onPause() {
        isShown = false;
        setVisibility(View.GONE);

        // Each pause callback runs once and is then dropped. Callbacks that should survive must
        // register again, as the audio resume callback does.
        if (onHideRunnables != null && onHideRunnables.size() > 0) {
            for (Runnable r : onHideRunnables.values()) {
                r.run();
            }
            onHideRunnables.clear();
        }

        // Closes the record opened by the last onResume, stamping it with the end time.
        trackPageDisplay.save(DateUtil.getIsoFormatted(DateUtil.getTimeInMilis()));

        for (SlotHolderLayout sh : slotHolderList) {
            sh.onPagePaused();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Empty hook; this class loads nothing here.
     */
    public void loadData() {
        return;
    }

    public void setUpdateLastAccess() {
        lastAccess = Calendar.getInstance();
    }

    public void addOnPauseCallback(Runnable runnable) {
        onHideRunnables.put(String.valueOf(runnable.hashCode()), runnable);
    }

    public void addOnResumeCallback(long slotId, Runnable runnable) {
        onResumeRunnables.put(slotId, runnable);
    }

    public boolean getShowingStatus() {
        return isShown;
    }

    public ScreenPage getActivity() {
        return screenPage;
    }

    public void setPageStatusHidden() {
        isShown = false;
    }

    public void setStartShowingTime(long startShowingTime) {
        this.startShowingTime = startShowingTime;
    }

    /**
     * Used by postConstruct: finds each slot's holder already in the inflated layout by its layout
     * id and appends it to slotHolderList. Slots whose holder is not found get no position.
     */
    public void reIndexSlots() {
        int i = 0;
        for (Slot slot : pageInfo.getSlots()) {
            Log.i(LOG_TAG, "Indexing slot " + slot.slot_code);
            SlotHolderLayout rlSlotHolder = (SlotHolderLayout) findViewById(slot.getSlotLayoutId(screenPage.getApplicationContext()));
            // Hidden slots get no holder, as in constructSlots, so positions count visible slots
            // as renderPage does.
            if (rlSlotHolder != null && slot.slot_display_type != Slot.DisplayType.HIDDEN_ENTITY) {
                rlSlotHolder.postConstruct(screenPage, this, slot);
                slotHolderList.add(rlSlotHolder);
                slotHolderIndex.put(slot.id, i);
                i++;
            }
        }
    }

    /**
     * Every holder reloads its contents, including the navigation-bar holders.
     */
    public void refreshContents() {
        for (SlotHolderLayout rlSlotHolder : slotHolderList) {
            rlSlotHolder.reloadContents();
        }
    }

}
