package com.valvolio.wps.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.valvolio.Logger;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.util.FileUtils;
import com.valvolio.wps.MydroidApp;

import java.io.File;

/**
 * The device's media store side of file changes: scans added or removed media, builds the
 * /cachefile thumbnail urls of media rows and sets a music file as a system sound.
 */
public class MediaScanner {

	public static void scanFile(String path) {
		MediaScannerConnection.scanFile(MydroidApp.getInstance(), new String[]{path}, null, null);
	}

	public static void scanDirectory(Context context, String dir) {
		MediaScannerConnection.scanFile(context, new String[]{dir}, null, null);
	}

	/**
	 * type 1 is an image id (or a WeChat image key "-N"), 0 a video id.
	 */
	public static String getThumbUrl(String id, int type) {
		return (type == 1 ? WpsEnv.cache_thumb_img : WpsEnv.cache_thumb_video) + id + ".png";
	}

	public static String getAppThumbUrl(String packageName) {
		return WpsEnv.cache_thumb_app + packageName + ".png";
	}

	/**
	 * type 0 ringtone, 1 notification, 2 alarm. The file gets an audio row if it has none.
	 */
	public static boolean setAsSystemSound(Context context, String path, int type) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri = null;
		Cursor c = context.getContentResolver().query(audioUri, new String[]{MediaStore.Audio.Media._ID},
				MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
		if (c != null) {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(audioUri, c.getLong(0));
			}
			c.close();
		}
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, path);
			values.put(MediaStore.Audio.Media.TITLE, file.getName());
			values.put(MediaStore.Audio.Media.MIME_TYPE, FileUtils.getMimeType(file));
			uri = context.getContentResolver().insert(audioUri, values);
		}
		if (uri == null) {
			return false;
		}
		int ringtoneType = type == 1 ? RingtoneManager.TYPE_NOTIFICATION
				: (type == 2 ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE);
		try {
			RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uri);
		} catch (Exception e) {
			Logger.error("setAsSystemSound " + e);
			return false;
		}
		return true;
	}
}
