/*
 * Exercises TotalActivity's two tabs against the in-memory counts in StatsReporter, the upload
 * entries in StatsManager and the totals kept by StatsDatabase. The first test stores an earlier
 * session the way the app does on exit, waiting until the stub ApiServer has received one actions
 * and one traffic report. It then adds data for the current session, reads the tab texts, clears
 * through the screen's dialog and checks that memory, database and display are reset. The second
 * test saves an empty count set before a real one and checks that the stored count still shows.
 * The static stats state outlives test instances, so each test flushes or clears it first.
 */
package com.valvolio.wps.misc;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static com.valvolio.testutil.AppTestSupport.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvolio.StatsReporter;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.TotalActivity;
import com.valvolio.wps.activity.Total_Fragment;
import com.valvolio.wps.stats.StatsDatabase;
import com.valvolio.wps.stats2.StatsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stats screen shows this session's and the stored counts and sizes; clear resets them. */
@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest {
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		// The stub API answers the stats uploads; the first test waits on the reports it receives.
		api = AccountApiSupport.startApi();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	/**
	 * Finds the fragment whose currentIndex equals tab and reads a TextView from its view; ids
	 * such as R.id.gs occur in both tabs, so the lookup has to go through the right fragment.
	 * Every fragment is cast to Total_Fragment, and an AssertionError is thrown when no fragment
	 * has that index.
	 */
	private static String text(TotalActivity screen, int tab, int id) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (((Total_Fragment) f).currentIndex == tab)
				return ((TextView) f.getView().findViewById(id)).getText().toString();
		throw new AssertionError("no tab " + tab);
	}

	@Test
	public void tabsShowTheCountsAndSizesAndClearResetsThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Flushing and clearing the shared static state keeps counts from other tests out of the
		// expected numbers.
		StatsReporter.flush();
		StatsManager.entries.clear();
		// An earlier session, stored in the database as the app does on exit.
		StatsReporter.report(15);
		// Two reports of 15 in the earlier session give the stored count "2" that is read from tab
		// 1.
		StatsReporter.report(15);
		StatsManager.addUploadData("image", 2048, 1);
		StatsManager.uploadStatsData(app);
		waitFor(() -> api.received("actions").size() == 1 && api.received("traffic").size() == 1);
		// This session.
		StatsReporter.report(14);
		StatsManager.addUploadData("video", 1000, 1);

		TotalActivity screen = Robolectric.buildActivity(TotalActivity.class).setup().get();
		// Runs pending tasks so the fragments have filled their views before they are read.
		AppTestSupport.idle();
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.bq);
		// Exactly two tabs, with their titles taken from the string resources.
		assertEquals(2, tabs.getChildCount());
		assertEquals(screen.getString(R.string.b8), ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(screen.getString(R.string.ce), ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("1", text(screen, 0, R.id.gr));
		assertEquals(CommonUtils.formatSize(1000), text(screen, 0, R.id.gs));
		assertEquals("2", text(screen, 1, R.id.gt));
		assertEquals(CommonUtils.formatSize(2048), text(screen, 1, R.id.gs));

		screen.findViewById(R.id.bo).performClick();
		tapDialogButton(R.id.cb);

		// After the confirmation, the in-memory counts and upload entries are both empty.
		assertTrue(StatsReporter.getStats().isEmpty());
		assertTrue(StatsManager.entries.isEmpty());
		StatsDatabase db = new StatsDatabase(app);
		// Cleared stored counts read back as null, not as an empty map, while the stored upload
		// size reads 0.
		assertNull(db.getStaticsCounts());
		assertEquals(0L, db.getTrafficSizes().get("upSize"));
		// Both tabs show the formatted zero size without the screen being reopened.
		assertEquals(CommonUtils.formatSize(0), text(screen, 0, R.id.gs));
		assertEquals(CommonUtils.formatSize(0), text(screen, 1, R.id.gs));
	}

	@Test
	public void aSessionWithoutCountsKeepsTheStoredCountsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StatsReporter.flush();
		StatsDatabase db = new StatsDatabase(app);
		// A session that counted nothing, then one that did.
		db.saveStatics(StatsReporter.getStats(), app, db);
		StatsReporter.report(15);
		db.saveStatics(StatsReporter.getStats(), app, db);

		TotalActivity screen = Robolectric.buildActivity(TotalActivity.class).setup().get();
		AppTestSupport.idle();
		assertEquals("1", text(screen, 1, R.id.gt));
	}
}
