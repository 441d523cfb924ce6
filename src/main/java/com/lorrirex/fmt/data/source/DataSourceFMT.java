/*
 * Reads and writes rows of the fmt table through the database handle opened by DatabaseManager,
 * turning them into FMT objects. Lookups by code or by id query ALL_COLUMNS and hand the first row
 * to cursorTo, which reads the columns by position in that same order. save inserts or updates by
 * id and sets updated to 1, so rows saved after markOutDated escape removeOutDated.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.helper.DatabaseManager;

public class DataSourceFMT {

    private final static String LOG_TAG = DataSourceFMT.class.getSimpleName();

    // Database fields
    private SQLiteDatabase database;
    static private final String TABLE_NAME = "fmt";
    /**
     * Order matters: cursorTo reads these by index, so any column added or moved here must be
     * matched there.
     */
    private static final String[] ALL_COLUMNS = {
            "_id",
            "code",
            "name",
            "orientation",
            "client_id",
            "address",
            "state",
            "status",
            "idle_time",
            "ads_transition",
            "ads_transition_effect",
            "update_every",
            "scrolltext_speed",
            "password",
            "update_time_from",
            "update_time_until",
            "home_button",
            "back_button",
            "last_update"
    };

    public DataSourceFMT(Context context) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // The handle comes from the shared DatabaseManager instance and is kept for later queries.
        this.database = databaseManager.openDatabase();
    }

    public FMT getByCode(String systemCode) {
        FMT fmt = null;

        // systemCode must be non-null; if several rows share a code, only the first returned is
        // mapped.
        Cursor cursor = database.query(TABLE_NAME,
                ALL_COLUMNS, "code = ?", new String[] {systemCode.toString()}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                fmt = cursorTo(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            cursor.close();
        }

        return fmt;
    }

    // Before synchronizing, mark all existing records as not updated so removeOutDated() can drop the rest
    public void markOutDated(){
        //Marking items as out dated
        ContentValues cv = new ContentValues();
        cv.put("updated", "0");
        // Only rows with _id above 0 are flagged.
        database.update(TABLE_NAME, cv, "_id > ?", new String[]{"0"});
    }

    public void removeOutDated() {
        database.delete(TABLE_NAME, "updated=?", new String[] {"0"});
    }


    public FMT save(FMT fmt) {
        ContentValues values = new ContentValues();
        values.put("_id", fmt.id);
        values.put("code", fmt.code);
        values.put("name", fmt.name);
        values.put("orientation", fmt.orientation);
        values.put("client_id", fmt.client_id);
        values.put("address", fmt.address);
        values.put("state", fmt.state);
        values.put("status", fmt.status);
        values.put("idle_time", fmt.idle_time);
        values.put("ads_transition", fmt.ads_transition);
        values.put("ads_transition_effect", fmt.ads_transition_effect);
        values.put("update_every", fmt.update_every);
        values.put("scrolltext_speed", fmt.scrolltext_speed);
        values.put("password", fmt.password);
        values.put("update_time_from", fmt.update_time_from);
        values.put("update_time_until", fmt.update_time_until);
        values.put("home_button", fmt.home_button);
        values.put("back_button", fmt.back_button);
        values.put("last_update", fmt.last_update);
        // Flags the row as current, so removeOutDated keeps it.
        values.put("updated", "1");

        Long insertId;
        // For an existing id, the row is updated in place and the passed object is returned as is.
        // For a new id, the row is inserted and the stored copy is read back.
        if(exist(fmt.id))
        {
            //update
            database.update(TABLE_NAME,
                    values, "_id=?", new String[] {fmt.id.toString()});
        }else{
            //ADD new
            insertId = database.insert(TABLE_NAME, null,
                    values);
            // SQLiteDatabase.insert returns -1 on failure; the read-back then looks up _id -1.
            fmt = getById(insertId);
        }

        return fmt;
    }

    public FMT getById(Long fmtId) {
        FMT fmt = null;
        Cursor cursor = database.query(TABLE_NAME,
                ALL_COLUMNS, "_id = ?",
                new String[] {fmtId.toString()}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                fmt = cursorTo(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            cursor.close();
        }

        return fmt;
    }

    public boolean exist(Long id) {
        // Distinct query on _id alone; id must be non-null, and the result is true when at least
        // one row has it.
        Cursor cursor = database.query(true, TABLE_NAME,
                new String[] {"_id"},
                "_id=?", new String[] {id.toString()}, null, null, null, null);

        boolean exists = false;
        if(cursor.getCount()>0) exists = true;
        cursor.close();
        return exists;
    }


    public void delete(FMT fmt) {
        // fmt.id must be non-null.
        database.delete(TABLE_NAME, "_id = ?",
                new String[] {fmt.id.toString()});
    }

    public void clearData() {
        // A null where clause deletes every row.
        database.delete(TABLE_NAME, null, null);
    }

    public FMT cursorTo(Cursor cursor) {
        // pos walks columns 0 to 18 in ALL_COLUMNS order, so the cursor must come from a query
        // that uses ALL_COLUMNS.
        int pos = 0;
        FMT fmt = new FMT();
        fmt.id = cursor.getLong(pos++);
        fmt.code = cursor.getString(pos++);
        fmt.name = cursor.getString(pos++);
        fmt.orientation = cursor.getString(pos++);
        fmt.client_id = cursor.getLong(pos++);
        fmt.address = cursor.getString(pos++);
        fmt.state = cursor.getString(pos++);
        fmt.status = cursor.getString(pos++);
        fmt.idle_time = cursor.getInt(pos++);
        fmt.ads_transition = cursor.getInt(pos++);
        fmt.ads_transition_effect = cursor.getInt(pos++);
        fmt.update_every = cursor.getInt(pos++);
        fmt.scrolltext_speed = cursor.getInt(pos++);
        fmt.password = cursor.getString(pos++);
        fmt.update_time_from = cursor.getString(pos++);
        fmt.update_time_until = cursor.getString(pos++);
        fmt.home_button = cursor.getString(pos++);
        fmt.back_button = cursor.getString(pos++);
        fmt.last_update = cursor.getString(pos++);

        return fmt;
    }
}
