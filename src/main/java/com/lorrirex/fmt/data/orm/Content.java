/*
 * Content is a persisted row for one item shown in a slot. contentTypeValue turns raw type labels
 * into ContentType. getDisplayDuration picks how long the item stays on screen: it reads the media
 * file's metadata for video and otherwise uses the stored seconds. A touch is passed straight to
 * ScreenPage.onClickContent. isClickAble reads the transient Page, so setPage must run before it.
 */
package com.lorrirex.fmt.data.orm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.MotionEvent;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.activity.SlotRecyclerViewAdapter;
import com.lorrirex.fmt.util.EqualsUtil;
import com.lorrirex.fmt.util.Setting;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.io.File;
import java.io.IOException;

@Table(name = "CONTENT")
public class Content {
    private static final String LOG_TAG = "Content";
    public static final String LOG_TAG_ONTOUCH = "OnTouch";

    public enum ContentType {
        IMAGE, VIDEO, WEB, TEXT, PLUGIN_PAGE, MP3, GIF, PDF, RSS;
    }

    /**
     * Holds the raw source labels, including aliases such as IMG, MOV and MP4, which
     * contentTypeValue folds into fewer ContentType values.
     */
    public enum ContentTypeOriginal {
        IMAGE, IMG, VIDEO, MOV, MP4, GIF, PDF, WEB, TEXT, TXT, PLUGIN_PAGE, MP3, RSS
    }

    public Long id;
    public Long slot_id;
    public Long plugin_id;
    public String content_title;
    public String content_file;
    public ContentType content_type;
    public ContentTypeOriginal content_type_original;
    public String content_text;
    public String content_text_chn;
    public String content_text_tha;
    public Long page_id;
    public Long fmt_id;
    public String background_color;
    public Integer duration;
    public Integer priority;
    public String ref_type;
    public String ref_type_id;
    public Integer ontouch_action_id;
    public Long ontouch_open_page_id; // page_id
    public Long ontouch_open_plugin_type_id;
    public String ontouch_plugin_data;
    public Long ontouch_load_slot_id;
    public Long ontouch_load_plugin_id;
    public Long ontouch_load_content_id;
    public Long plugin_entity_type;
    public Long plugin_entity_id;
    /**
     * Not stored in the table; stays null until setPage is called.
     */
    @Ignore
    private Page page;

    /**
     * Action codes compared with ontouch_action_id; isClickAble treats 0 as no touch action.
     */
    public static final int ONTOUCH_DO_NOTHING = 0;
    public static final int ONTOUCH_OPEN_PAGE = 1;
    public static final int ONTOUCH_OPEN_PLUGIN = 2;
    public static final int ONTOUCH_LOAD_PAGE = 3;
    public static final int ONTOUCH_LOAD_PLUGIN = 4;
    public static final int ONTOUCH_SWITCH_CONTENT = 5;
    public static final int ONTOUCH_GO_BACK = 6;
    public static final int ONTOUCH_GO_HOME = 7;
    public static final int ONTOUCH_SWITCH_ENG = 11;
    public static final int ONTOUCH_SWITCH_CHN = 12;
    public static final int ONTOUCH_SWITCH_THA = 13;

    public Long start_date;
    public Long end_date;
    public String slot_code;
    public Integer download_file_id;
    public String download_file_url;

    public boolean status;

    public String updated;

    public Long content_page_id;


    @Override
    public String toString() {
        return String.format("content_id:%s content_file:%s %s", id, content_file, content_type);


    }

    /**
     * Matching is exact and case-sensitive. TEXT and TXT map to IMAGE, and MP4, MOV and VIDEO map
     * to VIDEO. MP3 and any unknown label fall through and give null. A null argument throws
     * NullPointerException on the first equals call.
     */
    public static ContentType contentTypeValue(String content_type) {
        ContentType type = null;
        if (content_type.equals("IMG") || content_type.equals("IMAGE") ||
                content_type.equals("TEXT") || content_type.equals("TXT")) {
            type = ContentType.IMAGE;
        } else if (content_type.equals("MP4") || content_type.equals("MOV") || content_type.equals("VIDEO")) {
            type = ContentType.VIDEO;
        } else if (content_type.equals("WEB")) {
            type = ContentType.WEB;
        } else if (content_type.equals("PDF")) {
            type = ContentType.PDF;
        } else if (content_type.equals("GIF")) {
            type = ContentType.GIF;
        } else if (content_type.equals("PLUGIN_PAGE")) {
            type = ContentType.PLUGIN_PAGE;
        } else if (content_type.equals("RSS")) {
            type = ContentType.RSS;
        }
        return type;
    }

    /**
     * Passes a null adapter and position 0 for touches made outside a recycler list.
     */
    public void onClick(ScreenPage currentActivity, MotionEvent motionEvent) {
        onClick(currentActivity, motionEvent, null, 0);
    }

    public void onClick(ScreenPage currentActivity, MotionEvent motionEvent, SlotRecyclerViewAdapter slotRecyclerViewAdapter, int listPosition) {
        currentActivity.onClickContent(this, motionEvent, slotRecyclerViewAdapter, listPosition);

    }

