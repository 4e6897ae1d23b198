package com.valvolio.wps.wifi_hot;

import java.util.HashSet;
import java.util.Iterator;

public class HotspotListenerSet
  implements HotspotListener
{
  private HashSet listeners = new HashSet();

  public void clearListeners()
  {
    this.listeners.clear();
  }

  @Override
  public void onStateChanged(int state)
  {
    Iterator iterator = this.listeners.iterator();

    while (iterator.hasNext()) {
      HotspotListener ell = (HotspotListener)iterator.next();
      ell.onStateChanged(state);
    }
  }

  public void addListener(HotspotListener ell) {
    if (!this.listeners.contains(ell))
      this.listeners.add(ell);
  }
}
