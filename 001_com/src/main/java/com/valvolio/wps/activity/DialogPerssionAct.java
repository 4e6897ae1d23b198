/*
 * Opens the SD-card dialog as soon as the screen is created and queues an SDCONFIRM message in
 * MydroidApp.pending for the browser's poll. The choose button starts the folder picker. Both its
 * result and the cancel button end in DocumentUriUtil.handleTreeResult, which gets this activity.
 * The dialog is kept in a public static field, and onDestroy dismisses it if it is still showing.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valvolio.GFile.DocumentUriUtil;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;

/**
 * Asks the phone's user for write access to the external SD card: a dialog explains it, then the
 * system's folder picker (ACTION_OPEN_DOCUMENT_TREE) returns the chosen tree to
 * DocumentUriUtil.handleTreeResult, which stores it or shows the dialog again.
 */
public class DialogPerssionAct extends Activity {

	/**
	 * onActivityResult matches this code, and results with any other code are ignored.
	 */
	private static final int REQUEST_TREE = 1;

	public static Dialog sdDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled, so Back and outside touches leave it open until a button
		// is pressed.
		sdDialog = new AlertDialog.Builder(this).setTitle(R.string.files_sd_title)
				.setMessage(R.string.files_sd_message).setCancelable(false)
				.setPositiveButton(R.string.files_sd_choose, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DocumentUriUtil.handleTreeResult(RESULT_CANCELED, null, DialogPerssionAct.this);
					}
				}).create();
		sdDialog.show();
		MydroidApp.pending.add(WpsEnv.Msg.SDCONFIRM.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TREE) {
			DocumentUriUtil.handleTreeResult(resultCode, data, this);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing it before the activity is destroyed keeps the dialog's window from leaking.
		if (sdDialog != null && sdDialog.isShowing()) {
			sdDialog.dismiss();
		}
		super.onDestroy();
	}
}
