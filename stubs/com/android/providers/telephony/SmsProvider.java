// Stand-in for the device's SMS provider (authority "sms", android.provider.Telephony.Sms), which
// the host has not got: messages in SQLite under content://sms, content://sms/<id>, the inbox and
// sent boxes (content://sms/inbox, /sent), and conversations (content://sms/conversations, one row
// per thread; /conversations/<thread id> for one thread's messages). A new message joins the
// thread of its address, or starts one.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// No file name is given, so the messages live in memory only and are gone when the process
		// ends, unlike the device's stored messages.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
				d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
			}

			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The column and value a uri narrows the messages by: _id, type (inbox 1, sent 2) or thread_id. */
	private static String[] filter(Uri uri) {
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0);
		if (first.equals("inbox")) {
			return new String[]{"type", String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)};
		} else if (first.equals("sent")) {
			return new String[]{"type", String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT)};
		} else if (first.equals("conversations")) {
			return p.size() > 1 ? new String[]{"thread_id", p.get(1)} : null;
		}
		return p.isEmpty() ? null : new String[]{"_id", String.valueOf(ContentUris.parseId(uri))};
	}

	private static String where(Uri uri, String selection) {
		String[] f = filter(uri);
		if (f == null) {
			return selection;
		}
		return f[0] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String[] f = filter(uri);
		if (f != null) {
			args.add(f[1]);
		}
		if (selectionArgs != null) {
			Collections.addAll(args, selectionArgs);
		}
		return args.toArray(new String[0]);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Conversations are plain message rows grouped by thread, without the msg_count and
		// snippet columns the device's provider gives.
		String groupBy = uri.getPathSegments().size() == 1 && uri.getPathSegments().get(0).equals("conversations")
				? "thread_id" : null;
		return db.query("sms", projection, where(uri, selection), args(uri, selectionArgs), groupBy, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, where the device's provider answers vnd.android.cursor.dir/sms
		// or vnd.android.cursor.item/sms.
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String[] f = filter(uri);
		if (f != null && f[0].equals("type")) {
			v.put("type", Integer.parseInt(f[1]));
		}
		ContentValues thread = new ContentValues();
		thread.put("address", v.getAsString("address"));
		db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
		Cursor c = db.query("threads", new String[]{"_id"}, "address = ?", new String[]{v.getAsString("address")}, null, null, null);
		c.moveToFirst();
		v.put("thread_id", c.getLong(0));
		c.close();
		return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, v));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("sms", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, where(uri, selection), args(uri, selectionArgs));
	}
}
