/*
 * Starts and stops the app's background services and keeps the wake lock and the notifier in step
 * with them. Each service's Intent is kept in a static field once started. isNetworkRunning and
 * isProxyRunning report whether that field is non-null, not the service's real state. Stopping
 * goes through the stored Intent, clears the field and tells the notifier the service is off.
 */
package com.valvolio.wps.util;

import android.content.Context;
import android.content.Intent;

import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;

public class ServiceController {

    private static Intent networkIntent = null;
    private static Intent proxyIntent = null;
    private static Intent internetIntent = null;

    public static void stopInternetService(Context context) {
        stopIntentService(internetIntent, context);
        internetIntent = null;
        if (MydroidApp.getNotifier() != null) {
            MydroidApp.getNotifier().setProxyRunning(context, false);
        }
    }

    /**
     * The Intent is built once and reused, and each further call still calls startService, which
     * delivers another start request to the running service.
     */
    public static void startInternetService(Context context) {
        if (internetIntent == null) {
            internetIntent = new Intent();
            internetIntent.setClass(context, InternetService.class);
            context.startService(internetIntent);
        } else {
            context.startService(internetIntent);
        }
    }

    public static boolean isNetworkRunning() {
        return networkIntent != null;
    }

    /**
     * Only the first call starts the service, but every call acquires the wake lock again when the
     * setting is on and marks the notifier running.
     */
    public static void startNetworkService(Context context) {
        if (networkIntent == null) {

            networkIntent = new Intent();
            networkIntent.setClass(context, NetworkService.class);

            context.startService(networkIntent);
        }

        try {
            //acquire wakelock
            if (MydroidApp.getSettings().isWakelock()) {
                MydroidApp.getWakeLock().acquire();
                // Turning off reference counting after acquiring lets the single release in
                // releaseService free the lock however many times it was acquired.
                MydroidApp.getWakeLock().setReferenceCounted(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (MydroidApp.getNotifier() != null) {
                MydroidApp.getNotifier().setServerRunning(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * proxyIntent is never set here; only stopProxyService clears it.
     */
    public static boolean isProxyRunning() {
        return proxyIntent != null;
    }


    /**
     * The field is cleared even when no service was recorded, and the locks are released in either
     * case.
     */
    public static void stopNetworkService(Context context) {
        releaseService(networkIntent, context);
        networkIntent = null;
        if (MydroidApp.getNotifier() != null) {
            MydroidApp.getNotifier().setServerRunning(context, false);
        }
    }

    public static void stopProxyService(Context context) {
        if (proxyIntent != null) {
            context.stopService(proxyIntent);
        }

        proxyIntent = null;
    }

    private static void stopIntentService(Intent intent, Context context) {
        if (intent != null) {
            context.stopService(intent);
        }
    }

    /**
     * A toast shows only when a recorded service was actually stopped. The wake and Wi-Fi locks
     * are released whenever they are held, and failures there are ignored.
     */
    private static void releaseService(Intent serviceIntent, Context context) {
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
            try {
                CommonUtils.showToast(context, context.getString(R.string.ek));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (MydroidApp.getWakeLock().isHeld()) {
                MydroidApp.getWakeLock().release();
            }

            if (MydroidApp.getWifiLock().isHeld()) {
                MydroidApp.getWifiLock().release();
            }
        } catch (Exception e) {
        }

    }

}
