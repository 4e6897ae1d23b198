/*
 * Uploads a file through the web API in two steps: a request naming the target folder, which must
 * create it, then a hand-built multipart POST with the same folder path in the query. The test
 * then reads the stored file from external storage and lists the folder through the explorer
 * endpoint.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.column;
import static com.valvolio.testutil.FilesTestSupport.explorer;
import static com.valvolio.testutil.FilesTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File manager: the browser prepares a folder and uploads a file into it. */
@RunWith(RobolectricTestRunner.class)
public class FilesUploadTest {

	private String session;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	@Test
	public void uploadedFileIsStoredAndListed() throws Exception {
		String dir = root() + "/Up";
		// The target folder does not exist yet; this request must create it.
		JSONObject prepared = WebTestSupport.post("/webapps/file/uploadbeforsd",
				new JSONObject().put("path", dir).toString(), session).json();
		assertEquals("success", prepared.getString("status"));
		// root() paths map onto the external storage directory.
		File real = new File(Environment.getExternalStorageDirectory(), "Up");
		assertTrue(real.isDirectory());

		String boundary = "----files-test";
		// The body is built by hand: one part named files[] with filename up.txt, CRLF line ends,
		// and a closing boundary that ends in "--".
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files[]\"; filename=\"up.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded text\r\n--" + boundary + "--\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebTestSupport.port
				+ "/webapps/file/uploader?path=" + URLEncoder.encode(dir, "UTF-8")).openConnection();
		// The boundary in this header must match the one in the body.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		WebTestSupport.Reply reply = WebTestSupport.send(c, "POST", body, session);
		assertEquals("success", reply.json().getString("status"));

		assertEquals("uploaded text", new String(Files.readAllBytes(new File(real, "up.txt").toPath()), "UTF-8"));
		JSONObject list = explorer(session, new JSONObject().put("type", "list").put("src", dir).put("attr", "all"));
		// The uploaded file is the folder's only entry.
		assertEquals("up.txt|", column(list.getJSONObject("data").getJSONArray("files"), "name"));
	}
}
