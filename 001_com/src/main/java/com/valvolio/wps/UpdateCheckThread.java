package com.valvolio.wps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel of this build ("test" for test builds, "amazon" for the Amazon store),
 * read from the manifest's "channel" meta-data; reports, pushes and the store link go by it.
 */
public class UpdateCheckThread {

	public static String channel = "default";

	public static boolean isAmazon() {
		return "amazon".equals(channel);
	}

	public static UpdateCheckThread loadChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("channel") != null) {
				channel = info.metaData.getString("channel");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return new UpdateCheckThread();
	}
}
