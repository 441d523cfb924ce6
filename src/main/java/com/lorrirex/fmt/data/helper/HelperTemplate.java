/*
 * Defines the TEMPLATE table of page name, orientation, dynamic flag, advertisement status and
 * remark in its own database file, created and rebuilt by SQLiteBaseOpenHelper.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperTemplate extends SQLiteBaseOpenHelper {

	public static final String TABLE_NAME = "TEMPLATE";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PAGE_NAME = "page_name";
	public static final String COLUMN_ORIENTATION = "orientation";
	public static final String COLUMN_IS_DYNAMIC = "is_dynamic";
	public static final String COLUMN_ADV_STATUS = "adv_status";
	public static final String COLUMN_REMARK = "remark";

	public static final String COLUMN_UPDATED = "updated";

	public static final String DATABASE_NAME = Setting.DB_PATH + "_template.db";

	/**
	 * Null: no indexes beyond the primary key.
	 */
	private static final String[] INDEXES = null;

	/**
	 * Here updated is TEXT NOT NULL, while the page, plugin and slot tables declare it INTEGER;
	 * every insert must set all six non-key columns.
	 */
	private static final String CREATE_QUERY = 
			"CREATE TABLE "
			+ HelperTemplate.TABLE_NAME + "("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_PAGE_NAME + " TEXT NOT NULL" + ", "
			+ COLUMN_ORIENTATION + " TEXT NOT NULL" + ", "
			+ COLUMN_IS_DYNAMIC + " INTEGER NOT NULL" + ", "
			+ COLUMN_ADV_STATUS + " TEXT NOT NULL" + ", "
			+ COLUMN_REMARK + " TEXT NOT NULL" + ", "
			+ HelperTemplate.COLUMN_UPDATED + " TEXT NOT NULL" + " );";

	public HelperTemplate(Context context) {
		super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);
	}

}
