/*
 * Persisted page row that also carries a PageInfo object, which is not stored in the table.
 * setInfo attaches the PageInfo and getPageInfo returns it. Content.isClickAble reads plugin_id
 * from this page.
 */
package com.lorrirex.fmt.data.orm;

import com.lorrirex.fmt.data.PageInfo;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name = "PAGE")
public class Page {
    public Long id;
    public String page_title;
    public Long page_template_id;
    public Long plugin_id;
    public boolean main_page_status;
    public boolean ads_status;
    public String audio_file;
    public Integer total_col;
    public Integer total_row;
    public Integer updated;
    public Long fmt_id;

    @Override
    public String toString(){
        return String.format("Page = id:%s, template:%s, title:%s, is main:%s, is ads:%s",id, page_template_id, page_title, main_page_status, ads_status);
    }

    /**
     * Excluded from the table, so it is null after loading until setInfo is called.
     */
    @Ignore
    private PageInfo pageInfo;

    public void setInfo(PageInfo info){
        pageInfo = info;
    }
    public PageInfo getPageInfo(){
        return pageInfo;
    }
}
