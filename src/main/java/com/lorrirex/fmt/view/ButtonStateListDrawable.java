/*
 * Builds a button background whose image changes with its pressed or checked state, loading one
 * bitmap per file path.
 */
package com.lorrirex.fmt.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ButtonStateListDrawable extends StateListDrawable {
    private static String LOG = "ButtonStateListDrawable";
    /**
     * Default state for each path position: pressed, checked, then 0 for the default image. A
     * StateListDrawable uses the first entry that matches, so the empty default set must come
     * last.
     */
    private int[] states =  {android.R.attr.state_pressed, android.R.attr.state_checked, 0};

    public ButtonStateListDrawable(Resources resource, String[] filePaths, ImageSize size, DisplayImageOptions uilOptions) {
        Log.i(LOG, "Adding drawable state ");
        // Path i pairs with states[i], so filePaths may hold at most as many entries as states.
        // Each bitmap is loaded synchronously on the calling thread.
        for (int i = 0; i < filePaths.length; i++) {
            Log.i(LOG, "Added " + filePaths[i]);
            Bitmap bm = ImageLoader.getInstance().loadImageSync(filePaths[i], size, uilOptions);
            Drawable d = new BitmapDrawable(resource, bm);

            if (states[i] != 0) {
                addState(new int[]{states[i]}, d);
            } else {
                addState(new int[]{}, d);
            }
        }
    }

    public ButtonStateListDrawable(Resources resource, String[] filePaths, ImageSize size, DisplayImageOptions uilOptions, int[] states) {
        this.states = states;
    }

}
