/*
 * Fetches files through the download endpoints of a logged-in session: one file as an attachment
 * or as text, a folder as a zip, and a chosen set zipped in two steps (a request that returns a
 * uuid, then a fetch by that uuid). Zip replies are unpacked into a sorted name-to-content map so
 * whole archives compare as one string. Other tests cover direct access by disk path, name clashes
 * in a chosen set, and a zip cancelled through the shared flag map.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.file;
import static com.valvolio.testutil.FilesTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File manager: downloads of a file, a text view, a folder as zip, and a chosen set as one zip. */
@RunWith(RobolectricTestRunner.class)
public class FilesDownloadTest {

	private String session;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		file("D/one.txt", "first");
		file("D/Sub/two.txt", "second");
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * The type parameter is left out when null, to test the default.
	 */
	private WebTestSupport.Reply download(String path, String type) throws Exception {
		return WebTestSupport.get("/webapps/download?path=" + URLEncoder.encode(path, "UTF-8")
				+ (type == null ? "" : "&type=" + type), session);
	}

	/** Entry name to content ("" for folders). */
	private static Map<String, String> unzip(byte[] zip) throws Exception {
		// The TreeMap sorts entry names, so toString gives a fixed order; folder entries have no
		// bytes and map to "".
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			entries.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
		}
		return entries;
	}

	@Test
	public void downloadsFileTextFolderAndChosenSet() throws Exception {
		WebTestSupport.Reply file = download(root() + "/D/one.txt", "file");
		assertEquals("first", file.body);
		assertTrue(file.header("Content-Disposition").startsWith("attachment; filename"));

		WebTestSupport.Reply text = download(root() + "/D/one.txt", "txt");
		assertEquals("first", text.body);
		assertTrue(text.header("Content-Type").startsWith("text/plain"));

		WebTestSupport.Reply folder = download(root() + "/D", "zip");
		// The folder zip keeps the folder's own name as the top entry and lists each directory
		// with a trailing slash.
		assertEquals("{D/=, D/Sub/=, D/Sub/two.txt=second, D/one.txt=first}", unzip(folder.bytes).toString());

		JSONObject chosen = new JSONObject().put("type", "other").put("values",
				new JSONArray().put(root() + "/D/one.txt").put(root() + "/D/Sub/two.txt"));
		// The first step returns a uuid in "data" naming the prepared archive.
		JSONObject uuid = WebTestSupport.post("/webapps/zipdownbefor", chosen.toString(), session).json();
		assertEquals("success", uuid.getString("status"));
		WebTestSupport.Reply zip = WebTestSupport.get("/webapps/zipdownafter?uuid=" + uuid.getString("data"), session);
		assertEquals(200, zip.code);
		// Chosen files are stored by base name only, without their folders.
		assertEquals("{one.txt=first, two.txt=second}", unzip(zip.bytes).toString());
	}

	@Test
	public void downloadWithoutTypeSendsTheFile() throws Exception {
		WebTestSupport.Reply reply = download(root() + "/D/one.txt", null);
		assertEquals(200, reply.code);
		assertEquals("first", reply.body);
	}

	@Test
	public void unknownZipUuidIsNotFound() throws Exception {
		// A uuid never handed out gives 404.
		assertEquals(404, WebTestSupport.get("/webapps/zipdownafter?uuid=none", session).code);
	}

	@Test
	public void diskFileByItsPathNeedsTheSessionAndStaysOnTheDisks() throws Exception {
		// A disk file can also be fetched by its URL-encoded path, but only with the session;
		// without it the reply is 404.
		assertEquals("first", WebTestSupport.get(FilesTestSupport.url(root()) + "/D/one.txt", session).body);
		assertEquals(404, WebTestSupport.get(FilesTestSupport.url(root()) + "/D/one.txt").code);
		File outside = File.createTempFile("outside", ".txt");
		outside.deleteOnExit();
		Files.write(outside.toPath(), "not on a disk".getBytes("UTF-8"));
		// A file outside any listed disk gives 404 even with a session.
		assertEquals(404, WebTestSupport.get(outside.getPath(), session).code);
	}

	@Test
	public void chosenFilesWithOneNameAndNoExtensionAreBothZipped() throws Exception {
		file("D/readme", "top");
		file("D/Sub/readme", "inner");
		JSONObject chosen = new JSONObject().put("type", "other").put("values",
				new JSONArray().put(root() + "/D/readme").put(root() + "/D/Sub/readme"));
		String uuid = WebTestSupport.post("/webapps/zipdownbefor", chosen.toString(), session).json().getString("data");
		WebTestSupport.Reply zip = WebTestSupport.get("/webapps/zipdownafter?uuid=" + uuid, session);
		// The second file with the same name gets "_1" added; with no extension the suffix goes at
		// the end.
		assertEquals("{readme=top, readme_1=inner}", unzip(zip.bytes).toString());
	}

	@Test
	public void cancelStopsTheWholeFolderZip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The flag is set under key 7 before zipping, and zipFile is given the same key 7.
		MydroidApp.sharedData.put(7, true);
		ZipUtil.zipFile(file("D/one.txt", "first").getParent(), out, 7);
		// the file being copied is cut short and no later file is written
		assertEquals(Collections.singleton(""), new HashSet<String>(unzip(out.toByteArray()).values()));
	}
}
