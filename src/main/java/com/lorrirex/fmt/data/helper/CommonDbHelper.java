/*
 * Opens the SQLite file "I3D.db" at schema version 1 and, when that file is first created, builds
 * a single fmt table of TEXT NOT NULL columns keyed by an autoincrementing _id. SQLiteOpenHelper
 * decides which callback runs when the database is first requested.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CommonDbHelper extends SQLiteOpenHelper {

    // database version
    private static final int DATABASE_VERSION = 1;

    // database name
    private static final String DATABASE_NAME = "I3D.db";

    // create table sql query
    private static final String CREATE_TABLE_FMT = "CREATE TABLE fmt("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "code TEXT NOT NULL" + ", "
            + "name TEXT NOT NULL" + ", "
            + "orientation TEXT NOT NULL" + ", "
            + "client_id TEXT NOT NULL" + ", "
            + "address TEXT NOT NULL" + ", "
            + "state TEXT NOT NULL" + ", "
            + "status TEXT NOT NULL" + ", "
            + "idle_time TEXT NOT NULL" + ", "
            + "ads_transition TEXT NOT NULL" + ", "
            + "ads_transition_effect TEXT NOT NULL" + ", "
            + "update_every TEXT NOT NULL" + ", "
            + "scrolltext_speed TEXT NOT NULL" + ", "
            + "password TEXT NOT NULL" + ", "
            + "update_time_from TEXT NOT NULL" + ", "
            + "update_time_until TEXT NOT NULL" + ", "
            + "last_update TEXT NOT NULL" + ", "
            + "home_button TEXT NOT NULL" + ", "
            + "back_button TEXT NOT NULL" + ", "
            + "updated TEXT NOT NULL" + " );";

    public CommonDbHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet, so changing CREATE_TABLE_FMT does not alter a
        // database already on the device.
        db.execSQL(CREATE_TABLE_FMT);
    }

    /**
     * Left empty, so raising DATABASE_VERSION only records the new version and keeps the existing
     * table and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
