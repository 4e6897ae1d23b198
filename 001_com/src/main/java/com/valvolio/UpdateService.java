/*
 * Service that fetches the update APK on a background thread, hands it to the installer and then
 * stops itself for that start request; a start without a URL stops at once.
 */
package com.valvolio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileDownloader;
import com.valvolio.wps.util.AndroidUtils;

import java.io.File;

/**
 * Downloads the update APK named by the "downloadUrl" extra into the download folder, hands it
 * to the package installer and stops.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// With no intent or no extra there is nothing to fetch, so that start is ended
		// immediately.
		final String url = intent == null ? null : intent.getStringExtra("downloadUrl");
		if (url == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The download runs off the main thread, so onStartCommand returns at once.
		new Thread() {
			public void run() {
				try {
					CommonUtils.ensureDirectory(CommonUtils.getDownloadDirectory());
					File apk = new File(CommonUtils.getDownloadDirectory(), "update.apk");
					// The installer is started only when downloadRange reports a positive result;
					// an exception is logged and the service still stops.
					if (FileDownloader.downloadRange(url, apk, false, null) > 0) {
						AndroidUtils.installApk(apk, UpdateService.this);
					}
				} catch (Exception e) {
					Logger.error("update download failed " + e);
				}
				// stopSelf(startId) stops the service only if no newer start has come in since, so
				// overlapping update requests are not cut short.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
