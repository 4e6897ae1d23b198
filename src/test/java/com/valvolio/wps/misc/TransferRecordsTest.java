/*
 * Creates transfer records the way the upload path does, by writing a file to the cache directory
 * and passing it to CommonUtils.handleDownloadedFile, and also inserts one row straight into
 * trans_record_tb. TranslateActivity's list is then read row by row: each day is a header row
 * followed by its files, the newest day and file first. A long-click deletes one record and the
 * clear button with the dialog confirmation empties both the list and the table, which
 * TransRecordDao.groupByDate(0) confirms. The second test starts from a wps.db left at version 11
 * with a two-column table and checks that a new upload is still recorded and listed after the
 * upgrade.
 */
package com.valvolio.wps.misc;

import static com.valvolio.testutil.AppTestSupport.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.trans_record_act.TranslateActivity;
import com.valvolio.wps.stats.transfer.TransRecordDao;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transfer-records screen lists uploads by day, deletes one, clears all. */
@RunWith(RobolectricTestRunner.class)
public class TransferRecordsTest {

	/**
	 * Writes size zero bytes to a cache file named name, then hands it to the same call the upload
	 * handlers make.
	 */
	private File uploaded(String name, int size) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		// What the upload handlers call once a file has arrived.
		CommonUtils.handleDownloadedFile(app, file, 0);
		return file;
	}

	/**
	 * Renders the row with no view to reuse and reads its text; every row, header or file, is
	 * assumed to render as a TextView.
	 */
	private static String row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return ((TextView) adapter.getView(position, null, list)).getText().toString();
	}

	@Test
	public void uploadsAreListedByDayAndCanBeDeletedAndCleared() throws Exception {
		uploaded("photo.jpg", 2048);
		uploaded("notes.txt", 10);
		// The date and time values carry a trailing and a leading space; the header row shows the
		// date without them.
		MydroidApp.getDbHelper().getWritableDatabase().execSQL("insert into trans_record_tb"
				+ " (cur_ymd, cur_hms, fileType, isUpload, fileSize, filePath) values (?, ?, 4, 1, 5, ?)",
				new Object[] { "2026-01-02 ", " 10:00:00", "/sdcard/old.zip" });

		TranslateActivity screen = Robolectric.buildActivity(TranslateActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.misc_trans_list);
		// Five rows: two day headers and three files.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), row(list, 0));
		// Today's rows list notes.txt before photo.jpg, the order opposite to how they were
		// recorded.
		assertTrue(row(list, 1).startsWith("notes.txt"));
		assertTrue(row(list, 2).startsWith("photo.jpg"));
		assertTrue(row(list, 2).contains(CommonUtils.formatSize(2048)));
		assertEquals("2026-01-02", row(list, 3));
		assertTrue(row(list, 4).startsWith("old.zip"));

		// Long-clicks position 1, notes.txt; its row goes away and photo.jpg moves up under the
		// same header.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(row(list, 1).startsWith("photo.jpg"));
		// Two date groups remain: today's, with photo.jpg, and the older day.
		assertEquals(2, new TransRecordDao(screen).groupByDate(0).size());

		screen.findViewById(R.id.misc_trans_clear).performClick();
		tapDialogButton(R.id.cb);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.misc_trans_empty).getVisibility());
		assertTrue(new TransRecordDao(screen).groupByDate(0).isEmpty());
	}

	@Test
	public void anUpdateFromAnOlderDatabaseKeepsNewRecords() throws Exception {
		// wps.db as an older version left it, with an older table.
		File path = RuntimeEnvironment.getApplication().getDatabasePath("wps.db");
		// The databases directory may not exist before the first open, so it is created here.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("create table trans_record_tb (id INTEGER PRIMARY KEY NOT NULL, filePath VARCHAR)");
		// Version 11 makes the app's helper run its upgrade when it next opens wps.db.
		old.setVersion(11);
		old.close();

		uploaded("photo.jpg", 2048);
		TranslateActivity screen = Robolectric.buildActivity(TranslateActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.misc_trans_list);
		// Two rows, today's header and photo.jpg, so the upload made after the upgrade is listed.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(list, 1).startsWith("photo.jpg"));
	}
}
