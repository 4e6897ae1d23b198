/*
 * Persists download tasks and their per-thread byte ranges in two SQLite tables, download_main and
 * download_thread, through the StatsDbHelper shared via MydroidApp. Each method reopens the
 * database when it is null or closed, so an instance keeps working after close. Task rows are
 * keyed by the task id string. Thread rows carry that id in id_flag plus their own integer row id,
 * which saveTask writes back into each DownloadThread so updateThreads can match the exact row.
 * The isFinished column separates unfinished (0) from finished (2) tasks when loading.
 */
package com.valvolio.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.stats.StatsDbHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 使用数据库持久化下载列表中各子项对象
 */
public class DownloadDatabase {
	/**
	 * Opened writable in the constructor; every method reopens it if it is null or has been
	 * closed.
	 */
	SQLiteDatabase database = null;

	StatsDbHelper helper = null;

	/**
	 * 获取或创建数据库帮助对象，并打开可写数据库。
	 * 
	 * @param context
	 */
	public DownloadDatabase(Context context) {
		// The helper is shared app-wide: the first instance creates it and stores it in
		// MydroidApp, later instances reuse that one.
		helper = MydroidApp.getDbHelper();
		if (helper == null) {
			helper = new StatsDbHelper(context);
			MydroidApp.setDbHelper(helper);
		}

		if (null != helper) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * 从持久介质中加载下载任务的结点信息
	 * @param id 任务ID
	 * @return 该任务在持久性介质中各线程结点信息集合
	 */
	public List loadThreads(String id) {
		// Returns null for a null id, otherwise a list that is empty when no row has that id_flag.
		List result = null;
		if (id != null) {
			result = new ArrayList();
			// A closed database is reopened readable before the query.
			if (database == null || !database.isOpen()) {
				database = helper.getReadableDatabase();
			}
			String selectStmt = "id_flag = ?";
			Cursor cursor = this.database.query("download_thread", null,selectStmt, new String[] { id }, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					DownloadThread item = new DownloadThread();
					item.setId(cursor.getInt(cursor.getColumnIndex("id")));
					item.setIdFlag(cursor.getString(cursor.getColumnIndex("id_flag")));
					item.setStartTag(cursor.getLong(cursor.getColumnIndex("start_tag")));
					item.setEndTag(cursor.getLong(cursor.getColumnIndex("end_tag")));
					item.setFinishedBytes(cursor.getInt(cursor.getColumnIndex("finished_bytes")));
					result.add(item);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 加载所有未完成的下载任务
	 * @return 所有未完成的下载任务的集合
	 */
	public Map loadUnfinished() {
		// Map from task id to task for rows whose isFinished is 0; it is empty, not null, when
		// none match.
		Map result = new ArrayMap();

		if (database == null || !database.isOpen()) {
			database = helper.getReadableDatabase();
		}

		String selectStmt = "isFinished=?";
		Cursor cursor = this.database.query("download_main", null, selectStmt,new String[] { "0" }, null, null, null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadTask item = new DownloadTask();
				item.setId(cursor.getString(cursor.getColumnIndex("id")));
				item.setUrl(cursor.getString(cursor.getColumnIndex("reasourceUrl")));
				item.setSavePath(cursor.getString(cursor.getColumnIndex("saveAsPath")));
				item.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
				item.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
				item.setFinishSize(cursor.getLong(cursor.getColumnIndex("finishSize")));
				item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex("downloadedTime")));
				item.setState(cursor.getInt(cursor.getColumnIndex("curState")));
				item.setMd5(cursor.getString(cursor.getColumnIndex("file_Md5")));
				item.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadNum")));
				// Mirrors the query filter so the in-memory task carries the same flag as its row.
				item.setFinished(0);
				result.put(item.getId(), item);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * 保存下载任务的描述结点信息
	 * @param item 需要存储的下载结点
	 * @param childs 该子项中各线程结点信息
	 */
	public void saveTask(DownloadTask item, List childs) {
		// Inserts one download_main row, then one download_thread row per child; a null item does
		// nothing.
		if (item != null) {
			if (database == null || !database.isOpen()) {
				database = helper.getWritableDatabase();
			}
			ContentValues values = new ContentValues();
			values.put("reasourceUrl", item.getUrl());
			values.put("saveAsPath", item.getSavePath());
			values.put("fileName", item.getFileName());
			values.put("totalSize", Long.valueOf(item.getTotalSize()));
			values.put("finishSize", Long.valueOf(item.getFinishSize()));
			values.put("downloadedTime", Long.valueOf(item.getDownloadedTime()));
			values.put("curState", Integer.valueOf(item.getState()));
			values.put("file_Md5", item.getMd5());
			values.put("id", item.getId());
			values.put("isFinished", Integer.valueOf(item.isFinished()));
			// threadNum is written only when there are child threads; with none, the column is
			// left out of the insert.
			if ((null != childs) && (childs.size() > 0)) {
				values.put("threadNum", Integer.valueOf(item.getThreadNum()));
			}
			database.insert("download_main", null, values);

			// 保存各线程的下载信息
			if ((null != childs) && (childs.size() > 0)) {
				// For each child, insert returns the new row id, which is cast to int and stored
				// in that DownloadThread; a failed insert returns -1, which becomes the id.
				for (int j = 0; j < childs.size(); j++) {
					values = new ContentValues();
					values.put("start_tag", Long.valueOf(((DownloadThread) childs.get(j)).getStartTag()));
					values.put("end_tag", Long.valueOf(((DownloadThread) childs.get(j)).getEndTag()));
					values.put("finished_bytes", Long.valueOf(((DownloadThread) childs.get(j)).getFinishedBytes()));
					values.put("id_flag", ((DownloadThread) childs.get(j)).getIdFlag());
					// updateThreads matches the row by this id.
					((DownloadThread) childs.get(j)).setId((int) database.insert("download_thread", null, values));
				}
			}
		}
	}

/**
 * 保存各下载任务的信息
 * @param result 需要保存的各下载任务描述结点信息的集合
 */
	public void saveTasks(Map result) {
		// Upsert by id: each task is first updated where its id matches and inserted only when no
		// row changed. Example: a map with one stored and one new task runs two updates; the
		// second touches zero rows and is followed by an insert. A null or empty map does nothing.
		if (result != null && !result.isEmpty()) {
			if (database == null || !database.isOpen()) {
				database = helper.getWritableDatabase();
			}
			Collection<DownloadTask> list = result.values();
			for (DownloadTask item : list) {
				ContentValues values = new ContentValues();
				values.put("reasourceUrl", item.getUrl());
				values.put("saveAsPath", item.getSavePath());
				values.put("fileName", item.getFileName());
				values.put("totalSize", Long.valueOf(item.getTotalSize()));
				values.put("finishSize", Long.valueOf(item.getFinishSize()));
				values.put("downloadedTime", Long.valueOf(item.getDownloadedTime()));
				values.put("curState", Integer.valueOf(item.getState()));
				values.put("threadNum", Integer.valueOf(item.getThreadNum()));
				values.put("file_Md5", item.getMd5());
				values.put("id", item.getId());
				values.put("isFinished", Integer.valueOf(item.isFinished()));
				int rows = database.update("download_main", values, "id = ?", new String[] { String.valueOf(item.getId()) });
				if(rows<=0)
					database.insert("download_main", null, values);
			}
		}
	}

	/**
	 * 载入已经下载结束的任务列表
	 * @return 下载完成的任务列表
	 */
	public Map loadFinished() {
		// Same column mapping as loadUnfinished, but for rows with isFinished = 2, and each task
		// is flagged with 2.
		Map result = new ArrayMap();
		if (database == null || !database.isOpen()) {
			database = helper.getReadableDatabase();
		}
		// 加载main条目
		String selectStmt = "isFinished=?";
		Cursor cursor = database.query("download_main", null, selectStmt,new String[] { "2" }, null, null, null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadTask item = new DownloadTask();
				item.setId(cursor.getString(cursor.getColumnIndex("id")));
				item.setUrl(cursor.getString(cursor.getColumnIndex("reasourceUrl")));
				item.setSavePath(cursor.getString(cursor.getColumnIndex("saveAsPath")));
				item.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
				item.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
				item.setFinishSize(cursor.getLong(cursor.getColumnIndex("finishSize")));
				item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex("downloadedTime")));
				item.setState(cursor.getInt(cursor.getColumnIndex("curState")));
				item.setMd5(cursor.getString(cursor.getColumnIndex("file_Md5")));
				item.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadNum")));
				item.setFinished(2);
				
				result.put(item.getId(), item);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * 从持久化介质中移除一个下载任务的描述结点
	 * 
	 * @param id 任务的ID
	 */
	public void deleteTask(String id) {
		// Removes only the download_main row; thread rows go through deleteThreads by id_flag. A
		// null or empty id does nothing.
		if (!TextUtils.isEmpty(id)) {
			if (database == null || !database.isOpen()) {
				database = helper.getWritableDatabase();
			}
			String deleteStmt = "id = ?";
			database.delete("download_main", deleteStmt, new String[] { id });
		}
	}
	/**
	 * 从持久化介质中移除多个下载任务的描述结点
	 * @param ids 要删除的多个下载任务ID集合
	 */
	public void deleteTasks(List ids){
		// Each element is cast to String and deleted one by one; a null list does nothing.
		if(null!=ids){
			for(String id : (List<String>)ids){
				this.deleteTask(id);
			}
		}
	}
	
	/**
	 * 按任务ID从持久化介质中移除其下载线程结点
	 * 
	 * @param childs
	 *            任务ID的集合
	 */
	public void deleteThreads(List childs) {
		// Elements are task id strings, not DownloadThread objects: every download_thread row
		// whose id_flag equals the id is deleted.
		if ((null != childs) && (!childs.isEmpty())) {
			if (database == null || !database.isOpen()) {
				database = helper.getWritableDatabase();
			}
			Iterator iter = childs.iterator();
			while (iter.hasNext()) {
				String id = (String) iter.next();
				String deleteStmt = "id_flag=?";
				database.delete("download_thread", deleteStmt, new String[] { String.valueOf(id) });
			}
		}
	}

	/**
	 * 更新下载线程
	 * 
	 * @param threadInfos
	 *            线程描述信息集合
	 */
	public void updateThreads(Map threadInfos) {
		// Map values are lists of DownloadThread. Only finished_bytes, start_tag and end_tag are
		// written, and a thread with no matching row is not inserted.
		if ((null == threadInfos) || (threadInfos.isEmpty())) {
			return;
		}
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
		Iterator it = threadInfos.values().iterator();
		while (it.hasNext()) {
			List threads = (List) it.next();
			for (DownloadThread info : (List<DownloadThread>)threads) {
				ContentValues values = new ContentValues();
				values.put("finished_bytes", Long.valueOf(info.getFinishedBytes()));
				values.put("start_tag", Long.valueOf(info.getStartTag()));
				values.put("end_tag", Long.valueOf(info.getEndTag()));
				String whereStr = "id_flag=? and id=? ";
				// Rows are matched on both the task ID and their own row id, set by saveTask or
				// loadThreads.
				database.update("download_thread", values, whereStr, new String[] { info.getIdFlag() + "",info.getId() + "" });
			}
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// Closing is harmless when already closed, and later calls reopen the database on demand.
		if ((null != database) && (database.isOpen()))
			database.close();
	}
}
