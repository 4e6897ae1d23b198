/*
 * Drives the phone's web handlers end to end through a local relay. Each test gets a link from
 * RelayTestSupport.startLink and sends browser-style requests with s.open or s.post. It then
 * checks status codes, headers, JSON replies and the bytes written to device storage. Requests
 * carry a session id from s.login or from a login page the phone accepted, and ids that were never
 * accepted get 403. setUp creates relaytest/a.txt holding "hello relay" before every test, so
 * several tests depend on that file and its directory; tearDown closes the main screen before
 * stopping the link.
 */
package com.valvolio.connect.packet.proxy3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Telephony;

import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.testutil.RelayTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.AcceptActivity;
import com.valvolio.wps.activity.RealMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A browser reaches the phone's handlers through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayBrowserTest {
	/**
	 * The link made for the current test by startLink; every request goes through it, and tearDown
	 * stops it.
	 */
	private RelayTestSupport s;
	/**
	 * Parent directory of a.txt. It is the upload target and the source path for the download,
	 * range and zip requests.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Device storage is set up first because the next line writes a file into it.
		FilesTestSupport.setUpDevice();
		s = RelayTestSupport.startLink();
		dir = FilesTestSupport.file("relaytest/a.txt", "hello relay").getParentFile();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.closeMain();
		s.stop();
	}

	@Test
	public void rootPageAndLogin() throws Exception {
		// The root, the favicon and the language script are all answered with redirects into
		// /wps/, so only Location is checked. The language file name varies, so only its prefix is
		// compared.
		HttpURLConnection root = s.open("GET", "/", null);
		assertEquals(301, root.getResponseCode());
		assertEquals("/wps/Xplorer.html", root.getHeaderField("Location"));
		assertEquals("/wps/favicon.png", s.open("GET", "/favicon.ico", null).getHeaderField("Location"));
		assertTrue(s.open("GET", "/lang.js", null).getHeaderField("Location").startsWith("/wps/lang/"));

		JSONObject list = new JSONObject().put("type", "list").put("src", "/").put("attr", "all");
		// An id that was never accepted gets 403 before login, and again after login, so the
		// handler admits only the session that logged in, not any id.
		assertEquals(403, s.open("POST", "/webapps/explorer", "guess").getResponseCode());
		// AuthState.username is set to the session constant from RelayTestSupport before the
		// password attempt, and a wrong password must answer "fail".
		AuthState.username = RelayTestSupport.SCANNED_SESSION;
		assertEquals("fail", s.post("/webapps/login", null, new JSONObject().put("pwd", "wrong")).getString("status"));

		// The listing of "/" with attr "all" returns the disks, so at least one entry is expected.
		String session = s.login();
		JSONObject disks = s.post("/webapps/explorer", session, list);
		assertEquals("success", disks.getString("status"));
		assertTrue(disks.getJSONObject("data").getJSONArray("files").length() > 0);
		assertEquals(403, s.open("POST", "/webapps/explorer", "guess").getResponseCode());
	}

	@Test
	public void phoneAcceptsLoginPageSession() throws Exception {
		// A NetworkService instance is set reflectively only so buildLoginPage can produce a page
		// and its session id. It is cleared again, so login2 is handled through the relay while no
		// web server instance is set.
		AppTestSupport.startMain();
		// the id a login page carried; the web server is not running now
		ReflectionHelpers.setStaticField(NetworkService.class, "instance", Robolectric.buildService(NetworkService.class).get());
		String id = WebTestSupport.sessionIdOf(RealMainActivity.buildLoginPage(null));
		ReflectionHelpers.setStaticField(NetworkService.class, "instance", null);
		// login2 blocks until the phone's user answers, so it runs on its own thread. Meanwhile
		// the test waits for the AcceptActivity intent, builds that activity and presses its OK
		// button, then reads the reply with a 30 second limit.
		FutureTask<JSONObject> reply = new FutureTask<JSONObject>(
				() -> s.post("/webapps/login2", null, new JSONObject().put("sessionid", id)));
		new Thread(reply).start();
		Robolectric.buildActivity(AcceptActivity.class, WebTestSupport.waitForActivity(AcceptActivity.class))
				.setup().get().findViewById(R.id.web_accept_ok).performClick();
		assertEquals("success", reply.get(30, TimeUnit.SECONDS).getString("status"));
		// Once accepted, the id from the login page works as an explorer session.
		assertEquals("success", s.post("/webapps/explorer", id,
				new JSONObject().put("type", "list").put("src", "/").put("attr", "all")).getString("status"));
	}

	@Test
	public void filesUploadAndDownloads() throws Exception {
		String session = s.login();
		// The storage mount name plus /relaytest is the browser-side path of dir. a.txt is the
		// only file there at this point, so it is the first entry in the listing.
		String mount = DiskPathRegistry.findMountName(Environment.getExternalStorageDirectory().toString()) + "/relaytest";
		JSONObject listed = s.post("/webapps/explorer", session,
				new JSONObject().put("type", "list").put("src", mount).put("attr", "all"));
		assertEquals("a.txt", listed.getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("name"));
		assertEquals("hello relay", new String(RelayTestSupport.read(s.open("GET", mount + "/a.txt", session)), "UTF-8"));
		// A zero-length file must still answer 200 with an empty body.
		FilesTestSupport.file("relaytest/empty.txt", "");
		HttpURLConnection empty = s.open("GET", mount + "/empty.txt", session);
		assertEquals(200, empty.getResponseCode());
		assertEquals(0, RelayTestSupport.read(empty).length);

		// uploadbeforsd is posted with the target directory before the multipart upload. The
		// uploader then takes the directory from its URL-encoded path parameter.
		assertEquals("success", s.post("/webapps/file/uploadbeforsd", session,
				new JSONObject().put("path", dir.getPath())).getString("status"));
		HttpURLConnection up = s.open("POST", "/webapps/file/uploader?path=" + URLEncoder.encode(dir.getPath(), "UTF-8"), session);
		up.setDoOutput(true);
		up.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = up.getOutputStream();
		// A single part named file1 with boundary XyZ. The file must hold exactly "uploaded
		// bytes", without the CRLF that comes before the closing boundary.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"b.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded bytes\r\n--XyZ--\r\n").getBytes("UTF-8"));
		out.close();
		assertEquals("success", new JSONObject(new String(RelayTestSupport.read(up), "UTF-8")).getString("status"));
		assertEquals("uploaded bytes", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));

		HttpURLConnection down = s.open("GET", "/webapps/download?type=file&path="
				+ URLEncoder.encode(new File(dir, "a.txt").getPath(), "UTF-8"), session);
		// With this Firefox user agent, the Content-Disposition reply must carry the encoded form
		// filename*=UTF-8''a.txt.
		down.setRequestProperty("User-Agent", "Mozilla/5.0 Firefox/115.0");
		assertEquals("hello relay", new String(RelayTestSupport.read(down), "UTF-8"));
		assertTrue(down.getHeaderField("Content-Disposition").contains("filename*=UTF-8''a.txt"));

		HttpURLConnection range = s.open("GET", "/cachefile/file/music" + new File(dir, "a.txt").getPath(), session);
		// Bytes 6 to 10 inclusive of "hello relay" are r, e, l, a, y, so the partial reply must be
		// 206 with body "relay".
		range.setRequestProperty("Range", "bytes=6-10");
		assertEquals(206, range.getResponseCode());
		assertEquals("relay", new String(RelayTestSupport.read(range), "UTF-8"));

		// zipdownbefor returns a uuid in data, and zipdownafter with that uuid streams the
		// archive. Its entry names are read back and must include both files.
		JSONObject zip = s.post("/webapps/zipdownbefor", session, new JSONObject().put("type", "other")
				.put("values", new JSONArray().put(new File(dir, "a.txt").getPath()).put(new File(dir, "b.txt").getPath())));
		assertEquals("success", zip.getString("status"));
		byte[] zipped = RelayTestSupport.read(s.open("GET", "/webapps/zipdownafter?uuid=" + zip.getString("data"), session));
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		assertTrue(names.contains("a.txt") && names.contains("b.txt"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mediaThumbnailAndDownload() throws Exception {
		String session = s.login();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x30 bitmap saved as a real PNG under DCIM gives the gallery an image it can make a
		// thumbnail from.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, png);
		FilesTestSupport.file("DCIM/p.png", png.toByteArray());
		FilesTestSupport.file("Music/s.mp3", "ID3 song bytes");

		JSONObject gallery = s.post("/webapps/explorer", session, new JSONObject().put("type", "getgallery"));
		String thumbUrl = gallery.getJSONArray("data").getJSONObject(0).getString("thumb");
		byte[] thumb = RelayTestSupport.read(s.open("GET", thumbUrl, session));
		// The thumbnail must start with the PNG signature: byte 0x89 followed by "PNG". It is
		// decoded as ISO-8859-1 so each byte maps to one char.
		assertEquals("\u0089PNG", new String(thumb, 0, 4, "ISO-8859-1"));
		// A thumbnail request for a package that does not exist answers 404.
		assertEquals(404, s.open("GET", "/cachefile/thumb/app/no.such.app.png", session).getResponseCode());

		JSONObject music = s.post("/webapps/explorer", session, new JSONObject().put("type", "music"));
		// The music download is addressed by the id from the music listing, not by a path.
		String id = music.getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals("ID3 song bytes", new String(RelayTestSupport.read(
				s.open("GET", "/webapps/downmedia?type=music&id=" + id, session)), "UTF-8"));
	}

	@Test
	public void contactsAndSms() throws Exception {
		PhoneTestSupport.register();
		String session = s.login();
		// The group added through the web handler must then show up in the contactgroup reply.
		assertEquals("success", s.post("/webapps/contact", session,
				new JSONObject().put("type", "addgroup").put("name", "Friends")).getString("status"));
		JSONObject groups = s.post("/webapps/contact", session, new JSONObject().put("type", "contactgroup"));
		assertTrue(groups.toString(), groups.getJSONArray("group").toString().contains("Friends"));

		ContentValues sms = new ContentValues();
		sms.put("address", "5551234");
		sms.put("body", "hi relay");
		sms.put("date", System.currentTimeMillis());
		// Type 1 is Telephony.Sms.MESSAGE_TYPE_INBOX, a received message, and its body must appear
		// in the Data array of the getmsglist reply.
		sms.put("type", 1);
		PhoneTestSupport.insert(Telephony.Sms.CONTENT_URI, sms);
		JSONObject list = s.post("/webapps/sms", session, new JSONObject().put("type", "getmsglist"));
		assertTrue(list.toString(), list.getJSONArray("Data").toString().contains("hi relay"));
	}

	@Test
	public void phoneCommandsEventsAndClose() throws Exception {
		String session = s.login();
		// A line queued on MydroidApp.pending comes back from the msg poll as Data, with the
		// request's UUID echoed.
		MydroidApp.pending.add("INSOK:Notes");
		JSONObject msg = s.post("/webapps/msg", session, new JSONObject().put("UUID", "u-1"));
		assertEquals("INSOK:Notes", msg.getString("Data"));
		assertEquals("u-1", msg.getString("UUID"));
		assertEquals("success", s.post("/webapps/statistics", session, new JSONObject().put("opeaid", 15))
				.getString("status"));

		File apk = FilesTestSupport.file("Download/app.apk", "apk bytes");
		// install takes its paths as an array under src. It must start an activity with the APK
		// MIME type, read back as the next started activity.
		assertEquals("success", s.post("/webapps/install", session,
				new JSONObject().put("src", new JSONArray().put(apk.getPath()))).getString("status"));
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// closeservice is sent as a POST with an empty body, so the output stream is opened and
		// closed at once; the reply body is "OK".
		HttpURLConnection close = s.open("POST", "/webapps/closeservice", session);
		close.setDoOutput(true);
		close.getOutputStream().close();
		assertEquals("OK", new String(RelayTestSupport.read(close), "UTF-8"));
	}

	@Test
	public void loginLinkWithAnUnacceptedSessionGoesToTheLoginPage() throws Exception {
		// A login link whose session was never accepted redirects to the login page without
		// setting a cookie, and that session stays refused.
		HttpURLConnection stale = s.open("GET", "/login.html?session=old-session&lang=en-us", null);
		assertEquals("/wps/login.html", stale.getHeaderField("Location"));
		assertEquals(null, stale.getHeaderField("Set-Cookie"));
		assertEquals(403, s.open("POST", "/webapps/explorer", "old-session").getResponseCode());
		assertEquals("/wps/login.html", s.open("GET", "/login.html", null).getHeaderField("Location"));
	}

	@Test
	public void missingFilesAnswerNotFound() throws Exception {
		String session = s.login();
		String mount = DiskPathRegistry.findMountName(Environment.getExternalStorageDirectory().toString()) + "/relaytest";
		// Both a missing file under the mount and an uploader request without a path parameter
		// answer 404.
		assertEquals(404, s.open("GET", mount + "/gone.txt", session).getResponseCode());
		assertEquals(404, s.open("GET", "/webapps/file/uploader", session).getResponseCode());
	}

	@Test
	public void mediaWithoutExtensionOrThumbnail() throws Exception {
		String session = s.login();
		// A file with no extension is still served through the music cachefile path.
		File song = FilesTestSupport.file("Music/song", "song bytes");
		assertEquals("song bytes", new String(RelayTestSupport.read(
				s.open("GET", "/cachefile/file/music" + song.getPath(), session)), "UTF-8"));
		// a video the device has no thumbnail for: the image reply ends empty
		HttpURLConnection thumb = s.open("GET", "/cachefile/thumb/video/1.png", session);
		assertEquals(200, thumb.getResponseCode());
		assertEquals(0, RelayTestSupport.read(thumb).length);
	}
}
