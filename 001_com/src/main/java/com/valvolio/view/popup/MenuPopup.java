/*
 * Shows a drop-down menu under an anchor view. addItem fills the items list, the inner adapter
 * draws each item as a text row with its icon on the left, and the ListView's click handler closes
 * the popup before passing the row's position and item code to the OnItemClickListener. Items can
 * be added at any time, and each add refreshes the adapter.
 */
package com.valvolio.view.popup;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu: a list of PopupItems shown under a view; a click closes it and hands the
 * item's code to the listener.
 */
public class MenuPopup extends PopupWindow {

	public interface OnItemClickListener {
		void onItemClick(MenuPopup menu, int position, int itemCode);
	}

	private final Activity activity;
	/**
	 * Display order is list order, and the click handler reads the same list by position, so a
	 * row's position must still match its item when it is clicked.
	 */
	private final List<PopupItem> items = new ArrayList<PopupItem>();
	private final ListView listView;
	private OnItemClickListener listener;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is; only a missing one is created. The padding is 12 dp:
			// at density 2.0 it is 24 px, with 48 px on the right.
			TextView row = view == null ? new TextView(activity) : (TextView) view;
			PopupItem item = items.get(position);
			int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad * 2, pad);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setCompoundDrawablePadding(pad);
			row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			row.setText(item.title);
			return row;
		}
	};

	public MenuPopup(Activity activity) {
		super(activity);
		this.activity = activity;
		listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu is closed before the listener runs, so it is closed whatever the
				// listener does.
				dismiss();
				if (listener != null) {
					listener.onItemClick(MenuPopup.this, position, items.get(position).code);
				}
			}
		});
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setBackground(Drawable drawable) {
		setBackgroundDrawable(drawable);
	}

	/** With replace, an item of the same code already in the menu gives way to this one. */
	public void addItem(PopupItem item, boolean replace) {
		if (replace) {
			// The loop walks backwards so a removal does not skip the next element. Every item
			// with the same code goes, and the new one is appended, so a replaced item moves to
			// the end: codes [1,2,3] plus code 2 with replace gives [1,3,2].
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).code == item.code) {
					items.remove(i);
				}
			}
		}
		items.add(item);
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAt(View anchor) {
		// Showing is skipped while the activity is finishing, because its window may already be
		// gone.
		if (!activity.isFinishing()) {
			showAsDropDown(anchor);
		}
	}
}
