package com.valvolio.testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.android.providers.media.MediaProvider;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.util.DiskPathRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's storage side for the file manager: mounted external storage, the media provider
 * stand-in, the MIME types a device knows; files on that storage and explorer commands over HTTP.
 * Call {@link #setUpDevice()} before the app starts (tests and the start command).
 */
public final class FilesTestSupport {

	private static final String[][] MIME_TYPES = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
			{"png", "image/png"}, {"gif", "image/gif"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"},
			{"wav", "audio/x-wav"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"txt", "text/plain"},
			{"pdf", "application/pdf"}, {"doc", "application/msword"}, {"zip", "application/zip"},
			{"apk", "application/vnd.android.package-archive"}};

	private FilesTestSupport() {
	}

	/**
	 * Mounts external storage with this machine's disk sizes, registers the media provider stand-in
	 * and the MIME type table.
	 */
	public static void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(ext, (int) (ext.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (ext.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (ext.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		for (String[] m : MIME_TYPES) {
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(m[0], m[1]);
		}
	}

	/**
	 * Logs a browser in by password, as after a scan login (the scanned session is the password);
	 * returns its SessionID.
	 */
	public static String login() throws Exception {
		AuthState.username = "files-session";
		assertEquals("success", WebTestSupport.post("/webapps/login", "{\"pwd\":\"files-session\"}", null)
				.json().getString("status"));
		return AuthState.username;
	}

	/** A file (and its folders) on external storage. */
	public static File file(String relativePath, byte[] content) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), relativePath);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	public static File file(String relativePath, String text) throws IOException {
		return file(relativePath, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The browser's path of the internal storage root, "/" + its disk label. */
	public static String root() {
		return "/" + DiskPathRegistry.getInternalLabel(AppTestSupport.app());
	}

	/** A path as it goes into a URL's path part. */
	public static String url(String path) {
		return path.replace(" ", "%20");
	}

	/** Posts one explorer command and returns its reply. */
	public static JSONObject explorer(String session, JSONObject command) throws Exception {
		WebTestSupport.Reply r = WebTestSupport.post("/webapps/explorer", command.toString(), session);
		assertEquals(200, r.code);
		return r.json();
	}

	/** The values of one field over the rows of a reply's array. */
	public static String column(JSONArray rows, String field) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			sb.append(rows.getJSONObject(i).optString(field)).append('|');
		}
		return sb.toString();
	}
}
