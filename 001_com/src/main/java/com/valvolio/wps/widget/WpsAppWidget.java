/*
 * Home screen widget that shows the server state and starts or stops the network service. The
 * state comes from connectivity, meaning the Wi-Fi hotspot is enabled or a network is available,
 * together with NetworkService.isRunning. updateWidget renders one of four states into RemoteViews
 * and pushes the result to every instance of the provider. The widget button broadcasts
 * CLICK_EVEN_ACTION back to this provider, and onReceive then opens Wi-Fi settings, stops the
 * service, or starts it. Connectivity changes and server started or stopped broadcasts redraw the
 * widget, and CLIP_ACTION copies its "clip" extra to the clipboard.
 */
package com.valvolio.wps.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.AndroidUtils;
import com.valvolio.wps.util.ServiceController;

/**
 * Implementation of App Widget functionality.
 */
public class WpsAppWidget extends AppWidgetProvider {

	/**
	 * Action strings compared in onReceive; CLICK_EVEN_ACTION is only sent by the widget's own
	 * button intent.
	 */
	static final String CLICK_EVEN_ACTION = "com.valvolio.wps.widget.click.event";
	static final String SERVER_STOPED_ACTION = "com.valvolio.wps.widget.server.stoped";
	static final String SERVER_STARTED_ACTION = "com.valvolio.wps.widget.server.started";
	static final String CLIP_ACTION = "com.valvolio.wps.widget.server.clipboard";

	/**
	 * Display states passed to updateWidget; refreshWidget picks one of the first three, and the
	 * click handler sets STATE_WAITTING.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_STARTED = 1;
	static final int STATE_WIFI = 2;
	static final int STATE_WAITTING = 3;
	

	/**
	 * In the waiting state the text stays empty, pic_id stays -1 and btn_id keeps fb, but view by
	 * is hidden and c1 is shown instead.
	 */
	private void updateWidget(int state, Context context) {
		String text = "";
		int pic_id = -1;
		int btn_id = R.drawable.fb;
		boolean waiting = false;
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.a0);
		switch (state) {
		case STATE_NONE:
			text = context.getString(R.string.g9);
			pic_id = R.drawable.cw;
			btn_id = R.drawable.ar;
			break;
		case STATE_STARTED:
			ServerConfig config = ServerConfig.getInstance(context);
			text = config.isUseHttps() ? "https://"
					+ AndroidUtils.getConnectionAddress(context) + ":"
					+ config.getHttpsPort() : "http://"
					+ AndroidUtils.getConnectionAddress(context) + ":"
					+ config.getHttpPort();
			pic_id = R.drawable.cw;
			break;
		case STATE_WIFI:
			text = "wifi : " + AndroidUtils.getWifiSsid(context);
			pic_id = R.drawable.cw;
			btn_id = R.drawable.fa;
			break;
		case STATE_WAITTING:
			waiting = true;
			break;
		default:
			btn_id = -1;
			break;
		}
		if (waiting) {
			views.setViewVisibility(R.id.by, View.GONE);
			views.setViewVisibility(R.id.c1, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.by, View.VISIBLE);
			views.setViewVisibility(R.id.c1, View.GONE);
		}

		views.setTextViewText(R.id.c0, text);
		views.setImageViewResource(R.id.bx, btn_id);
		views.setImageViewResource(R.id.bz, pic_id);

		// Setting this class explicitly sends the button broadcast back to this provider; request
		// code 0 is reused, so every update points at the same PendingIntent.
		Intent clickIntent = new Intent(CLICK_EVEN_ACTION).setClass(context, WpsAppWidget.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.bx, pendingIntent);
		// Updating by ComponentName rather than by widget id redraws all placed instances at once.
		AppWidgetManager.getInstance(context).updateAppWidget(
				new ComponentName(context, WpsAppWidget.class), views);

	}

	private boolean isConnected(Context context) {
		// An enabled hotspot counts as connected even when no network is reported available.
		return AndroidUtils.isWifiApEnabled(context) ? true
				: CommonUtils.isNetworkAvailable(context);
	}

	private void refreshWidget(Context context) {
		// Exceptions are caught and printed here, so a failed redraw does not escape onUpdate or
		// onReceive.
		try {
			boolean isConnected = isConnected(context);
			if (isConnected && NetworkService.isRunning()) {
				updateWidget(STATE_STARTED, context);
			} else if (isConnected && !NetworkService.isRunning()) {
				updateWidget(STATE_WIFI, context);
			} else if (!isConnected) {
				updateWidget(STATE_NONE, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Logger.debug( "widgte onEnabled");
		StatsReporter.report(39);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		refreshWidget(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				refreshWidget(context);
			} else if (intent.getAction().equals(CLICK_EVEN_ACTION)) {

				// Without connectivity, Wi-Fi settings are opened; FLAG_ACTIVITY_NEW_TASK is
				// required because a receiver context is not an activity.
				if (!isConnected(context)) {
					Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else if (NetworkService.isRunning()
						&& ServiceController.isNetworkRunning()) {
					// Stopping happens only when both NetworkService and ServiceController report
					// running; otherwise the else branch starts the service. Auth state and
					// session ids are cleared first.
					AuthState.reset();
					RealMainActivity.sessionIds.clear();
					ServiceController.stopNetworkService(context);
					updateWidget(STATE_WIFI, context);
					try {
						RealMainActivity.stopAllServices(context);

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// A fresh six-digit channel is stored before the service starts, and the
					// widget shows the waiting state until SERVER_STARTED_ACTION redraws it.
					MydroidApp.channel = CommonUtils.random6Digits();
					Logger.info("widget random--------------- "
							+ MydroidApp.channel);
					StatsReporter.report(38);
					updateWidget(STATE_WAITTING, context);
					ServiceController.startNetworkService(context);
				}

			} else if (intent.getAction().equals(SERVER_STOPED_ACTION)) {
				if (isConnected(context)) {
					updateWidget(STATE_WIFI, context);
				} else {
					updateWidget(STATE_NONE, context);
				}
				ServiceController.stopNetworkService(context);

			} else if (intent.getAction().equals(SERVER_STARTED_ACTION)) {
				if (isConnected(context)) {
					updateWidget(STATE_STARTED, context);
				} else {
					updateWidget(STATE_NONE, context);
				}

			} else if (intent.getAction().equals(CLIP_ACTION)) {
				String text = intent.getStringExtra("clip");
				// API 11 and above use ClipData; older versions fall back to the text
				// ClipboardManager.
				if (CommonUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("wps", text);
					clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				}
			} else {
				// Other actions, including the standard widget broadcasts, go to the base class,
				// which dispatches them to onUpdate and onEnabled.
				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			// Any exception in the handling above also falls back to the base class.
			super.onReceive(context, intent);
		}
	}

}
