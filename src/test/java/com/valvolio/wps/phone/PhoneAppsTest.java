/*
 * Drives the phone-management web commands through WebTestSupport's server with a login session:
 * listing installed apps and APK files, installing, backing up and uninstalling, and reading the
 * events the phone queues for the browser through PhoneTestSupport.poll. Robolectric only records
 * the installer and uninstaller activities, so the test sends the package broadcasts itself after
 * each one. Two further tests call RootShell and ShellExecutor.runSu directly to check that every
 * command line's output comes back, that a flood of stderr does not stall the call, and that a
 * shared shell keeps one call's output out of the next.
 */
package com.valvolio.wps.phone;

import static com.valvolio.testutil.PhoneTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.util.PackageUtils;
import com.valvolio.util.RootShell;
import com.valvolio.util.ShellExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The browser lists, installs, uninstalls and backs up apps; the phone tells it the outcome. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppsTest {

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Builds {"type": type, "data": {"src": [pkg]}}, the body used here for backup and uninstall.
	 */
	private static JSONObject apps(String type, String pkg) throws Exception {
		return new JSONObject().put("type", type).put("data", new JSONObject().put("src", new JSONArray().put(pkg)));
	}

	@Test
	public void listInstallUninstallAndBackUpApps() throws Exception {
		FilesTestSupport.setUpDevice();
		PhoneTestSupport.install("com.example.notes", "Notes");
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/self.apk");
		apk.getParentFile().mkdirs();
		// A file from the build output is copied to Download/self.apk so the APK listing has
		// exactly one file to find.
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		WebTestSupport.startServer();
		String session = FilesTestSupport.login();

		JSONObject list = command("explorer", session, new JSONObject().put("type", "allapps").put("flag", "apps").put("refresh", "refresh"));
		String listed = list.getJSONObject("data").getJSONArray("List").toString();
		assertTrue(listed, listed.contains("\"appName\":\"Notes\""));
		// A listed package also gets a non-empty PNG thumbnail at a path built from its package
		// name.
		assertTrue(WebTestSupport.get("/cachefile/thumb/app/com.example.notes.png", session).bytes.length > 0);
		// Polls until the apks listing reports Num 1; checked exceptions are rethrown unchecked
		// because the wait condition cannot declare them.
		WebTestSupport.waitFor(() -> {
			try {
				return command("explorer", session, new JSONObject().put("type", "allapps").put("flag", "apks").put("refresh", ""))
						.getJSONObject("data").getInt("Num") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		assertEquals("success", command("install", session, new JSONObject().put("src", new JSONArray().put(apk.getPath()))).getString("status"));
		// Installing starts an activity with the package-archive MIME type, which the test only
		// inspects.
		Intent installer = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The added broadcast names the app's own package, and the next event read by the browser
		// must start with "INSOK:".
		PhoneTestSupport.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, AppTestSupport.app().getPackageName());
		String events = PhoneTestSupport.poll(session);
		assertTrue(events, events.startsWith("INSOK:"));

		assertEquals("success", command("explorer", session, apps("backup", "com.example.notes")).getString("status"));
		// The backup file name is built from the app label and version, Notes_1.0.apk, in
		// BackupApps.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BackupApps/Notes_1.0.apk").isFile());

		assertEquals("success", command("explorer", session, apps("uninstall", "com.example.notes")).getString("status"));
		// Uninstall starts an activity whose data is "package:" plus the package name.
		assertEquals("package:com.example.notes", shadowOf(AppTestSupport.app()).getNextStartedActivity().getDataString());
		shadowOf(AppTestSupport.app().getPackageManager()).removePackage("com.example.notes");
		// The package is removed from the package manager before the removed broadcast, so the
		// event is "UNINS:" with package, label and "apps".
		PhoneTestSupport.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		assertEquals("UNINS:com.example.notes:Notes:apps", PhoneTestSupport.poll(session));
	}

	@Test
	public void appListLoadsAgainAfterTheCacheIsCleared() throws Exception {
		FilesTestSupport.setUpDevice();
		PhoneTestSupport.install("com.example.notes", "Notes");
		WebTestSupport.startServer();
		String session = FilesTestSupport.login();
		JSONObject allApps = new JSONObject().put("type", "allapps").put("flag", "apps").put("refresh", "");
		command("explorer", session, allApps);
		// A listing is loaded before PackageUtils.clearCache(), so the second listing has to be
		// built again and must still include Notes.
		PackageUtils.clearCache();
		String listed = command("explorer", session, allApps).getJSONObject("data").getJSONArray("List").toString();
		assertTrue(listed, listed.contains("\"appName\":\"Notes\""));
	}

	@Test
	public void rootShellRunsEveryLineAndEndsAfterMuchStderr() throws Exception {
		StringBuffer out = new StringBuffer();
		// Exit code 0 and both lines of output show that each line of the script was run.
		assertEquals(0, RootShell.getInstance().exec("echo a\necho b", out));
		assertEquals("a\nb\n", out.toString());

		StringBuffer lines = new StringBuffer();
		StringBuffer err = new StringBuffer();
		// Runs on another thread with a 30 s timeout so a hang fails the test; 50000 lines on
		// stderr are far more than a typical pipe buffer holds, so the call only returns if stderr
		// is drained.
		Future<Integer> rc = Executors.newSingleThreadExecutor().submit(() -> RootShell.getInstance().exec("seq 50000 >&2; echo done", lines, err));
		assertEquals(0, (int) rc.get(30, TimeUnit.SECONDS));
		assertEquals("done\n", lines.toString());
		// All of stderr arrives in err, up to the last number, and stdout holds only "done".
		assertTrue(err.toString().endsWith("\n50000\n"));
	}

	@Test
	public void sharedRootShellKeepsEachCallsOutputApart() throws Exception {
		// The output of "echo one" must not turn up in the next call's result.
		ShellExecutor.runSu(new String[]{"echo one"}, false);
		assertEquals("two\n", ShellExecutor.runSu(new String[]{"echo two"}, true).output);
		Future<ShellExecutor.CommandResult> r = Executors.newSingleThreadExecutor().submit(
				() -> ShellExecutor.runSu(new String[]{"seq 50000 >&2", "echo three"}, true));
		assertEquals("three\n", r.get(30, TimeUnit.SECONDS).output);
	}
}
