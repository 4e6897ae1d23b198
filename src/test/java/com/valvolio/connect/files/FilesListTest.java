/*
 * Lists disks and folder contents through the explorer "list" request, whose attr picks folders,
 * files or both. Folders come before files, and hidden entries appear only when the setting allows
 * them. A volume mounted by a broadcast to UsbStateReceiver appears among the disks until it is
 * unmounted. A last test checks that ShellExecutor returns on commands with large output on both
 * streams.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.column;
import static com.valvolio.testutil.FilesTestSupport.explorer;
import static com.valvolio.testutil.FilesTestSupport.file;
import static com.valvolio.testutil.FilesTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.util.ShellExecutor;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.receiver.UsbStateReceiver;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File manager: the browser lists the disks and a folder's entries. */
@RunWith(RobolectricTestRunner.class)
public class FilesListTest {

	private String session;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		file("T/Docs/notes.txt", "n");
		file("T/a.txt", "a");
		// A dot file, to check hidden filtering.
		file("T/.hidden", "h");
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	private JSONObject list(String src, String attr) throws Exception {
		JSONObject reply = explorer(session, new JSONObject().put("type", "list").put("src", src).put("attr", attr));
		assertEquals("success", reply.getString("status"));
		return reply.getJSONObject("data");
	}

	@Test
	public void listsDisksThenFoldersAndFiles() throws Exception {
		// At "/" the disks are listed by name without the leading slash: "/x" gives "x".
		assertTrue(column(list("/", "dir").getJSONArray("files"), "name").contains(root().substring(1) + "|"));

		assertTrue(column(list(root(), "dir").getJSONArray("files"), "name").contains("T|"));
		JSONObject all = list(root() + "/T", "all");
		assertEquals(root() + "/T", all.getString("path"));
		// Folders come first, then files; .hidden is left out by default.
		assertEquals("Docs|a.txt|", column(all.getJSONArray("files"), "name"));
		assertEquals("dir|file|", column(all.getJSONArray("files"), "type"));
		assertEquals("Docs|", column(list(root() + "/T", "dir").getJSONArray("files"), "name"));
		assertEquals("a.txt|", column(list(root() + "/T", "file").getJSONArray("files"), "name"));
		assertEquals("notes.txt|", column(list(root() + "/T/Docs", "all").getJSONArray("files"), "name"));
	}

	@Test
	public void hiddenFilesFollowTheSetting() throws Exception {
		MydroidApp.getSettings().setShowHiddenDirs(true);
		// With hidden entries shown, ".hidden" sorts before "a.txt" because '.' precedes 'a'.
		assertEquals("Docs|.hidden|a.txt|", column(list(root() + "/T", "all").getJSONArray("files"), "name"));
	}

	@Test
	public void mountedVolumeIsListedUntilUnmounted() throws Exception {
		// The fake volume sits beside the external storage folder.
		File usb = new File(Environment.getExternalStorageDirectory().getParentFile(), "usbdisk");
		new File(usb, "photos").mkdirs();
		// The host drops the receiver's <data android:scheme="file"/> from its manifest filter, so the
		// system's broadcast is handed to the manifest receiver directly.
		new UsbStateReceiver().onReceive(AppTestSupport.app(), new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
		// The mounted volume is listed as a disk and can be browsed by its own path.
		assertTrue(column(list("/", "dir").getJSONArray("files"), "name").contains("usbdisk|"));
		assertEquals("photos|", column(list("/usbdisk", "all").getJSONArray("files"), "name"));

		// Unmounting removes it from the disk list again.
		new UsbStateReceiver().onReceive(AppTestSupport.app(), new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)));
		assertFalse(column(list("/", "dir").getJSONArray("files"), "name").contains("usbdisk|"));
	}

	@Test
	public void shellCommandWithMuchOutputEnds() throws Exception {
		// Both streams carry 50000 lines; running on another thread lets the 30-second get fail
		// the test instead of hanging.
		Future<ShellExecutor.CommandResult> read = Executors.newSingleThreadExecutor().submit(
				() -> ShellExecutor.execute("seq 50000 >&2; seq 50000", false, true));
		ShellExecutor.CommandResult result = read.get(30, TimeUnit.SECONDS);
		// Standard output keeps its newlines.
		assertTrue(result.output.endsWith("\n50000\n"));
		// Error lines arrive joined without separators, so the last two, 49999 and 50000, read as
		// "4999950000".
		assertTrue(result.error.endsWith("4999950000"));
		Future<ShellExecutor.CommandResult> unread = Executors.newSingleThreadExecutor().submit(
				() -> ShellExecutor.execute("seq 50000", false, false));
		// With the last argument false only the exit code is checked, and it must arrive within 30
		// seconds.
		assertEquals(0, unread.get(30, TimeUnit.SECONDS).exitCode);
	}
}
