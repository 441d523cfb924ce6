/*
 * Builds a ticker text view for a RelativeLayout parent: full width, vertically centred, yellow
 * text on a translucent black band, and hidden until shown.
 */
package com.lorrirex.fmt.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.util.Screen;

public class ScrollTextWidget extends ScrollTextView {

    public ScrollTextWidget(Context context) {
        super(context);

        // Converts 6 dp to pixels for this display's density, so 2.0 density gives 12 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL, 1);

        setId(R.id.tvTicker);
        // Alpha 0x90 is about 56% opaque.
        setBackgroundColor(Color.parseColor("#90000000"));
        setTextColor(Color.parseColor("#FFFF00"));
        setVisibility(GONE);
        // Raw pixel unit, so Screen.TICKER_SIZE escapes font scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.TICKER_SIZE);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(params);
    }
}
