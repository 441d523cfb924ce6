/*
 * Row of the STAT_PAGE table for one page view and the page, slot and content it was reached from.
 * The constructor records the start time, and save stores the given end time and writes the row.
 */
package com.lorrirex.fmt.data.orm.stat;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name="STAT_PAGE")
public class PageDisplay {
    public Long id;
    public String page_id;
    public String from_page_id;
    public String from_slot_id;
    public String from_content_id;
    public String time_start;
    public String time_end;
    public String batch;

    public PageDisplay(){}

    public PageDisplay(String page_id, String from_page_id, String from_slot_id, String from_content_id, String time_start) {
        this.page_id = page_id;
        this.from_page_id = from_page_id;
        this.from_slot_id = from_slot_id;
        this.from_content_id = from_content_id;
        this.time_start = time_start;
    }

    public void save(String time_end) {
        this.time_end = time_end;

        // The write runs on a separate thread, so it may still be pending when save returns.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                SugarRecord.save(PageDisplay.this);
            }
        });

        t.start();
    }
}
