/*
 * Stand-in for the JazzyViewPager library fork this project used: a support ViewPager with
 * named page transition effects, a switch for touch paging, a position-to-page map filled by the
 * adapter, extra touch listeners, and an auto-run that turns the slot's pages by the duration
 * tag each page view carries, wrapping back to the first page. Only the members the project calls
 * are here.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.SlotChangeListener;
import com.lorrirex.fmt.activity.SlotPagerAdapter;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class JazzyViewPager extends ViewPager {

    private static final String LOG_TAG = "JazzyViewPager";

    /** Seconds a page stays when its view carries no duration tag (as the adapter's images). */
    private static final int DEFAULT_DURATION = 10;

    public enum TransitionEffect {
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
    }

    /** The slot shown, named in the log. */
    private Slot slot;
    private boolean pagingEnabled = true;
    private HashMap<Integer, Object> objs = new LinkedHashMap<Integer, Object>();
    private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();
    private SlotChangeListener autoRunListener;
    private CountDownTimer timer;
    private boolean paused;
    private boolean startPending;

    public JazzyViewPager(Context context, Slot slot) {
        super(context);
        this.slot = slot;
        // Runs after the caller's page change listener, so a video page has already taken over
        // the timer when this decides about the next turn.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (autoRunListener != null && !paused) {
                    scheduleNext(position);
                }
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        setPageTransformer(true, effect == TransitionEffect.Standard ? null : new EffectTransformer(effect));
    }

    /**
     * With paging disabled the pager ignores touches; pages still turn from code.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public void setObjectForPosition(Object obj, int position) {
        objs.put(Integer.valueOf(position), obj);
    }

    public void delObjectForPosition(int position) {
        objs.remove(Integer.valueOf(position));
    }

    /**
     * Returns the child view holding the object stored for position, or null if that page is not
     * built.
     */
    public View findViewFromObject(int position) {
        Object o = objs.get(Integer.valueOf(position));
        if (o == null || getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (getAdapter().isViewFromObject(v, o)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Listeners see every touch on the pager before its pages do; one returning true eats it.
     */
    public void addOnTouchListener(OnTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (OnTouchListener l : touchListeners) {
            if (l.onTouch(this, ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Starts turning pages by themselves. Once the pages are laid out the listener is told about
     * the current page (so a first video page starts) and the first turn is scheduled.
     */
    public void setAutoRun(SlotChangeListener listener) {
        this.autoRunListener = listener;
        startWhenLaidOut();
    }

    /**
     * The current page's view is only built by the pager's layout, so the start waits for it.
     */
    private void startWhenLaidOut() {
        startPending = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (startPending) {
            startPending = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (autoRunListener != null && !paused) {
                        autoRunListener.onPageSelected(getCurrentItem());
                        scheduleNext(getCurrentItem());
                    }
                }
            });
        }
    }

    /**
     * The countdown to the next page turn, or null before any was scheduled.
     */
    public CountDownTimer getTimer() {
        return timer;
    }

    /**
     * Turns to the next page after the given seconds, replacing any pending turn. Zero turns at
     * once.
     */
    public void setAutoScroll(int seconds) {
        cancelTimer();
        timer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                nextPage();
            }
        };
        timer.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Schedules the turn away from position by its view's duration tag. A played video page has
     * no duration tag: its player turns the page when the video ends.
     */
    private void scheduleNext(int position) {
        View view = findViewFromObject(position);
        Object duration = view == null ? null : view.getTag(R.string.tag_content_duration);
        if (duration == null && view != null && view.getTag(R.string.tag_content_type) == Content.ContentType.VIDEO) {
            cancelTimer();
            return;
        }
        setAutoScroll(duration == null ? DEFAULT_DURATION : ((Number) duration).intValue());
    }

    /**
     * Goes one page on. After the last page the slot's contents are queried again, staged
     * changes are applied and the pager wraps to the first page.
     */
    private void nextPage() {
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }
        int next = getCurrentItem() + 1;
        Log.i(LOG_TAG, "Auto-run turn after page " + getCurrentItem() + " of slot " + slot.slot_code);
        if (next < getAdapter().getCount()) {
            setCurrentItem(next, true);
            return;
        }
        final SlotPagerAdapter adapter = (SlotPagerAdapter) getAdapter();
        adapter.reQuery(new Runnable() {
            @Override
            public void run() {
                adapter.reloadContentIfRequired();
                setCurrentItem(0, true);
            }
        });
    }

    /**
     * Activity pause: stops the page timer and the slot's video.
     */
    public static class PagerOnActivityPauseCallback implements Runnable {
        private JazzyViewPager pager;

        public PagerOnActivityPauseCallback(JazzyViewPager pager) {
            this.pager = pager;
        }

        public void run() {
            Log.i(LOG_TAG, "Activity pause, stopping pager");
            pager.cancelTimer();
            ((SlotPagerAdapter) pager.getAdapter()).stopVideo();
        }
    }

    /**
     * Activity pause: ends auto-run for good and lets the adapter drop its contents.
     */
    public static class PagerDestroyCallback implements Runnable {
        private JazzyViewPager pager;

        public PagerDestroyCallback(JazzyViewPager pager) {
            this.pager = pager;
        }

        public void run() {
            Log.i(LOG_TAG, "Destroying pager");
            pager.cancelTimer();
            pager.autoRunListener = null;
            ((SlotPagerAdapter) pager.getAdapter()).destroy();
        }
    }

    /**
     * Page hidden: holds the auto-run and stops the slot's video until the page resumes.
     */
    public static class PagerPauseCallback implements Runnable {
        private JazzyViewPager pager;
        private Slot slot;

        public PagerPauseCallback(JazzyViewPager pager, Slot slot) {
            this.pager = pager;
            this.slot = slot;
        }

        public void run() {
            Log.i(LOG_TAG, "Page pause, holding pager of slot " + slot.slot_code);
            pager.paused = true;
            pager.cancelTimer();
            ((SlotPagerAdapter) pager.getAdapter()).stopVideo();
        }
    }

    /**
     * Page shown again after a pause: an auto scrolling slot restarts from its current page.
     */
    public static class PagerResumeCallback implements Runnable {
        private JazzyViewPager pager;
        private Slot slot;

        public PagerResumeCallback(JazzyViewPager pager, Slot slot) {
            this.pager = pager;
            this.slot = slot;
        }

        public void run() {
            if (pager.paused) {
                Log.i(LOG_TAG, "Page resume, restarting pager of slot " + slot.slot_code);
                pager.paused = false;
                if (slot.auto_scroll && pager.autoRunListener != null) {
                    pager.startWhenLaidOut();
                }
            }
        }
    }

    /**
     * One page transformer for all effects; position is -1..1 for the two pages on screen.
     */
    private static class EffectTransformer implements PageTransformer {
        private final TransitionEffect effect;

        EffectTransformer(TransitionEffect effect) {
            this.effect = effect;
        }

        @Override
        public void transformPage(View v, float p) {
            float w = v.getWidth();
            float h = v.getHeight();
            float a = Math.abs(p);
            v.setAlpha(1f);
            v.setVisibility(View.VISIBLE);
            v.setTranslationX(0f);
            v.setRotation(0f);
            v.setRotationX(0f);
            v.setRotationY(0f);
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setPivotX(w / 2);
            v.setPivotY(h / 2);
            if (a >= 1f) {
                return;
            }
            switch (effect) {
                case Tablet:
                    v.setRotationY(-30f * p);
                    break;
                case CubeOut:
                    v.setPivotX(p < 0 ? w : 0);
                    v.setRotationY(90f * p);
                    break;
                case CubeIn:
                    v.setPivotX(p < 0 ? w : 0);
                    v.setRotationY(-90f * p);
                    break;
                case FlipHorizontal:
                    v.setTranslationX(-p * w);
                    v.setRotationY(180f * p);
                    v.setVisibility(a > 0.5f ? View.INVISIBLE : View.VISIBLE);
                    break;
                case FlipVertical:
                    v.setTranslationX(-p * w);
                    v.setRotationX(180f * p);
                    v.setVisibility(a > 0.5f ? View.INVISIBLE : View.VISIBLE);
                    break;
                case Stack:
                    // The next page waits in place under the one sliding away.
                    if (p > 0) {
                        v.setTranslationX(-p * w);
                    }
                    break;
                case ZoomIn:
                    v.setScaleX(1f - a / 2);
                    v.setScaleY(1f - a / 2);
                    break;
                case ZoomOut:
                    v.setScaleX(1f + a / 2);
                    v.setScaleY(1f + a / 2);
                    v.setAlpha(1f - a);
                    break;
                case RotateUp:
                    v.setPivotY(0);
                    v.setRotation(-15f * p);
                    break;
                case RotateDown:
                    v.setPivotY(h);
                    v.setRotation(15f * p);
                    break;
                case Accordion:
                    v.setTranslationX(-p * w);
                    v.setPivotX(p < 0 ? 0 : w);
                    v.setScaleX(1f - a);
                    break;
                default:
                    break;
            }
        }
    }
}
