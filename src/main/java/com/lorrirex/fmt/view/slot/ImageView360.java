package com.lorrirex.fmt.view.slot;

import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

/**
 * 360 degree view of an object: the slot's contents are the frames, in priority order, and a
 * finger dragging sideways turns through them. Dragging left shows the next frame, dragging right
 * the previous one, wrapping round at either end. A tap passes the click to the frame's content.
 */
public class ImageView360 extends ImageView {

    private static final String LOG_TAG = "ImageView360";
    /**
     * A tap is a touch that moves less than this many pixels, as in ContentOnTouchListener.
     */
    private static final int CLICK_SLOP = 100;

    /**
     * valueAt walks the array in ascending key order, which is the frame order.
     */
    private final LongSparseArray<Content> contents;
    private final ScreenPage screenPage;
    private final DisplayImageOptions options;
    private int currentFrame = 0;

    private float downX;
    private float downY;
    private float lastStepX;
    private boolean dragged;

    public ImageView360(LongSparseArray<Content> contents, Slot slot, ScreenPage screenPage) {
        super(screenPage);
        this.contents = contents;
        this.screenPage = screenPage;
        setScaleType(ScaleType.FIT_XY);

        // Frames stay in the loader's memory cache, so turning back and forth reads no file again.
        // The old frame is kept on screen until the next one is ready.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true).build();
        // At least one content is needed: getFrameStep divides by the frame count.
        showFrame(0);
    }

    /**
     * Pixels of horizontal drag per frame: one drag across the whole view turns through every
     * frame once.
     */
    private int getFrameStep() {
        // Before layout the width is 0, and a view narrower than the frame count gives 0 too; the
        // floor of 1 keeps the division in onTouchEvent defined. E.g. width 720 and 36 frames give
        // 20 px per frame.
        return Math.max(1, getWidth() / contents.size());
    }

    private void showFrame(int frame) {
        currentFrame = frame;
        Content content = contents.valueAt(frame);
        // A missing file only logs; currentFrame still moves and the previous image stays on
        // screen.
        if (content.content_file != null && new File(Setting.SAVE_PATH, content.content_file).isFile()) {
            ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + content.content_file, this, options);
        } else {
            Log.e(LOG_TAG, "Image file not found " + content.content_file);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Steps are counted from lastStepX, not downX, so movement short of a whole step
                // carries over.
                lastStepX = downX;
                dragged = false;
                // Keeps a surrounding pager or list from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true on down is what makes the view receive the later move and up
                // events.
                return true;

            case MotionEvent.ACTION_MOVE:
                int step = getFrameStep();
                float dx = event.getX() - lastStepX;
                // The cast truncates toward zero. E.g. step 20 and dx -45 give -2 steps; lastStepX
                // then moves 40 px left, leaving 5 px for the next move.
                int steps = (int) (dx / step);
                if (steps != 0) {
                    dragged = true;
                    lastStepX += steps * step;
                    // Finger to the left (negative dx) moves forward through the frames.
                    int n = contents.size();
                    // Java's % keeps the sign of the dividend, so n is added before the second %.
                    // E.g. frame 1 of 36 and 3 steps: (-2 % 36 + 36) % 36 = 34.
                    showFrame((((currentFrame - steps) % n) + n) % n);
                }
                return true;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A drag that turned at least one frame never clicks, even when it ends near where
                // it began.
                if (!dragged && Math.abs(downX - event.getX()) < CLICK_SLOP && Math.abs(downY - event.getY()) < CLICK_SLOP) {
                    Content content = contents.valueAt(currentFrame);
                    if (content.isClickAble()) {
                        content.onClick(screenPage, event);
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases the parent and never clicks.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
