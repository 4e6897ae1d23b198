/*
 * Shows the about layout and fills its version line by formatting the ui_about_version string with
 * the version name CommonUtils reads for this app.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;

/**
 * The about screen: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_about);
		TextView version = (TextView) findViewById(R.id.ui_about_version);
		version.setText(getString(R.string.ui_about_version, CommonUtils.getVersionName(this)));
	}
}
