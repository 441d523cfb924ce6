/*
 * Deletes and prunes slot rows on the handle from SugarRecordExt.getDb(); open and close do
 * nothing because this class does not own that handle. Most statements target
 * HelperSlot.TABLE_NAME and its _id column, while markOutDated writes to the table name Sugar
 * derives for Slot and uses its ID column. markOutDated sets UPDATED to 0, and removeOutDated then
 * deletes rows still at 0.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.helper.HelperSlot;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.orm.util.NamingHelper;

public class DataSourceSlot {
    // Database fields
    private SQLiteDatabase database;
    private static HelperSlot dbHelper;
    private static final String TABLE_NAME = HelperSlot.TABLE_NAME;
    private static final String LOG_TAG = "DataSourcePage";
    private static final String[] COLUMNS = {   "_id",
            "slot_code",
            "orientation",
            "frame_height",
            "frame_width",
            "slot_height",
            "slot_width",
            "slot_x",
            "slot_y",
            "slot_group",
            "page_template_id",
            "multiple_status",
            "slot_display_type",
            "pager_transition",
            "ordering" };

    public DataSourceSlot(Context context) {
        database = SugarRecordExt.getDb();
    }

    public void open() throws SQLException {
    }

    public void close() {
    }

    public boolean exist(Long id) {
        // id must be non-null because toString is called on it; the result is true when any row
        // has that _id.
        Cursor cursor = database.query(true, TABLE_NAME, new String[] { "_id" }, "_id=?", new String[] {id.toString()}, null, null, null, null);
        boolean result = false;
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public void delete(Slot slot) {
        database.delete(TABLE_NAME, "_id"
                + " = ?", new String[]{slot.id.toString()});
    }

    public void clearData() {
        database.delete(TABLE_NAME, null, null);
    }

    public void markOutDated() {
        ContentValues cv = new ContentValues();
        cv.put("UPDATED", "0");
        // NamingHelper.toSQLName gives Sugar's table name for Slot; only rows with an ID above 0
        // are marked.
        database.update(NamingHelper.toSQLName(Slot.class), cv, "ID > ?", new String[] {"0"});
    }

    public void removeOutDated() {
        database.delete(TABLE_NAME, "UPDATED=?", new String[] {"0"});
    }

    public void beginTransaction() {
        // endTransaction commits only if setTransactionSuccessful was called in between; otherwise
        // the work is rolled back.
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

}
