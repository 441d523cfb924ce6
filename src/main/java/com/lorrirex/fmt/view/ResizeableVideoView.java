/*
 * A VideoView whose measured size follows a display mode: keep the video's aspect ratio, fill the
 * given space, widen to the full width, or use a fixed size. setVideoSize switches to the fixed
 * mode and triggers a new layout pass. An attached MediaPlayer allows pausing with a rewind and
 * restarting.
 */
package com.lorrirex.fmt.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class ResizeableVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;
    private DisplayMode screenMode;
    private int forceWidth;
    private int forceHeight;
    private MediaPlayer mp;

    public ResizeableVideoView(Context context) {
        super(context);
    }

    public ResizeableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * stopVideo and restartVideo do nothing until a player is set here.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mp = mediaPlayer;
    }

    public void stopVideo() {
        if (mp != null) {
            mp.pause();
            mp.seekTo(0);
        }
    }

    public void restartVideo() {
        if (mp != null) {
            mp.start();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST specs and the video size
        // otherwise. With no mode set, no branch applies and these defaults are used.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (screenMode == DisplayMode.ORIGINAL) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Shrinks whichever side is too large for the video's ratio: a 1920x1080 video in
                // a 1000x1000 box gives height 1080*1000/1920 = 562.
                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }
        } else if (screenMode == DisplayMode.FULL_SCREEN) {
            //Do nothing, use default setting
        } else if (screenMode == DisplayMode.ZOOM) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // A video narrower than the box is scaled to the full width. For example, 640x480
                // in a 1280-wide box gives height 960, which may exceed the box.
                if (mVideoWidth < width) {
                    height = mVideoHeight * width / mVideoWidth;
                }
            }
        } else if (screenMode == DisplayMode.CUSTOM) {
            width = forceWidth;
            height = forceHeight;
        }
        Log.d("ResizableVideoView","video w:" + width + " height:" + height);
        setMeasuredDimension(width, height);
    }

    public void setVideoSize(int width, int height) {
        if (width == 1080 && height != 1920) {
            width = 1079; // a 1080 width is reduced by one pixel unless the height is 1920
        }

        mVideoWidth = width;
        mVideoHeight = height;

        screenMode = DisplayMode.CUSTOM;
        forceWidth = width;
        forceHeight = height;
        // setFixedSize sets the surface buffer size, and requestLayout reruns onMeasure with the
        // forced size.
        getHolder().setFixedSize(width, height);
        this.requestLayout();
        invalidate();
    }

    public enum DisplayMode {
        ORIGINAL,
        FULL_SCREEN,
        ZOOM,
        CUSTOM
    }

}
