// Stand-in for the device's media provider (authority "media", android.provider.MediaStore), which
// the host has not got: the images, audio and video tables of the external volume, kept in SQLite
// from the media files on the device's external storage, and their files opened for thumbnails.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private static final String[] TYPES = {"images", "audio", "video"};
	private static final String[] MIMES = {"image/", "audio/", "video/"};
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The helper gets no file name, so SQLite keeps the table in memory and it is empty again
		// each time the process starts, while the device's provider keeps its database on disk.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
						+ " _display_name TEXT, title TEXT, bucket_display_name TEXT, _size INTEGER,"
						+ " date_modified INTEGER, mime_type TEXT, media_type INTEGER, duration INTEGER,"
						+ " artist TEXT, artist_id INTEGER, album TEXT)");
			}

			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** content://media/external/{images|audio|video}/media[/id]: media_type 1, 2 or 3. */
	private static int mediaType(Uri uri) {
		String type = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static int mediaType(String mime) {
		for (int i = 0; mime != null && i < TYPES.length; i++) {
			if (mime.startsWith(MIMES[i])) {
				return i + 1;
			}
		}
		return 0;
	}

	private static String mimeOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/** The caller's selection narrowed to the uri's media type and, for an item uri, its id. */
	private static String where(Uri uri, String selection) {
		return "media_type = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = ?" : "")
				+ (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mediaType(uri)));
		if (uri.getPathSegments().size() > 3) {
			args.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}

	/**
	 * Adds the media files on external storage that have no row (folders holding .nomedia and hidden
	 * names are skipped, as the device's scanner does) and drops rows whose file is gone.
	 */
	private synchronized void sync() {
		Cursor c = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null);
		while (c.moveToNext()) {
			if (!new File(c.getString(1)).exists()) {
				db.delete("files", "_id = ?", new String[]{c.getString(0)});
			}
		}
		c.close();
		walk(Environment.getExternalStorageDirectory());
	}

	private void walk(File dir) {
		File[] files = new File(dir, ".nomedia").exists() ? null : dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				walk(f);
			} else if (mediaType(mimeOf(f.getName())) > 0) {
				ContentValues v = new ContentValues();
				v.put(MediaStore.MediaColumns.DATA, f.getPath());
				db.insertWithOnConflict("files", null, fill(v), SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	/** The columns a scan reads from the file named by _data. */
	private static ContentValues fill(ContentValues v) {
		File f = new File(v.getAsString(MediaStore.MediaColumns.DATA));
		String mime = v.containsKey(MediaStore.MediaColumns.MIME_TYPE) ? v.getAsString(MediaStore.MediaColumns.MIME_TYPE) : mimeOf(f.getName());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
		if (!v.containsKey(MediaStore.MediaColumns.TITLE)) {
			String name = f.getName();
			v.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		}
		v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(mime));
		return v;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each query first walks all of external storage, where the device's provider returns only
		// the rows its media scanner has already written.
		sync();
		return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		if (uri.getPathSegments().size() <= 3) {
			return "vnd.android.cursor.dir/" + TYPES[mediaType(uri) - 1];
		}
		Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
		String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = fill(new ContentValues(values));
		v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
		long id = db.insert("files", null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("files", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
	}

	/** An item's own file, read-only; image thumbnails are decoded from it. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// The mode argument is ignored and the file always opens read-only, while the device's
		// provider also grants write modes such as "w" and "rw".
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
