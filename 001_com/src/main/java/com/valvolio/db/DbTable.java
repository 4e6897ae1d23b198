/*
 * Thin helpers that delete and insert rows in whichever table a subclass names through
 * getTableName.
 */
package com.valvolio.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class DbTable {

	public int deleteRows(SQLiteDatabase db, String whereClause, String[] whereArgs) {
		return db.delete(getTableName(), whereClause, whereArgs);
	}
	
	protected abstract String getTableName();

	public void insertRow(SQLiteDatabase db, ContentValues cv) {
		// A null ContentValues is skipped silently instead of being passed to insert.
		if (cv != null) {
			db.insert(this.getTableName(), null, cv);
		}
	}

	public void insertRows(SQLiteDatabase db, List list) {
		db.beginTransaction();
		try {
			// Goes from last index to first, so rows are inserted in reverse list order;
			// CONFLICT_IGNORE skips rows that break a constraint.
			for (int i = list.size() - 1; i >= 0; i--) {
				ContentValues cv = (ContentValues) list.get(i);
				db.insertWithOnConflict(this.getTableName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
}
