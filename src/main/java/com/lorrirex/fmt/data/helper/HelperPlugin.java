/*
 * Defines the plugin table in its own database file and passes it to SQLiteBaseOpenHelper, which
 * creates it and rebuilds it on a schema upgrade.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperPlugin extends SQLiteBaseOpenHelper {

	public static final String TABLE_NAME = "plugin";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "plugin_name";
	public static final String COLUMN_VALUE = "plugin_value";
	public static final String COLUMN_VALUE2 = "plugin_value2";
	public static final String COLUMN_STATUS = "plugin_status";
	public static final String COLUMN_TYPE = "plugin_type";
	public static final String COLUMN_REMARK = "remark";
	public static final String COLUMN_UPDATED = "updated";

	public static final String DATABASE_NAME = Setting.DB_PATH + "_plugin.db";


	/**
	 * Only name, value and status are NOT NULL; value2, type, remark and updated may be left out
	 * of an insert and are then stored as NULL.
	 */
	private static String CREATE_QUERY =
		"CREATE TABLE "+TABLE_NAME+" ("
		+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COLUMN_NAME + " TEXT NOT NULL" + ", "
		+ COLUMN_VALUE + " TEXT NOT NULL" + ", "
		+ COLUMN_VALUE2 + " TEXT" + ", "
		+ COLUMN_STATUS + " INTEGER NOT NULL" + ", "
		+ COLUMN_TYPE + " TEXT" + ", "
		+ COLUMN_REMARK + " TEXT" + ", "
		+ COLUMN_UPDATED + " INTEGER" + ");";

	/**
	 * Null means no secondary indexes are built.
	 */
	private static String[] INDEXES = null;

	public HelperPlugin(Context context) {super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);}

}
