/*
 * Defines the SLOT table, which records a slot's code, orientation, frame and slot sizes,
 * position, group, page template and display settings, in its own database file.
 * SQLiteBaseOpenHelper creates the table with three indexes and drops and rebuilds it on upgrade.
 */
package com.lorrirex.fmt.data.helper;

import android.content.Context;

import com.lorrirex.fmt.util.Setting;

public class HelperSlot extends SQLiteBaseOpenHelper {
		
        /**
         * Not final, but CREATE_QUERY reads it only once at class load, so a later reassignment
         * would split the created table from the one that is indexed and dropped.
         */
        public static String TABLE_NAME = "SLOT";
	    public static final String COLUMN_SLOT_ID = "_id";
		public static final String COLUMN_SLOT_CODE = "slot_code";
		public static final String COLUMN_ORIENTATION = "orientation";
		public static final String COLUMN_FRAME_HEIGHT = "frame_height";
		public static final String COLUMN_FRAME_WIDTH = "frame_width";
		public static final String COLUMN_SLOT_HEIGHT = "slot_height";
		public static final String COLUMN_SLOT_WIDTH = "slot_width";
		public static final String COLUMN_SLOT_X = "slot_x";
		public static final String COLUMN_SLOT_Y = "slot_y";
		public static final String COLUMN_GROUP = "slot_group";
		public static final String COLUMN_PAGE_TEMPLATE_ID = "page_template_id";
		public static final String COLUMN_MULTIPLE_STATUS = "multiple_status";
		public static final String COLUMN_DISPLAY_TYPE = "slot_display_type";
		public static final String COLUMN_PAGER_TRANSITION = "pager_transition";
		public static final String COLUMN_ORDERING = "ordering";
		public static final String UPDATED = "updated";

		private static String DATABASE_NAME = Setting.DB_PATH + "_slot.db";

		/**
		 * Position, group, ordering and updated are nullable, so inserts may omit them; the sizes,
		 * template id, multiple status, display type and pager transition must always be given.
		 */
		private static String CREATE_QUERY =
			"CREATE TABLE "
			+ TABLE_NAME + " ("
			+ HelperSlot.COLUMN_SLOT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ HelperSlot.COLUMN_SLOT_CODE + " TEXT NOT NULL" + ", "
			+ HelperSlot.COLUMN_ORIENTATION + " TEXT NOT NULL" + ", "
			+ HelperSlot.COLUMN_FRAME_HEIGHT + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_FRAME_WIDTH + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_SLOT_HEIGHT + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_SLOT_WIDTH + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_SLOT_X + " INTEGER" + ", "
			+ HelperSlot.COLUMN_SLOT_Y + " INTEGER" + ", "
			+ HelperSlot.COLUMN_GROUP + " TEXT" + ", "
			+ HelperSlot.COLUMN_PAGE_TEMPLATE_ID + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_MULTIPLE_STATUS + " INTEGER NOT NULL" + ", "
			+ HelperSlot.COLUMN_DISPLAY_TYPE + " TEXT NOT NULL" + ", "
			+ HelperSlot.COLUMN_PAGER_TRANSITION + " TEXT NOT NULL" + ", "
			+ HelperSlot.COLUMN_ORDERING + " INTEGER"+ ", "
			+ HelperSlot.UPDATED+ " INTEGER" +" )";

		/**
		 * Each entry becomes an index named after its column plus "_idx", for example
		 * page_template_id_idx, so SQLite can find rows by page_template_id, slot_code or ordering
		 * without scanning the table. Index names need to be unique only within this database
		 * file.
		 */
		private static String[] INDEXES = new String[] { HelperSlot.COLUMN_PAGE_TEMPLATE_ID, HelperSlot.COLUMN_SLOT_CODE, HelperSlot.COLUMN_ORDERING };
		public HelperSlot(Context context) {
			super(context, DATABASE_NAME, TABLE_NAME, CREATE_QUERY, INDEXES);
		}
}
