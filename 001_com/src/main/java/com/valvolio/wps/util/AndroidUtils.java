/*
 * Static helpers over Android system services and the app's shared utilities: Wi-Fi and
 * connectivity queries, memory figures, unique file names, and intents that open the loading
 * screen, the package installer or the uninstaller. Several methods only delegate to CommonUtils,
 * ServerApi or WifiApController. No state is kept apart from the compiled pattern, so the methods
 * may be called from any screen in any order.
 */
package com.valvolio.wps.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.content.FileProvider;

import com.valvolio.connect.ServerApi;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.LoadingActivity;
import com.valvolio.wps.wifi_hot.WifiApController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Device helpers the screens, the servers and the relay link share. */
public class AndroidUtils {

	/**
	 * Matches any single character outside ASCII letters, digits, @, dot, underscore and hyphen;
	 * it is compiled once and reused by every check.
	 */
	private static final Pattern SPECIAL_CHARS = Pattern.compile("[^A-Za-z0-9@._-]");

	/** The address the PC browser types to reach this phone. */
	public static String getConnectionAddress(Context context) {
		return CommonUtils.getHostAddress(context);
	}

	public static boolean isWifiApEnabled(Context context) {
		return WifiApController.isWifiApEnabled((WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	public static String getWifiSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The platform wraps a plain-text name in double quotes, so "\"Home\"" becomes Home below.
		// The length check stops a lone quote, which both starts and ends with a quote, from
		// reaching substring(1, 0), which would throw.
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Null when offline; else one entry: key 0 for a mobile network with its type name, key 1
	 * for Wi-Fi (or another local network) with the Wi-Fi name.
	 */
	public static Map<Integer, String> getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as offline here.
		if (info == null || !info.isConnected()) {
			return null;
		}
		Map<Integer, String> map = new HashMap<Integer, String>();
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			map.put(0, info.getTypeName());
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			map.put(1, getWifiSsid(context));
		} else {
			// Any other connected type, such as Ethernet, also gets key 1 but carries its type
			// name, not an SSID.
			map.put(1, info.getTypeName());
		}
		return map;
	}

	public static void prepareStorageDirectory(Context context) {
		CommonUtils.createDirectories();
	}

	public static void openLoadingActivity(Context context, String session, boolean isScanner) {
		Intent intent = new Intent(context, LoadingActivity.class);
		intent.putExtra("server_session", session);
		intent.putExtra("is_scanner", isScanner);
		// No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an Activity.
		context.startActivity(intent);
	}

	public static boolean hasSpecialChars(String text) {
		return SPECIAL_CHARS.matcher(text).find();
	}

	public static void shareApp(Activity activity, boolean chooser) {
		CommonUtils.shareText(R.string.share_word, activity);
	}

	/** The next free "name-N.ext" beside the file when it exists already. */
	public static File getUniqueFile(File file) {
		return new File(CommonUtils.generateUniqueFileName(file.getPath()));
	}

	/** The installer reads the APK through the app's FileProvider, as file: URIs may not leave the app. */
	public static void installApk(File apk, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".files" and must match a FileProvider declared
		// for the app, or getUriForFile throws IllegalArgumentException.
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
		// installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	public static void uninstallApp(ApplicationInfo appInfo) {
		Intent intent = new Intent(Intent.ACTION_DELETE,
				Uri.parse("package:" + appInfo.packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Started from the application object, which is why NEW_TASK is required.
		MydroidApp.getInstance().startActivity(intent);
	}

	public static long getAvailableMemory(Context context) {
		return getMemoryInfo(context).availMem;
	}

	public static long getTotalMemory(Context context) {
		return getMemoryInfo(context).totalMem;
	}

	/**
	 * Both memory figures are in bytes and come from a fresh MemoryInfo query on each call.
	 */
	private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	public static String getMediaPath(Context context, String type, String id) {
		return ServerApi.getMediaPath(context, type, id);
	}

	/** A short wait for the relay link's polling loops. */
	public static void pause() {
		try {
			// Waits 10 ms; an interrupt only ends the wait early.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}
}
