package com.valvolio.wps.wifi_hot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.valvolio.wps.MydroidApp;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Hands the access point's states (WIFI_AP_STATE_CHANGED) to the registered listeners.
 */
public class WiFiAPService extends BroadcastReceiver
  implements HotspotListener
{
  private static WiFiAPService service;
  private HashSet listeners = new HashSet();
  private Context app;

  /** The receiver lives in the application that registered it; a new application gets a new one. */
  public static synchronized void register(HotspotListener listener)
  {
    if (service == null || service.app != MydroidApp.getInstance()) {
      service = new WiFiAPService();
      service.app = MydroidApp.getInstance();
      service.app.registerReceiver(service, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }
    service.addListener(listener);
  }

  /** The screen that registered goes away: its listeners and the receiver go with it. */
  public static synchronized void unregister(Object owner)
  {
    if (service != null) {
      service.app.unregisterReceiver(service);
      service.clearListeners();
      service = null;
    }
  }

  /** A state the broadcast does not carry, e.g. -1 when the AP could not be switched. */
  public static synchronized void post(int state)
  {
    if (service != null)
      service.onStateChanged(state);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    onStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
  }

  public void clearListeners()
  {
    this.listeners.clear();
  }

  @Override
  public void onStateChanged(int state)
  {
    Iterator iterator = this.listeners.iterator();

    while (iterator.hasNext()) {
      HotspotListener listener = (HotspotListener)iterator.next();
      listener.onStateChanged(state);
    }
  }

  public void addListener(HotspotListener listener) {
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }
}
