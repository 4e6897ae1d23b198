package com.valvolio.wps.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valvolio.wps.stats2.StatsManager;

/**
 * Started when the app exits: uploads the collected statistics, other-app and web-app records,
 * then stops itself. The uploads go on in their own threads.
 */
public class SendAccountDataToService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StatsManager.uploadStatsData(getApplicationContext());
		StatsManager.uploadOtherAppData(getApplicationContext());
		StatsManager.uploadWebAppData(getApplicationContext());
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
