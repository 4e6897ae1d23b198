/*
 * Stores and reads splash image records in the "splash_tb" table of the shared stats database: an
 * id, a download URL, a validity window given by start and end time, and a local save path. The
 * constructor reuses the app-wide StatsDbHelper held by MydroidApp, or creates and registers one
 * if none exists. It then opens a writable handle. Each method reopens that handle if it is null
 * or closed before touching the table. SplashLoader drives the methods: it inserts new rows, loads
 * them all, writes back the downloaded image path and deletes expired rows, while findSavePath
 * serves the image to show for a given moment.
 */
package com.valvolio.wps.stats.splash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.stats.StatsDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashDao {
	/**
	 * Shared helper; registering it in MydroidApp lets TransRecordDao and later instances use the
	 * same database helper.
	 */
	StatsDbHelper helper = null;
	/**
	 * Cached handle, reopened on demand by every method.
	 */
	SQLiteDatabase db = null;

	public SplashDao(Context context) {
		this.helper = MydroidApp.getDbHelper();
		if (helper == null) {
			helper = new StatsDbHelper(context);
			MydroidApp.setDbHelper(helper);
		}
		if(helper!=null){
			this.db = helper.getWritableDatabase();
		}
	}

	/**
	 * 更新指定启动图的保存路径到数据库
	 */
	public boolean updateSavePath(SplashMode splashMode) {
		boolean result = false;
		if (splashMode != null) {
			if (helper != null) {
				if (db == null || !db.isOpen()) {
					db = helper.getWritableDatabase();
				}
			}
			ContentValues values = new ContentValues();
			values.put("save_path", splashMode.getSavePath());
			// update returns the number of changed rows, so an id that is not in the table gives
			// 0, which is not below zero and still yields true.
			int ret = db.update("splash_tb", values, "id = '" + splashMode.getId() + "'", null);
			if (ret < 0) {
				Logger.info("insert updateSplashMode fail id is " + splashMode.getId());
			} else {
				Logger.info("insert updateSplashMode ok id is " + splashMode.getId());
				result = true;
			}
		}
		// Stays false only when splashMode is null.
		return result;
	}

	/**
	 *插入启动图数据到数据库
	 */
	public void insertAll(List data) {
		if (helper != null) {
			if (db == null || !db.isOpen()) {
				db = helper.getWritableDatabase();
			}
		}
		if (data != null) {
			if (data.size() > 0) {
				// Each element is cast to SplashMode; an element of another type throws outside
				// the try below and stops the remaining inserts.
				for (int i = 0; i < data.size(); i++) {
					ContentValues values = new ContentValues();
					int recordId = ((SplashMode) data.get(i)).getId();
					values.put("id", recordId);
					values.put("down_path", ((SplashMode) data.get(i)).getDownPath());
					values.put("start_time", ((SplashMode) data.get(i)).getStartTime());
					values.put("end_time", ((SplashMode) data.get(i)).getEndTime());
					values.put("save_path", ((SplashMode) data.get(i)).getSavePath());
					// The try wraps one insert only, so a failing row is logged and the loop goes
					// on with the next one.
					try {
						long ret = db.insert("splash_tb", null, values);
						if (ret == -1) {
							Logger.debug("insert splashModes fail id is " + recordId);
						} else {
							Logger.debug("insert splashModes  ok id is " + recordId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 *从数据库查询所有的启动图数据不包括图片信息
	 */
	public List loadAll() {
		if (helper != null) {
			if (db == null || !db.isOpen()) {
				db = helper.getWritableDatabase();
			}
		}
		Cursor cursor = null;
		// Stays null when the table is empty or the query throws, so callers get null rather than
		// an empty list.
		List result = null;
		try {
			cursor = db.query("splash_tb", null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				result = new ArrayList();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SplashMode splashMode = new SplashMode();
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					splashMode.setId(id);
					splashMode.setDownPath(cursor.getString(cursor.getColumnIndex("down_path")));
					splashMode.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
					splashMode.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
					splashMode.setSavePath(cursor.getString(cursor.getColumnIndex("save_path")));
					result.add(splashMode);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally covers a read that fails midway; result then holds the rows read
			// before the failure.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 从本地数据库中查询在指定时间有效、且图片文件存在的启动图的图片地址
	 */
	public String findSavePath(long time) {
		Cursor cursor = null;
		if (helper != null) {
			if (db == null || !db.isOpen()) {
				db = helper.getWritableDatabase();
			}
		}
		try {
			// Matches rows valid at time, i.e. start_time <= time < end_time, earliest start
			// first; with time 150 a row 100..200 matches, a row 200..300 does not.
			cursor = db.query("splash_tb", new String[] { "save_path" }, "start_time <=  " + time + " and end_time > " + time, null,null, null, "start_time ASC");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String savePath = cursor.getString(cursor.getColumnIndex("save_path"));
						// Rows still carrying the empty path set by SplashLoader, or whose file is
						// gone, are skipped in favour of the next valid row.
						if (savePath != null && savePath.length() > 0) {
							File file = new File(savePath);
							if (file.exists()) {
								return savePath;
							}
						}
						cursor.moveToNext();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Reached when no valid row has an existing file, or the query failed.
		return null;
	}

	/**
	 * Called by SplashLoader only after the expired row's image file was deleted.
	 */
	public void deleteById(int id) {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		String whereClause = "id = '" + id + "'";
		db.delete("splash_tb", whereClause, null);
		Logger.debug("维护闪屏的数据表，把过期的图片数据从表中删除 id " + id);
	}
}
