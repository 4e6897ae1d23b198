/*
 * Builds a statistics page that fills text views with per-operation counts and with total upload
 * and download sizes. onAttach reads the "curIndex" argument, and onCreateView then inflates the
 * layout, binds the views and picks a data source from that index. Index 0 takes counts from
 * StatsReporter and sizes from StatsManager; any other index reads both from a new StatsDatabase.
 * showStats routes each integer key of the count map to its own text view.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvolio.StatsReporter;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.stats.StatsDatabase;
import com.valvolio.wps.stats2.StatsManager;

import java.util.Map;
import java.util.Set;

public class Total_Fragment extends Fragment {

	private TextView statView14, statView15, statView16, statView17,
			statView18;
	private TextView statView21, statView22, statView23, statView24;
	private TextView statView32, statView33, statView34;

	private TextView upSizeView, downSizeView;
	/**
	 * 0 selects StatsReporter and StatsManager, and any other value selects StatsDatabase. It is
	 * set in onAttach, which runs before onCreateView, so the arguments bundle must hold
	 * "curIndex" before the fragment is attached.
	 */
	public int currentIndex = 0;

	private View createView(Activity root) {
		LayoutInflater inflater = LayoutInflater.from(root);
		// Inflating with a null parent means the root's layout parameters from the XML are not
		// applied until the fragment manager adds the view.
		View convertView = inflater.inflate(R.layout.b4, null);

		// Binding has to come first because showStats and the size setters below write into these
		// fields.
		bindViews(convertView);

		if (currentIndex == 0) {
			showStats(StatsReporter.getStats());
			long upSize = StatsManager.getTotalUploadSize();
			long downSize = StatsManager.getTotalDownloadSize();
			upSizeView.setText(CommonUtils.formatSize(upSize));
			downSizeView.setText(CommonUtils.formatSize(downSize));
		} else {
			StatsDatabase database = new StatsDatabase(root);
			showStats(database.getStaticsCounts());
			Map<String, Long> sizeStats = database.getTrafficSizes();
			// Each size defaults to 0 when its key is absent, so a missing entry is never unboxed.
			// For example, a map holding only "upSize" shows the formatted upload size and a
			// formatted 0 for download.
			long upSize = 0;
			long downSize = 0;
			if (sizeStats.containsKey("upSize")) {
				upSize = sizeStats.get("upSize");
			}
			if (sizeStats.containsKey("downSize")) {
				downSize = sizeStats.get("downSize");
			}
			upSizeView.setText(CommonUtils.formatSize(upSize));
			downSizeView.setText(CommonUtils.formatSize(downSize));
		}

		return convertView;
	}

	@Override
	public void onAttach(Activity root) {
	    super.onAttach(root);
	    currentIndex = getArguments().getInt("curIndex");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(getActivity());
	}

	private void bindViews(View convertView) {
		statView14 = (TextView) convertView.findViewById(R.id.gr);
		upSizeView = (TextView) convertView.findViewById(R.id.gs);
		statView15 = (TextView) convertView.findViewById(R.id.gt);
		downSizeView = (TextView) convertView.findViewById(R.id.gu);
		statView23 = (TextView) convertView.findViewById(R.id.gv);
		extraView23 = (TextView) convertView.findViewById(R.id.gw);
		statView33 = (TextView) convertView.findViewById(R.id.gx);
		extraView33 = (TextView) convertView.findViewById(R.id.gy);
		statView34 = (TextView) convertView.findViewById(R.id.gz);
		extraView34 = (TextView) convertView.findViewById(R.id.h0);
		statView24 = (TextView) convertView.findViewById(R.id.h1);
		extraView24 = (TextView) convertView.findViewById(R.id.h2);
		statView21 = (TextView) convertView.findViewById(R.id.h3);
		extraView21 = (TextView) convertView.findViewById(R.id.h4);
		statView32 = (TextView) convertView.findViewById(R.id.h5);
		extraView32 = (TextView) convertView.findViewById(R.id.h6);
		statView17 = (TextView) convertView.findViewById(R.id.h7);
		extraView17 = (TextView) convertView.findViewById(R.id.h8);
		statView16 = (TextView) convertView.findViewById(R.id.h9);
		extraView16 = (TextView) convertView.findViewById(R.id.h_);
		statView18 = (TextView) convertView.findViewById(R.id.ha);
		extraView18 = (TextView) convertView.findViewById(R.id.hb);
		statView22 = (TextView) convertView.findViewById(R.id.hc);
		extraView22 = (TextView) convertView.findViewById(R.id.hd);
	}

	private TextView extraView23, extraView33, extraView34, extraView24,
			extraView21, extraView32, extraView17, extraView16, extraView18,
			extraView22;

	/**
	 * A null or empty map leaves every view with its layout text. Keys with no case are ignored,
	 * and each value is widened to long and shown as a decimal string. For example, {14→3, 99→7}
	 * sets statView14 to "3" and skips 99.
	 */
	private void showStats(Map<Integer, Integer> stats) {
		if (stats != null && stats.size() > 0) {
			for (int op : stats.keySet()) {
				long value = stats.get(op);
				switch (op) {
				case 14:
					statView14.setText(value + "");
					break;
				case 15:
					statView15.setText(value + "");
					break;
				case 16:
					statView16.setText(value + "");
					break;
				case 17:
					statView17.setText(value + "");
					break;
				case 18:
					statView18.setText(value + "");
					break;
				case 21:
					statView21.setText(value + "");
					break;
				case 22:
					statView22.setText(value + "");
					break;
				case 23:
					statView23.setText(value + "");
					break;
				case 24:
					statView24.setText(value + "");
					break;
				case 32:
					statView32.setText(value + "");
					break;
				case 33:
					statView33.setText(value + "");
					break;
				case 34:
					statView34.setText(value + "");
					break;
				}
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

}
