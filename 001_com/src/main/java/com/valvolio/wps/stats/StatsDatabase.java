/*
 * Stores transfer-traffic and usage-count statistics in a local SQLite database and reads them
 * back for reporting. Traffic flows from saveTrafficRecords, which turns in-memory entries into
 * rows, to saveTraffic, which inserts them and then hands the database to RequestHelper for
 * sending. Usage counts flow through saveStatics, which packs them into one "id:count" string per
 * session row. Rows start with send 0; the markSent methods set it to 1 and the delete methods
 * empty a whole table. Every query first calls openDatabase, because save paths close the shared
 * connection.
 */
package com.valvolio.wps.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.stats2.StatsManager;
import com.valvolio.wps.stats2.StatTypes;
import com.valvolio.wps.util.RequestHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsDatabase {
	StatsDbHelper helper = null;
	/**
	 * Replaced by openDatabase whenever it is null or has been closed, so callers may call close()
	 * and keep using this object.
	 */
	SQLiteDatabase database = null;

	public StatsDatabase(Context context) {
		helper = new StatsDbHelper(context);
		openDatabase();
	}

	private void openDatabase() {
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Returns one JSON object per (date, type, ftype) group with summed counts and sizes. With
	 * isAll false only unsent rows (send 0) are summed; with isAll true the filter is dropped and
	 * sent rows are included too. Any exception yields whatever objects were built so far.
	 */
	public JSONArray getTrafficArray(boolean isAll) {
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			String groupBy = "date ,type , ftype";
			String selection = "send = ?";
			String[] selectionArgs = {"0"};
			String[] columns = {"sum(up) as ups", "sum(upSize) as upSizes", "sum(down) as downs", "sum(downSize) as downSizes", "date", "type", "ftype"};
			if (isAll) {
				selection = null;
				selectionArgs = null;
			}

			openDatabase();
			cursor = database.query("tranfic_tb", columns, selection, selectionArgs, groupBy, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						JSONObject obj = new JSONObject();

						String date = cursor.getString(cursor.getColumnIndex("date"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						String ftype = cursor.getString(cursor.getColumnIndex("ftype"));
						int up = cursor.getInt(cursor.getColumnIndex("ups"));
						long upSize = cursor.getLong(cursor.getColumnIndex("upSizes"));
						int down = cursor.getInt(cursor.getColumnIndex("downs"));
						long downSize = cursor.getLong(cursor.getColumnIndex("downSizes"));

						obj.put("Date", date);
						obj.put("Type", type);
						obj.put("Ftype", ftype);
						obj.put("Up", up);
						obj.put("UpSize", upSize);
						obj.put("Down", down);
						obj.put("DownSize", downSize);

						array.put(obj);
					} while (cursor.moveToNext());
				}
			}

		} catch (Exception e) {
			Logger.i("insert error " + e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return array;
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Inserts each ContentValues row, last element first, inside one transaction; the transaction
	 * is committed only if no exception escapes the loop. The finally block always ends the
	 * transaction, closes the db argument and then calls sendTrafficStats with it, so that call
	 * runs even after a failed insert.
	 */
	public void saveTraffic(List list, Context context, StatsDatabase db) {
		try {
			openDatabase();
			database.beginTransaction();

			for (int i = list.size() - 1; i >= 0; i--) {
				long res = database.insert("tranfic_tb", null, (ContentValues) list.get(i));
				Logger.i("insert tranfic res is " + res);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			db.close();
			RequestHelper.sendTrafficStats(context, db);
		}
	}

	/**
	 * Writes one session row with the packed counters, the elapsed time, channel flag, version
	 * code, current date and send 0. The finally block flushes StatsReporter and calls
	 * sendTimeActions whether or not the insert succeeded.
	 */
	public void saveStatics(Map map, Context context, StatsDatabase db) {
		try {
			// builds "id:count,id:count,..." from the counters
			String tempString = "";
			if (map != null && map.size() > 0) {
				Iterator iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					int id = (Integer) iterator.next();
					// For example the map {14=2, 21=1} builds "14:2,21:1,"; keys and values must
					// be Integers or the cast throws and no row is written.
					tempString += id + ":" + ((Integer) map.get(id)).longValue() + ",";
				}
			}
			String tjCount = CommonUtils.trimChars(tempString, ",");

			ContentValues values = new ContentValues();

			long useTime = 0;
			long startTime = MydroidApp.getSettings().getAppStartTime();
			long endTime = SystemClock.uptimeMillis();
			// A start time of -1 leaves useTime at 0. Otherwise the milliseconds are truncated to
			// whole seconds: a start of 5,000 and an end of 65,999 give 60.
			if (startTime != -1 && endTime != -1) {
				try {
					useTime = (endTime - startTime) / 1000;
				} catch (Exception e) {
					e.printStackTrace();
					useTime = -1;
				}
			}
			values.put("useTime", useTime);
			values.put("flag", MydroidApp.channel);
			values.put("ver", PackageUtils.getVersionCode(PackageUtils.getCurrentPackageName(context, context.getPackageManager()), context.getPackageManager()));
			String date = CommonUtils.getCurrentDate();
			Logger.i("insertAction ------------------cur date " + date);
			values.put("date", date);
			values.put("send", 0);
			values.put("tj_count", tjCount);

			openDatabase();
			long res = database.insert("statics_tb_new", null, values);
			Logger.i("insert TABLE_STATICS_N result " + res);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatsReporter.flush();
			RequestHelper.sendTimeActions(context, db);
		}
	}

	/**
	 * Returns every unsent session row as JSON, with the packed counter string copied unparsed
	 * into "Da".
	 */
	public JSONArray getUnsentStatics() {
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			String selection = "send = ?";
			String[] selectionArgs = {"0"};

			openDatabase();
			cursor = database.query("statics_tb_new", null, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						JSONObject obj = new JSONObject();

						String dt = cursor.getString(cursor.getColumnIndex("date"));
						String flag = cursor.getString(cursor.getColumnIndex("flag"));
						int ver = cursor.getInt(cursor.getColumnIndex("ver"));
						long st = cursor.getLong(cursor.getColumnIndex("useTime"));
						String da = cursor.getString(cursor.getColumnIndex("tj_count"));

						obj.put("Dt", dt);
						obj.put("Flag", flag);
						obj.put("Ver", ver);
						obj.put("St", st);
						obj.put("Da", da);

						array.put(obj);
					} while (cursor.moveToNext());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return array;
	}

	/**
	 * Converts each StatEntry into a traffic row dated today with send 0. The finally block clears
	 * the StatsManager entries even if conversion failed; when at least one row was built it saves
	 * them (which also closes db and starts the send), otherwise it only closes db.
	 */
	public void saveTrafficRecords(Map records, Context context, StatsDatabase db) {
		List list = new ArrayList();
		try {
			Set keys = records.keySet();
			for (String key : (Set<String>) keys) {
				StatTypes.StatEntry entry = (StatTypes.StatEntry) records.get(key);

				ContentValues values = new ContentValues();
				values.put("type", entry.category);
				values.put("ftype", entry.mimeType);
				values.put("up", entry.uploadCount);
				values.put("upSize", entry.uploadSize);
				values.put("down", entry.downloadCount);
				values.put("downSize", entry.downloadSize);
				values.put("send", 0);
				String date = CommonUtils.getCurrentDate();
				values.put("date", date);

				list.add(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatsManager.clearEntries();
			if (list.size() > 0) {
				saveTraffic(list, context, db);
			} else {
				db.close();
			}
		}
	}

	/**
	 * Adds up the packed counters across every session row, sent or not, for the twelve ids
	 * handled by the switch; any other id is parsed but dropped. Rows "14:2,21:1" and "14:3" give
	 * 14=5, 21=1 and 0 for the other ten ids. Returns null instead of a map when the table is
	 * empty, the cursor is null or any segment fails to parse.
	 */
	public Map getStaticsCounts() {
		Map map = new ArrayMap();
		Cursor cursor = null;

		int count_14 = 0, count_15 = 0, count_16 = 0, count_17 = 0, count_18 = 0, count_21 = 0, count_22 = 0,
				count_23 = 0, count_24 = 0, count_32 = 0, count_33 = 0, count_34 = 0;
		int type = 0;
		int count = 0;
		try {
			openDatabase();
			cursor = database.query("statics_tb_new", null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {

						String tjCount = cursor.getString(cursor.getColumnIndex("tj_count"));

						// each entry is "type:count"; a session with no counts stored ""
						String[] entries = tjCount.length() == 0 ? new String[0] : tjCount.split(",");
						for (int i = 0; i < entries.length; i++) {
							String entry = entries[i];
							type = Integer.parseInt(entry.substring(0, entry.indexOf(":")));
							count = Integer.parseInt(entry.substring(entry.indexOf(":") + 1));

							switch (type) {
								case 34:
									count_34 += count;
									break;
								case 33:
									count_33 += count;
									break;
								case 32:
									count_32 += count;
									break;
								case 24:
									count_24 += count;
									break;
								case 23:
									count_23 += count;
									break;
								case 22:
									count_22 += count;
									break;
								case 21:
									count_21 += count;
									break;
								case 18:
									count_18 += count;
									break;
								case 17:
									count_17 += count;
									break;
								case 16:
									count_16 += count;
									break;
								case 15:
									count_15 += count;
									break;
								case 14:
									count_14 += count;
									break;
							}
						}

					} while (cursor.moveToNext());

					map.put(32, count_32);
					map.put(22, count_22);
					map.put(23, count_23);
					map.put(21, count_21);
					map.put(24, count_24);
					map.put(34, count_34);
					map.put(33, count_33);
					map.put(18, count_18);
					map.put(17, count_17);
					map.put(16, count_16);
					map.put(15, count_15);
					map.put(14, count_14);
				} else {
					// The finally block still closes the cursor on this early return.
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Removes all session rows, whether or not they have been marked sent.
	 */
	public void deleteStatics() {
		try {
			openDatabase();
			int count = database.delete("statics_tb_new", null, null);
			Logger.d("deleteData count:" + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets send to 1 on every row still at 0, so getUnsentStatics stops returning them.
	 */
	public void markStaticsSent() {
		try {
			String where = "send = ?";
			String[] whereArgs = {"0"};

			ContentValues values = new ContentValues();
			values.put("send", 1);

			openDatabase();
			int count = database.update("statics_tb_new", values, where, whereArgs);
			Logger.w("updateData count:" + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums upload and download sizes over the whole traffic table, ignoring the send flag. The map
	 * stays empty if the query throws.
	 */
	public Map getTrafficSizes() {
		Map records = new ArrayMap();
		Cursor cursor = null;
		try {
			String[] columns = {"sum(upSize) as upSizes", "sum(downSize) as downSizes"};

			openDatabase();
			cursor = database.query("tranfic_tb", columns, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long upSize = cursor.getLong(cursor.getColumnIndex("upSizes"));
					long downSize = cursor.getLong(cursor.getColumnIndex("downSizes"));

					records.put("upSize", upSize);
					records.put("downSize", downSize);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return records;

	}

	/**
	 * Removes all traffic rows, whether or not they have been marked sent.
	 */
	public void deleteTraffic() {
		try {
			openDatabase();
			int count = database.delete("tranfic_tb", null, null);
			Logger.w("deleteData TABLE_TRANFIC count :" + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets send to 1 on every traffic row still at 0, so getTrafficArray(false) no longer counts
	 * them.
	 */
	public void markTrafficSent() {
		try {
			String where = "send = ?";
			String[] whereArgs = {"0"};

			ContentValues values = new ContentValues();
			values.put("send", 1);

			openDatabase();
			int count = database.update("tranfic_tb", values, where, whereArgs);
			Logger.w("updateTranficData count:" + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
