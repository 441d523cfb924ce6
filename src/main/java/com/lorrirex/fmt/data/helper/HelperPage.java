/*
 * Defines the PAGE table, with integer template, status, fmt and grid-size columns, in its own
 * database file. SQLiteBaseOpenHelper creates the table along with one index per entry in INDEXES.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperPage extends SQLiteBaseOpenHelper {
	
	public static String TABLE_NAME = "PAGE";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_PAGE_TEMPLATE_ID = "PAGETEMPLATEID";
	public static final String COLUMN_MAIN_PAGE_STATUS = "MAINPAGESTATUS";
	public static final String COLUMN_PAGE_TITLE = "PAGETITLE";
	public static final String COLUMN_ADVERTISEMENT_STATUS = "ADSSTATUS";
	public static final String COLUMN_FMT_ID = "FMTID";
	public static final String COLUMN_TOTAL_ROW = "TOTALROW";
	public static final String COLUMN_TOTAL_COL = "TOTALCOL";
	public static final String UPDATED = "updated";
	
	public static String DATABASE_NAME = Setting.DB_PATH + "_page.db";

	/**
	 * CREATE_QUERY reads TABLE_NAME once when the class loads, so reassigning that non-final field
	 * later would change the table the base class indexes and drops but not the one it creates.
	 */
	private static String CREATE_QUERY =
		"CREATE TABLE "
		+HelperPage.TABLE_NAME+ " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_PAGE_TEMPLATE_ID + " INTEGER NOT NULL" + ", "
				+ COLUMN_MAIN_PAGE_STATUS + " INTEGER NOT NULL" + ", "
				+ COLUMN_PAGE_TITLE + " TEXT NOT NULL" + ", "
				+ COLUMN_ADVERTISEMENT_STATUS + " INTEGER NOT NULL" + ", "
				+ COLUMN_FMT_ID + " INTEGER NOT NULL" + ", "
				+ COLUMN_TOTAL_ROW + " INTEGER NOT NULL" + ", "
				+ COLUMN_TOTAL_COL + " INTEGER NOT NULL" + ", "
				+ HelperPage.UPDATED + " INTEGER" +" )";
	
	/**
	 * The base class turns these into MAINPAGESTATUS_idx and ADSSTATUS_idx on PAGE.
	 */
	private static String[] INDEXES = new String[] { COLUMN_MAIN_PAGE_STATUS, COLUMN_ADVERTISEMENT_STATUS };

	public HelperPage(Context context) {
		super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);
	}

}
