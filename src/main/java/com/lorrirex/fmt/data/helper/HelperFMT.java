/*
 * Describes the fmt table kept in its own database file under Setting.DB_PATH, and hands its file
 * name, table name and creation SQL to SQLiteBaseOpenHelper. That base class runs the SQL on first
 * open, and it drops and rebuilds the table when the stored schema version is older than
 * Setting.VERSION_CODE. The COLUMN_ constants give other code the column names to use in queries
 * and ContentValues.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperFMT extends SQLiteBaseOpenHelper {

    public static final String TABLE_NAME = "fmt";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ORIENTATION = "orientation";
    public static final String COLUMN_CLIENT_ID = "client_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_IDLE_TIME = "idle_time";
    public static final String COLUMN_ADS_TRANSITION = "ads_transition";
    public static final String COLUMN_ADS_TRANSITION_EFFECT = "ads_transition_effect";
    public static final String COLUMN_UPDATE_EVERY = "update_every";
    public static final String COLUMN_SCROLLTEXT_SPEED = "scrolltext_speed";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_UPDATE_TIME_FROM = "update_time_from";
    public static final String COLUMN_UPDATE_TIME_UNTIL = "update_time_until";
    public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_HOME_BUTTON = "home_button";
    public static final String COLUMN_BACK_BUTTON = "back_button";
    public static final String COLUMN_UPDATED = "updated";

    public static final String COLUMN_LAST_UPDATE_ADVERTISMENT = "last_update_advertisment";

    /**
     * The "_fmt.db" suffix gives this table a file of its own, apart from the other helpers'
     * files, so rebuilding it on upgrade leaves their data alone.
     */
    public static final String DATABASE_NAME = Setting.DB_PATH + "_fmt.db";

    /**
     * Null makes the base onCreate skip index creation, leaving only the primary key on _id.
     */
    private static String[] INDEXES = null;

    /**
     * Every column but _id is TEXT NOT NULL with no default, so an insert must supply all nineteen
     * values or SQLite rejects the row; any value written here, numeric ones included, is stored
     * with TEXT affinity.
     */
    private static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_CODE + " TEXT NOT NULL" + ", "
                    + COLUMN_NAME + " TEXT NOT NULL" + ", "
                    + COLUMN_ORIENTATION + " TEXT NOT NULL" + ", "
                    + COLUMN_CLIENT_ID + " TEXT NOT NULL" + ", "
                    + COLUMN_ADDRESS + " TEXT NOT NULL" + ", "
                    + COLUMN_STATE + " TEXT NOT NULL" + ", "
                    + COLUMN_STATUS + " TEXT NOT NULL" + ", "
                    + COLUMN_IDLE_TIME + " TEXT NOT NULL" + ", "
                    + COLUMN_ADS_TRANSITION + " TEXT NOT NULL" + ", "
                    + COLUMN_ADS_TRANSITION_EFFECT + " TEXT NOT NULL" + ", "
                    + COLUMN_UPDATE_EVERY + " TEXT NOT NULL" + ", "
                    + COLUMN_SCROLLTEXT_SPEED + " TEXT NOT NULL" + ", "
                    + COLUMN_PASSWORD + " TEXT NOT NULL" + ", "
                    + COLUMN_UPDATE_TIME_FROM + " TEXT NOT NULL" + ", "
                    + COLUMN_UPDATE_TIME_UNTIL + " TEXT NOT NULL" + ", "
                    + COLUMN_LAST_UPDATE + " TEXT NOT NULL" + ", "
                    + COLUMN_HOME_BUTTON + " TEXT NOT NULL" + ", "
                    + COLUMN_BACK_BUTTON + " TEXT NOT NULL" + ", "
                    + COLUMN_UPDATED + " TEXT NOT NULL" + " );";

    /**
     * Passes only the static configuration; the base class stores the table name and query for its
     * callbacks.
     */
    public HelperFMT(Context context) {
        super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);
    }
}
