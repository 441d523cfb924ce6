/*
 * Persisted slot row describing a screen area: its size, position, display mode and grid layout.
 * It also holds a TextStyle and a video flag that are not stored in the table. Layout ids come
 * from two sources. One is a resource lookup by the name "slot_" plus slot_code. The other is a
 * numeric id built from the slot id.
 */
package com.lorrirex.fmt.data.orm;

import android.content.Context;

import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name = "SLOT")
public class Slot {
    public Long id;
    public String slot_code;
    public Integer slot_width;
    public Integer slot_height;
    public String orientation;
    public Integer slot_x;
    public Integer slot_y;
    public DisplayType slot_display_type;
    /**
     * The column is named GROUP_ because GROUP is an SQL keyword.
     */
    @Column(name = "GROUP_")
    public String group;
    public Integer grid_column;
    public Integer grid_row;
    public Integer frame_width;
    public Integer frame_height;
    public Integer grid_horizontal_spacing;
    public Integer grid_vertical_spacing;
    public Long style_id;
    public String pager_transition;
    public boolean multiple_status;
    public boolean auto_scroll;
    public Integer ordering;
    public Long page_template_id;
    public String updated;

    @Ignore
    public TextStyle style;
    /**
     * Starts true for every instance and can only be switched off, because no method sets it back
     * to true.
     */
    @Ignore
    private boolean videoAllowed = true;

    public boolean canPlayVideo(){
        return videoAllowed;
    }
    public void setCanNotPlayVideo(){
        videoAllowed =false;
    }

    @Override
    public String toString(){
        return String.format("Slot = id:%s, code:%s, width:%s, height:%s",id, slot_code, slot_width, slot_height);
    }


    public static enum DisplayType {
        SINGLE,PAGER,LIST,LISTVIEWHORIZONTAL,GRIDVIEW, SCROLLTEXT,
        BUTTON_BACK,BUTTON_HOME,PLUGIN_PAGE, VIEW360, HIDDEN_ENTITY
    }


    /**
     * Resources.getIdentifier returns 0 when no id resource has that name.
     */
    public static int getStringIdentifier(Context pContext, String pString) {
        return pContext.getResources().getIdentifier(pString, "id",
                pContext.getPackageName());

    }

    /**
     * For slot_code "A1" this looks up the id resource "slot_A1", or returns 0 if none exists.
     */
    public int getSlotLayoutId(Context c){
        return Slot.getStringIdentifier(c,"slot_"+slot_code);
    }
    public int getSlotLayoutId(){
        return Slot.getSlotLayoutId(id);
    }

    /**
     * Multiplies the id by 10000, so id 3 gives 30000. The id must fit in an int, and the product
     * wraps for ids above 214748.
     */
    public static int getSlotLayoutId(Long id){
        return Integer.valueOf(id.toString())*10000;
    }

}
