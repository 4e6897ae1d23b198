/*
 * Checks the download path from the recommended-apps page: the WebView's download listener starts
 * DownloaderService, which fetches an APK in byte ranges from a local HttpServer. The serve
 * handler answers the first request that starts past offset 0 with only 20000 bytes, then holds
 * the connection until the release latch opens and throws. That lets the test bring the task to
 * state 7, destroy the service, and find the task unfinished in DownloadDatabase. A fresh service
 * must then request only the missing bytes, write the whole file and start the installer. Two
 * smaller tests cover saving a task that has no stored row and a server that ends a range early.
 */
package com.valvolio.wps.misc;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvolio.downloader.DownloadDatabase;
import com.valvolio.downloader.DownloadTask;
import com.valvolio.downloader.DownloaderService;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.recommeds.RecommedActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A download started from the recommended-apps page runs in DownloaderService,
 * survives a dropped connection and a restart of the service, and ends at the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedDownloadTest {
	/**
	 * Total APK length in bytes; the resumed range the main test expects is worked out from its
	 * half, 50000.
	 */
	private static final int SIZE = 100000;

	/**
	 * Filled in setUp with (byte) (i * 31), for example 93 at offset 3, so the content varies with
	 * the offset and a chunk written in the wrong place fails assertArrayEquals unless it is
	 * shifted by a multiple of 256.
	 */
	private final byte[] apk = new byte[SIZE];
	/**
	 * Range headers in arrival order; a CopyOnWriteArrayList because server pool threads add to it
	 * while the test thread reads and clears it.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Read and cleared on server threads, hence volatile; once the first drop clears it, every
	 * later request, including the resume, is served in full.
	 */
	private volatile boolean dropSecondHalf = true;
	private HttpServer files;
	private Application app;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < SIZE; i++)
			apk[i] = (byte) (i * 31);
		// Port 0 takes a free ephemeral port, which the tests read back through
		// files.getAddress().getPort() to build their URLs.
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/apps/tool.apk", this::serve);
		// Without an executor, HttpServer runs handlers on its own dispatcher thread, so the
		// handler blocked in release.await would stall every other range request.
		files.setExecutor(Executors.newCachedThreadPool());
		files.start();
		app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted; the test expects the finished file under a Download
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Opens the latch in case a test failed before releasing it, so no handler thread stays
		// parked for up to 15 s; counting down an open latch does nothing.
		release.countDown();
		files.stop(0);
	}

	/** Serves byte ranges. The first request for the second half sends part of it, then drops. */
	private void serve(HttpExchange ex) throws IOException {
		// Every request is expected to carry a Range header; without one, range is null and the
		// substring below throws inside the handler.
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		// "bytes=50000-99999" gives from 50000 and to 99999; an open-ended range such as
		// "bytes=5-" leaves no bounds[1] and throws.
		String[] bounds = range.substring("bytes=".length()).split("-");
		int from = Integer.parseInt(bounds[0]);
		int to = Integer.parseInt(bounds[1]);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
		OutputStream out = ex.getResponseBody();
		// The flag is cleared before anything is written, so only one request is ever cut short,
		// even when requests arrive concurrently.
		if (from > 0 && dropSecondHalf) {
			dropSecondHalf = false;
			// Length 0 sends a chunked body with no declared size, so nothing in the headers tells
			// the client the data is short; from offset 50000 only bytes 50000 to 69999 are sent.
			ex.sendResponseHeaders(206, 0);
			out.write(apk, from, 20000);
			out.flush();
			try {
				// Keeps the connection open with the 20000 bytes delivered until the test has seen
				// the progress notification, or 15 s have passed.
				release.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The exception makes HttpServer abandon the exchange without finishing the chunked
			// body, which the client sees as a broken connection.
			throw new IOException("connection dropped");
		}
		// Normal case: the exact range length is declared and sent, for example 50000 bytes for
		// 50000-99999.
		ex.sendResponseHeaders(206, to - from + 1);
		out.write(apk, from, to - from + 1);
		out.close();
	}

	@Test
	public void downloadResumesAfterARestartAndTheApkGoesToTheInstaller() throws Exception {
		// setup() drives the activity through create, start and resume, so the WebView and its
		// download listener exist before they are looked up.
		RecommedActivity page = Robolectric.buildActivity(RecommedActivity.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/apps/tool.apk";
		// Calls the listener directly, as if the page had offered the APK, with empty user agent
		// and content disposition and SIZE as the content length.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/vnd.android.package-archive", SIZE);

		// Robolectric records the start request but does not run the service, so the test builds
		// DownloaderService itself from the same intent.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloaderService.class.getName(), start.getComponent().getClassName());
		ServiceController<DownloaderService> service = Robolectric.buildService(DownloaderService.class, start).create()
				.startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until the first notification is titled tool.apk, the last segment of the URL.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& "tool.apk".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
		Notification progress = shadowOf(nm).getAllNotifications().get(0);
		// The progress maximum equals the file length, so progress is measured in bytes.
		assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The connection drops; the task stays unfinished in the download database.
		release.countDown();
		// At this point the static download map holds the single task started above, so its first
		// value is that task.
		final DownloadTask task = DownloaderService.getDownloads().values().iterator().next();
		// Waits for state 7, which this test expects after the dropped connection, before the
		// service is destroyed.
		waitFor(() -> task.getState() == 7);
		service.destroy();
		// Exactly one unfinished task must be stored, under the same id and with the same URL as
		// the running task.
		Map<String, DownloadTask> stored = new DownloadDatabase(app).loadUnfinished();
		assertEquals(1, stored.size());
		assertEquals(url, stored.get(task.getId()).getUrl());

		// A new start of the service goes on from where the download stopped.
		ranges.clear();
		// Only create() is called, with no start command, so the download has to be taken up again
		// from the database when the service is created.
		Robolectric.buildService(DownloaderService.class).create();
		// The installer activity is the sign that the resumed download has completed.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(1, ranges.size());
		// Half 50000 plus the 20000 bytes kept gives "bytes=70000-99999": the finished first half
		// and the partial data are not fetched again.
		assertEquals("bytes=" + (SIZE / 2 + 20000) + "-" + (SIZE - 1), ranges.get(0));

		// The finished row is stored under the same task id as the unfinished one.
		DownloadTask done = (DownloadTask) new DownloadDatabase(app).loadFinished().get(task.getId());
		File saved = new File(done.getSavePath());
		assertEquals("tool.apk", saved.getName());
		// A full byte match shows that the resumed data was appended at offset 70000 and not
		// written over earlier bytes.
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at the saved file in a Download directory with MIME type
		// application/vnd.android.package-archive.
		assertTrue(install.getData().getPath().endsWith("/Download/tool.apk"));
	}

	@Test
	public void aTaskWithoutARowIsSaved() throws Exception {
		DownloadTask task = new DownloadTask();
		task.setId("new-task");
		task.setUrl("http://127.0.0.1/apps/new.apk");
		Map<String, DownloadTask> tasks = new java.util.HashMap<String, DownloadTask>();
		tasks.put(task.getId(), task);
		DownloaderService.saveDownloads(app, tasks);
		assertEquals(task.getUrl(), ((DownloadTask) new DownloadDatabase(app).loadUnfinished().get("new-task")).getUrl());
	}

	@Test
	public void aRangeThatEndsEarlyFailsTheDownload() throws Exception {
		// This handler declares no length and closes normally after sending fewer bytes than
		// asked, so the body simply ends early without any error on the connection.
		files.createContext("/apps/short.apk", ex -> {
			// Takes the start offset from a header such as "bytes=50000-99999"; the end offset is
			// ignored.
			int from = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("bytes=(\\d+)-.*", "$1"));
			ex.sendResponseHeaders(206, 0);
			// From offset 0 it sends SIZE / 2 = 50000 bytes, from any later offset 20000, so a
			// range split at 50000 leaves only the second range short.
			ex.getResponseBody().write(apk, from, from > 0 ? 20000 : SIZE / 2);
			ex.close();
		});
		String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/apps/short.apk";
		// Starts the service directly with the intent extras Url, fileName, fileSize (a long) and
		// threadNums set to 2.
		Intent start = new Intent(app, DownloaderService.class).putExtra("Url", url).putExtra("fileName", "short.apk")
				.putExtra("fileSize", (long) SIZE).putExtra("threadNums", 2);
		Robolectric.buildService(DownloaderService.class, start).create().startCommand(0, 1);
		// The download map is static and can still hold tasks from earlier tests, so this task is
		// picked by its URL.
		waitFor(() -> DownloaderService.getDownloads().values().stream().anyMatch(t -> url.equals(t.getUrl())));
		final DownloadTask task = DownloaderService.getDownloads().values().stream().filter(t -> url.equals(t.getUrl())).findFirst().get();
		// The wait ends on state 7 or state 2, so it returns whichever way the download goes; the
		// assert then requires 7.
		waitFor(() -> task.getState() == 7 || task.getState() == 2);
		assertEquals(7, task.getState());
	}
}
