/*
 * Defines the scrolltext table, with title, description, duration, display window, status,
 * ordering and update fields, in its own database file, created and rebuilt by
 * SQLiteBaseOpenHelper.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperScrollText extends SQLiteBaseOpenHelper {
	
	public static final String TABLE_NAME = "scrolltext";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_DISPLAY_START = "DISPLAY_START";
	public static final String COLUMN_DISPLAY_END = "DISPLAY_END";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ORDERING = "ordering";
	public static final String COLUMN_LAST_UPDATE = "lastupdate";
	public static final String COLUMN_UPDATED = "updated";
	
	/**
	 * Same column name as COLUMN_UPDATED; CREATE_QUERY uses this one, so either constant addresses
	 * the same column.
	 */
	public static final String UPDATED = "updated";
	
	public static final String DATABASE_NAME = Setting.DB_PATH + "_scrolltext.db";
	
	private static String[] INDEXES = null;
	
	
	/**
	 * The declared type "string" is not a SQLite type keyword; by SQLite's affinity rules it gives
	 * DISPLAY_START and DISPLAY_END NUMERIC affinity, so text that looks like a number is stored
	 * as a number. Every column is NOT NULL.
	 */
	private static final String CREATE_QUERY = 
			"create table "
			+ HelperScrollText.TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_TITLE + " text not null" + ", "
			+ COLUMN_DESCRIPTION + " text not null" + ", "
			+ COLUMN_DURATION + " integer not null" + ", "
			+ COLUMN_DISPLAY_START + " string not null" + ", "
			+ COLUMN_DISPLAY_END + " string not null" + ", "
			+ COLUMN_STATUS + " integer not null" + ", "
			+ COLUMN_ORDERING + " integer not null" + ", "
			+ HelperScrollText.UPDATED + " integer not null" + ", "
			+ COLUMN_LAST_UPDATE + " text not null" + " );";
	
	public HelperScrollText(Context context) {
		super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);
	}

}
