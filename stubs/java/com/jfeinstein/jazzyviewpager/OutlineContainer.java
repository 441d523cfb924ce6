/*
 * Stand-in for the JazzyViewPager library's OutlineContainer: the frame a page view can be
 * wrapped in, holding the page as its first child. This stand-in draws no outline.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }
}
