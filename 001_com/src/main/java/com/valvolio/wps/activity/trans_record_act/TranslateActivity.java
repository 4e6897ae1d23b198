/*
 * Lists transfer records from TransRecordDao as one flat list: each day's header is followed by
 * that day's records. load rebuilds the list on create and after every delete. A long press on a
 * record deletes it by id, while one on a header is ignored. The clear button asks for
 * confirmation through WpsDialog before clearing every record. One adapter reads the shared rows
 * list and tells headers (String) from records (TransRecord) by type.
 */
package com.valvolio.wps.activity.trans_record_act;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.dialog.WpsDialog;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.stats.transfer.TransRecord;
import com.valvolio.wps.stats.transfer.TransRecordDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Transfer records: every transferred file, grouped by day with the newest day first. A long
 * press deletes one record; the clear button deletes all of them after confirmation.
 */
public class TranslateActivity extends Activity {

	private TransRecordDao dao;
	private ListView listView;
	/** Day headers (String) followed by that day's records (TransRecord). */
	private final List<Object> rows = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.misc_trans_record);
		dao = new TransRecordDao(this);
		listView = (ListView) findViewById(R.id.misc_trans_list);
		// The empty view shows whenever rows is empty, for example after a clear.
		listView.setEmptyView(findViewById(R.id.misc_trans_empty));
		listView.setAdapter(new RecordAdapter());
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object row = rows.get(position);
				if (!(row instanceof TransRecord)) {
					// A long press on a header is left unconsumed.
					return false;
				}
				// The whole list is rebuilt rather than one row removed, so a day whose last
				// record was deleted loses its header too.
				dao.deleteById(((TransRecord) row).getId());
				load();
				return true;
			}
		});
		findViewById(R.id.misc_trans_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.misc_trans_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WpsDialog.Builder builder = new WpsDialog.Builder(TranslateActivity.this);
				builder.setTitle(R.string.f0);
				builder.setMessage(R.string.misc_trans_clear_confirm);
				builder.setPositiveButton(R.string.a_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dao.clear();
						load();
					}
				});
				builder.setNegativeButton(R.string.as, null);
				builder.create();
				builder.show();
			}
		});
		load();
	}

	private void load() {
		// The reverse-ordered TreeMap sorts the day keys as text, largest first. Newest comes
		// first only when the key text sorts like the day it names, as a zero-padded, year-first
		// format does.
		Map<String, List<TransRecord>> byDate = new TreeMap<String, List<TransRecord>>(Collections.reverseOrder());
		byDate.putAll(dao.groupByDate(0));
		rows.clear();
		for (Map.Entry<String, List<TransRecord>> day : byDate.entrySet()) {
			// Headers are trimmed Strings, and the adapter relies on this type to tell them from
			// records.
			rows.add(day.getKey().trim());
			rows.addAll(day.getValue());
		}
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	private class RecordAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is ignored, so a header's bold
			// typeface is never carried onto a reused record row.
			TextView view = new TextView(TranslateActivity.this);
			// The padding is in raw pixels, not dp.
			view.setPadding(24, 16, 24, 16);
			Object row = rows.get(position);
			if (row instanceof TransRecord) {
				TransRecord record = (TransRecord) row;
				// A record row is the file's last path segment, the trimmed time and the formatted
				// size, separated by three spaces.
				view.setText(new File(record.getFilePath()).getName() + "   " + record.getCurHms().trim() + "   "
						+ CommonUtils.formatSize(record.getFileSize()));
			} else {
				view.setText((String) row);
				view.setTypeface(Typeface.DEFAULT_BOLD);
			}
			return view;
		}
	}
}
