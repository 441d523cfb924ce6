/*
 * Creates and rebuilds one-table SQLite databases for its subclasses. Each subclass supplies a
 * file name, table name, CREATE statement and optional indexed columns. This class creates them on
 * first open and, when Setting.VERSION_CODE exceeds the stored version, drops and recreates the
 * table, discarding its rows.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrirex.fmt.util.Setting;

public abstract class SQLiteBaseOpenHelper extends SQLiteOpenHelper {


	/**
	 * Tied to the app's version code, so each increase triggers onUpgrade for every helper's file
	 * the next time that file is opened.
	 */
	private static final int SCHEMA_VERSION = Setting.VERSION_CODE;
	private String CREATE_QUERY;
	private String[] INDEXES;
	private String TABLE_NAME;
	public static String DATABASE_NAME;

	public SQLiteBaseOpenHelper(Context context, String DATABASE_NAME, String TABLE_NAME, String CREATE_QUERY, String[] INDEXES) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
		this.CREATE_QUERY = CREATE_QUERY;
		this.INDEXES = INDEXES;
		// Kept per helper, so onCreate and onUpgrade work on this helper's own table.
		this.TABLE_NAME = TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_QUERY);
		if (INDEXES != null) {
			for (String column : INDEXES) {
				db.execSQL("CREATE INDEX " + column + "_idx ON " + TABLE_NAME + "(" + column + ")");
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table also drops its indexes, so onCreate can recreate them under the same
		// _idx names.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
