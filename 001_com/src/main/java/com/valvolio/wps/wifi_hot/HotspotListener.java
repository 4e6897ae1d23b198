/*
 * Callback interface receiving an integer hotspot state when it changes.
 */
package com.valvolio.wps.wifi_hot;

public interface HotspotListener
{
  void onStateChanged(int state);
}
