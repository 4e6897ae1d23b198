/*
 * Sends create, rename, delete, copy, cut and del_old requests through the explorer endpoint and
 * checks the results on the real external storage directory. Paths in requests are built from
 * root(), which the assertions treat as the same folder as ext. The last test runs a full media
 * scan and reads the documents index, so that renaming or deleting a folder is seen to leave files
 * with similar names indexed.
 */
package com.valvolio.connect.files;

import static com.valvolio.testutil.FilesTestSupport.explorer;
import static com.valvolio.testutil.FilesTestSupport.file;
import static com.valvolio.testutil.FilesTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.valvolio.mediastore.ScannerFiles;
import com.valvolio.scan.ScanLauncher;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File manager: create, rename, delete, and paste by copy or cut. */
@RunWith(RobolectricTestRunner.class)
public class FilesChangeTest {

	private String session;
	private File ext;

	@Before
	public void setUp() throws Exception {
		FilesTestSupport.setUpDevice();
		// Requests name root() paths; assertions inspect the matching folder under ext.
		ext = Environment.getExternalStorageDirectory();
		WebTestSupport.startServer();
		session = FilesTestSupport.login();
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Only the reply status is returned; each test reads the disk itself.
	 */
	private String run(String type, JSONObject fields) throws Exception {
		return explorer(session, fields.put("type", type)).getString("status");
	}

	/**
	 * Create, rename and delete take their arguments nested under "data"; when dst is null,
	 * org.json's put drops the key.
	 */
	private JSONObject data(Object src, String dst) throws Exception {
		return new JSONObject().put("data", new JSONObject().put("src", src).put("dst", dst));
	}

	/**
	 * Copy and cut both go through the "copy" request; attr chooses whether the source is kept.
	 */
	private JSONObject paste(String src, String dst, String attr) throws Exception {
		return new JSONObject().put("src", new JSONArray().put(src)).put("dst", dst).put("attr", attr);
	}

	@Test
	public void createRenameDeleteCopyAndCut() throws Exception {
		assertEquals("success", run("create", data(root() + "/New", null)));
		assertTrue(new File(ext, "New").isDirectory());
		assertEquals("success", run("rename", data(root() + "/New", "Box")));
		assertTrue(new File(ext, "Box").isDirectory());
		assertFalse(new File(ext, "New").exists());

		file("a.txt", "hello");
		assertEquals("success", run("copy", paste(root() + "/a.txt", root() + "/Box", "copy")));
		assertEquals("hello", new String(Files.readAllBytes(new File(ext, "Box/a.txt").toPath())));
		assertTrue(new File(ext, "a.txt").exists());

		file("Sub/b.txt", "b");
		// With attr "cut" the folder and its contents move, so the source Sub no longer exists.
		assertEquals("success", run("copy", paste(root() + "/Sub", root() + "/Box", "cut")));
		assertTrue(new File(ext, "Box/Sub/b.txt").exists());
		assertFalse(new File(ext, "Sub").exists());

		// Delete takes an array, removing a folder with contents and a file in one request.
		assertEquals("success", run("delete", data(new JSONArray().put(root() + "/Box").put(root() + "/a.txt"), null)));
		assertFalse(new File(ext, "Box").exists());
		assertFalse(new File(ext, "a.txt").exists());
	}

	@Test
	public void folderIsNotPastedIntoItself() throws Exception {
		file("Top/Inner/c.txt", "c");
		// Pasting a folder into its own child is refused, and no nested copy is left behind.
		assertEquals("fail", run("copy", paste(root() + "/Top", root() + "/Top/Inner", "copy")));
		assertFalse(new File(ext, "Top/Inner/Top").exists());
	}

	@Test
	public void renameOntoAnExistingNameIsRefused() throws Exception {
		file("x.txt", "x");
		file("y.txt", "y");
		// The status string is spelled as the server returns it; the target keeps its old content.
		assertEquals("dir_file_exits", run("rename", data(root() + "/x.txt", "y.txt")));
		assertEquals("y", new String(Files.readAllBytes(new File(ext, "y.txt").toPath())));
	}

	@Test
	public void deletingOldApkVersionsKeepsTheNewest() throws Exception {
		// The newest version is not last in this order, so the result cannot rely on file order.
		for (String name : new String[] {"n1.apk", "n3.apk", "n2.apk"}) {
			File apk = file("Apks/" + name, name);
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example.notes";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			// The version code is the digit after "n": "n3.apk" gives '3' - '0' = 3.
			info.versionCode = name.charAt(1) - '0';
			// Robolectric's package manager returns this info when the archive at that path is
			// read.
			shadowOf(AppTestSupport.app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
			// Each apk goes through the media scanner before del_old runs.
			ScannerFiles.scanIfMedia(apk, AppTestSupport.app());
		}
		// Only the highest version of the shared package, n3, must survive.
		assertEquals("success", run("del_old", new JSONObject()));
		assertFalse(new File(ext, "Apks/n1.apk").exists());
		assertFalse(new File(ext, "Apks/n2.apk").exists());
		assertTrue(new File(ext, "Apks/n3.apk").exists());
	}

	@Test
	public void pasteIntoAMissingFolderFails() throws Exception {
		file("a.txt", "hello");
		assertEquals("fail", run("copy", paste(root() + "/a.txt", root() + "/Missing", "copy")));
	}

	/** The indexed documents' paths under external storage. */
	private Set<String> documents() throws Exception {
		JSONArray rows = explorer(session, new JSONObject().put("type", "documents")).getJSONArray("data");
		Set<String> paths = new TreeSet<String>();
		for (int i = 0; i < rows.length(); i++) {
			// The external storage path and the slash after it are cut off, so "<ext>/Doc/a.pdf"
			// becomes "Doc/a.pdf"; the TreeSet keeps the order sorted for string comparison.
			paths.add(rows.getJSONObject(i).getString("path").substring(ext.getPath().length() + 1));
		}
		return paths;
	}

	@Test
	public void renameAndDeleteOfAFolderKeepItsSiblingsIndexed() throws Exception {
		// Docs.pdf starts with the folder name Doc, and Boxes.pdf with the new name Box, so
		// matching on a bare prefix would touch them too.
		file("Doc/a.pdf", "a");
		file("Docs.pdf", "s");
		file("Boxes.pdf", "b");
		ScanLauncher.startFullScan(AppTestSupport.app());
		// The scan runs in the background; the test waits until all three documents are indexed.
		WebTestSupport.waitFor(() -> {
			try {
				return documents().size() == 3;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("success", run("rename", data(root() + "/Doc", "Box")));
		assertEquals("[Box/a.pdf, Boxes.pdf, Docs.pdf]", documents().toString());
		assertEquals("success", run("delete", data(new JSONArray().put(root() + "/Box"), null)));
		assertEquals("[Boxes.pdf, Docs.pdf]", documents().toString());
	}
}
