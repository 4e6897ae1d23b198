// Stand-in for the device's contacts provider (authority "com.android.contacts",
// android.provider.ContactsContract), which the host has not got: contacts, raw contacts, their data
// rows (name, phones, emails, websites, addresses, notes, photos, group memberships), groups and
// the phone lookup, kept in SQLite. Each raw contact makes its own contact; a contact's name, photo
// id and lookup key are read from its raw contacts' data rows, as the device's provider joins them.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT_PHOTO = 2, DISPLAY_PHOTO = 3, RAW_CONTACTS = 4,
			RAW_CONTACT = 5, DATA = 6, PHONES = 7, EMAILS = 8, GROUPS = 9, GROUP = 10, PHONE_LOOKUP = 11;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "contacts/#/display_photo", DISPLAY_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null name keeps all contacts in memory only, so they last only while the provider
		// lives, unlike the device's stored contacts.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_type TEXT, account_name TEXT)");
				// Only data1 to data3 and data15 exist here, while the device's data table has
				// data1 through data15, so other data columns cannot be stored.
				d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, data1, data2, data3, data15 BLOB)");
				d.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, deleted INTEGER DEFAULT 0)");
				String of = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = ";
				// Contacts here carry only _id, lookup, photo_id and display_name, fewer columns
				// than the device's provider gives, which include has_phone_number.
				d.execSQL("CREATE VIEW v_contacts AS SELECT c._id AS _id,"
						+ " (SELECT '0r' || min(_id) FROM raw_contacts WHERE contact_id = c._id) AS lookup,"
						+ " (SELECT d._id" + of + "'" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
						+ " (SELECT d.data1" + of + "'" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
						+ " FROM contacts c");
				d.execSQL("CREATE VIEW v_raw AS SELECT r.*, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
						+ " AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS sort_key FROM raw_contacts r");
				d.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name,"
						+ " c.photo_id AS photo_id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
						+ " JOIN v_contacts c ON c._id = r.contact_id");
			}

			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m < 0) {
			// The device's provider serves many more URIs, such as a single contact or data row;
			// here any path the matcher lacks throws.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return m;
	}

	/** The caller's selection, narrowed by one more condition. */
	private static String and(String condition, String selection) {
		return condition + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(String first, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		args.add(first);
		if (selectionArgs != null) {
			Collections.addAll(args, selectionArgs);
		}
		return args.toArray(new String[0]);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (match(uri)) {
		case CONTACTS:
			return db.query("v_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT_PHOTO:
			return db.query("v_data", projection, "contact_id = ? AND mimetype = ?",
					new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
		case RAW_CONTACTS:
			return db.query("v_raw", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("v_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("v_data", projection, and("mimetype = ?", selection), args(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
		case EMAILS:
			return db.query("v_data", projection, and("mimetype = ?", selection), args(Email.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
		case GROUPS:
			return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONE_LOOKUP:
			return lookup(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unsupported query " + uri);
		}
	}

	/** The contacts having a phone number that matches the number as the dialer compares them. */
	private Cursor lookup(String number, String[] projection) {
		List<String> ids = new ArrayList<String>();
		Cursor c = db.query("v_data", new String[]{"contact_id", Phone.NUMBER}, "mimetype = ?",
				new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null);
		while (c.moveToNext()) {
			if (PhoneNumberUtils.compare(number, c.getString(1))) {
				ids.add(c.getString(0));
			}
		}
		c.close();
		// Rows come from the contacts view only, so the matched number and its type, which the
		// device's phone lookup returns, are not columns here.
		return db.query("v_contacts", projection, "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")",
				ids.toArray(new String[0]), null, null, null);
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type, unlike the device's provider.
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		switch (match(uri)) {
		case RAW_CONTACTS:
			ContentValues raw = new ContentValues(values);
			// Each raw contact gets a new contact, where the device's provider may aggregate it
			// into an existing one.
			raw.put("contact_id", db.insert("contacts", "starred", new ContentValues()));
			return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, raw));
		case DATA:
			return ContentUris.withAppendedId(uri, db.insert("data", null, values));
		case GROUPS:
			return ContentUris.withAppendedId(uri, db.insert("groups", null, values));
		default:
			throw new IllegalArgumentException("Unsupported insert " + uri);
		}
	}

	/** A raw contact goes with its data rows, and its contact when no other raw contact is left. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (match(uri)) {
		case RAW_CONTACT:
			String id = uri.getLastPathSegment();
			int n = db.delete("raw_contacts", and("_id = ?", selection), args(id, selectionArgs));
			if (n > 0) {
				db.delete("data", "raw_contact_id = ?", new String[]{id});
				db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
			}
			return n;
		case GROUPS:
			if ("true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
				return db.delete("groups", selection, selectionArgs);
			}
			ContentValues deleted = new ContentValues();
			deleted.put(ContactsContract.Groups.DELETED, 1);
			return db.update("groups", deleted, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unsupported delete " + uri);
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != GROUP) {
			throw new IllegalArgumentException("Unsupported update " + uri);
		}
		return db.update("groups", values, and("_id = ?", selection), args(uri.getLastPathSegment(), selectionArgs));
	}

	/** A contact's display photo: its photo row's bytes, as a file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != DISPLAY_PHOTO) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = query(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(uri.getPathSegments().get(1))
				.appendPath(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).build(), new String[]{Photo.PHOTO}, null, null, null);
		byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		if (photo == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getCacheDir(), "display_photo");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(photo);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
