/*
 * Reads and prunes rows of the PAGE table on the handle from SugarRecordExt.getDb(), mixing Sugar
 * ORM finders (find, findById) with direct SQLiteDatabase queries on the same table. Direct
 * queries read the columns in COLUMNS, and cursorTo maps them by position, so the two must keep
 * the same order. markOutDated sets UPDATED to 0 and removeOutDated then deletes rows still at 0,
 * so any row that should survive must get UPDATED set again between the two calls.
 */
package com.lorrirex.fmt.data.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.fmt.data.helper.HelperPage;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.SugarRecordExt;
import com.orm.SugarRecord;

import java.util.List;

public class DataSourcePage {
	// Database fields
	private SQLiteDatabase database;
	private static HelperPage dbHelper;
    private static final String LOG_TAG = "DataSourcePage";
    private static final String TABLE_NAME = "PAGE";
	/**
	 * The order here fixes the indexes cursorTo reads, from ID at 0 to TOTALCOL at 7, so adding or
	 * reordering entries needs the same change there.
	 */
	private static final String[] COLUMNS = {	"ID",
											"PAGETEMPLATEID",
											"MAINPAGESTATUS",
											"PAGETITLE",
                                            "ADSSTATUS",
                                            "FMTID",
                    						"TOTALROW",
                    						"TOTALCOL"};
	
	/**
	 * The context is not used; the handle comes from SugarRecordExt, so this class has no open or
	 * close step.
	 */
	public DataSourcePage(Context context) {
		database = SugarRecordExt.getDb();
	}
	
	/**
	 * Returns the first row with MAINPAGESTATUS 1 in the order Sugar's find lists them, or null
	 * when there is none.
	 */
	public Page getFirstPage() {
        List<Page> list = SugarRecord.find(Page.class, "MAINPAGESTATUS = ?", "1");
        if (list != null && list.size() > 0)
            return list.get(0);
        return null;
	}

    public Page getAdsPage() {
        List<Page> list = SugarRecord.find(Page.class, "ADSSTATUS = ?", "1");
        if (list != null && list.size() > 0)
            return list.get(0);
        return null;
    }

	public Page getById(Long id) {
        return SugarRecord.findById(Page.class, id);
	}
	
	public Page getByTitle(String title) {
		Page p = null;
		// If several rows share a title, only the first is mapped; an exception while mapping is
		// printed and null is returned, and the cursor is closed in finally either way.
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, "PAGETITLE = ?", new String[]{title}, null, null, null);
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
		// id must be non-null because toString is called on it; the result is true when at least
		// one row has that ID.
		Cursor cursor = database.query(true, TABLE_NAME, new String[] { "ID" }, "ID=?", new String[] {id.toString()}, null, null, null, null);
		boolean result = false;
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}

	public void delete(Page p) {
        database.delete(TABLE_NAME, "ID = ?", new String[]{p.id.toString()});
	}
	
	public void clearData() {
	    database.delete(TABLE_NAME, null, null);
    }
	
	//Cursor to Class
	public Page cursorTo(Cursor cursor) {
		Page p = new Page();
		
		int i = 0;
		p.id = cursor.getLong(i++);
		p.page_template_id = cursor.getLong(i++);
		p.main_page_status = cursor.getString(i++).equals("1");
		p.page_title = cursor.getString(i++);
        p.ads_status = cursor.getString(i++).equals("1");
        p.fmt_id = cursor.getLong(i++);
		p.total_row = cursor.getInt(i++);
		p.total_col = cursor.getInt(i++);
		return p;
	}

    public void markOutDated() {
        ContentValues cv = new ContentValues();
        cv.put("updated", "0");
        // Only rows with an ID above 0 are marked.
        database.update(TABLE_NAME, cv, "ID > ?", new String[] {"0"});
    }

    public void removeOutDated() {
        database.delete(TABLE_NAME, "UPDATED=?", new String[] {"0"});
    }

    public Page getNextAds(Long currentPageId) {
        // Ordering by ID with a limit of 1 gives the smallest ads ID above the current one; with
        // ads pages 3, 7 and 9, current 7 yields 9, while current 9 finds nothing here.
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, "ID > ? AND ADSSTATUS = 1", new String[]{currentPageId.toString()}, null, null, "ID", "1");
        Page p = null;
        try {
            if(cursor.moveToFirst()) {
                p = cursorTo(cursor);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        // When no ads page follows, the cycle restarts at the first ads page Sugar finds; null
        // comes back only when no page has ADSSTATUS 1.
        if (p == null)
            p = getAdsPage();

        return p;
    }

    public boolean hasManyAds() {
        boolean b = false;
        // True only when the count exceeds 1; zero or one ads page, or an exception, leaves false.
        Cursor cursor = database.rawQuery("SELECT COUNT(ID) FROM PAGE WHERE ADSSTATUS = ?", new String[]{"1"});
        try {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 1) {
                    b = true;
                } else {
                    b = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return b;
    }

    public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * endTransaction commits only if this was called after beginTransaction; otherwise the work is
	 * rolled back.
	 */
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}
	
}
