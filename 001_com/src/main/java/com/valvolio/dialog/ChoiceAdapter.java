/*
 * Supplies rows for a single-choice list: each row shows one of the given texts plus a check mark
 * that is set only on the row whose index equals the stored checked index. Callers move the mark
 * with setCheckedPosition and then must call notifyDataSetChanged so the visible rows redraw.
 */
package com.valvolio.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valvolio.wps.R;

public class ChoiceAdapter extends BaseAdapter {
	private Context context;
	private CharSequence[] items;
	private int checkedIndex;

	public ChoiceAdapter(Context context, CharSequence[] items,
			int checkedIndex) {
		super();
		this.context = context;
		this.items = items;
		this.checkedIndex = checkedIndex;
	}

	public void setCheckedPosition(int position) {
		this.checkedIndex = position;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the text, so callers get an Integer index back.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.a_, null);
		}

		TextView textView = (TextView) view.findViewById(R.id.cf);
		textView.setText(items[position]);

		CheckedTextView checkedTextView = (CheckedTextView) view
				.findViewById(R.id.co);
		// Recycled rows keep their old check state, so the state is set on both branches.
		if (position == checkedIndex) {
			checkedTextView.setChecked(true);
		} else {
			checkedTextView.setChecked(false);
		}

		return view;
	}

}
