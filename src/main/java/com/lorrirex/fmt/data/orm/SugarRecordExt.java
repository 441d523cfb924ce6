package com.lorrirex.fmt.data.orm;

import android.database.sqlite.SQLiteDatabase;

import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;

import java.lang.reflect.Method;

/**
 * Gives raw access to Sugar ORM's own database. Abstract, so Sugar makes no table for it.
 */
public abstract class SugarRecordExt extends SugarRecord {

    /**
     * The database Sugar keeps open. Sugar 1.5 does not publish it (SugarContext.getSugarDb() is
     * protected), so it is reached by reflection.
     */
    public static SQLiteDatabase getDb() {
        try {
            // getDeclaredMethod finds the method whatever its access. setAccessible is still
            // needed to call a protected method from this package.
            Method getSugarDb = SugarContext.class.getDeclaredMethod("getSugarDb");
            getSugarDb.setAccessible(true);
            SugarDb sugarDb = (SugarDb) getSugarDb.invoke(SugarContext.getSugarContext());
            return sugarDb.getDB();
        } catch (ReflectiveOperationException e) {
            // Unchecked, so callers need no catch; the sync fails here at run time when the method
            // cannot be found or called.
            throw new IllegalStateException("Sugar database not reachable", e);
        }
    }
}
