/*
 * Shows two tabs of statistics in a ViewPager linked to a PagerSlidingTabStrip. Each tab is a
 * Total_Fragment that learns its tab from the curIndex argument. initViews sets up the pager and
 * tab titles. onCreate adds the back button and a clear button whose confirmation wipes in-memory
 * and stored statistics, then refreshes the pages through the adapter.
 */
package com.valvolio.wps.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.valvolio.StatsReporter;
import com.valvolio.dialog.WpsDialog;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.stats.StatsDatabase;
import com.valvolio.wps.stats2.StatsManager;
import com.valvolio.wps.view.PagerSlidingTabStrip;

public class TotalActivity extends FragmentActivity{
	PagerSlidingTabStrip tabStrip;
	MyAdapter adapter;
	DisplayMetrics displayMetrics;
	ViewPager viewPager;

	private ImageView clearButton;

	/**
	 * getCount follows titles.length, while getItem builds pages only for positions 0 and 1 and
	 * returns null for any other position.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		int[] titles;

		public MyAdapter(FragmentManager fm, int[] titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				// Both tabs use the same fragment class; only the curIndex argument (0 or 1) tells
				// them apart.
				Bundle bundle1 = new Bundle();
				bundle1.putInt("curIndex", 0);
				fragment = new Total_Fragment();
				fragment.setArguments(bundle1);

				break;
			case 1:
				Bundle bundle2 = new Bundle();
				bundle2.putInt("curIndex", 1);
				fragment = new Total_Fragment();
				fragment.setArguments(bundle2);

				break;
			}
			return fragment;
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged treat every page as removed, so the pager
		 * re-instantiates them and they show current data after a clear.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}


		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}
	}

	/**
	 * Title string resources in tab order; index 0 titles the curIndex 0 page.
	 */
	int[] titleResIds = {R.string.b8,R.string.ce};

	private void initViews() {
		setContentView(R.layout.x);

		displayMetrics = this.getResources().getDisplayMetrics();

		viewPager = (ViewPager) findViewById(R.id.br);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.bq);
		adapter = new MyAdapter(this.getSupportFragmentManager(), titleResIds);
		viewPager.setAdapter(adapter);
		tabStrip.setViewPager(viewPager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();

		((ImageView) findViewById(R.id.bn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		clearButton = (ImageView) findViewById(R.id.bo);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WpsDialog.Builder builder = new WpsDialog.Builder(
						TotalActivity.this);
				builder.setTitle(R.string.f0);
				builder.setMessage(R.string.b9);
				// On confirm: flush StatsReporter, empty StatsManager.entries, reset the stored
				// total to 0, delete the statistics and traffic rows, then refresh the tabs.
				builder.setPositiveButton(R.string.a_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StatsReporter.flush();
						StatsManager.entries.clear();

						MydroidApp.getSettings().setAllTranslateData(0L);
						
						StatsDatabase db = new StatsDatabase(TotalActivity.this);
						
						db.deleteStatics();
						
						db.deleteTraffic();
						
						// Without this refresh, the visible fragments would keep showing the
						// deleted figures.
						adapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(R.string.as, null);
				builder.create();
				builder.show();
			}
		});
	}
}
