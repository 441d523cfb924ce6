package com.lorrirex.fmt.plugin.scrollingtext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Font;
import com.lorrirex.fmt.util.Screen;

/**
 * Single line ticker that moves its text from right to left at a steady speed and starts over when
 * the text has left the view. Callers pad the text with leading spaces, so it enters from the
 * right: the scroll always starts at offset 0 and ends once the whole text has passed the left
 * edge.
 */
public class ScrollTextView extends TextView {

    /**
     * Scrolling speed in pixels per second, scaled with the screen like the ticker text size.
     */
    private static final float SPEED_PX_PER_SECOND = 150f;

    /**
     * TextView moves this scroller each frame through computeScroll, which sets scrollX.
     */
    private Scroller mScroller;
    /**
     * While true, computeScroll starts no new pass; only startScroll clears it.
     */
    private boolean mPaused = true;

    /**
     * Default ticker: yellow text on a translucent black bar, sized by Screen.TICKER_SIZE. It starts
     * hidden; DisplayScrollTextTask shows it once there is text.
     */
    public ScrollTextView(Context context) {
        super(context);
        init();
        // 6 dp in pixels, e.g. 9 px at a density of 1.5.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
        setBackgroundColor(Color.parseColor("#90000000"));
        setTextColor(Color.parseColor("#FFFF00"));
        // TICKER_SIZE is taken as pixels, not sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.TICKER_SIZE);
        setPadding(padding, padding, padding, padding);
        // GONE, so the ticker takes no space until it is shown.
        setVisibility(GONE);
    }

    /**
     * Ticker for a SCROLLTEXT slot: fills the slot and takes the slot's text style when it has one.
     */
    public ScrollTextView(Context context, Slot slot) {
        super(context);
        init();

        // RelativeLayout params, so they apply only when the parent is a RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height));

        if (slot.style != null) {
            if (slot.style.background_color != null) {
                setBackgroundColor(slot.style.background_color);
            }
            // A font file that cannot be loaded falls back to the text style alone.
            if (slot.style.font_face != null && Font.getFromFile(slot.style.font_face) != null) {
                if (slot.style.text_style != null) {
                    setTypeface(Font.getFromFile(slot.style.font_face), slot.style.text_style.intValue());
                } else {
                    setTypeface(Font.getFromFile(slot.style.font_face));
                }
            } else if (slot.style.text_style != null) {
                setTypeface(null, slot.style.text_style.intValue());
            }
            if (slot.style.text_color != null) {
                setTextColor(slot.style.text_color.intValue());
            }
            if (slot.style.text_size != null) {
                // setTextSize(int) is in sp, unlike the pixel default: a text_size of 20 at a
                // scaled density of 2 gives 40 px.
                setTextSize(slot.style.text_size.intValue());
            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.TICKER_SIZE);
            }
            // The shadow is set only when all four values are present.
            if (slot.style.shadow_color != null && slot.style.shadow_radius != null && slot.style.shadow_dx != null && slot.style.shadow_dy != null) {
                setShadowLayer(slot.style.shadow_radius.intValue(), slot.style.shadow_dx.intValue(), slot.style.shadow_dy.intValue(), slot.style.shadow_color);
            }
        } else {
            // Without a style, no background is set, and unlike the plain constructor the ticker
            // stays visible.
            setTextColor(Color.parseColor("#FFFF00"));
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.TICKER_SIZE);
        }
    }

    /**
     * Used when inflated from a layout (plugin_news).
     */
    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A single line keeps measureText of the whole text equal to the distance to scroll.
        setSingleLine(true);
        setHorizontallyScrolling(true);
        // The style's gravity is not used: a centred line would shift the scroll offsets.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mScroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(mScroller);
    }

    /**
     * Starts the text from offset 0 and scrolls it until it has left the view, then again. Empty
     * text is not scrolled.
     */
    public void startScroll() {
        // At scrollX equal to the text width, the end of the text has reached the left edge, so
        // the whole text has passed out of view.
        int distance = getScrollingLen();
        // Aborted first, so the old pass cannot finish and trigger a second restart.
        mScroller.abortAnimation();
        if (distance <= 0) {
            mPaused = true;
            // Back to offset 0, so no offset left over from a paused pass remains.
            scrollTo(0, 0);
            return;
        }
        // For example 3000 px of text at a factor of 1.0 takes 20 s.
        int duration = Math.round(distance * 1000f / (SPEED_PX_PER_SECOND * Screen.RESIZE_FACTOR));
        mPaused = false;
        mScroller.startScroll(0, 0, distance, 0, duration);
        // Triggers a redraw, so computeScroll runs and the pass begins to move.
        invalidate();
    }

    /**
     * Stops the text where it is. Only startScroll moves it again, from the beginning.
     */
    public void pauseScroll() {
        if (mPaused) {
            return;
        }
        mPaused = true;
        // Read before abortAnimation, which moves the current X to the final X; reading it
        // afterwards would jump the text to the end.
        int x = mScroller.getCurrX();
        mScroller.abortAnimation();
        scrollTo(x, 0);
    }

    /**
     * Width of the current text in pixels at the current text size.
     */
    public int getScrollingLen() {
        // Depends on the current text, size and typeface, so call it after these are set.
        return Math.round(getPaint().measureText(getText().toString()));
    }

    @Override
    public void computeScroll() {
        // super applies the scroller's offset; a pass counts as finished only after its last
        // offset has been applied.
        super.computeScroll();
        // A finished pass starts the next one while the ticker is running.
        if (!mPaused && mScroller.isFinished()) {
            startScroll();
        }
    }
}
