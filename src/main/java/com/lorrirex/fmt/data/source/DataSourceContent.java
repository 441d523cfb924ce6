/*
 * Queries and maintains the CONTENT table through the database handle from SugarRecordExt.
 * markOutDated and removeOutDated bracket a sync: the first sets UPDATED to 0 on every row where
 * it is positive, and the second deletes the rows still at 0. getButtons groups content by slot
 * code and reference type. getPageContentsIndexBySlot returns a page's active contents grouped by
 * slot id, in priority order.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.Iterator;

public class DataSourceContent {
    private final static String LOG_TAG = DataSourceContent.class.getSimpleName();

    static private final String TABLE_NAME = "CONTENT";
    private SQLiteDatabase database;

    public DataSourceContent(Context context) {
        database = SugarRecordExt.getDb();
    }

    public void markOutDated() {
        //Marking items as out dated
        ContentValues cv = new ContentValues();
        cv.put("UPDATED", "0");
        // Rows already at 0 or below are left untouched; any row still at 0 when removeOutDated
        // runs is deleted.
        database.update(TABLE_NAME, cv, "UPDATED > ?", new String[]{"0"});
    }

    public void removeOutDated() {
        database.delete(TABLE_NAME, "updated=?", new String[] {"0"});
    }


    public HashMap<String, SparseArray<Content>> getButtons(String[] area_code_buttons) {
        HashMap<String, SparseArray<Content>> areaContentArray = new HashMap<>();
        // The codes are bound as arguments into the IN list built by DataSource.makePlaceholders,
        // sized to the array.
        Iterator<Content> iter = SugarRecord.findAsIterator(
                Content.class,
                "SLOT_CODE IN ("+ DataSource.makePlaceholders(area_code_buttons.length)+")",
                area_code_buttons);
        while(iter.hasNext()){
            Content item = iter.next();
            String area_code = item.slot_code;

            if(areaContentArray.get(area_code) == null) {
                areaContentArray.put(area_code,new SparseArray<Content>());
            }

            // The inner key is ref_type_id parsed as an int, so it must print as a decimal
            // integer. A second item with the same slot code and ref_type_id replaces the first.
            areaContentArray.get(area_code)
                    .put(Integer.valueOf(item.ref_type_id.toString()), item);
        }

        return areaContentArray;
    }

    public LongSparseArray<LongSparseArray<Content>> getPageContentsIndexBySlot(Page page, Long fmtID, Long startDate, Long endDate, Long slotId) {
        String slotCondition = "";
        // slotId is appended as a number instead of being bound; null means all slots.
        if(slotId!=null)
            slotCondition = " AND SLOTID ="+slotId.toString();
        // Arguments bind in the order PAGEID, FMTID, then startDate against ENDDATE and endDate
        // against STARTDATE. A row passes when its window overlaps the range, and 0 in a date
        // column leaves that end open. For example, a row from 100 to 200 matches a query from 150
        // to 300, but a row ending at 120 does not.
        String conditions = "PAGEID = ? " +
                            "AND ( FMTID = ? ) " +
                            " AND ( (ENDDATE >= ? OR ENDDATE = 0) AND (STARTDATE <= ? OR STARTDATE = 0))" +
                            " AND STATUS = 1" + slotCondition;
        // Contents grouped by slot, each slot indexed in priority order
        LongSparseArray<LongSparseArray<Content>> slotContentsIndex = new LongSparseArray<LongSparseArray<Content>>();

        Iterator<Content> pageContentsCursor = SugarRecord.findAsIterator(
                Content.class,
                conditions,
                new String[] {page.id.toString(), fmtID.toString(), startDate.toString(), endDate.toString()},
                null,
                "PRIORITY ASC",
                null
        );

        while(pageContentsCursor.hasNext()) {
            Content content = pageContentsCursor.next();
            content.setPage(page);
            if(slotContentsIndex.get(content.slot_id)==null) {
                slotContentsIndex.put(content.slot_id, new LongSparseArray<Content>());
            }

            // The key is the slot's current size, so contents get indexes 0, 1, 2 in cursor order;
            // index 0 holds the lowest PRIORITY value.
            slotContentsIndex.get(content.slot_id).put(slotContentsIndex.get(content.slot_id).size(), content);
        }

        return slotContentsIndex;
    }
}
