/*
 * A TextView styled and positioned from a Slot's optional style values, then filled with HTML text
 * in the screen's current language. Each style value is applied only when it is present; with no
 * style at all, a fixed fallback colour, size and centring are used.
 */
package com.lorrirex.fmt.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Font;

public class DynamicTextView extends TextView {

    public DynamicTextView(Context context, Slot slot) {
        super(context);

        if (slot.style != null) {

            if (slot.style.background_color != null) {
                this.setBackgroundColor(slot.style.background_color);
            }

            // A custom font is used only when its file resolves. Otherwise a set text_style is
            // applied to the default typeface, since setTypeface(null, style) picks the default
            // family.
            if (slot.style.font_face != null && Font.getFromFile(slot.style.font_face) != null) {
                if (slot.style.text_style != null) {
                    this.setTypeface(Font.getFromFile(slot.style.font_face), slot.style.text_style.intValue());
                } else {
                    this.setTypeface(Font.getFromFile(slot.style.font_face));
                }
            } else if (slot.style.text_style != null) {
                this.setTypeface(null, slot.style.text_style.intValue());
            }

            if (slot.style.text_color != null) {
                this.setTextColor(slot.style.text_color.intValue());
            }

            if (slot.style.text_size != null) {
                // TextView.setTextSize(float) treats the value as scaled pixels (sp).
                this.setTextSize(slot.style.text_size.intValue());
            }

            if (slot.style.shadow_color != null && slot.style.shadow_radius != null && slot.style.shadow_dx != null && slot.style.shadow_dy != null) {
                this.setShadowLayer(slot.style.shadow_radius.intValue(), slot.style.shadow_dx.intValue(), slot.style.shadow_dy.intValue(), slot.style.shadow_color);
            }

            if (slot.style.gravity != null) {
                this.setGravity(slot.style.gravity);
            }

            // The slot size is the starting size. max_width and max_height replace it outright
            // rather than capping it, and pos_x and pos_y become left and top margins inside the
            // parent RelativeLayout.
            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(slot.slot_width.intValue(), slot.slot_height.intValue());
            if (null != slot.style.max_width) {
                tvLp.width = slot.style.max_width;
            }

            if (null != slot.style.max_height) {
                tvLp.height = slot.style.max_height;
            }

            if (slot.style.pos_x != null) {
                tvLp.leftMargin = slot.style.pos_x;
            }
            if (slot.style.pos_y != null) {
                tvLp.topMargin = slot.style.pos_y;
            }

            this.setLayoutParams(tvLp);
        } else {
            this.setTextColor(Color.rgb(159, 182, 205));
            this.setTextSize(11f);
            this.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        }
    }

    @SuppressWarnings("deprecation")
    public void setContent(ScreenPage ac, Content content) {
        // Chinese and Thai text replace the current text only when present, so a missing
        // translation leaves whatever text was shown before. Any other language uses content_text.
        switch (ac.getLaguage()) {
            case ScreenPage.LANG_CHN:
                if (null != content.content_text_chn) {
                    // Html.fromHtml turns the stored markup into styled text; the single-argument
                    // form is deprecated, hence the suppressed warning.
                    this.setText(Html.fromHtml(content.content_text_chn));
                }
                break;
            case ScreenPage.LANG_THA:
                if (null != content.content_text_tha) {
                    this.setText(Html.fromHtml(content.content_text_tha));
                }
                break;
            default:
                this.setText(Html.fromHtml(content.content_text));
                break;
        }
    }
}
