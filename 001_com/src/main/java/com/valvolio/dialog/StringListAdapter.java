package com.valvolio.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvolio.wps.R;

/**
 * The plain list of a dialog: the rows of ChoiceAdapter without the check mark.
 */
public class StringListAdapter extends BaseAdapter {
	private Context context;
	private CharSequence[] items;

	public StringListAdapter(Context context, CharSequence[] items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.a_, null);
			view.findViewById(R.id.co).setVisibility(View.GONE);
		}

		TextView textView = (TextView) view.findViewById(R.id.cf);
		textView.setText(items[position]);

		return view;
	}

}
