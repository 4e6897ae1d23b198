/*
 * Keeps process-wide state in statics. onCreate builds the preferences store, the stats database
 * helper, the notification helper, the push setup and the wake and Wi-Fi locks, and static getters
 * hand these to other code. The static concurrent maps and the synchronized list carry messages
 * and cancel flags between threads. Most instance getters forward to PrefsStore. The statics are
 * null until onCreate runs, and iconCache and checkThread stay null until their setters are
 * called.
 */
package com.valvolio.wps;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;

import com.valvolio.wps.settings.PrefsStore;
import com.valvolio.wps.stats.StatsDbHelper;
import com.valvolio.wps.util.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: holds the settings, the queues and maps the web server, the relay link and the
 * screens share, the locks the services take and the shared database helper.
 */
public class MydroidApp extends Application {

	/** Events for the browser (CLOSE, INCOMING:..., UNINS:...), read by the msg poll. */
	public static final List<String> pending = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Like sharedData and zipDownloads, this is a ConcurrentHashMap, so several threads can use it
	 * without locking, but a null key or value makes put throw NullPointerException.
	 */
	public static final Map<String, String> extras = new ConcurrentHashMap<String, String>();
	/** Cancel flag per relay channel or zip stream: true stops the stream. */
	public static final Map<Integer, Boolean> sharedData = new ConcurrentHashMap<Integer, Boolean>();
	/** Zip download lists by uuid, filled by zipdownbefor and read by zipdownafter. */
	public static final Map<String, List<File>> zipDownloads = new ConcurrentHashMap<String, List<File>>();
	/**
	 * getChannelName reads UpdateCheckThread.channel, not this field.
	 */
	public static String channel;

	private static MydroidApp instance;
	private static PrefsStore settings;
	private static StatsDbHelper dbHelper;
	private static ArrayMap<String, String> iconCache;
	private static NotificationHelper notifier;
	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;
	private static UpdateCheckThread checkThread;
	private String subscribedTag;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance and settings are assigned before the push setup runs, so code reached from
		// initPush already sees them.
		instance = this;
		settings = new PrefsStore(this);
		dbHelper = new StatsDbHelper(this);
		notifier = new NotificationHelper(this);
		com.valvolio.wps.push.PushHelper.initPush(this);
		// The lock is only created here; acquiring and releasing it are left to callers of
		// getWakeLock. A partial wake lock keeps the CPU running while the screen is off.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wps:server");
		// WIFI_SERVICE is taken from the application context. The high-performance lock keeps
		// Wi-Fi at full power while it is held.
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wps:server");
	}

	public static MydroidApp getInstance() {
		return instance;
	}

	public static PrefsStore getSettings() {
		return settings;
	}

	/**
	 * Replaces the shared store for every later getSettings call.
	 */
	public static void setSettings(PrefsStore prefs) {
		settings = prefs;
	}

	public static StatsDbHelper getDbHelper() {
		return dbHelper;
	}

	public static void setDbHelper(StatsDbHelper helper) {
		dbHelper = helper;
	}

	public static ArrayMap<String, String> getIconCache() {
		return iconCache;
	}

	public static void setIconCache(ArrayMap<String, String> cache) {
		iconCache = cache;
	}

	public static NotificationHelper getNotifier() {
		return notifier;
	}

	public static PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}

	public static WifiManager.WifiLock getWifiLock() {
		return wifiLock;
	}

	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static void setCheckThread(UpdateCheckThread thread) {
		checkThread = thread;
	}

	public String getPushToken() {
		return settings.getPushToken();
	}

	public void setPushToken(String token) {
		settings.setSentPushToken(token);
	}

	public String getSubscribedTag() {
		return subscribedTag;
	}

	public void setSubscribedTag(String tag) {
		subscribedTag = tag;
	}

	/**
	 * The value stays "default" until UpdateCheckThread.loadChannel finds "channel" meta-data in
	 * the manifest.
	 */
	public String getChannelName() {
		return UpdateCheckThread.channel;
	}

	public String getPhoneCountry() {
		return settings.getPhoneCountry();
	}

	public boolean isFirstRun() {
		return settings.isWebFirstOpen();
	}

	public void setFirstRun(boolean first) {
		settings.setWebFirstOpen(first);
	}

	public boolean showHiddenFiles() {
		return settings.isShowHiddenDirs();
	}
}
