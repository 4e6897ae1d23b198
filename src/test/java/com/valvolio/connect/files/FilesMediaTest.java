/*
 * Seeds a photo, song, video and document, plus an image in a WeChat-style folder with the
 * com.tencent.mm package installed. Tests then check the media lists, thumbnails, icons, original
 * files, a byte-range stream, and fetching and deleting media by id. Native graphics mode is on so
 * real PNG and JPEG bytes are produced and decoded. The last tests call WeChatImageScanner and the
 * folder icon resource directly.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.column;
import static com.valvolio.testutil.FilesTestSupport.explorer;
import static com.valvolio.testutil.FilesTestSupport.file;
import static com.valvolio.testutil.FilesTestSupport.root;
import static com.valvolio.testutil.FilesTestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.valvolio.connect.webserver.session.WeChatImageScanner;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** File manager: media lists, thumbnails, icons, originals, streams, and media by id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesMediaTest {

	private String session;
	private File photo;
	private File song;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		// The photo is kept so the original served later can be compared byte for byte.
		photo = file("DCIM/p.png", image(Bitmap.CompressFormat.PNG));
		song = file("Music/s.mp3", "ID3 song bytes");
		file("Movies/v.mp4", "movie bytes");
		file("Documents/r.pdf", "%PDF-1.4");
		// The .nomedia marker sits above the WeChat image folder.
		file("tencent/MicroMsg/.nomedia", "");
		// The WeChat image sits under a 32-character hex folder, then image2/ab.
		file("tencent/MicroMsg/0123456789abcdef0123456789abcdef/image2/ab/w.jpg", image(Bitmap.CompressFormat.JPEG));
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = weChat.packageName;
		// The WeChat package is installed before the server starts.
		shadowOf(AppTestSupport.app().getPackageManager()).installPackage(weChat);
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	private static byte[] image(Bitmap.CompressFormat format) {
		// A 40 by 30 bitmap filled with one colour, compressed at quality 90, yields a small valid
		// image.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	private JSONArray media(String type) throws Exception {
		JSONObject reply = explorer(session, new JSONObject().put("type", type));
		assertEquals("success", reply.getString("status"));
		return reply.getJSONArray("data");
	}

	private static boolean isPng(byte[] bytes) {
		// Bytes 1 to 3 of a PNG are "PNG", after its first signature byte.
		return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
	}

	@Test
	public void listsMediaOnTheDevice() throws Exception {
		JSONArray gallery = media("getgallery");
		// The WeChat image is listed after the device photo, under the folder name "WeChat".
		assertEquals("p.png|w.jpg|", column(gallery, "name"));
		assertEquals("DCIM|WeChat|", column(gallery, "dir"));
		// The WeChat entry has id "-1" rather than a media id.
		assertEquals("-1", gallery.getJSONObject(1).getString("id"));
		assertEquals("s.mp3|", column(media("music"), "name"));
		assertEquals("v.mp4|", column(media("video"), "name"));
		// Documents are polled because their list may fill in after the other media.
		WebTestSupport.waitFor(() -> {
			try {
				return column(media("documents"), "name").equals("r.pdf|");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void sendsThumbnailsIconsOriginalsStreamsAndDeletesMedia() throws Exception {
		JSONArray gallery = media("getgallery");
		assertTrue(isPng(WebTestSupport.get(gallery.getJSONObject(0).getString("thumb"), session).bytes));
		// The WeChat JPEG also gets a PNG thumbnail.
		assertTrue(isPng(WebTestSupport.get(gallery.getJSONObject(1).getString("thumb"), session).bytes));
		assertTrue(isPng(WebTestSupport.get("/cachefile/resource/pdf", session).bytes));
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				WebTestSupport.get("/cachefile/file/img" + url(root()) + "/DCIM/p.png", session).bytes);
		assertEquals("ID3 song bytes", WebTestSupport.get("/cachefile/file/music" + url(root()) + "/Music/s.mp3", session).body);

		String songId = media("music").getJSONObject(0).getString("id");
		WebTestSupport.Reply byId = WebTestSupport.get("/webapps/downmedia?type=music&id=" + songId, session);
		assertEquals("ID3 song bytes", byId.body);

		JSONObject deleted = explorer(session, new JSONObject().put("type", "deletemedia")
				.put("id", new JSONArray().put(songId)).put("flag", "music"));
		assertEquals("success", deleted.getString("status"));
		assertFalse(song.exists());
		assertEquals(0, media("music").length());
	}

	@Test
	public void rangeRequestStreamsOnlyTheRest() throws Exception {
		// A raw connection is used so a Range header can be set.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebTestSupport.port
				+ "/cachefile/file/music" + url(root()) + "/Music/s.mp3").openConnection();
		c.setRequestProperty("Range", "bytes=4-");
		WebTestSupport.Reply reply = WebTestSupport.send(c, "GET", null, session);
		assertEquals(206, reply.code);
		assertEquals("song bytes", reply.body);
		// "ID3 song bytes" is 14 bytes; from offset 4 the last 10 remain, bytes 4 to 13 of 14.
		assertEquals("bytes 4-13/14", reply.header("Content-Range"));
	}

	@Test
	public void unlistableImageFolderEndsItsSearch() throws Exception {
		AtomicBoolean done = new AtomicBoolean(false);
		// Called directly with a null second argument; the done flag must still be set.
		WeChatImageScanner.getSearchResult(0, null, ".jpg", done, new ArrayList<File>());
		assertTrue(done.get());
	}

	@Test
	public void folderMarkersGetTheFolderIcons() throws Exception {
		java.io.InputStream folder = AppTestSupport.app().getResources().openRawResource(com.valvolio.wps.R.drawable.eo);
		// The _folder_.png icon is the exact bytes of the eo drawable.
		assertArrayEquals(folder.readAllBytes(), WebTestSupport.get("/cachefile/resource/_folder_.png", session).bytes);
	}
}
