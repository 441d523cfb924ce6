/*
 * Row of the STAT_CONTENT table recording how long a content item was shown in a page slot. The
 * constructor records the start time, and save stamps the end time and writes the row on a new
 * thread.
 */
package com.lorrirex.fmt.data.orm.stat;

import com.lorrirex.fmt.util.DateUtil;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name="STAT_CONTENT")
public class ContentDisplay {
    public Long id;
    public String page_id;
    public String slot_id;
    public String content_id;
    public String time_start;
    public String time_end;
    public String batch;


    public ContentDisplay(){}

    public ContentDisplay(String page_id, String slot_id, String content_id, String time_start) {
        this.page_id = page_id;
        this.slot_id = slot_id;
        this.content_id = content_id;
        this.time_start = time_start;
    }

    public void save(String time_end) {
        // The end time is the current time as formatted by DateUtil. It is taken when save is
        // called, not when the background write runs.
        this.time_end = DateUtil.getIsoFormatted(DateUtil.getTimeInMilis());

        Thread t = new Thread(new Runnable() {
            public void run()
            {
                SugarRecord.save(ContentDisplay.this);
            }
        });

        t.start();
    }
}
