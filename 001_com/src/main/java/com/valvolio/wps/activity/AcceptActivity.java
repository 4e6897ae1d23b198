package com.valvolio.wps.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valvolio.wps.R;

/**
 * Asks the phone's user whether the browser that posted its session to login2 may manage the
 * phone, and hands the answer to RealMainActivity, which login2 is waiting on. Back refuses.
 */
public class AcceptActivity extends Activity {

	private String session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_accept);
		session = getIntent().getStringExtra("server_session");
		findViewById(R.id.web_accept_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(RESULT_OK);
			}
		});
		findViewById(R.id.web_accept_refuse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(RESULT_CANCELED);
			}
		});
	}

	@Override
	public void onBackPressed() {
		answer(RESULT_CANCELED);
	}

	private void answer(int result) {
		RealMainActivity.onAuthResult(result, session);
		finish();
	}
}
