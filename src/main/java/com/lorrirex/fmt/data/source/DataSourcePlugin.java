/*
 * Stores plugin settings in the plugin table through a HelperPlugin held in a static field and
 * created on first construction. save inserts or updates by _id, and cursorTo reads rows back by
 * position in COLUMNS order, so the plugin_type text that save writes must round-trip through
 * cursorTo. A refresh calls markOutDated, saves each current plugin (save sets updated to 1), then
 * removeOutDated to drop rows that were not saved again.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.PluginType;
import com.lorrirex.fmt.data.helper.HelperPlugin;

public class DataSourcePlugin {
	// Database fields
	private SQLiteDatabase database;
	private static HelperPlugin dbHelper;
    private static final String LOG_TAG = "DataSourcePlugin";
    private static final String TABLE_NAME = "plugin";
	private static final String[] COLUMNS = {	"_id",
											"plugin_name",
											"plugin_value",
                                            "plugin_value2",
                                            "plugin_status",
                                            "plugin_type",
                    						"remark" };

	public DataSourcePlugin(Context context) {
		// The helper is built from the application context, so the static field keeps no reference
		// to the caller's context.
		if (dbHelper == null)
			dbHelper = new HelperPlugin(context.getApplicationContext());
		open();
	}

	public void open() throws SQLException {
		// Locking on the shared helper makes concurrent constructions fetch the writable database
		// one at a time.
		synchronized(dbHelper) {
			database = dbHelper.getWritableDatabase();
		}
	}

	public PluginType getByCode(String code) {
		PluginType p = null;
		// The code is matched against _id, the same lookup as getById but with a string argument.
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, "_id = ?", new String[]{code.toString()}, null, null, null);
		try {
			if(cursor.moveToFirst()) {
				p = cursorTo(cursor);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return p;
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
		// This closes the shared helper, so other instances using it need open again before
		// further queries.
		dbHelper.close();
	}
	
	public PluginType save(PluginType plugin) {
		ContentValues cv = new ContentValues();
		
		cv.put("_id", plugin.id);
	    cv.put("plugin_name", plugin.name);
	    cv.put("plugin_value", plugin.value);
        cv.put("plugin_value2", plugin.value2);
		cv.put("plugin_status", plugin.status? "1" : "0");
		// A null type is stored as an empty string, which cursorTo turns back into null.
		cv.put("plugin_type", plugin.pluginRefType==null?"":plugin.pluginRefType.toString());
		cv.put("remark", plugin.remark);
		
		cv.put("updated", "1");
		
		// An existing row is updated in place and the caller's object is returned; a new row is
		// inserted and read back by the returned row id.
		if(this.exist(plugin.id)){
			database.update(TABLE_NAME, cv, "_id=?", new String[] {plugin.id.toString()});
		} else {
			Long insertId = database.insert(TABLE_NAME, null, cv);
			plugin = getById(insertId);
		}
		
		return plugin;
	}

	public PluginType getById(Long id) {
		PluginType p = null;
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, "_id = ?", new String[]{id.toString()}, null, null, null);
        try {
            if(cursor.moveToFirst()) {
                p = cursorTo(cursor);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
		return p;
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

	public void delete(PluginType plugin) {
		database.delete(TABLE_NAME, "_id = ?", new String[]{plugin.id.toString()});
	}

	public void clearData() {
		database.delete(TABLE_NAME, null, null);
    }
	
	// Cursor to Class
	public PluginType cursorTo(Cursor cursor) {
		PluginType plugin = new PluginType();
		
		int i = 0;
		plugin.id = cursor.getLong(i++);
	    plugin.name = cursor.getString(i++);
	    plugin.value = cursor.getString(i++);
        plugin.value2 = cursor.getString(i++);
		plugin.status = cursor.getInt(i++) == 1;
		PluginType.PluginRefType pluginType = null;
		// Only values longer than one character are parsed, so the empty string maps to null; a
		// name not in PluginRefType makes valueOf throw, which getById catches before returning
		// null.
		if (cursor.getString(i).length() > 1)
			pluginType = PluginType.PluginRefType.valueOf(cursor.getString(i));
		i++;
		plugin.pluginRefType = pluginType;
		plugin.remark = cursor.getString(i++);
		
		return plugin;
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

	public boolean isPluginActive(Integer id) {
		PluginType pluginType;
		// The Integer is widened to Long; the result is false when no row exists or its status is
		// off.
		pluginType = getById(Long.valueOf(id.intValue()));
		if(pluginType != null){
			return pluginType.status;
		}else 
			return false;
	}
}
