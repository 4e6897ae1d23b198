package com.valvolio.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvolio.wps.R;

/**
 * The plain list of a dialog: the rows of ChoiceAdapter without the check mark.
 */
public class StringListAdapter extends ChoiceAdapter {

	public StringListAdapter(Context context, CharSequence[] items) {
		super(context, items, -1);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = super.getView(position, view, parent);
		view.findViewById(R.id.co).setVisibility(View.GONE);
		return view;
	}
}
