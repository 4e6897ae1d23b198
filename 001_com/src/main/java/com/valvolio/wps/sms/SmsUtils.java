package com.valvolio.wps.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Conversations;
import android.telephony.SmsManager;

import com.valvolio.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsUtils {
	public static JSONArray getSmsList(Context mContext) {

		JSONArray smslist = new JSONArray();
		long startTime = System.currentTimeMillis();
		String projection[] = {"thread_id", "date", "body", "address", "type"};
		Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
		Map<String, JSONObject> threads = new LinkedHashMap<String, JSONObject>();
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = null;
		try{
			cursor = cr.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.CONTACT_ID}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					// Entries with an empty number are skipped.
					if (number.length() > 0) {
						String contact = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
						int contactid = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
						int photoid = cursor.getInt(cursor.getColumnIndex(Phone.PHOTO_ID));
						JSONObject contactInfo = new JSONObject();
						contactInfo.put("contact", contact);
						contactInfo.put("contactid", contactid);
						contactInfo.put("photoid", photoid);
						// Keyed by the raw number; when two contacts share a number, the later row
						// wins.
						contacts.put(number, contactInfo);
					}
				} while (cursor.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
			Logger.error("ContactsContract.CommonDataKinds.Phone.CONTENT_URI excvecption ");
		} finally{
			if(cursor != null)
				cursor.close();
		}
		cursor = null;
		try{
			cursor = cr.query(Sms.CONTENT_URI, projection, null, null, "date DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					JSONObject newMsg = new JSONObject();
					String threadid = cursor.getString(cursor.getColumnIndex("thread_id"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					String msg = cursor.getString(cursor.getColumnIndex("body"));
					String number = cursor.getString(cursor.getColumnIndex("address"));
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					newMsg.put("date", date);
					newMsg.put("body", msg);
					newMsg.put("type", type);
					// Rows arrive newest first, so the first row seen for a thread sets its number
					// and last_msg, and the LinkedHashMap keeps threads ordered by their newest
					// message.
					if(threads.keySet().contains(threadid)){
						threads.get(threadid).getJSONArray("Msg").put(newMsg);
					} else {
						JSONObject threadInfo = new JSONObject();
						threadInfo.put("thread_id", threadid);
						threadInfo.put("number", number);
						threadInfo.put("last_msg", msg);
						// Matching is by exact string, so an address formatted differently from
						// the stored contact number gets no contact fields.
						if(contacts.keySet().contains(number)){
							JSONObject currContactInfo = contacts.get(number);
							if (currContactInfo != null) {
								threadInfo.put("contact", currContactInfo.getString("contact"));
								// JSONObject.getString turns the stored ints into strings, so
								// contactid 42 comes out as "42" here, while insertSentSms puts
								// plain ints.
								threadInfo.put("contactid", currContactInfo.getString("contactid"));
								threadInfo.put("photoid", currContactInfo.getString("photoid"));
							}
						}
						JSONArray arrMsg = new JSONArray();
						arrMsg.put(newMsg);
						threadInfo.put("Msg", arrMsg);
						threads.put(threadid, threadInfo);
					}
				} while (cursor.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
			Logger.error("getSmsList Exception");
		} finally{
			if(cursor != null)
				cursor.close();
		}


		Iterator<JSONObject> iterator = threads.values().iterator();
		while(iterator.hasNext()){
			JSONObject thread = iterator.next();
			smslist.put(thread);
		}
		Logger.info("getSmsList size " + smslist.length());
		Logger.info("getSmsList end time" + (System.currentTimeMillis() - startTime));
		Logger.info("getSmsList threads " + threads.keySet());
		return smslist;
	}

	public static JSONArray sendSmsToNumbers(Context mContext, String message, JSONArray numbers) throws JSONException {
		SmsManager sm = SmsManager.getDefault();
		ContentResolver cr = mContext.getContentResolver();
		JSONArray results = new JSONArray();

		for(int i = 0; i < numbers.length(); i++){
			String number = numbers.getString(i);
			// Each part fits one SMS, so a long message gives several sends and one sent-box row
			// per part, for every number.
			ArrayList<String> parts = sm.divideMessage(message);
			for(String part : parts) {
				sm.sendTextMessage(number, null, part, null, null);
				// Parts whose insert fails add nothing to the results.
				JSONObject smsObj = insertSentSms(cr, number, part);
				if(smsObj != null){
					results.put(smsObj);
				}
			}
		}
		Logger.info("send msg " + results);

		return results;
	}

	public static JSONArray deleteSmsThreads(JSONObject obj, Context mContext) {
		JSONArray deleteSmsIDs = new JSONArray();
		try{
			JSONArray threadIds = obj.getJSONArray("data");
			int nodeCount = threadIds.length();
			for(int i = 0; i < nodeCount; i++){
				int threadId = threadIds.getInt(i);
				// Only threads where at least one row was deleted are reported.
				boolean isDelete = deleteSmsThread(threadId, mContext);
				if(isDelete){
					deleteSmsIDs.put(threadId);
				}
			}
		} catch (Exception e){
			Logger.error("delcontact Exception");
		}
		Logger.info("delete sms " + deleteSmsIDs);

		return deleteSmsIDs;
	}

	public static JSONObject insertSentSms(ContentResolver cr, String number, String body){
		JSONObject obj = null;
		ContentValues values = new ContentValues();
		Uri uri;
		values.put("date", System.currentTimeMillis());
		values.put("read", 0);
		// Type 2 is the sent box; read 0 leaves it unread.
		values.put("type", Sms.MESSAGE_TYPE_SENT);
		values.put("address", number);
		values.put("body", body);
		uri = cr.insert(Sms.CONTENT_URI, values);
		// A null result means the insert failed; otherwise the object always has the number, plus
		// contact and thread fields when their lookups match.
		if(uri != null){
			Logger.info("insert uri " + uri + " number " + number);
			obj = new JSONObject();
			try { obj.put("number", number); } catch (Exception e) {}
			Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			Cursor cur = null;
			try{
				cur = cr.query(personUri, new String[]{PhoneLookup.PHOTO_ID, PhoneLookup._ID}, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					int contactId = cur.getInt(cur
							.getColumnIndex(PhoneLookup._ID));
					int photoId = cur.getInt(cur.getColumnIndex(PhoneLookup.PHOTO_ID));
					obj.put("contactid", contactId);
					obj.put("photoid", photoId);
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally{
				if(cur != null)
					cur.close();
			}

			cur = null;
			try{

				// This is the inserted message's row id; the thread id is read from that row.
				long thread_id = ContentUris.parseId(uri);
				// No row id in the returned uri: take the newest message to this address
				if(thread_id == 0)
				{
					cur = cr.query(Sms.CONTENT_URI, new String[]{"thread_id"},
							"address = ?", new String[]{number}, "date DESC");
					if (cur != null && cur.moveToFirst()) {
						String threadid = cur.getString(cur.getColumnIndex("thread_id"));
						obj.put("thread_id", threadid);
					}
				}
				else {
					cur = cr.query(uri, new String[]{"thread_id"}, null, null, null);
					if (cur != null && cur.moveToFirst()) {
						String threadid = cur.getString(cur.getColumnIndex("thread_id"));
						obj.put("thread_id", threadid);
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally{
				if(cur != null)
					cur.close();
			}
		}
		return obj;
	}

	public static JSONObject getContactByNumber(String number, Context mContext) {
		JSONObject result = new JSONObject();
		ContentResolver cr = mContext.getContentResolver();
		Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				number);

		Cursor cur = null;
		try {
			cur = cr.query(personUri, new String[]{PhoneLookup.PHOTO_ID, PhoneLookup._ID}, null, null, null);
			// Without a matching contact, contactid and photoid are left out.
			if (cur != null && cur.moveToFirst()) {
				int contactId = cur.getInt(cur
						.getColumnIndex(PhoneLookup._ID));
				int photoId = cur.getInt(cur.getColumnIndex(PhoneLookup.PHOTO_ID));
				result.put("contactid", contactId);
				result.put("photoid", photoId);
			}
		} catch (Exception e){
			e.printStackTrace();
			Logger.error("PHOTO_ID Exception ");
		} finally {
			if (cur != null)
				cur.close();
		}

		cur = null;
		try{
			String[] projection = {"thread_id"};
			// Newest first, so the first row gives the most recent thread for this address.
			cur = cr.query(Conversations.CONTENT_URI, projection, "address=?", new String[]{number}, "date DESC");
			if(cur != null && cur.moveToFirst()){
				String threadid = cur.getString(cur.getColumnIndex("thread_id"));
				result.put("thread_id", threadid);
			}
		} catch(Exception e){
			e.printStackTrace();
			Logger.error("cursorConversation Exception");
		} finally{
			if(cur != null)
				cur.close();
		}
		Logger.info("result  " + result.toString());
		return result;
	}

	private static boolean deleteSmsThread(int threadId, Context mContext) {
		try {
			Uri uri = Uri.parse("content://sms/conversations/" + threadId);
			int n = mContext.getContentResolver().delete(uri, null, null);
            if (n > 0) return true;
		} catch (Exception e) {
			Logger.info("delete sms Exception:: " + e);
		}
		// Also false when nothing was deleted or the delete threw.
		return false;
	}

	public static JSONArray searchThreadIds(String key, Context mContext){
        JSONArray ret = new JSONArray();
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = null;
		try {
			// The key is wrapped in % for a substring match; % or _ inside the key also act as
			// wildcards.
			cursor = cr.query(Sms.CONTENT_URI, new String[]{"thread_id",}, "body like ? ", new String[]{"%"+key+"%"}, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// One entry per matching message, so a thread id repeats when several of its
					// messages match.
					int id = cursor.getInt(0);
					ret.put(id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e){
			Logger.info("Exception getSearchByKey");
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}

        return ret;
	}

}
