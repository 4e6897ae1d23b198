package com.valvolio.wps.wifi_hot;

public abstract interface HotspotListener
{
  public abstract void onStateChanged(int state);
}
