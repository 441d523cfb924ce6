/*
 * Marks and removes outdated rows of the TEMPLATE table on the handle from SugarRecordExt.getDb(),
 * which open fetches and close leaves untouched. markOutDated sets UPDATED to 0 on rows with an ID
 * above 0, and removeOutDated deletes rows still at 0, so a row must get UPDATED 1 again in
 * between to survive.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.orm.SugarRecordExt;

public class DataSourceTemplate {
    // Database fields
    private SQLiteDatabase database;
    private static final String LOG_TAG = "DataSourceTemplate";
    private static final String TABLE_NAME = "TEMPLATE";

    public DataSourceTemplate(Context context) {
        open();
    }

    public void open() throws SQLException {
        database = SugarRecordExt.getDb();
    }

    public void close() {
    }

    public void markOutDated() {
        ContentValues cv = new ContentValues();
        cv.put("UPDATED", "0");
        database.update(TABLE_NAME, cv, "ID > ?", new String[] {"0"});
    }

    public void removeOutDated() {
        database.delete(TABLE_NAME, "UPDATED=?", new String[] {"0"});
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

}
