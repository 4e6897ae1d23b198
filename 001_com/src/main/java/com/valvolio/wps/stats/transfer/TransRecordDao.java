/*
 * Records uploaded and pending files in "trans_record_tb" of the shared stats database and reads
 * them back grouped by day. Like SplashDao, the constructor reuses or creates the app-wide
 * StatsDbHelper and opens a writable handle, and each method reopens the handle when it is closed.
 * addUploadRecord and addPendingRecord differ only in the isUpload value, 1 or 2. Both stamp the
 * row with the current local date and time, split into cur_ymd and cur_hms. groupByDate returns
 * the rows as lists keyed by that date, while clear and deleteById remove rows.
 */
package com.valvolio.wps.stats.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.stats.StatsDbHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TransRecordDao {
	StatsDbHelper helper = null;
	SQLiteDatabase db = null;

	public TransRecordDao(Context context) {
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
	 * type 0 returns all rows; any other value filters on isUpload, e.g. 2 for pending files only.
	 */
	public Map groupByDate(int type) {
		Map fileItems = new ArrayMap();
		if (db == null || !db.isOpen()) {
			// Only this method reopens with a readable handle; the others ask for a writable one.
			db = helper.getReadableDatabase();
		}
		Cursor cursor = null;
		if (type == 0) {
			// Highest id first, so each day's list starts with its most recently added record.
			cursor = this.db.query("trans_record_tb", null, null, null, null, null, "id desc");
		} else {
			cursor = this.db.query("trans_record_tb", null, ("isUpload = '" + type + "'"), null, null, null, "id desc");
		}
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TransRecord fileItem = new TransRecord();
				String curYmd = cursor.getString(cursor.getColumnIndex("cur_ymd"));
				fileItem.setCurYmd(curYmd);
				fileItem.setCurHms(cursor.getString(cursor.getColumnIndex("cur_hms")));
				fileItem.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
				fileItem.setFileType(cursor.getInt(cursor.getColumnIndex("fileType")));
				fileItem.setIsUpload(cursor.getInt(cursor.getColumnIndex("isUpload")));
				fileItem.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
				fileItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
				// Rows sharing the same cur_ymd string go into one list; the map's key order
				// follows ArrayMap's hash ordering, not the date.
				if (fileItems.containsKey(curYmd)) {
					((List) fileItems.get(curYmd)).add(fileItem);
				} else {
					List fileItemList = new ArrayList();
					fileItemList.add(fileItem);
					fileItems.put(curYmd, fileItemList);
				}
				cursor.moveToNext();
			}
		}
		// An empty table still yields an empty map, never null.
		cursor.close();
		return fileItems;
	}

	/**
	 * Deletes every row regardless of upload state.
	 */
	public void clear() {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		db.delete("trans_record_tb", null, null);
	}

	public boolean addUploadRecord(File file) {
		boolean result = false;
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		long curTime = System.currentTimeMillis();
		// The "&" only separates date and time: the substrings keep the spaces beside it, so
		// cur_ymd is "yyyy-MM-dd " with a trailing space and cur_hms " HH:mm:ss" with a leading
		// one.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd & HH:mm:ss");
		String curYMdHms = fmt.format(new Date(curTime));
		String curYmd = curYMdHms.substring(0, curYMdHms.indexOf("&"));
		String curHms = curYMdHms.substring(curYMdHms.indexOf("&") + 1);
		ContentValues values = new ContentValues();
		values.put("filePath", file.getPath());
		// Kind code comes from the file name alone, through TransRecord.fileTypeOf.
		values.put("fileType", TransRecord.fileTypeOf(file.getName()));
		values.put("isUpload", 1);
		// File.length() gives 0 for a file that does not exist, so the row is still inserted with
		// size 0.
		values.put("fileSize", file.length());
		values.put("cur_ymd", curYmd);
		values.put("cur_hms", curHms);
		// insert returns the new row id, or -1 when it fails.
		long ret = db.insert("trans_record_tb", null, values);
		if (ret != -1) {
			Logger.debug("insert upload res ok " + file.getName());
			result = true;
		} else {
			Logger.debug("insert upload res fail " + file.getName());
		}
		return result;
	}

	/**
	 * Removes the single row with this id.
	 */
	public void deleteById(int id) {
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		String whereClause = "id='" + id + "'";
		db.delete("trans_record_tb", whereClause, null);
	}

	/**
	 * Same steps as addUploadRecord, but isUpload 2 marks the file as waiting for upload.
	 */
	public boolean addPendingRecord(File file) {
		boolean result = false;
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		long curTime = System.currentTimeMillis();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd & HH:mm:ss");
		String curYMdHms = fmt.format(new Date(curTime));
		String curYmd = curYMdHms.substring(0, curYMdHms.indexOf("&"));
		String curHms = curYMdHms.substring(curYMdHms.indexOf("&") + 1);
		ContentValues values = new ContentValues();
		values.put("filePath", file.getPath());
		values.put("fileType", TransRecord.fileTypeOf(file.getName()));
		values.put("isUpload", 2);
		values.put("fileSize", file.length());
		values.put("cur_ymd", curYmd);
		values.put("cur_hms", curHms);
		long ret = db.insert("trans_record_tb", null, values);
		if (ret != -1) {
			Logger.debug("insert upload res ok " + file.getName());
			result = true;
		} else {
			Logger.debug("insert upload res fail " + file.getName());
		}
		return result;
	}
}
