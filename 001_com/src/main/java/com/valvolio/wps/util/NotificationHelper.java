package com.valvolio.wps.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.wps.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Carries the app's state to the home widget, which shows the web server's running state and is
 * told only when it changes; the widget follows the network itself and shows no relay state.
 */
public class NotificationHelper {

	private boolean serverRunning;

	public NotificationHelper(Context context) {
	}

	public synchronized void setServerRunning(Context ctx, boolean running) {
		if (serverRunning != running) {
			serverRunning = running;
			ctx.sendBroadcast(new Intent(running ? WpsEnv.serverStarted : WpsEnv.serverStoped)
					.setPackage(ctx.getPackageName()));
		}
	}

	public void setProxyRunning(Context ctx, boolean running) {
	}

	public void updateStatus(Context ctx, boolean connected) {
	}

	/**
	 * Shows a pushed message. Its tap sends the push_click_count_receiver broadcast, which opens
	 * the link (open == 1) or the main screen and reports the click. The icon is fetched on a
	 * worker thread, so the notification appears from there.
	 */
	public void showPushNotification(final Context ctx, final String url, final String title, final String imgUrl,
			final String text, final int open, final String id) {
		new Thread() {
			@Override
			public void run() {
				Bitmap icon = null;
				if (!TextUtils.isEmpty(imgUrl)) {
					try {
						InputStream in = new URL(imgUrl).openStream();
						icon = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				int notifyId = id == null ? 0 : id.hashCode();
				Intent click = new Intent("push_click_count_receiver").setPackage(ctx.getPackageName());
				click.putExtra("webLink", open == 1 && !TextUtils.isEmpty(url));
				click.putExtra("web_path", url);
				click.putExtra("message_Id", id);
				PendingIntent pi = PendingIntent.getBroadcast(ctx, notifyId, click,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					nm.createNotificationChannel(new NotificationChannel("push", ctx.getString(R.string.app_name),
							NotificationManager.IMPORTANCE_DEFAULT));
					builder = new Notification.Builder(ctx, "push");
				} else {
					builder = new Notification.Builder(ctx);
				}
				builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
						.setContentIntent(pi).setAutoCancel(true);
				if (icon != null) {
					builder.setLargeIcon(icon);
				}
				nm.notify(notifyId, builder.build());
			}
		}.start();
	}
}
