package com.valvolio.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, shared by the start command and the tests:
 * the network the device is on, the activities and services the app starts and stops, the main
 * looper, and a user's taps and back presses on the front screen.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int toastsSeen;

	public Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the device on Wi-Fi with the given address, or offline with null. */
	public void network(String wifiAddress) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager scm = shadowOf(cm);
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		if (wifiAddress == null) {
			scm.setActiveNetworkInfo(null);
			wm.setWifiEnabled(false);
			return;
		}
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		scm.setActiveNetworkInfo(info);
		scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		wm.setWifiEnabled(true);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		ShadowWifiInfo sw = shadowOf(wifi);
		sw.setInetAddress(InetAddress.getByName(wifiAddress));
		sw.setSSID("\"HomeWifi\"");
		shadowOf(wm).setConnectionInfo(wifi);
	}

	/** Opens the app from the launcher, as a user taps its icon; an open app stays as it is. */
	public Activity launchApp() {
		if (frontActivity() != null) {
			return frontActivity();
		}
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return launch(ownClass(i, Activity.class), i);
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		return c.get();
	}

	/** Runs the main looper for the given time, then starts and stops what the app asked for. */
	public void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/** Launches each activity and service the app started and stops each service it stopped. */
	public void pump() {
		boolean more = true;
		while (more) {
			more = false;
			List<Intent> started = new ArrayList<Intent>();
			ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
			for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
				started.add(i);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
				for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
					started.add(i);
				}
			}
			for (Intent i : started) {
				Class<? extends Activity> cls = ownClass(i, Activity.class);
				if (cls != null) {
					launch(cls, i);
					more = true;
				} else {
					System.out.println("[host] intent for the system: " + i);
				}
			}
			for (Intent i; (i = sa.getNextStartedService()) != null; ) {
				Class<? extends Service> cls = ownClass(i, Service.class);
				if (cls == null) {
					continue;
				}
				ServiceController<? extends Service> s = services.get(cls.getName());
				if (s == null) {
					s = Robolectric.buildService(cls, i).create();
					services.put(cls.getName(), s);
				}
				s.withIntent(i).startCommand(0, 1);
				more = true;
			}
			for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
				ComponentName cn = i.getComponent();
				ServiceController<? extends Service> s = cn == null ? null : services.remove(cn.getClassName());
				if (s != null) {
					s.destroy();
					more = true;
				}
			}
			for (String name : new ArrayList<String>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					services.remove(name).destroy();
					more = true;
				}
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					activities.remove(c);
					more = true;
				}
			}
			if (more) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <T> Class<? extends T> ownClass(Intent i, Class<T> type) {
		ComponentName cn = i.getComponent();
		if (cn == null || !cn.getPackageName().equals(app().getPackageName()) && !cn.getClassName().startsWith("com.")) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(cn.getClassName());
			return type.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public Activity frontActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** The root view of the front screen: a showing popup, a showing dialog, or the front activity. */
	public View frontView() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			return popup.getContentView();
		}
		Dialog dialog = frontDialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		Activity a = frontActivity();
		return a == null ? null : a.getWindow().getDecorView();
	}

	/** The latest showing dialog, skipping one whose activity is finishing or gone. */
	private Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			boolean gone = c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed());
			if (d.isShowing() && !gone) {
				return d;
			}
		}
		return null;
	}

	public View find(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		View root = frontView();
		return id == 0 || root == null ? null : root.findViewById(id);
	}

	/** Taps the view with this id name on the front screen, else the one showing this text (a menu row). */
	public boolean tap(String idName) {
		View v = find(idName);
		if (v == null) {
			v = findText(frontView(), idName);
		}
		if (v == null) {
			return false;
		}
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				break;
			} else if (c.isClickable() || c == v && c.getParent() == null) {
				c.performClick();
				break;
			}
		}
		pump();
		return true;
	}

	private View findText(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types text into the field with this id name on the front screen. */
	public boolean type(String idName, String text) {
		View v = find(idName);
		if (!(v instanceof EditText)) {
			return false;
		}
		((EditText) v).setText(text);
		return true;
	}

	/** A back press on the front screen. */
	public void back() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Dialog dialog = frontDialog();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else if (dialog != null) {
			dialog.onBackPressed();
		} else if (frontActivity() != null) {
			frontActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			frontActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		pump();
	}

	/** The texts of the toasts shown since the last call. */
	public List<String> newToasts() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		List<String> out = new ArrayList<String>();
		for (; toastsSeen < shown.size(); toastsSeen++) {
			out.add(ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text"));
		}
		return out;
	}

	/** The texts shown on the front screen, one line per visible text view, with its id name. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(frontView(), out);
		return out;
	}

	private void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
					? app().getResources().getResourceEntryName(v.getId()) : "-";
			out.add(name + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