    /**
     * Asking for the package info with GET_ACTIVITIES is used only as an existence test. A
     * NameNotFoundException from the package manager means the package is not installed, so the
     * method returns false.
     */
    public boolean isPackageInstalled(String packagename,
                                      Context context) {

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Unboxes ontouch_action_id and dereferences getPage(), so it needs a non-null action id and a
     * page already set. It is clickable when either the content has its own action or the page has
     * a plugin id other than 0.
     */
    public boolean isClickAble() {
        return (ontouch_action_id != 0 || getPage().plugin_id != 0);
    }

    public void setPage(Page p) {
        page = p;
    }

    public Page getPage() {
        return page;
    }

    /**
     * Compares every persisted field except updated, using EqualsUtil.areEqual; the transient page
     * is ignored. The boolean status is boxed so it goes through the same helper.
     */
    public boolean compare(Object contentObj) {
        if (contentObj instanceof Content && contentObj != null) {
            Content content = (Content) contentObj;
            return (EqualsUtil.areEqual(id, content.id) &&
                    EqualsUtil.areEqual(page_id, content.page_id) &&
                    EqualsUtil.areEqual(slot_id, content.slot_id) &&
                    EqualsUtil.areEqual(plugin_id, content.plugin_id) &&
                    EqualsUtil.areEqual(plugin_entity_type, content.plugin_entity_type) &&
                    EqualsUtil.areEqual(plugin_entity_id, content.plugin_entity_id) &&
                    EqualsUtil.areEqual(content_title, content.content_title) &&
                    EqualsUtil.areEqual(content_file, content.content_file) &&
                    EqualsUtil.areEqual(content_text, content.content_text) &&
                    EqualsUtil.areEqual(content_text_chn, content.content_text_chn) &&
                    EqualsUtil.areEqual(content_text_tha, content.content_text_tha) &&
                    EqualsUtil.areEqual(content_type, content.content_type) &&
                    EqualsUtil.areEqual(content_type_original, content.content_type_original) &&
                    EqualsUtil.areEqual(content_page_id, content.content_page_id) &&
                    EqualsUtil.areEqual(fmt_id, content.fmt_id) &&
                    EqualsUtil.areEqual(duration, content.duration) &&
                    EqualsUtil.areEqual(priority, content.priority) &&
                    EqualsUtil.areEqual(ref_type, content.ref_type) &&
                    EqualsUtil.areEqual(ref_type_id, content.ref_type_id) &&
                    EqualsUtil.areEqual(ontouch_action_id, content.ontouch_action_id) &&
                    EqualsUtil.areEqual(ontouch_open_page_id, content.ontouch_open_page_id) &&
                    EqualsUtil.areEqual(ontouch_open_plugin_type_id, content.ontouch_open_plugin_type_id) &&
                    EqualsUtil.areEqual(ontouch_plugin_data, content.ontouch_plugin_data) &&
                    EqualsUtil.areEqual(ontouch_load_slot_id, content.ontouch_load_slot_id) &&
                    EqualsUtil.areEqual(ontouch_load_plugin_id, content.ontouch_load_plugin_id) &&
                    EqualsUtil.areEqual(ontouch_load_content_id, content.ontouch_load_content_id) &&
                    EqualsUtil.areEqual(Boolean.valueOf(status), Boolean.valueOf(content.status)) &&
                    EqualsUtil.areEqual(start_date, content.start_date) &&
                    EqualsUtil.areEqual(end_date, content.end_date) &&
                    EqualsUtil.areEqual(slot_code, content.slot_code) &&
                    EqualsUtil.areEqual(download_file_id, content.download_file_id) &&
                    EqualsUtil.areEqual(download_file_url, content.download_file_url) &&
                    EqualsUtil.areEqual(background_color, content.background_color));
        }
        return false;
    }

    public long getDisplayDuration(){
        long duration;
        // For VIDEO the value comes from file metadata in milliseconds. Every other type uses
        // duration seconds times 1000, so 5 gives 5000. A null or non-positive duration falls back
        // to Setting.PICTURE_ADS_DURATION seconds.
        switch (content_type){
            case VIDEO:
                duration = getVideoDuration();
                break;
            default:
                // The multiply is done in int, so very large durations overflow before widening.
                duration = ((this.duration!=null && this.duration>0) ? this.duration*1000 : Setting.PICTURE_ADS_DURATION*1000);
                break;
        }
        return duration;
    }

    public long getVideoDuration() {
        long duration = 0;
        Log.d("getVideoDuration()", Setting.SAVE_PATH + content_file);
        // The file path is Setting.SAVE_PATH joined directly to content_file, with no separator
        // added.
        File file = new File(Setting.SAVE_PATH + content_file);
        // A missing path, a directory or a zero-length file skips the retriever and returns 0.
        if (file.isFile()) {
            if (file.length() != 0) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(Setting.SAVE_PATH + content_file);
                // The duration metadata is a decimal string of milliseconds; the retriever is
                // released after parsing, so release is skipped if parsing throws.
                duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }
}
