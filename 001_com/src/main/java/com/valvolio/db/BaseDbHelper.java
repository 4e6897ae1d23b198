/*
 * Base for SQLite helpers whose subclasses supply their schema as lists of SQL strings. onCreate
 * runs the create list, and onUpgrade runs the upgrade list, both in list order.
 */
package com.valvolio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** An SQLiteOpenHelper whose subclasses list their schema as SQL statements. */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

	protected BaseDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	protected abstract List getCreateStatements();

	protected abstract List getUpgradeStatements();

	@Override
	public void onCreate(SQLiteDatabase db) {
		execAll(db, getCreateStatements());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same upgrade list runs whatever oldVersion and newVersion are, so its statements
		// must work from any earlier schema.
		execAll(db, getUpgradeStatements());
	}

	private void execAll(SQLiteDatabase db, List sqls) {
		for (Object sql : sqls) {
			// Each element must be a String, or the cast throws partway through and leaves the
			// earlier statements applied.
			db.execSQL((String) sql);
		}
	}
}
