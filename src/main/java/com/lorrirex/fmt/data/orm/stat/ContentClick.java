/*
 * Row of the STAT_CLICK table recording one click on a page, slot and content, with its time and
 * position. The constructor records where and when the click happened. save then adds the click
 * type and id and writes the row.
 */
package com.lorrirex.fmt.data.orm.stat;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name="STAT_CLICK")
public class ContentClick {
    public Long id;
    public String clicked_page_id;
    public String clicked_slot_id;
    public String clicked_content_id;
    public String click_type;
    public String click_id;
    public String batch;
    public String time;
    public String pos_x;
    public String pos_y;


    public ContentClick(){}

    public ContentClick(String clicked_page_id, String clicked_slot_id, String clicked_content_id, String time, String pos_x, String pos_y) {
        this.clicked_page_id = clicked_page_id;
        this.clicked_slot_id = clicked_slot_id;
        this.clicked_content_id = clicked_content_id;
        this.time = time;
        this.pos_x = pos_x;
        this.pos_y = pos_y;
    }

    public void save(String click_type, String click_id) {
        this.click_type = click_type;
        this.click_id = click_id;

        // The write runs on a new thread, so save returns before it finishes. Fields changed after
        // the call may or may not reach the stored row.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                SugarRecord.save(ContentClick.this);
            }
        });

        t.start();
    }
}
