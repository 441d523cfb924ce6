/*
 * Persisted text-style row holding size, colour, position, shadow and font values. textStyleValue
 * converts a style name into an Android Typeface style constant.
 */
package com.lorrirex.fmt.data.orm;

import android.graphics.Typeface;

import com.orm.dsl.Table;

@Table(name = "TEXT_STYLE")
public class TextStyle {
    public Long id;
    public String name;
    public Integer text_size;
    public Integer pos_x;
    public Integer pos_y;
    public Integer text_color;
    public Integer text_style;
    public Integer gravity;
    public Integer background_color;
    public String font_face;
    public Integer max_width;
    public Integer max_height;
    public Integer shadow_dx;
    public Integer shadow_dy;
    public Integer shadow_radius;
    public Integer shadow_color;
    public Integer updated;

    /**
     * Only the exact lower-case names normal, bold, italic and bold_italic are matched, so "Bold"
     * returns null. A null name throws NullPointerException.
     */
    public static Integer textStyleValue(String styleName){
        Integer style = null;
        if(styleName.equals("normal")){
            style = Typeface.NORMAL;
        }else if(styleName.equals("bold")){
            style = Typeface.BOLD;
        }else if(styleName.equals("italic")){
            style = Typeface.ITALIC;
        }else if(styleName.equals("bold_italic")){
            style = Typeface.BOLD_ITALIC;
        }
        return style;
    }
}
