package com.valvolio.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;

/**
 * Starts the app as a device would: on a Wi-Fi network whose address is this machine, or with no
 * network at all; and taps the app's dialogs.
 */
public final class AppTestSupport {

	public static final String SSID = "TestNet";

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi connected to SSID, the device's address 127.0.0.1; the phone has a camera. */
	public static void onWifi() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + SSID + "\"");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** No network: Wi-Fi off, nothing connected. */
	public static void offline() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		setNetwork(null);
	}

	private static void setNetwork(NetworkInfo active) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, active != null ? active
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(active);
	}

	/**
	 * The device's access point as WifiManager reports it (13 on, 11 off), as if the user had
	 * switched it: this host's WifiManager cannot switch it.
	 */
	public static void setWifiApState(final int state) throws Exception {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		final Object real = ReflectionHelpers.getField(wifi, "mService");
		Class<?> service = Class.forName("android.net.wifi.IWifiManager");
		Object answering = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("getWifiApEnabledState")) {
							return state;
						}
						return method.invoke(real, args);
					}
				});
		ReflectionHelpers.setField(wifi, "mService", answering);
	}

	private static ActivityController<RealMainActivity> lastMain;

	/** Launches the launcher activity and lets its posted work run. */
	public static ActivityController<RealMainActivity> startMain() {
		ActivityController<RealMainActivity> controller = Robolectric.buildActivity(RealMainActivity.class).setup();
		lastMain = controller;
		idle();
		return controller;
	}

	/** For an @After: closes the main screen startMain opened, if the test left it open. */
	public static void closeMain() {
		if (lastMain != null && !lastMain.get().isDestroyed()) {
			lastMain.pause().stop().destroy();
		}
		lastMain = null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the latest WpsDialog: R.id.cb positive, R.id.c_ negative. */
	public static void tapDialogButton(int buttonId) {
		latestDialog().findViewById(buttonId).performClick();
		idle();
	}

	/** Taps row `position` of the latest dialog's list. */
	public static void tapDialogItem(int position) {
		tapListItem((ListView) latestDialog().findViewById(R.id.ce), position);
	}

	public static void tapListItem(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}
}
