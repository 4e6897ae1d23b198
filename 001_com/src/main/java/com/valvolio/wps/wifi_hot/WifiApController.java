package com.valvolio.wps.wifi_hot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the access point through reflection on WifiManager; reflective failures are logged and
 * treated as false or as no-op.
 */
public class WifiApController {

    private WifiManager wifiManager;
    private String password;
    public String ssid;

    /**
     * The main screen's access point: SSID "WPSAP", secured by the stored password when there is
     * one. Its states reach the listeners of WiFiAPService.
     */
    public WifiApController(Activity activity) {
        this((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        this.ssid = "WPSAP";
        String stored = MydroidApp.getSettings().getWifiPassword();
        this.password = stored == null ? "" : stored;
    }

    public boolean isWifiApEnabled() {
        return isWifiApEnabled(wifiManager);
    }

    /**
     * Where WifiManager cannot switch the AP, the station Wi-Fi comes back and the listeners get
     * the failure state -1.
     */
    public void startHotspot() {
        if (!startHotspot(!TextUtils.isEmpty(password))) {
            wifiManager.setWifiEnabled(true);
            WiFiAPService.post(-1);
        }
    }

    public void stopHotspot() {
        stopHotspot(wifiManager);
    }

    public void notifyStarted() {
        MydroidApp.getSettings().setSsid(ssid);
    }

    /** Leaves hotspot mode: the AP goes off and the station Wi-Fi comes back. */
    public void logout() {
        stopHotspot();
        MydroidApp.getSettings().setSsid(null);
        wifiManager.setWifiEnabled(true);
    }

    public WifiApController(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        // The SSID is a fixed prefix plus the device model. The password is empty, so a secure
        // config gets no preSharedKey.
        this.ssid = "fabrikam_" +  android.os.Build.MODEL;
        this.password = "";
    }

    // create a new wifi configuration. Needed to start a hotspot
    public static WifiConfiguration createOpenConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        return config;
    }

    // create a new wifi configuration. Needed to start a hotspot
    public static WifiConfiguration createSecureConfig(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        // An empty password leaves preSharedKey unset even though WPA_PSK is selected.
        if (!TextUtils.isEmpty(password)) {
            config.preSharedKey = password;
        }

        return config;
    }

    public static void stopHotspot(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        stopHotspot(wifiManager);
    }
    
    public static void stopHotspot(WifiManager wifiManager) {
        // Does nothing unless isWifiApEnabled returns true, and that check also returns false when
        // reflection fails.
        if (WifiApController.isWifiApEnabled(wifiManager)) {
            try {
                // The current AP configuration is passed back along with false, so only the
                // enabled state changes.
                Method getConfigMethod = wifiManager.getClass()
                        .getMethod("getWifiApConfiguration");
                getConfigMethod.setAccessible(true);
                WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod
                        .invoke(wifiManager);
                
                Method method = wifiManager.getClass().getMethod(
                        "setWifiApEnabled", WifiConfiguration.class,
                        boolean.class);
                method.invoke(wifiManager, wifiConfig, false);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    // disable Wi-Fi and set an AP
    private boolean startHotspot(boolean secured) {
        // Station Wi-Fi is turned off before the AP is enabled; startHotspotWithCallbacks ignores
        // its result.
        wifiManager.setWifiEnabled(false);
        return applyWifiApConfig(secured ? createSecureConfig(ssid, password)
                : createOpenConfig(ssid), true);
    }


    /**
     * Returns false both when the AP is off and when the method is missing or throws.
     */
    public static boolean isWifiApEnabled(WifiManager wifiManager) {
        try {
            Method method = wifiManager.getClass()
                    .getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * The receiver is registered before starting so that the first state change is seen. States 10
     * and 12 only arm the wait flag. It unregisters on 13 or 14, and on 11 or -1 only once armed.
     * Otherwise it stays registered.
     */
    public void startHotspotWithCallbacks(final Runnable onStartedCallback, final Runnable onFailCallback, final Context context,
            boolean secured) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        final AtomicBoolean wait = new AtomicBoolean(false);
        BroadcastReceiver wifiApReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                // -1 is the default when the extra is absent.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        -1);
                Logger.log("wifiap onReceive apState" + state);
                switch (state) {
                    case 10:
                    case 12:
                        wait.set(true);
                        break;
                    // -1 counts as failure only after 10 or 12 has been seen.
                    case -1:
                        if (wait.get()) {
                        	c.unregisterReceiver(this);
                        	if (onFailCallback != null) {
                        		onFailCallback.run();
                        	}
                        }
                        break;
                    // Both callbacks may be null.
                    case 13:
                        c.unregisterReceiver(this);
                        if (onStartedCallback != null) {
                            onStartedCallback.run();
                        }
                        break;
                    case 14:
                    	c.unregisterReceiver(this);
                    	if (onFailCallback != null) {
                    		onFailCallback.run();
                    	}
                        break;
                    case 11:
                        if (wait.get())
                            c.unregisterReceiver(this);
                        break;
                }
            }

        };
        context.registerReceiver(wifiApReceiver, filter);
        // Wi-Fi is disabled here when enabled, and again without a check inside startHotspot.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiManager.setWifiEnabled(false);
        }
        this.startHotspot(secured);
    }
    
    /**
     * Catching Throwable makes any reflection error, including a missing method or a null result
     * on unboxing, return false.
     */
    public boolean applyWifiApConfig(WifiConfiguration wifiConfig, boolean enabled) {
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.setAccessible(true);
			return (Boolean) method.invoke(wifiManager, wifiConfig, enabled);
		} catch (Throwable t) {
		    t.printStackTrace();
		}
		
		return false;
	}
}
