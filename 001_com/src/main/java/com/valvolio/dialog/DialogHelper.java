/*
 * Static helpers that build and show dialogs. createBuilder picks a light Holo theme when the
 * platform supports it, and showAlert uses it for a one-button alert. showUninstallPrompt uses
 * WpsDialog instead and offers to open the system uninstall screen for one fixed package, but only
 * when PackageUtils reports that package as installed.
 */
package com.valvolio.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.valvolio.util.PackageUtils;
import com.valvolio.wps.R;

public class DialogHelper {
	@SuppressLint("InlinedApi")
	public static AlertDialog.Builder createBuilder(Context context) {
		// The themed builder constructor exists only from Honeycomb on, so older devices get the
		// default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			return new AlertDialog.Builder(context);
		}
	}

	/**
	 * show a simple alert dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static void showAlert(Context context, int title, int message) {
		try {
			AlertDialog.Builder builder = createBuilder(context);

			// setup a dialog window
			builder.setTitle(title);
			builder.setMessage(message);
			// A null listener means the button only closes the dialog.
			builder.setPositiveButton(R.string.a_, null);
			// Any exception while creating or showing is swallowed, so the alert simply does not
			// appear.
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * show uninstall webdroid prompt
	 * 
	 * @param context
	 */
	public static void showUninstallPrompt(final Context context) {
		String webdroidPkg = "com.valvolio.webdroid";
		PackageManager pm = context.getPackageManager();
		if (PackageUtils.isInstalled(webdroidPkg, pm)) {
			try {
				WpsDialog.Builder builder = new WpsDialog.Builder(context);
				builder.setTitle(R.string.f0);
				builder.setMessage(R.string.ff);
				builder.setPositiveButton(R.string.a_,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Uri packageUri = Uri
										.parse("package:com.valvolio.webdroid");
								// ACTION_DELETE with a package URI asks the system to uninstall
								// that package, and the user still confirms it there.
								Intent uninstallIntent = new Intent(
										Intent.ACTION_DELETE, packageUri);
								context.startActivity(uninstallIntent);
							}
						});
				builder.create().show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
