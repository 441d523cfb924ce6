/*
 * Reads and writes ticker entries in the scrolltext table. save inserts or updates by _id, while
 * getById, getAll and getActiveTicker map rows with cursorTo. markOutDated and removeOutDated drop
 * entries that a refresh did not save again. Since save always sets updated to 1, the working
 * order is markOutDated, save each current entry, then removeOutDated. endTransaction commits only
 * after setTransactionSuccessful has been called.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.ScrollText;
import com.lorrirex.fmt.data.helper.HelperScrollText;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the scrolltext table through a shared HelperScrollText, opened the same way as
 * the plugin source; each instance holds its own reference, which close releases.
 */
public class DataSourceScrollText {
	// Database fields
	private SQLiteDatabase database;
	private static HelperScrollText dbHelper;
    private static final String LOG_TAG = "DataSourceScrolltext";
    private static final String TABLE_NAME = "scrolltext";
	/**
	 * The order here fixes the indexes cursorTo reads, from _id at 0 to lastupdate at 9.
	 */
	private static final String[] COLUMNS = {"_id",
			"title",
			"description",
			"duration",
			"DISPLAY_START",
			"DISPLAY_END",
			"status",
			"ordering",
			"updated",
			"lastupdate"};

	public DataSourceScrollText(Context context) {
		if (dbHelper == null)
			dbHelper = new HelperScrollText(context.getApplicationContext());
		open();
	}

	public void open() throws SQLException {
		synchronized(dbHelper) {
			database = dbHelper.getWritableDatabase();
			database.acquireReference();
		}
	}

	public void markOutDated() {
		ContentValues cv = new ContentValues();
		cv.put("updated", "0");
		database.update(TABLE_NAME, cv, "_id > ?", new String[] {"0"});
	}

	public void removeOutDated() {
		database.delete(TABLE_NAME, "updated=?", new String[] {"0"});
	}

	public void close() {
		database.close();
	}

	public ScrollText save(ScrollText scrollText) {
		ContentValues values = new ContentValues();
		values.put("_id", scrollText.id);
		values.put("title", scrollText.title);
		values.put("description", scrollText.description);
		values.put("duration", scrollText.duration);
		values.put("DISPLAY_START", scrollText.display_start);
		values.put("DISPLAY_END", scrollText.display_end);
		// status is stored as integer 1 or 0, which cursorTo compares with 1; lastupdate is reset
		// to an empty string on every save.
		values.put("status", scrollText.status? 1 : 0);
		values.put("ordering", scrollText.ordering);
		values.put("updated", "1");
		values.put("lastupdate", "");

		// An existing entry is updated and the caller's object is returned; a new one is inserted
		// and read back by the returned row id.
		if(this.exist(scrollText.id)){
			database.update(TABLE_NAME, values, "_id=?", new String[] {scrollText.id.toString()});
		} else {
			long insertId = database.insert(TABLE_NAME, null, values);
			scrollText = getById(insertId);
		}

		return scrollText;
	}


	public ScrollText getById(Long id) {
		ScrollText m = null;
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, "_id = ?", new String[]{id.toString()}, null, null, null);
		// Any exception while mapping is dropped without logging, and null is returned.
		try {
			if(cursor.moveToFirst()) {
				m = cursorTo(cursor);
			}
		} catch(Exception e) {
		} finally {
			cursor.close();
		}
		return m;
	}

	public boolean exist(Long id) {
		Cursor cursor = database.query(true, TABLE_NAME, new String[] { "_id" }, "_id=?", new String[] {id.toString()}, null, null, null, null);
		boolean result = false;
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}

	public void delete(ScrollText scrollText) {
		database.delete(TABLE_NAME, "_id = ?", new String[]{scrollText.id.toString()});
	}

	public void clearData() {
		database.delete(TABLE_NAME, null, null);
	}

	// Cursor to Class
	private ScrollText cursorTo(Cursor cursor) {
		ScrollText scrollText = new ScrollText();

		scrollText.id = cursor.getLong(0);
		scrollText.title = cursor.getString(1);
		scrollText.description = cursor.getString(2);
		scrollText.duration = cursor.getInt(3);
		scrollText.display_start = cursor.getString(4);
		scrollText.display_end = cursor.getString(5);
		scrollText.status = cursor.getInt(6) == 1;
		scrollText.ordering = cursor.getInt(7);
		scrollText.updated = cursor.getString(8);
		scrollText.last_update = cursor.getString(9);

		return scrollText;
	}

	public List<ScrollText> getActiveTicker(Long start,Long end) {
		List<ScrollText> array = new ArrayList<>();

		// Selects entries with status 1 whose display window overlaps start to end, where 0 in
		// either bound means no limit on that side; with start 100 and end 200, a row from 150 to
		// 0 is included, while rows from 0 to 90 and from 250 to 300 are not.
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, "  ( (DISPLAY_END >= ? OR DISPLAY_END = 0) AND (DISPLAY_START <= ? OR DISPLAY_START = 0)) AND STATUS = ? ", new String[]{start.toString(), end.toString(), "1"}, null, null, null);

		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			ScrollText item = cursorTo(cursor);
			array.add(item);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return array;
	}

	public List<ScrollText> getAll() {
		List<ScrollText> array = new ArrayList<>();

		// No ORDER BY is given, so the ordering column is not applied and rows come back in
		// SQLite's order.
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null, null, null);

		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			ScrollText item = cursorTo(cursor);
			array.add(item);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return array;
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

}
