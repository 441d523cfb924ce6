package com.lorrirex.fmt.data.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared connection through the first helper given (CommonDbHelper, "I3D.db").
 */
public class DatabaseManager {

    /**
     * Null until initializeInstance runs, so getInstance returns null before that.
     */
    private static DatabaseManager instance;
    private final SQLiteOpenHelper databaseHelper;

    private DatabaseManager(SQLiteOpenHelper helper) {
        this.databaseHelper = helper;
    }

    /**
     * Only the first call sets the helper; later calls are ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager(helper);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    /**
     * The helper's writable database; it stays open and is shared by every caller.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // The helper opens the database on the first call and returns the same object after that.
        // Callers share it, so none of them may close it.
        return databaseHelper.getWritableDatabase();
    }
}
